public final class Unit
  implements Drawable, Tickable
{
  int type, posX, posY;
  static int height;
  int velX, velY;
  static int velZ;
  int targetX, targetY;
  static int counterL;
  int lifetime, lastCode;
  static int targetX2, targetY2, anchorX, anchorY, altitude2, lastTickTime, animationScale, phase;
  static int bonusB, bonusC, bonusD, counterA, counterI, counterK;
  int cursorX, distance, duration, state, flags, comboCount, comboSub, hitState, aiType, angle;
  boolean active, active2;
  int[] animFrames;
  static int targetIndex = -1;
  static int baseSpeed, animationStep, angle2, distance2, bias, comboLen;
  static boolean hunting, facingRight;
  static Unit leader;
  static int[] aimVector = new int[2];
  int aiTimer, agility, armor, animIndex, facing;
  public static int attackCount;
  static int debugCursor;

  private void applyInput(boolean paramBoolean, int paramInt)
  {
    Game.statistics[Game.player.animIndex][19]++;
    Game.player.active = false;
    flags = 257;
    hunting = false;
    if (!Game.attackMode) {
      // clear bits 3 and 4 in the flags of units 10..13
      for (int u = 10; u < 14; u++) {
        if (Game.units[u] != null) {
          Game.units[u].flags &= ~0x18;
        }
      }
    }
    int tmp = Math.abs(Game.random.nextInt() % 100);
    int i = 1300;
    int timer = Game.player.aiTimer;
    int j = 1300 + timer;
    if (paramBoolean) {
      i = 406;
      j = 781;
      distance2 = Game.random.nextInt() % 7;
      angle2 = Game.random.nextInt() % 128;
    }
    else if (Game.mode == 5) {
      switch (paramInt) {
      case 1:
        angle2 = 14 + Math.abs(Game.random.nextInt() % 113); break;
      case 2:
        angle2 = -56 + Math.abs(Game.random.nextInt() % 85); break;
      case 3:
        angle2 = -14 - Math.abs(Game.random.nextInt() % 113);
      }
    }
    else {
      int m = 10;
      if (Game.player.facing == Game.goalSide) {
        m = -10;
      }
      int i2 = tmp - 21 + Game.player.agility * 3 - bias + m;
      if (Game.difficulty == 0) {
        if (Game.attackMode) i2 += 15; else
          i2 -= 10;
      } else if (Game.difficulty == 2) {
        if (Game.attackMode) i2 -= 5; else
          i2 += 5;
      } else if (Game.difficulty == 3) {
        if (Game.attackMode) i2 -= 10; else {
          i2 += 10;
        }
      }
      switch (Game.skillBonus) {
      case 1:
        i2 += 20; break;
      case 3:
        i2 += 15; break;
      case 6:
        i2 += 10;
      }
      byte cls = classifyCell(posX, altitude2);
      int k = 94; int l = 0;
      if (Game.player.aiType == 4) {
        k -= 10;
        if ((cls == 3) || (cls == 6) || (cls == 9))
          i2 = 0;
        else {
          l = Game.player.facing == 0 ? 1 : 2;
        }
      }
      else if (Game.player.aiType == 6) {
        k -= 10;
        if ((cls == 1) || (cls == 4) || (cls == 7))
          i2 = 0;
        else {
          l = Game.player.facing == 0 ? 2 : 1;
        }
      }
      if (tmp < k) {
        int n = Math.abs(Game.random.nextInt() % 3);
        if ((l == 1) || ((l == 0) && (n == 0))) {
          angle2 = -28 - Math.abs(Game.random.nextInt() % 85); j -= 20;
        }
        else if ((l == 2) || ((l == 0) && (n == 1))) {
          angle2 = 28 + Math.abs(Game.random.nextInt() % 85); j -= 30;
        }
        else {
          angle2 = -14 + Math.abs(Game.random.nextInt() % 113); j += 70;
        }
        distance2 = 0;
        int i7;
        switch (Game.player.aiType) {
        case 5:
        case 4:
        case 6:
          if (i2 < 20) {
            i7 = Math.abs(Game.random.nextInt() % 3);
            if (i7 > 1) {
              distance2 = 99 + Math.abs(Game.random.nextInt() % 21); j = 1500;
            }
            else if (i7 > 0) {
              distance2 = -7 - Math.abs(Game.random.nextInt() % 14); i = 1450; j = 1500;
            }
            else {
              distance2 = 21 + Math.abs(Game.random.nextInt() % 14); i = 1000; j -= 700;
            }
          }
          else if (i2 < 25) {
            distance2 = 56 + Math.abs(Game.random.nextInt() % 14); j -= 550;
          }
          else if (i2 < 30) {
            distance2 = 28 + Math.abs(Game.random.nextInt() % 14); i = 1300; j = 1500;
          }
          else if (i2 < 35) {
            distance2 = 28 + Math.abs(Game.random.nextInt() % 21); j = 1250;
          }
          else if (i2 < 55) {
            i = 1525; j += 300; distance2 = -42 - Math.abs(Game.random.nextInt() % 14);
          }
          else if (i2 < 63) {
            i = 1580; j = 1630 + (Game.player.aiTimer << 3) / 47; distance2 = 71 + Math.abs(Game.random.nextInt() % 28);
          }
          else if (i2 < 90) {
            i = 2025; j += 900;
            i7 = Math.abs(Game.random.nextInt());
            distance2 = -14 - i7 % 21;
            if (Game.player.aiType == 4) {
              if ((i7 & 0x1) == 0) {
                angle2 = -14 - Math.abs(Game.random.nextInt() % 7); break;
              }
              angle2 = -71 + Math.abs(Game.random.nextInt() % 35);
            }
            else if (Game.player.aiType == 6) {
              if ((i7 & 0x1) == 0) {
                angle2 = 14 + Math.abs(Game.random.nextInt() % 7); break;
              }
              angle2 = 71 + Math.abs(Game.random.nextInt() % 35);
            }
          }
          else if (i2 < 110) {
            i = 1600; j += 500; distance2 = 14 + Math.abs(Game.random.nextInt() % 28);
          }
          else {
            i = 1620; j = 1680 + (Game.player.aiTimer << 3) / 47; distance2 = 71 + Math.abs(Game.random.nextInt() % 14);
          }
          break;
        case 2:
          if (cls > 6) {
            distance2 = -7 - Math.abs(Game.random.nextInt() % 14); i = 1450;
          }
          else if (i2 < 20) {
            distance2 = 99 + Math.abs(Game.random.nextInt() % 21);
          }
          else if (i2 < 40)
          {
            distance2 = 56 + Math.abs(Game.random.nextInt() % 14); j -= 550;
          }
          else if (i2 < 65) {
            j -= 150; distance2 = 71 + Math.abs(Game.random.nextInt() % 28);
          }
          else {
            distance2 = 71 + Math.abs(Game.random.nextInt() % 14); i = 1690; j = 1725 + (Game.player.aiTimer << 3) / 47;
          }
          break;
        case 8:
          if (cls < 4) {
            distance2 = 99 + Math.abs(Game.random.nextInt() % 28); j -= 500;
          }
          else if (i2 < 20) {
            distance2 = -7 - Math.abs(Game.random.nextInt() % 14); i = 1450; j = 1500;
          }
          else if (i2 < 60) {
            i = 1525; j += 300; distance2 = -42 - Math.abs(Game.random.nextInt() % 14);
          }
          else {
            i = 2025; j += 900; distance2 = -14 - Math.abs(Game.random.nextInt()) % 21;
          }
        }
      }
      else {
        distance2 = Math.abs(Game.random.nextInt() % 85);
        if (paramInt == 3) {
          angle2 = -113 - Math.abs(Game.random.nextInt() % 35);
        } else if (paramInt == 2) {
          distance2 = 128 + Math.abs(Game.random.nextInt() % 28); angle2 = -92 + Math.abs(Game.random.nextInt() % 56);
        }
        else {
          angle2 = 99 + Math.abs(Game.random.nextInt() % 35);
        }
      }
    }
    // The later branches never run: any angle2 beyond ±43 or ±71 is already beyond ±30, so the
    // first test takes it and adds 80; only |angle2| <= 30 adds 200.
    if ((angle2 > 30) || (angle2 < -30)) i += 80; else if ((angle2 > 43) || (angle2 < -43)) i += 150; else if ((angle2 > 71) || (angle2 < -71)) i += 150; else
      i += 200;
    Game.onShot();
    angle = i;
    if (j != i) {
      // Spreads angle uniformly over [i, j) when j > i; the guard avoids a modulo by zero when
      // both bounds are equal.
      angle += Math.abs(Game.random.nextInt() % (j - i));
    }
    // comboLen scales angle in 1/128 steps, e.g. angle 1400 with comboLen 16 gains 1400*16>>7 =
    // 175.
    angle += (angle * comboLen >> 7);
    if ((Game.attackMode) && (phase >= 15)) {
      if (Game.difficulty == 0) angle += (angle * 15 >> 7); else if (Game.difficulty == 1) angle += (angle * 12 >> 7); else if (Game.difficulty == 2) angle += (angle * 8 >> 7); else
        angle += (angle * 6 >> 7);
    }
    int j1 = 0;
    if (Game.mode == 5) {
      if (phase >= 15) {
        Game.successChance += 10;
      }
      if (Math.abs(Game.random.nextInt() % 100) < Game.successChance) {
        j1 = 1;
        Game.markSuccess();
        distance2 = 35 + Math.abs(Game.random.nextInt() % 28);
        if (distance2 > 45) {
          timer -= 200;
        }
        else timer += 50; 
      }
      else {
        Game.markFailure();
        distance2 = Math.abs(Game.random.nextInt() % 128);
      }
      // Keeps the modulo divisor at least 1: timer values 0 or 1 would give timer>>1 == 0 and a
      // division by zero.
      if (timer >> 1 == 0) timer = 2;
      angle = i + Math.abs(Game.random.nextInt() % (timer >> 1));
    }
    // On replay the stored shot replaces the random one, and it is stored again below, so a replay
    // reproduces the same values every time.
    if (Game.replaying) {
      angle = Game.storedAngle;
      distance2 = Game.storedDistance;
      angle2 = Game.storedAngle2;
    }
    Game.storedAngle = angle;
    Game.storedDistance = distance2;
    Game.storedAngle2 = angle2;
    // simulate the flight from the fixed start point, then restore the position
    int i1 = posX;
    int i8 = posY;
    int i9 = height;
    posX = 100864;
    posY = 72064;
    height = 1920;
    int i10 = updateVelocity(angle);
    simulateFlight();
    if (Game.mode == 5) {
      int i11;
      if (((i11 = Game.cellAt(targetX, targetY)) == 127) && (j1 != 0)) {
        if (distance2 < 10) {
          distance2 = 10 + Game.random.nextInt() % 30;
        }
        // Raises angle in steps of 100 until the landing point's vertical offset drops below
        // -3000; this loop ends only if that offset keeps decreasing as angle grows.
        while (Game.verticalOffset(anchorX, anchorY) >= -3000) {
          angle += 100;
          updateVelocity(angle);
          simulateFlight();
        }
        angle += 50 + Game.random.nextInt() % 100;
        i10 = updateVelocity(angle);
        simulateFlight();
      }
      else if ((i11 == 0) && (j1 == 0)) {
        // Lowers angle in steps of 50 until the horizontal offset exceeds 512.
        while (Game.horizontalOffset(anchorX, anchorY) <= 512) {
          angle -= 50;
          updateVelocity(angle);
          simulateFlight();
        }
        angle -= 50 + Game.random.nextInt() % 50;
        i10 = updateVelocity(angle);
        simulateFlight();
      }
    }
    posX = i1;
    posY = i8;
    height = i9;
    // Perpendicular of (velX, velY): (x, y) becomes (y, -x), used by createUnit as the aim
    // direction.
    aimVector[0] = velY; aimVector[1] = (-velX);
    Game.normalizeVector(aimVector);
    Game.activeUnit = this;
    facingRight = angle2 > 0;
    if ((angle2 < 32) && (angle2 > -32)) {
      Game.focusX = 15360;
      Game.focusY = 34176;
    }
    else if (angle2 > 0) {
      if (angle2 < 96) {
        Game.focusX = 5120;
        Game.focusY = 34176;
      }
      else
      {
        Game.focusX = 5120;
        Game.focusY = 20480;
      } 
    } else if (angle2 > -96) {
      Game.focusX = 25600;
      Game.focusY = 34176;
    }
    else {
      Game.focusX = 25600;
      Game.focusY = 20480;
    }
    if (Game.attackMode) Game.focusY = 34176;

    targetIndex = -1;
    bonusB = velX; bonusC = velY; bonusD = velZ;
    int i2 = angle2;
    // Outside attack mode the direction is turned by 60 units away from the player's facing before
    // the velocity is recomputed.
    if (!Game.attackMode) i2 += (Game.player.facing == 0 ? -60 : 60);
    velX = (scale(i2) * i10 >> 16); velY = (-(computeSlope(i2) * i10 >> 16));
    if (!Game.attackMode) { velX = (-velX); velY = (-velY); }
    // distance2 at or above 128 mirrors the horizontal component, matching the same rule in
    // updateVelocity.
    if (distance2 >= 128) velX = (-velX);
  }

  private int updateVelocity(int paramInt)
  {
    // Fixed-point with a 16-bit fraction: the horizontal part of the launch is
    // computeSlope(distance2)*power >> 16; velZ uses scale(distance2).
    int i = computeSlope(distance2) * paramInt >> 16;
    velX = (((scale(angle2) * i >> 16 << 7) / Physics.scaleX * (Physics.speedFactor + Physics.speedBonus) >> 7));
    velY = (((-(computeSlope(angle2) * i >> 16) << 7) / Physics.scaleY * (Physics.speedFactor + Physics.speedBonus) >> 7));
    velZ = (((scale(distance2) * paramInt >> 16) * (Physics.speedFactor + Physics.speedBonus) >> 7));
    // A distance2 of 128 or more mirrors velX, so that range flips the shot horizontally.
    if (distance2 >= 128) velX = (-velX);
    return i;
  }

  public final boolean isAirborne()
  {
    // Airborne here means the frame position in animFrames[2..3] lies inside the 240x320 area
    // widened by a 30 margin.
    return canStep(30);
  }

  private boolean canStep(int paramInt)
  {
    int i = 0;
    // Only type 0 uses no margin; every other type may be up to paramInt outside the area.
    if (type != 0) i = paramInt;
    return (animFrames[2] >= -i) && (animFrames[2] <= 240 + i) && (animFrames[3] >= -i) && (animFrames[3] <= 320 + i);
  }

  /**
   * Steps the current velocity under gravity until the unit can enter a cell (outside mode 5) or
   * drops below height 0, then restores velocity and position; only targetX/targetY,
   * targetX2/targetY2, anchorX/anchorY, duration and distance keep results.
   */
  private void simulateFlight()
  {
    int i = velX; int j = velY; int k = velZ; int m = posX; int n = posY; int i1 = height;
    Game.startX = (posX >> 7); Game.startY = (posY >> 7);
    int i2 = 0; duration = 0;
    while (true) { duration += 1;
      velZ += (Physics.gravity * Physics.speedFactor >> 7);
      posX += velX;
      posY += velY;
      height += velZ;
      if ((Game.mode != 5) && (canEnter())) {
        resetHitbox();
        anchorX = posX;
        anchorY = posY;
		break;
      } else {
		if (height < 0) {
			anchorX = posX;
			anchorY = posY;
			break;
		} else {
        // remember the first point where the descent goes below 2560
        if ((velZ < 0) && (height <= 2560) && (i2 == 0)) {
          i2 = duration;
          targetX2 = posX;
          targetY2 = posY;
        }
    }}}
    // When the descent never crossed 2560 before stopping, the end point stands in as the second
    // target.
    if (i2 == 0) {
      targetX2 = anchorX;
      targetY2 = anchorY;
    }
    targetX = posX;
    targetY = posY;
    velX = i; velY = j; velZ = k; posX = m; posY = n; height = i1;
    // Distance is measured in whole cells (>>7), e.g. a 1280 by 1280 offset gives 10 and 10, so
    // integerSqrt(200) is 14.
    int i3 = (targetX >> 7) - (posX >> 7); int i4 = (targetY >> 7) - (posY >> 7);
    distance = integerSqrt(i3 * i3 + i4 * i4);
  }

  public static int getPowerA()
  {
    // powerTable holds pairs per difficulty: attack mode uses entries 0..7, otherwise 8..15;
    // getPowerB reads the second of the pair.
    return Game.powerTable[((Game.attackMode ? 0 : 8) + (Game.difficulty << 1))];
  }

  public static int getPowerB() {
    return Game.powerTable[((Game.attackMode ? 0 : 8) + (Game.difficulty << 1) + 1)];
  }

  private int getSelectedPower() {
    if (type <= 6) {
      return getPowerA();
    }
    return getPowerB();
  }

  public final void selectTarget()
  {
    if (!Game.attackMode) {
      Game.targetType = 0; Game.resetTargets(); Game.timers[13] = 10;

      Unit localAA = createUnit(1, 6);
      if (localAA.canReach()) { Game.targetType = localAA.type;
      } else if ((anchorX > Game.getLimitX()) && ((anchorX < 0) || (anchorX >= 1575) || (anchorY >= 705) || (Game.cellAt(anchorX, anchorX) == 1))) { localAA = this;
        Game.activeUnit = this; Game.selfTarget = true;
      } else {
        // distance is in cells, so the shift compares it against 31122 in position units: above
        // about 243 cells the nearest unit of 7..9 is chosen.
        if ((distance << 7) > 31122)
          localAA = Game.nearestUnit(targetX2, targetY2, 7, 9);
        else
          localAA = createUnit(7, 9);
        Game.sendUnit(targetX2 - localAA.posX, targetY2 - localAA.posY, localAA, false);
      }
      if ((localAA.type != 0) && (Game.controlMode == 0)) {
        localAA.active2 = true; localAA.hitState = 1;
      }
    }
  }
  private boolean canReach() {
    // The checks run in order: a long shot (distance2 over 28) with the leader at 476 or more
    // fails before the second test; exactly 476 with distance2 <= 28 succeeds.
    if ((distance2 > 28) && (leader.distance >= 476)) return false;
    if ((leader.distance <= 476)) return true;
    intercept();
    state = 0; flags = 16;
    int i = 5;
    if (leader.velY != 0)
      i += Math.abs((72064 - targetY) / leader.velY);
    if (i < duration) return false;
    return true;
  }

  private static Unit createUnit(int paramInt1, int paramInt2)
  {
    // Picks the unit in [paramInt1, paramInt2], skipping index 2, whose offset from the leader has
    // the smallest cross product with aimVector, i.e. lies closest to the aim line; returns null
    // if the range is empty.
    int i = 2147483647; Unit localAA = null;
    int[] arrayOfInt = new int[2];
    for (int j = paramInt1; j <= paramInt2; j++) {
      if (j == 2) continue;
      Unit localU = Game.units[j];
      // Game.units[j] must be non-null for every index in the range, or this throws.
      arrayOfInt[0] = (localU.posX - leader.posX);
      arrayOfInt[1] = (localU.posY - leader.posY);
      int k;
      if ((k = Math.abs(Game.crossProduct(aimVector, arrayOfInt))) < i) {
        i = k; localAA = localU;
      }
    }
    return localAA;
  }

  private void setJumpHeight(int paramInt)
  {
    // Held in a long so that the later << 16 does not overflow int.
    long l = paramInt;
    switch (type)
    {
    case 0:
      if (state == 14) l = paramInt * Physics.speedType0Special >> 7;
      else if (!Game.attackMode)
        l = paramInt * Physics.speedType0 >> 7;
      else l = paramInt * Physics.speedType0Alt >> 7;
      break;
    case 3:
    case 5:
      l = paramInt * Physics.speedType3 >> 7;
      break;
    case 4:
    case 6:
      l = paramInt * Physics.speedType4 >> 7;
      break;
    case 1:
    case 2:
      l = paramInt * Physics.speedType1 >> 7;
      break;
    case 7:
    case 8:
    case 9:
      l = paramInt * Physics.speedType7 >> 7;
      break;
    case 10:
    case 11:
    case 12:
    case 13:
      l = paramInt * Physics.speedType10 >> 7;
      if ((flags & 0x8) != 0) l = l * Physics.flaggedSpeedFactor >> 7; 
    }
    int i = (targetX >> 7) - (posX >> 7); int j = (targetY >> 7) - (posY >> 7);
    // The vertical offset weighs 150/128 and the horizontal only 64/128 before the length is
    // taken, so the distance is not isotropic.
    i = i * 64 >> 7;
    j = j * 150 >> 7;
    distance = integerSqrt(i * i + j * j);

    // A zero speed becomes 1 so the division for duration cannot fail.
    if (l == 0L) l = 1L;
    if (distance == 0) {
      velX = 0; velY = 0; duration = 0;
      return;
    }

    // distance goes to position units for the division and back to cells afterwards, so the field
    // ends in cells.
    distance <<= 7;
    int k = (int)((l << 16) / distance);
    velX = (k * (targetX - posX) >> 16);
    velY = (k * (targetY - posY) >> 16);
    duration = (int)(distance / l);
    distance >>= 7;
  }

  private static int computeScale(int paramInt)
  {
    // paramInt must be nonzero and small enough that paramInt*5280 stays inside int; l must also
    // be nonzero for the divisions below.
    long l = 552960000L / (paramInt * 5280);
    if (Game.difficulty == 1) return (int)(725120L / l);
    return (int)(13184 * (Game.difficulty >= 2 ? 55 : 55) / l);
  }

  /**
   * Index 0 and negative indexes always report no overlap.
   */
  private boolean overlaps(int paramInt)
  {
    if (paramInt > 0) {
      int[] arrayOfInt1 = new int[4];
      int[] arrayOfInt2 = new int[4];
      arrayOfInt1[0] = (posX - 1024);
      arrayOfInt1[1] = (posY - 1024);
      arrayOfInt1[2] = (posX + 1024);
      arrayOfInt1[3] = (posY + 1024);
      arrayOfInt2[0] = (Game.units[paramInt].posX - 1024);
      arrayOfInt2[1] = (Game.units[paramInt].posY - 1024);
      arrayOfInt2[2] = (Game.units[paramInt].posX + 1024);
      arrayOfInt2[3] = (Game.units[paramInt].posY + 1024);
      // Two squares of half-size 1024 overlap unless one lies fully to a side of the other;
      // touching edges still count as overlap.
      if ((arrayOfInt1[0] > arrayOfInt2[2]) || (arrayOfInt1[2] < arrayOfInt2[0]) || (arrayOfInt1[1] > arrayOfInt2[3]) || (arrayOfInt1[3] < arrayOfInt2[1]))
        return false;
    }
    else
    {
      return false;
    }
    return true;
  }

  public final int getBonusLevel() {
    if ((comboCount == 4) && (comboSub == 1)) return 1;
    if (comboCount == 1) {
      if ((Game.stage == 7) && (comboSub == 2)) return 2;
      if (Game.countSupport(this) > 0) return 2;
    }
    if ((comboCount == 2) && (Game.countSupport(this) > 1)) return 3;
    if ((comboCount == 3) && (Game.countSupport(this) > 2)) return 4;
    return 0;
  }

  public final int getSpeed() {
    // Each zone is an open box 1280 units (10 cells) wide except the second, 5120 wide; the first
    // match wins.
    if ((posX < 136064) && (posX > 134784) && (posY < 60928) && (posY > 59648)) return 1;
    if ((posX < 103424) && (posX > 98304) && (posY < 49408) && (posY > 48128)) return 2;
    if ((posX < 66944) && (posX > 65664) && (posY < 60928) && (posY > 59648)) return 3;
    if ((posX < 101504) && (posX > 100224) && (posY < 72704) && (posY > 71424)) return 4;
    if ((posX < 101504) && (posX > 100224) && (posY < 60544) && (posY > 59264)) return 5;
    return 0;
  }

  public final int getDirection() {
    if (angle == 128) return 1;
    if (angle == 256) return 2;
    if (angle == 384) return 3;
    if (angle == 512) return 4;
    return 0;
  }

  private boolean canAttack() {
    if ((type >= 7) && (type <= 9)) return true;
    return false;
  }

  private static boolean isInsideRect(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    // Bounds are inclusive on all four edges: x in [paramInt3, paramInt3+paramInt5], y in
    // [paramInt4, paramInt4+paramInt6].
    if ((paramInt2 >= paramInt4) && (paramInt2 <= paramInt4 + paramInt6) && (paramInt1 >= paramInt3) && (paramInt1 <= paramInt3 + paramInt5))
      return true;
    return false;
  }

  public final boolean isInPlayArea() {
    if (!Game.attackMode)
      return isInsideRect(posX, altitude2, Game.getAreaX(), 23040, 3584, 5120);
    return isInsideRect(posX, altitude2, 12096, 25216, 6528, 8064);
  }
}
