public final class Unit implements Drawable, Tickable {
   int type;
   int slot;
   int posX;
   int posY;
   static int viewScale;
   int velX;
   int velY;
   int targetX;
   int targetY;
   static int lastTick;
   int lifetime;
   int counter;
   static int playerX;
   static int playerY;
   static int spareQ;
   static int spareR;
   static int spareS;
   static short[] samples = new short[20];
   static int tickCounter;
   static int rightBound;
   static int leftBound;
   static int currentX;
   static String message;
   static int lastCode;
   static int lastTrigger;
   int bonus;
   int duration;
   int comboCount;
   int state;
   int flags;
   int baseLevel;
   int comboLevel;
   int hitState;
   int aiType;
   int angle;
   int altitude;
   boolean blocked;
   boolean dirty;
   boolean active;
   boolean active2;
   boolean charged;
   int[] animFrames;
   static int zoneTimer = 0;
   static int lastTarget = -1;
   static int lagTimer;
   static int clockAngle;
   static int bias;
   static int tickTimer;
   static int spawnTimer;
   static int waveCount;
   static int stepCount;
   static int aggression3;
   static int maxCapacity = 64;
   static Unit leader;
   static int[] aimVector = new int[2];
   int aiTimer;
   int agility;
   int delay;
   int bonus2;
   int accelX;
   int jumpPower;
   int animIndex;
   int dodgeY;
   int facing;
   int gainB;
   public static int attackCount;

   private void applyTurnAnimation() {
      int offset = 0;
      if (this.charged) {
         offset = 8;
      }

      int anim;
      switch(this.aiType) {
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

      Game.setAnimation(this.animFrames, anim + offset);
   }

   private void chooseDirection() {
      byte fpCorrection;
      if (viewScale < 1920) {
         fpCorrection = 32;
      } else if (viewScale < 3200) {
         fpCorrection = 32;
      } else {
         fpCorrection = 40;
      }

      // The direction is taken from the leader's reversed velocity, and the animation returned
      // starts at fpCorrection; the remainder 1..7 maps onto the keypad-style aiType codes, and
      // anything else falls back to 8.
      int anim = computeCost(-leader.velX, -leader.velY, (int)fpCorrection);
      Game.setAnimation(this.animFrames, anim);
      switch(anim - fpCorrection) {
      case 1:
         this.aiType = 9;
         break;
      case 2:
         this.aiType = 6;
         break;
      case 3:
         this.aiType = 3;
         break;
      case 4:
         this.aiType = 2;
         break;
      case 5:
         this.aiType = 1;
         break;
      case 6:
         this.aiType = 4;
         break;
      case 7:
         this.aiType = 7;
         break;
      default:
         this.aiType = 8;
      }

      this.state = 5;
   }

   private void tryMove(int moveAnim, int parryFlag, int dat, int newVelX, int newVelY) {
      if (!this.charged) {
         int tx;
         int ty;
         // Both flag bits 1 and 256 must be set for the player position to be chased instead of
         // the leader's.
         if ((leader.flags & 257) == 257) {
            tx = playerX;
            ty = playerY;
         } else {
            tx = leader.posX;
            ty = leader.posY;
         }

         boolean matches = false;
         // dat uses the 1-9 keypad layout around the unit: 1, 2 and 3 mean the target lies above,
         // 7, 8 and 9 below, 4 left and 6 right. Value 5 never matches.
         switch(dat) {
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
            this.aiType = dat;
            this.goTo(tx, ty);
            return;
         }
      }

      this.setMove(moveAnim, parryFlag, dat, newVelX, newVelY);
   }

   private void setMove(int moveAnim, int parryFlag, int dat, int newVelX, int newVelY) {
      if (this.animFrames[5] != moveAnim) {
         Game.setAnimation(this.animFrames, moveAnim);
      }

      this.aiType = dat;
      this.velX = newVelX;
      this.velY = newVelY;
      // Only a charged unit may trigger, it needs the parry key, and when the leader has flag 256
      // it must also be engaged.
      if (this.charged && (Game.keysPressed & parryFlag) != 0 && ((leader.flags & 256) == 0 || this.isEngaged())) {
         Game.triggerAction(0, 0, this, false);
      }

   }

   private void resolveHit(Unit other) {
      // A unit already in state 5 keeps its animation and state; any other unit is switched to
      // state 3 with flags 16.
      if (other.state != 5) {
         other.applyTurnAnimation();
         other.flags = 16;
         other.state = 3;
      }

      // Every marked slot holding this unit is cleared, not just the first one found.
      for(int i = 0; i < 3; ++i) {
         if (Game.markedSlots[i] == this.slot) {
            Game.markedSlots[i] = 0;
         }
      }

      if (lagTimer > 0) {
         --lagTimer;
      }

      Game.updateStatus(false);
      this.clearState();
   }

   private static int computeDistance(int x, int y) {
      int result;
      if (y < Game.horizonY()) {
         result = Game.depthAbove(x, y);
      } else {
         result = Game.depthBelow(x, y);
      }

      return result;
   }

   private boolean isPassable() {
      int dist = computeDistance(this.posX, this.posY);
      if (this.type == 0) {
         // For type 0 the unit must be at or inside the border, and it must either have come from
         // outside on its last step or have a non-negative side offset; other types are allowed up
         // to 512 past it.
         return dist <= 0 && (computeDistance(this.posX - this.velX, this.posY - this.velY) > 0 || Game.sideOffset(this.posX, this.posY) >= 0);
      } else {
         return dist <= 512;
      }
   }

   private boolean isInReach() {
      // The reach limit on viewScale is 3072 above the horizon and 1024 below it.
      int limit = 3072;
      if (this.posY > Game.horizonY()) {
         limit = 1024;
      }

      return viewScale <= limit && this.isPassable();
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

   public final void findAnimEntry(int code) {
      // Scans the nine lineup entries of the current team; entry indexes playerStats as team*20
      // plus lineup slot, and only the first match is applied.
      for(int i = 0; i < 9; ++i) {
         int entry = Game.currentTeam * 20 + Game.lineups[Game.currentTeam][i];
         if (Game.alternateMode) {
            if (code == Game.playerStats[entry][10]) {
               this.animIndex = entry;
               this.delay = 300 + Game.playerStats[entry][13] * 4;
               // accelX is delay times 181/256, about delay/sqrt(2); for delay 300 it is 212.
               this.accelX = this.delay * 181 >> 8;
               this.jumpPower = 990 + Game.playerStats[entry][14] * 25;
               break;
            }
         } else if (code == Game.playerCodes[i + 9]) {
            this.animIndex = entry;
            this.delay = 300 + Game.playerStats[entry][13] * 4;
            this.accelX = this.delay * 181 >> 8;
            this.jumpPower = 990 + Game.playerStats[entry][14] * 25;
            break;
         }
      }

   }

   public final void deactivate() {
      if (Game.gameMode == 5) {
         this.animIndex = Game.selectedPlayer;
      } else {
         this.dodgeY = Game.selectedIndex[Game.otherTeam];
         this.animIndex = Game.otherTeam * 20 + Game.lineups[Game.otherTeam][this.dodgeY];
      }

      this.setLevel(Game.playerStats[this.animIndex][13]);
      this.aiTimer = Game.playerStats[this.animIndex][12] * 47;
      this.agility = Game.playerStats[this.animIndex][11];
      this.facing = Game.playerStats[this.animIndex][15];
      this.gainB = Game.playerStats[this.animIndex][16];
      int level;
      // bonus2 is 20, 40 or 60 for levels 18 to 20 and 5, 10 or 15 for levels 15 to 17; a level
      // above 20 keeps growing the same way.
      if ((level = Game.playerStats[this.animIndex][13]) >= 18) {
         this.bonus2 = (3 - (20 - level)) * 20;
      } else if (level >= 15) {
         this.bonus2 = (3 - (17 - level)) * 5;
      } else {
         this.bonus2 = 0;
      }

      Game.statsChanged = false;
   }

   public final void setLevel(int level) {
      this.delay = 300 + level * 4;
   }

   private void copyStats(Unit source) {
      this.aiTimer = source.aiTimer;
      this.agility = source.agility;
      this.delay = source.delay;
      this.bonus2 = source.bonus2;
      this.accelX = source.accelX;
      this.jumpPower = source.jumpPower;
      this.animIndex = source.animIndex;
      this.dodgeY = source.dodgeY;
      this.facing = source.facing;
      this.gainB = source.gainB;
   }

   private void faceTarget() {
      Game.actionPending = false;
      aggression3 = 0;
      Game.delayCounter = 0;
      Game.resetInput();
      boolean wasActive = this.active2;
      if (!Game.alternateMode) {
         maxCapacity = 64;
         Game.resetPlay();
         this.active2 = true;
         int speed;
         if ((speed = this.getSpeed()) != 0 && speed != 5) {
            this.hitState = 2;
         }

         if ((this.flags & 256) != 0) {
            Game.assignControl(false, this.type);
         }
      }

      // This runs after the mode branch whether or not alternateMode is set.
      Game.focusUnit.animFrames[13] = 2;
      leader.enterMode(4);
      if (!Game.demoMode) {
         if (Game.alternateMode && (leader.flags & 256) != 0) {
            Game.triggerAction(0, 0, this, true);
         } else {
            Game.lastUnit = this;
         }
      }

      // Clears flag bit 256 on the leader, after the alternate-mode check above has read it.
      leader.flags &= -257;
      // Speed is read again here because the branch above may not have run.
      int speed = this.getSpeed();
      if ((this.flags & 4096) == 0) {
         if (speed > 0 && speed < 4) {
            for(int i = 10; i < 14; ++i) {
               Unit other;
               if ((other = Game.units[i]) != null) {
                  // markedSlots is indexed by speed - 1, so only speeds 1 to 3 reach this loop; it
                  // stops at the first unit whose slot is marked.
                  if (Game.markedSlots[speed - 1] == other.slot) {
                     other.resolveHit(this);
                     break;
                  }

                  if (speed == other.getDirection() && Game.phase != 54 && Game.phase != 55) {
                     Game.notifyEvent(2);
                  }
               }
            }
         }

         if (wasActive && this.hitState != 1) {
            this.hitState = 2;
         }

         this.chooseDirection();
      }

      lastTarget = -1;
      Game.units[this.type].charged = true;
      // Math.abs is taken of the remainder, so the angle is always 0..5.
      this.angle = Math.abs(Game.random.nextInt() % 6);
      if (!Game.demoMode) {
         Game.touchCount = 0;
      }

      leader.active = false;
      leader.dirty = false;
      if ((leader.flags & 1) != 0) {
         leader.flags = 2;
         Game.resetFocus();
      } else {
         leader.flags = 4;
         leader.posX = this.posX;
         leader.posY = this.posY;
      }

      // When the unit is not engaged, only the first of units 4 and 6 with any low flag bits set
      // is reset to state 3.
      if (!this.isEngaged()) {
         if ((Game.units[4].flags & 15) != 0) {
            Game.units[4].flags = 16;
            Game.units[4].state = 3;
         } else if ((Game.units[6].flags & 15) != 0) {
            Game.units[6].flags = 16;
            Game.units[6].state = 3;
         }
      }

   }

   final void setLevel2(int level) {
      this.baseLevel = level;
      this.comboLevel = level + 1;
      switch(level) {
      default:
         this.posX = 135424;
         this.posY = 60288;
         this.angle = 128;
         break;
      case 2:
         this.posX = 100864;
         this.posY = 48768;
         this.angle = 256;
         break;
      case 3:
         this.posX = 66304;
         this.posY = 60288;
         this.angle = 384;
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
      x1 = (x1 - x2) * 1;
      y1 = (y1 - y2) * 3;
      return x1 * x1 + y1 * y1;
   }

   public final void reset() {
      lastCode = 0;
      Game.setAnimation(this.animFrames, 1);
   }

   public final void clearState() {
      // The last velocity is kept in angle and altitude before the state switches to 8.
      this.angle = this.velX;
      this.altitude = this.velY;
      this.comboCount = 5;
      this.flags = 8192;
      this.state = 8;
   }

   public final void initPlacement() {
      this.targetX = 81024;
      this.targetY = 86144;
      if (Game.alternateMode) {
         this.targetX = 120704;
      }

      this.setJumpHeight(260);
      if (this.posX < this.targetX) {
         Game.setAnimation(this.animFrames, 0);
      } else {
         Game.setAnimation(this.animFrames, 2);
      }

      this.flags = 8192;
      this.state = 7;
      this.comboLevel = 0;
      this.angle = 0;
   }

   private void lookAtLeader() {
      this.velX = 0;
      this.velY = 0;
      int anim = 48;
      int dx = leader.posX - this.posX;
      int dy = leader.posY - this.posY;
      if (dy > 0) {
         if (dx != 0) {
            // The ratio is |dy/dx| in 7-bit fixed point, so 64 means 0.5 and 256 means 2. A steep
            // angle keeps anim 48, a middle angle uses 49 or 50 by side, and a shallow one leaves
            // hitState as it was.
            int ratio = Math.abs((dy << 7) / dx);
            if (dx > 0) {
               if (ratio > 256) {
                  this.hitState = 3;
               } else if (ratio > 64) {
                  anim = 49;
                  this.hitState = 3;
               }
            } else if (ratio > 256) {
               this.hitState = 3;
            } else if (ratio > 64) {
               anim = 50;
               this.hitState = 3;
            }
         } else {
            this.hitState = 3;
         }
      }

      // This also fires when hitState was already 3 on entry, even if dy is not positive.
      if (this.hitState == 3) {
         this.flags |= 16384;
         Game.setAnimation(this.animFrames, anim);
         Game.startAnimation(this.animFrames);
      }

   }

   private boolean matchNeighbour(int level) {
      boolean matched = false;
      if (level > 0) {
         Unit other;
         if ((other = Game.unitAt(this.posX, this.posY)) != null && other.comboLevel == level && other.duration < 10 && other.duration > 0) {
            matched = true;
            int anim = computeCost(-other.velX, -other.velY, 32);
            if (this.animFrames[5] != anim) {
               Game.setAnimation(this.animFrames, anim);
            }
         } else {
            // Without a matching neighbour, only animations 32..39 are shifted down by 8 to
            // 24..31; any other animation returns false at once.
            if (this.animFrames[5] < 32 || this.animFrames[5] > 39) {
               return false;
            }

            Game.setAnimation(this.animFrames, this.animFrames[5] - 8);
         }
      }

      return matched;
   }

   private void startDash(int straightSpeed, int diagonalSpeed) {
      // Clears flag bits 1024 and 524288 and sets 4096 before the dash starts.
      this.flags &= -1025;
      this.flags &= -524289;
      this.flags |= 4096;
      if (Game.currentTeam == 0) {
         int anim;
         switch(this.aiType) {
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
            // For aiType 5 the horizontal side comes from the sign of the cross product of
            // aimVector with the offset from the leader; velY is left unchanged.
            int[] offset = new int[]{this.posX - leader.posX, this.posY - leader.posY};
            if (Game.crossProduct(aimVector, offset) < 0) {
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

         Game.playAnimation(this.animFrames, anim, true);
         Game.startAnimation(this.animFrames);
      } else {
         // The non-zero team takes its dash animation from the current velocity, starting at 51,
         // and keeps the speeds it already had.
         Game.playAnimation(this.animFrames, computeCost(this.velX, this.velY, 51), true);
         Game.startAnimation(this.animFrames);
      }

      this.hitState = 3;
   }

   private boolean canTrigger(int mask, int target, int current) {
      // Needs a key in the mask, a change of target, and an animation index below 59 unless the
      // last trigger was this target.
      return ((Game.keysPressed | Game.keysHeld) & mask) != 0 && current != target && (this.animFrames[5] < 59 || lastTrigger == target);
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
      int destY = side == 0 ? 85888 : 85888;
      // This sets the goal before adjustPosition runs, and the start position is not overwritten,
      // unlike placeAtSide.
      this.goTo(side == 0 ? 120704 : 81024, side == 0 ? 81024 : 81024);
      this.adjustPosition(destX, destY);
   }

   final void placeWithSide(int x, int y) {
      this.placeAtSide(x, y, this.sideIndex());
   }

   final void placeAtSide(int x, int y, int side) {
      int startX = side == 0 ? 122240 : 79488;
      int startY = side == 0 ? 85888 : 85888;
      int goalX = side == 0 ? 120704 : 81024;
      int goalY = side == 0 ? 81024 : 81024;
      this.posX = startX;
      this.posY = startY;
      this.goTo(goalX, goalY);
      this.adjustPosition(x, y);
   }

   private int sideIndex() {
      // Types 1..9 follow currentTeam; every other type follows otherTeam.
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
         if (Game.currentTeam == 0) {
            return 0;
         }

         return 1;
      default:
         if (Game.otherTeam == 0) {
            return 0;
         }

         return 1;
      }
   }

   private static void updateMessage() {
      // With rightBound equal to leftBound, or currentX at or below rightBound - 2, text 159 is
      // chosen; otherwise text 161 needs currentX at least leftBound + 2, and failing that the
      // message is null.
      if (currentX > rightBound - 2 && rightBound != leftBound) {
         if (currentX >= leftBound + 2) {
            message = Game.getText(161);
         } else {
            message = null;
         }
      } else {
         message = Game.getText(159);
      }

   }
}
