public final class Unit implements Drawable, Tickable {
  // Quarter wave of a sine, scaled so that 65536 stands for 1.0; a full turn is 512 steps.
  static final int[] SINE_TABLE = { 
    0, 804, 1608, 2412, 3216, 4019, 4821, 5623, 
    6424, 7224, 8022, 8820, 9616, 10411, 11204, 11996, 
    12785, 13573, 14359, 15143, 15924, 16703, 17479, 18253, 
    19024, 19792, 20557, 21320, 22078, 22834, 23586, 24335, 
    25080, 25821, 26558, 27291, 28020, 28745, 29466, 30182, 
    30893, 31600, 32303, 33000, 33692, 34380, 35062, 35738, 
    36410, 37076, 37736, 38391, 39040, 39683, 40320, 40951, 
    41576, 42194, 42806, 43412, 44011, 44604, 45190, 45769, 
    46341, 46906, 47464, 48015, 48559, 49095, 49624, 50146, 
    50660, 51166, 51665, 52156, 52639, 53114, 53581, 54040, 
    54491, 54934, 55368, 55794, 56212, 56621, 57022, 57414, 
    57798, 58172, 58538, 58896, 59244, 59583, 59914, 60235, 
    60547, 60851, 61145, 61429, 61705, 61971, 62228, 62476, 
    62714, 62943, 63162, 63372, 63572, 63763, 63944, 64115, 
    64277, 64429, 64571, 64704, 64827, 64940, 65043, 65137, 
    65220, 65294, 65358, 65413, 65457, 65492, 65516, 65531, 
    65536 };
  int type, slot, posX, posY;
  static int height;
  int velX, velY;
  static int velZ;
  int targetX, targetY;
  static int tickCounter;
  int deferredX, deferredY;
  static int homeX, homeY;
  static int restartTimer, restartSide, restartType;
  static short[] pathBuffer = new short[20];
  static int cameraX, cameraY, cameraTargetX, cameraTargetY;
  static String statusText;
  static int statusTimer;
  static int scoreHome, scoreAway, matchClock, matchPeriod, replayFrame, replayLength, shotPower, shotCurve, shotLift;
  int originX, originY, distance, duration, bonus, state, flags, comboCount, tier, energy, mode, heading, team;
  boolean visible, dirty, active, idle, isFighting;
  int[] sprite;
  static int frameIndex = 0;
  static int selectedIndex = -1;
  static int aiLevel, passCount, shotCount, approachAngle, urgency, lastPasser, lastShooter;
  static int possessionTimer, attackTimer, defendTimer, formation;
  static byte[] lineup = new byte[5];
  static int lineupCursor, opponentLevel;
  static boolean sidesSwapped, leftSide;
  static int viewRange = 64;
  static Unit ball;
  static int[] ballDirection = new int[2];
  static int highlightedIndex = -1;
  int animTimer, animFrame, delay, baseSpeed, acceleration, stepLength, shadowX, shadowY, screenX, screenY;
  static int soundId;
  static boolean soundMuted = false;
  static int inputKey, inputRepeat, inputDelay;
  public static int controlMode;
  static int[] statValues = new int[21];
  static int statCount;

  /**
   * Table lookup by quadrant: the phase is masked to 0..511, so any int, negative included, wraps
   * to one turn. Example: phase 200 is in the second quadrant and reads SINE_TABLE[56]. Results
   * run from -65536 to 65536.
   */
  static int sin(int phase) {
    int idx;
    if ((idx = phase & 0x1FF) < 128) return SINE_TABLE[idx];
    if (idx < 256) return SINE_TABLE[256 - idx];
    if (idx < 384) return -SINE_TABLE[idx - 256];
    return -SINE_TABLE[512 - idx];
  }

  /**
   * Same quadrant folding as sin, shifted a quarter turn. Example: phase 0 gives SINE_TABLE[128] =
   * 65536, and phase 128 gives -SINE_TABLE[0] = 0.
   */
  private static int cos(int phase) {
    int idx;
    // Index 128 is the last table entry, so phase 0 reads the full 65536.
    if ((idx = phase & 0x1FF) < 128) return SINE_TABLE[128 - idx];
    if (idx < 256) return -SINE_TABLE[idx - 128];
    if (idx < 384) return -SINE_TABLE[384 - idx];
    return SINE_TABLE[idx - 384];
  }

  /**
   * Per-tick state machine for this unit. lastTier is the tier the unit held before this tick and
   * is passed on to the zone logic. Some branches change state and return at once, so the new
   * state only runs on the next tick.
   */
  private void updateState(int lastTier) {
    switch (this.state) {
      case 0:
        if (Game.phase != 13 && Game.phase != 14) {
          if (this.sprite[5] != 8) {
            if (this.type != 2 && Game.phase != 34) {
              Game.setAnimation(this.sprite, 8, false);
              break;
            } 
            Game.setAnimation(this.sprite, 12, false);
            return;
          } 
          break;
        } 
        if (this.sprite[5] == 48) {
          if (Game.isAnimationDone(this.sprite)) {
            Game.setFacing(this.sprite, directionIndex(Game.units[1].posX - this.posX, Game.units[1].posY - this.posY, 8));
            return;
          } 
          break;
        } 
        if (this.sprite[5] < 8) {
          Game.setAnimation(this.sprite, 48, false);
          return;
        } 
        break;
      case 2:
        // A carrying unit with a pending 0x80 or 0x400 move stops its run and goes straight to
        // standing (state 3).
        if ((this.flags & 0x480) != 0 && this.isFighting) {
          this.flags = 16;
          this.state = 3;
          return;
        } 
        if ((ball.flags & 0x1) == 0 && (this.flags & 0x80) != 0) {
          if (this.type == 1 && (ball.flags & 0x200) == 0 && Game.goalkeeper.sprite[5] != 2 && tryRetreat()) {
            retreat();
          } else {
            goTo(ball.posX, ball.posY + 1280);
            this.flags = 128;
          } 
        } else if (this.isFighting && (this.flags & 0x100) != 0 && Game.countInZone(this.tier) > 0) {
          Unit other;
          if ((other = Game.findInZone(this.tier, (Unit)null)) == null) {
            // Distance left to the target, compared below with the steps still planned (duration).
            // If more than five surplus steps remain, the run is re-planned toward the same
            // target.
            this.distance = isqrt((this.targetX - this.posX) * (this.targetX - this.posX) + (this.targetY - this.posY) * (this.targetY - this.posY));
            if (this.duration > this.distance / this.stepLength + 5)
              resumeTo(this.targetX, this.targetY); 
          } else if (other.velX > 0 && this.velX > 0 || other.velX < 0 && this.velX < 0) {
            // Another zone runner is moving the same way along x. Re-plan only if that runner is
            // nearly done and holds a different tier than this unit held last tick; otherwise move
            // up to a better zone.
            if (other.duration < 16 + this.heading && lastTier != other.tier) {
              resumeTo(this.targetX, this.targetY);
            } else {
              int zone;
              if ((zone = Game.bestZone()) > other.comboCount + 1)
                sendToZone(zone); 
            } 
          } else if ((this.flags & 0x40000) != 0) {
            sendToZone(this.tier);
          } 
        } 
        // duration counts down one step per tick, and the run ends when it reaches zero.
        if (this.duration-- > 0) {
          int stepX, stepY;
          // Speed builds up over the first 13 steps of a run.
          if (++this.bonus < 13) {
            // Example: with velX 260, the 4th step moves 260*4/13 = 80.
            stepX = this.velX * this.bonus / 13;
            stepY = this.velY * this.bonus / 13;
          } else {
            stepX = this.velX;
            stepY = this.velY;
          } 
          this.posX += stepX;
          this.posY += stepY;
          // A unit that is carrying the ball moves it by the same step so it stays at the feet.
          if (this.isFighting) {
            ball.posX += stepX;
            ball.posY += stepY;
          } 
          // A blocked step is undone in full, ball included, before the unit re-plans, so
          // positions never stay inside a blocked spot.
          if (!Game.frozen && isPassable()) {
            this.duration = 0;
            this.posX -= stepX;
            this.posY -= stepY;
            this.targetX = this.posX;
            this.targetY = this.posY;
            if (this.isFighting) {
              ball.posX -= stepX;
              ball.posY -= stepY;
            } else if (ball.velX == 0 && ball.velY == 0) {
              faceBall();
              this.state = 3;
              this.flags = 16;
              if (Game.phase == 34) {
                this.state = 0;
                Game.setFacing(this.sprite, 12);
                this.mode = 2;
                this.idle = false;
                return;
              } 
              break;
            } 
            applyTurnAnimation();
            this.state = 6;
            this.flags = 2048;
          } 
          // The ball has passed behind the target line while this unit runs to intercept, so it
          // drops the plan and chases the ball directly.
          if ((this.flags & 0x400) != 0 && !this.isFighting && ball.posY < this.targetY) {
            Game.resetPlay();
            goTo(ball.posX, ball.posY);
            this.flags = 128;
            return;
          } 
          break;
        } 
        // A goal stored through adjustPosition is taken up only once the current run is over.
        if ((this.flags & 0x100000) != 0) {
          goTo(this.deferredX, this.deferredY);
          return;
        } 
        if (Game.phase == 8) {
          this.active = false;
          this.dirty = false;
          return;
        } 
        // A 0x1000 run waits until its animation has finished before it chooses the next action.
        if ((this.flags & 0x1000) != 0 && 
          !Game.isAnimationDone(this.sprite)) {
          return;
        } 
        applyTurnAnimation();
        if ((this.flags & 0x80) != 0 && !this.isFighting) {
          if ((ball.flags & 0x1) == 0) {
            Game.resetPlay();
            goTo(ball.posX, ball.posY);
            this.flags = 128;
            return;
          } 
          if (this.type == 2 || !tryRetreat()) {
            Game.setFacing(this.sprite, directionIndex(ball.posX - this.posX, ball.posY - this.posY, 40));
            Game.assignZones(true, -1);
            if (!Game.replaying)
              Game.pass(0, 0, this, true); 
            this.state = 5;
            this.flags = 16;
          } 
          return;
        } 
        if ((this.flags & 0x400) != 0 && !this.isFighting) {
          if ((this.flags & 0x80000) != 0) {
            setAttackOffset(0, 0);
            setJumpHeight(this.delay << 1);
            return;
          } 
          goTo(ball.posX, ball.posY);
          this.flags = 128;
          return;
        } 
        if ((this.flags & 0x20000) != 0) {
          this.mode = 0;
          applyTurnAnimation();
          this.state = 0;
          return;
        } 
        // Flag bits 2, 4 and 8 are the ones set by applyHit, so the same kind of hit is chosen
        // again.
        if ((this.flags & 0xE) != 0) {
          attackNearest2();
          return;
        } 
        this.flags = 16;
        this.state = 3;
        return;
      case 3: {
        boolean holding = false;
        if (!this.isFighting) {
          if (!Game.frozen) {
            // Facing values 40 to 47 skip re-facing and check for a retreat instead.
            if (this.sprite[5] >= 40 && this.sprite[5] <= 47) {
              tryRetreat();
            } else {
              int facing = directionIndex(ball.posX - this.posX, ball.posY - this.posY, 8);
              if (this.sprite[5] != facing)
                Game.setFacing(this.sprite, facing); 
            } 
          } 
        } else {
          if (!Game.replaying) {
            applyTurnAnimation();
            this.idle = true;
            return;
          } 
          // During a replay the carrier tries to play the ball itself. If it holds the ball, the
          // rest of this tick is skipped.
          holding = tryPlayBall(lastTier);
        } 
        this.bonus = 0;
        if (Game.replaying && this.isFighting && holding)
          break; 
        if (this.isFighting) {
          chooseZone(true);
          return;
        } 
        if ((this.flags & 0x8000) != 0)
          return; 
        switch (this.type) {
          case 1:
            if ((Game.units[3].flags & 0x10) == 0) {
              if ((Game.units[3].flags & 0x480) != 0) {
                goTo(135424, 60288);
                break;
              } 
              if ((ball.flags & 0x100) != 0 && ball.distance < 313) {
                goTo(homeX, homeY);
                this.flags = 128;
                if (this.duration > ball.duration)
                  intercept(); 
              } 
            } 
            break;
          case 2:
            // Flags 0x101 must both be set, so the ball is travelling with the 0x100 bit and also
            // has bit 0x1 set. A lower urgency still counts if the ball is close and zone 3 is
            // empty.
            if ((ball.flags & 0x101) == 257 && (urgency >= 128 || urgency >= 64 && ball.distance < 113 && Game.zoneCount(3, false) == 0)) {
              // Positions are scaled down by 128 (>> 7) into the grid units that stepsTo takes.
              int steps = reactionTime() + stepsTo(homeX >> 7, homeY >> 7);
              // The unit goes home only if it can get there before the ball does, or if urgency is
              // high enough that it goes anyway.
              if (urgency >= 128 || steps < ball.duration) {
                Game.assignZones(true, this.type);
                Game.setLocked(false);
                goTo(homeX, homeY);
                this.flags = 128;
                break;
              } 
            } 
            if (currentZone() != 4)
              goTo(100864, 72064); 
            break;
          case 3:
            guardIfClose(1, 85, 256);
            break;
          case 4:
            startAction(leftSide, 0, 85);
            break;
          case 5:
            guardIfClose(3, -256, -85);
            break;
          case 6:
            startAction(!leftSide, -85, 0);
            break;
          case 7:
            applyImpulse(-256, -28);
            break;
          case 8:
            applyImpulse(-42, 42);
            break;
          case 9:
            applyImpulse(28, 256);
            break;
          default:
            break;
        } 
        return;
      }
      case 4:
        if (Game.isAnimationDone(this.sprite)) {
          if (canAttack()) {
            this.state = 3;
            this.flags = 16;
            return;
          } 
          retreat();
          return;
        } 
        // The ball is hidden while the kick plays. It appears at the kicker's feet on the release
        // frame.
        if (!ball.active) {
          // Frame of the kick animation at which the ball leaves the foot.
          int releaseFrame = 0;
          if (this.sprite[5] >= 59 && this.sprite[5] <= 66) {
            releaseFrame = 6;
          } else if (this.sprite[5] >= 67 && this.sprite[5] <= 74) {
            releaseFrame = 4;
          } 
          if (this.sprite[7] == releaseFrame) {
            ball.posX = this.posX;
            ball.posY = this.posY;
            ball.active = true;
            return;
          } 
          break;
        } 
        if (this.sprite[7] == 6) {
          this.flags &= ~0x2000;
          return;
        } 
        break;
      case 5:
        if (Game.findReceiver() != null && 
          Game.isAnimationDone(this.sprite)) {
          applyTurnAnimation();
          this.state = 3;
          return;
        } 
        if (!Game.replaying) {
          if (this.sprite[5] >= 48 && this.sprite[5] <= 50) {
            if (Game.isAnimationDone(this.sprite)) {
              Game.setFacing(this.sprite, directionIndex(ball.posX - this.posX, ball.posY - this.posY, 40));
              return;
            } 
            break;
          } 
          if ((Game.keys & 0x40) != 0) {
            updateApproach();
            return;
          } 
        } 
        break;
      case 6:
        if (!Game.paused) {
          if ((ball.flags & 0x1) == 0) {
            goTo(ball.posX, ball.posY);
            this.flags = 128;
            return;
          } 
          if (this.sprite[5] != 48) {
            int distanceSq;
            // Squared distance, so no square root is needed. 46208 is about 215 squared, and the
            // ball must also be above height 3072.
            if ((distanceSq = (ball.posX - this.posX) * (ball.posX - this.posX) + (ball.posY - this.posY) * (ball.posY - this.posY)) < 46208 && height > 3072) {
              Game.setAnimation(this.sprite, 48, false);
              return;
            } 
            break;
          } 
          if (Game.isAnimationDone(this.sprite)) {
            applyTurnAnimation();
            return;
          } 
        } 
        break;
      default:
        break;
    } 
  }

  /**
   * Picks the zone to play toward. With apply false it only returns a zone number and issues no
   * orders. The result is 0 when aiLevel is 0, and it is also 0 after a regroup.
   */
  private int chooseZone(boolean apply) {
    Game.assignZones(false, apply ? -1 : this.type);
    if (aiLevel > 0) {
      // Zones are checked from high to low, and the first owned zone wins. Zone indexes run 0..2
      // here and are returned as 1..3.
      for (int zone = 2; zone >= 0; zone--) {
        if (Game.zoneOwners[zone] != 0) {
          if (apply)
            if (canAttack()) {
              if (leftSide) {
                setControlMode(4);
              } else {
                setControlMode(6);
              } 
            } else if (Game.countInZone(zone + 1) > 0) {
              sendToZone(zone + 1);
            } else {
              moveToZone(zone + 1, true);
            }  
          return zone + 1;
        } 
      } 
      int best = Game.bestZone();
      if (!apply)
        return best; 
      boolean regroup = false;
      if (currentZone() != best) {
        if (canAttack()) {
          if (leftSide) {
            setControlMode(4);
          } else {
            setControlMode(6);
          } 
        } else if (this.type == 3 && Game.findInZone(4, (Unit)null) != null) {
          moveToZone(1, false);
        } else if (Game.difficulty == 2) {
          int nearest = Integer.MAX_VALUE;
          int target = 0;
          // Slots 10 to 13 are scanned, keeping the nearest unit that has a bonus level. A
          // comboCount of 4 maps back to zone 1, and any other count maps to count + 1.
          for (int index = 10; index < 14; index++) {
            Unit unit;
            if ((unit = Game.units[index]) != null && (unit.flags & 0x2000) == 0 && unit.getBonusLevel() > 0 && unit.distance < nearest) {
              if (unit.comboCount == 4) {
                target = 1;
              } else {
                target = unit.comboCount + 1;
              } 
              nearest = unit.distance;
            } 
          } 
          if (nearest == Integer.MAX_VALUE) {
            if (Game.countInZone(best) > 0)
              regroup = requestZone(best, false); 
          } else if (Game.countInZone(target) > 0) {
            regroup = requestZone(target, false);
          } 
        } else if (this.type == 4) {
          Unit unit;
          if ((unit = Game.findInZone(1, (Unit)null)) != null && Game.difficulty > 0 && unit.getBonusLevel() != 0) {
            if (Game.countInZone(2) > 0) {
              sendToZone(2);
            } else {
              moveToZone(2, true);
            }
          } else if (Game.countInZone(best) > 0) {
            regroup = requestZone(best, false);
          } 
        } else if (best == 1 && this.type != 3) {
          sendToZone(1);
        } else if (Game.countInZone(best) <= 0 && this.type != 1) {
          if (Game.freeUnit() != null)
            moveToZone(best, false); 
        } else {
          regroup = requestZone(best, false);
        } 
      } else {
        Unit unit;
        if ((unit = Game.findInZone(best - 1, (Unit)null)) != null)
          if (unit.tier != unit.comboCount && (unit.heading & 0x7F) >= 96 || (unit.flags & 0x4) != 0) {
            regroup = true;
          } else {
            moveToZone(best - 1, false);
          }  
      } 
      if (regroup) {
        // A regroup sends the unit to the highest zone that has more than one claimant and at
        // least one unit in it.
        for (int zone = 3; zone >= 1; zone--) {
          if (Game.zoneCount(zone, true) > 1 && Game.countInZone(zone) > 0) {
            sendToZone(zone);
            return 0;
          } 
        } 
        return 0;
      } 
    } 
    return 0;
  }

  private void moveToHome() {
    goTo(homeX, homeY);
    this.flags = 128;
    if (this.duration > ball.duration)
      intercept(); 
  }

  /**
   * The ball must be moving (0x100) and the approach angle must lie strictly inside the range. If
   * the ball also has 0x1 set, the unit goes home; otherwise it runs to meet the ball.
   */
  private void applyImpulse(int minAngle, int maxAngle) {
    if ((ball.flags & 0x100) != 0 && approachAngle > minAngle && approachAngle < maxAngle) {
      if ((ball.flags & 0x1) != 0) {
        moveToHome();
        return;
      } 
      intercept();
    } 
  }

  private void guardIfClose(int zone, int minAngle, int maxAngle) {
    if (Game.frozen)
      return; 
    // Distance 413 is compared with ball.distance, in the same units used elsewhere.
    if ((ball.flags & 0x100) != 0 && approachAngle > minAngle && approachAngle < maxAngle && ball.distance < 413) {
      moveToHome();
      return;
    } 
    if (currentZone() != zone)
      moveToZone(zone, false); 
  }

  private void startAction(boolean engage, int minAngle, int maxAngle) {
    if (Game.frozen)
      return; 
    if ((ball.flags & 0x100) != 0) {
      if (!engage) {
        retreat();
        return;
      } 
      // A ball farther than 500 away triggers an attack instead of cover. Bounds are inclusive
      // here but exclusive in applyImpulse.
      if (ball.distance > 500) {
        attackNearest2();
        return;
      } 
      if (approachAngle >= minAngle && approachAngle <= maxAngle) {
        moveToHome();
        return;
      } 
    } else if (currentZone() != 2) {
      retreat();
    } 
  }

  private void retreat() {
    switch (this.type) {
      case 1:
        goTo(100864, 59904);
        return;
      case 2:
        moveToZone(4, false);
        return;
      case 3:
        moveToZone(1, false);
        return;
      case 4:
      case 6:
        if (currentZone() != 2) {
          if (Game.countInZone(2) == 0 && !Game.isZoneReserved(2)) {
            moveToZone(2, false);
            return;
          } 
          if (this.type == 4) {
            goTo(117120, 49920);
            return;
          } 
          goTo(87040, 49920);
          return;
        } 
        this.flags = 16;
        this.state = 3;
        return;
      case 5:
        moveToZone(3, false);
        return;
      case 7:
        goTo(48768, 31488);
        return;
      case 8:
        goTo(100608, 24320);
        return;
      case 9:
        goTo(153088, 31488);
        break;
      default:
        break;
    } 
  }

  private void attackNearest2() {
    Unit unit;
    if ((unit = Game.nearestOpponent()) != null)
      if (unit.heading < 192) {
        applyHit(2, 100864, 48768);
      } else if (unit.heading < 288) {
        applyHit(4, 66304, 60288);
      } else {
        applyHit(8, 100864, 72064);
      }  
  }

  private void applyHit(int newFlags, int x, int y) {
    // Head for the midpoint between the given spot and home or the ball.
    if ((ball.flags & 0x1) != 0) {
      // The shift binds looser than +, so this is (homeX + x) / 2. Example: homeX 100000 and x
      // 100864 give 100432.
      goTo(homeX + x >> 1, homeY + y >> 1);
    } else {
      goTo(ball.posX + x >> 1, ball.posY + y >> 1);
    } 
    this.flags = newFlags;
  }

  /**
   * Absolute dot product of the unit's offset from the ball with the ball direction, that is, how
   * far along the ball's path the unit lies.
   */
  private int ballAlignment() {
    int[] offset;
    (offset = new int[2])[0] = this.posX - ball.posX;
    offset[1] = this.posY - ball.posY;
    return Math.abs(Game.dot(ballDirection, offset));
  }

  private void intercept() {
    int[] offset;
    (offset = new int[2])[0] = this.posX - ball.posX;
    offset[1] = this.posY - ball.posY;
    // The offset is projected onto the ball direction and subtracted, which gives the point on the
    // ball's path closest to the unit.
    int projection = Game.dot(ballDirection, offset);
    int[] lead;
    (lead = new int[2])[0] = ballDirection[0];
    lead[1] = ballDirection[1];
    Game.scale(projection, lead);
    int x = this.posX - lead[0];
    int y = this.posY - lead[1];
    // For an urgent ball with bit 0x1 set, the goal is clamped home when the projected point lies
    // beyond homeY.
    if ((ball.flags & 0x1) != 0 && urgency > 28 && y > homeY) {
      x = homeX;
      y = homeY;
    } 
    goTo(x, y);
    this.state = 2;
    this.flags = 1024;
    if (ball.velY < 0 && Game.goalkeeper.sprite[5] == 0 && this.type != 1) {
      int arrivalStep = -1;
      int arrivalHeight = -1;
      if (x == homeX && y == homeY) {
        arrivalHeight = 0;
        arrivalStep = Game.shooter.duration;
      } else {
        // Simulate the ball's flight to find when and how high it crosses the target line.
        int ballY = ball.posY;
        int ballVelY = ball.velY;
        int ballHeight = height;
        int ballVelZ = velZ;
        for (int step = 0; step < Game.shooter.duration; step++) {
          if (arrivalStep == -1 && ballY <= y) {
            arrivalStep = step;
            arrivalHeight = ballHeight;
          } 
          if (ballHeight > 0) {
            ballVelZ += Physics.gravity * Physics.timeStep >> 7;
            ballHeight += ballVelZ;
          } else {
            if ((ballVelZ = -(ballVelZ * 37 >> 7)) > 500)
              ballVelZ = 500; 
            ballHeight += ballVelZ;
            int previousVelY = ballVelY;
            ballVelY = ballVelY * 110 >> 7;
            // Once integer scaling stops shrinking a small speed, it is pulled one step toward
            // zero so it cannot stick. Below 5 it is set to zero.
            if (previousVelY == ballVelY && ballVelY != 0)
              if (ballVelY < 0) {
                ballVelY++;
              } else {
                ballVelY--;
              }  
            if (Math.abs(ballVelY) < 5)
              ballVelY = 0; 
          } 
          if (ballHeight < 0)
            ballHeight = 0; 
          ballY += ballVelY;
        } 
      } 
      // A low ball (at most 1536 high) reaches the line no more than 3 steps before the unit does.
      // The run is cut by 10 steps and marked 0x80000 so that a jump is started on arrival.
      if (arrivalStep != -1 && arrivalHeight <= 1536 && 
        Game.shooter.duration >= arrivalStep * 2 / 3 && this.duration > arrivalStep && this.duration - arrivalStep <= 3) {
        this.duration -= 10;
        this.flags |= 0x80000;
      } 
    } 
  }

  /**
   * Any zone other than 1, 2 or 3 goes to the zone 4 spot. tier records the zone, and 0x40000
   * marks an urgent move that reacts in state 2.
   */
  final void moveToZone(int zone, boolean urgent) {
    switch (zone) {
      case 1:
        goTo(135424, 60288);
        break;
      case 2:
        goTo(100864, 48768);
        break;
      case 3:
        goTo(66304, 60288);
        break;
      default:
        goTo(100864, 72064);
        break;
    } 
    this.tier = zone;
    this.flags = 256;
    if (urgent)
      this.flags |= 0x40000; 
  }

  final void goTo(int x, int y) {
    // A goal within 640 on both axes counts as reached. The unit stands at once and the rest of
    // the call is skipped, so targetX and targetY stay unchanged.
    if (x <= this.posX + 640 && x >= this.posX - 640 && y <= this.posY + 640 && y >= this.posY - 640) {
      this.duration = 0;
      this.flags = 16;
      this.state = 3;
      return;
    } 
    // A unit starting from rest restarts its 13-step speed build-up.
    if (this.velX == 0 && this.velY == 0)
      this.bonus = 0; 
    this.targetX = x;
    this.targetY = y;
    setJumpHeight(this.delay);
    int facing = directionIndex(this.velX, this.velY, 0);
    if (this.sprite[5] != facing) {
      Game.setFacing(this.sprite, facing);
    } else {
      Game.setFacing(this.sprite, -1);
    } 
    // Six extra steps make up for the slower start of the speed build-up.
    if (this.bonus == 0)
      this.duration += 6; 
    this.state = 2;
    this.flags = 64;
  }

  /**
   * Stores a goal that state 2 runs to once the current run is over.
   */
  private void adjustPosition(int x, int y) {
    this.deferredX = x;
    this.deferredY = y;
    this.flags |= 0x100000;
  }

  private boolean tryRetreat() {
    // The ball is behind the unit in y.
    if (ball.posY < this.posY) {
      Game.resetPlay();
      if (canAttack()) {
        goTo(ball.posX, ball.posY);
        this.flags = 128;
      } else {
        retreat();
      } 
      return true;
    } 
    return false;
  }

  private void considerAttack() {
    // Only units with no 0x20 flag and no direction are considered, and only while comboCount is
    // below 4 and differs from tier.
    if ((this.flags & 0x20) == 0 && this.comboCount != this.tier && this.comboCount < 4 && getDirection() == 0) {
      if ((ball.flags & 0x101) == 257 && (this.flags & 0xC2) == 0 && Game.difficulty < 2) {
        Unit unit = Game.nearestUnit(homeX, homeY, 1, 9);
        int steps;
        // The nearest unit of types 1..9 must be able to reach home before the ball does.
        if ((steps = reactionTime() + unit.stepsTo(homeX >> 7, homeY >> 7)) < ball.duration) {
          this.tier = this.comboCount;
          this.state = 1;
          this.flags = 513;
        } 
        return;
      } 
      if (getBonusLevel() == 0) {
        if (Game.zoneOwners[this.comboCount - 1] == this.slot) {
          this.tier = this.comboCount;
          this.state = 1;
          this.flags = 1;
          return;
        } 
        for (int index = 10; index < 14; index++) {
          Unit unit;
          if ((unit = Game.units[index]) != null && unit != this && (unit.flags & 0x2000) == 0 && (unit.comboCount != 4 || unit.tier != 4) && unit.comboCount == this.comboCount + 1 && unit.comboCount == unit.tier) {
            this.tier = this.comboCount;
            this.state = 1;
            this.flags = 1;
            return;
          } 
        } 
        int zoneFlag;
        switch (this.tier) {
          case 1:
            zoneFlag = 8;
            break;
          case 2:
            zoneFlag = 16;
            break;
          case 3:
            zoneFlag = 32;
            break;
          default:
            zoneFlag = 64;
            break;
        } 
        // A small random delay of 0 to 3 is added to the ball's arrival, so close races do not
        // always resolve the same way.
        if (ball.active && ball.state == 13 && (ball.flags & zoneFlag) != 0 && ball.duration + Math.abs(Game.random.nextInt() & 0x3) < this.duration) {
          if (this.comboCount == this.tier) {
            this.tier++;
          } else {
            this.tier = this.comboCount;
          } 
          this.state = 1;
          // Keeps only bits 0x18 of the old flags and sets bit 1.
          this.flags = 1 | this.flags & 0x18;
        } 
      } 
    } 
  }

}
