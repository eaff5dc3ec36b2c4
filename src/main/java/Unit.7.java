import javax.microedition.lcdui.Graphics;

// Positions are fixed-point values with 7 fractional bits (>> 7 gives pixels).
public final class Unit implements Drawable, Tickable {
    private static final int MOVE_FRAMES = 13;
    private static final int S_PRE_MARCH = 1;
    private static final int S_MOVE = 2;
    private static final int S_LANDED = 3;
    private static final int S_FINISHED = 4;
    private static final int S_DOWN = 5;
    private static final int S_EMERGE = 6;
    private static final int S_LAUNCH = 7;
    private static final int S_FLEE = 8;
    private static final int OUTPOST_HEIGHT = 38272;
    private static final int TOWER_HEIGHT = 25856;
    private static final int BOAT_HEIGHT = 19840;
    private static final int MID_BOARD = 48768;
    private static final int OVERLAP = 640;
    private static final int BATTLEFIELD_Y = 72064;
    private static final int EAST_X = 135424;
    private static final int BOSS_X = 100864;
    private static final int WEST_X = 66304;
    private static final int FIRE_STRIKE_Y = 60288;
    private static final int FOOTMAN_SIZE = 4;
    private static final int RADIANT_CLEARANCE_SQ = 10000;

    int type;
    int slot;
    int posX;
    int posY;
    static int height;
    int velZ;
    int velX;
    int targetX;
    int targetY;
    static int counterL;
    int lifetime;
    int lastCode;
    static int phase;
    static int stage;
    static int altitude2;
    static int turn;
    int cachedJ;
    int scrollSnap;
    int distance;
    int duration;
    int bonus;
    int state;
    int flags;
    int comboCount;
    int pendingLevel;
    int hitState;
    int aiType;
    int angle;
    int altitude;
    boolean blocked;
    boolean dirty;
    boolean active;
    boolean visible;
    boolean charged;
    int[] animFrames;
    static int animTick = 0;
    static int targetIndex = -1;
    static int cooldown;
    static int aggression3;
    static boolean hunting;
    static int capacity = 64;
    static Unit leader;
    static int lastBest = -1;
    int agility;
    int animIndex;
    int accelX;
    int teamIndex;
    public static int attackCount;
    static int[] debugTrace = new int[21];
    static int debugCursor;

    final void moveToLane(final int challengeLane) {
        int unitStartX;
        int unitStartY;
        if (game.fielding) {
            if (challengeLane > 1) {
                Unit runner;
                if ((runner = game.runnerAt(challengeLane - 1, null)) != null) {
                    // While fielding, a move is refused if the runner on the previous base is held
                    // by flags 0x3000; lane 1 checks lane 4 instead, since it wraps around.
                    if ((runner.flags & 0x3000) != 0) {
                        return;
                    }
                }
            } else {
                Unit runner;
                if ((runner = game.runnerAt(4, null)) != null) {
                    if ((runner.flags & 0x3000) != 0) {
                        return;
                    }
                }
            }
        }
        // Nothing happens when the requested lane is already the current one, except that capacity
        // goes back to its base value of 64.
        final int currentSpeed = getSpeed();
        if (currentSpeed != challengeLane) {
            // leader.flags is changed before the collision test so the test can restore it if the
            // move is cancelled.
            final int savedFlags = leader.flags;
            switch (challengeLane) {
                case 1:
                    unitStartX = EAST_X;
                    unitStartY = FIRE_STRIKE_Y;
                    leader.flags = 8;
                    break;
                case 2:
                    unitStartX = BOSS_X;
                    unitStartY = MID_BOARD;
                    leader.flags = 16;
                    break;
                case 3:
                    unitStartX = WEST_X;
                    unitStartY = FIRE_STRIKE_Y;
                    leader.flags = 32;
                    break;
                case 4:
                default:
                    unitStartX = BOSS_X;
                    unitStartY = BATTLEFIELD_Y;
                    leader.flags = 64;
                    break;
                case 5:
                    unitStartX = BOSS_X;
                    unitStartY = 59904;
                    leader.flags = 2048;
                    break;
            }
            if (!game.fielding) {
                if (game.fielderAt(challengeLane) == 0) {
                    game.moveCounter = 0;
                    boolean collide = false;
                    if (type == 3 && challengeLane == 1) {
                        collide = true;
                    } else {
                        // Distance is measured in whole pixels; RADIANT_CLEARANCE_SQ of 10000
                        // means a radius of 100 pixels.
                        int ddx = (unitStartX >> 7) - (posX >> 7);
                        int ddy = (unitStartY >> 7) - (posY >> 7);
                        int abs = ddx * ddx + ddy * ddy;
                        if (abs < RADIANT_CLEARANCE_SQ) {
                            collide = true;
                        }
                    }
                    if (collide) {
                        leader.flags = savedFlags;
                        game.setSelection(false, -1);
                        bonus = 0;
                        setPose(challengeLane, false);
                        // This cancels the 6 that chooseGoal adds to duration; bonus is then set
                        // to 13 so the move starts at full speed with no ramp.
                        duration -= 6;
                        bonus = 13;
                        visible = false;
                        return;
                    }
                }
            }

            int duration1 = 0;
            if (game.fielding) {
                duration1 = pickFrame(posX, posY, unitStartX, unitStartY);
            }
            // pickFrame reads positions before enterFinalState runs, which is why this order has
            // to stay.
            enterFinalState();
            int pos;
            if (game.fielding && (pos = game.fielderAt(challengeLane)) != 0) {
                game.setAnim(game.units[pos].animFrames, duration1);
                game.units[pos].state = S_DOWN;
            }
        } else {
            capacity = 64;
        }
    }

    private void attackUnit(final int unitId) {
        int frame = clampTo(game.units[unitId].posX, game.units[unitId].posY);
        game.setAnim(game.units[unitId].animFrames, frame);
        game.units[unitId].state = S_DOWN;
        attackCount = unitId;
    }

    private int clampTo(final int clampTargetX, final int clampTargetY) {
        leader.targetX = clampTargetX;
        leader.targetY = clampTargetY;
        leader.flags = 128;
        int duration1;
        duration1 = pickFrame(posX, posY, leader.targetX, leader.targetY);
        enterFinalState();
        return duration1;
    }

    final void chooseGoal() {
        int challengeLane;
        if (pendingLevel == 1) {
            targetX = Unit.EAST_X;
            targetY = Unit.FIRE_STRIKE_Y;
            if (comboCount == 4) {
                challengeLane = 1;
            } else {
                challengeLane = 0;
            }
        } else if (pendingLevel == 2) {
            targetX = Unit.BOSS_X;
            targetY = Unit.MID_BOARD;
            if (pendingLevel > comboCount) {
                challengeLane = 3;
            } else {
                challengeLane = 1;
            }
        } else if (pendingLevel == 3) {
            targetX = Unit.WEST_X;
            targetY = Unit.FIRE_STRIKE_Y;
            if (pendingLevel > comboCount) {
                challengeLane = 2;
            } else {
                challengeLane = 3;
            }
        } else {
            targetX = Unit.BOSS_X;
            targetY = Unit.BATTLEFIELD_Y;
            challengeLane = 0;
        }
        if (animFrames[5] != challengeLane) {
            game.setAnim(animFrames, challengeLane);
        } else {
            game.setAnim(animFrames, -1);
        }
        setJumpHeight(animIndex);
        // While fielding, a unit whose hitState is under 30 starts at full speed and gets no extra
        // duration.
        if (game.fielding && hitState < 30) {
            bonus = 13;
            return;
        }
        if (!game.fielding || (flags & 0x1000) == 0 && !game.holdRunners) {
            duration += 6;
        }
    }

    final void setSpeed(final int challengeLane) {
        if (comboCount != 4) {
            if ((flags & 0x20) == 0) {
                // A unit heading away from its base turns back when the input is not lane 1; it
                // moves on to the next base only if its altitude has reached twice the current
                // base.
                if (challengeLane != 1 && pendingLevel > comboCount && getDirection() == 0) {
                    pendingLevel = comboCount;
                    state = S_PRE_MARCH;
                    return;
                }
                // altitude is set in updateAltitude to comboCount * 2, with 6 raised to 8, so
                // these values match the key masks in updateBlock.
                if (challengeLane != 2 && altitude >= comboCount * 2) {
                    if (pendingLevel != comboCount || getDirection() == 0) {
                        hitState = 0;
                    }
                    pendingLevel = comboCount + 1;
                    state = S_PRE_MARCH;
                }
            }
        }
    }

    private void checkEffect(final int requiredFlags) {
        if ((game.keysPressed & requiredFlags) != 0) {
            setSpeed(0);
        }
    }

    private void updateBlock() {
        if (game.screen == 3) {
            if (!game.autoPlay && game.outs < 3 && (flags & 0x3000) == 0) {
                if (altitude == 2) {
                    checkEffect(0x40008);
                } else if (altitude == 4) {
                    checkEffect(0x80020);
                } else if (altitude == 8) {
                    checkEffect(0x200200);
                }
            }
        }
        switch (state) {
            case S_PRE_MARCH:
                chooseGoal();
                state = S_MOVE;
                if ((flags & 0x1008) != 0) {
                    flags |= 1;
                } else {
                    flags = 1;
                }
                // falls through to start moving right away
            case S_MOVE:
                advance(false);
                break;
            case S_LANDED:
                if (getDirection() != 0) {
                    if (comboCount < 4) {
                        // A runner that leaves a base clears its slot, but only if the base still
                        // names this unit.
                        if (game.bases[comboCount - 1] == slot && (leader.flags & 0x100) == 0) {
                            game.bases[comboCount - 1] = 0;
                        }
                    }
                    if (hunting && getDirection() == 4 && game.outs < 3) {
                        game.scoreRun(this, false);
                    }
                }
                hitState++;
                setLaneFrame();
                updateAltitude();
                break;
            case S_FINISHED:
                triggerEnding();
                break;
            case S_EMERGE:
                settle();
                break;
            case S_LAUNCH:
                fadeOut();
                break;
            case S_FLEE:
                updateLaunch();
                break;
        }
    }

    private void updateLaunch() {
        if ((flags & 0x2000) != 0) {
            if (bonus >= 0) {
                // The launch slows down in fifths as bonus counts down; once it reaches zero or
                // the unit stops, placement starts again.
                if (bonus-- != 0 && (velZ != 0 || velX != 0)) {
                    velZ = angle * bonus / 5;
                    velX = altitude * bonus / 5;
                } else {
                    initPlacement();
                }
            }
        }
        posX += velZ;
        posY += velX;
        game.placeSprite(animFrames, (posX >> 7) - game.cameraX, (posY >> 7) - game.cameraY);
    }


    public final void endAction() {
        state = S_PRE_MARCH;
        dirty = true;
        hitState = 30;
        bonus = 0;
        visible = true;

        flags = 8;
    }


    private void advance(final boolean checked) {
        if (!game.autoPlay) {
            game.idleTimer = 40 * 60;
        }
        int vx, vy;
        // ease in over the first frames of the move
        if (++bonus < MOVE_FRAMES) {
            vx = velZ * bonus / MOVE_FRAMES;
            vy = velX * bonus / MOVE_FRAMES;
        } else {
            vx = velZ;
            vy = velX;
        }
        if (checkBand() || (!game.fielding && game.autoPlay)) {
            posX += vx;
            posY += vy;
            duration--;
            // The unit lands only when the countdown hits zero and both step components are
            // non-zero; the position is then snapped exactly to the target so rounding errors from
            // the ramp do not build up.
            if (duration == 0 && vx != 0 && vy != 0) {
                velZ = 0;
                velX = 0;
                state = S_LANDED;
                if (!checked || (flags & 194) == 0) {
                    posX = targetX;
                    posY = targetY;
                    game.busy = false;
                    // A tag here ends the arrival, so comboCount and pendingLevel are left as they
                    // were.
                    if (!checkQueue()) return;
                    if ((flags & 0x18) != 0 && (leader.flags & 0x100) == 0 && pendingLevel > comboCount) {
                        if (game.screen != 3) {
                            game.updateHud(0);
                        }
                        game.stats[teamIndex][28]++;
                    }
                    if (checked && (flags & 0x200) != 0) {
                        flags = 516;
                    } else {
                        flags = 4;
                        if (!game.autoPlay) {
                            game.playSound(33);
                        }
                    }
                    // The reached base becomes current and the next base is queued; the angle is
                    // 128 times the base number, and any level outside 2 to 4 restarts at first
                    // base.
                    comboCount = pendingLevel;
                    switch (pendingLevel) {
                        case 2:
                            pendingLevel = 3;
                            angle = 256;
                            break;
                        case 3:
                            pendingLevel = 4;
                            angle = 384;
                            break;
                        case 4:
                            angle = 512;
                            break;
                        default:
                            if (pendingLevel != 1) {
                                comboCount = 1;
                            }
                            pendingLevel = 2;
                            angle = 128;
                            break;
                    }
                    if (checked && game.fielding) {
                        visible = true;
                    }
                }
            } else if (duration > 0) {
                // Bit 4 marks a unit that is standing on a base, so it is cleared as long as the
                // move is still in progress.
                flags &= ~4;
                if (checked && ((flags & 0x18) == 0 || (flags & 0x800) != 0)) {
                    considerAttack();
                }
            }
            game.placeSprite(animFrames, (posX >> 7) - game.cameraX, (posY >> 7) - game.cameraY);
        } else {
            setSpeed(0);
        }
    }

    private boolean checkQueue() {
        Unit holder = game.ballHolder();
        if (holder != null && holder.getSpeed() == pendingLevel) {
            // Tag odds are capped at 5 in 5; a roll of 0 to 4 that falls under the cap tags the
            // runner, unless flag 0x1000 blocks the tag.
            final int tagChance = Math.min(5, aggression3);
            if ((flags & 0x1000) == 0 &&
                    (Math.abs(game.random.nextInt() % 5) < tagChance)) {
                resolveHit(holder);
                return false;
            } else {
                game.announce(2);
                lastBest = slot;
            }
        }
        return true;
    }

    private void fadeOut() {
        posX += velZ;
        posY += velX;
        game.placeSprite(animFrames, (posX >> 7) - game.cameraX, (posY >> 7) - game.cameraY);
        final int exitX = (game.fielding) ? 122240 : 79488;
        final int exitY = (game.fielding) ? 85888 : 85888;
        // The unit is made inactive as soon as it passes the exit corner, even before duration
        // runs out.
        if (exitX <= posX + OVERLAP && exitY <= posY + OVERLAP) {
            active = false;
            dirty = false;
        }
        duration--;
        if (duration == 0) {
            int homeX = 79488;
            int homeY = 85888;
            if (game.fielding) {
                homeX = 122240;
                homeY = 85888;
            }
            // The unit is removed only when it is within OVERLAP (5 pixels) of home on both axes;
            // otherwise it keeps its duration at zero and carries on moving.
            if (!(homeX <= posX + OVERLAP && homeX >= posX - OVERLAP && homeY <= posY + OVERLAP && homeY >= posY - OVERLAP)) {
                return;
            }
            if (this == game.selectedUnit) {
                game.selectedUnit = null;
            }
            game.removeUnit(this);
            active = false;
            dirty = false;
        }
    }

    private void triggerEnding() {
        posX += velZ;
        posY += velX;
        game.idleTimer = 40 * 60;
        // A runner that passes the plate corner ends the play; from the fourth cooldown onward it
        // stops where it is.
        if (posX > BOSS_X && posY > BATTLEFIELD_Y) {
            duration = 0;

            if (cooldown < 4) {
                game.startAnim(animFrames, 26, false);
            } else {
                velZ = 0;
                velX = 0;
                game.startAnim(animFrames, 31, false);
            }

            // Units in slots 10 to 13 switch from their idle poses 23 and 24 to 27 and 28, and
            // settle switches them back.
            for (int i = 10; i < 14; i++) {
                final Unit u;
                if ((u = game.units[i]) != null && u != game.selectedUnit) {
                    u.state = S_EMERGE;
                    switch (u.animFrames[5]) {
                        case 23:
                            game.startAnimAt(u.animFrames, 27, 0, 0, false);
                            break;
                        case 24:
                            game.startAnimAt(u.animFrames, 28, 0, 0, false);
                            break;
                    }
                }
            }
            state = S_EMERGE;
        }
        game.placeSprite(animFrames, (posX >> 7) - game.cameraX, (posY >> 7) - game.cameraY);
    }

    private void settle() {
        if (game.animFinished(animFrames)) {
            // The selected unit holds its end pose and sets idleTimer to 0 instead.
            if (this == game.selectedUnit) {
                game.idleTimer = 0;
                return;
            }
            switch (animFrames[5]) {
                case 27:
                    game.setAnim(animFrames, 23);
                    break;
                case 28:
                    game.setAnim(animFrames, 24);
                    break;
            }
            return;
        } else {
            posX += velZ;
            posY += velX;
        }
        game.idleTimer = 40 * 60;
    }

    private void updateAltitude() {
        if (game.forcedAt(comboCount, false) == 1) {
            altitude = comboCount * 2;
            if (altitude == 6) {
                altitude = 8;
            }
        } else if (comboCount == 1 && altitude == 2) {
        } else {
            altitude = 0;
        }
    }

    final void setLaneFrame() {
        if (comboCount == 1) {
            game.setAnim(animFrames, 6);
        } else if (comboCount == 2) {
            game.setAnim(animFrames, 4);
        } else if (comboCount == 3) {
            game.setAnim(animFrames, 5);
        } else {
            if (game.autoPlay && dirty) {
                dirty = false;
            }
        }
    }

    private boolean checkHit(final int tx, final int ty, final int frame1, final int flag) {
        // The squared distance is in fixed-point units, so it can overflow int once the gap is
        // more than about 46340 units (roughly 362 pixels).
        distance = integerSqrt((tx - posX) * (tx - posX) + (ty - posY) * (ty - posY));
        distance <<= 7;
        int calculateCategory;
        // The distance is bucketed in 34560 steps, which is 270 pixels in fixed point, and the
        // bucket is added to the lane's base angle.
        calculateCategory = distance / 34560;
        angle = frame1 + calculateCategory;
        // When the unit is holding its base, the category is measured back from 128.
        if (pendingLevel == comboCount) {
            calculateCategory = 128 - calculateCategory;
        }
        if (game.screen == 3) {
            // The base-clear check runs only on screen 3 and only once the category passes 100;
            // returning false stops the move for this tick.
            if (calculateCategory > 100) {
                if (frame1 != 0) {
                    if (game.isBaseClear(pendingLevel, this) && (pendingLevel != 4 || comboCount != 3)) {
                        if ((flags & 0x20) == 0) {
                            if (!game.isBaseClear(comboCount, this)) {
                                return false;
                            }
                        }
                    } else if (leader.targetX == targetX && leader.targetY == targetY) {
                        // Bit 0x20 marks the run as committed, and setSpeed ignores any further
                        // lane changes while it is set.
                        flags |= 0x20;
                        if (animFrames[5] != flag) {
                            game.startAnim(animFrames, flag, false);
                        }
                    }

                }
            }
        }
        return true;
    }

    /**
     * Each occupied base uses its own target point, base angle in steps of 128, and a pose frame
     * that depends on whether the unit is advancing to the next base.
     */
    private boolean checkBand() {
        boolean targetLoc;
        if (comboCount == 4) {
            targetLoc = checkHit(BOSS_X, BATTLEFIELD_Y, 0, -1);
        } else if (comboCount == 1) {
            targetLoc = checkHit(EAST_X, FIRE_STRIKE_Y, 128, (pendingLevel == 2) ? 36 : 33);
        } else if (comboCount == 2) {
            targetLoc = checkHit(BOSS_X, MID_BOARD, 256, (pendingLevel == 3) ? 34 : 35);
        } else {
            targetLoc = checkHit(WEST_X, FIRE_STRIKE_Y, 384, (pendingLevel == 4) ? 33 : 36);
        }

        return targetLoc;
    }

    public final void draw(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        switch (type) {
            case 0:
                if (game.screen != 3 && !game.hideBall) {
                    // The shadow is drawn only while the ball is below its altitude line, and its
                    // ellipse is half as tall as it is wide.
                    if (posY > altitude2) {
                        graphics.setColor(0);
                        final int diameter = cachedJ;
                        final int halfHeight = scrollSnap >> 1;
                        graphics.fillArc(((posX - (diameter >> 1)) >> 7) - game.cameraX, ((posY - halfHeight) >> 7) - game.cameraY, (diameter >> 7), (halfHeight >> 7), 0, 360);
                    }
                    if (game.recordTrail) {
                        // The trace is a ring buffer of three values per entry, and 21 is a
                        // multiple of 3, so an entry never wraps part way through.
                        final int max = debugTrace.length;
                        int index = debugCursor % max;
                        debugTrace[index++] = (cachedJ >> 7);
                        debugTrace[index++] = (posX >> 7);
                        debugTrace[index] = (altitude2 >> 7);
                        debugCursor += 3;
                    }
                    game.placeSprite(animFrames, (posX >> 7) - game.cameraX, (altitude2 >> 7) - game.cameraY);
                    game.drawSprite(animFrames, 2);
                    return;
                }
                if (height > 0) {
                    graphics.setColor(0);
                    graphics.fillArc(((posX - (cachedJ >> 1)) >> 7) - game.cameraX, ((posY - (scrollSnap >> 1)) >> 7) - game.cameraY, FOOTMAN_SIZE, FOOTMAN_SIZE, 0, 360);
                }
                if (height < 64) {
                    game.placeSprite(animFrames, (posX >> 7) - game.cameraX, (posY >> 7) - game.cameraY);
                } else {
                    game.placeSprite(animFrames, (posX >> 7) - game.cameraX, ((posY - height) >> 7) - game.cameraY);
                }
                game.drawSprite(animFrames, 3);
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
                boolean rebacc = false;
                if (!game.fielding) {
                    if ((flags & 0x2000) != 0 && ((game.keysPressed | game.keysHeld) & 0x3c02a8) != 0) {
                        if ((animFrames[5] >= 59 && animFrames[5] <= 74 && animFrames[6] == -1)
                                || (animFrames[6] >= 59 && animFrames[6] <= 74)) {
                            // Holding input during swing frames 59 to 74 raises capacity by 11
                            // each frame; the bar shows only in the early frames, up to frame 5.
                            capacity += 11;
                            if (animFrames[7] <= 5) {
                                rebacc = true;
                            }
                        }
                    } else {
                        flags &= ~0x2000;
                    }
                }
                // follow the offset the animation frames move the sprite by
                if (animFrames[5] >= 59 && animFrames[5] <= 66 && animFrames[6] == -1) {
                    final TileMap map = game.tileMaps[20];
                    int nextX = 0;
                    int nextY = 0;
                    int curX = 0;
                    int curY = 0;
                    if (!game.animFinished(animFrames)) {
                        if (animFrames[4] == animFrames[9] - 1) {
                            curX = map.frameOffsetX(animFrames[5], animFrames[7]);
                            curY = map.frameOffsetY(animFrames[5], animFrames[7]);
                            nextX = map.frameOffsetX(animFrames[5], animFrames[7] + 1);
                            nextY = map.frameOffsetY(animFrames[5], animFrames[7] + 1);
                        }
                    }
                    // Frame offsets move the actual position, but only on the last tick of a
                    // frame, so the unit drifts along with the animation.
                    posX += (nextX - curX) << 7;
                    posY += (nextY - curY) << 7;
                }

                // charge bar above the unit, shading from green to red
                if (rebacc) {
                    int barX = (posX >> 7) - game.cameraX - 10 + 1;
                    int barY = (posY >> 7) - game.cameraY - 30;
                    int barWidth = 20;
                    int charge = capacity;
                    int minCharge = 64;
                    graphics.setColor(0);
                    graphics.fillRect(barX, barY, barWidth, 2);
                    // Full fill is reached at capacity 128, which is 64 above the minimum; five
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

                game.placeSprite(animFrames, (posX >> 7) - game.cameraX, (posY >> 7) - game.cameraY);

                if (isAirborne()) {
                    if (game.screen == 8) {
                        animFrames[11] = 0;
                        game.setViewport(0, 83, 240, 237);
                    } else {
                        animFrames[11] = 1;
                    }
                    game.drawSprite(animFrames, 2);
                    return;
                }
                game.drawAnimated(animFrames);
                return;
            case 10:
                if (game.screen == 3 || game.screen == 24 || game.screen == 11 || game.screen == 0 || game.screen == 34 || game.screen == 4) {
                    animFrames[11] = 1;
                } else {
                    return;
                }

                game.placeSprite(animFrames, (posX >> 7) - game.cameraX, (posY >> 7) - game.cameraY);
                if (isAirborne()) {
                    game.drawSprite(animFrames, 2);
                    return;
                }
                game.drawAnimated(animFrames);
                return;
            case 14:
                game.placeSprite(animFrames, (posX >> 7) - game.cameraX, (posY >> 7) - game.cameraY);
                game.drawSprite(animFrames, (game.fielding) ? 3 : 1);
                return;
            case 15:
                game.placeSprite(animFrames, (posX >> 7) - game.cameraX, (posY >> 7) - game.cameraY);
                game.drawSprite(animFrames, (game.fielding) ? 1 : 3);
                return;
        }
    }

    public final void fire() {
        switch (type) {
            case 0:
                animTick = 0;
                state = 12;
                flags = 0;
                dirty = false;

                active = false;
                blocked = false;
                if (!game.fielding) {
                    posX = game.spawnX();
                    posY = OUTPOST_HEIGHT;
                    // The height and altitude line set here are read by draw, which uses them to
                    // decide between the shadow and the lifted sprite.
                    height = 15872;
                    altitude2 = BOAT_HEIGHT + 2560;
                    game.cursorX = game.aimX() + 1792;
                    game.cursorY = TOWER_HEIGHT - 256;
                    setSize(8);
                } else {
                    posX = 15360;
                    posY = TOWER_HEIGHT;
                    height = 0;
                    altitude2 = BOAT_HEIGHT;
                    game.cursorX = 15360;
                    game.cursorY = 25856 + 3392;
                    setSize(4);
                }
                velX = 0;
                animFrames[13] = 2;
                return;
        }
    }

    private void scaleByY() {
        if (posY < TOWER_HEIGHT) {
            setSize(4);
        } else if (posY < TOWER_HEIGHT + 6144) {
            setSize(6);
        } else if (posY < 34560
        ) {
            setSize(8);
        } else {
            setSize(8);
        }
    }

    private void scaleByZ() {
        if (posY < TOWER_HEIGHT + 4224) {
            setSize(4);
        } else if (posY < TOWER_HEIGHT + 6144) {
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
        cachedJ = size << 7;
        scrollSnap = cachedJ;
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
        if (animFrames[5] != anim) {
            game.setAnim(animFrames, anim);
        }
    }

    public final void activate() {
        game.releaseAnim(animFrames);
        animFrames = null;
        // Units of type 17 give up their animation frames but stay in the unit list.
        if (type != 17) {
            game.removeUnit(this);
        }
    }

    private void rollSpawn() {
        // Each count of balls and strikes maps to one set of four band weights for checkCollision;
        // counts not listed here leave targetX and counterL unchanged.
        if ((game.balls == 0 && game.strikes == 0)
                || (game.balls == 0 && game.strikes == 1)
                || (game.balls == 1 && game.strikes == 1)
                || (game.balls == 2 && game.strikes == 1)
                || (game.balls == 1 && game.strikes == 0)
        ) {
            checkCollision(25, 35, 15, 15);
        } else if ((game.balls == 2 && game.strikes == 0)
                || (game.balls == 3 && game.strikes == 1)
        ) {
            checkCollision(25, 40, 20, 10);
        } else if ((game.balls == 3 && game.strikes == 0)) {
            checkCollision(30, 40, 20, 5);
        } else if ((game.balls == 0 && game.strikes == 2)) {
            checkCollision(5, 10, 15, 45);
        } else if ((game.balls == 1 && game.strikes == 2)) {
            checkCollision(5, 10, 25, 35);
        } else if ((game.balls == 2 && game.strikes == 2)) {
            checkCollision(10, 20, 35, 25);
        } else if ((game.balls == 3 && game.strikes == 2)) {
            checkCollision(20, 30, 25, 20);
        }
    }

    private void checkCollision(int monsoonFrom, int monsoonTo, int terrainFrom, int terrainTo) {
        // Draws 0 to 99 because Math.abs of a remainder by 100 is always in 0..99; the four
        // weights then pick a band by cumulative ranges, and any roll past their sum falls to the
        // last band.
        int chance = Math.abs(game.random.nextInt() % 100);
        if (game.inning > 1) {
            // After the second inning the first two bands shrink and the last two grow by the same
            // delta; for example a level of 188 gives 188 / 47 = 4, shifted right to 2.
            int delta = game.ai.level / 47 >> 1;
            monsoonFrom -= delta;
            monsoonTo -= delta;
            terrainFrom += delta;
            terrainTo += delta;
        }
        if (chance < monsoonFrom) {
            targetX = 14144 + Math.abs(game.random.nextInt() % 2432);
            counterL = 11456 + Math.abs(game.random.nextInt() % 6016);
        } else if (chance >= monsoonFrom && chance < monsoonFrom + monsoonTo) {
            applyCollision(14144, 27584, 2432, 3328, 4480, 6016);
        } else if (chance >= monsoonFrom + monsoonTo && chance < monsoonFrom + monsoonTo + terrainFrom) {
            applyCollision(13120, 26240, 4480, 6016, 6528, 8064);
        } else if (chance >= monsoonFrom + monsoonTo + terrainFrom && chance < monsoonFrom + monsoonTo + terrainFrom + terrainTo) {
            applyCollision(12096, 25216, 6528, 8064, 8704, 10368);
        } else {
            applyCollision(11008, 24064, 8704, 10368, 11776, 13312);
        }
    }

    private void applyCollision(int locationX, int locationY, int negativeDeviationX, int negativeDeviationY, int positiveDeviationX, int positiveDeviationY) {
        // The remainder keeps the sign of nextInt(), so deviationX lies strictly between minus and
        // plus half the span; a span under 2 would make this a division by zero.
        int deviationX = game.random.nextInt() % ((positiveDeviationX - negativeDeviationX) >> 1);
        targetX = locationX + deviationX;
        // Positive deviations are pushed out past the negative bound, so results split into two
        // ranges on either side of locationX.
        if (deviationX > 0) targetX += negativeDeviationX;
        int deviationY = game.random.nextInt() % ((positiveDeviationY - negativeDeviationY) >> 1);
        // The Y target is mirrored against 39040, so a larger locationY yields a smaller counterL.
        counterL = 39040 - locationY + deviationY;
        if (deviationY > 0) counterL -= negativeDeviationY;
        if (game.inning == 0) {
            // Only in the first inning, targets that land too far along X or too low in counterL
            // are moved to a fixed side, chosen by game.ai.side.
            if ((targetX >= 18512) || (counterL <= 6000)) {
                if (game.ai.side != 1) {
                    targetX = 20800 + Math.abs(game.random.nextInt() % (positiveDeviationX - negativeDeviationX));
                } else {
                    targetX = 8768 - Math.abs(game.random.nextInt() % (positiveDeviationX - negativeDeviationX));
                }
            }
        }
    }
}
