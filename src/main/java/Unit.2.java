public final class Unit implements Drawable, Tickable {
    int type;
    int slot;
    // position en virgule fixe (x128)
    int posX;
    int posY;
    static int kickPower;
    // deplacement par tick
    int velX;
    int velY;
    int cachedJ;
    int scrollSnap;
    static int tickCount;
    static int gateX;
    static int gateY;
    static int gateWorldX;
    static int gateWorldY;
    static int spawnCount;
    static short[] buffer = new short[20];
    static int waveIndex;
    static int actionLatch;
    static int targetLane;
    static int stateTimer;
    static int lastRoll;
    static int lastSpawn;
    static int lastTarget;
    int spawnSlot;
    int spawnMode;
    int duration;
    int bonus;
    int state;
    int flags;
    int comboCount;
    int retreatSlot;
    int hitState;
    int aiType;
    int angle;
    int altitude;
    boolean dirty;
    boolean active;
    boolean active2;
    boolean charged;
    int[] animFrames;
    static int lastBest = -1;
    static int cooldown;
    static int frameCounter;
    static int pathTicks;
    static int debugCursor;
    static int aggression;
    static int zoneTicks;
    static int attackDelay;
    static Unit leader;
    static int targetIndex = -1;
    int idleTime;
    int progress;
    int speed;
    int delay;
    int diagSpeed;
    int side;
    static int lastAttack;

    // distance jusqu'a (x, y) divisee par la vitesse
    private int distanceTo(int x, int y) {
        // Positions are fixed point scaled by 128, so shifting right by 7 gives whole units; the
        // target (x, y) is expected already in whole units. The distance is scaled back up by 128
        // before dividing by speed, giving the number of ticks needed at this unit's per-tick
        // speed. Example: a distance of 30 at speed 384 gives 3840 / 384 = 10 ticks. A speed of
        // zero throws an arithmetic exception.
        int dist = sqrt((x - (posX >> 7)) * (x - (posX >> 7)) + (y - (posY >> 7)) * (y - (posY >> 7)));
        return (dist << 7) / speed;
    }

    private void rollAlert(int chance) {
        // Nothing happens unless no other member of the next group (comboCount + 1) is found. The
        // chance is a percentage compared against a value from 0 to 99, so a chance of 0 or below
        // never fires and 100 or more always fires.
        if (Game.findGroupMember(this.comboCount + 1, (Unit) null) == null && Math.abs(Game.random.nextInt() % 100) < chance) {
            // When the roll succeeds, one time in five sets bit 16 instead of bit 8; the two bits
            // lead to different branches in stepAi.
            if (Math.abs(Game.random.nextInt() % 100) < 20) {
                flags |= 16;
            } else {
                flags |= 8;
            }
        }
    }

    private void stepAi()
    {
        switch (this.state)
        {
            // State 1 recomputes the goal and then shortens duration according to which urgency
            // bit is set, checked in priority order 2, 128, 64. The multipliers are fractions of
            // 128: 43/128 is about one third, 51/128 about 40 percent, 77/128 about 60 percent.
            // Example: a duration of 128 becomes 43, 51 or 77.
            case 1:
                bonus = 0;
                chooseGoal();
                if ((flags & 2) != 0) {
                    duration = (duration * 43) >> 7;
                } else if ((flags & 128) != 0) {
                    duration = (duration * 51) >> 7;
                } else if ((flags & 64) != 0) {
                    duration = (duration * 77) >> 7;
                } else if (!Game.versus && (flags & 8) != 0) {
                    duration -= 6;
                    bonus = 13;
                }
                // Moving to state 2 means the goal is computed once per entry into state 1, and
                // state 2 does nothing until something else changes the state.
                state = 2;
                break;
            case 2:
                break;
            case 3:
                setLaneFrame();
                // Outside actions 3 and 11 this branch only tests whether to react, and it always
                // returns before the guard-clearing code below.
                if (Game.currentAction != 3 && Game.currentAction != 11) {
                    if (getDirection() == 4) {
                        if (Game.groupSize < 3) {
                            Game.retreat(this, false);
                        }
                        return;
                    }
                    if (Game.phase == 2 && (Game.currentAction == 21 || Game.currentAction == 48)) {
                        // This exact count pattern, 3 trios, 2 pairs and a group of 2, bypasses
                        // the alert roll; the unit raises bit 8 only when it also has a positive
                        // bonus level.
                        if (Game.trioCount == 3 && Game.pairCount == 2 && Game.groupSize == 2) {
                            if (getBonusLevel() > 0) {
                                flags |= 8;
                                return;
                            }
                            return;
                        }
                        if (comboCount == 2) {
                            // The second combo member reacts with a chance 20 points lower than
                            // the first, so it always reacts less often than member 1 for the same
                            // delay.
                            rollAlert(delay - 20);
                            return;
                        }
                        if (comboCount == 1) {
                            rollAlert(delay);
                            return;
                        }
                        return;
                    }
                    if ((flags & 8) != 0) {
                        if (Game.player.state == 2 && Game.player.animFrames[7] >= 0) {
                            dirty = true;
                            state = 1;
                            flags |= 1;
                            return;
                        }
                        return;
                    }
                    // Bit 16 triggers only after the phase passes a random threshold from 10 to
                    // 30, so the reaction time varies from one round to the next.
                    if ((flags & 16) != 0 && (Game.currentAction == 21 || Game.currentAction == 1) && Game.phase > 10 + Math.abs(Game.random.nextInt() % 21)) {
                        state = 1;
                        flags |= 1;
                        return;
                    }
                    return;
                }
                // The guards array has three entries indexed by comboCount - 1, so this test only
                // runs for combo counts 1 to 3; a combo count of 0 would index -1. The entry is
                // released once the leader no longer has bit 256 and this unit has left direction
                // 0.
                if (comboCount < 4 && Game.guards[comboCount - 1] == this.slot && (leader.flags & 256) == 0 && getDirection() != 0) {
                    Game.guards[comboCount - 1] = 0;
                }
                if (getDirection() == 4) {
                    if (Game.groupSize < 3) {
                        Game.retreat(this, false);
                        return;
                    }
                    return;
                }
                if (Game.currentAction == 3) {
                    // 194 is bits 2, 64 and 128, the urgency bits set by the charge estimate
                    // below; while any of them is set the unit only waits for the leader's state
                    // to change.
                    if ((flags & 194) != 0) {
                        if ((leader.flags & 2) != 0) {
                            retreatSlot = comboCount;
                            flags = 1;
                            state = 1;
                            return;
                        }
                        if ((leader.flags & 1) == 0) {
                            hitState = 0;
                            flags = 1;
                            state = 1;
                            return;
                        }
                        if ((leader.flags & 256) != 0 && Game.groupSize == 2 && (Game.leadUnit != this || Game.countNear(this.comboCount, false) == 1)) {
                            flags = 1;
                            state = 1;
                            return;
                        }
                        return;
                    }
                    if (Game.groupSize < 2 && (leader.flags & 257) == 257) {
                        if ((flags & 1024) == 0 && (flags & 512) == 0 && Game.countNear(this.comboCount, false) == 1) {
                            Unit nearest = Game.findUnit(gateX, gateY, 1, 9);
                            // The estimate adds the selected power, a margin of 5 and the ticks
                            // the unit nearest the gate needs to reach it. It is compared with the
                            // leader's remaining duration, and bit 1024 makes sure it runs once
                            // per approach.
                            int chargeThreshold = getSelectedPower() + 5 + nearest.distanceTo(gateWorldX >> 7, gateWorldY >> 7);
                            flags |= 1024;
                            if (chargeThreshold > leader.duration) {
                                state = 1;
                                flags = 1;
                                if (!Game.versus) {
                                    int margin;
                                    // The shortfall picks an urgency level: under 10 ticks gives
                                    // bit 2 (the strongest cut in state 1), under 20 gives bit 128
                                    // and under 30 gives bit 64. At 30 or more flags stays 1, so
                                    // duration is not cut. Example: a threshold of 45 against a
                                    // duration of 30 gives a margin of 15 and so bit 128.
                                    if ((margin = chargeThreshold - leader.duration) < 10) {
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
                    // -1537 clears bits 512 and 1024 so the charge estimate above can run again on
                    // the next approach.
                    flags &= -1537;
                    if (getBonusLevel() <= 0 && ((leader.flags & 256) == 0 || Game.groupSize != 2)) {
                        if ((leader.flags & 2) != 0) {
                            int targetX;
                            int targetY;
                            // The retreat slot picks one of three fixed spots in fixed-point
                            // coordinates, matching the lane targets used by startPath in
                            // updateControl: 2 for the upper lane, 3 for the left lane, and any
                            // other value for the lower lane.
                            switch (retreatSlot) {
                                case 2:
                                    targetX = 100864;
                                    targetY = 48768;
                                    break;
                                case 3:
                                    targetX = 66304;
                                    targetY = 60288;
                                    break;
                                default:
                                    targetX = 100864;
                                    targetY = 72064;
                                    break;
                            }
                            // The coordinates are shifted to whole units before squaring so the
                            // product stays within int range. 562500 is 750 squared, so the unit
                            // reacts only when the leader is more than 750 units from its retreat
                            // spot.
                            if ((((targetX - leader.posX) >> 7) * ((targetX - leader.posX) >> 7)) + (((targetY - leader.posY) >> 7) * ((targetY - leader.posY) >> 7)) > 562500) {
                                state = 1;
                                flags = 1;
                                return;
                            }
                            return;
                        }
                        if ((leader.flags & 248) == 0) {
                            Unit lg = Game.findUnit(leader.posX, leader.posY, 1, 9);
                            // 1444 is 38 squared: the unit reacts when the leader's nearest unit
                            // is more than 38 units away and only one unit of this group is
                            // nearby.
                            if ((((lg.posX >> 7) - (leader.posX >> 7)) * ((lg.posX >> 7) - (leader.posX >> 7))) + (((lg.posY >> 7) - (leader.posY >> 7)) * ((lg.posY >> 7) - (leader.posY >> 7))) > 1444 && Game.countNear(this.comboCount, false) == 1) {
                                state = 1;
                                flags = 1;
                                return;
                            }
                        }
                        return;
                    }
                    if (Game.leadUnit == this && Game.countNear(this.comboCount, false) != 1) {
                        return;
                    }
                    flags = 1;
                    state = 1;
                    return;
                }
                return;
            case 4:
                updateRecoil();
                return;
            case 6:
                updateBlockStun();
                return;
            case 7:
                updateFall();
                return;
            case 8:
                updateStagger();
                return;
            default:
                return;
        }
        // Every case in this switch returns or breaks out without reaching here, except state 1
        // and 2 via break, so advance only runs for those two states.
        advance(true);
    }

    private boolean checkSurface(int chance, boolean playSound) {
        Unit lead;
        int zone;
        // 8196 is bits 4 and 8192. The unit heads for the given lane only when the nearest enemy
        // has neither bit and is not facing this unit's zone, or when this unit has no zone.
        if ((lead = Game.nearestEnemy()) != null && (lead.flags & 8196) == 0 && ((zone = getZone()) == 0 || zone != lead.getDirection())) {
            moveToLane(chance);
            return playSound;
        }
        Unit ally;
        // Only the low 7 bits of the ally's angle are compared; above 60 the unit follows the
        // ally's retreat slot and keeps the caller's sound choice.
        if ((ally = Game.nearestAlly()) != null && (ally.angle & 127) > 60) {
            moveToLane(ally.retreatSlot);
        } else {
            playSound = true;
        }
        return playSound;
    }

    public Unit(int type, int posX, int posY, int spawnSlot, int spawnMode, boolean active, boolean dirty) {
        this.type = type;
        // Slot starts equal to type; only the peon case below moves it into a free index 10 to 13.
        this.slot = type;
        this.active = active;
        this.dirty = dirty;
        this.posX = posX;
        this.posY = posY;
        this.spawnSlot = spawnSlot;
        this.spawnMode = spawnMode;
        switch (this.type) {
            case 0:
                animFrames = Game.loadAnim(2);
                Game.animSets[2].setRegion(0, 0, -1, -1);
                Game.animSets[2].reset();
                // A collection is requested right after loading and resetting the large animation
                // set.
                System.gc();
                Game.setAnimPos(animFrames, posX >> 7, posY >> 7);
                Game.setAnimLayer(animFrames, 1);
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
                if (Game.stage != 5) {
                    initStats(this.type);
                }
                hitState = 1;
                animFrames = Game.newAnim();
                Game.setAnimSheet(animFrames, 20);
                Game.setAnimPos(animFrames, (posX >> 7) - Game.scrollX, (posY >> 7) - Game.scrollY);
                Game.setAnim(animFrames, 8, false);
                break;
            case 10:
                // premier emplacement libre parmi les peons 10-13
                for (int i = 10; i < 14; i++) {
                    // If all four peon slots are taken, slot stays at the type value 10.
                    if (Game.units[i] == null) {
                        this.slot = i;
                        break;
                    }
                }
                // The static cooldown counts peons created; attackNearest and updateKeeper test it
                // as a count.
                cooldown++;
                if (spawnSlot != 0) {
                    assignSlot(spawnSlot);
                } else {
                    comboCount = 4;
                    retreatSlot = 1;
                }
                active2 = true;
                state = 1;
                flags = 1;
                moveToLane(Game.defaultLane);
                animFrames = Game.newAnim();
                Game.setAnimSheet(animFrames, 48);
                Game.setAnimPos(animFrames, (this.posX >> 7) - Game.scrollX, (this.posY >> 7) - Game.scrollY);
                Game.setAnimLayer(animFrames, 1);
                break;
            case 14:
                animFrames = Game.newAnim();
                Game.setAnimSheet(animFrames, 7);
                Game.setAnimPos(animFrames, posX >> 7, posY >> 7);
                despawn();
                break;
            case 15:
                animFrames = Game.newAnim();
                Game.setAnimSheet(animFrames, 43);
                Game.setAnimPos(animFrames, posX >> 7, posY >> 7);
                Game.setAnim(animFrames, 1, false);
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
            buffer[i] = 0;
        }
    }

    private void attackNearest() {
        switch (this.state)
        {
            case 1:
                Game.setAnim(this.animFrames, 0, false);
                Game.aiming = false;
                lastAttack = 0;
                if (Game.versus) {
                    Game.setMode(0);
                }
                this.state = 2;
            // Falls through from case 1 on purpose so the first animation check runs on the same
            // tick the state becomes 2.
            case 2:
                if (this.animFrames[5] == 0) {
                    // Versus mode triggers on frame 5 and single play on frame 6, and single play
                    // also needs sub-frame 0, so the trigger fires once per animation.
                    if ((Game.versus && this.animFrames[7] == 5) || (!Game.versus && this.animFrames[7] == 6 && this.animFrames[4] == 0)) {
                        if (Game.versus) {
                            int callBack = Math.abs(Game.random.nextInt() % 100);
                            if (Game.difficulty <= 1) {
                                // At low difficulty on stages other than 5, a roll of 50 or above
                                // picks a weighted state. When three entries of weightsA are equal
                                // the pick is uniform over 1 to 3; otherwise the cumulative bands
                                // are 75, 15 and 10 percent from weightsB. Every other
                                // low-difficulty case picks state 0.
                                if (Game.stage != 5 && (Game.stage == 5 || callBack >= 50)) {
                                    if (Game.weightsA[2] == Game.weightsA[3] && Game.weightsA[2] == Game.weightsA[1]) {
                                        leader.state = 1 + Math.abs(Game.random.nextInt() % 3);
                                    } else if (callBack < 75) {
                                        leader.state = Game.weightsB[0];
                                    } else if (callBack < 90) {
                                        leader.state = Game.weightsB[1];
                                    } else {
                                        leader.state = Game.weightsB[2];
                                    }
                                } else {
                                    leader.state = 0;
                                }
                            } else if (callBack < Game.weightsC[0]) {
                                leader.state = 0;
                            } else if (callBack < Game.weightsC[0] + Game.weightsC[1]) {
                                leader.state = 1;
                            } else if (callBack < Game.weightsC[0] + Game.weightsC[1] + Game.weightsC[2]) {
                                leader.state = 2;
                            } else {
                                leader.state = 3;
                            }
                        }
                        // A forced action overrides whatever the roll chose, in either mode.
                        if (Game.forceOverride) {
                            leader.state = Game.forcedAction;
                        }
                        leader.flags = 1;
                        leader.active = true;
                        leader.dirty = false;
                        return;
                    }
                    if ((Game.versus && this.animFrames[7] == 8) || (!Game.versus && this.animFrames[7] == 9)) {
                        Game.playSound(34);
                        Game.units[this.type].charged = false;
                        leader.dirty = true;
                        return;
                    }
                    return;
                }
                return;
            case 4:
                if (Game.currentAction != 11 && cooldown > 0) {
                    Game.resetRound();
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void updateKeeper() {
        if (Game.player.state == 2 && (animFrames[5] == 0 || animFrames[5] == 2)) {
            Game.actionTriggered = true;
        }
        if (Game.animDone(animFrames)) {
            if (animFrames[5] == 0) {
                Game.setAnim(animFrames, 6, false);
            } else if (animFrames[5] != 3 && animFrames[5] != 6) {
                if (leader.state == 17) {
                    if (animFrames[5] == 2) {
                        Game.setAnim(animFrames, 3, false);
                    } else {
                        despawn();
                    }
                }
            } else {
                despawn();
                if (Game.currentAction == 7) {
                    Game.phase = Game.phaseLimit - 5;
                }
            }
        }
        if (Game.versus && (Game.currentAction == 7 || Game.aiming && Game.inputEnabled)) {
            // 4194368 is the key mask also used as the action trigger in updateControl; on stage 5
            // nothing else is handled until it is pressed.
            if (Game.stage == 5 && (Game.keysPressed & 4194368) == 0) {
                return;
            }
            if (Game.stage != 5 && ((Game.keysPressed | Game.keysHeld) & 1573024) != 0) {
                // deplacement lateral borne autour du centre du but
                if (((Game.keysPressed | Game.keysHeld) & 524320) != 0) {
                    // Each press or held tick moves 2 whole units (256 in fixed point). The clamps
                    // keep the keeper within 16 units either side of its goal centre: 8320 for
                    // side 0 and 22528 for the other side.
                    posX -= 256;
                    int minX = side == 0 ? 7296 : 21504;
                    if (posX <= minX) {
                        posX = minX;
                    }
                } else {
                    posX += 256;
                    int maxX = side == 0 ? 9344 : 23552;
                    if (posX >= maxX) {
                        posX = maxX;
                    }
                }
                Game.setAnimPos(animFrames, (posX >> 7) - Game.scrollX, (posY >> 7) - Game.scrollY);
                return;
            }
            if ((Game.keysPressed & 6554184) != 0 && animFrames[5] == 1) {
                if (!Game.aiming) {
                    clearInputs();
                    Game.setAnim(animFrames, 0, false);
                    Game.startSound(26, 26, true);
                    if ((Game.keysPressed & 4194368) != 0) {
                        if (side == 0) {
                            // The aim is 4 when right of centre and 6 when left, but 5 is then
                            // always assigned, so the key mask 4194368 always ends with aim 5.
                            if (posX != 8320) {
                                if (posX > 8320) {
                                    aiType = 4;
                                } else {
                                    aiType = 6;
                                }
                            }
                        } else if (posX != 22528) {
                            if (posX > 22528) {
                                aiType = 4;
                            } else {
                                aiType = 6;
                            }
                        }
                        aiType = 5;
                    } else if ((Game.keysPressed & 262152) != 0) {
                        aiType = 2;
                    } else {
                        aiType = 8;
                    }
                }
                // The latch is set even when already aiming, so a press is recorded on every tick
                // it appears during animation 1.
                actionLatch = 1;
                return;
            }
            if (Game.stage != 5 && ((Game.keysPressed | Game.keysHeld) & 4) != 0 && animFrames[5] == 1 && !Game.aiming) {
                Game.setAnim(animFrames, 2, false);
                aiType = 0;
                return;
            }
            if (Game.stage != 5 && ((Game.keysPressed | Game.keysHeld) & 4) == 0 && animFrames[5] == 2) {
                Game.setAnim(animFrames, 3, false);
                return;
            }
        } else if (!Game.versus) {
            if (Game.currentAction == 1 && leader.state != 17 && leader.state != 16) {
                // 34560 is the fixed-point y of 270; the AI keeper reacts only while the leader is
                // above that line. The roll passes with a chance of aggression times 4/3 percent.
                if (leader.posY < 34560) {
                    active = false;
                    if (Math.abs(Game.random.nextInt() % 100) >= aggression * 4 / 3) {
                        return;
                    }
                    if (Game.pairCount < 2 && (Game.goalCounts[1] < 2 && Math.abs(Game.random.nextInt() % 100) < 10
                            || Game.groupSize < 2 && progress < 10 && cooldown == 1 && Game.nearestEnemy().comboCount == 1)) {
                        Game.setAnim(animFrames, 2, false);
                    } else {
                        Game.setAnim(animFrames, 0, false);
                    }
                    Game.actionTriggered = true;
                    Game.startSound(26, 26, true);
                    return;
                }
            } else if (Game.currentAction == 21) {
                Game.setAnim(animFrames, 4, false);
            }
        }
    }

    private void updateControl() {
        if (state == 7) {
            return;
        }
        // With a full group of three only actions 13 and 14 let this unit act; otherwise it goes
        // idle.
        if (Game.groupSize == 3 && Game.currentAction != 13 && Game.currentAction != 14) {
            setIdle();
            return;
        }
        int zone = getZone();
        if (charged) {
            if ((flags & 4096) != 0) {
                if (Game.animDone(animFrames)) {
                    setIdle();
                }
            } else {
                // rattache les peons 10-13 disponibles a cette unite
                for (int i = 10; i < 14; i++) {
                    Unit peon;
                    // 12288 is bits 4096 and 8192; peons with either bit, peons not marked dirty,
                    // and the peon just targeted are skipped. Attachment is tried by bonus zone
                    // first, then guard slot, then range.
                    if ((peon = Game.units[i]) != null && (peon.flags & 12288) == 0 && peon.dirty && targetIndex != peon.slot) {
                        if (zone > 0 && peon.getBonusLevel() == zone) {
                            peon.attachTo(this);
                        } else if (zone < 4 && zone > 0 && Game.guards[zone - 1] == peon.slot) {
                            peon.attachTo(this);
                        } else if (isInRange(i)) {
                            boolean attached = false;
                            if (zone != 0 && Game.countNear(zone, true) > 1) {
                                attached = true;
                                peon.attachTo(this);
                            } else if ((zone == 0 || (peon.flags & 32) == 0) && (peon.getDirection() == 0 || peon.getDirection() == 4)) {
                                attached = true;
                                peon.attachTo(this);
                            }
                            if (!attached) {
                                for (int j = 0; j < 3; j++) {
                                    if (Game.guards[j] == peon.slot) {
                                        peon.attachTo(this);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // The target is cleared after every sweep so it excludes a peon for one pass only.
                targetIndex = -1;
                if (zone > 0) {
                    zoneTicks++;
                }
            }
        }
        if (Game.versus) {
            updateIdle(zone);
            return;
        }
        if (!active2) {
            updateIdle(zone);
            return;
        }
        if (charged) {
            Game.lastDamage = computeDamage(false);
        }
        // When the leader has bits 1 and 256 and this unit comes within 25 whole units (3200) of
        // the gate on both axes, it snaps to the gate, takes urgency bit 128 and applies the bonus
        // once.
        if ((leader.flags & 257) == 257 && Math.abs(posX - gateX) < 3200 && Math.abs(posY - gateY) < 3200 && (flags & 4096) == 0) {
            Game.selectUnit(true, -1);
            setPosition(gateX, gateY);
            flags = 128;
            if (bonus == 0) {
                duration -= 6;
                bonus = 13;
            }
            Game.notifyUnit(0, 0, this, true);
            active2 = false;
            return;
        }
        // attackDelay counts down every tick; a charge attack is allowed only once it reaches
        // zero, and finishing an attack resets it to 30.
        attackDelay--;
        switch (state) {
            case 5:
                {
                    boolean done = true;
                    if (animFrames[5] >= 32 && animFrames[5] <= 47) {
                        Game.idleTicks = 0;
                        if (Game.animDone(animFrames)) {
                            setIdle();
                            hitState = 2;
                            state = 2;
                        } else if (animFrames[4] >= 1 && ((Game.keysPressed | Game.keysHeld) & 3932840) != 0 && hitState != 1) {
                            hitState = 2;
                            state = 2;
                            done = false;
                        }
                    }
                    if (done) {
                        break;
                    }
                }
            default:
                if (animFrames[5] < 59 && (Game.keysPressed & 4194368) != 0) {
                    if (charged) {
                        Game.idleTicks = 0;
                        if (hitState == 1) {
                            hitState = 2;
                        } else {
                            hitState = 1;
                        }
                    } else {
                        // -16 clears the low four bits of flags before an attack is tried.
                        flags &= -16;
                        if ((flags & 20480) == 0 && canAct()) {
                            // A direct shot needs a kick power of at least 3840 and a lateral
                            // offset under 15 whole units (1920); otherwise a charge attack is
                            // tried.
                            if (kickPower >= 3840 && Math.abs(lateralOffset()) < 1920) {
                                shoot();
                            } else if (attackDelay <= 0) {
                                chargeAttack(speed, diagSpeed);
                            }
                        }
                    }
                }
                switch (hitState) {
                    case 1:
                        // Each direction mask joins two key codes so either one moves the unit;
                        // straight moves use speed, diagonals use diagSpeed, and the order fixes
                        // which direction wins when several are held.
                        if (((Game.keysPressed | Game.keysHeld) & 2097664) != 0) {
                            tryMove(0, 2097152, 8, 0, speed);
                        } else if (((Game.keysPressed | Game.keysHeld) & 262152) != 0) {
                            tryMove(4, 262144, 2, 0, -speed);
                        } else if (((Game.keysPressed | Game.keysHeld) & 524320) != 0) {
                            tryMove(6, 524288, 4, -speed, 0);
                        } else if (((Game.keysPressed | Game.keysHeld) & 1048704) != 0) {
                            tryMove(2, 1048576, 6, speed, 0);
                        } else if (((Game.keysPressed | Game.keysHeld) & 4) != 0) {
                            tryMove(5, 4, 1, -diagSpeed, -diagSpeed);
                        } else if (((Game.keysPressed | Game.keysHeld) & 16) != 0) {
                            tryMove(3, 16, 3, diagSpeed, -diagSpeed);
                        } else if (((Game.keysPressed | Game.keysHeld) & 256) != 0) {
                            tryMove(7, 256, 7, -diagSpeed, diagSpeed);
                        } else if (((Game.keysPressed | Game.keysHeld) & 1024) != 0) {
                            tryMoveDiagonal(1, 1024, 9, diagSpeed, diagSpeed);
                        } else {
                            velX = 0;
                            velY = 0;
                            setIdle();
                        }
                        // The leader moves with a charged unit, and a blocked step is undone for
                        // both, so they never separate.
                        posX += velX;
                        posY += velY;
                        if (charged) {
                            leader.posX += velX;
                            leader.posY += velY;
                        }
                        // annule le pas si la case est bloquee
                        if (isBlocked()) {
                            posX -= velX;
                            posY -= velY;
                            if (charged) {
                                leader.posX -= velX;
                                leader.posY -= velY;
                            }
                            break;
                        }
                        Game.setAnimPos(animFrames, (posX >> 7) - Game.scrollX, (posY >> 7) - Game.scrollY);
                        break;
                    case 2:
                        if (charged) {
                            // A charged unit checks the exit keys in a fixed order (up, right,
                            // left, down); the first match claims the exit and sets bit 8192.
                            if (!checkExit(262152, 2, zone) && !checkExit(1048704, 1, zone) && !checkExit(524320, 3, zone) && !checkExit(2097664, 4, zone)) {
                                if (animFrames[5] >= 59) {
                                    if (animFrames[5] >= 59 && animFrames[5] <= 66 && animFrames[7] <= 1) {
                                        // Frames 59 to 66 advance by 8 to their moving versions,
                                        // but only while the sub-frame index is 0 or 1.
                                        Game.setAnimFrame(animFrames, animFrames[5] + 8, animFrames[7], animFrames[4], false);
                                    }
                                    moveToLane(targetLane);
                                }
                                break;
                            }
                            flags |= 8192;
                            if (animFrames[5] < 59) {
                                if (((Game.keysPressed | Game.keysHeld) & 1048704) != 0) {
                                    targetLane = 1;
                                    startPath(posX, posY, 135424, 60288);
                                    break;
                                }
                                if (((Game.keysPressed | Game.keysHeld) & 524320) != 0) {
                                    targetLane = 3;
                                    startPath(posX, posY, 66304, 60288);
                                    break;
                                }
                                if (((Game.keysPressed | Game.keysHeld) & 262152) != 0) {
                                    targetLane = 2;
                                    startPath(posX, posY, 100864, 48768);
                                    break;
                                }
                                targetLane = 4;
                                startPath(posX, posY, 100864, 72064);
                                break;
                            }
                            moveToLane(targetLane);
                        }
                        break;
                    case 3:
                        // 20480 is bits 4096 and 16384, the attack-in-progress bits. Finishing the
                        // attack clears them (-20481), restores hitState by charge state and
                        // starts the delay.
                        if ((flags & 20480) != 0 && Game.animDone(animFrames)) {
                            attackDelay = 30;
                            if (charged) {
                                hitState = 2;
                            } else {
                                hitState = 1;
                            }
                            flags &= -20481;
                            setIdle();
                            break;
                        }
                        posX += velX;
                        posY += velY;
                        if (charged) {
                            leader.posX += velX;
                            leader.posY += velY;
                        }
                        if ((flags & 4096) != 0) {
                            if (isBlocked()) {
                                posX -= velX;
                                posY -= velY;
                                if (charged) {
                                    leader.posX -= velX;
                                    leader.posY -= velY;
                                }
                                break;
                            }
                            Game.setAnimPos(animFrames, (posX >> 7) - Game.scrollX, (posY >> 7) - Game.scrollY);
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
        // The goal check runs only for charged units whose animation is within frames 8 to 23.
        if (charged && animFrames[5] >= 8 && animFrames[5] <= 23) {
            checkGoal(zone);
        }
    }
}
