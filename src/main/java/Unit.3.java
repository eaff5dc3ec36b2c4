public final class Unit implements Drawable, Tickable {
    int type;
    int x;
    int y;
    static int elevation;
    int thrust;
    int thrustY;
    static int acceleration;
    int targetX;
    int targetY;
    static int targetElevation;
    int homeX;
    int homeY;
    static int passTargetX;
    static int passTargetY;
    static int originX;
    static int originY;
    static int screenY;
    static short[] buffer = new short[20];
    static int bufferIndex;
    static int bufferLength;
    static int difficulty;
    static int spinX;
    static int spinY;
    static int spinZ;
    static int stepDelta;
    int frame;
    int passRange;
    int duration;
    int state;
    int flags;
    boolean fallingDown;
    boolean circleAnimation;
    boolean mirrored;
    boolean selected;
    boolean done;
    int[] anim;
    static int landingZone = 0;
    static int shooterIndex = -1;
    static int attackCooldown;
    static int curve;
    static int eventCount;
    static int aiTimer;
    static int stepCounter;
    static int shotPower;
    static int roundCount;
    static int tickCount;
    static int saveChance;
    static boolean shotEnded;
    static int jumpRate = 64;
    static Unit marker;
    int agility;
    int reflexes;
    int stamina;
    int jumpHeight;
    int aggression;
    int facing;
    static int lastHeight;
    public static int targetIndex;

    /**
     * Advances the ball one tick for the current state. Each numbered state has a setup pass
     * (flags 1) that picks the sound and per-step values, and a running pass (flags 2) that
     * applies them and moves the body. States 14 and 16 fall through into 13 and 17 on purpose, so
     * their setup and their first running tick happen in the same call.
     */
    private void updateIdle() {
        switch (this.state) {
            case 0:
                switch (this.flags) {
                    case 1:
                        this.playSound(Physics.kickSound);
                        break;
                    case 2:
                        this.advanceBody();
                        break;
                }
                break;
            case 1:
                switch (this.flags) {
                    case 1:
                        this.playSound(65);
                        // The divisions below use both duration and stepCounter, so duration must
                        // be at least 2. With a duration of 1, stepCounter becomes 0 and the
                        // second division throws.
                        Unit.stepCounter = this.duration >> 1;
                        // Worked example: shotPower 10 and duration 20 give 10*3<<7 = 3840, then
                        // 3840/20 = 192, then 192/10 = 19. A negative shotPower counts as 0, which
                        // gives no movement.
                        Unit.stepDelta = (Math.max(Unit.shotPower, 0) * 3 << 7) / this.duration / Unit.stepCounter;
                        this.thrust = 0;
                        // The loop runs stepCounter+1 times, so the starting thrust is
                        // (stepCounter+1)*stepDelta. In the example that is 11*19 = 209.
                        for (int i = Unit.stepCounter; i >= 0; --i) {
                            this.thrust += Unit.stepDelta;
                        }
                        // Exactly one of the two is negated, so thrust and stepDelta have opposite
                        // signs. The running pass then moves thrust back toward zero. Which one is
                        // negated depends on attackSide.
                        if (Game.attackSide == 1) {
                            Unit.stepDelta = -Unit.stepDelta;
                            break;
                        }
                        this.thrust = -this.thrust;
                        break;
                    case 2:
                        this.thrust += Unit.stepDelta;
                        this.advanceBody();
                        break;
                }
                break;
            case 2:
                switch (this.flags) {
                    case 1:
                        this.playSound(65);
                        Unit.stepCounter = this.duration >> 1;
                        // Same rule as before: duration must be at least 2, or the division by
                        // stepCounter fails.
                        Unit.stepDelta = (Math.max(Unit.shotPower, 0) * 3 << 7) / this.duration / Unit.stepCounter;
                        Unit.acceleration = 0;
                        for (int j = Unit.stepCounter; j >= 0; --j) {
                            Unit.acceleration += Unit.stepDelta;
                        }
                        // Negating stepDelta makes the running pass use up the upward acceleration
                        // built by the loop.
                        Unit.stepDelta = -Unit.stepDelta;
                        break;
                    case 2:
                        Unit.acceleration += Unit.stepDelta;
                        this.advanceBody();
                        break;
                }
                break;
            case 3:
                switch (this.flags) {
                    case 1:
                        this.playSound(66);
                        Unit.stepCounter = this.duration >> 1;
                        break;
                    case 2:
                        // Post-decrement means this fires once, on the tick when the counter
                        // reaches zero. After that, fallingDown stops it from firing again. All
                        // spin and velocity values are halved together, once.
                        if (!this.fallingDown && Unit.stepCounter-- == 0) {
                            this.fallingDown = true;
                            Unit.spinY >>= 1;
                            Unit.spinZ >>= 1;
                            Unit.spinX >>= 1;
                            this.thrustY >>= 1;
                            Unit.acceleration >>= 1;
                            this.thrust >>= 1;
                            Unit.curve >>= 1;
                        }
                        this.advanceBody();
                        break;
                }
                break;
            case 4:
                switch (this.flags) {
                    case 1:
                        this.playSound(65);
                        break;
                    case 2:
                        this.advanceBody();
                        break;
                }
                break;
            case 5:
                switch (this.flags) {
                    case 1:
                        this.playSound(53);
                        Unit.stepCounter = this.duration >> 1;
                        Unit.stepDelta = (Math.max(Unit.shotPower, 0) * 3 << 7) / this.duration / Unit.stepCounter;
                        this.thrust = 0;
                        for (int k = Unit.stepCounter; k >= 0; --k) {
                            this.thrust += Unit.stepDelta;
                        }
                        // Mirror of state 1: here the sign flips when attackSide is 0 instead of
                        // 1.
                        if (Game.attackSide == 0) {
                            Unit.stepDelta = -Unit.stepDelta;
                            break;
                        }
                        this.thrust = -this.thrust;
                        break;
                    case 2:
                        this.thrust += Unit.stepDelta;
                        this.advanceBody();
                        break;
                }
                break;
            case 6:
                switch (this.flags) {
                    case 1:
                        this.playSound(57);
                        Unit.stepCounter = this.duration >> 1;
                        // Uses factor 4 where the other states use 3. Vertical acceleration below
                        // only adds a quarter of stepDelta each time.
                        Unit.stepDelta = (Math.max(Unit.shotPower, 0) * 4 << 7) / this.duration / Unit.stepCounter;
                        Unit.acceleration = 0;
                        for (int l = Unit.stepCounter; l >= 0; --l) {
                            Unit.acceleration += Unit.stepDelta >> 2;
                        }
                        Unit.stepDelta = -Unit.stepDelta;
                        // Reset so the running pass reads buffer from its first entry.
                        Unit.bufferIndex = 0;
                        break;
                    case 2:
                        // A buffer entry is used every other tick. Entry 0 steers thrust one way,
                        // entry 1 the other way, and any other value leaves thrust unchanged.
                        if (Unit.stepCounter-- % 2 == 0) {
                            switch (Unit.buffer[Unit.bufferIndex]) {
                                case 0:
                                    this.thrust -= Unit.stepDelta;
                                    break;
                                case 1:
                                    this.thrust += Unit.stepDelta;
                                    break;
                            }
                            ++Unit.bufferIndex;
                        }
                        Unit.acceleration += Unit.stepDelta >> 2;
                        this.advanceBody();
                        break;
                }
                break;
            case 7:
                switch (this.flags) {
                    case 1:
                        this.playSound(65);
                        Unit.stepCounter = this.duration >> 1;
                        Unit.stepDelta = (Math.max(Unit.shotPower, 0) * 3 << 7) / this.duration / Unit.stepCounter;
                        Unit.stepDelta = -Unit.stepDelta;
                        break;
                    case 2:
                        // Acceleration stays the same until the counter has run out. Only then
                        // does stepDelta start to change it each tick.
                        if (Unit.stepCounter-- <= 0) {
                            Unit.acceleration += Unit.stepDelta;
                        }
                        this.advanceBody();
                        break;
                }
                break;
            case 14:
                // The shot's target point depends on the direction flags
                if ((this.flags & 0x40) != 0x0) {
                    this.targetX = 1576 << 6;
                    this.targetY = 1126 << 6;
                } else if ((this.flags & 0x8) != 0x0) {
                    this.targetX = 2116 << 6;
                    this.targetY = 942 << 6;
                } else if ((this.flags & 0x10) != 0x0) {
                    this.targetX = 1576 << 6;
                    this.targetY = 762 << 6;
                } else if ((this.flags & 0x20) != 0x0) {
                    this.targetX = 1036 << 6;
                    this.targetY = 942 << 6;
                } else if ((this.flags & 0x800) != 0x0) {
                    this.targetX = 1576 << 6;
                    this.targetY = 936 << 6;
                }
                // jumpRate is a fraction out of 128. For example, 64 halves the shooter's jump
                // height. The scaling does not apply in training mode or when jumpRate is 128 or
                // more.
                if (Unit.jumpRate < 128 && !Game.trainingMode) {
                    // Indexes units with shooterIndex, so shooterIndex must not be -1 when this
                    // state is entered.
                    this.setJumpHeight(Game.units[Unit.shooterIndex].jumpHeight * Unit.jumpRate >> 7);
                } else {
                    this.setJumpHeight(Game.units[Unit.shooterIndex].jumpHeight);
                }
                Unit.elevation = 20 << 7;
                final int targetDx = (this.targetX >> 7) - (this.x >> 7);
                final int targetDy = (this.targetY >> 7) - (this.y >> 7);
                // Squared distance in shifted units. Shots longer than this threshold start with
                // three quarters of the normal lift.
                if (targetDx * targetDx + targetDy * targetDy > 142387) {
                    Unit.acceleration = Math.abs(this.duration * ((Physics.gravity * Physics.timeStep >> 7) * 3 >> 2) >> 1);
                } else {
                    Unit.acceleration = Math.abs(this.duration * (Physics.gravity * Physics.timeStep >> 7) >> 1);
                }
                if (Unit.jumpRate < 128 && !Game.trainingMode) {
                    Unit.acceleration = Unit.acceleration * Unit.jumpRate >> 7;
                }
                this.circleAnimation = true;
                this.state = 13;
                // No break here: control falls through into state 13, so the shot also moves on
                // this same tick.
                Game.playEffect(34);
            case 13: {
                boolean shotOver = false;
                if ((this.flags & 0x400) == 0x0) {
                    if (Unit.attackCooldown > 0 && Game.gameMode != 5) {
                        Game.messageTimer = 2400;
                    }
                }
                if (!Game.inputLocked && !Game.trainingMode && (this.flags & 0x100) != 0x0 && (Game.activeSlot() < 7 || Game.player.type < 7) && (Game.passTarget == 0 || Game.units[Game.passTarget].y > this.y)) {
                    Unit unit;
                    if ((this.flags & 0x1) != 0x0) {
                        if ((unit = Game.nearestUnit(Unit.passTargetX, Unit.passTargetY, 1, 9)) != Game.player) {
                            final int unitDistance = (Unit.passTargetX - unit.x) * (Unit.passTargetX - unit.x) + (Unit.passTargetY - unit.y) * (Unit.passTargetY - unit.y);
                            // If the player is within 10 squared units of the nearest candidate's
                            // distance, the player is picked instead.
                            if ((Unit.passTargetX - Game.player.x) * (Unit.passTargetX - Game.player.x) + (Unit.passTargetY - Game.player.y) * (Unit.passTargetY - Game.player.y) - unitDistance < 10) {
                                unit = Game.player;
                            }
                        }
                    } else {
                        unit = Game.nearestUnit(this.x, this.y, 1, 9);
                    }
                    if (unit.canAttack() && unit != Game.player && Game.zoneAt(Unit.originX, Unit.originY) != 0) {
                        Game.clearSelection();
                        Game.passTarget = 0;
                        if (Game.controlMode == 0) {
                            unit.selected = true;
                        }
                        Game.switchControl(0, 0, unit, false);
                    }
                }
                if (Unit.elevation > 0) {
                    if (Game.gameMode != 5 && (this.flags & 0x1) != 0x0 & !Game.trainingMode) {
                        // The animation step is capped at 10. It grows with the remaining
                        // duration, in steps of 16 ticks.
                        this.anim[13] = Math.min(5, this.duration >> 4) * 2;
                    }
                    if (Unit.elevation > 20480) {
                        this.setSize(8);
                    } else if (Unit.elevation > 10240) {
                        this.setSize(6);
                    } else {
                        this.setSize(4);
                    }
                    // Gravity is added before the height is updated. lastHeight keeps the height
                    // before this change, so the landing check can tell a real drop from resting
                    // on the ground.
                    Unit.acceleration += Physics.gravity * Physics.timeStep >> 7;
                    Unit.lastHeight = Unit.elevation;
                    Unit.elevation += Unit.acceleration;
                } else {
                    // The landing effect is only shown for a fall from a height above 50, and only
                    // once per shot.
                    if (Unit.lastHeight > 50) {
                        Unit.lastHeight = Unit.elevation;
                        if (!Game.landingEffectShown && Game.zoneAt(this.x, this.y) != 0) {
                            Game.setAnimation(Game.landingEffect, 0, false);
                            Game.restartAnimation(Game.landingEffect);
                            Game.placeAnimation(Game.landingEffect, (this.x >> 7) - Game.cameraX, (this.y >> 7) - Game.cameraY);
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
                        if ((zone = Game.zoneAt(this.x, this.y)) == 1) {
                            Game.ballOut(true);
                            return;
                        }
                        if (zone != 2 && zone != 4) {
                            if (zone == 0) {
                                Game.outOfBounds();
                                return;
                            }
                            if (Game.gameMode != 5) {
                                shotOver = true;
                            } else {
                                Game.endRound();
                            }
                            Unit.shotEnded = true;
                        } else {
                            Game.ballOut(false);
                        }
                    }
                    // A bounce reverses the vertical speed and keeps 37/128 of it. Example: -1000
                    // becomes 289. The rebound is capped at 500.
                    Unit.acceleration = -(Unit.acceleration * 37 >> 7);
                    if (Unit.acceleration > 500) {
                        Unit.acceleration = 500;
                    }
                    Unit.elevation += Unit.acceleration;
                    final int previousThrust = this.thrust;
                    final int previousThrustY = this.thrustY;
                    // Ground friction keeps 110/128 of the speed each tick.
                    this.thrust = this.thrust * 110 >> 7;
                    this.thrustY = this.thrustY * 110 >> 7;
                    // Because the shift rounds down, small negative values do not shrink on their
                    // own: -1*110>>7 stays -1. Stepping toward zero makes sure the speed still
                    // decays.
                    if (previousThrust == this.thrust && this.thrust != 0) {
                        if (this.thrust < 0) {
                            ++this.thrust;
                        } else {
                            --this.thrust;
                        }
                    }
                    if (previousThrustY == this.thrustY && this.thrustY != 0) {
                        if (this.thrustY < 0) {
                            ++this.thrustY;
                        } else {
                            --this.thrustY;
                        }
                    }
                    // Speeds below 5 are snapped to zero so the ball actually comes to rest.
                    if (Math.abs(this.thrust) < 5) {
                        this.thrust = 0;
                    }
                    if (Math.abs(this.thrustY) < 5) {
                        this.thrustY = 0;
                    }
                    if (this.thrust == 0 && this.thrustY == 0) {
                        Game.setPose(this.anim, 5);
                    } else {
                        final int speed;
                        if ((speed = Math.abs(this.thrust) + Math.abs(this.thrustY) >> 1) <= 50) {
                            this.anim[13] = 6;
                        } else if (speed <= 200) {
                            this.anim[13] = 4;
                        }
                    }
                    this.flags &= ~1;
                }
                if (Unit.elevation < 0) {
                    Unit.elevation = 0;
                }
                this.x += this.thrust;
                this.y += this.thrustY;
                final int tileX = this.x >> 7;
                final int tileY = this.y >> 7;
                // Out-of-bounds checks only run while the shot is live (bits 0x1 and 0x100). Above
                // the goal line, leaving at an edge counts as outOfBounds. Below the goal line or
                // past row 705, it counts as ballOut.
                if ((this.flags & 0x101) == 0x101) {
                    if (tileY <= 0 || (tileX <= 0 && tileY <= Game.goalLineY() >> 7) || (tileX >= 1575 && tileY <= Game.goalLineY() >> 7)) {
                        Game.outOfBounds();
                        return;
                    }
                    if (tileY >= 705 || (tileX <= 0 && tileY > Game.goalLineY() >> 7) || (tileX >= 1575 && tileY > Game.goalLineY() >> 7)) {
                        Game.ballOut(true);
                        return;
                    }
                }
                if (Game.gameMode != 5) {
                    for (int index = 1; index <= 9; ++index) {
                        final Unit other = Game.units[index];
                        // The shooter is skipped so the ball cannot hit the unit that kicked it.
                        if (Unit.shooterIndex != other.type) {
                            int reachHeight = 3840;
                            int reachWidth = 1408;
                            final int pose;
                            // Poses 51 to 58 double the sideways reach, and poses 48 to 50 raise
                            // the height reach.
                            if ((pose = other.anim[5]) >= 51 && pose <= 58) {
                                reachWidth = 2816;
                            } else if (pose >= 48 && pose <= 50) {
                                reachHeight = 8448;
                            }
                            if (Unit.elevation <= reachHeight && (index != 1 || (Unit.marker.flags & 0x78) == 0x0) && (index != 6 || Unit.marker.flags != 16 || other.getRole() == 2)) {
                                if (this.x >= other.x - reachWidth && this.x <= other.x + reachWidth && this.y <= other.y + 1280 && this.y >= other.y - 2560) {
                                    if (Unit.shooterIndex > 0) {
                                        final int shooterDistance;
                                        // Squared tile distance compared with passRange squared
                                        // divided by 4. The unit only intercepts once the ball is
                                        // more than half of passRange away from the shooter.
                                        // Inside that range the loop still stops.
                                        if ((shooterDistance = (tileX - (Game.units[Unit.shooterIndex].x >> 7)) * (tileX - (Game.units[Unit.shooterIndex].x >> 7)) + (tileY - (Game.units[Unit.shooterIndex].y >> 7)) * (tileY - (Game.units[Unit.shooterIndex].y >> 7))) > this.passRange * this.passRange >> 2) {
                                            other.intercept();
                                        }
                                        break;
                                    }
                                    other.intercept();
                                    break;
                                } else {
                                    final int offsetX = other.x - this.x;
                                    final int offsetY = other.y - this.y;
                                    if (Math.abs(offsetX) < 29 << 7 && Math.abs(offsetY) < 29 << 7 && Unit.elevation < 3840) {
                                        final int previousOffsetX = other.x - (this.x - this.thrust);
                                        final int previousOffsetY = other.y - (this.y - this.thrustY);
                                        // A change of sign means the ball passed the unit's x or y
                                        // between the last tick and this one, so a fast ball can't
                                        // skip through a unit.
                                        if ((offsetX > 0 && previousOffsetX < 0) || (offsetX < 0 && previousOffsetX > 0) || (offsetY > 0 && previousOffsetY < 0) || (offsetY < 0 && previousOffsetY > 0)) {
                                            // Distance from the unit to the line along which the ball moved
                                            final long lineA = -this.thrustY;
                                            final long lineB = this.thrust;
                                            final long lineC = -(this.y * this.thrust - this.x * this.thrustY);
                                            final long otherX = other.x;
                                            final long otherY = other.y;
                                            long lineDistance;
                                            // If there is no velocity, there is no line, so the
                                            // straight distance to the ball is used instead.
                                            if (lineA == 0L && lineB == 0L) {
                                                lineDistance = integerSqrt((int) ((otherX - this.x) * (otherX - this.x) + (otherY - this.y) * (otherY - this.y)));
                                            } else {
                                                lineDistance = Math.abs(lineA * otherX + lineB * otherY + lineC) / integerSqrt((int) (lineA * lineA + lineB * lineB));
                                            }
                                            if (lineDistance < 4 << 7) {
                                                if (Game.matchType == 3) {
                                                    // targetIndex of -1 lets any unit intercept.
                                                    // Otherwise only the unit of that type can.
                                                    if (Unit.targetIndex == -1 || Unit.targetIndex == other.type) {
                                                        other.intercept();
                                                    }
                                                } else {
                                                    other.intercept();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (this.canEnter()) {
                    // If the ball enters below the goal line, it is a ballOut and the shot does
                    // not end normally.
                    if (this.y > Game.goalLineY() && (this.flags & 0x101) == 0x101) {
                        Game.ballOut(true);
                        shotOver = false;
                    } else if ((this.flags & 0x101) == 0x101) {
                        if (Game.gameMode != 5) {
                            shotOver = true;
                        } else {
                            Game.endRound();
                        }
                    }
                    Unit.shotEnded = true;
                    this.flags &= ~1;
                    // The velocity is reflected off the surface normal and cut to a quarter. The
                    // impact is computed from the velocity before the reflection.
                    final int[] velocity = {this.thrust, this.thrustY};
                    final int[] normal = Game.surfaceNormal(this.x, this.y);
                    this.resetHitbox();
                    Game.spawnImpact(Game.impactStrength(velocity, normal) << 1, normal);
                    Game.reflect(velocity, normal);
                    this.thrust = velocity[0] >> 2;
                    this.thrustY = velocity[1] >> 2;
                    Game.playEffect(32);
                }
                if (shotOver) {
                    Game.endShot();
                }
                // Post-decrement: this ends after the duration has counted past -10, or sooner
                // once the ball is nearly still and close to the ground.
                if (this.duration-- < -10 || (Unit.elevation < 1 << 7 && Math.abs(this.thrustY) < 3 << 7 && Math.abs(this.thrust) < 3 << 7)) {
                    Unit.shooterIndex = -1;
                    this.duration = -1;
                    if ((this.flags & 0xF8) != 0x0) {
                        final Unit receiver;
                        (receiver = Game.nearestUnit(Unit.marker.x, Unit.marker.y, 1, 9)).goTo(Unit.marker.x, Unit.marker.y);
                        receiver.flags = 128;
                        this.flags = 512;
                    }
                }
                return;
            }
            case 15:
                // Movement is scaled by (row-175)/130, so the same thrust covers more ground
                // further down the screen. At row 175 the ball does not move sideways.
                this.x += this.thrust * ((this.y >> 7) - 175) / 130;
                this.y += this.thrustY * ((this.y >> 7) - 175) / 130;
                Unit.acceleration += Physics.gravity * Physics.slowTimeStep >> 7;
                Unit.elevation += Unit.acceleration;
                if (Unit.elevation <= 0) {
                    // The same 37/128 bounce as in state 13, but without the 500 cap.
                    Unit.acceleration = -(Unit.acceleration * 37 >> 7);
                    Unit.elevation += Unit.acceleration;
                    if (Unit.elevation < 0) {
                        Unit.elevation = 0;
                    }
                }
                Unit.screenY = this.y - Unit.elevation;
                this.updatePosition();
                return;
            case 16:
                // Waits for the net animation to finish before the ball is reset. Pose 3 skips the
                // wait.
                if (Game.netAnimation[5] != 3) {
                    if (!Game.isAnimationDone(Game.netAnimation)) {
                        return;
                    }
                    Game.setAnimation(Game.netAnimation, 3, false);
                }
                Unit.stepCounter = 10;
                if (Game.attackSide == 1) {
                    this.targetX = 129 << 7;
                } else {
                    this.targetX = 114 << 7;
                }
                this.targetY = 202 << 7;
                Unit.targetElevation = 56 << 7;
                this.x = 120 << 7;
                this.y = 320 << 7;
                Unit.elevation = 70 << 7;
                Unit.screenY = this.y - Unit.elevation;
                this.setJumpHeight(1300);
                // Integer division spreads the height change over duration ticks, so duration must
                // not be 0.
                Unit.acceleration = (Unit.targetElevation - Unit.elevation) / this.duration;
                // Falls through into 17 so the countdown starts on this tick.
                this.state = 17;
            case 17:
                // Pre-decrement: with stepCounter at 10 the ball waits 9 ticks. The striker
                // animation starts only on the tick the counter hits 0. After that the counter
                // goes negative and the ball moves each tick.
                if (--Unit.stepCounter > 0) {
                    return;
                }
                if (Unit.stepCounter == 0) {
                    Game.setAnimation(Game.striker.anim, 2, false);
                }
                if (!Game.replayActive && Game.goalkeeper.anim[5] == 0 && Game.gameMode == 5) {
                    Game.endRound();
                }
                this.y += this.thrustY;
                // Once the ball passes targetY going up the screen, the run ends: the ball stops
                // and the net animation switches to pose 4.
                if (this.y < this.targetY) {
                    Game.units[15].done = true;
                    Game.striker.state = 4;
                    Game.shotTimer = 0;
                    Game.setAnimation(Game.netAnimation, 4, false);
                    this.stop();
                    Game.playEffect(19);
                    return;
                }
                this.x += this.thrust;
                Unit.elevation += Unit.acceleration;
                Unit.screenY = this.y - Unit.elevation;
                this.updatePosition();
                this.circleAnimation = true;
                return;
        }
        final int cellX = this.x >> 7;
        final int cellY = this.y >> 7;
        final Unit keeper = Game.goalkeeper;
        if (this.isInPlayArea() || Unit.landingZone == 1) {
            if (keeper.anim[5] == 2) {
                // The save band gets narrower as keeperLevel rises: 21 rows at level 0, 15 at
                // level 1, 9 at levels 2 and 3.
                if ((Game.keeperLevel == 0 && cellY >= 295 && cellY <= 315) || (Game.keeperLevel == 1 && cellY >= 298 && cellY <= 312) || ((Game.keeperLevel == 2 || Game.keeperLevel == 3) && cellY >= 301 && cellY <= 309)) {
                    this.applyInput(true, 0);
                    return;
                }
            } else if (keeper.anim[5] == 0) {
                if (Game.trainingMode) {
                    boolean inLane1;
                    boolean inLane2;
                    boolean inLane3;
                    // Each lane is a row band for one keeper pose (anim[7] 2, 3 or 4). The bands
                    // get narrower at higher keeper levels.
                    if (Game.keeperLevel == 0) {
                        inLane1 = (keeper.anim[7] == 2 && cellY >= 305 && cellY <= 335);
                        inLane2 = (keeper.anim[7] == 3 && cellY >= 290 && cellY <= 320);
                        inLane3 = (keeper.anim[7] == 4 && cellY >= 275 && cellY <= 305);
                    } else if (Game.keeperLevel == 1) {
                        inLane1 = (keeper.anim[7] == 2 && cellY >= 305 && cellY <= 325);
                        inLane2 = (keeper.anim[7] == 3 && cellY >= 295 && cellY <= 315);
                        inLane3 = (keeper.anim[7] == 4 && cellY >= 285 && cellY <= 305);
                    } else {
                        inLane1 = (keeper.anim[7] == 2 && cellY >= 305 && cellY <= 316);
                        inLane2 = (keeper.anim[7] == 3 && cellY >= 300 && cellY <= 310);
                        inLane3 = (keeper.anim[7] == 4 && cellY >= 294 && cellY <= 305);
                    }
                    if (Unit.difficulty > 3) {
                        final boolean skilled = keeper.reflexes > 15 && keeper.agility > 15;
                        final byte cell;
                        int aimLane;
                        // Cells 1, 4 and 7 are one column and 3, 6 and 9 the other. Which lane a
                        // column maps to swaps with the keeper's facing.
                        if ((cell = this.classifyCell(this.x, Unit.screenY)) == 1 || cell == 4 || cell == 7) {
                            if (keeper.facing == 0) {
                                aimLane = 1;
                            } else {
                                aimLane = 3;
                            }
                        } else if (cell == 3 || cell == 6 || cell == 9) {
                            if (keeper.facing == 0) {
                                aimLane = 3;
                            } else {
                                aimLane = 1;
                            }
                        } else {
                            aimLane = 2;
                        }
                        // The skilled check only applies to aim lane 1 and to the final lane-2
                        // fallback. Aim lanes 2 and 3 are tested whether or not the keeper is
                        // skilled.
                        if ((skilled && aimLane == 1 && (inLane1 || inLane2)) || (aimLane == 2 && (inLane3 || inLane1)) || (aimLane == 3 && (inLane3 || inLane2)) || (!skilled && inLane2)) {
                            // Pose 2, 3 or 4 becomes input direction 1, 2 or 3.
                            this.applyInput(false, keeper.anim[7] - 1);
                            return;
                        }
                    } else if (inLane3 || inLane2 || inLane1) {
                        this.applyInput(false, keeper.anim[7] - 1);
                        return;
                    }
                } else if (keeper.anim[7] == 3 && Math.abs(Game.random.nextInt() % 100) < Unit.saveChance) {
                    // Picks a direction from 1 to 3 at random.
                    this.applyInput(false, 1 + Math.abs(Game.random.nextInt() % 3));
                    return;
                }
            }
        }
        // landingZone 0 means the landing has not been recorded yet, so this block runs once per
        // shot.
        if (this.y >= 305 << 7 && Unit.landingZone == 0) {
            if (keeper.anim[5] == 1 && ((keeper.facing == 1 && this.x > 21440) || (keeper.facing == 0 && this.x < 9280)) && Unit.screenY > 108 << 7) {
                Game.freezePlay();
                Game.clearShot();
                Game.shotMissed = true;
                Game.playEffect(30);
                Game.setStatus(36);
                return;
            }
            Game.landingX = this.x;
            Game.landingY = Unit.screenY;
            // Inside this box the landing counts as zone 1. Anywhere else it counts as zone 2.
            if (cellX <= 145 && cellX >= 94 && Unit.screenY >> 7 <= 260 && Unit.screenY >> 7 >= 197) {
                Unit.landingZone = 1;
            } else {
                Unit.landingZone = 2;
            }
            Game.shotLanded();
        }
        // Once the ball goes past row 320, everything is reset to state 16 for the next shot,
        // unless no shots remain.
        if (cellY > 320) {
            if (Game.remainingShots() == 0) {
                return;
            }
            if (!Game.demoMode) {
                Game.restartRequested = true;
            }
            Unit.landingZone = 0;
            this.flags = 0;
            this.state = 16;
            Unit.marker.circleAnimation = false;
            this.fallingDown = false;
            this.anim[13] = 2;
        }
    }
}
