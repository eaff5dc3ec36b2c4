import javax.microedition.lcdui.Graphics;

// Positions are fixed-point values with 7 fractional bits (>> 7 gives pixels).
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
  static int ballTargetHeight;
  int deferredX, deferredY;
  static int catchPointX, catchPointY;
  static int flightEndX, flightEndY, ballDrawY;
  static short[] pitchWobble = new short[20];
  static int pitchWobbleIndex, swingWindowStart, swingWindowEnd, cameraTargetY;
  static String statusText;
  static int swingKeyLatch;
  static int keyChosenBase, battedVelX, battedVelY, battedVelZ, pitchAccelX, pitchAccelY, pitchAccelZ, pitchBreakStep, pitchVerticalStep;
  int ballSizeX, ballSizeY, distance, duration, speedRamp, state, flags, lastBase, baseHeadedFor, energy, mode, heading, team;
  boolean pitchSlowed, dirty, active, userControlled, isBallCarrier;
  int[] sprite;
  static int pitchCall = 0;
  static int lastThrowerIndex = -1;
  static int runnerCount, ballSizeStep, pitchSpeedLevel, sprayAngle, launchAngle, pitchCountdown, pitchBreak;
  static int patternPowerBonus, cpuSwingChance, contactChance, pitchHistoryIndex;
  static byte[] pitchHistory = new byte[5];
  static int holderOnBaseTicks, dashCooldown;
  static boolean battedBallLanded, hitToRight;
  static int throwCharge = 64;
  static Unit ball;
  static int[] ballDirection = new int[2];
  static int tagEscapedSlot = -1;
  int powerRating, contactRating, footSpeed, levelBonus, diagonalFootSpeed, armStrength, statsRow, battingOrderSlot, handedness, screenY;
  static int previousBallHeight;
  static boolean insidePitch = false;
  static int pitchMinVelX, pitchMinVelY, pitchMaxVelZ;
  public static int intendedReceiver;
  static int[] trailBuffer = new int[21];
  static int trailCursor;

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
   * Per-tick state machine for this unit. baseAtStart is the base the unit stood on (baseStoodOn)
   * when the tick began, 0 for none. Some branches change state and return at once, so the new
   * state only runs on the next tick.
   */
  private void updateFielderState(int baseAtStart) {
    switch (this.state) {
      case 0:
        if (Game.gameState != 13 && Game.gameState != 14) {
          if (this.sprite[5] != 8) {
            if (this.type != 2 && Game.gameState != 34) {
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
            Game.setAnimation(this.sprite, animForDirection(Game.units[1].posX - this.posX, Game.units[1].posY - this.posY, 8));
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
        if ((this.flags & 0x480) != 0 && this.isBallCarrier) {
          this.flags = 16;
          this.state = 3;
          return;
        } 
        if ((ball.flags & 0x1) == 0 && (this.flags & 0x80) != 0) {
          if (this.type == 1 && (ball.flags & 0x200) == 0 && Game.batter.sprite[5] != 2 && reactIfBallPast()) {
            returnToPost();
          } else {
            goTo(ball.posX, ball.posY + 1280);
            this.flags = 128;
          } 
        } else if (this.isBallCarrier && (this.flags & 0x100) != 0 && Game.countCovering(this.baseHeadedFor) > 0) {
          Unit other;
          if ((other = Game.runnerAt(this.baseHeadedFor, null)) == null) {
            // Distance left to the target, compared below with the steps still planned (duration).
            // If more than five surplus steps remain, the run is re-planned toward the same
            // target.
            this.distance = integerSqrt((this.targetX - this.posX) * (this.targetX - this.posX) + (this.targetY - this.posY) * (this.targetY - this.posY));
            if (this.duration > this.distance / this.armStrength + 5)
              resumeTo(this.targetX, this.targetY); 
          } else if (other.velX > 0 && this.velX > 0 || other.velX < 0 && this.velX < 0) {
            // The runner whose last base is the one this unit runs to moves the same way along x.
            // Re-plan only if that runner is nearly done and heads for another base than the one
            // this unit stood on when the tick began; otherwise throw to the base the lead runner
            // heads for, if it lies past that runner's next base.
            if (other.duration < 16 + this.heading && baseAtStart != other.baseHeadedFor) {
              resumeTo(this.targetX, this.targetY);
            } else {
              int zone;
              if ((zone = Game.leadRunnerTargetBase()) > other.lastBase + 1)
                throwToBase(zone); 
            } 
          } else if ((this.flags & 0x40000) != 0) {
            throwToBase(this.baseHeadedFor);
          } 
        } 
        // duration counts down one step per tick, and the run ends when it reaches zero.
        if (this.duration-- > 0) {
          int stepX, stepY;
          // Speed builds up over the first 13 steps of a run.
          if (++this.speedRamp < 13) {
            // Example: with velX 260, the 4th step moves 260*4/13 = 80.
            stepX = this.velX * this.speedRamp / 13;
            stepY = this.velY * this.speedRamp / 13;
          } else {
            stepX = this.velX;
            stepY = this.velY;
          } 
          this.posX += stepX;
          this.posY += stepY;
          // A unit that is carrying the ball moves it by the same step so it stays with the unit.
          if (this.isBallCarrier) {
            ball.posX += stepX;
            ball.posY += stepY;
          } 
          // A blocked step is undone in full, ball included, before the unit re-plans, so
          // positions never stay inside a blocked spot.
          if (!Game.frozen && isBlocked()) {
            this.duration = 0;
            this.posX -= stepX;
            this.posY -= stepY;
            this.targetX = this.posX;
            this.targetY = this.posY;
            if (this.isBallCarrier) {
              ball.posX -= stepX;
              ball.posY -= stepY;
            } else if (ball.velX == 0 && ball.velY == 0) {
              faceBall();
              this.state = 3;
              this.flags = 16;
              if (Game.gameState == 34) {
                this.state = 0;
                Game.setAnimation(this.sprite, 12);
                this.mode = 2;
                this.userControlled = false;
                return;
              } 
              break;
            } 
            standFacing();
            this.state = 6;
            this.flags = 2048;
          } 
          // The ball has passed behind the target line while this unit runs to intercept, so it
          // drops the plan and chases the ball directly.
          if ((this.flags & 0x400) != 0 && !this.isBallCarrier && ball.posY < this.targetY) {
            Game.clearDesignatedFielder();
            goTo(ball.posX, ball.posY);
            this.flags = 128;
            return;
          } 
          break;
        } 
        // A goal stored through deferGoTo is taken up only once the current run is over.
        if ((this.flags & 0x100000) != 0) {
          goTo(this.deferredX, this.deferredY);
          return;
        } 
        if (Game.gameState == 8) {
          this.active = false;
          this.dirty = false;
          return;
        } 
        // A 0x1000 run waits until its animation has finished before it chooses the next action.
        if ((this.flags & 0x1000) != 0 && 
          !Game.isAnimationDone(this.sprite)) {
          return;
        } 
        standFacing();
        if ((this.flags & 0x80) != 0 && !this.isBallCarrier) {
          if ((ball.flags & 0x1) == 0) {
            Game.clearDesignatedFielder();
            goTo(ball.posX, ball.posY);
            this.flags = 128;
            return;
          } 
          if (this.type == 2 || !reactIfBallPast()) {
            Game.setAnimation(this.sprite, animForDirection(ball.posX - this.posX, ball.posY - this.posY, 40));
            Game.coverBases(true, -1);
            if (!Game.userBatting)
              Game.focusOn(0, 0, this, true); 
            this.state = 5;
            this.flags = 16;
          } 
          return;
        } 
        if ((this.flags & 0x400) != 0 && !this.isBallCarrier) {
          if ((this.flags & 0x80000) != 0) {
            startDive(0, 0);
            headForTarget(this.footSpeed << 1);
            return;
          } 
          goTo(ball.posX, ball.posY);
          this.flags = 128;
          return;
        } 
        if ((this.flags & 0x20000) != 0) {
          this.mode = 0;
          standFacing();
          this.state = 0;
          return;
        } 
        // Flag bits 2, 4 and 8 are the ones set by goHalfwayTo, so the halfway spot is chosen again
        // from the lead runner's progress.
        if ((this.flags & 0xE) != 0) {
          moveToRelaySpot();
          return;
        } 
        this.flags = 16;
        this.state = 3;
        return;
      case 3: {
        boolean awaitingRunner = false;
        if (!this.isBallCarrier) {
          if (!Game.frozen) {
            // Facing values 40 to 47 skip re-facing and call reactIfBallPast instead.
            if (this.sprite[5] >= 40 && this.sprite[5] <= 47) {
              reactIfBallPast();
            } else {
              int facing = animForDirection(ball.posX - this.posX, ball.posY - this.posY, 8);
              if (this.sprite[5] != facing)
                Game.setAnimation(this.sprite, facing); 
            } 
          } 
        } else {
          if (!Game.userBatting) {
            standFacing();
            this.userControlled = true;
            return;
          } 
          // While the computer fields, the unit with the ball turns to a runner about to reach
          // the base it stood on when the tick began. If one is coming, the rest of this tick is
          // skipped.
          awaitingRunner = faceArrivingRunner(baseAtStart);
        } 
        this.speedRamp = 0;
        if (Game.userBatting && this.isBallCarrier && awaitingRunner)
          break; 
        if (this.isBallCarrier) {
          chooseThrowBase(true);
          return;
        } 
        if ((this.flags & 0x8000) != 0)
          return; 
        switch (this.type) {
          case 1:
            if ((Game.units[3].flags & 0x10) == 0) {
              if ((Game.units[3].flags & 0x480) != 0) {
                goTo(Game.BASE_X[1], Game.BASE_Y[1]);
                break;
              } 
              if ((ball.flags & 0x100) != 0 && ball.distance < 313) {
                goTo(catchPointX, catchPointY);
                this.flags = 128;
                if (this.duration > ball.duration)
                  intercept(); 
              } 
            } 
            break;
          case 2:
            // Flags 0x101 must both be set, so the ball is travelling with the 0x100 bit and also
            // has bit 0x1 set. A lower launchAngle still counts if the ball is close and
            // zone 3 is empty.
            if ((ball.flags & 0x101) == 257 && (launchAngle >= 128 || launchAngle >= 64 && ball.distance < 113 && Game.countRunnersAt(3, false) == 0)) {
              // Positions are scaled down by 128 (>> 7) into the grid units that stepsTo takes.
              int steps = reactionTicks() + stepsTo(catchPointX >> 7, catchPointY >> 7);
              // The unit goes to the catch point (catchPointX, catchPointY) only if it can get there before the
              // ball does, or if the launch angle is high enough that it goes anyway.
              if (launchAngle >= 128 || steps < ball.duration) {
                Game.coverBases(true, this.type);
                Game.setLocked(false);
                goTo(catchPointX, catchPointY);
                this.flags = 128;
                break;
              } 
            } 
            if (baseStoodOn() != 4)
              goTo(Game.BASE_X[4], Game.BASE_Y[4]); 
            break;
          case 3:
            fieldOrCoverBase(1, 85, 256);
            break;
          case 4:
            fieldOrRelay(hitToRight, 0, 85);
            break;
          case 5:
            fieldOrCoverBase(3, -256, -85);
            break;
          case 6:
            fieldOrRelay(!hitToRight, -85, 0);
            break;
          case 7:
            fieldInSector(-256, -28);
            break;
          case 8:
            fieldInSector(-42, 42);
            break;
          case 9:
            fieldInSector(28, 256);
            break;
          default:
            break;
        } 
        return;
      }
      case 4:
        if (Game.isAnimationDone(this.sprite)) {
          if (isOutfielder()) {
            this.state = 3;
            this.flags = 16;
            return;
          } 
          returnToPost();
          return;
        } 
        // The ball is hidden while the throw plays. It appears at the thrower's position on the
        // release frame.
        if (!ball.active) {
          // Frame of the throw animation at which the ball leaves the hand.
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
        if (Game.ballHolder() != null && 
          Game.isAnimationDone(this.sprite)) {
          standFacing();
          this.state = 3;
          return;
        } 
        if (!Game.userBatting) {
          if (this.sprite[5] >= 48 && this.sprite[5] <= 50) {
            if (Game.isAnimationDone(this.sprite)) {
              Game.setAnimation(this.sprite, animForDirection(ball.posX - this.posX, ball.posY - this.posY, 40));
              return;
            } 
            break;
          } 
          if ((Game.keysPressed & 0x40) != 0) {
            jumpForBall();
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
            // Squared distance, so no square root is needed. 46208 is about 215 squared, and the
            // ball must also be above height 3072.
            if ((ball.posX - this.posX) * (ball.posX - this.posX) + (ball.posY - this.posY) * (ball.posY - this.posY) < 46208 && height > 3072) {
              Game.setAnimation(this.sprite, 48, false);
              return;
            } 
            break;
          } 
          if (Game.isAnimationDone(this.sprite)) {
            standFacing();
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
   * orders. The result is 0 when runnerCount is 0, and it is also 0 after a regroup.
   */
  private int chooseThrowBase(boolean apply) {
    Game.coverBases(false, apply ? -1 : this.type);
    if (runnerCount > 0) {
      // Zones are checked from high to low, and the first owned zone wins. Zone indexes run 0..2
      // here and are returned as 1..3.
      for (int zone = 2; zone >= 0; zone--) {
        if (Game.forcedRunners[zone] != 0) {
          if (apply)
            if (isOutfielder()) {
              if (hitToRight) {
                throwToFielder(4);
              } else {
                throwToFielder(6);
              } 
            } else if (Game.countCovering(zone + 1) > 0) {
              throwToBase(zone + 1);
            } else {
              coverBase(zone + 1, true);
            }  
          return zone + 1;
        } 
      } 
      int best = Game.leadRunnerTargetBase();
      if (!apply)
        return best; 
      boolean regroup = false;
      if (baseStoodOn() != best) {
        if (isOutfielder()) {
          if (hitToRight) {
            throwToFielder(4);
          } else {
            throwToFielder(6);
          } 
        } else if (this.type == 3 && Game.runnerAt(4, null) != null) {
          coverBase(1, false);
        } else if (Game.difficulty == 2) {
          int nearestDistance = Integer.MAX_VALUE;
          int target = 0;
          // Slots 10 to 13 are scanned, keeping the runner with the smallest distance among those
          // forced to run (forcedBase above 0). A lastBase of 4 maps back to zone 1, and any
          // other count maps to count + 1.
          for (int index = 10; index < 14; index++) {
            Unit unit;
            if ((unit = Game.units[index]) != null && (unit.flags & 0x2000) == 0 && unit.forcedBase() > 0 && unit.distance < nearestDistance) {
              if (unit.lastBase == 4) {
                target = 1;
              } else {
                target = unit.lastBase + 1;
              } 
              nearestDistance = unit.distance;
            } 
          } 
          if (nearestDistance == Integer.MAX_VALUE) {
            if (Game.countCovering(best) > 0)
              regroup = throwOrRegroup(best, false); 
          } else if (Game.countCovering(target) > 0) {
            regroup = throwOrRegroup(target, false);
          } 
        } else if (this.type == 4) {
          Unit unit;
          if ((unit = Game.runnerAt(1, null)) != null && Game.difficulty > 0 && unit.forcedBase() != 0) {
            if (Game.countCovering(2) > 0) {
              throwToBase(2);
            } else {
              coverBase(2, true);
            }
          } else if (Game.countCovering(best) > 0) {
            regroup = throwOrRegroup(best, false);
          } 
        } else if (best == 1 && this.type != 3) {
          throwToBase(1);
        } else if (Game.countCovering(best) <= 0 && this.type != 1) {
          if (Game.leadRunnerBetweenBases() != null)
            coverBase(best, false); 
        } else {
          regroup = throwOrRegroup(best, false);
        } 
      } else {
        Unit unit;
        if ((unit = Game.runnerAt(best - 1, null)) != null)
          if (unit.baseHeadedFor != unit.lastBase && (unit.heading & 0x7F) >= 96 || (unit.flags & 0x4) != 0) {
            regroup = true;
          } else {
            coverBase(best - 1, false);
          }  
      } 
      if (regroup) {
        // A regroup sends the unit to the highest zone that has more than one claimant and at
        // least one unit in it.
        for (int zone = 3; zone >= 1; zone--) {
          if (Game.countRunnersAt(zone, true) > 1 && Game.countCovering(zone) > 0) {
            throwToBase(zone);
            return 0;
          } 
        } 
        return 0;
      } 
    } 
    return 0;
  }

  private void runToCatchPoint() {
    goTo(catchPointX, catchPointY);
    this.flags = 128;
    if (this.duration > ball.duration)
      intercept(); 
  }

  /**
   * The ball must be moving (0x100) and the approach angle must lie strictly inside the range. If
   * the ball also has 0x1 set, the unit goes to the catch point (catchPointX, catchPointY); otherwise it runs
   * to meet the ball.
   */
  private void fieldInSector(int minAngle, int maxAngle) {
    if ((ball.flags & 0x100) != 0 && sprayAngle > minAngle && sprayAngle < maxAngle) {
      if ((ball.flags & 0x1) != 0) {
        runToCatchPoint();
        return;
      } 
      intercept();
    } 
  }

  private void fieldOrCoverBase(int zone, int minAngle, int maxAngle) {
    if (Game.frozen)
      return; 
    // Distance 413 is compared with ball.distance, in the same units used elsewhere.
    if ((ball.flags & 0x100) != 0 && sprayAngle > minAngle && sprayAngle < maxAngle && ball.distance < 413) {
      runToCatchPoint();
      return;
    } 
    if (baseStoodOn() != zone)
      coverBase(zone, false); 
  }

  private void fieldOrRelay(boolean engage, int minAngle, int maxAngle) {
    if (Game.frozen)
      return; 
    if ((ball.flags & 0x100) != 0) {
      if (!engage) {
        returnToPost();
        return;
      } 
      // A ball farther than 500 away sends the unit to a halfway spot (moveToRelaySpot) instead.
      // Bounds are inclusive here but exclusive in fieldInSector.
      if (ball.distance > 500) {
        moveToRelaySpot();
        return;
      } 
      if (sprayAngle >= minAngle && sprayAngle <= maxAngle) {
        runToCatchPoint();
        return;
      } 
    } else if (baseStoodOn() != 2) {
      returnToPost();
    } 
  }

  private void returnToPost() {
    switch (this.type) {
      case 1:
        goTo(Game.BASE_X[5], Game.BASE_Y[5]);
        return;
      case 2:
        coverBase(4, false);
        return;
      case 3:
        coverBase(1, false);
        return;
      case 4:
      case 6:
        if (baseStoodOn() != 2) {
          if (Game.countCovering(2) == 0 && !Game.isBaseCovered(2)) {
            coverBase(2, false);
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
        coverBase(3, false);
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

  private void moveToRelaySpot() {
    Unit lead;
    if ((lead = Game.leadRunner()) != null)
      if (lead.heading < 192) {
        goHalfwayTo(2, Game.BASE_X[2], Game.BASE_Y[2]);
      } else if (lead.heading < 288) {
        goHalfwayTo(4, Game.BASE_X[3], Game.BASE_Y[3]);
      } else {
        goHalfwayTo(8, Game.BASE_X[4], Game.BASE_Y[4]);
      }  
  }

  private void goHalfwayTo(int newFlags, int x, int y) {
    // Head for the midpoint between the given spot and either the catch point (catchPointX, catchPointY) while
    // the ball is in the air, or the ball.
    if ((ball.flags & 0x1) != 0) {
      // The shift binds looser than +, so this is (catchPointX + x) / 2. Example: catchPointX 100000 and x
      // 100864 give 100432.
      goTo(catchPointX + x >> 1, catchPointY + y >> 1);
    } else {
      goTo(ball.posX + x >> 1, ball.posY + y >> 1);
    } 
    this.flags = newFlags;
  }

  /**
   * Absolute dot product of the unit's offset from the ball with ballDirection, which is
   * perpendicular to the ball's velocity: that is, how far to the side of the ball's path the unit
   * lies.
   */
  private int sideOffsetFromBallPath() {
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
    int[] acrossPath;
    (acrossPath = new int[2])[0] = ballDirection[0];
    acrossPath[1] = ballDirection[1];
    Game.scale(projection, acrossPath);
    int x = this.posX - acrossPath[0];
    int y = this.posY - acrossPath[1];
    // For a ball in the air (0x1) launched steeper than 28 (launchAngle), the goal is clamped to the
    // catch point when the projected point lies beyond catchPointY.
    if ((ball.flags & 0x1) != 0 && launchAngle > 28 && y > catchPointY) {
      x = catchPointX;
      y = catchPointY;
    } 
    goTo(x, y);
    this.state = 2;
    this.flags = 1024;
    if (ball.velY < 0 && Game.batter.sprite[5] == 0 && this.type != 1) {
      int arrivalStep = -1;
      int arrivalHeight = -1;
      if (x == catchPointX && y == catchPointY) {
        arrivalHeight = 0;
        arrivalStep = Game.activeUnit.duration;
      } else {
        // Simulate the ball's flight to find when and how high it crosses the target line.
        int ballY = ball.posY;
        int ballVelY = ball.velY;
        int ballHeight = height;
        int ballVelZ = velZ;
        for (int step = 0; step < Game.activeUnit.duration; step++) {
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
        Game.activeUnit.duration >= arrivalStep * 2 / 3 && this.duration > arrivalStep && this.duration - arrivalStep <= 3) {
        this.duration -= 10;
        this.flags |= 0x80000;
      } 
    } 
  }

  /**
   * Any zone other than 1, 2 or 3 goes to the zone 4 spot. baseHeadedFor records the zone, and 0x40000
   * marks an urgent move that reacts in state 2.
   */
  final void coverBase(int zone, boolean urgent) {
    switch (zone) {
      case 1:
        goTo(Game.BASE_X[1], Game.BASE_Y[1]);
        break;
      case 2:
        goTo(Game.BASE_X[2], Game.BASE_Y[2]);
        break;
      case 3:
        goTo(Game.BASE_X[3], Game.BASE_Y[3]);
        break;
      default:
        goTo(Game.BASE_X[4], Game.BASE_Y[4]);
        break;
    } 
    this.baseHeadedFor = zone;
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
      this.speedRamp = 0; 
    this.targetX = x;
    this.targetY = y;
    headForTarget(this.footSpeed);
    int facing = animForDirection(this.velX, this.velY, 0);
    if (this.sprite[5] != facing) {
      Game.setAnimation(this.sprite, facing);
    } else {
      Game.setAnimation(this.sprite, -1);
    } 
    // Six extra steps make up for the slower start of the speed build-up.
    if (this.speedRamp == 0)
      this.duration += 6; 
    this.state = 2;
    this.flags = 64;
  }

  /**
   * Stores a goal that state 2 runs to once the current run is over.
   */
  private void deferGoTo(int x, int y) {
    this.deferredX = x;
    this.deferredY = y;
    this.flags |= 0x100000;
  }

  private boolean reactIfBallPast() {
    // The ball is behind the unit in y.
    if (ball.posY < this.posY) {
      Game.clearDesignatedFielder();
      if (isOutfielder()) {
        goTo(ball.posX, ball.posY);
        this.flags = 128;
      } else {
        returnToPost();
      } 
      return true;
    } 
    return false;
  }

  private void reconsiderRun() {
    // Only units with no 0x20 flag that are between bases (baseReached 0) are considered, and
    // only while lastBase is below 4 and differs from baseHeadedFor.
    if ((this.flags & 0x20) == 0 && this.lastBase != this.baseHeadedFor && this.lastBase < 4 && baseReached() == 0) {
      if ((ball.flags & 0x101) == 257 && (this.flags & 0xC2) == 0 && Game.difficulty < 2) {
        Unit fielder = Game.nearestUnit(catchPointX, catchPointY, 1, 9);
        // The nearest unit of types 1..9 must be able to reach the catch point (catchPointX, catchPointY)
        // before the ball does.
        if (reactionTicks() + fielder.stepsTo(catchPointX >> 7, catchPointY >> 7) < ball.duration) {
          this.baseHeadedFor = this.lastBase;
          this.state = 1;
          this.flags = 513;
        } 
        return;
      } 
      if (forcedBase() == 0) {
        if (Game.forcedRunners[this.lastBase - 1] == this.slot) {
          this.baseHeadedFor = this.lastBase;
          this.state = 1;
          this.flags = 1;
          return;
        } 
        for (int index = 10; index < 14; index++) {
          Unit unit;
          if ((unit = Game.units[index]) != null && unit != this && (unit.flags & 0x2000) == 0 && (unit.lastBase != 4 || unit.baseHeadedFor != 4) && unit.lastBase == this.lastBase + 1 && unit.lastBase == unit.baseHeadedFor) {
            this.baseHeadedFor = this.lastBase;
            this.state = 1;
            this.flags = 1;
            return;
          } 
        } 
        int zoneFlag;
        switch (this.baseHeadedFor) {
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
          if (this.lastBase == this.baseHeadedFor) {
            this.baseHeadedFor++;
          } else {
            this.baseHeadedFor = this.lastBase;
          } 
          this.state = 1;
          // Keeps only bits 0x18 of the old flags and sets bit 1.
          this.flags = 1 | this.flags & 0x18;
        } 
      } 
    } 
  }

  /**
   * A run blocked while the ball lies still: the unit stops and turns to the ball in a standing
   * facing (8 to 15), as state 3 does.
   */
  private void faceBall() {
    this.velX = 0;
    this.velY = 0;
    int facing = animForDirection(ball.posX - this.posX, ball.posY - this.posY, 8);
    if (this.sprite[5] != facing)
      Game.setAnimation(this.sprite, facing);
  }

  /**
   * Re-plans the current run toward (x, y) from where the unit stands. Unlike goTo it leaves
   * state, flags and the speed build-up alone, so the run in state 2 keeps its flag bits.
   */
  private void resumeTo(int x, int y) {
    this.targetX = x;
    this.targetY = y;
    headForTarget(this.footSpeed);
  }

  /**
   * A swing starts: the aim of the last swing and its timing message are cleared, and the keys
   * then choose the new aim.
   */
  private void clearInputs() {
    this.mode = 0;
    statusText = null;
  }

  /**
   * A jump or dive is only worth trying while the ball is loose in play: shown, so no fielder
   * holds it, and in state 13.
   */
  private boolean isBallLoose() {
    return ball.active && ball.state == 13;
  }

    // distance to (x, y) divided by the speed
    private int stepsTo(int x, int y) {
        // Positions are fixed point scaled by 128, so shifting right by 7 gives whole units; the
        // target (x, y) is expected already in whole units. The distance is scaled back up by 128
        // before dividing by speed, giving the number of ticks needed at this unit's per-tick
        // speed. Example: a distance of 30 at speed 384 gives 3840 / 384 = 10 ticks. A speed of
        // zero throws an arithmetic exception.
        int dist = integerSqrt((x - (posX >> 7)) * (x - (posX >> 7)) + (y - (posY >> 7)) * (y - (posY >> 7)));
        return (dist << 7) / footSpeed;
    }

    private void rollSteal(int chance) {
        // Nothing happens while another runner's last base is the next one (lastBase + 1). The
        // chance is a percentage compared against a value from 0 to 99, so a chance of 0 or below
        // never fires and 100 or more always fires.
        if (Game.runnerAt(this.lastBase + 1, null) == null && Math.abs(Game.random.nextInt() % 100) < chance) {
            // When the roll succeeds, one time in five sets bit 16 instead of bit 8; the two bits
            // lead to different branches in updateRunner.
            if (Math.abs(Game.random.nextInt() % 100) < 20) {
                flags |= 16;
            } else {
                flags |= 8;
            }
        }
    }

    private void updateRunner()
    {
        switch (this.state)
        {
            // State 1 recomputes the goal and then shortens duration according to which urgency
            // bit is set, checked in priority order 2, 128, 64. The multipliers are fractions of
            // 128: 43/128 is about one third, 51/128 about 40 percent, 77/128 about 60 percent.
            // Example: a duration of 128 becomes 43, 51 or 77.
            case 1:
                speedRamp = 0;
                startRun();
                if ((flags & 2) != 0) {
                    duration = (duration * 43) >> 7;
                } else if ((flags & 128) != 0) {
                    duration = (duration * 51) >> 7;
                } else if ((flags & 64) != 0) {
                    duration = (duration * 77) >> 7;
                } else if (!Game.userBatting && (flags & 8) != 0) {
                    duration -= 6;
                    speedRamp = 13;
                }
                // Moving to state 2 means the goal is computed once per entry into state 1, and
                // state 2 does nothing until something else changes the state.
                state = 2;
                break;
            case 2:
                break;
            case 3:
                setBasePose();
                // Outside live play (gameState 3 and 11) this branch only tests whether to react,
                // and it always returns before the code below that clears Game.forcedRunners.
                if (Game.gameState != 3 && Game.gameState != 11) {
                    if (baseReached() == 4) {
                        if (Game.outs < 3) {
                            Game.scoreRun(this, false);
                        }
                        return;
                    }
                    if (Game.stateTimer == 2 && (Game.gameState == 21 || Game.gameState == 48)) {
                        // A full count with two outs bypasses the alert roll; the unit raises bit 8
                        // only when it is also forced to run (a positive bonus level).
                        if (Game.balls == 3 && Game.strikes == 2 && Game.outs == 2) {
                            if (forcedBase() > 0) {
                                flags |= 8;
                                return;
                            }
                            return;
                        }
                        if (lastBase == 2) {
                            // A runner whose last base is second reacts with a chance 20 points
                            // lower than one on first, so it always reacts less often for the same
                            // levelBonus.
                            rollSteal(levelBonus - 20);
                            return;
                        }
                        if (lastBase == 1) {
                            rollSteal(levelBonus);
                            return;
                        }
                        return;
                    }
                    if ((flags & 8) != 0) {
                        if (Game.pitcher.state == 2 && Game.pitcher.sprite[7] >= 0) {
                            dirty = true;
                            state = 1;
                            flags |= 1;
                            return;
                        }
                        return;
                    }
                    // Bit 16 triggers only after the phase passes a random threshold from 10 to
                    // 30, so the reaction time varies from one round to the next.
                    if ((flags & 16) != 0 && (Game.gameState == 21 || Game.gameState == 1) && Game.stateTimer > 10 + Math.abs(Game.random.nextInt() % 21)) {
                        state = 1;
                        flags |= 1;
                        return;
                    }
                    return;
                }
                // Game.forcedRunners has three entries indexed by lastBase - 1, so this test only runs
                // for combo counts 1 to 3; a combo count of 0 would index -1. The entry is released
                // once the ball no longer has bit 256 and this unit stands on a base (baseReached
                // not 0).
                if (lastBase < 4 && Game.forcedRunners[lastBase - 1] == this.slot && (ball.flags & 256) == 0 && baseReached() != 0) {
                    Game.forcedRunners[lastBase - 1] = 0;
                }
                if (baseReached() == 4) {
                    if (Game.outs < 3) {
                        Game.scoreRun(this, false);
                        return;
                    }
                    return;
                }
                if (Game.gameState == 3) {
                    // 194 is bits 2, 64 and 128, the urgency bits set by the catch estimate
                    // below; while any of them is set the unit only waits for the ball's flags
                    // to change.
                    if ((flags & 194) != 0) {
                        if ((ball.flags & 2) != 0) {
                            baseHeadedFor = lastBase;
                            flags = 1;
                            state = 1;
                            return;
                        }
                        if ((ball.flags & 1) == 0) {
                            energy = 0;
                            flags = 1;
                            state = 1;
                            return;
                        }
                        if ((ball.flags & 256) != 0 && Game.outs == 2 && (Game.batterRunner != this || Game.countRunnersAt(this.lastBase, false) == 1)) {
                            flags = 1;
                            state = 1;
                            return;
                        }
                        return;
                    }
                    if (Game.outs < 2 && (ball.flags & 257) == 257) {
                        if ((flags & 1024) == 0 && (flags & 512) == 0 && Game.countRunnersAt(this.lastBase, false) == 1) {
                            Unit nearest = Game.nearestUnit(catchPointX, catchPointY, 1, 9);
                            // The estimate adds the selected power, a margin of 5 and the ticks
                            // the unit nearest the catch point needs to reach the landing point
                            // (flightEndX, flightEndY). It is compared with the ball's remaining
                            // duration, and bit 1024 makes sure it runs once per approach.
                            int catchTicks = reactionTicks() + 5 + nearest.stepsTo(flightEndX >> 7, flightEndY >> 7);
                            flags |= 1024;
                            if (catchTicks > ball.duration) {
                                state = 1;
                                flags = 1;
                                if (!Game.userBatting) {
                                    int margin;
                                    // The shortfall picks an urgency level: under 10 ticks gives
                                    // bit 2 (the strongest cut in state 1), under 20 gives bit 128
                                    // and under 30 gives bit 64. At 30 or more flags stays 1, so
                                    // duration is not cut. Example: an estimate of 45 against a
                                    // duration of 30 gives a margin of 15 and so bit 128.
                                    if ((margin = catchTicks - ball.duration) < 10) {
                                        flags = 2;
                                        return;
                                    }
                                    if (margin < 20) {
                                        flags = 128;
                                        return;
                                    }
                                    if (margin < 30) {
                                        flags = 64;
                                        return;
                                    }
                                }
                            }
                        }
                        return;
                    }
                    // -1537 clears bits 512 and 1024 so the catch estimate above can run again on
                    // the next approach.
                    flags &= -1537;
                    if (forcedBase() <= 0 && ((ball.flags & 256) == 0 || Game.outs != 2)) {
                        if ((ball.flags & 2) != 0) {
                            int baseX;
                            int baseY;
                            // baseHeadedFor, the base this unit heads for, picks one of three bases in
                            // fixed-point coordinates: 2 for second, 3 for third, and any other
                            // value for home.
                            switch (baseHeadedFor) {
                                case 2:
                                    baseX = Game.BASE_X[2];
                                    baseY = Game.BASE_Y[2];
                                    break;
                                case 3:
                                    baseX = Game.BASE_X[3];
                                    baseY = Game.BASE_Y[3];
                                    break;
                                default:
                                    baseX = Game.BASE_X[4];
                                    baseY = Game.BASE_Y[4];
                                    break;
                            }
                            // The coordinates are shifted to whole units before squaring so the
                            // product stays within int range. 562500 is 750 squared, so the unit
                            // reacts only when the ball is more than 750 units from that base.
                            if ((((baseX - ball.posX) >> 7) * ((baseX - ball.posX) >> 7)) + (((baseY - ball.posY) >> 7) * ((baseY - ball.posY) >> 7)) > 562500) {
                                state = 1;
                                flags = 1;
                                return;
                            }
                            return;
                        }
                        if ((ball.flags & 248) == 0) {
                            Unit fielder = Game.nearestUnit(ball.posX, ball.posY, 1, 9);
                            // 1444 is 38 squared: the unit reacts when the unit of types 1..9
                            // nearest the ball is more than 38 units from it and no other runner
                            // has this unit's last base.
                            if ((((fielder.posX >> 7) - (ball.posX >> 7)) * ((fielder.posX >> 7) - (ball.posX >> 7))) + (((fielder.posY >> 7) - (ball.posY >> 7)) * ((fielder.posY >> 7) - (ball.posY >> 7))) > 1444 && Game.countRunnersAt(this.lastBase, false) == 1) {
                                state = 1;
                                flags = 1;
                                return;
                            }
                        }
                        return;
                    }
                    if (Game.batterRunner == this && Game.countRunnersAt(this.lastBase, false) != 1) {
                        return;
                    }
                    flags = 1;
                    state = 1;
                    return;
                }
                return;
            case 4:
                runPastPlate();
                return;
            case 6:
                settle();
                return;
            case 7:
                walkOff();
                return;
            case 8:
                slowToStop();
                return;
            default:
                return;
        }
        // Every case in this switch returns or breaks out without reaching here, except state 1
        // and 2 via break, so stepRun only runs for those two states.
        stepRun(true);
    }

    private boolean throwOrRegroup(int base, boolean regroup) {
        Unit lead;
        int zone;
        // 8196 is bits 4 and 8192. The ball goes to the given base only when the lead runner has
        // neither bit and does not stand on the base this unit stands on (or this unit stands on
        // none).
        if ((lead = Game.leadRunner()) != null && (lead.flags & 8196) == 0 && ((zone = baseStoodOn()) == 0 || zone != lead.baseReached())) {
            throwToBase(base);
            return regroup;
        }
        Unit runner;
        // Only the low 7 bits of the runner's progress are compared, that is, how far past his
        // last base he is; above 60 the ball goes to the base he heads for and the caller's
        // regroup value is returned. Otherwise true asks the caller to regroup.
        if ((runner = Game.mostAdvancedRunning()) != null && (runner.heading & 127) > 60) {
            throwToBase(runner.baseHeadedFor);
        } else {
            regroup = true;
        }
        return regroup;
    }

    public Unit(int type, int posX, int posY, int startBase, int spawnMode, boolean active, boolean dirty) {
        this.type = type;
        // Slot starts equal to type; only the runner case below moves it to a free index 10 to 13.
        this.slot = type;
        this.active = active;
        this.dirty = dirty;
        this.posX = posX;
        this.posY = posY;
        this.ballSizeX = startBase;
        this.ballSizeY = spawnMode;
        switch (this.type) {
            case 0:
                sprite = Game.loadAnim(2);
                Game.tileMaps[2].prepareImages(0, 0, -1, -1);
                Game.tileMaps[2].clearBuffers();
                // A collection is requested right after loading and resetting the large animation
                // set.
                System.gc();
                Game.setAnimPos(sprite, posX >> 7, posY >> 7);
                Game.setAnimation(sprite, 1);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                flags = 16;
                if (Game.gameMode != 5) {
                    loadFielderStats(this.type);
                }
                energy = 1;
                sprite = Game.newAnim();
                Game.setAnimSheet(sprite, 20);
                Game.setAnimPos(sprite, (posX >> 7) - Game.cameraX, (posY >> 7) - Game.cameraY);
                Game.setAnimation(sprite, 8, false);
                break;
            case 10:
                // first free runner slot among 10 to 13
                for (int i = 10; i < 14; i++) {
                    // If all four runner slots are taken, slot stays at the type value 10.
                    if (Game.units[i] == null) {
                        this.slot = i;
                        break;
                    }
                }
                // runnerCount counts the runners created; updatePitcher and updateBatter test it as a
                // count.
                runnerCount++;
                if (startBase != 0) {
                    placeOnBase(startBase);
                } else {
                    lastBase = 4;
                    baseHeadedFor = 1;
                }
                userControlled = true;
                state = 1;
                flags = 1;
                throwToBase(Game.newRunnerBase);
                sprite = Game.newAnim();
                Game.setAnimSheet(sprite, 48);
                Game.setAnimPos(sprite, (this.posX >> 7) - Game.cameraX, (this.posY >> 7) - Game.cameraY);
                Game.setAnimation(sprite, 1);
                break;
            case 14:
                sprite = Game.newAnim();
                Game.setAnimSheet(sprite, 7);
                Game.setAnimPos(sprite, posX >> 7, posY >> 7);
                reset();
                break;
            case 15:
                sprite = Game.newAnim();
                Game.setAnimSheet(sprite, 43);
                Game.setAnimPos(sprite, posX >> 7, posY >> 7);
                Game.setAnimation(sprite, 1, false);
                state = 4;
                break;
            default:
                break;
        }
        // Type 17 is built without being registered with Game.
        if (this.type != 17) {
            Game.addUnit(this);
        }
        // The shared static buffer is cleared on every construction, so creating any unit wipes
        // what another unit left there.
        for (int i = 0; i < 20; i++) {
            pitchWobble[i] = 0;
        }
    }

    private void updatePitcher() {
        switch (this.state)
        {
            case 1:
                Game.setAnimation(this.sprite, 0, false);
                Game.awaitingPitch = false;
                previousBallHeight = 0;
                if (Game.userBatting) {
                    Game.resetPitchAim(0);
                }
                this.state = 2;
            // Falls through from case 1 on purpose so the first animation check runs on the same
            // tick the state becomes 2.
            case 2:
                if (this.sprite[5] == 0) {
                    // With the user batting the pitch is released on frame 5; otherwise on frame 6
                    // and only at its tick 0, so the trigger fires once per animation.
                    if ((Game.userBatting && this.sprite[7] == 5) || (!Game.userBatting && this.sprite[7] == 6 && this.sprite[4] == 0)) {
                        if (Game.userBatting) {
                            int roll = Math.abs(Game.random.nextInt() % 100);
                            if (Game.difficulty <= 1) {
                                // At low difficulty outside game mode 5, a roll of 50 or above
                                // picks a weighted state. When three entries of weightsA are equal
                                // the pick is uniform over 1 to 3; otherwise the cumulative bands
                                // are 75, 15 and 10 percent from easyPitchTypes. Every other
                                // low-difficulty case picks state 0.
                                if (Game.gameMode != 5 && (Game.gameMode == 5 || roll >= 50)) {
                                    if (Game.weightsA[2] == Game.weightsA[3] && Game.weightsA[2] == Game.weightsA[1]) {
                                        ball.state = 1 + Math.abs(Game.random.nextInt() % 3);
                                    } else if (roll < 75) {
                                        ball.state = Game.easyPitchTypes[0];
                                    } else if (roll < 90) {
                                        ball.state = Game.easyPitchTypes[1];
                                    } else {
                                        ball.state = Game.easyPitchTypes[2];
                                    }
                                } else {
                                    ball.state = 0;
                                }
                            } else if (roll < Game.pitchTypePercents[0]) {
                                ball.state = 0;
                            } else if (roll < Game.pitchTypePercents[0] + Game.pitchTypePercents[1]) {
                                ball.state = 1;
                            } else if (roll < Game.pitchTypePercents[0] + Game.pitchTypePercents[1] + Game.pitchTypePercents[2]) {
                                ball.state = 2;
                            } else {
                                ball.state = 3;
                            }
                        }
                        // A forced action overrides whatever the roll chose, in either mode.
                        if (Game.forceOverride) {
                            ball.state = Game.playerPitchType;
                        }
                        ball.flags = 1;
                        ball.active = true;
                        ball.dirty = false;
                        return;
                    }
                    if ((Game.userBatting && this.sprite[7] == 8) || (!Game.userBatting && this.sprite[7] == 9)) {
                        Game.playSound(34);
                        Game.units[this.type].isBallCarrier = false;
                        ball.dirty = true;
                        return;
                    }
                    return;
                }
                return;
            case 4:
                if (Game.gameState != 11 && runnerCount > 0) {
                    Game.nextPitchOrBatter();
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void updateBatter() {
        if (Game.pitcher.state == 2 && (sprite[5] == 0 || sprite[5] == 2)) {
            Game.batterSwung = true;
        }
        if (Game.isAnimationDone(sprite)) {
            if (sprite[5] == 0) {
                Game.setAnimation(sprite, 6, false);
            } else if (sprite[5] != 3 && sprite[5] != 6) {
                if (ball.state == 17) {
                    if (sprite[5] == 2) {
                        Game.setAnimation(sprite, 3, false);
                    } else {
                        reset();
                    }
                }
            } else {
                reset();
                if (Game.gameState == Game.BATTING) {
                    Game.stateTimer = Game.phaseLimit - 5;
                }
            }
        }
        if (Game.userBatting && (Game.gameState == Game.BATTING || Game.awaitingPitch && Game.inputEnabled)) {
            // 4194368 is the key mask also used as the action trigger in updateFielder; in game
            // mode 5 nothing else is handled until it is pressed.
            if (Game.gameMode == 5 && (Game.keysPressed & 4194368) == 0) {
                return;
            }
            if (Game.gameMode != 5 && ((Game.keysPressed | Game.keysHeld) & 1573024) != 0) {
                // sideways step, clamped around the centre of the batter's spot
                if (((Game.keysPressed | Game.keysHeld) & 524320) != 0) {
                    // Each press or held tick moves 2 whole units (256 in fixed point). The clamps
                    // keep the batter within 8 whole units either side of its centre: 8320 for
                    // side 0 and 22528 for the other side.
                    posX -= 256;
                    int minX = handedness == 0 ? 7296 : 21504;
                    if (posX <= minX) {
                        posX = minX;
                    }
                } else {
                    posX += 256;
                    int maxX = handedness == 0 ? 9344 : 23552;
                    if (posX >= maxX) {
                        posX = maxX;
                    }
                }
                Game.setAnimPos(sprite, (posX >> 7) - Game.cameraX, (posY >> 7) - Game.cameraY);
                return;
            }
            if ((Game.keysPressed & 6554184) != 0 && sprite[5] == 1) {
                if (!Game.awaitingPitch) {
                    clearInputs();
                    Game.setAnimation(sprite, 0, false);
                    Game.startSound(26, 26, true);
                    if ((Game.keysPressed & 4194368) != 0) {
                        if (handedness == 0) {
                            // The aim is 4 when right of centre and 6 when left, but 5 is then
                            // always assigned, so the key mask 4194368 always ends with aim 5.
                            if (posX != 8320) {
                                if (posX > 8320) {
                                    mode = 4;
                                } else {
                                    mode = 6;
                                }
                            }
                        } else if (posX != 22528) {
                            if (posX > 22528) {
                                mode = 4;
                            } else {
                                mode = 6;
                            }
                        }
                        mode = 5;
                    } else if ((Game.keysPressed & 262152) != 0) {
                        mode = 2;
                    } else {
                        mode = 8;
                    }
                }
                // The latch is set even when already aiming, so a press is recorded on every tick
                // it appears during animation 1.
                swingKeyLatch = 1;
                return;
            }
            if (Game.gameMode != 5 && ((Game.keysPressed | Game.keysHeld) & 4) != 0 && sprite[5] == 1 && !Game.awaitingPitch) {
                Game.setAnimation(sprite, 2, false);
                mode = 0;
                return;
            }
            if (Game.gameMode != 5 && ((Game.keysPressed | Game.keysHeld) & 4) == 0 && sprite[5] == 2) {
                Game.setAnimation(sprite, 3, false);
                return;
            }
        } else if (!Game.userBatting) {
            if (Game.gameState == Game.PITCHING && ball.state != 17 && ball.state != 16) {
                // 34560 is the fixed-point y of 270; the AI batter reacts only while the ball is
                // above that line. The roll passes with a chance of cpuSwingChance times 4/3 percent.
                if (ball.posY < 34560) {
                    active = false;
                    if (Math.abs(Game.random.nextInt() % 100) >= cpuSwingChance * 4 / 3) {
                        return;
                    }
                    if (Game.strikes < 2 && (Game.score[1] < 2 && Math.abs(Game.random.nextInt() % 100) < 10
                            || Game.outs < 2 && contactRating < 10 && runnerCount == 1 && Game.leadRunner().lastBase == 1)) {
                        Game.setAnimation(sprite, 2, false);
                    } else {
                        Game.setAnimation(sprite, 0, false);
                    }
                    Game.batterSwung = true;
                    Game.startSound(26, 26, true);
                    return;
                }
            } else if (Game.gameState == Game.BEFORE_PITCH) {
                Game.setAnimation(sprite, 4, false);
            }
        }
    }

    private void updateFielder() {
        if (state == 7) {
            return;
        }
        // With three outs only game states 13 and 14 let this fielder act; otherwise it just
        // stands.
        if (Game.outs == 3 && Game.gameState != 13 && Game.gameState != 14) {
            standFacing();
            return;
        }
        int base = baseStoodOn();
        if (isBallCarrier) {
            if ((flags & 4096) != 0) {
                if (Game.isAnimationDone(sprite)) {
                    standFacing();
                }
            } else {
                // tries to put out each runner in slots 10 to 13
                for (int i = 10; i < 14; i++) {
                    Unit runner;
                    // 12288 is bits 4096 and 8192; runners with either bit, runners not dirty,
                    // and the runner in tagEscapedSlot are skipped. The out is tried by
                    // forcedBase first, then the Game.forcedRunners entry, then overlap.
                    if ((runner = Game.units[i]) != null && (runner.flags & 12288) == 0 && runner.dirty && tagEscapedSlot != runner.slot) {
                        if (base > 0 && runner.forcedBase() == base) {
                            runner.putOut(this);
                        } else if (base < 4 && base > 0 && Game.forcedRunners[base - 1] == runner.slot) {
                            runner.putOut(this);
                        } else if (overlaps(i)) {
                            boolean tagged = false;
                            if (base != 0 && Game.countRunnersAt(base, true) > 1) {
                                tagged = true;
                                runner.putOut(this);
                            } else if ((base == 0 || (runner.flags & 32) == 0) && (runner.baseReached() == 0 || runner.baseReached() == 4)) {
                                tagged = true;
                                runner.putOut(this);
                            }
                            if (!tagged) {
                                for (int j = 0; j < 3; j++) {
                                    if (Game.forcedRunners[j] == runner.slot) {
                                        runner.putOut(this);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // The target is cleared after every sweep, so it excludes a runner for one pass.
                tagEscapedSlot = -1;
                if (base > 0) {
                    holderOnBaseTicks++;
                }
            }
        }
        if (Game.userBatting) {
            updateFielderState(base);
            return;
        }
        if (!userControlled) {
            updateFielderState(base);
            return;
        }
        if (isBallCarrier) {
            Game.suggestedThrowBase = chooseThrowBase(false);
        }
        // When the ball has bits 1 and 256 and this unit comes within 25 whole units (3200) of
        // catchPointX/catchPointY, where the ball comes down, on both axes, it heads there, takes flags 128
        // and applies the bonus once.
        if ((ball.flags & 257) == 257 && Math.abs(posX - catchPointX) < 3200 && Math.abs(posY - catchPointY) < 3200 && (flags & 4096) == 0) {
            Game.coverBases(true, -1);
            goTo(catchPointX, catchPointY);
            flags = 128;
            if (speedRamp == 0) {
                duration -= 6;
                speedRamp = 13;
            }
            Game.focusOn(0, 0, this, true);
            userControlled = false;
            return;
        }
        // dashCooldown counts down every tick; a dive is allowed only once it reaches zero, and
        // finishing a jump or dive resets it to 30.
        dashCooldown--;
        switch (state) {
            case 5:
                {
                    boolean done = true;
                    if (sprite[5] >= 32 && sprite[5] <= 47) {
                        Game.idleTicks = 0;
                        if (Game.isAnimationDone(sprite)) {
                            standFacing();
                            energy = 2;
                            state = 2;
                        } else if (sprite[4] >= 1 && ((Game.keysPressed | Game.keysHeld) & 3932840) != 0 && energy != 1) {
                            energy = 2;
                            state = 2;
                            done = false;
                        }
                    }
                    if (done) {
                        break;
                    }
                }
            default:
                if (sprite[5] < 59 && (Game.keysPressed & 4194368) != 0) {
                    if (isBallCarrier) {
                        Game.idleTicks = 0;
                        if (energy == 1) {
                            energy = 2;
                        } else {
                            energy = 1;
                        }
                    } else {
                        // -16 clears the low four bits of flags before a jump or dive is tried.
                        flags &= -16;
                        if ((flags & 20480) == 0 && isBallLoose()) {
                            // A jump needs the ball at a height of at least 3840 and a sideways
                            // offset from its path under 15 whole units (1920); otherwise a
                            // dive is tried.
                            if (height >= 3840 && Math.abs(sideOffsetFromBallPath()) < 1920) {
                                jumpForBall();
                            } else if (dashCooldown <= 0) {
                                startDive(footSpeed, diagonalFootSpeed);
                            }
                        }
                    }
                }
                switch (energy) {
                    case 1:
                        // Each direction mask joins two key codes so either one moves the unit;
                        // straight moves use footSpeed, diagonals use diagonalFootSpeed, and the order fixes
                        // which direction wins when several are held.
                        if (((Game.keysPressed | Game.keysHeld) & 2097664) != 0) {
                            tryMove(0, 2097152, 8, 0, footSpeed);
                        } else if (((Game.keysPressed | Game.keysHeld) & 262152) != 0) {
                            tryMove(4, 262144, 2, 0, -footSpeed);
                        } else if (((Game.keysPressed | Game.keysHeld) & 524320) != 0) {
                            tryMove(6, 524288, 4, -footSpeed, 0);
                        } else if (((Game.keysPressed | Game.keysHeld) & 1048704) != 0) {
                            tryMove(2, 1048576, 6, footSpeed, 0);
                        } else if (((Game.keysPressed | Game.keysHeld) & 4) != 0) {
                            tryMove(5, 4, 1, -diagonalFootSpeed, -diagonalFootSpeed);
                        } else if (((Game.keysPressed | Game.keysHeld) & 16) != 0) {
                            tryMove(3, 16, 3, diagonalFootSpeed, -diagonalFootSpeed);
                        } else if (((Game.keysPressed | Game.keysHeld) & 256) != 0) {
                            tryMove(7, 256, 7, -diagonalFootSpeed, diagonalFootSpeed);
                        } else if (((Game.keysPressed | Game.keysHeld) & 1024) != 0) {
                            setMove(1, 1024, 9, diagonalFootSpeed, diagonalFootSpeed);
                        } else {
                            velX = 0;
                            velY = 0;
                            standFacing();
                        }
                        // The ball moves with the fielder holding it, and a blocked step is undone
                        // for both, so they never separate.
                        posX += velX;
                        posY += velY;
                        if (isBallCarrier) {
                            ball.posX += velX;
                            ball.posY += velY;
                        }
                        // undo the step when the spot is blocked
                        if (isBlocked()) {
                            posX -= velX;
                            posY -= velY;
                            if (isBallCarrier) {
                                ball.posX -= velX;
                                ball.posY -= velY;
                            }
                            break;
                        }
                        Game.setAnimPos(sprite, (posX >> 7) - Game.cameraX, (posY >> 7) - Game.cameraY);
                        break;
                    case 2:
                        if (isBallCarrier) {
                            // The fielder with the ball reads the throw keys in a fixed order (up,
                            // right, left, down); the first match picks a base and sets bit 8192.
                            if (!canThrowTo(262152, 2, base) && !canThrowTo(1048704, 1, base) && !canThrowTo(524320, 3, base) && !canThrowTo(2097664, 4, base)) {
                                if (sprite[5] >= 59) {
                                    if (sprite[5] >= 59 && sprite[5] <= 66 && sprite[7] <= 1) {
                                        // Animations 59 to 66 step 8 up to their moving versions,
                                        // but only while the frame index is 0 or 1.
                                        Game.setAnimFrame(sprite, sprite[5] + 8, sprite[7], sprite[4], false);
                                    }
                                    throwToBase(keyChosenBase);
                                }
                                break;
                            }
                            flags |= 8192;
                            if (sprite[5] < 59) {
                                if (((Game.keysPressed | Game.keysHeld) & 1048704) != 0) {
                                    keyChosenBase = 1;
                                    startThrowAnim(posX, posY, Game.BASE_X[1], Game.BASE_Y[1]);
                                    break;
                                }
                                if (((Game.keysPressed | Game.keysHeld) & 524320) != 0) {
                                    keyChosenBase = 3;
                                    startThrowAnim(posX, posY, Game.BASE_X[3], Game.BASE_Y[3]);
                                    break;
                                }
                                if (((Game.keysPressed | Game.keysHeld) & 262152) != 0) {
                                    keyChosenBase = 2;
                                    startThrowAnim(posX, posY, Game.BASE_X[2], Game.BASE_Y[2]);
                                    break;
                                }
                                keyChosenBase = 4;
                                startThrowAnim(posX, posY, Game.BASE_X[4], Game.BASE_Y[4]);
                                break;
                            }
                            throwToBase(keyChosenBase);
                        }
                        break;
                    case 3:
                        // 20480 is bits 4096 and 16384, the dive and jump bits. Finishing the move
                        // clears them (-20481), sets energy by whether the ball is held and
                        // starts the dashCooldown delay.
                        if ((flags & 20480) != 0 && Game.isAnimationDone(sprite)) {
                            dashCooldown = 30;
                            if (isBallCarrier) {
                                energy = 2;
                            } else {
                                energy = 1;
                            }
                            flags &= -20481;
                            standFacing();
                            break;
                        }
                        posX += velX;
                        posY += velY;
                        if (isBallCarrier) {
                            ball.posX += velX;
                            ball.posY += velY;
                        }
                        if ((flags & 4096) != 0) {
                            if (isBlocked()) {
                                posX -= velX;
                                posY -= velY;
                                if (isBallCarrier) {
                                    ball.posX -= velX;
                                    ball.posY -= velY;
                                }
                                break;
                            }
                            Game.setAnimPos(sprite, (posX >> 7) - Game.cameraX, (posY >> 7) - Game.cameraY);
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
        // faceArrivingRunner runs only for a fielder holding the ball whose animation is 8 to 23.
        if (isBallCarrier && sprite[5] >= 8 && sprite[5] <= 23) {
            faceArrivingRunner(base);
        }
    }

    /**
     * Advances the ball one tick for the current state. Each numbered state has a setup pass
     * (flags 1) that picks the sound and per-step values, and a running pass (flags 2) that
     * applies them and moves the body. States 14 and 16 fall through into 13 and 17 on purpose, so
     * their setup and their first running tick happen in the same call.
     */
    private void updateBallFlight() {
        switch (this.state) {
            case 0:
                switch (this.flags) {
                    case 1:
                        this.throwPitch(Physics.speedBonus);
                        break;
                    case 2:
                        this.advanceBody();
                        break;
                }
                break;
            case 1:
                switch (this.flags) {
                    case 1:
                        this.throwPitch(65);
                        // The divisions below use both duration and pitchCountdown, so duration must
                        // be at least 2. With a duration of 1, pitchCountdown becomes 0 and the
                        // second division throws.
                        Unit.pitchCountdown = this.duration >> 1;
                        // Worked example: pitchBreak 10 and duration 20 give 10*3<<7 = 3840, then
                        // 3840/20 = 192, then 192/10 = 19. A negative pitchBreak counts as 0,
                        // which gives no movement.
                        Unit.pitchBreakStep = (Math.max(Unit.pitchBreak, 0) * 3 << 7) / this.duration / Unit.pitchCountdown;
                        this.velX = 0;
                        // The loop runs pitchCountdown+1 times, so the starting velX is
                        // (pitchCountdown+1)*pitchBreakStep. In the example that is 11*19 = 209.
                        for (int i = Unit.pitchCountdown; i >= 0; --i) {
                            this.velX += Unit.pitchBreakStep;
                        }
                        // Exactly one of the two is negated, so velX and pitchBreakStep have opposite
                        // signs. The running pass then moves velX back toward zero. Which one is
                        // negated depends on Game.pitcherHand.
                        if (Game.pitcherHand == 1) {
                            Unit.pitchBreakStep = -Unit.pitchBreakStep;
                            break;
                        }
                        this.velX = -this.velX;
                        break;
                    case 2:
                        this.velX += Unit.pitchBreakStep;
                        this.advanceBody();
                        break;
                }
                break;
            case 2:
                switch (this.flags) {
                    case 1:
                        this.throwPitch(65);
                        Unit.pitchCountdown = this.duration >> 1;
                        // Same rule as before: duration must be at least 2, or the division by
                        // pitchCountdown fails.
                        Unit.pitchBreakStep = (Math.max(Unit.pitchBreak, 0) * 3 << 7) / this.duration / Unit.pitchCountdown;
                        Unit.velZ = 0;
                        for (int j = Unit.pitchCountdown; j >= 0; --j) {
                            Unit.velZ += Unit.pitchBreakStep;
                        }
                        // Negating pitchBreakStep makes the running pass use up the upward velZ
                        // built by the loop.
                        Unit.pitchBreakStep = -Unit.pitchBreakStep;
                        break;
                    case 2:
                        Unit.velZ += Unit.pitchBreakStep;
                        this.advanceBody();
                        break;
                }
                break;
            case 3:
                switch (this.flags) {
                    case 1:
                        this.throwPitch(66);
                        Unit.pitchCountdown = this.duration >> 1;
                        break;
                    case 2:
                        // Post-decrement means this fires once, on the tick when the counter
                        // reaches zero. After that, pitchSlowed stops it from firing again. All
                        // spin and velocity values are halved together, once.
                        if (!this.pitchSlowed && Unit.pitchCountdown-- == 0) {
                            this.pitchSlowed = true;
                            Unit.pitchAccelY >>= 1;
                            Unit.pitchAccelZ >>= 1;
                            Unit.pitchAccelX >>= 1;
                            this.velY >>= 1;
                            Unit.velZ >>= 1;
                            this.velX >>= 1;
                            Unit.ballSizeStep >>= 1;
                        }
                        this.advanceBody();
                        break;
                }
                break;
            case 4:
                switch (this.flags) {
                    case 1:
                        this.throwPitch(65);
                        break;
                    case 2:
                        this.advanceBody();
                        break;
                }
                break;
            case 5:
                switch (this.flags) {
                    case 1:
                        this.throwPitch(53);
                        Unit.pitchCountdown = this.duration >> 1;
                        Unit.pitchBreakStep = (Math.max(Unit.pitchBreak, 0) * 3 << 7) / this.duration / Unit.pitchCountdown;
                        this.velX = 0;
                        for (int k = Unit.pitchCountdown; k >= 0; --k) {
                            this.velX += Unit.pitchBreakStep;
                        }
                        // Mirror of state 1: here the sign flips when Game.pitcherHand is 0 instead
                        // of 1.
                        if (Game.pitcherHand == 0) {
                            Unit.pitchBreakStep = -Unit.pitchBreakStep;
                            break;
                        }
                        this.velX = -this.velX;
                        break;
                    case 2:
                        this.velX += Unit.pitchBreakStep;
                        this.advanceBody();
                        break;
                }
                break;
            case 6:
                switch (this.flags) {
                    case 1:
                        this.throwPitch(57);
                        Unit.pitchCountdown = this.duration >> 1;
                        // Uses factor 4 where the other states use 3. Vertical acceleration below
                        // only adds a quarter of pitchBreakStep each time.
                        Unit.pitchBreakStep = (Math.max(Unit.pitchBreak, 0) * 4 << 7) / this.duration / Unit.pitchCountdown;
                        Unit.velZ = 0;
                        for (int l = Unit.pitchCountdown; l >= 0; --l) {
                            Unit.velZ += Unit.pitchBreakStep >> 2;
                        }
                        Unit.pitchBreakStep = -Unit.pitchBreakStep;
                        // pitchWobbleIndex is the pitchWobble index here; the running pass starts at entry 0.
                        Unit.pitchWobbleIndex = 0;
                        break;
                    case 2:
                        // A pitchWobble entry is used every other tick. A value of 0 steers velX
                        // one way, 1 the other way, and any other value leaves velX unchanged.
                        if (Unit.pitchCountdown-- % 2 == 0) {
                            switch (Unit.pitchWobble[Unit.pitchWobbleIndex]) {
                                case 0:
                                    this.velX -= Unit.pitchBreakStep;
                                    break;
                                case 1:
                                    this.velX += Unit.pitchBreakStep;
                                    break;
                            }
                            ++Unit.pitchWobbleIndex;
                        }
                        Unit.velZ += Unit.pitchBreakStep >> 2;
                        this.advanceBody();
                        break;
                }
                break;
            case 7:
                switch (this.flags) {
                    case 1:
                        this.throwPitch(65);
                        Unit.pitchCountdown = this.duration >> 1;
                        Unit.pitchBreakStep = (Math.max(Unit.pitchBreak, 0) * 3 << 7) / this.duration / Unit.pitchCountdown;
                        Unit.pitchBreakStep = -Unit.pitchBreakStep;
                        break;
                    case 2:
                        // velZ stays the same until the counter has run out. Only then
                        // does pitchBreakStep start to change it each tick.
                        if (Unit.pitchCountdown-- <= 0) {
                            Unit.velZ += Unit.pitchBreakStep;
                        }
                        this.advanceBody();
                        break;
                }
                break;
            case 14:
                // The throw's target point depends on the base flags
                if ((this.flags & 0x40) != 0x0) {
                    this.targetX = Game.BASE_X[4];
                    this.targetY = Game.BASE_Y[4];
                } else if ((this.flags & 0x8) != 0x0) {
                    this.targetX = Game.BASE_X[1];
                    this.targetY = Game.BASE_Y[1];
                } else if ((this.flags & 0x10) != 0x0) {
                    this.targetX = Game.BASE_X[2];
                    this.targetY = Game.BASE_Y[2];
                } else if ((this.flags & 0x20) != 0x0) {
                    this.targetX = Game.BASE_X[3];
                    this.targetY = Game.BASE_Y[3];
                } else if ((this.flags & 0x800) != 0x0) {
                    this.targetX = Game.BASE_X[5];
                    this.targetY = Game.BASE_Y[5];
                }
                // throwCharge is a fraction out of 128. For example, 64 halves the throw speed
                // taken from the thrower's armStrength. The scaling does not apply while the user
                // bats or when throwCharge is 128 or more.
                if (Unit.throwCharge < 128 && !Game.userBatting) {
                    // Indexes units with lastThrowerIndex, so lastThrowerIndex must not be -1 when this
                    // state is entered.
                    this.headForTarget(Game.units[Unit.lastThrowerIndex].armStrength * Unit.throwCharge >> 7);
                } else {
                    this.headForTarget(Game.units[Unit.lastThrowerIndex].armStrength);
                }
                Unit.height = 20 << 7;
                final int targetDx = (this.targetX >> 7) - (this.posX >> 7);
                final int targetDy = (this.targetY >> 7) - (this.posY >> 7);
                // Squared distance in shifted units. Throws longer than this threshold start with
                // three quarters of the normal lift.
                if (targetDx * targetDx + targetDy * targetDy > 142387) {
                    Unit.velZ = Math.abs(this.duration * ((Physics.gravity * Physics.timeStep >> 7) * 3 >> 2) >> 1);
                } else {
                    Unit.velZ = Math.abs(this.duration * (Physics.gravity * Physics.timeStep >> 7) >> 1);
                }
                if (Unit.throwCharge < 128 && !Game.userBatting) {
                    Unit.velZ = Unit.velZ * Unit.throwCharge >> 7;
                }
                this.dirty = true;
                this.state = 13;
                // No break here: control falls through into state 13, so the throw also moves on
                // this same tick.
                Game.playSound(34);
            case 13: {
                boolean fair = false;
                if ((this.flags & 0x400) == 0x0) {
                    if (Unit.runnerCount > 0 && Game.gameMode != 5) {
                        Game.playTimer = 2400;
                    }
                }
                if (!Game.replaying && !Game.userBatting && (this.flags & 0x100) != 0x0 && (Game.userFielderSlot() < 7 || Game.controlled.type < 7) && (Game.designatedFielder == 0 || Game.units[Game.designatedFielder].posY > this.posY)) {
                    Unit fielder;
                    if ((this.flags & 0x1) != 0x0) {
                        if ((fielder = Game.nearestUnit(Unit.catchPointX, Unit.catchPointY, 1, 9)) != Game.controlled) {
                            final int fielderDistance = (Unit.catchPointX - fielder.posX) * (Unit.catchPointX - fielder.posX) + (Unit.catchPointY - fielder.posY) * (Unit.catchPointY - fielder.posY);
                            // If the player is within 10 squared units of the nearest candidate's
                            // distance, the player is picked instead.
                            if ((Unit.catchPointX - Game.controlled.posX) * (Unit.catchPointX - Game.controlled.posX) + (Unit.catchPointY - Game.controlled.posY) * (Unit.catchPointY - Game.controlled.posY) - fielderDistance < 10) {
                                fielder = Game.controlled;
                            }
                        }
                    } else {
                        fielder = Game.nearestUnit(this.posX, this.posY, 1, 9);
                    }
                    if (fielder.isOutfielder() && fielder != Game.controlled && Game.zoneAt(Unit.flightEndX, Unit.flightEndY) != 0) {
                        Game.clearSelection();
                        Game.designatedFielder = 0;
                        if (Game.controlMode == 0) {
                            fielder.userControlled = true;
                        }
                        Game.focusOn(0, 0, fielder, false);
                    }
                }
                if (Unit.height > 0) {
                    if (Game.gameMode != 5 && (this.flags & 0x1) != 0x0 & !Game.userBatting) {
                        // The animation step is capped at 10. It grows with the remaining
                        // duration, in steps of 16 ticks.
                        this.sprite[13] = Math.min(5, this.duration >> 4) * 2;
                    }
                    if (Unit.height > 20480) {
                        this.setSize(8);
                    } else if (Unit.height > 10240) {
                        this.setSize(6);
                    } else {
                        this.setSize(4);
                    }
                    // Gravity is added before the height is updated. previousBallHeight keeps the height
                    // before this change, so the landing check can tell a real drop from resting
                    // on the ground.
                    Unit.velZ += Physics.gravity * Physics.timeStep >> 7;
                    Unit.previousBallHeight = Unit.height;
                    Unit.height += Unit.velZ;
                } else {
                    // The landing effect is only shown for a fall from a height above 50, and only
                    // once per hit.
                    if (Unit.previousBallHeight > 50) {
                        Unit.previousBallHeight = Unit.height;
                        if (!Game.landingEffectShown && Game.zoneAt(this.posX, this.posY) != 0) {
                            Game.setAnimation(Game.landingEffect, 0, false);
                            Game.restartAnimation(Game.landingEffect);
                            Game.setAnimPos(Game.landingEffect, (this.posX >> 7) - Game.cameraX, (this.posY >> 7) - Game.cameraY);
                            Game.landingEffectShown = true;
                        }
                    }
                    // Bits 0x1 and 0x100 must both be set. Bit 0 is cleared below after the first
                    // ground contact, so this outcome is decided only once.
                    if ((this.flags & 0x101) == 0x101) {
                        Game.inputState[0] = 0;
                        Game.inputState[1] = 0;
                        Game.inputState[2] = 0;
                        final int zone;
                        if ((zone = Game.zoneAt(this.posX, this.posY)) == 1) {
                            Game.foulBall(true);
                            return;
                        }
                        if (zone != 2 && zone != 4) {
                            if (zone == 0) {
                                Game.homeRun();
                                return;
                            }
                            if (Game.gameMode != 5) {
                                fair = true;
                            } else {
                                Game.derbyPitchOver();
                            }
                            Unit.battedBallLanded = true;
                        } else {
                            Game.foulBall(false);
                        }
                    }
                    // A bounce reverses the vertical speed and keeps 37/128 of it. Example: -1000
                    // becomes 289. The rebound is capped at 500.
                    Unit.velZ = -(Unit.velZ * 37 >> 7);
                    if (Unit.velZ > 500) {
                        Unit.velZ = 500;
                    }
                    Unit.height += Unit.velZ;
                    final int previousVelX = this.velX;
                    final int previousVelY = this.velY;
                    // Ground friction keeps 110/128 of the speed each tick.
                    this.velX = this.velX * 110 >> 7;
                    this.velY = this.velY * 110 >> 7;
                    // Because the shift rounds down, small negative values do not shrink on their
                    // own: -1*110>>7 stays -1. Stepping toward zero makes sure the speed still
                    // decays.
                    if (previousVelX == this.velX && this.velX != 0) {
                        if (this.velX < 0) {
                            ++this.velX;
                        } else {
                            --this.velX;
                        }
                    }
                    if (previousVelY == this.velY && this.velY != 0) {
                        if (this.velY < 0) {
                            ++this.velY;
                        } else {
                            --this.velY;
                        }
                    }
                    // Speeds below 5 are snapped to zero so the ball actually comes to rest.
                    if (Math.abs(this.velX) < 5) {
                        this.velX = 0;
                    }
                    if (Math.abs(this.velY) < 5) {
                        this.velY = 0;
                    }
                    if (this.velX == 0 && this.velY == 0) {
                        Game.setAnimation(this.sprite, 5);
                    } else {
                        final int speed;
                        if ((speed = Math.abs(this.velX) + Math.abs(this.velY) >> 1) <= 50) {
                            this.sprite[13] = 6;
                        } else if (speed <= 200) {
                            this.sprite[13] = 4;
                        }
                    }
                    this.flags &= ~1;
                }
                if (Unit.height < 0) {
                    Unit.height = 0;
                }
                this.posX += this.velX;
                this.posY += this.velY;
                final int tileX = this.posX >> 7;
                final int tileY = this.posY >> 7;
                // Boundary checks only run while the ball is live (bits 0x1 and 0x100). Leaving at
                // the top, or at a side edge above Game.horizonY(), is a home run; at a side edge
                // below it, or past row 705, it is a foul.
                if ((this.flags & 0x101) == 0x101) {
                    if (tileY <= 0 || (tileX <= 0 && tileY <= Game.horizonY() >> 7) || (tileX >= 1575 && tileY <= Game.horizonY() >> 7)) {
                        Game.homeRun();
                        return;
                    }
                    if (tileY >= 705 || (tileX <= 0 && tileY > Game.horizonY() >> 7) || (tileX >= 1575 && tileY > Game.horizonY() >> 7)) {
                        Game.foulBall(true);
                        return;
                    }
                }
                if (Game.gameMode != 5) {
                    for (int index = 1; index <= 9; ++index) {
                        final Unit other = Game.units[index];
                        // The thrower is skipped so it cannot catch its own throw.
                        if (Unit.lastThrowerIndex != other.type) {
                            int reachHeight = 3840;
                            int reachWidth = 1408;
                            final int pose;
                            // Poses 51 to 58 double the sideways reach, and poses 48 to 50 raise
                            // the height reach.
                            if ((pose = other.sprite[5]) >= 51 && pose <= 58) {
                                reachWidth = 2816;
                            } else if (pose >= 48 && pose <= 50) {
                                reachHeight = 8448;
                            }
                            if (Unit.height <= reachHeight && (index != 1 || (Unit.ball.flags & 0x78) == 0x0) && (index != 6 || Unit.ball.flags != 16 || other.baseStoodOn() == 2)) {
                                if (this.posX >= other.posX - reachWidth && this.posX <= other.posX + reachWidth && this.posY <= other.posY + 1280 && this.posY >= other.posY - 2560) {
                                    if (Unit.lastThrowerIndex > 0) {
                                        final int throwerDistance;
                                        // Squared tile distance compared with this.distance squared
                                        // divided by 4. The unit only intercepts once the ball is
                                        // more than half of this.distance away from the thrower.
                                        // Inside that range the loop still stops.
                                        if ((throwerDistance = (tileX - (Game.units[Unit.lastThrowerIndex].posX >> 7)) * (tileX - (Game.units[Unit.lastThrowerIndex].posX >> 7)) + (tileY - (Game.units[Unit.lastThrowerIndex].posY >> 7)) * (tileY - (Game.units[Unit.lastThrowerIndex].posY >> 7))) > this.distance * this.distance >> 2) {
                                            other.fieldBall();
                                        }
                                        break;
                                    }
                                    other.fieldBall();
                                    break;
                                } else {
                                    final int offsetX = other.posX - this.posX;
                                    final int offsetY = other.posY - this.posY;
                                    if (Math.abs(offsetX) < 29 << 7 && Math.abs(offsetY) < 29 << 7 && Unit.height < 3840) {
                                        final int previousOffsetX = other.posX - (this.posX - this.velX);
                                        final int previousOffsetY = other.posY - (this.posY - this.velY);
                                        // A change of sign means the ball passed the unit's x or y
                                        // between the last tick and this one, so a fast ball can't
                                        // skip through a unit.
                                        if ((offsetX > 0 && previousOffsetX < 0) || (offsetX < 0 && previousOffsetX > 0) || (offsetY > 0 && previousOffsetY < 0) || (offsetY < 0 && previousOffsetY > 0)) {
                                            // Distance from the unit to the line along which the ball moved
                                            final long lineA = -this.velY;
                                            final long lineB = this.velX;
                                            final long lineC = -(this.posY * this.velX - this.posX * this.velY);
                                            final long otherX = other.posX;
                                            final long otherY = other.posY;
                                            long lineDistance;
                                            // If there is no velocity, there is no line, so the
                                            // straight distance to the ball is used instead.
                                            if (lineA == 0L && lineB == 0L) {
                                                lineDistance = integerSqrt((int) ((otherX - this.posX) * (otherX - this.posX) + (otherY - this.posY) * (otherY - this.posY)));
                                            } else {
                                                lineDistance = Math.abs(lineA * otherX + lineB * otherY + lineC) / integerSqrt((int) (lineA * lineA + lineB * lineB));
                                            }
                                            if (lineDistance < 4 << 7) {
                                                if (Game.matchType == 3) {
                                                    // intendedReceiver of -1 lets any unit intercept.
                                                    // Otherwise only the unit of that type can.
                                                    if (Unit.intendedReceiver == -1 || Unit.intendedReceiver == other.type) {
                                                        other.fieldBall();
                                                    }
                                                } else {
                                                    other.fieldBall();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (this.hitsWall()) {
                    // If the ball hits the wall below Game.horizonY(), it is a foul and the flight
                    // does not end as a fair ball.
                    if (this.posY > Game.horizonY() && (this.flags & 0x101) == 0x101) {
                        Game.foulBall(true);
                        fair = false;
                    } else if ((this.flags & 0x101) == 0x101) {
                        if (Game.gameMode != 5) {
                            fair = true;
                        } else {
                            Game.derbyPitchOver();
                        }
                    }
                    Unit.battedBallLanded = true;
                    this.flags &= ~1;
                    // The velocity is reflected off the surface normal and cut to a quarter. The
                    // impact is computed from the velocity before the reflection.
                    final int[] velocity = {this.velX, this.velY};
                    final int[] normal = Game.surfaceNormal(this.posX, this.posY);
                    this.snapToBorder();
                    Game.scale(Game.dot(velocity, normal) << 1, normal);
                    Game.subtract(velocity, normal);
                    this.velX = velocity[0] >> 2;
                    this.velY = velocity[1] >> 2;
                    Game.playSound(32);
                }
                if (fair) {
                    Game.fairBall();
                }
                // Post-decrement: this ends after the duration has counted past -10, or sooner
                // once the ball is nearly still and close to the ground.
                if (this.duration-- < -10 || (Unit.height < 1 << 7 && Math.abs(this.velY) < 3 << 7 && Math.abs(this.velX) < 3 << 7)) {
                    Unit.lastThrowerIndex = -1;
                    this.duration = -1;
                    if ((this.flags & 0xF8) != 0x0) {
                        final Unit receiver;
                        (receiver = Game.nearestUnit(Unit.ball.posX, Unit.ball.posY, 1, 9)).goTo(Unit.ball.posX, Unit.ball.posY);
                        receiver.flags = 128;
                        this.flags = 512;
                    }
                }
                return;
            }
            case 15:
                // Movement is scaled by (row-175)/130, so the same velocity covers more ground
                // further down the screen. At row 175 the ball does not move sideways.
                this.posX += this.velX * ((this.posY >> 7) - 175) / 130;
                this.posY += this.velY * ((this.posY >> 7) - 175) / 130;
                Unit.velZ += Physics.gravity * Physics.flaggedSpeedFactor >> 7;
                Unit.height += Unit.velZ;
                if (Unit.height <= 0) {
                    // The same 37/128 bounce as in state 13, but without the 500 cap.
                    Unit.velZ = -(Unit.velZ * 37 >> 7);
                    Unit.height += Unit.velZ;
                    if (Unit.height < 0) {
                        Unit.height = 0;
                    }
                }
                Unit.ballDrawY = this.posY - Unit.height;
                this.scaleByZ();
                return;
            case 16:
                // Waits for the catcher animation to finish before the ball is reset. Pose 3
                // skips the wait.
                if (Game.catcherAnim[5] != 3) {
                    if (!Game.isAnimationDone(Game.catcherAnim)) {
                        return;
                    }
                    Game.setAnimation(Game.catcherAnim, 3, false);
                }
                Unit.pitchCountdown = 10;
                if (Game.pitcherHand == 1) {
                    this.targetX = 129 << 7;
                } else {
                    this.targetX = 114 << 7;
                }
                this.targetY = 202 << 7;
                Unit.ballTargetHeight = 56 << 7;
                this.posX = 120 << 7;
                this.posY = 320 << 7;
                Unit.height = 70 << 7;
                Unit.ballDrawY = this.posY - Unit.height;
                this.headForTarget(1300);
                // Integer division spreads the height change over duration ticks, so duration must
                // not be 0.
                Unit.velZ = (Unit.ballTargetHeight - Unit.height) / this.duration;
                // Falls through into 17 so the countdown starts on this tick.
                this.state = 17;
            case 17:
                // Pre-decrement: with pitchCountdown at 10 the ball waits 9 ticks. The pitcher
                // animation starts only on the tick the counter hits 0. After that the counter
                // goes negative and the ball moves each tick.
                if (--Unit.pitchCountdown > 0) {
                    return;
                }
                if (Unit.pitchCountdown == 0) {
                    Game.setAnimation(Game.pitcher.sprite, 2, false);
                }
                if (!Game.replayActive && Game.batter.sprite[5] == 0 && Game.gameMode == 5) {
                    Game.derbyPitchOver();
                }
                this.posY += this.velY;
                // Once the ball passes targetY going up the screen, the throw back ends: the ball
                // stops and the catcher animation switches to pose 4.
                if (this.posY < this.targetY) {
                    Game.units[15].isBallCarrier = true;
                    Game.pitcher.state = 4;
                    Game.returnTimer = 0;
                    Game.setAnimation(Game.catcherAnim, 4, false);
                    this.resetForPitch();
                    Game.playSound(19);
                    return;
                }
                this.posX += this.velX;
                Unit.height += Unit.velZ;
                Unit.ballDrawY = this.posY - Unit.height;
                this.scaleByZ();
                this.dirty = true;
                return;
        }
        final int cellX = this.posX >> 7;
        final int cellY = this.posY >> 7;
        final Unit batter = Game.batter;
        if (this.isInStrikeZone() || Unit.pitchCall == 1) {
            if (batter.sprite[5] == 2) {
                // The contact band gets narrower as Game.difficulty rises: 21 rows at 0, 15
                // at 1, 9 at 2 and 3.
                if ((Game.difficulty == 0 && cellY >= 295 && cellY <= 315) || (Game.difficulty == 1 && cellY >= 298 && cellY <= 312) || ((Game.difficulty == 2 || Game.difficulty == 3) && cellY >= 301 && cellY <= 309)) {
                    this.hitBall(true, 0);
                    return;
                }
            } else if (batter.sprite[5] == 0) {
                if (Game.userBatting) {
                    boolean inLane1;
                    boolean inLane2;
                    boolean inLane3;
                    // Each lane is a row band for one swing frame (sprite[7] 2, 3 or 4). The bands
                    // get narrower at higher difficulty.
                    if (Game.difficulty == 0) {
                        inLane1 = (batter.sprite[7] == 2 && cellY >= 305 && cellY <= 335);
                        inLane2 = (batter.sprite[7] == 3 && cellY >= 290 && cellY <= 320);
                        inLane3 = (batter.sprite[7] == 4 && cellY >= 275 && cellY <= 305);
                    } else if (Game.difficulty == 1) {
                        inLane1 = (batter.sprite[7] == 2 && cellY >= 305 && cellY <= 325);
                        inLane2 = (batter.sprite[7] == 3 && cellY >= 295 && cellY <= 315);
                        inLane3 = (batter.sprite[7] == 4 && cellY >= 285 && cellY <= 305);
                    } else {
                        inLane1 = (batter.sprite[7] == 2 && cellY >= 305 && cellY <= 316);
                        inLane2 = (batter.sprite[7] == 3 && cellY >= 300 && cellY <= 310);
                        inLane3 = (batter.sprite[7] == 4 && cellY >= 294 && cellY <= 305);
                    }
                    if (Unit.cameraTargetY > 3) {
                        final boolean skilled = batter.levelBonus > 15 && batter.contactRating > 15;
                        final byte cell;
                        int aimLane;
                        // Cells 1, 4 and 7 are one column and 3, 6 and 9 the other. Which lane a
                        // column maps to swaps with the batter's side (handedness).
                        if ((cell = this.strikeZoneCell(this.posX, Unit.ballDrawY)) == 1 || cell == 4 || cell == 7) {
                            if (batter.handedness == 0) {
                                aimLane = 1;
                            } else {
                                aimLane = 3;
                            }
                        } else if (cell == 3 || cell == 6 || cell == 9) {
                            if (batter.handedness == 0) {
                                aimLane = 3;
                            } else {
                                aimLane = 1;
                            }
                        } else {
                            aimLane = 2;
                        }
                        // The skilled check only applies to aim lane 1 and to the final lane-2
                        // fallback. Aim lanes 2 and 3 are tested whether or not the batter is
                        // skilled.
                        if ((skilled && aimLane == 1 && (inLane1 || inLane2)) || (aimLane == 2 && (inLane3 || inLane1)) || (aimLane == 3 && (inLane3 || inLane2)) || (!skilled && inLane2)) {
                            // Swing frame 2, 3 or 4 becomes input direction 1, 2 or 3.
                            this.hitBall(false, batter.sprite[7] - 1);
                            return;
                        }
                    } else if (inLane3 || inLane2 || inLane1) {
                        this.hitBall(false, batter.sprite[7] - 1);
                        return;
                    }
                } else if (batter.sprite[7] == 3 && Math.abs(Game.random.nextInt() % 100) < Unit.contactChance) {
                    // Picks a direction from 1 to 3 at random.
                    this.hitBall(false, 1 + Math.abs(Game.random.nextInt() % 3));
                    return;
                }
            }
        }
        // pitchCall 0 means the pitch has not been recorded yet, so this block runs once per
        // pitch.
        if (this.posY >= 305 << 7 && Unit.pitchCall == 0) {
            if (batter.sprite[5] == 1 && ((batter.handedness == 1 && this.posX > 21440) || (batter.handedness == 0 && this.posX < 9280)) && Unit.ballDrawY > 108 << 7) {
                Game.batterHitByPitch();
                Game.clearInput();
                Game.hitByPitch = true;
                Game.playSound(30);
                Game.showMessage(36);
                return;
            }
            Game.plateCrossX = this.posX;
            Game.plateCrossY = Unit.ballDrawY;
            // Inside this box the pitch counts as pitchCall 1. Anywhere else it counts as 2.
            if (cellX <= 145 && cellX >= 94 && Unit.ballDrawY >> 7 <= 260 && Unit.ballDrawY >> 7 >= 197) {
                Unit.pitchCall = 1;
            } else {
                Unit.pitchCall = 2;
            }
            Game.pitchCrossed();
        }
        // Once the ball goes past row 320, everything is reset to state 16 for the next pitch,
        // unless Game.readyState() is 0.
        if (cellY > 320) {
            if (Game.readyState() == 0) {
                return;
            }
            if (!Game.demoMode) {
                Game.restartRequested = true;
            }
            Unit.pitchCall = 0;
            this.flags = 0;
            this.state = 16;
            Unit.ball.dirty = false;
            this.pitchSlowed = false;
            this.sprite[13] = 2;
        }
    }

    private void updateBall() {
        switch (state) {
            case 0:
                switch (flags) {
                    case 1:
                        throwPitch(70);
                        break;
                    case 2:
                        advanceBody();
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (flags) {
                    case 1:
                        {
                            throwPitch(65);
                            pitchCountdown = duration >> 1;
                            // Lateral curve: pitchBreak (clamped to be non-negative) is scaled by
                            // 4<<7 and spread over duration (the flight ticks) and pitchCountdown (the
                            // half-flight countdown). For example, pitchBreak 2, duration 40,
                            // pitchCountdown 20 gives 1024/40 = 25, then 25/20 = 1 per tick. A duration
                            // of 0 or 1 makes pitchCountdown 0 and the division throws.
                            pitchBreakStep = (Math.max(pitchBreak, 0) * 4 << 7) / duration / pitchCountdown;
                            // The loop pre-biases velX by pitchCountdown+1 steps against the curve, and
                            // the negated pitchBreakStep then bends the path back during flight.
                            // pitcherHand 1 curves one way and every other value the other way.
                            if (Game.pitcherHand == 1) {
                                for (int step = pitchCountdown; step >= 0; step--) {
                                    velX -= pitchBreakStep;
                                }
                            } else {
                                for (int step = pitchCountdown; step >= 0; step--) {
                                    velX += pitchBreakStep;
                                }
                                pitchBreakStep = -pitchBreakStep;
                            }
                            // Vertical shaping uses the same rise formula as the other pitch types:
                            // the height difference is divided by duration twice and by 4 in
                            // between. For example, a difference of 8000 with duration 20 gives
                            // 400>>2 = 100, then 100/20 = 5.
                            int rise = ((ballTargetHeight - height) / duration >> 2) / duration;
                            // pitchMaxVelZ is the limit advanceBody puts on velZ; throwPitch has just
                            // set it from velZ, and here it is doubled.
                            pitchMaxVelZ <<= 1;
                            // pitchCountdown is reassigned here so the vertical pass covers the same
                            // number of ticks as the horizontal one.
                            pitchCountdown = duration >> 1;
                            pitchVerticalStep = -rise;
                            // velZ is pre-loaded with pitchCountdown+1 steps of -rise. The sign is then
                            // flipped so the in-flight ticks undo that bias over the first half of
                            // the flight.
                            for (int step = pitchCountdown; step >= 0; step--) {
                                velZ += pitchVerticalStep;
                            }
                            pitchVerticalStep = -pitchVerticalStep;
                            break;
                        }
                    case 2:
                        // In this pitch, the curve keeps being applied for the whole flight, while
                        // the vertical correction stops once pitchCountdown runs out.
                        velX += pitchBreakStep;
                        if (pitchCountdown-- > 0) {
                            velZ += pitchVerticalStep;
                        }
                        advanceBody();
                        break;
                    default:
                        break;
                }
                break;
            case 2:
            case 10:
                switch (flags) {
                    case 1:
                        {
                            // State 10 shares this shaping with state 2 but is pitched at a
                            // different speed. The doubled rise gives a steeper arc than the
                            // single-rise kinds.
                            throwPitch(state == 10 ? 53 : 65);
                            int rise = ((ballTargetHeight - height) / duration >> 2) / duration;
                            pitchMaxVelZ <<= 1;
                            pitchCountdown = duration >> 1;
                            pitchVerticalStep = -rise * 2;
                            for (int step = pitchCountdown; step >= 0; step--) {
                                velZ += pitchVerticalStep;
                            }
                            pitchVerticalStep = -pitchVerticalStep;
                            break;
                        }
                    case 2:
                        // Here the vertical correction is applied every tick with no pitchCountdown
                        // guard, so the correction keeps accumulating past the half of the flight.
                        velZ += pitchVerticalStep;
                        advanceBody();
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (flags) {
                    case 1:
                        {
                            throwPitch(66);
                            pitchCountdown = duration >> 1;
                            int rise = ((ballTargetHeight - height) / duration >> 2) / duration;
                            pitchMaxVelZ <<= 1;
                            pitchVerticalStep = -rise;
                            for (int step = pitchCountdown; step >= 0; step--) {
                                velZ += pitchVerticalStep;
                            }
                            pitchVerticalStep = -pitchVerticalStep;
                            break;
                        }
                    case 2:
                        if (pitchCountdown-- > 0) {
                            velZ += pitchVerticalStep;
                        }
                        advanceBody();
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (flags) {
                    case 1:
                        {
                            throwPitch(65);
                            int rise = ((ballTargetHeight - height) / duration >> 2) / duration;
                            pitchMaxVelZ <<= 1;
                            pitchCountdown = duration >> 1;
                            pitchVerticalStep = -rise;
                            for (int step = pitchCountdown; step >= 0; step--) {
                                velZ += pitchVerticalStep;
                            }
                            pitchVerticalStep = -pitchVerticalStep;
                            break;
                        }
                    case 2:
                        if (pitchCountdown-- > 0) {
                            velZ += pitchVerticalStep;
                        }
                        advanceBody();
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (flags) {
                    case 1:
                        {
                            throwPitch(53);
                            pitchCountdown = duration >> 1;
                            // Uses a spin factor of 3 instead of 4. The curve is mirrored compared
                            // with state 1, because velX is pushed along the curve first.
                            pitchBreakStep = (Math.max(pitchBreak, 0) * 3 << 7) / duration / pitchCountdown;
                            if (Game.pitcherHand == 1) {
                                for (int step = pitchCountdown; step >= 0; step--) {
                                    velX += pitchBreakStep;
                                }
                                // After the pre-bias, the return step is made 40% larger
                                // (pitchBreakStep/5*2), so the curve overshoots back past its start. For
                                // example, pitchBreakStep 10 becomes -14.
                                pitchBreakStep = -pitchBreakStep - (pitchBreakStep / 5 << 1);
                            } else {
                                for (int step = pitchCountdown; step >= 0; step--) {
                                    velX -= pitchBreakStep;
                                }
                                pitchBreakStep += pitchBreakStep / 5 << 1;
                            }
                            int rise = ((ballTargetHeight - height) / duration >> 2) / duration;
                            pitchMaxVelZ <<= 1;
                            pitchVerticalStep = -rise;
                            for (int step = pitchCountdown; step >= 0; step--) {
                                velZ += pitchVerticalStep;
                            }
                            pitchVerticalStep = -pitchVerticalStep;
                            break;
                        }
                    case 2:
                        // Curve and lift both stop once pitchCountdown is exhausted, so the tail of the
                        // flight travels straight.
                        if (pitchCountdown-- > 0) {
                            velZ += pitchVerticalStep;
                            velX += pitchBreakStep;
                        }
                        advanceBody();
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (flags) {
                    case 1:
                        {
                            throwPitch(57);
                            pitchCountdown = duration >> 1;
                            pitchBreakStep = (Math.max(pitchBreak, 0) * 3 << 7) / duration / pitchCountdown;
                            if (Game.pitcherHand == 1) {
                                for (int step = pitchCountdown; step >= 0; step--) {
                                    velX -= pitchBreakStep;
                                }
                            } else {
                                for (int step = pitchCountdown; step >= 0; step--) {
                                    velX += pitchBreakStep;
                                }
                                pitchBreakStep = -pitchBreakStep;
                            }
                            int rise = ((ballTargetHeight - height) / duration >> 2) / duration;
                            pitchMaxVelZ <<= 1;
                            pitchVerticalStep = -rise;
                            for (int step = pitchCountdown; step >= 0; step--) {
                                velZ += pitchVerticalStep;
                            }
                            pitchVerticalStep = -pitchVerticalStep;
                            break;
                        }
                    case 2:
                        velX += pitchBreakStep;
                        if (pitchCountdown-- > 0) {
                            velZ += pitchVerticalStep;
                        }
                        advanceBody();
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (flags) {
                    case 1:
                        {
                            throwPitch(65);
                            int rise = ((ballTargetHeight - height) / duration >> 2) / duration;
                            pitchMaxVelZ <<= 1;
                            pitchCountdown = duration >> 1;
                            pitchVerticalStep = -rise;
                            for (int step = pitchCountdown; step >= 0; step--) {
                                velZ += pitchVerticalStep;
                            }
                            pitchVerticalStep = -pitchVerticalStep;
                            break;
                        }
                    case 2:
                        // The vertical correction is applied eight times over, and only while y is
                        // below 32000, which gives a sharp late dip near that line.
                        if (posY < 32000) {
                            velZ += pitchVerticalStep << 3;
                        }
                        advanceBody();
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                switch (flags) {
                    case 1:
                        throwPitch(68);
                        pitchCountdown = duration >> 1;
                        // Sideways curve only; this kind has no vertical shaping and leaves velZ
                        // untouched.
                        pitchBreakStep = (Math.max(pitchBreak, 0) * 4 << 7) / duration / pitchCountdown;
                        if (Game.pitcherHand == 1) {
                            for (int step = pitchCountdown; step >= 0; step--) {
                                velX -= pitchBreakStep;
                            }
                            break;
                        }
                        for (int step = pitchCountdown; step >= 0; step--) {
                            velX += pitchBreakStep;
                        }
                        pitchBreakStep = -pitchBreakStep;
                        break;
                    case 2:
                        velX += pitchBreakStep;
                        advanceBody();
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                switch (flags) {
                    case 1:
                        {
                            throwPitch(61);
                            int rise = ((ballTargetHeight - height) / duration >> 2) / duration;
                            pitchMaxVelZ <<= 1;
                            pitchCountdown = duration >> 1;
                            pitchVerticalStep = -rise;
                            for (int step = pitchCountdown; step >= 0; step--) {
                                velZ += pitchVerticalStep;
                            }
                            pitchVerticalStep = -pitchVerticalStep;
                            break;
                        }
                    case 2:
                        if (pitchCountdown-- > 0) {
                            velZ += pitchVerticalStep;
                        }
                        advanceBody();
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                switch (flags) {
                    case 1:
                        throwPitch(57);
                        pitchCountdown = duration >> 1;
                        // Same biased curve as state 5, but the curve stops once pitchCountdown runs
                        // out and there is no vertical shaping.
                        pitchBreakStep = (Math.max(pitchBreak, 0) * 3 << 7) / duration / pitchCountdown;
                        if (Game.pitcherHand == 1) {
                            for (int step = pitchCountdown; step >= 0; step--) {
                                velX += pitchBreakStep;
                            }
                            pitchBreakStep = -pitchBreakStep - (pitchBreakStep / 5 << 1);
                            break;
                        }
                        for (int step = pitchCountdown; step >= 0; step--) {
                            velX -= pitchBreakStep;
                        }
                        pitchBreakStep += pitchBreakStep / 5 << 1;
                        break;
                    case 2:
                        if (pitchCountdown-- > 0) {
                            velX += pitchBreakStep;
                        }
                        advanceBody();
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                // Start of a throw: pick the target base (or the mound, 0x800) from the flags
                if ((flags & 0x40) != 0) {
                    targetX = Game.BASE_X[4];
                    targetY = Game.BASE_Y[4];
                } else if ((flags & 8) != 0) {
                    targetX = Game.BASE_X[1];
                    targetY = Game.BASE_Y[1];
                } else if ((flags & 0x10) != 0) {
                    targetX = Game.BASE_X[2];
                    targetY = Game.BASE_Y[2];
                } else if ((flags & 0x20) != 0) {
                    targetX = Game.BASE_X[3];
                    targetY = Game.BASE_Y[3];
                } else if ((flags & 0x800) != 0) {
                    targetX = Game.BASE_X[5];
                    targetY = Game.BASE_Y[5];
                }
                // Reduced power scaling applies only while the phone bats, and only while
                // throwCharge is under 128; 128 means full power.
                if (throwCharge < 128 && !Game.userBatting) {
                    // lastThrowerIndex (the thrower) must be a valid unit index here; -1 would fail.
                    headForTarget(Game.units[lastThrowerIndex].armStrength * throwCharge >> 7);
                } else {
                    headForTarget(Game.units[lastThrowerIndex].armStrength);
                }
                height = 2560;
                if (Game.units[lastThrowerIndex].isOutfielder()) {
                    // Throws by an outfielder (types 7-9) get 3/4 of the launch lift of others.
                    velZ = Math.abs(duration * ((Physics.timeStep * Physics.gravity >> 7) * 3 >> 2) >> 1);
                } else {
                    velZ = Math.abs(duration * (Physics.timeStep * Physics.gravity >> 7) >> 1);
                }
                if (throwCharge < 128 && !Game.userBatting) {
                    velZ = velZ * throwCharge >> 7;
                }
                dirty = true;
                state = 13;
                Game.playSound(34);
            // Falls through from state 14: once set up, the throw continues in this same call as a
            // ball in flight.
            case 13:
                {
                    // Ball in flight: control switching, bounces, catches and fair/foul/home-run checks
                    int fair = 0;
                    // A ball in flight keeps the play timer topped up unless flag 0x400 is set,
                    // runnerCount is not above 0, or the game is a derby (gameMode 5).
                    if ((flags & 0x400) == 0 && runnerCount > 0 && Game.gameMode != 5) {
                        Game.playTimer = 2400;
                    }
                    if (!Game.replaying && !Game.userBatting && (flags & 0x100) != 0
                            && (Game.userFielderSlot() < 7 || Game.controlled.type < 7)
                            && (Game.designatedFielder == 0 || Game.units[Game.designatedFielder].posY > posY)) {
                        Unit receiver;
                        if ((flags & 1) != 0) {
                            // For a batted ball in its first flight, the catch point (catchPointX, catchPointY)
                            // decides the receiver. The controlled unit is kept if it is within 10
                            // squared units of the nearest, which prevents flicking between players.
                            if ((receiver = Game.nearestUnit(catchPointX, catchPointY, 1, 9)) != Game.controlled) {
                                int distNearest = (catchPointX - receiver.posX) * (catchPointX - receiver.posX)
                                        + (catchPointY - receiver.posY) * (catchPointY - receiver.posY);
                                int distControlled = (catchPointX - Game.controlled.posX) * (catchPointX - Game.controlled.posX)
                                        + (catchPointY - Game.controlled.posY) * (catchPointY - Game.controlled.posY);
                                if (distControlled - distNearest < 10) {
                                    receiver = Game.controlled;
                                }
                            }
                        } else {
                            receiver = Game.nearestUnit(posX, posY, 1, 9);
                        }
                        if (receiver.isOutfielder() && receiver != Game.controlled && Game.zoneAt(flightEndX, flightEndY) != 0) {
                            Game.clearSelection();
                            Game.designatedFielder = 0;
                            if (Game.controlMode == 0) {
                                receiver.userControlled = true;
                            }
                            Game.focusOn(0, 0, receiver, false);
                        }
                    }
                    // While airborne, gravity is integrated. previousBallHeight records the height before
                    // the step, so that the first ground contact can tell a real fall from
                    // rolling.
                    if (height > 0) {
                        if (Game.gameMode != 5 && (flags & 1) != 0 && !Game.userBatting) {
                            sprite[13] = Math.min(5, duration >> 4) * 2;
                        }
                        if (height > 20480) {
                            setSize(8);
                        } else if (height > 10240) {
                            setSize(6);
                        } else {
                            setSize(4);
                        }
                        velZ += Physics.timeStep * Physics.gravity >> 7;
                        previousBallHeight = height;
                        height += velZ;
                    } else {
                        // First touch of the ground after a real fall
                        if (previousBallHeight > 50) {
                            previousBallHeight = height;
                            if (!Game.landingEffectShown && Game.zoneAt(posX, posY) != 0) {
                                Game.setAnimation(Game.landingEffect, 0, false);
                                Game.restartAnimation(Game.landingEffect);
                                Game.setAnimPos(Game.landingEffect, (posX >> 7) - Game.cameraX, (posY >> 7) - Game.cameraY);
                                Game.landingEffectShown = true;
                            }
                        }
                        // Both 0x100 and 0x1 must be set (257 = 0x101): this is a batted ball
                        // still in its first flight. Zone 1 (behind the walls) and zones 2 and 4
                        // (foul ground) make a foul ball; zone 0 (over the fence) is a home run;
                        // fair ground makes a fair ball, or ends the pitch in the derby.
                        if ((flags & 0x101) == 257) {
                            Game.inputState[0] = 0;
                            Game.inputState[1] = 0;
                            Game.inputState[2] = 0;
                            int zone;
                            if ((zone = Game.zoneAt(posX, posY)) == 1) {
                                Game.foulBall(true);
                                return;
                            }
                            if (zone != 2 && zone != 4) {
                                if (zone == 0) {
                                    Game.homeRun();
                                    return;
                                }
                                if (Game.gameMode == 5) {
                                    Game.derbyPitchOver();
                                } else {
                                    fair = 1;
                                }
                                battedBallLanded = true;
                            } else {
                                Game.foulBall(false);
                            }
                        }
                        // The bounce keeps 37/128 (about 29%) of the vertical speed, reversed in
                        // sign, and is capped at 500.
                        velZ = -(velZ * 37 >> 7);
                        if (velZ > 500) {
                            velZ = 500;
                        }
                        height += velZ;
                        int oldVelX = velX;
                        int oldVelY = this.velY;
                        // Ground friction keeps 110/128 of the speed each tick on the ground.
                        velX = velX * 110 >> 7;
                        this.velY = this.velY * 110 >> 7;
                        // Friction must always make progress towards zero
                        if (oldVelX == velX && velX != 0) {
                            if (velX < 0) {
                                velX++;
                            } else {
                                velX--;
                            }
                        }
                        if (oldVelY == this.velY && this.velY != 0) {
                            if (this.velY < 0) {
                                this.velY++;
                            } else {
                                this.velY--;
                            }
                        }
                        // Speeds below 5 are snapped to zero so the ball comes to rest.
                        if (Math.abs(velX) < 5) {
                            velX = 0;
                        }
                        if (Math.abs(this.velY) < 5) {
                            this.velY = 0;
                        }
                        if (velX == 0 && this.velY == 0) {
                            Game.setAnimation(sprite, 5);
                        } else {
                            int speed;
                            if ((speed = Math.abs(velX) + Math.abs(this.velY) >> 1) <= 50) {
                                sprite[13] = 6;
                            } else if (speed <= 200) {
                                sprite[13] = 4;
                            }
                        }
                        // Clearing flag 0x1 marks the first flight as over, so later landings are
                        // not judged fair or foul.
                        flags &= ~1;
                    }
                    if (height < 0) {
                        height = 0;
                    }
                    posY += this.velY;
                    posX += velX;
                    int tileX = posX >> 7;
                    int tileY = posY >> 7;
                    if ((flags & 0x101) == 257) {
                        // Edge checks in pixels (position>>7). Beyond the top, or the sides above
                        // the horizon line, is a home run; beyond the bottom, or the sides below
                        // it, is a foul ball.
                        if (tileY <= 0 || tileX <= 0 && tileY <= Game.horizonY() >> 7
                                || tileX >= 1575 && tileY <= Game.horizonY() >> 7) {
                            Game.homeRun();
                            return;
                        }
                        if (tileY >= 705 || tileX <= 0 && tileY > Game.horizonY() >> 7
                                || tileX >= 1575 && tileY > Game.horizonY() >> 7) {
                            Game.foulBall(true);
                            return;
                        }
                    }
                    // Catch checks skip the derby (gameMode 5) and skip the thrower itself.
                    if (Game.gameMode != 5) {
                        for (int index = 1; index <= 9; index++) {
                            Unit other = Game.units[index];
                            if (lastThrowerIndex != other.type) {
                                int reachHeight = 3840;
                                int reachWidth = 1408;
                                int otherAnim;
                                // Animations 51–58 double the catch width, and 48–50 extend the
                                // catch height.
                                if ((otherAnim = other.sprite[5]) >= 51 && otherAnim <= 58) {
                                    reachWidth = 2816;
                                } else if (otherAnim >= 48 && otherAnim <= 50) {
                                    reachHeight = 8448;
                                }
                                // The pitcher (1) cannot take flags 16 or 64 (throws to second, home);
                                // the shortstop (6) takes 16 only while on second base (baseStoodOn() 2).
                                if (height <= reachHeight && (index != 1 || ball.flags != 16 && ball.flags != 64)
                                        && (index != 6 || ball.flags != 16 || other.baseStoodOn() == 2)) {
                                    if (posX >= other.posX - reachWidth && posX <= other.posX + reachWidth && posY <= other.posY + 1280 && posY >= other.posY - 2560) {
                                        if (lastThrowerIndex > 0) {
                                            int throwerDist = (tileX - (Game.units[lastThrowerIndex].posX >> 7)) * (tileX - (Game.units[lastThrowerIndex].posX >> 7))
                                                    + (tileY - (Game.units[lastThrowerIndex].posY >> 7)) * (tileY - (Game.units[lastThrowerIndex].posY >> 7));
                                            // A fielder near the ball only catches it once the
                                            // ball is more than distance/2 pixels from the
                                            // thrower, so fielders next to the thrower do not
                                            // catch it on release. The loop stops either way.
                                            if (throwerDist > distance * distance >> 2) {
                                                other.fieldBall();
                                            }
                                            break;
                                        }
                                        other.fieldBall();
                                        break;
                                    }
                                    int dx = other.posX - posX;
                                    int dy = other.posY - posY;
                                    // Fast balls can skip over the catch box in one step, so a
                                    // sign change in dx or dy between the previous and current
                                    // positions is checked instead.
                                    if (Math.abs(dx) < 3712 && Math.abs(dy) < 3712 && height < 3840) {
                                        int prevDx = other.posX - (posX - velX);
                                        int prevDy = other.posY - (posY - this.velY);
                                        // The ball crossed the player during this step
                                        if (dx > 0 && prevDx < 0 || dx < 0 && prevDx > 0 || dy > 0 && prevDy < 0
                                                || dy < 0 && prevDy > 0) {
                                            // The line through the ball's position with direction
                                            // (velX, velY), written as ax+by+c=0. The long math
                                            // avoids overflow in the products.
                                            long lineA = -this.velY;
                                            long lineB = velX;
                                            long lineC = -(posY * velX - posX * this.velY);
                                            long px = other.posX;
                                            long py = other.posY;
                                            long pathDist;
                                            if (lineA == 0L && lineB == 0L) {
                                                pathDist = integerSqrt((int) ((px - posX) * (px - posX) + (py - posY) * (py - posY)));
                                            } else {
                                                // Distance from the player to the ball's path
                                                pathDist = Math.abs(lineA * px + lineB * py + lineC) / integerSqrt((int) (lineA * lineA + lineB * lineB));
                                            }
                                            if (pathDist < 512L) {
                                                if (Game.matchType == 3) {
                                                    // In match type 3, only the designated receiver (or
                                                    // anyone, when the receiver is -1) can take a ball
                                                    // that crosses its path.
                                                    if (intendedReceiver == -1 || intendedReceiver == other.type) {
                                                        other.fieldBall();
                                                    }
                                                } else {
                                                    other.fieldBall();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (hitsWall()) {
                        // A first-flight batted ball that hits the foul walls (below the horizon) is a
                        // foul ball; off the fence it is a fair ball, or ends the pitch in the derby.
                        if (posY > Game.horizonY() && (flags & 0x101) == 257) {
                            Game.foulBall(true);
                            fair = 0;
                        } else if ((flags & 0x101) == 257) {
                            if (Game.gameMode == 5) {
                                Game.derbyPitchOver();
                            } else {
                                fair = 1;
                            }
                        }
                        battedBallLanded = true;
                        flags &= ~1;
                        // Reflect the velocity on the surface that was hit
                        int[] velocity = {velX, this.velY};
                        int[] normal = Game.surfaceNormal(posX, posY);
                        // The ball steps back out of the surface before reflecting. v - 2(v·n)n is
                        // the reflection, and the result is damped to a quarter.
                        snapToBorder();
                        Game.scale(Game.dot(velocity, normal) << 1, normal);
                        Game.subtract(velocity, normal);
                        velX = velocity[0] >> 2;
                        this.velY = velocity[1] >> 2;
                    }
                    if (fair != 0) {
                        Game.fairBall();
                    }
                    // The flight ends 10 ticks after duration reaches zero, or earlier once the
                    // ball is low and slow. A throw (a flag in 0xf8) then sends the nearest
                    // fielder to collect the ball.
                    if (duration-- < -10 || height < 128 && Math.abs(this.velY) < 384 && Math.abs(velX) < 384) {
                        lastThrowerIndex = -1;
                        duration = -1;
                        if ((flags & 0xf8) != 0) {
                            Unit nearest = Game.nearestUnit(ball.posX, ball.posY, 1, 9);
                            nearest.goTo(ball.posX, ball.posY);
                            nearest.flags = 128;
                            flags = 512;
                        }
                    }
                    return;
                }
            case 15:
                // Movement is scaled by depth, giving perspective: at tile row 320 the factor is
                // 122/122 = 1, and near row 198 motion shrinks to 0.
                posX += velX * ((posY >> 7) - 198) / 122;
                posY += this.velY * ((posY >> 7) - 198) / 122;
                velZ += Physics.timeStep * Physics.dropGravity >> 7;
                height += velZ;
                if (height <= 0) {
                    // Each ground bounce keeps a quarter of the falling speed.
                    velZ = -(velZ >> 2);
                    height += velZ;
                }
                ballDrawY = posY - height;
                scaleByY();
                return;
            case 16:
                // Waits for the catcher or scene animation, then the ball goes back to the pitcher.
                if (Game.userBatting) {
                    if (Game.catcherAnim[5] != 3) {
                        if (!Game.isAnimationDone(Game.catcherAnim)) {
                            return;
                        }
                        Game.setAnimation(Game.catcherAnim, 3, false);
                    }
                } else if (Game.sceneAnim[5] != 7 && !Game.isAnimationDone(Game.sceneAnim)) {
                    return;
                }
                pitchCountdown = 28;
                targetX = (Game.pitcherHand == 1 ? 161 : 76) << 7;
                targetY = 38272;
                ballTargetHeight = 13312;
                posX = Game.strikeZoneX() + 1792;
                posY = 30080;
                height = 5120;
                ballDrawY = posY - height;
                headForTarget(1300);
                // duration is set by headForTarget and must be non-zero here.
                velZ = (ballTargetHeight - height) / duration;
                state = 17;
            // Falls through from state 16. The countdown of 28 ticks delays the throw, and the
            // pitcher's animation starts on the tick pitchCountdown reaches 0.
            case 17:
                if (--pitchCountdown > 0) {
                    return;
                }
                if (pitchCountdown == 0) {
                    Game.setAnimation(Game.pitcher.sprite, 2, false);
                }
                if (!Game.replayActive && Game.batter.sprite[5] == 0 && Game.gameMode == 5) {
                    Game.derbyPitchOver();
                }
                posY += this.velY;
                // Once past targetY, the pitcher holds the ball again and resetForPitch() resets it.
                if (posY > targetY) {
                    Game.units[15].isBallCarrier = true;
                    Game.pitcher.state = 4;
                    Game.returnTimer = 0;
                    Game.setAnimation(Game.catcherAnim, 4, false);
                    resetForPitch();
                    Game.playSound(19);
                    return;
                }
                posX += velX;
                height += velZ;
                ballDrawY = posY - height;
                scaleByY();
                dirty = true;
                return;
            default:
                break;
        }
        int tileY = posY >> 7;
        Unit batter = Game.batter;
        if (isInStrikeZone() || pitchCall == 1) {
            if (batter.sprite[5] == 2 && Game.isAnimationDone(batter.sprite)) {
                // The contact window in tile rows narrows with difficulty: 228–248, then 231–245,
                // then 234–242.
                if (Game.difficulty == 0 && tileY >= 228 && tileY <= 248 || Game.difficulty == 1 && tileY >= 231 && tileY <= 245
                        || (Game.difficulty == 2 || Game.difficulty == 3) && tileY >= 234 && tileY <= 242) {
                    hitBall(true, 0);
                    return;
                }
            } else if (batter.sprite[5] == 0 && batter.sprite[7] == 3 && batter.sprite[4] == 0 && Math.abs(Game.random.nextInt() % 100) < contactChance) {
                hitBall(false, 1 + Math.abs(Game.random.nextInt() % 3));
                return;
            }
        }
        if (posY < 32000 && insidePitch && (batter.sprite[5] == 1 || batter.sprite[5] == 4 || batter.sprite[5] == 5)) {
            Game.setAnimation(batter.sprite, 9, false);
        }
        if (posY <= 30464 && pitchCall == 0) {
            if ((batter.sprite[5] == 1 || batter.sprite[5] == 4 || batter.sprite[5] == 5 || batter.sprite[5] == 9)
                    && (batter.handedness == 1 && posX > Game.strikeZoneX() + 4608 || batter.handedness == 0 && posX < Game.strikeZoneX() - 1024) && ballDrawY > 13824) {
                Game.batterHitByPitch();
                Game.clearInput();
                Game.hitByPitch = true;
                Game.playSound(30);
                Game.showMessage(36);
                return;
            }
            Game.plateCrossX = posX;
            Game.plateCrossY = ballDrawY;
            if ((Game.displayFlags & 1) != 0) {
                Game.plateCrossX = Game.altMarkerX;
                Game.plateCrossY = Game.altMarkerY;
            }
            // The pitch is in the strike zone (pitchCall 1) only within the zone's sides and screen
            // rows 180 to 220, else pitchCall is 2; it is no longer 0, so this runs once per pitch.
            if (Game.plateCrossX >> 7 <= Game.strikeZoneX() + 3584 >> 7 && Game.plateCrossX >> 7 >= Game.strikeZoneX() >> 7 && Game.plateCrossY >> 7 <= 220 && Game.plateCrossY >> 7 >= 180) {
                pitchCall = 1;
            } else {
                pitchCall = 2;
            }
            Game.pitchCrossed();
        }
        // Once the ball is above the reset line, everything is reset back to state 16, where the
        // catcher throws it back to the pitcher, but only while readyState() is non-zero.
        if (posY < 30080) {
            if (Game.readyState() == 0) {
                return;
            }
            pitchCall = 0;
            flags = 0;
            state = 16;
            ball.dirty = false;
            pitchSlowed = false;
            sprite[13] = 2;
        }
    }

    public final void update() {
        switch (type) {
            case 0:
                // While the user is not batting, the ball runs its pitch states in updateBall.
                // Free flight (states 13/14) and batting use updateBallFlight.
                if (!Game.userBatting && state != 13 && state != 14) {
                    updateBall();
                    return;
                }
                updateBallFlight();
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                updateFielder();
                return;
            case 10:
                if (Game.inputMode == 3) {
                    Game.lastTag = slot;
                }
                if (Game.userBatting) {
                    // While the user bats, a key pressed this tick (tickKeysPressed) sets userControlled on this
                    // runner only when its team bit matches: 8↔2, 0x20↔4, 0x200↔8.
                    if ((Game.tickKeysPressed & 8) != 0 && team == 2 || (Game.tickKeysPressed & 0x20) != 0 && team == 4 || (Game.tickKeysPressed & 0x200) != 0 && team == 8) {
                        userControlled = true;
                    }
                    if (userControlled) {
                        updatePlayerRunner();
                        return;
                    }
                    updateRunner();
                    return;
                }
                updateRunner();
                return;
            case 14:
                updateBatter();
                return;
            case 15:
                updatePitcher();
                return;
            default:
                break;
        }
    }

  private void hitBall(boolean bunt, int direction)
  {
    Game.playerStats[Game.batter.statsRow][19]++;
    Game.batter.active = false;
    flags = 257;
    battedBallLanded = false;
    if (!Game.userBatting) {
      // clear bits 3 and 4 in the flags of units 10..13
      for (int u = 10; u < 14; u++) {
        if (Game.units[u] != null) {
          Game.units[u].flags &= ~0x18;
        }
      }
    }
    int roll = Math.abs(Game.random.nextInt() % 100);
    int minPower = 1300;
    int power = Game.batter.powerRating;
    int maxPower = 1300 + power;
    if (bunt) {
      minPower = 406;
      maxPower = 781;
      launchAngle = Game.random.nextInt() % 7;
      sprayAngle = Game.random.nextInt() % 128;
    }
    else if (Game.gameMode == 5) {
      switch (direction) {
      case 1:
        sprayAngle = 14 + Math.abs(Game.random.nextInt() % 113); break;
      case 2:
        sprayAngle = -56 + Math.abs(Game.random.nextInt() % 85); break;
      case 3:
        sprayAngle = -14 - Math.abs(Game.random.nextInt() % 113);
      }
    }
    else {
      int handBonus = 10;
      if (Game.batter.handedness == Game.pitcherHand) {
        handBonus = -10;
      }
      int hitQuality = roll - 21 + Game.batter.contactRating * 3 - pitchBreak + handBonus;
      if (Game.difficulty == 0) {
        if (Game.userBatting) hitQuality += 15; else
          hitQuality -= 10;
      } else if (Game.difficulty == 2) {
        if (Game.userBatting) hitQuality -= 5; else
          hitQuality += 5;
      } else if (Game.difficulty == 3) {
        if (Game.userBatting) hitQuality -= 10; else {
          hitQuality += 10;
        }
      }
      switch (Game.skillBonus) {
      case 1:
        hitQuality += 20; break;
      case 3:
        hitQuality += 15; break;
      case 6:
        hitQuality += 10;
      }
      byte cell = strikeZoneCell(posX, ballDrawY);
      int fairChance = 94; int forcedSide = 0;
      if (Game.batter.mode == 4) {
        fairChance -= 10;
        if ((cell == 3) || (cell == 6) || (cell == 9))
          hitQuality = 0;
        else {
          forcedSide = Game.batter.handedness == 0 ? 1 : 2;
        }
      }
      else if (Game.batter.mode == 6) {
        fairChance -= 10;
        if ((cell == 1) || (cell == 4) || (cell == 7))
          hitQuality = 0;
        else {
          forcedSide = Game.batter.handedness == 0 ? 2 : 1;
        }
      }
      if (roll < fairChance) {
        int sideRoll = Math.abs(Game.random.nextInt() % 3);
        if ((forcedSide == 1) || ((forcedSide == 0) && (sideRoll == 0))) {
          sprayAngle = -28 - Math.abs(Game.random.nextInt() % 85); maxPower -= 20;
        }
        else if ((forcedSide == 2) || ((forcedSide == 0) && (sideRoll == 1))) {
          sprayAngle = 28 + Math.abs(Game.random.nextInt() % 85); maxPower -= 30;
        }
        else {
          sprayAngle = -14 + Math.abs(Game.random.nextInt() % 113); maxPower += 70;
        }
        launchAngle = 0;
        int pick;
        switch (Game.batter.mode) {
        case 5:
        case 4:
        case 6:
          if (hitQuality < 20) {
            pick = Math.abs(Game.random.nextInt() % 3);
            if (pick > 1) {
              launchAngle = 99 + Math.abs(Game.random.nextInt() % 21); maxPower = 1500;
            }
            else if (pick > 0) {
              launchAngle = -7 - Math.abs(Game.random.nextInt() % 14); minPower = 1450; maxPower = 1500;
            }
            else {
              launchAngle = 21 + Math.abs(Game.random.nextInt() % 14); minPower = 1000; maxPower -= 700;
            }
          }
          else if (hitQuality < 25) {
            launchAngle = 56 + Math.abs(Game.random.nextInt() % 14); maxPower -= 550;
          }
          else if (hitQuality < 30) {
            launchAngle = 28 + Math.abs(Game.random.nextInt() % 14); minPower = 1300; maxPower = 1500;
          }
          else if (hitQuality < 35) {
            launchAngle = 28 + Math.abs(Game.random.nextInt() % 21); maxPower = 1250;
          }
          else if (hitQuality < 55) {
            minPower = 1525; maxPower += 300; launchAngle = -42 - Math.abs(Game.random.nextInt() % 14);
          }
          else if (hitQuality < 63) {
            minPower = 1580; maxPower = 1630 + (Game.batter.powerRating << 3) / 47; launchAngle = 71 + Math.abs(Game.random.nextInt() % 28);
          }
          else if (hitQuality < 90) {
            minPower = 2025; maxPower += 900;
            pick = Math.abs(Game.random.nextInt());
            launchAngle = -14 - pick % 21;
            if (Game.batter.mode == 4) {
              if ((pick & 0x1) == 0) {
                sprayAngle = -14 - Math.abs(Game.random.nextInt() % 7); break;
              }
              sprayAngle = -71 + Math.abs(Game.random.nextInt() % 35);
            }
            else if (Game.batter.mode == 6) {
              if ((pick & 0x1) == 0) {
                sprayAngle = 14 + Math.abs(Game.random.nextInt() % 7); break;
              }
              sprayAngle = 71 + Math.abs(Game.random.nextInt() % 35);
            }
          }
          else if (hitQuality < 110) {
            minPower = 1600; maxPower += 500; launchAngle = 14 + Math.abs(Game.random.nextInt() % 28);
          }
          else {
            minPower = 1620; maxPower = 1680 + (Game.batter.powerRating << 3) / 47; launchAngle = 71 + Math.abs(Game.random.nextInt() % 14);
          }
          break;
        case 2:
          if (cell > 6) {
            launchAngle = -7 - Math.abs(Game.random.nextInt() % 14); minPower = 1450;
          }
          else if (hitQuality < 20) {
            launchAngle = 99 + Math.abs(Game.random.nextInt() % 21);
          }
          else if (hitQuality < 40)
          {
            launchAngle = 56 + Math.abs(Game.random.nextInt() % 14); maxPower -= 550;
          }
          else if (hitQuality < 65) {
            maxPower -= 150; launchAngle = 71 + Math.abs(Game.random.nextInt() % 28);
          }
          else {
            launchAngle = 71 + Math.abs(Game.random.nextInt() % 14); minPower = 1690; maxPower = 1725 + (Game.batter.powerRating << 3) / 47;
          }
          break;
        case 8:
          if (cell < 4) {
            launchAngle = 99 + Math.abs(Game.random.nextInt() % 28); maxPower -= 500;
          }
          else if (hitQuality < 20) {
            launchAngle = -7 - Math.abs(Game.random.nextInt() % 14); minPower = 1450; maxPower = 1500;
          }
          else if (hitQuality < 60) {
            minPower = 1525; maxPower += 300; launchAngle = -42 - Math.abs(Game.random.nextInt() % 14);
          }
          else {
            minPower = 2025; maxPower += 900; launchAngle = -14 - Math.abs(Game.random.nextInt()) % 21;
          }
        }
      }
      else {
        launchAngle = Math.abs(Game.random.nextInt() % 85);
        if (direction == 3) {
          sprayAngle = -113 - Math.abs(Game.random.nextInt() % 35);
        } else if (direction == 2) {
          launchAngle = 128 + Math.abs(Game.random.nextInt() % 28); sprayAngle = -92 + Math.abs(Game.random.nextInt() % 56);
        }
        else {
          sprayAngle = 99 + Math.abs(Game.random.nextInt() % 35);
        }
      }
    }
    // The later branches never run: any sprayAngle beyond ±43 or ±71 is already beyond ±30, so
    // the first test takes it and adds 80; only |sprayAngle| <= 30 adds 200.
    if ((sprayAngle > 30) || (sprayAngle < -30)) minPower += 80; else if ((sprayAngle > 43) || (sprayAngle < -43)) minPower += 150; else if ((sprayAngle > 71) || (sprayAngle < -71)) minPower += 150; else
      minPower += 200;
    Game.ballBatted();
    heading = minPower;
    if (maxPower != minPower) {
      // Spreads heading uniformly over [minPower, maxPower) when maxPower > minPower; the guard
      // avoids a modulo by zero when both bounds are equal.
      heading += Math.abs(Game.random.nextInt() % (maxPower - minPower));
    }
    // patternPowerBonus scales heading in 1/128 steps, e.g. heading 1400 with patternPowerBonus 16
    // gains 1400*16>>7 = 175.
    heading += (heading * patternPowerBonus >> 7);
    if ((Game.userBatting) && (cameraTargetY >= 15)) {
      if (Game.difficulty == 0) heading += (heading * 15 >> 7); else if (Game.difficulty == 1) heading += (heading * 12 >> 7); else if (Game.difficulty == 2) heading += (heading * 8 >> 7); else
        heading += (heading * 6 >> 7);
    }
    int succeeded = 0;
    if (Game.gameMode == 5) {
      if (cameraTargetY >= 15) {
        Game.derbyHomeRunChance += 10;
      }
      if (Math.abs(Game.random.nextInt() % 100) < Game.derbyHomeRunChance) {
        succeeded = 1;
        Game.derbyHomeRun();
        launchAngle = 35 + Math.abs(Game.random.nextInt() % 28);
        if (launchAngle > 45) {
          power -= 200;
        }
        else power += 50; 
      }
      else {
        Game.derbyOut();
        launchAngle = Math.abs(Game.random.nextInt() % 128);
      }
      // Keeps the modulo divisor at least 1: power values 0 or 1 would give power>>1 == 0 and a
      // division by zero.
      if (power >> 1 == 0) power = 2;
      heading = minPower + Math.abs(Game.random.nextInt() % (power >> 1));
    }
    // On replay the stored hit replaces the random one, and it is stored again below, so a replay
    // reproduces the same values every time.
    if (Game.replaying) {
      heading = Game.replayHitSpeed;
      launchAngle = Game.replayLaunchAngle;
      sprayAngle = Game.replaySprayAngle;
    }
    Game.replayHitSpeed = heading;
    Game.replayLaunchAngle = launchAngle;
    Game.replaySprayAngle = sprayAngle;
    // simulate the flight from home plate, then restore the position
    int savedX = posX;
    int savedY = posY;
    int savedHeight = height;
    posX = Game.BASE_X[4];
    posY = Game.BASE_Y[4];
    height = 1920;
    int groundSpeed = setLaunchVelocity(heading);
    predictLanding();
    if (Game.gameMode == 5) {
      int zone;
      if (((zone = Game.zoneAt(targetX, targetY)) == 127) && (succeeded != 0)) {
        if (launchAngle < 10) {
          launchAngle = 10 + Game.random.nextInt() % 30;
        }
        // Raises heading in steps of 100 until the landing point's vertical offset drops below
        // -3000; this loop ends only if that offset keeps decreasing as heading grows.
        while (Game.verticalOffset(flightEndX, flightEndY) >= -3000) {
          heading += 100;
          setLaunchVelocity(heading);
          predictLanding();
        }
        heading += 50 + Game.random.nextInt() % 100;
        groundSpeed = setLaunchVelocity(heading);
        predictLanding();
      }
      else if ((zone == 0) && (succeeded == 0)) {
        // Lowers heading in steps of 50 until the horizontal offset exceeds 512.
        while (Game.depthAbove(flightEndX, flightEndY) <= 512) {
          heading -= 50;
          setLaunchVelocity(heading);
          predictLanding();
        }
        heading -= 50 + Game.random.nextInt() % 50;
        groundSpeed = setLaunchVelocity(heading);
        predictLanding();
      }
    }
    posX = savedX;
    posY = savedY;
    height = savedHeight;
    // Perpendicular of (velX, velY): (x, y) becomes (y, -x), used by fielderNearBallLine as the aim
    // direction.
    ballDirection[0] = velY; ballDirection[1] = (-velX);
    Game.normalizeVector(ballDirection);
    Game.activeUnit = this;
    hitToRight = sprayAngle > 0;
    if ((sprayAngle < 32) && (sprayAngle > -32)) {
      Game.focusX = 15360;
      Game.focusY = 34176;
    }
    else if (sprayAngle > 0) {
      if (sprayAngle < 96) {
        Game.focusX = 5120;
        Game.focusY = 34176;
      }
      else
      {
        Game.focusX = 5120;
        Game.focusY = 20480;
      } 
    } else if (sprayAngle > -96) {
      Game.focusX = 25600;
      Game.focusY = 34176;
    }
    else {
      Game.focusX = 25600;
      Game.focusY = 20480;
    }
    if (Game.userBatting) Game.focusY = 34176;

    lastThrowerIndex = -1;
    battedVelX = velX; battedVelY = velY; battedVelZ = velZ;
    int aimAngle = sprayAngle;
    // When the user is not batting, the direction is turned by 60 units away from the player's
    // facing before the velocity is recomputed.
    if (!Game.userBatting) aimAngle += (Game.batter.handedness == 0 ? -60 : 60);
    velX = (sin(aimAngle) * groundSpeed >> 16); velY = (-(cos(aimAngle) * groundSpeed >> 16));
    if (!Game.userBatting) { velX = (-velX); velY = (-velY); }
    // launchAngle at or above 128 mirrors the horizontal component, matching the same rule in
    // setLaunchVelocity.
    if (launchAngle >= 128) velX = (-velX);
  }

  private int setLaunchVelocity(int speed)
  {
    // Fixed-point with a 16-bit fraction: the horizontal part of the launch is
    // cos(launchAngle)*speed >> 16; velZ uses sin(launchAngle).
    int groundSpeed = cos(launchAngle) * speed >> 16;
    velX = (((sin(sprayAngle) * groundSpeed >> 16 << 7) / Physics.scaleX * (Physics.timeStep + Physics.speedBonus) >> 7));
    velY = (((-(cos(sprayAngle) * groundSpeed >> 16) << 7) / Physics.scaleY * (Physics.timeStep + Physics.speedBonus) >> 7));
    velZ = (((sin(launchAngle) * speed >> 16) * (Physics.timeStep + Physics.speedBonus) >> 7));
    // A launchAngle of 128 or more mirrors velX, so that range flips the hit horizontally.
    if (launchAngle >= 128) velX = (-velX);
    return groundSpeed;
  }

  public final boolean isOnScreen()
  {
    // True when the frame position in sprite[2..3] lies inside the 240x320 screen widened by a
    // 30 margin; it does not test height.
    return isWithinScreen(30);
  }

  private boolean isWithinScreen(int margin)
  {
    int slack = 0;
    // Only type 0 uses no margin; every other type may be up to margin outside the area.
    if (type != 0) slack = margin;
    return (sprite[2] >= -slack) && (sprite[2] <= 240 + slack) && (sprite[3] >= -slack) && (sprite[3] <= 320 + slack);
  }

  /**
   * Steps the current velocity under gravity until the unit can enter a cell (outside mode 5) or
   * drops below height 0, then restores velocity and position; only targetX/targetY,
   * catchPointX/catchPointY, flightEndX/flightEndY, duration and distance keep results.
   */
  private void predictLanding()
  {
    int savedVelX = velX; int savedVelY = velY; int savedVelZ = velZ; int savedX = posX; int savedY = posY; int savedHeight = height;
    Game.startX = (posX >> 7); Game.startY = (posY >> 7);
    int descentStep = 0; duration = 0;
    while (true) { duration += 1;
      velZ += (Physics.gravity * Physics.timeStep >> 7);
      posX += velX;
      posY += velY;
      height += velZ;
      if ((Game.gameMode != 5) && (hitsWall())) {
        snapToBorder();
        flightEndX = posX;
        flightEndY = posY;
		break;
      } else {
		if (height < 0) {
			flightEndX = posX;
			flightEndY = posY;
			break;
		} else {
        // remember the first point where the descent goes below 2560
        if ((velZ < 0) && (height <= 2560) && (descentStep == 0)) {
          descentStep = duration;
          catchPointX = posX;
          catchPointY = posY;
        }
    }}}
    // When the descent never crossed 2560 before stopping, the end point stands in as the second
    // target.
    if (descentStep == 0) {
      catchPointX = flightEndX;
      catchPointY = flightEndY;
    }
    targetX = posX;
    targetY = posY;
    velX = savedVelX; velY = savedVelY; velZ = savedVelZ; posX = savedX; posY = savedY; height = savedHeight;
    // Distance is measured in whole cells (>>7), e.g. a 1280 by 1280 offset gives 10 and 10, so
    // integerSqrt(200) is 14.
    int dx = (targetX >> 7) - (posX >> 7); int dy = (targetY >> 7) - (posY >> 7);
    distance = integerSqrt(dx * dx + dy * dy);
  }

  public static int infieldReactionTicks()
  {
    // reactionDelays holds pairs per difficulty: entries 0..7 while the user bats, otherwise 8..15;
    // outfieldReactionTicks reads the second of the pair.
    return Game.reactionDelays[((Game.userBatting ? 0 : 8) + (Game.difficulty << 1))];
  }

  public static int outfieldReactionTicks() {
    return Game.reactionDelays[((Game.userBatting ? 0 : 8) + (Game.difficulty << 1) + 1)];
  }

  private int reactionTicks() {
    if (type <= 6) {
      return infieldReactionTicks();
    }
    return outfieldReactionTicks();
  }

  public final void assignFielder()
  {
    if (!Game.userBatting) {
      Game.designatedFielder = 0; Game.clearSelection(); Game.timers[13] = 10;

      Unit fielder = fielderNearBallLine(1, 6);
      if (fielder.canInterceptInTime()) { Game.designatedFielder = fielder.type;
      } else if ((flightEndX > Game.getLimitX()) && ((flightEndX < 0) || (flightEndX >= 1575) || (flightEndY >= 705) || (Game.zoneAt(flightEndX, flightEndX) == 1))) { fielder = this;
        Game.activeUnit = this; Game.selfTarget = true;
      } else {
        // distance is in cells, so the shift compares it against 31122 in position units: above
        // about 243 cells the nearest unit of 7..9 is chosen.
        if ((distance << 7) > 31122)
          fielder = Game.nearestUnit(catchPointX, catchPointY, 7, 9);
        else
          fielder = fielderNearBallLine(7, 9);
        Game.focusOn(catchPointX - fielder.posX, catchPointY - fielder.posY, fielder, false);
      }
      if ((fielder.type != 0) && (Game.controlMode == 0)) {
        fielder.userControlled = true; fielder.energy = 1;
      }
    }
  }
  private boolean canInterceptInTime() {
    // The checks run in order: a high hit (launchAngle over 28) with the ball's distance at 476 or
    // more fails before the second test; exactly 476 with launchAngle <= 28 succeeds.
    if ((launchAngle > 28) && (ball.distance >= 476)) return false;
    if ((ball.distance <= 476)) return true;
    intercept();
    state = 0; flags = 16;
    int ticks = 5;
    if (ball.velY != 0)
      ticks += Math.abs((Game.BASE_Y[4] - targetY) / ball.velY);
    if (ticks < duration) return false;
    return true;
  }

  private static Unit fielderNearBallLine(int first, int last)
  {
    // Picks the unit in [first, last], skipping index 2, whose offset from the ball has the
    // smallest cross product with ballDirection, i.e. lies closest to the aim line; returns null
    // if the range is empty.
    int bestCross = Integer.MAX_VALUE; Unit best = null;
    int[] offset = new int[2];
    for (int index = first; index <= last; index++) {
      if (index == 2) continue;
      Unit unit = Game.units[index];
      // Game.units[index] must be non-null for every index in the range, or this throws.
      offset[0] = (unit.posX - ball.posX);
      offset[1] = (unit.posY - ball.posY);
      int cross;
      if ((cross = Math.abs(Game.crossProduct(ballDirection, offset))) < bestCross) {
        bestCross = cross; best = unit;
      }
    }
    return best;
  }

  private void headForTarget(int speed)
  {
    // Held in a long so that the later << 16 does not overflow int.
    long scaledSpeed = speed;
    switch (type)
    {
    case 0:
      if (state == 14) scaledSpeed = speed * Physics.speedType0Special >> 7;
      else if (!Game.userBatting)
        scaledSpeed = speed * Physics.speedType0 >> 7;
      else scaledSpeed = speed * Physics.speedType0Alt >> 7;
      break;
    case 3:
    case 5:
      scaledSpeed = speed * Physics.cornerInfielderSpeed >> 7;
      break;
    case 4:
    case 6:
      scaledSpeed = speed * Physics.middleInfielderSpeed >> 7;
      break;
    case 1:
    case 2:
      scaledSpeed = speed * Physics.batterySpeed >> 7;
      break;
    case 7:
    case 8:
    case 9:
      scaledSpeed = speed * Physics.outfielderSpeed >> 7;
      break;
    case 10:
    case 11:
    case 12:
    case 13:
      scaledSpeed = speed * Physics.runnerSpeedFactor >> 7;
      if ((flags & 0x8) != 0) scaledSpeed = scaledSpeed * Physics.flaggedSpeedFactor >> 7; 
    }
    int dx = (targetX >> 7) - (posX >> 7); int dy = (targetY >> 7) - (posY >> 7);
    // The vertical offset weighs 150/128 and the horizontal only 64/128 before the length is
    // taken, so the distance is not isotropic.
    dx = dx * 64 >> 7;
    dy = dy * 150 >> 7;
    distance = integerSqrt(dx * dx + dy * dy);

    // A zero speed becomes 1 so the division for duration cannot fail.
    if (scaledSpeed == 0L) scaledSpeed = 1L;
    if (distance == 0) {
      velX = 0; velY = 0; duration = 0;
      return;
    }

    // distance goes to position units for the division and back to cells afterwards, so the field
    // ends in cells.
    distance <<= 7;
    int factor = (int)((scaledSpeed << 16) / distance);
    velX = (factor * (targetX - posX) >> 16);
    velY = (factor * (targetY - posY) >> 16);
    duration = (int)(distance / scaledSpeed);
    distance >>= 7;
  }

  private static int pitchFlightSpeed(int speed)
  {
    // speed must be nonzero and small enough that speed*5280 stays inside int; period must also
    // be nonzero for the divisions below.
    long period = 552960000L / (speed * 5280);
    if (Game.difficulty == 1) return (int)(725120L / period);
    return (int)(13184 * 55 / period);
  }

  /**
   * Index 0 and negative indexes always report no overlap.
   */
  private boolean overlaps(int index)
  {
    if (index > 0) {
      int[] box = new int[4];
      int[] otherBox = new int[4];
      box[0] = (posX - 1024);
      box[1] = (posY - 1024);
      box[2] = (posX + 1024);
      box[3] = (posY + 1024);
      otherBox[0] = (Game.units[index].posX - 1024);
      otherBox[1] = (Game.units[index].posY - 1024);
      otherBox[2] = (Game.units[index].posX + 1024);
      otherBox[3] = (Game.units[index].posY + 1024);
      // Two squares of half-size 1024 overlap unless one lies fully to a side of the other;
      // touching edges still count as overlap.
      if ((box[0] > otherBox[2]) || (box[2] < otherBox[0]) || (box[1] > otherBox[3]) || (box[3] < otherBox[1]))
        return false;
    }
    else
    {
      return false;
    }
    return true;
  }

  public final int forcedBase() {
    if ((lastBase == 4) && (baseHeadedFor == 1)) return 1;
    if (lastBase == 1) {
      if ((Game.stage == 7) && (baseHeadedFor == 2)) return 2;
      if (Game.countRunnersBehind(this) > 0) return 2;
    }
    if ((lastBase == 2) && (Game.countRunnersBehind(this) > 1)) return 3;
    if ((lastBase == 3) && (Game.countRunnersBehind(this) > 2)) return 4;
    return 0;
  }

  public final int baseStoodOn() {
    // Each zone is an open box 1280 units (10 cells) wide except the second, 5120 wide; the first
    // match wins.
    if ((posX < 136064) && (posX > 134784) && (posY < 60928) && (posY > 59648)) return 1;
    if ((posX < 103424) && (posX > 98304) && (posY < 49408) && (posY > 48128)) return 2;
    if ((posX < 66944) && (posX > 65664) && (posY < 60928) && (posY > 59648)) return 3;
    if ((posX < 101504) && (posX > 100224) && (posY < 72704) && (posY > 71424)) return 4;
    if ((posX < 101504) && (posX > 100224) && (posY < 60544) && (posY > 59264)) return 5;
    return 0;
  }

  public final int baseReached() {
    if (heading == 128) return 1;
    if (heading == 256) return 2;
    if (heading == 384) return 3;
    if (heading == 512) return 4;
    return 0;
  }

  private boolean isOutfielder() {
    if ((type >= 7) && (type <= 9)) return true;
    return false;
  }

  private static boolean isInsideRect(int x, int y, int left, int top, int rectWidth, int rectHeight)
  {
    // Bounds are inclusive on all four edges: x in [left, left+rectWidth], y in
    // [top, top+rectHeight].
    if ((y >= top) && (y <= top + rectHeight) && (x >= left) && (x <= left + rectWidth))
      return true;
    return false;
  }

  public final boolean isInStrikeZone() {
    if (!Game.userBatting)
      return isInsideRect(posX, ballDrawY, Game.strikeZoneX(), 23040, 3584, 5120);
    return isInsideRect(posX, ballDrawY, 12096, 25216, 6528, 8064);
  }

    private void throwPitch(int speed) {
        if (state == 6 && Game.userBatting) {
            for (int j = 0; j < pitchWobble.length; j++) {
                // nextInt() % 3 lies in -2..2, so each entry is 0, 1 or 2.
                pitchWobble[j] = (short) (Math.abs(Game.random.nextInt() % 3));
            }

        }
        if (!Game.userBatting) {
            ballTargetHeight = 0x7700 - targetY;
        } else if (Game.frozen) {
            targetX = 0x3c00;
            ballTargetHeight = 0x2640;
        } else if (Game.gameMode == 5) {
            targetX = 0x3c00;
            ballTargetHeight = 0x2640;
        } else {
            aimPitchByCount();
        }
        int flightSpeed = pitchFlightSpeed(speed);
        if (!Game.userBatting) {
            posX = Game.releaseX();
            posY = 0x9580;
            height = 0x3e00;
            targetY = 0x7580;
        } else {
            posX = 0x3c00;
            posY = 0x6500;
            height = 0x1780;
            targetY = 0x9880;
        }
        if (Game.gameMode != 5) {
            pitchBreak = Game.pitchSpeedBias[state];
            if (Game.boosted) {
                pitchBreak = 20;
            }
            Game.initMoveFlags(state);
            if (Game.userBatting) {
                Game.drift = 0;
                // Gives jitter in -8..2.
                Game.jitter = (byte) ((Game.random.nextInt() % 6) - 3);
            }
            if (!Game.userBatting && Game.boosted) {
                Game.jitter = 5;
                Game.drift = 5;
                Game.moveFlags = 0;
                Game.moveFlags |= 1;
                Game.moveFlags |= 2;
            }
            if (Game.difficulty == 0) {
                if (Game.userBatting) {
                    pitchBreak--;
                } else {
                    pitchBreak++;
                }
            } else
            if (Game.difficulty == 2) {
                if (Game.userBatting) {
                    pitchBreak++;
                } else {
                    pitchBreak--;
                }
            } else
            if (Game.difficulty == 3) {
                if (Game.userBatting) {
                    pitchBreak += 2;
                } else {
                    pitchBreak--;
                }
            }
            // Scales jitter by the lane weight as a percentage; a result of zero is forced to 1 so
            // the pitch is always shifted.
            Game.jitter = (byte) ((Game.jitter * Game.playerStats[Game.pitcherStatsRow][29]) / 100);
            if (Game.jitter == 0) {
                Game.jitter = 1;
            }
            // The random term lies in -4..2.
            pitchSpeedLevel = speed + pitchBreak + Game.jitter + ((Game.random.nextInt() % 4) - 1);
            flightSpeed = pitchFlightSpeed(pitchSpeedLevel);
            if ((Game.moveFlags & 2) != 0) {
                // Scales by 141/128, roughly 1.1; 1000 becomes 1101.
                flightSpeed = (flightSpeed * 141) >> 7;
            }
            if ((Game.moveFlags & 1) == 0) {
                // Grows drift by the share the weight leaves out; a zero result becomes -1 so
                // drift is never zero.
                Game.drift += (byte) ((Game.drift * (100 - Game.playerStats[Game.pitcherStatsRow][29])) / 100);
                if (Game.drift == 0) {
                    Game.drift = -1;
                }
            }
            if (!Game.userBatting && (Game.moveFlags & 1) == 0) {
                int spread = Math.abs(Game.drift);
                int span = Game.upperOf(Game.bounds[5]) - Game.lowerOf(Game.bounds[5]);
                // Keeps spread in 1..span-1 so nextInt() % spread never divides by zero.
                if (spread >= span) {
                    spread = span - 1;
                }
                if (spread == 0) {
                    spread = 1;
                }
                // Each step is the distance to the reference point times a random 1..spread, over span.
                int stepX = Math.abs((Game.strikeZoneX() + 0x700) - Game.cursorX) * (Math.abs(Game.random.nextInt() % spread) + 1) / span;
                int stepY = Math.abs(0x6400 - Game.cursorY) * (Math.abs(Game.random.nextInt() % spread) + 1) / span;
                // A zero step is replaced, because the while loops below would never end with it;
                // steps are never negative here.
                if (stepX == 0) {
                    stepX = 127;
                }
                if (stepY == 0) {
                    stepY = 127;
                }
                if ((Game.moveFlags & 8) != 0) {
                    if (targetX < Game.strikeZoneX() + 0x700) {
                        // Compares coarse coordinates (>>7) and steps the target past the centre
                        // band.
                        while ((targetX >> 7) >= Game.strikeZoneX() >> 7) {
                            targetX -= stepX;
                        }
                    } else {
                        while ((targetX >> 7) <= (((Game.strikeZoneX() + 0xe00) + 0x380) >> 7)) {
                            targetX += stepX;
                        }
                    }
                    if (ballTargetHeight > 0x1300) {
                        ballTargetHeight += stepY;
                    } else {
                        ballTargetHeight -= stepY;
                    }
                } else if ((Game.moveFlags & 4) != 0) {
                    if (isInsideRect(targetX, 0x7700 - ballTargetHeight, Game.strikeZoneX(), 0x5a00, 0x1180, 0x1400)) {
                        if (targetX > Game.strikeZoneX() + 0x700) {
                            stepX = -stepX;
                        }
                        if (ballTargetHeight > 0x1300) {
                            stepY = -stepY;
                        }
                    }
                    targetX += stepX;
                    ballTargetHeight += stepY;
                } else {
                    if ((Math.abs(Game.random.nextInt() & 1)) == 0) {
                        stepX = -stepX;
                    }
                    if ((Math.abs(Game.random.nextInt() & 1)) == 0) {
                        stepY = -stepY;
                    }
                    targetX += stepX;
                    ballTargetHeight += stepY;
                }
                // Keeps targetX within strikeZoneX() - 0x400 .. strikeZoneX() + 0x1200.
                int minX = Game.strikeZoneX() - 0x400;
                int maxX = Game.strikeZoneX() + 0x1200;
                if (targetX > maxX) {
                    targetX = maxX;
                } else
                if (targetX < minX) {
                    targetX = minX;
                }
                if (Game.userBatting) {
                    if (0x9880 - ballTargetHeight < 0x3200) {
                        ballTargetHeight = 0x6680;
                    }
                } else if (0x7700 - ballTargetHeight > 0x7300) {
                    ballTargetHeight = 0x700;
                } else if (0x7700 - ballTargetHeight < 0x5700) {
                    ballTargetHeight = 0x2000;
                }
            }
        }
        headForTarget(flightSpeed);
        if (!Game.userBatting) {
            // Non-mirrored flight: snap speeds keep three quarters of the launch speed, launch
            // speed is raised by a quarter, and X/Y acceleration removes half the speed over
            // duration steps. For velX 800, duration 20: pitchMinVelX 600, velX 1000, pitchAccelX -20.
            velZ = (ballTargetHeight - height) / duration;
            pitchAccelX = -(velX >> 1) / duration;
            pitchAccelY = -(velY >> 1) / duration;
            pitchAccelZ = (velZ >> 1) / duration;
            pitchMinVelX = velX - (velX >> 2);
            pitchMinVelY = velY - (velY >> 2);
            pitchMaxVelZ = velZ;
            velX += velX >> 2;
            velY += velY >> 2;
            velZ -= velZ >> 2;
        } else {
            // Mirrored flight: acceleration is 1.75 times the launch speed over duration, then
            // speed drops to an eighth (arithmetic shift, so it rounds toward minus infinity).
            pitchAccelX = (velX + ((velX * 6) >> 3)) / duration;
            pitchAccelY = (velY + ((velY * 6) >> 3)) / duration;
            velX >>= 3;
            velY >>= 3;
            velZ = (ballTargetHeight - height) / duration;
            pitchAccelZ = (velZ + ((velZ * 6) >> 3)) / duration;
            velZ >>= 3;
        }
        // duration must be nonzero here and above; e.g. duration 24 gives ballSizeStep 32.
        ballSizeStep = 768 / duration;
        flags = 2;
        if (!Game.userBatting) {
            simulatePath();
        }
        scanThresholds();
        previousBallHeight = 0;
    }


    /**
     * Integrates Y until it passes 0xa380. swingWindowEnd is the last step at or below 0x9e00 and
     * swingWindowStart the first step past 0x9300, then pulled back by 3 and 5 steps; if never reached
     * they end as -4 and -6. Returns the step count.
     */
    private int scanThresholds() {
        int vy = velY;
        int y = posY;
        int accelY = pitchAccelY;
        int steps = 0;
        int halfSteps = duration >> 1;
        swingWindowEnd = -1;
        swingWindowStart = -1;
        if (!Game.userBatting) {
            do {
                if (y <= 0x9e00) {
                    swingWindowEnd = steps;
                }
                if (y > 0x9300 && swingWindowStart == -1) {
                    swingWindowStart = steps;
                }
                // State 3 halves speed and acceleration once, at the midpoint of duration.
                if (halfSteps-- == 0 && state == 3) {
                    accelY >>= 1;
                    vy >>= 1;
                }
                vy += accelY;
                y += vy;
                steps++;
            } while (y <= 0xa380);
        } else {
            do {
                if (y <= 0x9e00) {
                    swingWindowEnd = steps;
                }
                if (y > 0x9300 && swingWindowStart == -1) {
                    swingWindowStart = steps;
                }
                if (halfSteps-- == 0 && state == 3) {
                    accelY >>= 1;
                    vy >>= 1;
                }
                vy += accelY;
                y += vy;
                steps++;
            } while (y <= 0xa380);
        }
        swingWindowEnd -= 3;
        swingWindowStart -= 5;
        return steps;
    }

    // Predicts where the current flight lands and scores the target cell against recent history.
    private void simulatePath() {
        int vx = velX;
        int vy = velY;
        int vz = velZ;
        int x = posX;
        int y = posY;
        int z = height;
        int accelX = pitchAccelX;
        int accelY = pitchAccelY;
        int accelZ = pitchAccelZ;
        int landY = 0;
        int maxVx = pitchMinVelX;
        int maxVy = pitchMinVelY;
        int limitVz = pitchMaxVelZ;
        int slowed = 0;
        insidePitch = false;
        // Half the duration; the state branches use it as the length of their initial boost.
        pitchCountdown = duration >> 1;
        if (state == 2) {
            limitVz <<= 1;
            pitchBreakStep = -accelZ * 2;
            // Each pre-roll loop runs pitchCountdown + 1 times, e.g. 6 additions for pitchCountdown 5.
            for (int step = pitchCountdown; step >= 0; step--) {
                vz += pitchBreakStep;
            }

            pitchBreakStep = -pitchBreakStep;
        } else if (state == 1) {
            pitchBreakStep = ((Math.max(pitchBreak, 0) * 3 << 7) / duration) / pitchCountdown;
            if (Game.pitcherHand == 1) {
                for (int step = pitchCountdown; step >= 0; step--) {
                    vx -= pitchBreakStep;
                }

            } else {
                for (int step = pitchCountdown; step >= 0; step--) {
                    vx += pitchBreakStep;
                }

                pitchBreakStep = -pitchBreakStep;
            }
        } else if (state == 7) {
            pitchBreakStep = ((Math.max(pitchBreak, 0) * 3 << 7) / duration) / pitchCountdown;
            pitchBreakStep = -pitchBreakStep;
        } else if (state == 5) {
            // State 5 starts from whatever pitchBreakStep holds from an earlier call, since this branch
            // never assigns it first.
            if (Game.pitcherHand == 1) {
                for (int step = pitchCountdown; step >= 0; step--) {
                    vx += pitchBreakStep;
                }

                // Flips the sign and adds two fifths of the magnitude, e.g. 50 becomes -70.
                pitchBreakStep = -pitchBreakStep - ((pitchBreakStep / 5) << 1);
            } else {
                for (int step = pitchCountdown; step >= 0; step--) {
                    vx -= pitchBreakStep;
                }

                pitchBreakStep += (pitchBreakStep / 5) << 1;
            }
            // Vertical drift per step squared: a quarter of the height gap per step, divided again
            // by duration.
            accelZ = (((ballTargetHeight - height) / duration) >> 2) / duration;
            limitVz <<= 1;
            pitchVerticalStep = -accelZ;
            for (int step = pitchCountdown; step >= 0; step--) {
                vz += pitchVerticalStep;
            }

            pitchVerticalStep = -pitchVerticalStep;
        } else if (state == 6) {
            pitchBreakStep = ((Math.max(pitchBreak, 0) * 3 << 7) / duration) / pitchCountdown;
            if (Game.pitcherHand == 1) {
                for (int step = pitchCountdown; step >= 0; step--) {
                    vx -= pitchBreakStep;
                }

            } else {
                for (int step = pitchCountdown; step >= 0; step--) {
                    vx += pitchBreakStep;
                }

                pitchBreakStep = -pitchBreakStep;
            }
            accelZ = (((ballTargetHeight - height) / duration) >> 2) / duration;
            limitVz <<= 1;
            pitchVerticalStep = -accelZ;
            for (int step = pitchCountdown; step >= 0; step--) {
                vz += pitchVerticalStep;
            }

            pitchVerticalStep = -pitchVerticalStep;
        }
        // Steps until y reaches 0x7700 or below; landY keeps the last y minus z as the landing
        // depth.
        do {
            if (state == 3) {
                // State 3 cuts speeds once after pitchCountdown steps: X and Y halve, Z keeps five
                // eighths.
                if (slowed == 0 && (pitchCountdown--) == 0) {
                    slowed = 1;
                    accelY >>= 1;
                    accelZ = (accelZ * 5) >> 3;
                    accelX >>= 1;
                    vy >>= 1;
                    vz = (vz * 5) >> 3;
                    vx >>= 1;
                }
            } else if (state == 1) {
                vx += pitchBreakStep;
            } else if (state == 2) {
                vz += pitchBreakStep;
            } else if (state == 7) {
                if ((pitchCountdown--) <= 0) {
                    vz += pitchBreakStep;
                }
            } else if (state == 5) {
                if ((pitchCountdown--) > 0) {
                    vz += pitchVerticalStep;
                    vx += pitchBreakStep;
                }
            } else if (state == 6) {
                vx += pitchBreakStep;
                if ((pitchCountdown--) > 0) {
                    vz += pitchVerticalStep;
                }
            }
            // Same clamped integration as advanceBody, but on local copies, so the prediction
            // changes no unit state. X and Y only slow while their speed is still above the snap
            // speed; Z only gains while below its limit.
            vx += Math.abs(vx + accelX) <= Math.abs(maxVx) ? 0 : accelX;
            vy += Math.abs(vy + accelY) <= Math.abs(maxVy) ? 0 : accelY;
            vz += Math.abs(vz + accelZ) >= Math.abs(limitVz) ? 0 : accelZ;
            x += vx;
            y += vy;
            z += vz;
            landY = y - z;
        } while (y > 0x7700);
        patternPowerBonus = 0;
        // Clears the current slot before the zone and cell bits are ORed in.
        pitchHistory[pitchHistoryIndex] = 0;
        int zone;
        int dx = x - Game.strikeZoneX();
        int dy = landY - 0x5a00;
        // Rectangles are tested from the innermost outward, so the first match decides the zone
        // (97 innermost, 102 outside all).
        if (isInsideRect(dx, dy, 1152, 1472, 1280, 2176)) {
            cpuSwingChance = 90;
            pitchHistory[pitchHistoryIndex] = 16;
            zone = 97;
        } else if (isInsideRect(dx, dy, 576, 640, 2432, 3840)) {
            cpuSwingChance = 80;
            pitchHistory[pitchHistoryIndex] = 16;
            zone = 98;
        } else if (isInsideRect(dx, dy, 0, 0, 3584, 5120)) {
            if (Game.difficulty == 0) {
                cpuSwingChance = 70;
            } else if (Game.difficulty == 1) {
                cpuSwingChance = 75;
            } else if (Game.difficulty == 2) {
                cpuSwingChance = 70;
            } else {
                cpuSwingChance = 75;
            }
            pitchHistory[pitchHistoryIndex] = 16;
            zone = 99;
        } else if (isInsideRect(dx, dy, -576, -704, 4736, 6528)) {
            if (Game.difficulty == 0) {
                cpuSwingChance = 40;
            } else if (Game.difficulty == 1) {
                cpuSwingChance = 33;
            } else if (Game.difficulty == 2) {
                cpuSwingChance = 30;
            } else {
                cpuSwingChance = 25;
            }
            zone = 100;
        } else if (isInsideRect(dx, dy, -1472, -1600, 6528, 8320)) {
            cpuSwingChance = 10;
            zone = 101;
        } else {
            cpuSwingChance = 0;
            zone = 102;
        }
        if (Game.stage == 3 && Game.substage == 0) {
            cpuSwingChance -= 50;
        }
        // History byte layout: low four bits hold the cell (0..9), bit 0x10 marks a landing in one
        // of the three inner zones, and (state - 1) sits from bit 5 up. Only bits 5 and 6 are
        // compared through the 0x60 mask below.
        pitchHistory[pitchHistoryIndex] |= (state - 1) << 5;
        pitchHistory[pitchHistoryIndex] |= strikeZoneCell(dx + Game.strikeZoneX(), dy + 0x5a00);
        // Only applies when the same cell was hit as on the previous pitch; the 0x10 bits of the
        // last two or three entries then decide the change.
        if (pitchHistoryIndex > 0 && (pitchHistory[pitchHistoryIndex - 1] & 0xf) == (pitchHistory[pitchHistoryIndex] & 0xf)) {
            if ((pitchHistory[pitchHistoryIndex - 1] & 0x10) != 0 && (pitchHistory[pitchHistoryIndex] & 0x10) == 0) {
                cpuSwingChance += 20;
            } else if (pitchHistoryIndex > 1 && (pitchHistory[pitchHistoryIndex - 2] & 0x10) != 0 && (pitchHistory[pitchHistoryIndex - 1] & 0x10) != 0) {
                cpuSwingChance = 100;
            } else if (pitchHistoryIndex > 1 && (pitchHistory[pitchHistoryIndex - 2] & 0x10) == 0 && (pitchHistory[pitchHistoryIndex - 1] & 0x10) == 0) {
                cpuSwingChance = 0;
            } else if ((pitchHistory[pitchHistoryIndex] & 0x10) != 0) {
                cpuSwingChance += 10;
            } else {
                cpuSwingChance -= 10;
            }
        }
        contactChance = Game.batter.contactRating * 5;
        if ((pitchHistory[pitchHistoryIndex] & 0xf) == 5) {
            contactChance += 20;
        }
        if (pitchHistoryIndex > 0) {
            if ((pitchHistory[pitchHistoryIndex] & 0x60) != (pitchHistory[pitchHistoryIndex - 1] & 0x60)) {
                if (Game.difficulty == 0) {
                    contactChance -= 15;
                } else if (Game.difficulty == 1) {
                    contactChance -= 12;
                } else if (Game.difficulty == 2) {
                    contactChance -= 10;
                } else {
                    contactChance -= 7;
                }
            } else if (pitchHistoryIndex > 1 && (pitchHistory[pitchHistoryIndex] & 0x60) != (pitchHistory[pitchHistoryIndex - 2] & 0x60)) {
                contactChance += 40;
            } else if (Game.difficulty == 0) {
                contactChance += 10;
            } else if (Game.difficulty == 1) {
                contactChance += 15;
            } else if (Game.difficulty == 2) {
                contactChance += 20;
            } else {
                contactChance += 25;
            }
            int cell;
            if ((cell = pitchHistory[pitchHistoryIndex] & 0xf) != 5) {
                int prevCell = pitchHistory[pitchHistoryIndex - 1] & 0xf;
                if (cell <= 3 && prevCell >= 7 || cell >= 7 && prevCell <= 3) {
                    contactChance -= 10;
                } else if (((cell == 1 || cell == 4 || cell == 7) && (prevCell == 3 || prevCell == 6 || prevCell == 9) || (cell == 3 || cell == 6 || cell == 9) && (prevCell == 1 || prevCell == 4 || prevCell == 7))) {
                    contactChance -= 10;
                } else if (cell <= 3 && prevCell <= 3 || cell >= 7 && prevCell >= 7) {
                    contactChance += 20;
                } else if (((cell == 1 || cell == 4 || cell == 7) && (prevCell == 1 || prevCell == 4 || prevCell == 7) || (cell == 3 || cell == 6 || cell == 9) && (prevCell == 3 || prevCell == 6 || prevCell == 9))) {
                    if (Game.difficulty == 0) {
                        contactChance += 10;
                    } else if (Game.difficulty == 1) {
                        contactChance += 15;
                    } else if (Game.difficulty == 2) {
                        contactChance += 20;
                    } else {
                        contactChance += 25;
                    }
                }
            }
        }
        // A repeating two-state pattern across the last four entries (A B A B) raises contactChance
        // and sets patternPowerBonus.
        if (pitchHistoryIndex > 2 && (pitchHistory[pitchHistoryIndex] & 0x60) == (pitchHistory[pitchHistoryIndex - 2] & 0x60) && (pitchHistory[pitchHistoryIndex - 1] & 0x60) == (pitchHistory[pitchHistoryIndex - 3] & 0x60)) {
            if (Game.difficulty == 0) {
                contactChance += 20;
                patternPowerBonus = 9;
            } else if (Game.difficulty == 1) {
                contactChance += 30;
                patternPowerBonus = 13;
            } else if (Game.difficulty == 2) {
                contactChance += 35;
                patternPowerBonus = 17;
            } else {
                contactChance += 35;
                patternPowerBonus = 19;
            }
        }
        if (Game.difficulty == 0) {
            contactChance -= 15;
        } else if (Game.difficulty == 1) {
            contactChance -= 10;
        } else if (Game.difficulty == 2) {
            contactChance += 5;
        } else {
            contactChance += 10;
        }
        contactChance -= Game.penalty;
        // Zone 99 and inner zones keep contactChance at least 15; zone 100 is cut by 80 with no
        // floor; the outer two zones force 0.
        if (zone == 99) {
            contactChance -= 10;
            if (contactChance < 15) {
                contactChance = 15;
            }
        } else if (zone == 100) {
            contactChance -= 80;
        } else if (zone == 101 || zone == 102) {
            contactChance = 0;
        } else if (contactChance < 15) {
            contactChance = 15;
        }
        if ((Game.batter.handedness == 1 && dx > 0x1200) || (Game.batter.handedness == 0 && dx < -0x400)) {
            // The flag is set only when the landing is off the side the player faces and deep
            // enough.
            if ((dy + 0x5a00) > 0x3600) {
                insidePitch = true;
            }
        }
        // The history holds five entries; once full, pitchHistoryIndex stays at the last slot and the
        // oldest entry is dropped, so the next pitch overwrites the last slot.
        pitchHistoryIndex++;
        if (pitchHistoryIndex == pitchHistory.length) {
            pitchHistoryIndex--;
            shiftHistory();
        }
    }

    private static void shiftHistory() {
        // Leaves the last entry duplicated; it is overwritten on the next call.
        for (int i = 1; i < pitchHistory.length; i++) {
            pitchHistory[i - 1] = pitchHistory[i];
        }

    }

    // Maps a point to one of nine grid cells (1..9), or 0 when it lies outside the grid.
    private byte strikeZoneCell(int x, int y) {
        // Non-mirrored tests use coordinates relative to Game.strikeZoneX() and 0x5a00; mirrored
        // tests use absolute coordinates. Cells run in rows of three; where rectangles touch, the
        // first matching test wins.
        if (!Game.userBatting) {
            x -= Game.strikeZoneX();
            y -= 0x5a00;
            if (isInsideRect(x, y, -576, -704, 1776, 2448)) {
                return 1;
            }
            if (isInsideRect(x, y, 1200, -704, 1184, 2448)) {
                return 2;
            }
            if (isInsideRect(x, y, 2384, -704, 1776, 2448)) {
                return 3;
            }
            if (isInsideRect(x, y, -576, 1744, 1776, 1632)) {
                return 4;
            }
            if (isInsideRect(x, y, 1200, 1744, 1184, 1632)) {
                return 5;
            }
            if (isInsideRect(x, y, 2384, 1744, 1776, 1632)) {
                return 6;
            }
            if (isInsideRect(x, y, -576, 3376, 1776, 2448)) {
                return 7;
            }
            if (isInsideRect(x, y, 1200, 3376, 1184, 2448)) {
                return 8;
            }
            if (isInsideRect(x, y, 2384, 3376, 1776, 2448)) {
                return 9;
            }
        } else {
            if (isInsideRect(x, y, 0x2b00, 0x5e00, 2944, 3456)) {
                return 1;
            }
            if (isInsideRect(x, y, 13952, 0x5e00, 2304, 3456)) {
                return 2;
            }
            if (isInsideRect(x, y, 16256, 0x5e00, 2944, 3456)) {
                return 3;
            }
            if (isInsideRect(x, y, 0x2b00, 27520, 2944, 2944)) {
                return 4;
            }
            if (isInsideRect(x, y, 13952, 27520, 2304, 2944)) {
                return 5;
            }
            if (isInsideRect(x, y, 16256, 27520, 2944, 2944)) {
                return 6;
            }
            if (isInsideRect(x, y, 0x2b00, 0x7700, 2944, 3456)) {
                return 7;
            }
            if (isInsideRect(x, y, 13952, 0x7700, 2304, 3456)) {
                return 8;
            }
            if (isInsideRect(x, y, 16256, 0x7700, 2944, 3456)) {
                return 9;
            }
        }
        return 0;
    }

    /**
     * Changes the ball's size (ballSizeX) by ballSizeStep per tick, smaller when the CPU bats and larger
     * when the user bats, and switches the ball animation only when the size band changes; past
     * 1280 the animation is left as is.
     */
    private void updateBallSize() {
        if (!Game.userBatting) {
            ballSizeX -= ballSizeStep;
        } else {
            ballSizeX += ballSizeStep;
        }
        ballSizeY = ballSizeX;
        if (ballSizeX <= 640) {
            if (sprite[5] != 1) {
                Game.setAnimation(sprite, 1);
            }
        } else
        if (ballSizeX <= 896) {
            if (sprite[5] != 2) {
                Game.setAnimation(sprite, 2);
            }
        } else
        if (ballSizeX <= 1024) {
            if (sprite[5] != 3) {
                Game.setAnimation(sprite, 3);
            }
        } else
        if (ballSizeX <= 1280) {
            if (sprite[5] != 4) {
                Game.setAnimation(sprite, 4);
            }
        }
    }

    private void advanceBody() {
        updateBallSize();
        if (!Game.userBatting) {
            velX += Math.abs(velX + pitchAccelX) <= Math.abs(pitchMinVelX) ? 0 : pitchAccelX;
            velY += Math.abs(velY + pitchAccelY) <= Math.abs(pitchMinVelY) ? 0 : pitchAccelY;
            velZ += Math.abs(velZ + pitchAccelZ) >= Math.abs(pitchMaxVelZ) ? 0 : pitchAccelZ;
        } else {
            velX += pitchAccelX;
            velY += pitchAccelY;
            velZ += pitchAccelZ;
        }
        posX += velX;
        posY += velY;
        height += velZ;
        ballDrawY = posY - height;
    }

    /**
     * Adds a direction index 0..7 to firstAnim from the vector (dx, dy). ratio is |dy/dx| scaled by
     * 128, so above 256 is steeper than 2:1 and at most 64 is flatter than 1:2. E.g. dx=100,
     * dy=300 gives ratio 384 and adds 0. A zero vector or dx=0 with dy>0 adds nothing.
     */
    private static int animForDirection(int dx, int dy, int firstAnim) {
        if (dx == 0) {
            if (dy < 0) {
                firstAnim += 4;
            }
        } else if (dy == 0) {
            if (dx > 0) {
                firstAnim += 2;
            } else {
                firstAnim += 6;
            }
        } else {
            int ratio = Math.abs((dy << 7) / dx);
            if (dy > 0) {
                if (dx > 0) {
                    if (ratio > 256) {
                        firstAnim += 0;
                    } else if (ratio > 64) {
                        firstAnim++;
                    } else {
                        firstAnim += 2;
                    }
                } else if (ratio > 256) {
                    firstAnim += 0;
                } else if (ratio > 64) {
                    firstAnim += 7;
                } else {
                    firstAnim += 6;
                }
            } else if (dx > 0) {
                if (ratio > 256) {
                    firstAnim += 4;
                } else if (ratio > 64) {
                    firstAnim += 3;
                } else {
                    firstAnim += 2;
                }
            } else if (ratio > 256) {
                firstAnim += 4;
            } else if (ratio > 64) {
                firstAnim += 5;
            } else {
                firstAnim += 6;
            }
        }
        return firstAnim;
    }

    /**
     * Returns the receiver's animation from startThrowAnim, 32..39, and starts the throw animation as a
     * side effect.
     */
    final int throwAnimToward(int toX, int toY) {
        return startThrowAnim(posX, posY, toX, toY);
    }

    private int startThrowAnim(int fromX, int fromY, int toX, int toY) {
        int throwAnim;
        int catchAnim;
        switch (throwAnim = animForDirection(toX - fromX, toY - fromY, 59)) {
            case 59:
                catchAnim = 36;
                break;

            case 60:
                catchAnim = 37;
                break;

            case 61:
                catchAnim = 38;
                break;

            case 62:
                catchAnim = 39;
                break;

            case 63:
            default:
                catchAnim = 32;
                break;

            case 64:
                catchAnim = 33;
                break;

            case 65:
                catchAnim = 34;
                break;

            case 66:
                catchAnim = 35;
                break;
        }
        // The throw animations, 67 to 74, follow the direction; one already playing is restarted.
        throwAnim += 8;
        if (sprite[5] != throwAnim) {
            Game.setAnimation(sprite, throwAnim, false);
        } else {
            Game.restartAnimation(sprite);
        }
        return catchAnim;
    }

    private void releaseThrow() {
        state = 4;
        flags |= 0x200;
        // type is used as the index into Game.units; ball must be set before this runs.
        lastThrowerIndex = type;
        Game.units[type].isBallCarrier = false;
        userControlled = false;
        if (Game.comboCount > 0) {
            Game.activeUnit = ball;
            Game.focusX = 0x3c00;
            Game.focusY = 0x5000;
        } else {
            Game.focusOn(0, 0, ball, false);
        }
        ball.state = 14;
    }

    private static final int MOVE_FRAMES = 13;
    private static final int S_START = 1;
    private static final int S_MOVE = 2;
    private static final int S_ARRIVED = 3;
    private static final int S_FINISHED = 4;
    private static final int S_DOWN = 5;
    private static final int S_EMERGE = 6;
    private static final int S_LEAVE_FIELD = 7;
    private static final int S_OUT = 8;
    private static final int PITCHING_START_Y = 38272;
    private static final int BATTING_START_Y = 25856;
    private static final int BATTING_START_DRAW_Y = 19840;
    private static final int SECOND_BASE_Y = 48768;
    private static final int OVERLAP = 640;
    private static final int HOME_Y = 72064;
    private static final int FIRST_BASE_X = 135424;
    private static final int HOME_X = 100864;
    private static final int THIRD_BASE_X = 66304;
    private static final int CORNER_BASE_Y = 60288;
    private static final int SHADOW_SIZE = 4;
    private static final int NEAR_BASE_DIST_SQ = 10000;

    final void throwToBase(final int base) {
        int baseX;
        int baseY;
        if (Game.userBatting) {
            if (base > 1) {
                Unit runner;
                if ((runner = Game.runnerAt(base - 1, null)) != null) {
                    // While fielding, a move is refused if the runner on the previous base is held
                    // by flags 0x3000; base 1 checks base 4 instead, since it wraps around.
                    if ((runner.flags & 0x3000) != 0) {
                        return;
                    }
                }
            } else {
                Unit runner;
                if ((runner = Game.runnerAt(4, null)) != null) {
                    if ((runner.flags & 0x3000) != 0) {
                        return;
                    }
                }
            }
        }
        // Nothing happens when the unit already stands on the requested base, except that the throw
        // charge (throwCharge) goes back to its minimum of 64.
        if (baseStoodOn() != base) {
            // ball.flags is changed before the distance test so that it can be restored if the
            // unit runs to the base instead of throwing.
            final int savedFlags = ball.flags;
            switch (base) {
                case 1:
                    baseX = FIRST_BASE_X;
                    baseY = CORNER_BASE_Y;
                    ball.flags = 8;
                    break;
                case 2:
                    baseX = HOME_X;
                    baseY = SECOND_BASE_Y;
                    ball.flags = 16;
                    break;
                case 3:
                    baseX = THIRD_BASE_X;
                    baseY = CORNER_BASE_Y;
                    ball.flags = 32;
                    break;
                case 4:
                default:
                    baseX = HOME_X;
                    baseY = HOME_Y;
                    ball.flags = 64;
                    break;
                case 5:
                    baseX = HOME_X;
                    baseY = 59904;
                    ball.flags = 2048;
                    break;
            }
            if (!Game.userBatting) {
                if (Game.fielderAt(base) == 0) {
                    Game.moveCounter = 0;
                    boolean runInstead = false;
                    if (type == 3 && base == 1) {
                        runInstead = true;
                    } else {
                        // Distance is measured in whole pixels; NEAR_BASE_DIST_SQ of 10000
                        // means a radius of 100 pixels.
                        int dx = (baseX >> 7) - (posX >> 7);
                        int dy = (baseY >> 7) - (posY >> 7);
                        int distSq = dx * dx + dy * dy;
                        if (distSq < NEAR_BASE_DIST_SQ) {
                            runInstead = true;
                        }
                    }
                    if (runInstead) {
                        ball.flags = savedFlags;
                        Game.coverBases(false, -1);
                        speedRamp = 0;
                        coverBase(base, false);
                        // This cancels the 6 that goTo adds to duration; speedRamp is then set
                        // to 13 so the move starts at full speed with no ramp.
                        duration -= 6;
                        speedRamp = 13;
                        userControlled = false;
                        return;
                    }
                }
            }

            int catchAnim = 0;
            if (Game.userBatting) {
                catchAnim = startThrowAnim(posX, posY, baseX, baseY);
            }
            // startThrowAnim reads positions before releaseThrow runs, which is why this order has
            // to stay.
            releaseThrow();
            int receiverIndex;
            if (Game.userBatting && (receiverIndex = Game.fielderAt(base)) != 0) {
                Game.setAnimation(Game.units[receiverIndex].sprite, catchAnim);
                Game.units[receiverIndex].state = S_DOWN;
            }
        } else {
            throwCharge = 64;
        }
    }

    private void throwToFielder(final int unitId) {
        int frame = throwTo(Game.units[unitId].posX, Game.units[unitId].posY);
        Game.setAnimation(Game.units[unitId].sprite, frame);
        Game.units[unitId].state = S_DOWN;
        intendedReceiver = unitId;
    }

    private int throwTo(final int toX, final int toY) {
        ball.targetX = toX;
        ball.targetY = toY;
        ball.flags = 128;
        int catchAnim = startThrowAnim(posX, posY, ball.targetX, ball.targetY);
        releaseThrow();
        return catchAnim;
    }

    final void startRun() {
        int runAnim;
        if (baseHeadedFor == 1) {
            targetX = Unit.FIRST_BASE_X;
            targetY = Unit.CORNER_BASE_Y;
            if (lastBase == 4) {
                runAnim = 1;
            } else {
                runAnim = 0;
            }
        } else if (baseHeadedFor == 2) {
            targetX = Unit.HOME_X;
            targetY = Unit.SECOND_BASE_Y;
            if (baseHeadedFor > lastBase) {
                runAnim = 3;
            } else {
                runAnim = 1;
            }
        } else if (baseHeadedFor == 3) {
            targetX = Unit.THIRD_BASE_X;
            targetY = Unit.CORNER_BASE_Y;
            if (baseHeadedFor > lastBase) {
                runAnim = 2;
            } else {
                runAnim = 3;
            }
        } else {
            targetX = Unit.HOME_X;
            targetY = Unit.HOME_Y;
            runAnim = 0;
        }
        if (sprite[5] != runAnim) {
            Game.setAnimation(sprite, runAnim);
        } else {
            Game.setAnimation(sprite, -1);
        }
        headForTarget(footSpeed);
        // When the user bats, a runner whose energy is under 30 starts at full speed and gets no
        // extra duration.
        if (Game.userBatting && energy < 30) {
            speedRamp = 13;
            return;
        }
        if (!Game.userBatting || (flags & 0x1000) == 0 && !Game.holdRunners) {
            duration += 6;
        }
    }

    final void toggleRun(final int blockedMove) {
        if (lastBase != 4) {
            if ((flags & 0x20) == 0) {
                // A unit between its base and the next one turns back unless blockedMove is 1; it
                // moves on to the next base, unless blockedMove is 2, only if its team has reached
                // twice the current base.
                if (blockedMove != 1 && baseHeadedFor > lastBase && baseReached() == 0) {
                    baseHeadedFor = lastBase;
                    state = S_START;
                    return;
                }
                // team is set in assignRunKey to lastBase * 2, with 6 raised to 8, so these
                // values match the key masks in updatePlayerRunner.
                if (blockedMove != 2 && team >= lastBase * 2) {
                    if (baseHeadedFor != lastBase || baseReached() == 0) {
                        energy = 0;
                    }
                    baseHeadedFor = lastBase + 1;
                    state = S_START;
                }
            }
        }
    }

    private void checkRunKey(final int keyMask) {
        if ((Game.keysPressed & keyMask) != 0) {
            toggleRun(0);
        }
    }

    private void updatePlayerRunner() {
        if (Game.gameState == 3) {
            if (!Game.demoMode && Game.outs < 3 && (flags & 0x3000) == 0) {
                if (team == 2) {
                    checkRunKey(0x40008);
                } else if (team == 4) {
                    checkRunKey(0x80020);
                } else if (team == 8) {
                    checkRunKey(0x200200);
                }
            }
        }
        switch (state) {
            case S_START:
                startRun();
                state = S_MOVE;
                if ((flags & 0x1008) != 0) {
                    flags |= 1;
                } else {
                    flags = 1;
                }
                // falls through to start moving right away
            case S_MOVE:
                stepRun(false);
                break;
            case S_ARRIVED:
                if (baseReached() != 0) {
                    if (lastBase < 4) {
                        // A runner that leaves a base clears its slot, but only if the base still
                        // names this unit.
                        if (Game.forcedRunners[lastBase - 1] == slot && (ball.flags & 0x100) == 0) {
                            Game.forcedRunners[lastBase - 1] = 0;
                        }
                    }
                    if (battedBallLanded && baseReached() == 4 && Game.outs < 3) {
                        Game.scoreRun(this, false);
                    }
                }
                energy++;
                setBasePose();
                assignRunKey();
                break;
            case S_FINISHED:
                runPastPlate();
                break;
            case S_EMERGE:
                settle();
                break;
            case S_LEAVE_FIELD:
                walkOff();
                break;
            case S_OUT:
                slowToStop();
                break;
        }
    }

    private void slowToStop() {
        if ((flags & 0x2000) != 0) {
            if (speedRamp >= 0) {
                // The unit slows down in fifths as speedRamp counts down; once it reaches zero or
                // the unit stops, placement starts again.
                if (speedRamp-- != 0 && (velX != 0 || velY != 0)) {
                    velX = heading * speedRamp / 5;
                    velY = team * speedRamp / 5;
                } else {
                    startWalkOff();
                }
            }
        }
        posX += velX;
        posY += velY;
        Game.setAnimPos(sprite, (posX >> 7) - Game.cameraX, (posY >> 7) - Game.cameraY);
    }


    public final void endAction() {
        state = S_START;
        dirty = true;
        energy = 30;
        speedRamp = 0;
        userControlled = true;

        flags = 8;
    }


    private void stepRun(final boolean aiControlled) {
        if (!Game.demoMode) {
            Game.playTimer = 40 * 60;
        }
        int vx, vy;
        // ease in over the first frames of the move
        if (++speedRamp < MOVE_FRAMES) {
            vx = velX * speedRamp / MOVE_FRAMES;
            vy = velY * speedRamp / MOVE_FRAMES;
        } else {
            vx = velX;
            vy = velY;
        }
        if (checkRunPath() || (!Game.userBatting && Game.demoMode)) {
            posX += vx;
            posY += vy;
            duration--;
            // The unit lands only when the countdown hits zero and both step components are
            // non-zero; the position is then snapped exactly to the target so rounding errors from
            // the ramp do not build up.
            if (duration == 0 && vx != 0 && vy != 0) {
                velX = 0;
                velY = 0;
                state = S_ARRIVED;
                if (!aiControlled || (flags & 194) == 0) {
                    posX = targetX;
                    posY = targetY;
                    Game.busy = false;
                    // A tag here ends the arrival, so lastBase and baseHeadedFor are left as they were.
                    if (!survivesTag()) return;
                    if ((flags & 0x18) != 0 && (ball.flags & 0x100) == 0 && baseHeadedFor > lastBase) {
                        if (Game.gameState != 3) {
                            Game.announceStolenBase(0);
                        }
                        Game.playerStats[statsRow][28]++;
                    }
                    if (aiControlled && (flags & 0x200) != 0) {
                        flags = 516;
                    } else {
                        flags = 4;
                        if (!Game.demoMode) {
                            Game.playSound(33);
                        }
                    }
                    // The reached base becomes current and the next base is queued; the angle is
                    // 128 times the base number, and any level outside 2 to 4 restarts at first
                    // base.
                    lastBase = baseHeadedFor;
                    switch (baseHeadedFor) {
                        case 2:
                            baseHeadedFor = 3;
                            heading = 256;
                            break;
                        case 3:
                            baseHeadedFor = 4;
                            heading = 384;
                            break;
                        case 4:
                            heading = 512;
                            break;
                        default:
                            if (baseHeadedFor != 1) {
                                lastBase = 1;
                            }
                            baseHeadedFor = 2;
                            heading = 128;
                            break;
                    }
                    if (aiControlled && Game.userBatting) {
                        userControlled = true;
                    }
                }
            } else if (duration > 0) {
                // Bit 4 marks a unit that is standing on a base, so it is cleared as long as the
                // move is still in progress.
                flags &= ~4;
                if (aiControlled && ((flags & 0x18) == 0 || (flags & 0x800) != 0)) {
                    reconsiderRun();
                }
            }
            Game.setAnimPos(sprite, (posX >> 7) - Game.cameraX, (posY >> 7) - Game.cameraY);
        } else {
            toggleRun(0);
        }
    }

    private boolean survivesTag() {
        Unit holder = Game.ballHolder();
        if (holder != null && holder.baseStoodOn() == baseHeadedFor) {
            // Tag odds are capped at 5 in 5; a roll of 0 to 4 that falls under the cap tags the
            // runner, unless flag 0x1000 blocks the tag.
            final int tagChance = Math.min(5, holderOnBaseTicks);
            if ((flags & 0x1000) == 0 &&
                    (Math.abs(Game.random.nextInt() % 5) < tagChance)) {
                putOut(holder);
                return false;
            } else {
                Game.announce(2);
                tagEscapedSlot = slot;
            }
        }
        return true;
    }

    private void walkOff() {
        posX += velX;
        posY += velY;
        Game.setAnimPos(sprite, (posX >> 7) - Game.cameraX, (posY >> 7) - Game.cameraY);
        final int exitX = (Game.userBatting) ? 122240 : 79488;
        final int exitY = 85888;
        // The unit is made inactive as soon as it passes the exit corner, even before duration
        // runs out.
        if (exitX <= posX + OVERLAP && exitY <= posY + OVERLAP) {
            active = false;
            dirty = false;
        }
        duration--;
        if (duration == 0) {
            int cornerX = 79488;
            int cornerY = 85888;
            if (Game.userBatting) {
                cornerX = 122240;
                cornerY = 85888;
            }
            // The unit is removed only when it is within OVERLAP (5 pixels) of the exit corner on
            // both axes; otherwise it keeps its duration at zero and carries on moving.
            if (!(cornerX <= posX + OVERLAP && cornerX >= posX - OVERLAP && cornerY <= posY + OVERLAP && cornerY >= posY - OVERLAP)) {
                return;
            }
            if (this == Game.selectedUnit) {
                Game.selectedUnit = null;
            }
            Game.removeUnit(this);
            active = false;
            dirty = false;
        }
    }

    private void runPastPlate() {
        posX += velX;
        posY += velY;
        Game.playTimer = 40 * 60;
        // A runner that passes the plate corner ends the play; when runnerCount counts four runners on
        // the field it stops where it is.
        if (posX > HOME_X && posY > HOME_Y) {
            duration = 0;

            if (runnerCount < 4) {
                Game.setAnimation(sprite, 26, false);
            } else {
                velX = 0;
                velY = 0;
                Game.setAnimation(sprite, 31, false);
            }

            // Units in slots 10 to 13 switch from their idle poses 23 and 24 to 27 and 28, and
            // settle switches them back.
            for (int i = 10; i < 14; i++) {
                final Unit u;
                if ((u = Game.units[i]) != null && u != Game.selectedUnit) {
                    u.state = S_EMERGE;
                    switch (u.sprite[5]) {
                        case 23:
                            Game.setAnimFrame(u.sprite, 27, 0, 0, false);
                            break;
                        case 24:
                            Game.setAnimFrame(u.sprite, 28, 0, 0, false);
                            break;
                    }
                }
            }
            state = S_EMERGE;
        }
        Game.setAnimPos(sprite, (posX >> 7) - Game.cameraX, (posY >> 7) - Game.cameraY);
    }

    private void settle() {
        if (Game.isAnimationDone(sprite)) {
            // The selected unit holds its end pose and sets Game.playTimer to 0 instead.
            if (this == Game.selectedUnit) {
                Game.playTimer = 0;
                return;
            }
            switch (sprite[5]) {
                case 27:
                    Game.setAnimation(sprite, 23);
                    break;
                case 28:
                    Game.setAnimation(sprite, 24);
                    break;
            }
            return;
        } else {
            posX += velX;
            posY += velY;
        }
        Game.playTimer = 40 * 60;
    }

    private void assignRunKey() {
        if (Game.countRunnersAt(lastBase, false) == 1) {
            team = lastBase * 2;
            if (team == 6) {
                team = 8;
            }
        } else if (lastBase == 1 && team == 2) {
        } else {
            team = 0;
        }
    }

    final void setBasePose() {
        if (lastBase == 1) {
            Game.setAnimation(sprite, 6);
        } else if (lastBase == 2) {
            Game.setAnimation(sprite, 4);
        } else if (lastBase == 3) {
            Game.setAnimation(sprite, 5);
        } else {
            if (Game.demoMode && dirty) {
                dirty = false;
            }
        }
    }

    private boolean trackRunProgress(final int baseX, final int baseY, final int baseAngle, final int commitAnim) {
        // The squared distance is in fixed-point units, so it can overflow int once the gap is
        // more than about 46340 units (roughly 362 pixels).
        distance = integerSqrt((baseX - posX) * (baseX - posX) + (baseY - posY) * (baseY - posY));
        distance <<= 7;
        int progress;
        // The distance, shifted up 7 bits, is divided by 34560, so a step is 270 units (about 2
        // pixels) and the path between two bases is about 134 steps; the step count is added to
        // the base angle.
        progress = distance / 34560;
        heading = baseAngle + progress;
        // When the unit is running back to its base, the progress is measured back from 128.
        if (baseHeadedFor == lastBase) {
            progress = 128 - progress;
        }
        if (Game.gameState == 3) {
            // The base-clear check runs only on screen 3 and only once the progress passes 100;
            // returning false stops the move for this tick.
            if (progress > 100) {
                if (baseAngle != 0) {
                    if (Game.isBaseTaken(baseHeadedFor, this) && (baseHeadedFor != 4 || lastBase != 3)) {
                        if ((flags & 0x20) == 0) {
                            if (!Game.isBaseTaken(lastBase, this)) {
                                return false;
                            }
                        }
                    } else if (ball.targetX == targetX && ball.targetY == targetY) {
                        // Bit 0x20 marks the run as committed, and toggleRun ignores any further
                        // direction changes while it is set.
                        flags |= 0x20;
                        if (sprite[5] != commitAnim) {
                            Game.setAnimation(sprite, commitAnim, false);
                        }
                    }

                }
            }
        }
        return true;
    }

    /**
     * The base last reached (lastBase) gives the point the progress is measured from, the base
     * angle in steps of 128, and a pose frame that depends on whether the unit is advancing to the
     * next base.
     */
    private boolean checkRunPath() {
        boolean keepMoving;
        if (lastBase == 4) {
            keepMoving = trackRunProgress(HOME_X, HOME_Y, 0, -1);
        } else if (lastBase == 1) {
            keepMoving = trackRunProgress(FIRST_BASE_X, CORNER_BASE_Y, 128, (baseHeadedFor == 2) ? 36 : 33);
        } else if (lastBase == 2) {
            keepMoving = trackRunProgress(HOME_X, SECOND_BASE_Y, 256, (baseHeadedFor == 3) ? 34 : 35);
        } else {
            keepMoving = trackRunProgress(THIRD_BASE_X, CORNER_BASE_Y, 384, (baseHeadedFor == 4) ? 33 : 36);
        }

        return keepMoving;
    }

    public final void draw(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        switch (type) {
            case 0:
                if (Game.gameState != 3 && !Game.hideBall) {
                    // The shadow is drawn only while the ball is below its altitude line, and its
                    // ellipse is half as tall as it is wide.
                    if (posY > ballDrawY) {
                        graphics.setColor(0);
                        final int diameter = ballSizeX;
                        final int halfHeight = ballSizeY >> 1;
                        graphics.fillArc(((posX - (diameter >> 1)) >> 7) - Game.cameraX, ((posY - halfHeight) >> 7) - Game.cameraY, (diameter >> 7), (halfHeight >> 7), 0, 360);
                    }
                    if (Game.recordTrail) {
                        // The trace is a ring buffer of three values per entry, and 21 is a
                        // multiple of 3, so an entry never wraps part way through.
                        final int max = trailBuffer.length;
                        int index = trailCursor % max;
                        trailBuffer[index++] = (ballSizeX >> 7);
                        trailBuffer[index++] = (posX >> 7);
                        trailBuffer[index] = (ballDrawY >> 7);
                        trailCursor += 3;
                    }
                    Game.setAnimPos(sprite, (posX >> 7) - Game.cameraX, (ballDrawY >> 7) - Game.cameraY);
                    Game.drawSprite(sprite, 2);
                    return;
                }
                if (height > 0) {
                    graphics.setColor(0);
                    graphics.fillArc(((posX - (ballSizeX >> 1)) >> 7) - Game.cameraX, ((posY - (ballSizeY >> 1)) >> 7) - Game.cameraY, SHADOW_SIZE, SHADOW_SIZE, 0, 360);
                }
                if (height < 64) {
                    Game.setAnimPos(sprite, (posX >> 7) - Game.cameraX, (posY >> 7) - Game.cameraY);
                } else {
                    Game.setAnimPos(sprite, (posX >> 7) - Game.cameraX, ((posY - height) >> 7) - Game.cameraY);
                }
                Game.drawSprite(sprite, 3);
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                boolean showChargeBar = false;
                if (!Game.userBatting) {
                    if ((flags & 0x2000) != 0 && ((Game.keysPressed | Game.keysHeld) & 0x3c02a8) != 0) {
                        if ((sprite[5] >= 59 && sprite[5] <= 74 && sprite[6] == -1)
                                || (sprite[6] >= 59 && sprite[6] <= 74)) {
                            // Holding input during throw frames 59 to 74 raises the charge
                            // (throwCharge) by 11 each frame; the bar shows only in the early frames,
                            // up to frame 5.
                            throwCharge += 11;
                            if (sprite[7] <= 5) {
                                showChargeBar = true;
                            }
                        }
                    } else {
                        flags &= ~0x2000;
                    }
                }
                // follow the offset the animation frames move the sprite by
                if (sprite[5] >= 59 && sprite[5] <= 66 && sprite[6] == -1) {
                    final TileMap map = Game.tileMaps[20];
                    int nextX = 0;
                    int nextY = 0;
                    int curX = 0;
                    int curY = 0;
                    if (!Game.isAnimationDone(sprite)) {
                        if (sprite[4] == sprite[9] - 1) {
                            curX = map.getPartX(sprite[5], sprite[7]);
                            curY = map.getPartY(sprite[5], sprite[7]);
                            nextX = map.getPartX(sprite[5], sprite[7] + 1);
                            nextY = map.getPartY(sprite[5], sprite[7] + 1);
                        }
                    }
                    // Frame offsets move the actual position, but only on the last tick of a
                    // frame, so the unit drifts along with the animation.
                    posX += (nextX - curX) << 7;
                    posY += (nextY - curY) << 7;
                }

                // charge bar above the unit, shading from green to red
                if (showChargeBar) {
                    int barX = (posX >> 7) - Game.cameraX - 10 + 1;
                    int barY = (posY >> 7) - Game.cameraY - 30;
                    int barWidth = 20;
                    int charge = throwCharge;
                    int minCharge = 64;
                    graphics.setColor(0);
                    graphics.fillRect(barX, barY, barWidth, 2);
                    // Full fill is reached at charge 128, which is 64 above the minimum; five
                    // segments of 4 pixels shade green to red in steps of 51.
                    final int filled = (charge - minCharge) * barWidth / minCharge;
                    if (filled >= barWidth) {
                        int segmentX = barX;
                        int color = 255;
                        int red = 0;
                        for (int i = 64; i < 118; i += 11) {
                            graphics.setColor((red << 16) + (color << 8));
                            graphics.fillRect(segmentX, barY, 4, 2);
                            segmentX += 4;
                            red += 51;
                            color -= 51;
                        }
                    } else {
                        int segmentX = barX;
                        int color = 255;
                        int red = 0;
                        for (int i = 64; i < charge - 1; i += 11) {
                            graphics.setColor((red << 16) + (color << 8));
                            graphics.fillRect(segmentX, barY, 4, 2);
                            segmentX += 4;
                            red += 51;
                            color -= 51;
                        }
                    }

                    graphics.setColor(0);
                    graphics.drawRect(barX - 1, barY - 1, barWidth, 3);
                }

                Game.setAnimPos(sprite, (posX >> 7) - Game.cameraX, (posY >> 7) - Game.cameraY);

                if (isOnScreen()) {
                    if (Game.gameState == 8) {
                        sprite[11] = 0;
                        Game.setViewport(0, 83, 240, 237);
                    } else {
                        sprite[11] = 1;
                    }
                    Game.drawSprite(sprite, 2);
                    return;
                }
                Game.advanceAnimation(sprite);
                return;
            case 10:
                if (Game.gameState == 3 || Game.gameState == 24 || Game.gameState == 11 || Game.gameState == 0 || Game.gameState == 34 || Game.gameState == 4) {
                    sprite[11] = 1;
                } else {
                    return;
                }

                Game.setAnimPos(sprite, (posX >> 7) - Game.cameraX, (posY >> 7) - Game.cameraY);
                if (isOnScreen()) {
                    Game.drawSprite(sprite, 2);
                    return;
                }
                Game.advanceAnimation(sprite);
                return;
            case 14:
                Game.setAnimPos(sprite, (posX >> 7) - Game.cameraX, (posY >> 7) - Game.cameraY);
                Game.drawSprite(sprite, (Game.userBatting) ? 3 : 1);
                return;
            case 15:
                Game.setAnimPos(sprite, (posX >> 7) - Game.cameraX, (posY >> 7) - Game.cameraY);
                Game.drawSprite(sprite, (Game.userBatting) ? 1 : 3);
                return;
        }
    }

    public final void resetForPitch() {
        switch (type) {
            case 0:
                pitchCall = 0;
                state = 12;
                flags = 0;
                dirty = false;

                active = false;
                pitchSlowed = false;
                if (!Game.userBatting) {
                    posX = Game.releaseX();
                    posY = PITCHING_START_Y;
                    // The height and altitude line set here are read by draw, which uses them to
                    // decide between the shadow and the lifted sprite.
                    height = 15872;
                    ballDrawY = BATTING_START_DRAW_Y + 2560;
                    Game.cursorX = Game.strikeZoneX() + 1792;
                    Game.cursorY = BATTING_START_Y - 256;
                    setSize(8);
                } else {
                    posX = 15360;
                    posY = BATTING_START_Y;
                    height = 0;
                    ballDrawY = BATTING_START_DRAW_Y;
                    Game.cursorX = 15360;
                    Game.cursorY = 25856 + 3392;
                    setSize(4);
                }
                velY = 0;
                sprite[13] = 2;
                return;
        }
    }

    private void scaleByY() {
        if (posY < BATTING_START_Y) {
            setSize(4);
        } else if (posY < BATTING_START_Y + 6144) {
            setSize(6);
        } else if (posY < 34560
        ) {
            setSize(8);
        } else {
            setSize(8);
        }
    }

    private void scaleByZ() {
        if (posY < BATTING_START_Y + 4224) {
            setSize(4);
        } else if (posY < BATTING_START_Y + 6144) {
            setSize(6);
        } else if (posY < 34560
        ) {
            setSize(8);
        } else {
            setSize(8);
        }
    }

    public final void setSize(final int size) {
        // The diameter is stored in fixed point, so it matches the position units used in draw.
        ballSizeX = size << 7;
        ballSizeY = ballSizeX;
        int anim;
        switch (size) {
            case 10:
                anim = 4;
                break;
            case 2:
                anim = 0;
                break;
            case 6:
                anim = 2;
                break;
            case 8:
                anim = 3;
                break;
            default:
            case 4:
                anim = 1;
                break;
        }
        if (sprite[5] != anim) {
            Game.setAnimation(sprite, anim);
        }
    }

    public final void removeFromField() {
        Game.releaseAnim(sprite);
        sprite = null;
        // Units of type 17 give up their animation frames but stay in the unit list.
        if (type != 17) {
            Game.removeUnit(this);
        }
    }

    private void aimPitchByCount() {
        // Each count of balls and strikes maps to one set of four band weights for aimPitchByWeights;
        // counts not listed here leave targetX and ballTargetHeight unchanged.
        if ((Game.balls == 0 && Game.strikes == 0)
                || (Game.balls == 0 && Game.strikes == 1)
                || (Game.balls == 1 && Game.strikes == 1)
                || (Game.balls == 2 && Game.strikes == 1)
                || (Game.balls == 1 && Game.strikes == 0)
        ) {
            aimPitchByWeights(25, 35, 15, 15);
        } else if ((Game.balls == 2 && Game.strikes == 0)
                || (Game.balls == 3 && Game.strikes == 1)
        ) {
            aimPitchByWeights(25, 40, 20, 10);
        } else if ((Game.balls == 3 && Game.strikes == 0)) {
            aimPitchByWeights(30, 40, 20, 5);
        } else if ((Game.balls == 0 && Game.strikes == 2)) {
            aimPitchByWeights(5, 10, 15, 45);
        } else if ((Game.balls == 1 && Game.strikes == 2)) {
            aimPitchByWeights(5, 10, 25, 35);
        } else if ((Game.balls == 2 && Game.strikes == 2)) {
            aimPitchByWeights(10, 20, 35, 25);
        } else if ((Game.balls == 3 && Game.strikes == 2)) {
            aimPitchByWeights(20, 30, 25, 20);
        }
    }

    private void aimPitchByWeights(int centreWeight, int ring1Weight, int ring2Weight, int ring3Weight) {
        // Draws 0 to 99 because Math.abs of a remainder by 100 is always in 0..99; the four
        // weights then pick a band by cumulative ranges, and any roll past their sum falls to the
        // last band.
        int chance = Math.abs(Game.random.nextInt() % 100);
        if (Game.inning > 1) {
            // After the second inning the first two bands shrink and the last two grow by the same
            // delta; for example a level of 188 gives 188 / 47 = 4, shifted right to 2.
            int delta = Game.batter.powerRating / 47 >> 1;
            centreWeight -= delta;
            ring1Weight -= delta;
            ring2Weight += delta;
            ring3Weight += delta;
        }
        if (chance < centreWeight) {
            targetX = 14144 + Math.abs(Game.random.nextInt() % 2432);
            ballTargetHeight = 11456 + Math.abs(Game.random.nextInt() % 6016);
        } else if (chance >= centreWeight && chance < centreWeight + ring1Weight) {
            aimPitchInRing(14144, 27584, 2432, 3328, 4480, 6016);
        } else if (chance >= centreWeight + ring1Weight && chance < centreWeight + ring1Weight + ring2Weight) {
            aimPitchInRing(13120, 26240, 4480, 6016, 6528, 8064);
        } else if (chance >= centreWeight + ring1Weight + ring2Weight && chance < centreWeight + ring1Weight + ring2Weight + ring3Weight) {
            aimPitchInRing(12096, 25216, 6528, 8064, 8704, 10368);
        } else {
            aimPitchInRing(11008, 24064, 8704, 10368, 11776, 13312);
        }
    }

    private void aimPitchInRing(int innerLeft, int innerTop, int innerWidth, int innerHeight, int outerWidth, int outerHeight) {
        // The remainder keeps the sign of nextInt(), so deviationX lies strictly between minus and
        // plus half of outerWidth - innerWidth; a difference under 2 would divide by zero.
        int deviationX = Game.random.nextInt() % ((outerWidth - innerWidth) >> 1);
        targetX = innerLeft + deviationX;
        // Positive deviations are pushed out past the inner rectangle's right edge, so results
        // split into two ranges on either side of the inner rectangle.
        if (deviationX > 0) targetX += innerWidth;
        int deviationY = Game.random.nextInt() % ((outerHeight - innerHeight) >> 1);
        // The Y target is mirrored against 39040, so a larger innerTop yields a smaller ballTargetHeight.
        ballTargetHeight = 39040 - innerTop + deviationY;
        if (deviationY > 0) ballTargetHeight -= innerHeight;
        if (Game.inning == 0) {
            // Only in the first inning, targets that land too far along X or too low in ballTargetHeight
            // are moved to a fixed side, chosen by the side the batter stands on (handedness).
            if ((targetX >= 18512) || (ballTargetHeight <= 6000)) {
                if (Game.batter.handedness != 1) {
                    targetX = 20800 + Math.abs(Game.random.nextInt() % (outerWidth - innerWidth));
                } else {
                    targetX = 8768 - Math.abs(Game.random.nextInt() % (outerWidth - innerWidth));
                }
            }
        }
    }

   private void standFacing() {
      int offset = 0;
      if (this.isBallCarrier) {
         offset = 8;
      }

      int anim;
      switch(this.mode) {
      case 1:
         anim = 13;
         break;
      case 2:
         anim = 12;
         break;
      case 3:
         anim = 11;
         break;
      case 4:
         anim = 14;
         break;
      case 6:
         anim = 10;
         break;
      case 7:
         anim = 15;
         break;
      case 9:
         anim = 9;
         break;
      default:
         anim = 8;
      }

      Game.setAnimation(this.sprite, anim + offset);
   }

   private void faceIncomingBall() {
      byte firstAnim;
      if (height < 1920) {
         firstAnim = 32;
      } else if (height < 3200) {
         firstAnim = 32;
      } else {
         firstAnim = 40;
      }

      // The direction is taken from the ball's reversed velocity, and the animation returned
      // starts at firstAnim; the remainder 1..7 maps onto the keypad-style mode codes, and
      // anything else falls back to 8.
      int anim = animForDirection(-ball.velX, -ball.velY, firstAnim);
      Game.setAnimation(this.sprite, anim);
      switch(anim - firstAnim) {
      case 1:
         this.mode = 9;
         break;
      case 2:
         this.mode = 6;
         break;
      case 3:
         this.mode = 3;
         break;
      case 4:
         this.mode = 2;
         break;
      case 5:
         this.mode = 1;
         break;
      case 6:
         this.mode = 4;
         break;
      case 7:
         this.mode = 7;
         break;
      default:
         this.mode = 8;
      }

      this.state = 5;
   }

   private void tryMove(int moveAnim, int directionKey, int direction, int newVelX, int newVelY) {
      if (!this.isBallCarrier) {
         int tx;
         int ty;
         // Both flag bits 1 and 256 must be set for catchPointX, catchPointY to be chased instead of the
         // ball's position.
         if ((ball.flags & 257) == 257) {
            tx = catchPointX;
            ty = catchPointY;
         } else {
            tx = ball.posX;
            ty = ball.posY;
         }

         boolean matches = false;
         // direction uses the 1-9 keypad layout around the unit: 1, 2 and 3 mean the target lies
         // above, 7, 8 and 9 below, 4 left and 6 right. Value 5 never matches.
         switch(direction) {
         case 1:
            matches = tx < this.posX && ty < this.posY;
            break;
         case 2:
            matches = ty < this.posY;
            break;
         case 3:
            matches = tx > this.posX && ty < this.posY;
            break;
         case 4:
            matches = tx < this.posX;
            break;
         case 5:
         default:
            break;
         case 6:
            matches = tx > this.posX;
            break;
         case 7:
            matches = tx < this.posX && ty > this.posY;
            break;
         case 8:
            matches = ty > this.posY;
            break;
         case 9:
            matches = tx > this.posX && ty > this.posY;
         }

         if (matches) {
            this.mode = direction;
            this.goTo(tx, ty);
            return;
         }
      }

      this.setMove(moveAnim, directionKey, direction, newVelX, newVelY);
   }

   private void setMove(int moveAnim, int directionKey, int direction, int newVelX, int newVelY) {
      if (this.sprite[5] != moveAnim) {
         Game.setAnimation(this.sprite, moveAnim);
      }

      this.mode = direction;
      this.velX = newVelX;
      this.velY = newVelY;
      // Only the ball carrier takes the focus, on a fresh press of directionKey, and when the ball
      // has flag 256 it must also be an outfielder (isOutfielder).
      if (this.isBallCarrier && (Game.keysPressed & directionKey) != 0 && ((ball.flags & 256) == 0 || this.isOutfielder())) {
         Game.focusOn(0, 0, this, false);
      }

   }

   private void putOut(Unit fielder) {
      // A fielder already in state 5 keeps its animation and state; any other is switched to
      // state 3 with flags 16.
      if (fielder.state != 5) {
         fielder.standFacing();
         fielder.flags = 16;
         fielder.state = 3;
      }

      // Every marked slot holding this unit is cleared, not just the first one found.
      for(int i = 0; i < 3; ++i) {
         if (Game.forcedRunners[i] == this.slot) {
            Game.forcedRunners[i] = 0;
         }
      }

      if (runnerCount > 0) {
         --runnerCount;
      }

      Game.addOut(false);
      this.setOut();
   }

   private static int wallDistance(int x, int y) {
      int result;
      if (y < Game.horizonY()) {
         result = Game.depthAbove(x, y);
      } else {
         result = Game.depthBelow(x, y);
      }

      return result;
   }

   private boolean isBlocked() {
      int dist = wallDistance(this.posX, this.posY);
      if (this.type == 0) {
         // For type 0 the unit must be on or behind the wall, and it must either
         // have been inside on its last step or have a non-negative side offset; other types are
         // blocked within 512 of it.
         return dist <= 0 && (wallDistance(this.posX - this.velX, this.posY - this.velY) > 0 || Game.sideOffset(this.posX, this.posY) >= 0);
      } else {
         return dist <= 512;
      }
   }

   private boolean hitsWall() {
      // The limit on height is 3072 above the horizon (the fence) and 1024 below it (the walls).
      int limit = 3072;
      if (this.posY > Game.horizonY()) {
         limit = 1024;
      }

      return height <= limit && this.isBlocked();
   }

   // Moves the unit back along its velocity onto the nearest border segment.
   private void snapToBorder() {
      int[][] border;
      int[][] vectors;
      if (this.posY < Game.horizonY()) {
         border = Game.upperBorder;
         vectors = Game.upperSlopes;
      } else {
         border = Game.lowerBorder;
         vectors = Game.lowerSlopes;
      }

      int segment = Game.findSegment(this.posX, this.posY, border);
      int len = border.length;
      int slope = 0;
      if (this.velX != 0) {
         // The slope is velY/velX in 7-bit fixed point: the division runs at 14 bits of precision
         // in a long, then drops 7; velX 256 and velY 128 give 64, that is 0.5.
         slope = (int)(((long)this.velY << 14) / this.velX >> 7);
      }

      int newX;
      int newY;
      // Segment 0 and segment len mean the position lies beyond the first or last border point, so
      // the code clamps to that end point's x instead of intersecting a line.
      if (segment != 0 && segment != len) {
         int lineSlope = vectors[segment - 1][0];
         int lineOffset = vectors[segment - 1][1];
         if (this.velX == 0) {
            newX = this.posX;
         } else {
            // Intersects the movement line through the current position with the border segment
            // line y = lineSlope*x + lineOffset, both 7-bit fixed point; the long widening keeps
            // the 14-bit shift from overflowing.
            newX = (int)(((long)(lineOffset - this.posY + (int)((long)this.posX * slope >> 7)) << 14) / (slope - lineSlope) >> 7);
         }

         newY = (int)((long)lineSlope * newX >> 7) + lineOffset;
      } else {
         // Off either end of the border, y is carried back along the velocity slope from the
         // current position to the clamped x.
         newX = border[segment == 0 ? 0 : len - 1][0];
         newY = this.posY - (int)((long)(this.posX - newX) * slope >> 7);
      }

      this.posX = newX;
      this.posY = newY;
   }

   public final void loadFielderStats(int position) {
      // Scans the nine lineup entries of the current team; entry indexes playerStats as team*20
      // plus lineup slot, and only the first match is applied.
      for(int i = 0; i < 9; ++i) {
         int entry = Game.fieldingTeam * 20 + Game.lineups[Game.fieldingTeam][i];
         if (Game.userBatting) {
            if (position == Game.playerStats[entry][10]) {
               this.statsRow = entry;
               this.footSpeed = 300 + Game.playerStats[entry][13] * 4;
               // diagonalFootSpeed is footSpeed times 181/256, about footSpeed/sqrt(2); for footSpeed 300 it is 212.
               this.diagonalFootSpeed = this.footSpeed * 181 >> 8;
               this.armStrength = 990 + Game.playerStats[entry][14] * 25;
               break;
            }
         } else if (position == Game.playerCodes[i + 9]) {
            this.statsRow = entry;
            this.footSpeed = 300 + Game.playerStats[entry][13] * 4;
            this.diagonalFootSpeed = this.footSpeed * 181 >> 8;
            this.armStrength = 990 + Game.playerStats[entry][14] * 25;
            break;
         }
      }

   }

   public final void loadBatterStats() {
      if (Game.gameMode == 5) {
         this.statsRow = Game.selectedPlayer;
      } else {
         this.battingOrderSlot = Game.battingOrderPos[Game.battingTeam];
         this.statsRow = Game.battingTeam * 20 + Game.lineups[Game.battingTeam][this.battingOrderSlot];
      }

      this.setRunSpeed(Game.playerStats[this.statsRow][13]);
      this.powerRating = Game.playerStats[this.statsRow][12] * 47;
      this.contactRating = Game.playerStats[this.statsRow][11];
      this.handedness = Game.playerStats[this.statsRow][15];
      this.screenY = Game.playerStats[this.statsRow][16];
      int level;
      // levelBonus is 20, 40 or 60 for levels 18 to 20 and 5, 10 or 15 for levels 15 to 17; a level
      // above 20 keeps growing the same way.
      if ((level = Game.playerStats[this.statsRow][13]) >= 18) {
         this.levelBonus = (3 - (20 - level)) * 20;
      } else if (level >= 15) {
         this.levelBonus = (3 - (17 - level)) * 5;
      } else {
         this.levelBonus = 0;
      }

      Game.statsChanged = false;
   }

   public final void setRunSpeed(int level) {
      this.footSpeed = 300 + level * 4;
   }

   private void copyStats(Unit source) {
      this.powerRating = source.powerRating;
      this.contactRating = source.contactRating;
      this.footSpeed = source.footSpeed;
      this.levelBonus = source.levelBonus;
      this.diagonalFootSpeed = source.diagonalFootSpeed;
      this.armStrength = source.armStrength;
      this.statsRow = source.statsRow;
      this.battingOrderSlot = source.battingOrderSlot;
      this.handedness = source.handedness;
      this.screenY = source.screenY;
   }

   private void fieldBall() {
      Game.actionPending = false;
      holderOnBaseTicks = 0;
      Game.delayCounter = 0;
      Game.clearInput();
      boolean wasControlled = this.userControlled;
      if (!Game.userBatting) {
         throwCharge = 64;
         Game.clearDesignatedFielder();
         this.userControlled = true;
         int base;
         if ((base = this.baseStoodOn()) != 0 && base != 5) {
            this.energy = 2;
         }

         if ((this.flags & 256) != 0) {
            Game.coverBases(false, this.type);
         }
      }

      // This runs after the branch above whether or not the user is batting.
      Game.activeUnit.sprite[13] = 2;
      ball.setSize(4);
      if (!Game.demoMode) {
         if (Game.userBatting && (ball.flags & 256) != 0) {
            Game.focusOn(0, 0, this, true);
         } else {
            Game.lastUnit = this;
         }
      }

      // Clears flag bit 256 on the ball, after the check above has read it.
      ball.flags &= -257;
      // The base is read again here because the branch above may not have run.
      int base = this.baseStoodOn();
      if ((this.flags & 4096) == 0) {
         if (base > 0 && base < 4) {
            for(int i = 10; i < 14; ++i) {
               Unit runner;
               if ((runner = Game.units[i]) != null) {
                  // Game.forcedRunners is indexed by base - 1, so only bases 1 to 3 reach this loop; it
                  // stops at the first runner bound to this base.
                  if (Game.forcedRunners[base - 1] == runner.slot) {
                     runner.putOut(this);
                     break;
                  }

                  if (base == runner.baseReached() && Game.gameState != 54 && Game.gameState != 55) {
                     Game.announce(2);
                  }
               }
            }
         }

         if (wasControlled && this.energy != 1) {
            this.energy = 2;
         }

         this.faceIncomingBall();
      }

      lastThrowerIndex = -1;
      Game.units[this.type].isBallCarrier = true;
      // Math.abs is taken of the remainder, so heading is always 0..5.
      this.heading = Math.abs(Game.random.nextInt() % 6);
      if (!Game.demoMode) {
         Game.touchCount = 0;
      }

      ball.active = false;
      ball.dirty = false;
      if ((ball.flags & 1) != 0) {
         ball.flags = 2;
         Game.flyCaught();
      } else {
         ball.flags = 4;
         ball.posX = this.posX;
         ball.posY = this.posY;
      }

      // When the unit is not an outfielder, only the first of units 4 and 6 with any low flag bits
      // set is reset to state 3.
      if (!this.isOutfielder()) {
         if ((Game.units[4].flags & 15) != 0) {
            Game.units[4].flags = 16;
            Game.units[4].state = 3;
         } else if ((Game.units[6].flags & 15) != 0) {
            Game.units[6].flags = 16;
            Game.units[6].state = 3;
         }
      }

   }

   final void placeOnBase(int base) {
      this.lastBase = base;
      this.baseHeadedFor = base + 1;
      switch(base) {
      default:
         this.posX = 135424;
         this.posY = 60288;
         this.heading = 128;
         break;
      case 2:
         this.posX = 100864;
         this.posY = 48768;
         this.heading = 256;
         break;
      case 3:
         this.posX = 66304;
         this.posY = 60288;
         this.heading = 384;
      }

   }

   /**
    * Integer square root by the bit-pair method: the trial bit starts at 4^14 and moves down two
    * bits a step, so result is floor(sqrt(value)) for any non-negative int; for example, value 100
    * gives 10.
    */
   public static int integerSqrt(int value) {
      int result = 0;

      for(int bit = 268435456; bit != 0; bit >>= 2) {
         int candidate = result + bit;
         result >>= 1;
         if (candidate <= value) {
            value -= candidate;
            result += bit;
         }
      }

      return result;
   }

   public final int distanceTo(int x, int y) {
      return integerSqrt(squaredDistance(this.posX, this.posY, x, y));
   }

   // The vertical difference is weighted three times the horizontal one.
   private static int squaredDistance(int x1, int y1, int x2, int y2) {
      // Coordinates are shifted down by 7 bits before squaring, so the deltas are whole units of
      // 128; with a vertical weight of 3, a drop of 128 units in y contributes 9 and a shift of
      // 128 in x contributes 1.
      x1 = x1 >> 7;
      y1 = y1 >> 7;
      x2 = x2 >> 7;
      y2 = y2 >> 7;
      x1 = x1 - x2;
      y1 = (y1 - y2) * 3;
      return x1 * x1 + y1 * y1;
   }

   public final void reset() {
      swingKeyLatch = 0;
      Game.setAnimation(this.sprite, 1);
   }

   public final void setOut() {
      // The last velocity is kept in heading and team before the state switches to 8.
      this.heading = this.velX;
      this.team = this.velY;
      this.speedRamp = 5;
      this.flags = 8192;
      this.state = 8;
   }

   public final void startWalkOff() {
      this.targetX = 81024;
      this.targetY = 86144;
      if (Game.userBatting) {
         this.targetX = 120704;
      }

      this.headForTarget(260);
      if (this.posX < this.targetX) {
         Game.setAnimation(this.sprite, 0);
      } else {
         Game.setAnimation(this.sprite, 2);
      }

      this.flags = 8192;
      this.state = 7;
      this.baseHeadedFor = 0;
      this.heading = 0;
   }

   private void jumpForBall() {
      this.velX = 0;
      this.velY = 0;
      int anim = 48;
      int dx = ball.posX - this.posX;
      int dy = ball.posY - this.posY;
      if (dy > 0) {
         if (dx != 0) {
            // The ratio is |dy/dx| in 7-bit fixed point, so 64 means 0.5 and 256 means 2. A steep
            // angle keeps anim 48, a middle angle uses 49 or 50 by side, and a shallow one leaves
            // energy as it was.
            int ratio = Math.abs((dy << 7) / dx);
            if (dx > 0) {
               if (ratio > 256) {
                  this.energy = 3;
               } else if (ratio > 64) {
                  anim = 49;
                  this.energy = 3;
               }
            } else if (ratio > 256) {
               this.energy = 3;
            } else if (ratio > 64) {
               anim = 50;
               this.energy = 3;
            }
         } else {
            this.energy = 3;
         }
      }

      // This also fires when energy was already 3 on entry, even if dy is not positive.
      if (this.energy == 3) {
         this.flags |= 16384;
         Game.setAnimation(this.sprite, anim);
         Game.restartAnimation(this.sprite);
      }

   }

   private boolean faceArrivingRunner(int base) {
      boolean matched = false;
      if (base > 0) {
         Unit runner;
         if ((runner = Game.runnerHeadingNearest(this.posX, this.posY)) != null && runner.baseHeadedFor == base && runner.duration < 10 && runner.duration > 0) {
            matched = true;
            int anim = animForDirection(-runner.velX, -runner.velY, 32);
            if (this.sprite[5] != anim) {
               Game.setAnimation(this.sprite, anim);
            }
         } else {
            // Without a runner arriving, only animations 32..39 are shifted down by 8 to
            // 24..31; any other animation returns false at once.
            if (this.sprite[5] < 32 || this.sprite[5] > 39) {
               return false;
            }

            Game.setAnimation(this.sprite, this.sprite[5] - 8);
         }
      }

      return matched;
   }

   private void startDive(int straightSpeed, int diagonalSpeed) {
      // Clears flag bits 1024 and 524288 and sets 4096 before the dash starts.
      this.flags &= -1025;
      this.flags &= -524289;
      this.flags |= 4096;
      if (Game.fieldingTeam == 0) {
         int anim;
         switch(this.mode) {
         case 1:
            anim = 56;
            this.velX = -(diagonalSpeed << 1);
            this.velY = -(diagonalSpeed << 1);
            break;
         case 2:
            anim = 55;
            this.velX = 0;
            this.velY = -(straightSpeed << 1);
            break;
         case 3:
            anim = 54;
            this.velX = diagonalSpeed << 1;
            this.velY = -(diagonalSpeed << 1);
            break;
         case 4:
            anim = 57;
            this.velX = -(straightSpeed << 1);
            this.velY = 0;
            break;
         case 5:
         default:
            // For mode 5 the horizontal side comes from the sign of the cross product of
            // ballDirection with the offset from the ball; velY is left unchanged.
            int[] offset = new int[]{this.posX - ball.posX, this.posY - ball.posY};
            if (Game.crossProduct(ballDirection, offset) < 0) {
               anim = 57;
               this.velX = -(straightSpeed << 1);
            } else {
               anim = 53;
               this.velX = straightSpeed << 1;
            }
            break;
         case 6:
            anim = 53;
            this.velX = straightSpeed << 1;
            this.velY = 0;
            break;
         case 7:
            anim = 58;
            this.velX = -(diagonalSpeed << 1);
            this.velY = diagonalSpeed << 1;
            break;
         case 8:
            anim = 51;
            this.velX = 0;
            this.velY = straightSpeed << 1;
            break;
         case 9:
            anim = 52;
            this.velX = diagonalSpeed << 1;
            this.velY = diagonalSpeed << 1;
         }

         Game.setAnimation(this.sprite, anim, true);
         Game.restartAnimation(this.sprite);
      } else {
         // The non-zero team takes its dash animation from the current velocity, starting at 51,
         // and keeps the speeds it already had.
         Game.setAnimation(this.sprite, animForDirection(this.velX, this.velY, 51), true);
         Game.restartAnimation(this.sprite);
      }

      this.energy = 3;
   }

   private boolean canThrowTo(int mask, int base, int currentBase) {
      // Needs a key in the mask, a base other than the one stood on, and an animation index below
      // 59 unless keyChosenBase already holds this base.
      return ((Game.keysPressed | Game.keysHeld) & mask) != 0 && currentBase != base && (this.sprite[5] < 59 || keyChosenBase == base);
   }

   final void placeAt(int x, int y, int side) {
      this.posX = x;
      this.posY = y;
      this.placeByIndex(side);
   }

   final void placeDefault() {
      this.placeByIndex(this.sideIndex());
   }

   private void placeByIndex(int side) {
      int destX = side == 0 ? 122240 : 79488;
      int destY = 85888;
      // This sets the goal before deferGoTo runs, and the start position is not overwritten,
      // unlike placeAtSide.
      this.goTo(side == 0 ? 120704 : 81024, 81024);
      this.deferGoTo(destX, destY);
   }

   final void placeWithSide(int x, int y) {
      this.placeAtSide(x, y, this.sideIndex());
   }

   final void placeAtSide(int x, int y, int side) {
      int startX = side == 0 ? 122240 : 79488;
      int startY = 85888;
      int goalX = side == 0 ? 120704 : 81024;
      int goalY = 81024;
      this.posX = startX;
      this.posY = startY;
      this.goTo(goalX, goalY);
      this.deferGoTo(x, y);
   }

   private int sideIndex() {
      // Types 1..9 follow fieldingTeam; every other type follows battingTeam.
      switch(this.type) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
         if (Game.fieldingTeam == 0) {
            return 0;
         }

         return 1;
      default:
         if (Game.battingTeam == 0) {
            return 0;
         }

         return 1;
      }
   }

   private static void updateMessage() {
      // With swingWindowStart equal to swingWindowEnd, or cameraTargetY at or below swingWindowStart - 2, text 159
      // is chosen; otherwise text 161 needs cameraTargetY at least swingWindowEnd + 2, and failing
      // that the message is null.
      if (cameraTargetY > swingWindowStart - 2 && swingWindowStart != swingWindowEnd) {
         if (cameraTargetY >= swingWindowEnd + 2) {
            statusText = Game.getText(161);
         } else {
            statusText = null;
         }
      } else {
         statusText = Game.getText(159);
      }

   }

}
