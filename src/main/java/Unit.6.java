public final class Unit implements Drawable, Tickable {

    int type;
    int posX;
    int posY;
    static int height;
    int velX;
    int velY;
    static int velZ;
    int targetX;
    int targetY;
    static int counterL;
    int lastCode;
    static int sharedCounter;
    static int sharedTimer;
    int scrollPos;
    int scrollSnap;
    int distance;
    int duration;
    int bonus;
    int state;
    int flags;
    boolean active2;
    boolean charged;
    int[] animFrames;
    static int targetIndex = -1;
    static int countdown;
    static int hitCount;
    static int distance2;
    static int frameDelay;
    static int bias;
    static int comboLen;
    static int aggression;
    static int aggression2;
    static int bufferCount;
    static byte byteBuffer[] = new byte[5];
    static boolean facingRight;
    static int capacity = 64;
    static Unit leader;
    static short buffer[] = new short[20];
    static int aimVector[] = new int[2];
    int aiTimer;
    int agility;
    int delay;
    int facing;
    static int breakIndexB;
    static boolean isDebug = false;
    static int snapVelX;
    static int snapVelY;
    static int shiftCount;

    private void playSound(int i) {
        if (state == 6 && Game.mirrored) {
            for (int j = 0; j < buffer.length; j++) {
                // nextInt() % 3 lies in -2..2, so each entry is 0, 1 or 2.
                buffer[j] = (short) (java.lang.Math.abs(Game.rng.nextInt() % 3));
            }

        }
        if (!Game.mirrored) {
            counterL = 0x7700 - targetY;
        } else if (Game.frozen) {
            targetX = 0x3c00;
            counterL = 0x2640;
        } else if (Game.phase == 5) {
            targetX = 0x3c00;
            counterL = 0x2640;
        } else {
            rollSpawn();
        }
        int j = computeScale(i);
        if (!Game.mirrored) {
            posX = Game.spawnX();
            posY = 0x9580;
            height = 0x3e00;
            targetY = 0x7580;
        } else {
            posX = 0x3c00;
            posY = 0x6500;
            height = 0x1780;
            targetY = 0x9880;
        }
        if (Game.phase != 5) {
            bias = Game.stepTable[state];
            if (Game.boosted) {
                bias = 20;
            }
            Game.setStepFrame(state);
            if (Game.mirrored) {
                Game.drift = 0;
                // Gives jitter in -8..2.
                Game.jitter = (byte) ((Game.rng.nextInt() % 6) - 3);
            }
            if (!Game.mirrored && Game.boosted) {
                Game.jitter = 5;
                Game.drift = 5;
                Game.moveFlags = 0;
                Game.moveFlags |= 1;
                Game.moveFlags |= 2;
            }
            if (Game.turnMode == 0) {
                if (Game.mirrored) {
                    bias--;
                } else {
                    bias++;
                }
            } else
            if (Game.turnMode == 2) {
                if (Game.mirrored) {
                    bias++;
                } else {
                    bias--;
                }
            } else
            if (Game.turnMode == 3) {
                if (Game.mirrored) {
                    bias += 2;
                } else {
                    bias--;
                }
            }
            // Scales jitter by the lane weight as a percentage; a result of zero is forced to 1 so
            // the shot is always shifted.
            Game.jitter = (byte) ((Game.jitter * Game.weights[Game.lane][29]) / 100);
            if (Game.jitter == 0) {
                Game.jitter = 1;
            }
            // The random term lies in -4..2.
            hitCount = i + bias + Game.jitter + ((Game.rng.nextInt() % 4) - 1);
            j = computeScale(hitCount);
            if ((Game.moveFlags & 2) != 0) {
                // Scales by 141/128, roughly 1.1; 1000 becomes 1101.
                j = (j * 141) >> 7;
            }
            if ((Game.moveFlags & 1) == 0) {
                // Grows drift by the share the weight leaves out; a zero result becomes -1 so
                // drift is never zero.
                Game.drift += (byte) ((Game.drift * (100 - Game.weights[Game.lane][29])) / 100);
                if (Game.drift == 0) {
                    Game.drift = -1;
                }
            }
            if (!Game.mirrored && (Game.moveFlags & 1) == 0) {
                int k = java.lang.Math.abs(Game.drift);
                int span = Game.upperOf(Game.bounds[5]) - Game.lowerOf(Game.bounds[5]);
                // Keeps k in 1..span-1 so nextInt() % k never divides by zero.
                if (k >= span) {
                    k = span - 1;
                }
                if (k == 0) {
                    k = 1;
                }
                // Each step is the distance to the reference point times a random 1..k, over span.
                int stepX = java.lang.Math.abs((Game.centerX() + 0x700) - Game.refX) * (java.lang.Math.abs(Game.rng.nextInt() % k) + 1) / span;
                int stepY = java.lang.Math.abs(0x6400 - Game.refY) * (java.lang.Math.abs(Game.rng.nextInt() % k) + 1) / span;
                // A zero step is replaced, because the while loops below would never end with it;
                // steps are never negative here.
                if (stepX == 0) {
                    stepX = 127;
                }
                if (stepY == 0) {
                    stepY = 127;
                }
                if ((Game.moveFlags & 8) != 0) {
                    if (targetX < Game.centerX() + 0x700) {
                        // Compares coarse coordinates (>>7) and steps the target past the centre
                        // band.
                        while ((targetX >> 7) >= Game.centerX() >> 7) {
                            targetX -= stepX;
                        }
                    } else {
                        while ((targetX >> 7) <= (((Game.centerX() + 0xe00) + 0x380) >> 7)) {
                            targetX += stepX;
                        }
                    }
                    if (counterL > 0x1300) {
                        counterL += stepY;
                    } else {
                        counterL -= stepY;
                    }
                } else if ((Game.moveFlags & 4) != 0) {
                    if (isInsideRect(targetX, 0x7700 - counterL, Game.centerX(), 0x5a00, 0x1180, 0x1400)) {
                        if (targetX > Game.centerX() + 0x700) {
                            stepX = -stepX;
                        }
                        if (counterL > 0x1300) {
                            stepY = -stepY;
                        }
                    }
                    targetX += stepX;
                    counterL += stepY;
                } else {
                    if ((java.lang.Math.abs(Game.rng.nextInt() & 1)) == 0) {
                        stepX = -stepX;
                    }
                    if ((java.lang.Math.abs(Game.rng.nextInt() & 1)) == 0) {
                        stepY = -stepY;
                    }
                    targetX += stepX;
                    counterL += stepY;
                }
                // Keeps targetX within centerX - 0x400 .. centerX + 0x1200.
                int minX = Game.centerX() - 0x400;
                int maxX = Game.centerX() + 0x1200;
                if (targetX > maxX) {
                    targetX = maxX;
                } else
                if (targetX < minX) {
                    targetX = minX;
                }
                if (Game.mirrored) {
                    if (0x9880 - counterL < 0x3200) {
                        counterL = 0x6680;
                    }
                } else if (0x7700 - counterL > 0x7300) {
                    counterL = 0x700;
                } else if (0x7700 - counterL < 0x5700) {
                    counterL = 0x2000;
                }
            }
        }
        setJumpHeight(j);
        if (!Game.mirrored) {
            // Non-mirrored flight: snap speeds keep three quarters of the launch speed, launch
            // speed is raised by a quarter, and X/Y acceleration removes half the speed over
            // duration steps. For velX 800 and duration 20: snapVelX 600, velX 1000, accX -20.
            velZ = (counterL - height) / duration;
            accX = -(velX >> 1) / duration;
            accY = -(velY >> 1) / duration;
            accZ = (velZ >> 1) / duration;
            snapVelX = velX - (velX >> 2);
            snapVelY = velY - (velY >> 2);
            shiftCount = velZ;
            velX += velX >> 2;
            velY += velY >> 2;
            velZ -= velZ >> 2;
        } else {
            // Mirrored flight: acceleration is 1.75 times the launch speed over duration, then
            // speed drops to an eighth (arithmetic shift, so it rounds toward minus infinity).
            accX = (velX + ((velX * 6) >> 3)) / duration;
            accY = (velY + ((velY * 6) >> 3)) / duration;
            velX >>= 3;
            velY >>= 3;
            velZ = (counterL - height) / duration;
            accZ = (velZ + ((velZ * 6) >> 3)) / duration;
            velZ >>= 3;
        }
        // duration must be nonzero here and above; e.g. duration 24 gives countdown 32.
        countdown = 768 / duration;
        flags = 2;
        if (!Game.mirrored) {
            simulatePath();
        }
        scanThresholds();
        breakIndexB = 0;
    }

    static int armor;
    static int armorStart;
    static int bonusH;
    static int bonusI;


    /**
     * Integrates Y until it passes 0xa380. armor is the last step at or below 0x9e00 and
     * armorStart the first step past 0x9300, then pulled back by 3 and 5 steps; if never reached
     * they end as -4 and -6. Returns the step count.
     */
    private int scanThresholds() {
        int i = velY;
        int j = posY;
        int k = accY;
        int l = 0;
        int halfSteps = duration >> 1;
        armor = -1;
        armorStart = -1;
        if (!Game.mirrored) {
            do {
                if (j <= 0x9e00) {
                    armor = l;
                }
                if (j > 0x9300 && armorStart == -1) {
                    armorStart = l;
                }
                // State 3 halves speed and acceleration once, at the midpoint of duration.
                if (halfSteps-- == 0 && state == 3) {
                    k >>= 1;
                    i >>= 1;
                }
                i += k;
                j += i;
                l++;
            } while (j <= 0xa380);
        } else {
            do {
                if (j <= 0x9e00) {
                    armor = l;
                }
                if (j > 0x9300 && armorStart == -1) {
                    armorStart = l;
                }
                if (halfSteps-- == 0 && state == 3) {
                    k >>= 1;
                    i >>= 1;
                }
                i += k;
                j += i;
                l++;
            } while (j <= 0xa380);
        }
        armor -= 3;
        armorStart -= 5;
        return l;
    }

    // Predicts where the current flight lands and scores the target cell against recent history.
    private void simulatePath() {
        int i = velX;
        int j = velY;
        int k = velZ;
        int l = posX;
        int y = posY;
        int z = height;
        int accelX = accX;
        int accelY = accY;
        int accelZ = accZ;
        int landY = 0;
        int maxVx = snapVelX;
        int maxVy = snapVelY;
        int limitVz = shiftCount;
        int slowed = 0;
        isDebug = false;
        // Half the duration; the state branches use it as the length of their initial boost.
        frameDelay = duration >> 1;
        if (state == 2) {
            limitVz <<= 1;
            bonusH = -accelZ * 2;
            // Each pre-roll loop runs frameDelay + 1 times, e.g. 6 additions for frameDelay 5.
            for (int step = frameDelay; step >= 0; step--) {
                k += bonusH;
            }

            bonusH = -bonusH;
        } else if (state == 1) {
            bonusH = ((java.lang.Math.max(bias, 0) * 3 << 7) / duration) / frameDelay;
            if (Game.direction == 1) {
                for (int step = frameDelay; step >= 0; step--) {
                    i -= bonusH;
                }

            } else {
                for (int step = frameDelay; step >= 0; step--) {
                    i += bonusH;
                }

                bonusH = -bonusH;
            }
        } else if (state == 7) {
            bonusH = ((java.lang.Math.max(bias, 0) * 3 << 7) / duration) / frameDelay;
            bonusH = -bonusH;
        } else if (state == 5) {
            // State 5 starts from whatever bonusH holds from an earlier call, since this branch
            // never assigns it first.
            if (Game.direction == 1) {
                for (int step = frameDelay; step >= 0; step--) {
                    i += bonusH;
                }

                // Flips the sign and adds two fifths of the magnitude, e.g. 50 becomes -70.
                bonusH = -bonusH - ((bonusH / 5) << 1);
            } else {
                for (int step = frameDelay; step >= 0; step--) {
                    i -= bonusH;
                }

                bonusH += (bonusH / 5) << 1;
            }
            // Vertical drift per step squared: a quarter of the height gap per step, divided again
            // by duration.
            accelZ = (((counterL - height) / duration) >> 2) / duration;
            limitVz <<= 1;
            bonusI = -accelZ;
            for (int step = frameDelay; step >= 0; step--) {
                k += bonusI;
            }

            bonusI = -bonusI;
        } else if (state == 6) {
            bonusH = ((java.lang.Math.max(bias, 0) * 3 << 7) / duration) / frameDelay;
            if (Game.direction == 1) {
                for (int step = frameDelay; step >= 0; step--) {
                    i -= bonusH;
                }

            } else {
                for (int step = frameDelay; step >= 0; step--) {
                    i += bonusH;
                }

                bonusH = -bonusH;
            }
            accelZ = (((counterL - height) / duration) >> 2) / duration;
            limitVz <<= 1;
            bonusI = -accelZ;
            for (int step = frameDelay; step >= 0; step--) {
                k += bonusI;
            }

            bonusI = -bonusI;
        }
        // Steps until y reaches 0x7700 or below; landY keeps the last y minus z as the landing
        // depth.
        do {
            if (state == 3) {
                // State 3 cuts speeds once after frameDelay steps: X and Y halve, Z keeps five
                // eighths.
                if (slowed == 0 && (frameDelay--) == 0) {
                    slowed = 1;
                    accelY >>= 1;
                    accelZ = (accelZ * 5) >> 3;
                    accelX >>= 1;
                    j >>= 1;
                    k = (k * 5) >> 3;
                    i >>= 1;
                }
            } else if (state == 1) {
                i += bonusH;
            } else if (state == 2) {
                k += bonusH;
            } else if (state == 7) {
                if ((frameDelay--) <= 0) {
                    k += bonusH;
                }
            } else if (state == 5) {
                if ((frameDelay--) > 0) {
                    k += bonusI;
                    i += bonusH;
                }
            } else if (state == 6) {
                i += bonusH;
                if ((frameDelay--) > 0) {
                    k += bonusI;
                }
            }
            // Same clamped integration as advanceBody, but on local copies, so the prediction
            // changes no unit state. X and Y only slow while their speed is still above the snap
            // speed; Z only gains while below its limit.
            i += java.lang.Math.abs(i + accelX) <= java.lang.Math.abs(maxVx) ? 0 : accelX;
            j += java.lang.Math.abs(j + accelY) <= java.lang.Math.abs(maxVy) ? 0 : accelY;
            k += java.lang.Math.abs(k + accelZ) >= java.lang.Math.abs(limitVz) ? 0 : accelZ;
            l += i;
            y += j;
            z += k;
            landY = y - z;
        } while (y > 0x7700);
        comboLen = 0;
        // Clears the current slot before the zone and cell bits are ORed in.
        byteBuffer[bufferCount] = 0;
        int zone;
        int dx = l - Game.centerX();
        int dy = landY - 0x5a00;
        // Rectangles are tested from the innermost outward, so the first match decides the zone
        // (97 innermost, 102 outside all).
        if (isInsideRect(dx, dy, 1152, 1472, 1280, 2176)) {
            aggression = 90;
            byteBuffer[bufferCount] = 16;
            zone = 97;
        } else if (isInsideRect(dx, dy, 576, 640, 2432, 3840)) {
            aggression = 80;
            byteBuffer[bufferCount] = 16;
            zone = 98;
        } else if (isInsideRect(dx, dy, 0, 0, 3584, 5120)) {
            if (Game.turnMode == 0) {
                aggression = 70;
            } else if (Game.turnMode == 1) {
                aggression = 75;
            } else if (Game.turnMode == 2) {
                aggression = 70;
            } else {
                aggression = 75;
            }
            byteBuffer[bufferCount] = 16;
            zone = 99;
        } else if (isInsideRect(dx, dy, -576, -704, 4736, 6528)) {
            if (Game.turnMode == 0) {
                aggression = 40;
            } else if (Game.turnMode == 1) {
                aggression = 33;
            } else if (Game.turnMode == 2) {
                aggression = 30;
            } else {
                aggression = 25;
            }
            zone = 100;
        } else if (isInsideRect(dx, dy, -1472, -1600, 6528, 8320)) {
            aggression = 10;
            zone = 101;
        } else {
            aggression = 0;
            zone = 102;
        }
        if (Game.stage == 3 && Game.substage == 0) {
            aggression -= 50;
        }
        // History byte layout: low four bits hold the cell (0..9), bit 0x10 marks a landing in one
        // of the three inner zones, and (state - 1) sits from bit 5 up. Only bits 5 and 6 are
        // compared through the 0x60 mask below.
        byteBuffer[bufferCount] |= (state - 1) << 5;
        byteBuffer[bufferCount] |= classifyCell(dx + Game.centerX(), dy + 0x5a00);
        // Only applies when the same cell was hit as on the previous shot; the 0x10 bits of the
        // last two or three entries then decide the change.
        if (bufferCount > 0 && (byteBuffer[bufferCount - 1] & 0xf) == (byteBuffer[bufferCount] & 0xf)) {
            if ((byteBuffer[bufferCount - 1] & 0x10) != 0 && (byteBuffer[bufferCount] & 0x10) == 0) {
                aggression += 20;
            } else if (bufferCount > 1 && (byteBuffer[bufferCount - 2] & 0x10) != 0 && (byteBuffer[bufferCount - 1] & 0x10) != 0) {
                aggression = 100;
            } else if (bufferCount > 1 && (byteBuffer[bufferCount - 2] & 0x10) == 0 && (byteBuffer[bufferCount - 1] & 0x10) == 0) {
                aggression = 0;
            } else if ((byteBuffer[bufferCount] & 0x10) != 0) {
                aggression += 10;
            } else {
                aggression -= 10;
            }
        }
        aggression2 = Game.player.agility * 5;
        if ((byteBuffer[bufferCount] & 0xf) == 5) {
            aggression2 += 20;
        }
        if (bufferCount > 0) {
            if ((byteBuffer[bufferCount] & 0x60) != (byteBuffer[bufferCount - 1] & 0x60)) {
                if (Game.turnMode == 0) {
                    aggression2 -= 15;
                } else if (Game.turnMode == 1) {
                    aggression2 -= 12;
                } else if (Game.turnMode == 2) {
                    aggression2 -= 10;
                } else {
                    aggression2 -= 7;
                }
            } else if (bufferCount > 1 && (byteBuffer[bufferCount] & 0x60) != (byteBuffer[bufferCount - 2] & 0x60)) {
                aggression2 += 40;
            } else if (Game.turnMode == 0) {
                aggression2 += 10;
            } else if (Game.turnMode == 1) {
                aggression2 += 15;
            } else if (Game.turnMode == 2) {
                aggression2 += 20;
            } else {
                aggression2 += 25;
            }
            int cell;
            if ((cell = byteBuffer[bufferCount] & 0xf) != 5) {
                int prevCell = byteBuffer[bufferCount - 1] & 0xf;
                if (cell <= 3 && prevCell >= 7 || cell >= 7 && prevCell <= 3) {
                    aggression2 -= 10;
                } else if (((cell == 1 || cell == 4 || cell == 7) && (prevCell == 3 || prevCell == 6 || prevCell == 9) || (cell == 3 || cell == 6 || cell == 9) && (prevCell == 1 || prevCell == 4 || prevCell == 7))) {
                    aggression2 -= 10;
                } else if (cell <= 3 && prevCell <= 3 || cell >= 7 && prevCell >= 7) {
                    aggression2 += 20;
                } else if (((cell == 1 || cell == 4 || cell == 7) && (prevCell == 1 || prevCell == 4 || prevCell == 7) || (cell == 3 || cell == 6 || cell == 9) && (prevCell == 3 || prevCell == 6 || prevCell == 9))) {
                    if (Game.turnMode == 0) {
                        aggression2 += 10;
                    } else if (Game.turnMode == 1) {
                        aggression2 += 15;
                    } else if (Game.turnMode == 2) {
                        aggression2 += 20;
                    } else {
                        aggression2 += 25;
                    }
                }
            }
        }
        // A repeating two-state pattern across the last four entries (A B A B) raises aggression2
        // and sets comboLen.
        if (bufferCount > 2 && (byteBuffer[bufferCount] & 0x60) == (byteBuffer[bufferCount - 2] & 0x60) && (byteBuffer[bufferCount - 1] & 0x60) == (byteBuffer[bufferCount - 3] & 0x60)) {
            if (Game.turnMode == 0) {
                aggression2 += 20;
                comboLen = 9;
            } else if (Game.turnMode == 1) {
                aggression2 += 30;
                comboLen = 13;
            } else if (Game.turnMode == 2) {
                aggression2 += 35;
                comboLen = 17;
            } else {
                aggression2 += 35;
                comboLen = 19;
            }
        }
        if (Game.turnMode == 0) {
            aggression2 -= 15;
        } else if (Game.turnMode == 1) {
            aggression2 -= 10;
        } else if (Game.turnMode == 2) {
            aggression2 += 5;
        } else {
            aggression2 += 10;
        }
        aggression2 -= Game.penalty;
        // Zone 99 and inner zones keep aggression2 at least 15; zone 100 is cut by 80 with no
        // floor; the outer two zones force 0.
        if (zone == 99) {
            aggression2 -= 10;
            if (aggression2 < 15) {
                aggression2 = 15;
            }
        } else if (zone == 100) {
            aggression2 -= 80;
        } else if (zone == 101 || zone == 102) {
            aggression2 = 0;
        } else if (aggression2 < 15) {
            aggression2 = 15;
        }
        if ((Game.player.facing == 1 && dx > 0x1200) || (Game.player.facing == 0 && dx < -0x400)) {
            // The flag is set only when the landing is off the side the player faces and deep
            // enough.
            if ((dy + 0x5a00) > 0x3600) {
                isDebug = true;
            }
        }
        // The history holds five entries; once full, bufferCount stays at the last slot and the
        // oldest entry is dropped, so the next shot overwrites the last slot.
        bufferCount++;
        if (bufferCount == byteBuffer.length) {
            bufferCount--;
            shiftHistory();
        }
    }

    private static void shiftHistory() {
        // Leaves the last entry duplicated; it is overwritten on the next call.
        for (int i = 1; i < byteBuffer.length; i++) {
            byteBuffer[i - 1] = byteBuffer[i];
        }

    }

    // Maps a point to one of nine grid cells (1..9), or 0 when it lies outside the grid.
    private byte classifyCell(int i, int j) {
        // Non-mirrored tests use coordinates relative to centerX and 0x5a00; mirrored tests use
        // absolute coordinates. Cells run in rows of three; where rectangles touch, the first
        // matching test wins.
        if (!Game.mirrored) {
            i -= Game.centerX();
            j -= 0x5a00;
            if (isInsideRect(i, j, -576, -704, 1776, 2448)) {
                return 1;
            }
            if (isInsideRect(i, j, 1200, -704, 1184, 2448)) {
                return 2;
            }
            if (isInsideRect(i, j, 2384, -704, 1776, 2448)) {
                return 3;
            }
            if (isInsideRect(i, j, -576, 1744, 1776, 1632)) {
                return 4;
            }
            if (isInsideRect(i, j, 1200, 1744, 1184, 1632)) {
                return 5;
            }
            if (isInsideRect(i, j, 2384, 1744, 1776, 1632)) {
                return 6;
            }
            if (isInsideRect(i, j, -576, 3376, 1776, 2448)) {
                return 7;
            }
            if (isInsideRect(i, j, 1200, 3376, 1184, 2448)) {
                return 8;
            }
            if (isInsideRect(i, j, 2384, 3376, 1776, 2448)) {
                return 9;
            }
        } else {
            if (isInsideRect(i, j, 0x2b00, 0x5e00, 2944, 3456)) {
                return 1;
            }
            if (isInsideRect(i, j, 13952, 0x5e00, 2304, 3456)) {
                return 2;
            }
            if (isInsideRect(i, j, 16256, 0x5e00, 2944, 3456)) {
                return 3;
            }
            if (isInsideRect(i, j, 0x2b00, 27520, 2944, 2944)) {
                return 4;
            }
            if (isInsideRect(i, j, 13952, 27520, 2304, 2944)) {
                return 5;
            }
            if (isInsideRect(i, j, 16256, 27520, 2944, 2944)) {
                return 6;
            }
            if (isInsideRect(i, j, 0x2b00, 0x7700, 2944, 3456)) {
                return 7;
            }
            if (isInsideRect(i, j, 13952, 0x7700, 2304, 3456)) {
                return 8;
            }
            if (isInsideRect(i, j, 16256, 0x7700, 2944, 3456)) {
                return 9;
            }
        }
        return 0;
    }

    static int altitude2;

    /**
     * Moves the scroll by countdown per tick and switches track only when the band changes; past
     * 1280 the track is left as is.
     */
    private void updateScroll() {
        if (!Game.mirrored) {
            scrollPos -= countdown;
        } else {
            scrollPos += countdown;
        }
        scrollSnap = scrollPos;
        if (scrollPos <= 640) {
            if (animFrames[5] != 1) {
                Game.setTrack(animFrames, 1);
            }
        } else
        if (scrollPos <= 896) {
            if (animFrames[5] != 2) {
                Game.setTrack(animFrames, 2);
            }
        } else
        if (scrollPos <= 1024) {
            if (animFrames[5] != 3) {
                Game.setTrack(animFrames, 3);
            }
        } else
        if (scrollPos <= 1280) {
            if (animFrames[5] != 4) {
                Game.setTrack(animFrames, 4);
            }
        }
    }

    static int accX;
    static int accY;
    static int accZ;

    private void advanceBody() {
        updateScroll();
        if (!Game.mirrored) {
            velX += java.lang.Math.abs(velX + accX) <= java.lang.Math.abs(snapVelX) ? 0 : accX;
            velY += java.lang.Math.abs(velY + accY) <= java.lang.Math.abs(snapVelY) ? 0 : accY;
            velZ += java.lang.Math.abs(velZ + accZ) >= java.lang.Math.abs(shiftCount) ? 0 : accZ;
        } else {
            velX += accX;
            velY += accY;
            velZ += accZ;
        }
        posX += velX;
        posY += velY;
        height += velZ;
        altitude2 = posY - height;
    }

    /**
     * Adds a direction index 0..7 to k from the vector (i, j). ratio is |j/i| scaled by 128, so
     * above 256 is steeper than 2:1 and at most 64 is flatter than 1:2. E.g. i=100, j=300 gives
     * ratio 384 and adds 0. A zero vector or i=0 with j>0 adds nothing.
     */
    private static int computeCost(int i, int j, int k) {
        if (i == 0) {
            if (j < 0) {
                k += 4;
            }
        } else if (j == 0) {
            if (i > 0) {
                k += 2;
            } else {
                k += 6;
            }
        } else {
            int ratio = java.lang.Math.abs((j << 7) / i);
            if (j > 0) {
                if (i > 0) {
                    if (ratio > 256) {
                        k += 0;
                    } else if (ratio > 64) {
                        k++;
                    } else {
                        k += 2;
                    }
                } else if (ratio > 256) {
                    k += 0;
                } else if (ratio > 64) {
                    k += 7;
                } else {
                    k += 6;
                }
            } else if (i > 0) {
                if (ratio > 256) {
                    k += 4;
                } else if (ratio > 64) {
                    k += 3;
                } else {
                    k += 2;
                }
            } else if (ratio > 256) {
                k += 4;
            } else if (ratio > 64) {
                k += 5;
            } else {
                k += 6;
            }
        }
        return k;
    }

    /**
     * Returns the frame from pickFrame, 32..39, and updates the lane as a side effect.
     */
    final int calcHitChance(int target_x, int target_y) {
        return pickFrame(posX, posY, target_x, target_y);
    }

    private int pickFrame(int screen_x, int screen_y, int target_x, int target_y) {
        int j;
        int k;
        switch (j = computeCost(target_x - screen_x, target_y - screen_y, 59)) {
            case 59: // ';'
                k = 36;
                break;

            case 60: // '<'
                k = 37;
                break;

            case 61: // '='
                k = 38;
                break;

            case 62: // '>'
                k = 39;
                break;

            case 63: // '?'
            default:
                k = 32;
                break;

            case 64: // '@'
                k = 33;
                break;

            case 65: // 'A'
                k = 34;
                break;

            case 66: // 'B'
                k = 35;
                break;
        }
        // Lane ids follow the cost, from 67 to 74; the lane is only reset when it changes.
        j += 8;
        if (animFrames[5] != j) {
            Game.setLane(animFrames, j, false);
        } else {
            Game.holdLane(animFrames);
        }
        return k;
    }

    private void enterFinalState() {
        state = 4;
        flags |= 0x200;
        // type is used as the index into Game.units; leader must be set before this runs.
        targetIndex = type;
        Game.units[type].charged = false;
        active2 = false;
        if (Game.comboCount > 0) {
            Game.gainB = leader;
            Game.lastHeight = 0x3c00;
            Game.gainC = 0x5000;
        } else {
            Game.placeUnit(0, 0, leader, false);
        }
        leader.state = 14;
    }

}
