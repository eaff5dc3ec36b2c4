public final class Unit implements Drawable, Tickable {
    int index;
    int tag;
    int x;
    int y;
    static int height;
    int velX;
    int velY;
    static int velZ;
    int targetX;
    int targetY;
    static int targetHeight;
    int homeX;
    int homeY;
    static int landingX;
    static int landingY;
    static int aimX;
    static int aimY;
    static int screenY;
    static short[] history = new short[20];
    static int frameCount;
    static int tickCount;
    static int stateTimer;
    static int stateValue;
    static int pendingIndex;
    static int pendingValue;
    static int pendingTimer;
    static int stepX;
    static int stepZ;
    int animTimer;
    int reach;
    int flightTime;
    int action;
    int flags;
    int previousAction;
    int zoneBit;
    boolean holding;
    boolean moving;
    boolean selected;
    boolean finished;
    int[] anim;
    static int markerState = 0;
    static int kickerIndex = -1;
    static int kickCount;
    static int passTimer;
    static int shotTimer;
    static int holdTimer;
    static int countdown;
    static int spin;
    static int releaseTimer;
    static int saveChance;
    static boolean ballDead;
    static boolean paused;
    static int powerScale = 64;
    static Unit ball;
    int offsetX;
    int offsetY;
    int kickPower;
    int facing;
    static int lastHeight;
    static boolean keeperDiveEnabled = false;
    static int stepScale;
    public static int targetReceiver;

    private void updateBall() {
        switch (action) {
            case 0:
                switch (flags) {
                    case 1:
                        startAction(70);
                        break;
                    case 2:
                        advanceAction();
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (flags) {
                    case 1:
                        {
                            startAction(65);
                            countdown = flightTime >> 1;
                            // Lateral curve: spin (clamped to be non-negative) is scaled by 4<<7
                            // and spread over flightTime and the half-flight countdown. For
                            // example, spin 2, flightTime 40, countdown 20 gives 1024/40 = 25,
                            // then 25/20 = 1 per tick. A flightTime of 0 or 1 makes countdown 0
                            // and the division throws.
                            stepX = (Math.max(spin, 0) * 4 << 7) / flightTime / countdown;
                            // The loop pre-biases velX by countdown+1 steps against the curve, and
                            // the negated stepX then bends the path back during flight. Direction
                            // 1 curves one way and every other value the other way.
                            if (Game.kickDirection == 1) {
                                for (int step = countdown; step >= 0; step--) {
                                    velX -= stepX;
                                }
                            } else {
                                for (int step = countdown; step >= 0; step--) {
                                    velX += stepX;
                                }
                                stepX = -stepX;
                            }
                            // Vertical shaping uses the same rise formula as the other kick types:
                            // the height difference is divided by flightTime twice and by 4 in
                            // between. For example, a difference of 8000 with flightTime 20 gives
                            // 400>>2 = 100, then 100/20 = 5.
                            int rise = ((targetHeight - height) / flightTime >> 2) / flightTime;
                            // stepScale is shared static state, so it doubles on every kick setup
                            // that passes through here, and repeated kicks keep compounding it.
                            stepScale <<= 1;
                            // countdown is reassigned here so the vertical pass covers the same
                            // number of ticks as the horizontal one.
                            countdown = flightTime >> 1;
                            stepZ = -rise;
                            // velZ is pre-loaded with countdown+1 steps of -rise. The sign is then
                            // flipped so the in-flight ticks undo that bias over the first half of
                            // the flight.
                            for (int step = countdown; step >= 0; step--) {
                                velZ += stepZ;
                            }
                            stepZ = -stepZ;
                            break;
                        }
                    case 2:
                        // In this kick, the curve keeps being applied for the whole flight, while
                        // the vertical correction stops once countdown runs out.
                        velX += stepX;
                        if (countdown-- > 0) {
                            velZ += stepZ;
                        }
                        advanceAction();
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
                            // Action 10 shares this shaping with action 2 but starts a different
                            // animation. The doubled rise gives a steeper arc than the single-rise
                            // kinds.
                            startAction(action == 10 ? 53 : 65);
                            int rise = ((targetHeight - height) / flightTime >> 2) / flightTime;
                            stepScale <<= 1;
                            countdown = flightTime >> 1;
                            stepZ = -rise * 2;
                            for (int step = countdown; step >= 0; step--) {
                                velZ += stepZ;
                            }
                            stepZ = -stepZ;
                            break;
                        }
                    case 2:
                        // Here the vertical correction is applied every tick with no countdown
                        // guard, so after countdown the correction keeps accumulating.
                        velZ += stepZ;
                        advanceAction();
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (flags) {
                    case 1:
                        {
                            startAction(66);
                            countdown = flightTime >> 1;
                            int rise = ((targetHeight - height) / flightTime >> 2) / flightTime;
                            stepScale <<= 1;
                            stepZ = -rise;
                            for (int step = countdown; step >= 0; step--) {
                                velZ += stepZ;
                            }
                            stepZ = -stepZ;
                            break;
                        }
                    case 2:
                        if (countdown-- > 0) {
                            velZ += stepZ;
                        }
                        advanceAction();
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (flags) {
                    case 1:
                        {
                            startAction(65);
                            int rise = ((targetHeight - height) / flightTime >> 2) / flightTime;
                            stepScale <<= 1;
                            countdown = flightTime >> 1;
                            stepZ = -rise;
                            for (int step = countdown; step >= 0; step--) {
                                velZ += stepZ;
                            }
                            stepZ = -stepZ;
                            break;
                        }
                    case 2:
                        if (countdown-- > 0) {
                            velZ += stepZ;
                        }
                        advanceAction();
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (flags) {
                    case 1:
                        {
                            startAction(53);
                            countdown = flightTime >> 1;
                            // Uses a spin factor of 3 instead of 4. The curve is mirrored compared
                            // with action 1, because velX is pushed along the curve first.
                            stepX = (Math.max(spin, 0) * 3 << 7) / flightTime / countdown;
                            if (Game.kickDirection == 1) {
                                for (int step = countdown; step >= 0; step--) {
                                    velX += stepX;
                                }
                                // After the pre-bias, the return step is made 40% larger
                                // (stepX/5*2), so the curve overshoots back past its start. For
                                // example, stepX 10 becomes -14.
                                stepX = -stepX - (stepX / 5 << 1);
                            } else {
                                for (int step = countdown; step >= 0; step--) {
                                    velX -= stepX;
                                }
                                stepX += stepX / 5 << 1;
                            }
                            int rise = ((targetHeight - height) / flightTime >> 2) / flightTime;
                            stepScale <<= 1;
                            stepZ = -rise;
                            for (int step = countdown; step >= 0; step--) {
                                velZ += stepZ;
                            }
                            stepZ = -stepZ;
                            break;
                        }
                    case 2:
                        // Curve and lift both stop once countdown is exhausted, so the tail of the
                        // flight travels straight.
                        if (countdown-- > 0) {
                            velZ += stepZ;
                            velX += stepX;
                        }
                        advanceAction();
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (flags) {
                    case 1:
                        {
                            startAction(57);
                            countdown = flightTime >> 1;
                            stepX = (Math.max(spin, 0) * 3 << 7) / flightTime / countdown;
                            if (Game.kickDirection == 1) {
                                for (int step = countdown; step >= 0; step--) {
                                    velX -= stepX;
                                }
                            } else {
                                for (int step = countdown; step >= 0; step--) {
                                    velX += stepX;
                                }
                                stepX = -stepX;
                            }
                            int rise = ((targetHeight - height) / flightTime >> 2) / flightTime;
                            stepScale <<= 1;
                            stepZ = -rise;
                            for (int step = countdown; step >= 0; step--) {
                                velZ += stepZ;
                            }
                            stepZ = -stepZ;
                            break;
                        }
                    case 2:
                        velX += stepX;
                        if (countdown-- > 0) {
                            velZ += stepZ;
                        }
                        advanceAction();
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (flags) {
                    case 1:
                        {
                            startAction(65);
                            int rise = ((targetHeight - height) / flightTime >> 2) / flightTime;
                            stepScale <<= 1;
                            countdown = flightTime >> 1;
                            stepZ = -rise;
                            for (int step = countdown; step >= 0; step--) {
                                velZ += stepZ;
                            }
                            stepZ = -stepZ;
                            break;
                        }
                    case 2:
                        // The vertical correction is applied eight times over, and only while y is
                        // below 32000, which gives a sharp late dip near that line.
                        if (y < 32000) {
                            velZ += stepZ << 3;
                        }
                        advanceAction();
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                switch (flags) {
                    case 1:
                        startAction(68);
                        countdown = flightTime >> 1;
                        // Sideways curve only; this kind has no vertical shaping and leaves velZ
                        // untouched.
                        stepX = (Math.max(spin, 0) * 4 << 7) / flightTime / countdown;
                        if (Game.kickDirection == 1) {
                            for (int step = countdown; step >= 0; step--) {
                                velX -= stepX;
                            }
                            break;
                        }
                        for (int step = countdown; step >= 0; step--) {
                            velX += stepX;
                        }
                        stepX = -stepX;
                        break;
                    case 2:
                        velX += stepX;
                        advanceAction();
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                switch (flags) {
                    case 1:
                        {
                            startAction(61);
                            int rise = ((targetHeight - height) / flightTime >> 2) / flightTime;
                            stepScale <<= 1;
                            countdown = flightTime >> 1;
                            stepZ = -rise;
                            for (int step = countdown; step >= 0; step--) {
                                velZ += stepZ;
                            }
                            stepZ = -stepZ;
                            break;
                        }
                    case 2:
                        if (countdown-- > 0) {
                            velZ += stepZ;
                        }
                        advanceAction();
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                switch (flags) {
                    case 1:
                        startAction(57);
                        countdown = flightTime >> 1;
                        // Same biased curve as action 5, but the curve stops once countdown runs
                        // out and there is no vertical shaping.
                        stepX = (Math.max(spin, 0) * 3 << 7) / flightTime / countdown;
                        if (Game.kickDirection == 1) {
                            for (int step = countdown; step >= 0; step--) {
                                velX += stepX;
                            }
                            stepX = -stepX - (stepX / 5 << 1);
                            break;
                        }
                        for (int step = countdown; step >= 0; step--) {
                            velX -= stepX;
                        }
                        stepX += stepX / 5 << 1;
                        break;
                    case 2:
                        if (countdown-- > 0) {
                            velX += stepX;
                        }
                        advanceAction();
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                // Start of a kick: pick the target point from the kick flags
                if ((flags & 0x40) != 0) {
                    targetX = 100864;
                    targetY = 72064;
                } else if ((flags & 8) != 0) {
                    targetX = 135424;
                    targetY = 60288;
                } else if ((flags & 0x10) != 0) {
                    targetX = 100864;
                    targetY = 48768;
                } else if ((flags & 0x20) != 0) {
                    targetX = 66304;
                    targetY = 60288;
                } else if ((flags & 0x800) != 0) {
                    targetX = 100864;
                    targetY = 59904;
                }
                // Reduced power scaling applies only outside practice mode, and only while
                // powerScale is under 128; 128 means full power.
                if (powerScale < 128 && !Game.practiceMode) {
                    // kickerIndex must be a valid unit index here. Its default of -1 would throw.
                    setKickPower(Game.units[kickerIndex].kickPower * powerScale >> 7);
                } else {
                    setKickPower(Game.units[kickerIndex].kickPower);
                }
                height = 2560;
                if (Game.units[kickerIndex].isUserTeam()) {
                    // Kicks by the user team get 3/4 of the launch lift of other kicks.
                    velZ = Math.abs(flightTime * ((Physics.timeStep * Physics.gravity >> 7) * 3 >> 2) >> 1);
                } else {
                    velZ = Math.abs(flightTime * (Physics.timeStep * Physics.gravity >> 7) >> 1);
                }
                if (powerScale < 128 && !Game.practiceMode) {
                    velZ = velZ * powerScale >> 7;
                }
                moving = true;
                action = 13;
                Game.playSound(34);
            // Falls through from action 14: once set up, the kick continues in this same call as a
            // ball in flight.
            case 13:
                {
                    // Ball in flight: control switching, bounces, pick-ups and goal checks
                    int scored = 0;
                    // A pending kick keeps the kick timer topped up unless flag 0x400 is set or
                    // the game is in phase 5.
                    if ((flags & 0x400) == 0 && kickCount > 0 && Game.phase != 5) {
                        Game.kickTimer = 2400;
                    }
                    if (!Game.replaying && !Game.practiceMode && (flags & 0x100) != 0
                            && (Game.getSelectedSlot() < 7 || Game.controlled.index < 7)
                            && (Game.lockedIndex == 0 || Game.units[Game.lockedIndex].y > y)) {
                        Unit receiver;
                        if ((flags & 1) != 0) {
                            // For an aimed pass, the landing point decides the receiver. The
                            // controlled unit is kept if it is within 10 squared units of the
                            // nearest one, which prevents flicking between players.
                            if ((receiver = Game.findNearest(landingX, landingY, 1, 9)) != Game.controlled) {
                                int distNearest = (landingX - receiver.x) * (landingX - receiver.x)
                                        + (landingY - receiver.y) * (landingY - receiver.y);
                                int distControlled = (landingX - Game.controlled.x) * (landingX - Game.controlled.x)
                                        + (landingY - Game.controlled.y) * (landingY - Game.controlled.y);
                                if (distControlled - distNearest < 10) {
                                    receiver = Game.controlled;
                                }
                            }
                        } else {
                            receiver = Game.findNearest(x, y, 1, 9);
                        }
                        if (receiver.isUserTeam() && receiver != Game.controlled && Game.getZone(aimX, aimY) != 0) {
                            Game.clearSelection();
                            Game.lockedIndex = 0;
                            if (Game.controlMode == 0) {
                                receiver.selected = true;
                            }
                            Game.selectUnit(0, 0, receiver, false);
                        }
                    }
                    // While airborne, gravity is integrated. lastHeight records the height before
                    // the step, so that the first ground contact can tell a real fall from
                    // rolling.
                    if (height > 0) {
                        if (Game.phase != 5 && (flags & 1) != 0 && !Game.practiceMode) {
                            anim[13] = Math.min(5, flightTime >> 4) * 2;
                        }
                        if (height > 20480) {
                            setSpriteSize(8);
                        } else if (height > 10240) {
                            setSpriteSize(6);
                        } else {
                            setSpriteSize(4);
                        }
                        velZ += Physics.timeStep * Physics.gravity >> 7;
                        lastHeight = height;
                        height += velZ;
                    } else {
                        // First touch of the ground after a real fall
                        if (lastHeight > 50) {
                            lastHeight = height;
                            if (!Game.bounceShown && Game.getZone(x, y) != 0) {
                                Game.setEffect(Game.dustEffect, 0, false);
                                Game.resetEffect(Game.dustEffect);
                                Game.placeEffect(Game.dustEffect, (x >> 7) - Game.cameraX, (y >> 7) - Game.cameraY);
                                Game.bounceShown = true;
                            }
                        }
                        // Both 0x100 and 0x1 must be set (257 = 0x101): this is a shot still in
                        // its first flight. Zone 1 is a line-out; zones 2 and 4 are handled as a
                        // line-out; zone 0 is a miss; any other zone counts as a goal, or ends the
                        // shot in phase 5.
                        if ((flags & 0x101) == 257) {
                            Game.shotInput[0] = 0;
                            Game.shotInput[1] = 0;
                            Game.shotInput[2] = 0;
                            int zone;
                            if ((zone = Game.getZone(x, y)) == 1) {
                                Game.handleLineOut(true);
                                return;
                            }
                            if (zone != 2 && zone != 4) {
                                if (zone == 0) {
                                    Game.handleMiss();
                                    return;
                                }
                                if (Game.phase == 5) {
                                    Game.finishShot();
                                } else {
                                    scored = 1;
                                }
                                ballDead = true;
                            } else {
                                Game.handleLineOut(false);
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
                        // Ground friction keeps 110/128 of the speed each bounce.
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
                            Game.resetAnimation(anim, 5);
                        } else {
                            int speed;
                            if ((speed = Math.abs(velX) + Math.abs(this.velY) >> 1) <= 50) {
                                anim[13] = 6;
                            } else if (speed <= 200) {
                                anim[13] = 4;
                            }
                        }
                        // Clearing bit 1 marks the first flight as over, so later landings are not
                        // judged as shots.
                        flags &= ~1;
                    }
                    if (height < 0) {
                        height = 0;
                    }
                    y += this.velY;
                    x += velX;
                    int tileX = x >> 7;
                    int tileY = y >> 7;
                    if ((flags & 0x101) == 257) {
                        // Edge checks in tile units (position>>7). Beyond the top or the side
                        // lines above the goal line is a miss; beyond the bottom, or the sides
                        // below it, is a line-out.
                        if (tileY <= 0 || tileX <= 0 && tileY <= Game.getGoalLineY() >> 7
                                || tileX >= 1575 && tileY <= Game.getGoalLineY() >> 7) {
                            Game.handleMiss();
                            return;
                        }
                        if (tileY >= 705 || tileX <= 0 && tileY > Game.getGoalLineY() >> 7
                                || tileX >= 1575 && tileY > Game.getGoalLineY() >> 7) {
                            Game.handleLineOut(true);
                            return;
                        }
                    }
                    // Pickup checks skip phase 5 and skip the kicker itself.
                    if (Game.phase != 5) {
                        for (int slot = 1; slot <= 9; slot++) {
                            Unit other = Game.units[slot];
                            if (kickerIndex != other.index) {
                                int reachHeight = 3840;
                                int reachWidth = 1408;
                                int otherAnim;
                                // Animations 51–58 double the catch width, and 48–50 extend the
                                // catch height.
                                if ((otherAnim = other.anim[5]) >= 51 && otherAnim <= 58) {
                                    reachWidth = 2816;
                                } else if (otherAnim >= 48 && otherAnim <= 50) {
                                    reachHeight = 8448;
                                }
                                // Slot 1 cannot take ball flags 16 or 64. Slot 6 can take flag 16
                                // only when its role is 2.
                                if (height <= reachHeight && (slot != 1 || ball.flags != 16 && ball.flags != 64)
                                        && (slot != 6 || ball.flags != 16 || other.getRole() == 2)) {
                                    if (x >= other.x - reachWidth && x <= other.x + reachWidth && y <= other.y + 1280 && y >= other.y - 2560) {
                                        if (kickerIndex > 0) {
                                            int kickerDist = (tileX - (Game.units[kickerIndex].x >> 7)) * (tileX - (Game.units[kickerIndex].x >> 7))
                                                    + (tileY - (Game.units[kickerIndex].y >> 7)) * (tileY - (Game.units[kickerIndex].y >> 7));
                                            // A player near the ball only receives it once the
                                            // ball has travelled more than reach/2 tiles from the
                                            // kicker, which keeps the kicker's own team from
                                            // catching it at the foot. The loop stops either way.
                                            if (kickerDist > reach * reach >> 2) {
                                                other.receiveBall();
                                            }
                                            break;
                                        }
                                        other.receiveBall();
                                        break;
                                    }
                                    int dx = other.x - x;
                                    int dy = other.y - y;
                                    // Fast balls can skip over the catch box in one step, so a
                                    // sign change in dx or dy between the previous and current
                                    // positions is checked instead.
                                    if (Math.abs(dx) < 3712 && Math.abs(dy) < 3712 && height < 3840) {
                                        int prevDx = other.x - (x - velX);
                                        int prevDy = other.y - (y - this.velY);
                                        // The ball crossed the player during this step
                                        if (dx > 0 && prevDx < 0 || dx < 0 && prevDx > 0 || dy > 0 && prevDy < 0
                                                || dy < 0 && prevDy > 0) {
                                            // The line through the ball's position with direction
                                            // (velX, velY), written as ax+by+c=0. The long math
                                            // avoids overflow in the products.
                                            long lineA = -this.velY;
                                            long lineB = velX;
                                            long lineC = -(y * velX - x * this.velY);
                                            long px = other.x;
                                            long py = other.y;
                                            long distance;
                                            if (lineA == 0L && lineB == 0L) {
                                                distance = sqrt((int) ((px - x) * (px - x) + (py - y) * (py - y)));
                                            } else {
                                                // Distance from the player to the ball's path
                                                distance = Math.abs(lineA * px + lineB * py + lineC) / sqrt((int) (lineA * lineA + lineB * lineB));
                                            }
                                            if (distance < 512L) {
                                                if (Game.matchType == 3) {
                                                    // In match type 3, only the designated receiver (or
                                                    // anyone, when the receiver is -1) can take a ball
                                                    // that crosses its path.
                                                    if (targetReceiver == -1 || targetReceiver == other.index) {
                                                        other.receiveBall();
                                                    }
                                                } else {
                                                    other.receiveBall();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (hitsPost()) {
                        // A post or bar hit beyond the goal line is a line-out. Otherwise a live
                        // shot scores, or ends in phase 5.
                        if (y > Game.getGoalLineY() && (flags & 0x101) == 257) {
                            Game.handleLineOut(true);
                            scored = 0;
                        } else if ((flags & 0x101) == 257) {
                            if (Game.phase == 5) {
                                Game.finishShot();
                            } else {
                                scored = 1;
                            }
                        }
                        ballDead = true;
                        flags &= ~1;
                        // Reflect the velocity on the surface that was hit
                        int[] velocity = {velX, this.velY};
                        int[] normal = Game.getSurfaceNormal(x, y);
                        // The ball steps back out of the surface before reflecting. v - 2(v·n)n is
                        // the reflection, and the result is damped to a quarter.
                        stepBack();
                        Game.scale(Game.dot(velocity, normal) << 1, normal);
                        Game.subtract(velocity, normal);
                        velX = velocity[0] >> 2;
                        this.velY = velocity[1] >> 2;
                    }
                    if (scored != 0) {
                        Game.scoreGoal();
                    }
                    // The flight ends 10 ticks after flightTime reaches zero, or earlier once the
                    // ball is low and slow. A set-piece flag (0xf8) then sends the nearest player
                    // to collect the ball.
                    if (flightTime-- < -10 || height < 128 && Math.abs(this.velY) < 384 && Math.abs(velX) < 384) {
                        kickerIndex = -1;
                        flightTime = -1;
                        if ((flags & 0xf8) != 0) {
                            Unit nearest = Game.findNearest(ball.x, ball.y, 1, 9);
                            nearest.moveTo(ball.x, ball.y);
                            nearest.flags = 128;
                            flags = 512;
                        }
                    }
                    return;
                }
            case 15:
                // Movement is scaled by depth, giving perspective: at tile row 320 the factor is
                // 122/122 = 1, and near row 198 motion shrinks to 0.
                x += velX * ((y >> 7) - 198) / 122;
                y += this.velY * ((y >> 7) - 198) / 122;
                velZ += Physics.timeStep * Physics.dropGravity >> 7;
                height += velZ;
                if (height <= 0) {
                    // Each ground bounce keeps a quarter of the falling speed.
                    velZ = -(velZ >> 2);
                    height += velZ;
                }
                screenY = y - height;
                updateScreen();
                return;
            case 16:
                // Waits for the intro animation to finish before serving the ball.
                if (Game.practiceMode) {
                    if (Game.keeperAnim[5] != 3) {
                        if (!Game.isAnimationDone(Game.keeperAnim)) {
                            return;
                        }
                        Game.setAnimation(Game.keeperAnim, 3, false);
                    }
                } else if (Game.sceneAnim[5] != 7 && !Game.isAnimationDone(Game.sceneAnim)) {
                    return;
                }
                countdown = 28;
                targetX = (Game.kickDirection == 1 ? 161 : 76) << 7;
                targetY = 38272;
                targetHeight = 13312;
                x = Game.getGoalX() + 1792;
                y = 30080;
                height = 5120;
                screenY = y - height;
                setKickPower(1300);
                // flightTime is set by setKickPower and must be non-zero here.
                velZ = (targetHeight - height) / flightTime;
                action = 17;
            // Falls through from action 16. The countdown of 28 ticks delays the release, and the
            // taker's animation starts on the tick the countdown reaches 0.
            case 17:
                if (--countdown > 0) {
                    return;
                }
                if (countdown == 0) {
                    Game.setAnimation(Game.taker.anim, 2, false);
                }
                if (!Game.keeperLocked && Game.goalkeeper.anim[5] == 0 && Game.phase == 5) {
                    Game.finishShot();
                }
                y += this.velY;
                // Once past targetY, the ball stops and control passes to the taker and keeper.
                if (y > targetY) {
                    Game.units[15].finished = true;
                    Game.taker.action = 4;
                    Game.sceneStep = 0;
                    Game.setAnimation(Game.keeperAnim, 4, false);
                    halt();
                    Game.playSound(19);
                    return;
                }
                x += velX;
                height += velZ;
                screenY = y - height;
                updateScreen();
                moving = true;
                return;
            default:
                break;
        }
        int tileY = y >> 7;
        Unit keeper = Game.goalkeeper;
        if (isLoose() || markerState == 1) {
            if (keeper.anim[5] == 2 && Game.isAnimationDone(keeper.anim)) {
                // The save window in tile rows narrows with difficulty: 228–248, then 231–245,
                // then 234–242.
                if (Game.difficulty == 0 && tileY >= 228 && tileY <= 248 || Game.difficulty == 1 && tileY >= 231 && tileY <= 245
                        || (Game.difficulty == 2 || Game.difficulty == 3) && tileY >= 234 && tileY <= 242) {
                    keeperReact(true, 0);
                    return;
                }
            } else if (keeper.anim[5] == 0 && keeper.anim[7] == 3 && keeper.anim[4] == 0 && Math.abs(Game.random.nextInt() % 100) < saveChance) {
                keeperReact(false, 1 + Math.abs(Game.random.nextInt() % 3));
                return;
            }
        }
        if (y < 32000 && keeperDiveEnabled && (keeper.anim[5] == 1 || keeper.anim[5] == 4 || keeper.anim[5] == 5)) {
            Game.setAnimation(keeper.anim, 9, false);
        }
        if (y <= 30464 && markerState == 0) {
            if ((keeper.anim[5] == 1 || keeper.anim[5] == 4 || keeper.anim[5] == 5 || keeper.anim[5] == 9)
                    && (keeper.facing == 1 && x > Game.getGoalX() + 4608 || keeper.facing == 0 && x < Game.getGoalX() - 1024) && screenY > 13824) {
                Game.freezePlay();
                Game.clearInput();
                Game.celebrating = true;
                Game.playSound(30);
                Game.showMessage(36);
                return;
            }
            Game.markerX = x;
            Game.markerY = screenY;
            if ((Game.displayFlags & 1) != 0) {
                Game.markerX = Game.altMarkerX;
                Game.markerY = Game.altMarkerY;
            }
            // The marker is "on target" only inside the goal mouth and between screen rows 180 and
            // 220. Otherwise markerState becomes 2, so this block runs only once per shot.
            if (Game.markerX >> 7 <= Game.getGoalX() + 3584 >> 7 && Game.markerX >> 7 >= Game.getGoalX() >> 7 && Game.markerY >> 7 <= 220 && Game.markerY >> 7 >= 180) {
                markerState = 1;
            } else {
                markerState = 2;
            }
            Game.updateMarker();
        }
        // Once the ball is above the reset line, everything is reset back to action 16 for the
        // next serve, but only after readyState is non-zero.
        if (y < 30080) {
            if (Game.readyState() == 0) {
                return;
            }
            markerState = 0;
            flags = 0;
            action = 16;
            ball.moving = false;
            holding = false;
            anim[13] = 2;
        }
    }

    public final void update() {
        switch (index) {
            case 0:
                // Outside practice mode, index 0 runs the scripted kick states. Free flight
                // (actions 13/14) and practice mode use the free-ball update.
                if (!Game.practiceMode && action != 13 && action != 14) {
                    updateBall();
                    return;
                }
                updateFreeBall();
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
                    Game.lastTag = tag;
                }
                if (Game.practiceMode) {
                    // In practice mode, a tutorial flag selects the keeper only when its zone bit
                    // matches: 8↔2, 0x20↔4, 0x200↔8.
                    if ((Game.tutorialFlags & 8) != 0 && zoneBit == 2 || (Game.tutorialFlags & 0x20) != 0 && zoneBit == 4 || (Game.tutorialFlags & 0x200) != 0 && zoneBit == 8) {
                        selected = true;
                    }
                    if (selected) {
                        updateKeeperSelected();
                        return;
                    }
                    updateKeeper();
                    return;
                }
                updateKeeper();
                return;
            case 14:
                updateAuxiliary();
                return;
            case 15:
                updateIndicator();
                return;
            default:
                break;
        }
    }
}
