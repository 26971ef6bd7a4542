/**
 * One class serves every moving object, and `type` picks its behaviour in `updateState` and
 * `drawRelativeTo`. The statics `deltaX`, `deltaY`, `scale` and `distSq` are scratch values that
 * each call overwrites, so they never carry meaning from one actor to the next. `momentum`,
 * `sideStep`, `slideCharge`, `topSpeed`, `fuel` and `stunTimer` are written by the type 1
 * path and shared by every instance, so a second type 1 actor would share them.
 */
public final class Actor {
    /**
     * Read here only from Game.player, by the type 10 states: a negative value lowers yOffset by
     * one in state 1 and recoil by one in state 2.
     */
    public int vertVel;
    /**
     * Palette selected through frameSet.selectPalette just before each projected draw; it is 0 by
     * default and the stage index for kind 10.
     */
    public int paletteIndex;
    /**
     * When null, refreshFrame, setAnimation and advanceFrame return at once and leave the frame
     * fields as they were.
     */
    public FrameSet frameSet;
    /**
     * Lateral road position for track actors, kept at four times the lane's laneParams value for
     * type 4; the shadow and the effect actors created in this class hold a screen column here
     * instead.
     */
    public int posX;
    /**
     * Height, which is subtracted from StageRenderer.cameraY and shifted right by 8 to get screen
     * rows; the shadow and effect actors hold a screen row here.
     */
    public int posY;
    /**
     * Distance along the track. Moving types add speed to it each tick, and a type 1 wrap shifts
     * it back by one track length; effect actors created here get -1 or 1.
     */
    public int worldY;
    /**
     * Draw scale passed to drawFrame: 192 * focalLength / distance for projected actors, and 255
     * on the null-ref path and for its shadow.
     */
    public int zoom;
    /**
     * Added to the lateral term before the viewing angle is chosen; on the reference actor it also
     * moves the horizon row by tiltBias * 224 / 256.
     */
    public int tiltBias;
    /**
     * Added to the screen centre column 88 to give the drawn column.
     */
    public int screenOffset;
    public int seedParam;
    public int speed;
    /**
     * Consecutive ticks with speed >> 9 in 201..299; the 26th pays a bonus and restarts the count.
     * topSpeedTicks does the same for 300 and above, and each band clears the other's count.
     */
    public int fastTicks;
    public int topSpeedTicks;
    /**
     * -1 when idle. A knocked type 4 that reaches the road edge sets it to 30, and it then counts
     * down by one per tick to -1; while it is 20 or more, the edge slowdown is skipped.
     */
    public int deathTimer;
    /**
     * Type 1 adds to it from speed and steering each tick and floors it at 0; type 4 adds its
     * decaying params[1] here.
     */
    public int score;
    /**
     * Type 1 caps it at 4096 each tick; type 4 takes it from data[3], halves it in mode 1, and
     * compares it against the player's value to choose its pace.
     */
    public int stamina;
    /**
     * Frame size from the per-frame byte tables when frameSet.flagBits has 0x200, otherwise the
     * set's defaults.
     */
    public int frameWidth;
    public int frameHeight;
    /**
     * Bytes 3 and 4 of the frame record are read without a mask, so values 128..255 arrive
     * negative.
     */
    public int tileParam;
    public int atlasY;
    /**
     * Current animation id; frameNo below is the position within it, and both index the set's
     * animFirstRecord and animLengths tables.
     */
    public int animId;
    public int frameNo;
    /**
     * Byte offset of the current record, equal to record number * 5; advanceFrame reads the delay
     * byte at frameBase + 2.
     */
    public int frameBase;
    /**
     * Grows by frameStep on each advanceFrame call and returns to 0 when it reaches the record's
     * delay.
     */
    public int frameTick;
    /**
     * Top three bits of record byte 1; its 0xC0 part is XORed with flags & 0xC0 to give
     * renderFlags.
     */
    public int attrs;
    /**
     * Frame number that is drawn, up to 13 bits; refreshFrame briefly holds the record number here
     * before replacing it.
     */
    public int frameIndex;
    /**
     * Timer increment per advanceFrame call, 3 from the constructor; with a delay byte of 9, the
     * frame changes every third call.
     */
    public int frameStep;
    /**
     * Bit set read by many paths: 32 hides the actor, 0xC0 toggles render bits, 0x100..0x4000 are
     * one-draw effect bits that spawnEffects clears, 0x10000 selects the second pose bank, 0x40000
     * marks a knock, and 0x80000 and 0x100000 are the half and full slide.
     */
    public int flags;
    /**
     * Counts how often the current animation has wrapped; it is reset when setAnimation switches
     * id.
     */
    public int loopCount;
    public int variant;
    /**
     * Behaviour selector read by updateState and drawRelativeTo and set by initFromParams; it
     * stays 0 when the constructor gets kind -1.
     */
    public int type;
    /**
     * Per-type slots. Type 1 uses 0 as a sideways impulse, 1 as the speed target, 2 as the boost
     * counter, 3 as boosts left and 5 as the draw counter. Type 4 uses 0 as an impulse, 1 as a
     * score impulse, 2 as its lane, 3 as the lane-change point, 4 as its class row, 5 as
     * acceleration, 6 as the entry step, 7 as the speed cap and 8 as a speed offset.
     */
    public int[] params;

    /**
     * Type 4 copy of variant, passed to pickFrame when this actor is Game.target and ahead of the
     * player.
     */
    public int subtype;
    /**
     * Step of the type 5 and type 10 state machines: 98 means leaving and 99 removal, and
     * drawRelativeTo draws nothing at 99 or above.
     */
    public int state;
    /**
     * Ticks since the state 0 setup; past 100 (type 5) or 300 (type 10) the actor starts to leave.
     */
    public int stateTimer;
    /**
     * Consecutive ticks the type 10 actor has stayed in range; it picks beamColor, and the beam
     * line is drawn only while it is above 0.
     */
    public int beamTicks;
    public int beamColor;
    /**
     * Running average of sideStep for type 10: each tick it becomes (lastSideStep + sideStep) / 2,
     * and posX moves by the gap between the two.
     */
    public int lastSideStep;
    /**
     * Sideways velocity of type 5, clamped to ±25, and the per-tick drift of a leaving type 10.
     */
    public int swayVel;
    /**
     * Pending speed steps for type 5, each worth 1536 in state 1 and 256 in state 2; in type 10
     * state 2 it is a vertical velocity added to yOffset.
     */
    public int recoil;
    /**
     * Rows added to the drawn row, except for type 10, where it is the drawn row itself.
     */
    public int yOffset;
    public boolean dead;
    /**
     * Effect id from the previous spawnEffects call; a sound plays only when the id changes, so a
     * lasting effect sounds once.
     */
    public static int prevEffect;
    /**
     * Set while a type 5 is in state 2 or a type 10 is active; while it is true, the type 1
     * off-road floor of a quarter of the target speed is skipped.
     */
    public static boolean bossActive;
    /**
     * Ticks left to complete a two-press key combo, and in comboMask the keys that complete it.
     */
    public static int tapWindow;
    public static int comboMask;
    /**
     * Sideways move made by steer this tick; drawing, spawnEffects and the type 10 actor all read
     * it.
     */
    public static int sideStep;
    /**
     * Brake strength, raised by 4 per braking tick up to 64 and lowered by 8 per tick otherwise;
     * any value of 0 or less acts as no brake.
     */
    public static int brakeLevel;
    public static int accelStep;
    /**
     * Speed ceiling of the type 1 actor from its class row; a boost lifts the target to 6/5 of it,
     * and type 4 compares its speed against half of it.
     */
    public static int topSpeed;
    /**
     * Charge from 0 up to class offset 47. It builds while half-sliding and drains during a full
     * slide or counter-steer.
     */
    public static int slideCharge;
    public static int spawnCount;
    public static int spriteCounter;
    public static int segmentMark;
    /**
     * True only on the tick a tap combo starts a slide.
     */
    public static boolean hitFlag;
    /**
     * Last actor created by a spawning path in this class, overwritten by each new one.
     */
    public static Actor spawned;
    /**
     * Steering momentum of the type 1 actor, kept within ±240 by steer.
     */
    public static int momentum;
    /**
     * Falls by 4 per off-road tick and refills each tick by class offset 51, or by offset 52 when
     * empty; at 0 or below, the 0x4000000 state begins.
     */
    public static int fuel;
    /**
     * Set to 20 on recovery from the empty-fuel state; drawRelativeTo counts it down and skips
     * drawing on odd values.
     */
    public static int stunTimer;
    public static int maxFuel;
    public static int gravity;
    public static int deltaX;
    public static int deltaY;
    public static int scale;
    public static int renderFlags;
    public static int frameDelay;
    public static int distSq;
    /**
     * Height used for the shadow row in place of the sprite's own row while flag 0x20000 is set.
     */
    public static int groundLevel;
    /**
     * Drawn beneath the null-ref actor, type 2 and unmarked type 4 actors; it must be assigned
     * before drawRelativeTo reaches that branch.
     */
    public static Actor shadow;

    /**
     * Recomputes the current frame from the 5-byte record of the animation. Bytes 0 and 1 give the
     * frame number, byte 2 the delay that advanceFrame reads, and bytes 3 and 4 tileParam and
     * atlasY. The top three bits of byte 1 become attrs. If frameNo has run past the animation's
     * length, it wraps to 0 and the loop is counted.
     */
    public void refreshFrame() {
        if (frameSet == null) {
            return;
        }
        if (frameSet.animFirstRecord == null) {
            return;
        }
        // Lengths are unsigned bytes; for example, length 4 and frameNo 4 wrap to frame 0 and add
        // one loop.
        if (frameNo >= (frameSet.animLengths[animId] & 0xFF)) {
            frameNo = 0;
            loopCount++;
        }
        // Animations occupy consecutive records, so the record is the animation's first record
        // plus frameNo.
        frameIndex = frameSet.animFirstRecord[animId] + frameNo;
        frameBase = frameIndex * 5;
        // Byte 0 is the low 8 bits and the low 5 bits of byte 1 the high bits; for example, bytes
        // 0x34 and 0x21 give 0x34 | (0x01 << 8) = 308, with attrs 0x20.
        frameIndex = (readByteAt(frameSet.records, frameBase + 0) & 0xFF)
                | ((readByteAt(frameSet.records, frameBase + 1) & 0x1F) << 8);
        tileParam = readByteAt(frameSet.records, frameBase + 3);
        atlasY = readByteAt(frameSet.records, frameBase + 4);
        attrs = readByteAt(frameSet.records, frameBase + 1) & 0xE0;
        // Bit 0x200 of the set's flags selects per-frame sizes indexed by the 13-bit frame number.
        if ((frameSet.flagBits & 0x200) != 0) {
            frameWidth = frameSet.frameWidths[frameIndex] & 0xFF;
            frameHeight = frameSet.frameHeights[frameIndex] & 0xFF;
        } else {
            frameWidth = frameSet.defaultWidth;
            frameHeight = frameSet.defaultHeight;
        }
    }

    /**
     * Switches to animation newAnim, falling back to 0 for an id past the table. The counters
     * reset only when the id changes, so calling it every draw with the same id, as drawRelativeTo
     * does, keeps the animation running; refreshFrame then reloads the frame either way.
     */
    public void setAnimation(int newAnim) {
        if (frameSet == null) {
            return;
        }
        if (newAnim >= frameSet.animFirstRecord.length) {
            newAnim = 0;
        }
        if (newAnim != this.animId) {
            frameTick = 0;
            frameNo = 0;
            loopCount = 0;
        }
        this.animId = newAnim;
        refreshFrame();
    }

    /**
     * Moves the timer on by frameStep and steps to the next frame once the delay is reached; the
     * timer restarts at 0, not at the remainder. For example, delay 10 and step 3 give 3, 6, 9,
     * 12, so a frame lasts four calls. A delay byte of 0 holds the current frame.
     */
    public void advanceFrame() {
        if (frameSet == null) {
            return;
        }
        frameDelay = frameSet.records[frameBase + 2] & 0xFF;
        if (frameDelay == 0) {
            return;
        }
        frameTick += frameStep;
        if (frameTick < frameDelay) {
            return;
        }
        frameTick = 0;
        frameNo++;
        refreshFrame();
    }

    /**
     * kind -1 skips initFromParams and leaves type at 0. register adds the actor to Game's list.
     * Kinds 5 and 10 start at speed 0, and every actor that gets past the mode 1 check starts in
     * state 0 with yOffset 0.
     */
    public Actor(FrameSet frameSet, int kind, int[] initData, boolean register) {
        params = new int[10];
        paletteIndex = 0;
        deathTimer = -1;
        frameStep = 3;
        dead = false;

        this.frameSet = frameSet;
        // refreshFrame needs frameSet assigned first, and with a null set it does nothing.
        refreshFrame();

        if (kind != -1) {
            initFromParams(kind, initData);
        }

        // params[0] can be 2 here only from a type 12 whose data[0] is 2; in mode 1 that actor is
        // never registered and skips the resets below.
        if (Game.mode == 1 && params[0] == 2) {
            return;
        }

        if (register) {
            // For a kind 4 of variant 0, the value returned by registration is also kept in
            // Game.slotActor.
            if (kind == 4 && variant == 0) {
                Game.slotActor = Game.registerActor(this);
            } else {
                Game.registerActor(this);
            }
        }

        // State 0 makes the first updateState tick of kinds 5 and 10 run their setup; kind 10 also
        // takes the current stage's palette.
        if (kind == 5 || kind == 10) {
            state = 0;
            speed = 0;
            if (kind == 10) {
                paletteIndex = StageRenderer.stageIndex;
            }
        }

        yOffset = 0;
        state = 0;
    }

    /**
     * Projects the actor to the screen and draws it. With ref, size and position come from the
     * offset to ref. With null, the type 1 statics (stunTimer, momentum, slideCharge, sideStep)
     * pick a pose from steering and road slope at zoom 255 and a fixed row, and spawnEffects runs.
     * The static scratch fields pass values between steps within one call.
     */
    public void drawRelativeTo(Actor ref) {
        // Flag 32 hides the actor here and in draw.
        if ((flags & 32) != 0) {
            return;
        }
        if (state >= 99) {
            return;
        }

        if (ref != null) {
            // posY and worldY offsets are shifted right by 8 before squaring, and posX is not.
            deltaX = posX - ref.posX;
            deltaY = (posY - ref.posY) >> 8;
            scale = (worldY - ref.worldY) >> 8;
            distSq = deltaX * deltaX + deltaY * deltaY + scale * scale;
            // A zero offset gives distSq 0 and no draw, and so can offsets large enough to
            // overflow int to a non-positive sum.
            if (distSq <= 0) {
                return;
            }

            if (scale == 0) {
                scale = 1;
            }
            // scale becomes the integer distance, and zoom falls off as its inverse: for example,
            // focalLength 100 at distance 400 gives 192 * 100 / 400 = 48.
            scale = Game.isqrt(distSq);
            zoom = (192 * StageRenderer.focalLength) / scale;

            // For types 2 and 4, the lateral offset divided by distance >> 8, plus tiltBias and
            // doubled, chooses the turn of the view. For example, offset 600 at distance 1200
            // gives 600 / 4 = 150, then 300, clamped to 15.
            if (type == 2 || type == 4) {
                // Below distance 256 the shift is 0, so the raw offset is used.
                if ((scale >> 8) != 0) {
                    deltaX /= scale >> 8;
                }
                deltaX += tiltBias;
                deltaX *= 2;
                if (Math.abs(deltaX) > 15) {
                    deltaX = 15 * ((deltaX > 0) ? 1 : ((deltaX < 0) ? -1 : 0));
                }
                if (deltaY > 255) {
                    deltaY = 255;
                }
                if (deltaY < 0) {
                    deltaY = 0;
                }
                // `deltaX / 15` is -1, 0 or 1 and `deltaY / 127` is 0, 1 or 2, so this picks one
                // of 5-wide rows. Flag 0x10000 adds a second bank of 15, giving ids 1..28. For
                // example, `deltaX` 15 and `deltaY` 130 with the flag set give 2 - 1 + 5 + 15 =
                // 21.
                setAnimation(2 - (deltaX / 15) + 5 * (deltaY / 127) + (((flags & 0x10000) != 0) ? 15 : 0));
            }

            // The track gap shifted right by 7 divides the height difference into screen rows, and
            // a zero gap becomes 1 so the division can run.
            scale = (worldY - ref.worldY) >> 7;
            if (scale == 0) {
                scale = 1;
            }
            // For example, tiltBias 64 on the reference actor puts the horizon at 155 + 56 = 211.
            int horizon = 155 + (ref.tiltBias * 224) / 256;
            // The row is the horizon plus the height gap to the camera, less the frame height
            // shifted left by 9, divided by the depth: cameraY - posY of 4096 with frame height 0
            // and scale 16 lies 256 rows below the horizon.
            deltaY = horizon + ((StageRenderer.cameraY - posY
                    - ((frameSet.frameHeights[frameIndex] & 0xFF) << 9))) / scale;

            // A type 6 with flag 1 at animation 0 becomes a screen effect from set 29 near its
            // projected spot and leaves the actor list; at animation 1 it moves on to animation 2.
            if (type == 6 && (flags & 1) != 0) {
                if (animId == 0) {
                    spawned = new Actor(Game.frameSets[29], 7, null, false);
                    // nextInt() % 15 can be negative, so the offsets below span -14..14, and
                    // Math.abs keeps the animation in 0..2.
                    spawned.setAnimation(Math.abs(Game.random.nextInt() % 3));
                    spawned.posX = 88 + screenOffset + Game.random.nextInt() % 15;
                    spawned.posY = deltaY + Game.random.nextInt() % 15 - 19;
                    spawned.worldY = -1;
                    Game.addEffect(spawned);
                    Game.removeActor(this);
                    return;
                } else if (animId == 1) {
                    setAnimation(2);
                }
            }
        } else {
            // stunTimer falls once per draw and odd values return early, so the actor, its shadow
            // and effects blink on alternate draws until it reaches 0.
            if (stunTimer != 0) {
                stunTimer--;
                if ((stunTimer & 1) != 0) {
                    return;
                }
            }
            zoom = 255;
            // deltaY and scale become the rise and run of the current road segment, and rise * 32
            // / run, clamped to -1..1, gives the slope row of the pose. For example, rise 10 and
            // run 200 give 320 / 200 = 1.
            deltaY = StageRenderer.segmentHeights[StageRenderer.segmentIndex + 1]
                    - StageRenderer.segmentHeights[StageRenderer.segmentIndex];
            scale = StageRenderer.segmentDistances[StageRenderer.segmentIndex + 1]
                    - StageRenderer.segmentDistances[StageRenderer.segmentIndex];
            scale = (deltaY * 32) / scale;
            if (Math.abs(scale) > 1) {
                scale = scale > 0 ? 1 : (scale < 0 ? -1 : 0);
            }
            // 0x180000 is the two slide bits 0x80000 and 0x100000. Without them, lean only shows
            // once |momentum| passes 80. While sliding, the lean grows with `slideCharge` up to a
            // cap of 2.
            if ((flags & 0x180000) == 0) {
                if (Math.abs(momentum) > 80) {
                    deltaX = momentum > 0 ? 1 : (momentum < 0 ? -1 : 0);
                } else {
                    deltaX = 0;
                }
            } else {
                // Whenever bit 0x80000 is set the lean is a fixed 2; only the full-slide bit on
                // its own scales the lean with slideCharge, for example charge 20 of cap 40 giving
                // 1 + 1 = 2.
                if ((flags & 0x80000) != 0) {
                    deltaX = (momentum > 0 ? 1 : (momentum < 0 ? -1 : 0)) * 2;
                } else {
                    deltaX = (momentum > 0 ? 1 : (momentum < 0 ? -1 : 0))
                            * (1 + slideCharge * 2 / (Game.trackData[Game.gearIndex * 65 + 47] & 0xFF));
                    if (Math.abs(deltaX) > 2) {
                        deltaX = (deltaX > 0 ? 1 : (deltaX < 0 ? -1 : 0)) * 2;
                    }
                }
            }
            if ((flags & 0x4000000) != 0) {
                setAnimation(30);
            } else {
                // `deltaX` is in -2..2 and `scale` in -1..1, which covers ids 0..14, or 15..29
                // with flag 0x10000. Id 30 is kept for flag 0x4000000. For example, momentum 100
                // with no slide flags and flat road gives 2 + 1 + 5 = 8.
                setAnimation(2 + deltaX + 5 * (1 + scale) + (((flags & 0x10000) != 0) ? 15 : 0));
            }
            // The player's row sits at 198 less cameraHeight, moved by its height gap to the
            // camera; while the boost counter runs, the sprite rises by (100 - params[2]) * 5 /
            // 100 rows, which is 4 at counter 1 and 3 at counter 30.
            deltaY = 198 + ((StageRenderer.cameraY - posY) >> 8) - StageRenderer.cameraHeight;
            if (params[2] != 0) {
                deltaY -= (100 - params[2]) * 5 / 100;
            }
        }
        // From here on, deltaX is the screen column of the sprite.
        deltaX = 88 + screenOffset;
        // The shadow is drawn before the actor's own frame, so the frame lands on top of it.
        if (ref == null
                || type == 2
                || (type == 4 && (flags & 256) == 0)) {
            // The shadow actor is drawn with the same pose, folded into the first bank of 15 ids.
            shadow.setAnimation(animId % 15);
            shadow.zoom = zoom;
            if (ref == null) {
                // The sprite shifts by slideCharge columns toward sideStep's direction, and during
                // boost counts 1..6 odd counts add one more column, which shakes it as the boost
                // starts.
                deltaX += ((sideStep > 0 ? 1 : (sideStep < 0 ? -1 : 0)) * slideCharge);
                if (params[2] <= 6) {
                    deltaX += params[2] & 1;
                }
                // `spawnEffects` may shift `deltaX` and `deltaY`, so it must run before the shadow
                // actor's position is copied from them below.
                spawnEffects();
                shadow.zoom = 255;
            }
            // Flag 0x20000 pins the shadow row to groundLevel instead of following the sprite's
            // own row.
            if ((flags & 0x20000) != 0) {
                shadow.posY = 198 + ((StageRenderer.cameraY - groundLevel) >> 8) - StageRenderer.cameraHeight - 19;
            } else {
                shadow.posY = deltaY - 19;
            }
            shadow.posX = deltaX;
            shadow.draw();
        }

        // XOR lets the actor's 0xC0 flag bits invert whatever the record's attrs set.
        renderFlags = (attrs & 0xC0) ^ (flags & 0xC0);
        // Type 10 places posX relative to the player's column and uses yOffset as its row, and its
        // beam runs from there to the player's screen position.
        if (type == 10) {
            // screen position of the player, used as the far end of the beam
            scale = 88 + Game.player.screenOffset;
            distSq = 198 + ((StageRenderer.cameraY - Game.player.posY) >> 8)
                    - StageRenderer.cameraHeight;
            deltaX = scale;
            deltaX += ((sideStep > 0 ? 1 : (sideStep < 0 ? -1 : 0)) * slideCharge);
            deltaX += posX;
            deltaY = yOffset;
            if (beamTicks > 0) {
                FrameSet.graphics.setColor(beamColor);
                FrameSet.graphics.drawLine(deltaX, deltaY - 19, scale, distSq - 19);
            }
        } else {
            deltaY += yOffset;
        }
        frameSet.selectPalette(paletteIndex);
        // Type 4 with flag 256 draws a marker instead of its frame. Type 5 is drawn only while
        // frameHeight << 9 divided by scale is not negative, which holds when scale is positive or
        // the frame height is 0.
        if ((type != 4 || (flags & 256) == 0)
                && (type != 5 || ((((frameSet.frameHeights[frameIndex] & 0xFF) << 9) / scale >= 0)))) {
            frameSet.drawFrame(frameIndex, deltaX, deltaY - 19, renderFlags, zoom);
        }
        // The marker sits zoom / 4 rows above the actor; Game.target gets frame (9, subtype) only
        // while it is ahead of the player, and frame (10, 0) otherwise.
        if (type == 4 && (flags & 256) != 0) {
            if (this == Game.target && worldY > Game.player.worldY) {
                scale = Game.frameSets[40].pickFrame(9, subtype);
            } else {
                scale = Game.frameSets[40].pickFrame(10, 0);
            }
            Game.frameSets[40].drawFrame(scale, deltaX, deltaY - (zoom >> 2) - 19, 0, 0);
        }
    }

    /**
     * Draws at posX and posY with the stored zoom and no projection; drawRelativeTo uses it for
     * the shadow after setting those fields to screen coordinates.
     */
    public void draw() {
        if ((flags & 32) != 0) {
            return;
        }
        renderFlags = (attrs & 0xC0) ^ (flags & 0xC0);
        frameSet.drawFrame(frameIndex, posX, posY, renderFlags, zoom);
    }

    public final int readIntAt(int[] values, int index) {
        return values[index];
    }

    /**
     * Returns the signed byte, so callers mask with 0xFF where they need 0..255.
     */
    public final int readByteAt(byte[] bytes, int index) {
        return bytes[index];
    }

    /**
     * With data, the first three ints become variant, seedParam and speed, and posY starts at -10.
     * Type 4 reads data[3] to data[5] without a null check, so data must be non-null and hold at
     * least six ints. Class rows in Game.trackData are 65 bytes long.
     */
    public void initFromParams(int type, int[] data) {
        this.type = type;
        if (data != null) {
            variant = readIntAt(data, 0);
            seedParam = readIntAt(data, 1);
            speed = readIntAt(data, 2);
            posY = -10;
        }
        if (type == 4) {
            stamina = readIntAt(data, 3);
            // params[3], which later holds the worldY that triggers a random lane change, starts
            // at half the stamina.
            params[3] = stamina >> 1;
            params[2] = readIntAt(data, 4);
            params[4] = readIntAt(data, 5);
            // params[5] is the acceleration from entry 0's byte 0 shifted left by 5. params[7] is
            // the cap from byte 1 of the entry whose number sits at offset 4, shifted left by 10,
            // the same formula type 1 uses for topSpeed.
            params[5] = (Game.trackData[params[4] * 65 + 5] & 0xFF) << 5;
            params[7] = (Game.trackData[params[4] * 65 + 5 + Game.trackData[params[4] * 65 + 4] * 5 + 1] & 0xFF) << 10;
            seedParam = Game.trackData[params[4] * 65 + 42];
            // `posX` is four times the lane's `laneParams` value; the steering at the end of
            // the type 4 update relies on that ratio.
            posX = StageRenderer.laneParams[params[2]][0] << 2;
            if (Game.mode == 1) {
                // Only `viewDepth` is shifted, so each later variant starts half as far ahead:
                // with variant 1 outside mode 1 it is shifted left by 8. The variant must stay at
                // or below 9 here (4 in mode 1); Java keeps only the low five bits of a shift
                // count, so -1 would shift by 31.
                worldY = Game.player.worldY + 12800 + 55040 + (StageRenderer.viewDepth << (4 - variant));
                stamina /= 2;
            } else {
                worldY = Game.player.worldY + 12800 + 55040 + (StageRenderer.viewDepth << (9 - variant));
            }
            subtype = variant;
            // params[6] starts at entry 1, while params[5] already holds entry 0's acceleration.
            params[6] = 1;
            params[8] = 0;
            deathTimer = -1;
            return;
        }
        if (type == 1) {
            // Five boosts are available at the start; since topSpeed, gravity, maxFuel and fuel
            // are static, a second type 1 would overwrite the first one's values.
            params[3] = 5;
            topSpeed = (Game.trackData[Game.gearIndex * 65 + 5 + Game.trackData[Game.gearIndex * 65 + 4] * 5 + 1] & 0xFF) << 10;
            gravity = Game.trackData[Game.gearIndex * 65 + 49] & 0xFF;
            maxFuel = Game.trackData[Game.gearIndex * 65 + 50] & 0xFF;
            fuel = maxFuel;
        } else if (type == 12) {
            // Type 12 also reads data[0] and data[2] to data[4], with data[2] serving as both
            // speed and the starting animation.
            params[0] = data[0];
            posX = data[3];
            seedParam = data[4];
            setAnimation(data[2]);
        } else if (this.type == 11) {
            params[0] = 11;
        } else if (this.type == 5 || this.type == 10) {
            stateTimer = 0;
            beamTicks = 0;
            beamColor = 0;
            lastSideStep = 0;
        }
    }

    /**
     * One tick of steering for the type 1 path: dir is 1, -1 or 0, and power is the current speed.
     * Holding a direction adds class offset 43 to momentum; releasing takes offset 44 off it
     * toward zero. Pressing against sideStep first burns slideCharge. sideStep is then momentum
     * scaled by a class byte and power >> 8, and it moves posX.
     */
    public void steer(int dir, int power) {
        // Below speed 256 or with 0x20000 set, nothing changes here, not even the slide decay at
        // the end.
        if (speed < 256 || (flags & 0x20000) != 0) {
            return;
        }
        if (dir == 0) {
            if (momentum == 0) {
                return;
            }
            // During a full slide, momentum is kept when the keys are released.
            if ((flags & 0x100000) == 0) {
                deltaX = momentum > 0 ? 1 : (momentum < 0 ? -1 : 0);
                // Decay stops at zero instead of crossing it: for example, momentum 5 with step 8
                // would give -3, so it is set to 0.
                if (((momentum - deltaX * Game.trackData[Game.gearIndex * 65 + 44]) > 0 ? 1
                        : ((momentum - deltaX * Game.trackData[Game.gearIndex * 65 + 44]) < 0 ? -1 : 0)) != deltaX) {
                    momentum = 0;
                } else {
                    momentum -= deltaX * Game.trackData[Game.gearIndex * 65 + 44];
                }
            }
        } else if (sideStep != 0 && dir != (sideStep > 0 ? 1 : (sideStep < 0 ? -1 : 0))) {
            // While sliding, counter-steer drains slideCharge by offset 45 with flag 256 and by
            // half of it otherwise, and at zero it ends both slide bits.
            if ((flags & 0x180000) != 0) {
                if ((flags & 256) != 0) {
                    slideCharge -= Game.trackData[Game.gearIndex * 65 + 45];
                } else {
                    slideCharge -= Game.trackData[Game.gearIndex * 65 + 45] >> 1;
                }
                if (slideCharge <= 0) {
                    slideCharge = 0;
                    flags &= ~0x180000;
                }
            } else {
                // Without a slide, pressing against sideStep turns momentum by offset 44 in the
                // pressed direction.
                momentum += Game.trackData[Game.gearIndex * 65 + 44] * dir;
            }
        } else {
            // Only the half-slide bit alone charges `slideCharge`. At the cap from offset 47, it is
            // promoted to a full slide.
            if ((flags & 0x180000) == 0x80000) {
                slideCharge += Game.trackData[Game.gearIndex * 65 + 45];
                if (slideCharge >= (Game.trackData[Game.gearIndex * 65 + 47] & 0xFF)) {
                    flags |= 0x100000;
                    slideCharge = Game.trackData[Game.gearIndex * 65 + 47] & 0xFF;
                }
            }
            momentum += Game.trackData[Game.gearIndex * 65 + 43] * dir;
            // The magnitude stops at 240 in the direction being held.
            if (Math.abs(momentum) > 240) {
                momentum = dir * 240;
            }
        }
        // For example, momentum 240, class byte 64 and power 25600 give 240 * 64 * 100 >> 14 = 93.
        sideStep = (((momentum * Game.trackData[Game.gearIndex * 65 + 5 + Game.carClass * 5 + 4]) * (power >> 8)) >> 14);
        deltaX = posX;
        if ((flags & 0x100000) != 0) {
            // At full charge (`slideCharge` equal to offset 47), the extra step is `sideStep *
            // offset48 / 64`, so a value of 64 doubles the sideways move.
            posX += sideStep + (sideStep * slideCharge
                    * (Game.trackData[Game.gearIndex * 65 + 48] & 0xFF))
                    / ((Game.trackData[Game.gearIndex * 65 + 47] & 0xFF) << 6);
        } else {
            posX += sideStep;
        }
        // A full slide decays every tick, twice as fast off-road.
        if ((flags & 0x180000) == 0x100000) {
            if ((flags & 256) != 0) {
                slideCharge -= Game.trackData[Game.gearIndex * 65 + 46] << 1;
            } else {
                slideCharge -= Game.trackData[Game.gearIndex * 65 + 46];
            }
            if (slideCharge <= 0) {
                slideCharge = 0;
                flags &= ~0x100000;
            }
        } else if ((flags & 0x180000) == 0 && slideCharge != 0) {
            slideCharge = 0;
        }
    }

    /**
     * Runs one tick for this actor according to its type. step is the actor's index in
     * Game.sortedActors, and the type 4 look-ahead scans the entries after it. Type 1 reads input,
     * moves along the track, wraps the lap and updates fuel, stamina and score. The other types
     * follow the player or Game.anchor and remove themselves once out of range.
     */
    public void updateState(int step) {
        switch (this.type) {
            case 1: {
                hitFlag = false;
                // 0x4000000 (the out-of-fuel state) and 0x20000 both suspend throttle, braking and
                // boost handling.
                if ((flags & 0x4020000) == 0) {
                    // The 0x2000000 bit, set by a type 10 beam, halves the speed each tick, and
                    // once speed is 0, message 18 is posted.
                    if ((flags & 0x2000000) != 0) {
                        if (this.speed > 0) {
                            this.speed = this.speed / 2;
                        } else {
                            Game.messageId = 18;
                        }
                    } else {
                        // Slide and combo keys are read only above 1/16 of topSpeed.
                        if (this.speed > (topSpeed >> 4)) {
                            // Keys 0x14500 start a half slide at once (0x80000 plus effect bit
                            // 0x400) and cancel the boost.
                            if ((flags & 0x180000) == 0 && (Game.keysPressed & 0x14500) != 0) {
                                params[2] = 0;
                                Game.redrawNeeded = true;
                                flags |= 0x80400;
                            }
                            // A press of 0x8002 or 0x280c opens a 5-tick window; pressing the
                            // window's mask before it closes sets 0x880400 (half slide, 0x800000
                            // and 0x400) and hitFlag.
                            if (tapWindow > 0) {
                                tapWindow--;
                                if ((flags & 0x180000) == 0 && (Game.keysPressed & comboMask) != 0) {
                                    params[2] = 0;
                                    Game.redrawNeeded = true;
                                    flags |= 0x880400;
                                    tapWindow = 0;
                                    hitFlag = true;
                                }
                            } else if ((Game.keysPressed & 0x8002) != 0) {
                                tapWindow = 5;
                                comboMask = 0x280c;
                            } else if ((Game.keysPressed & 0x280c) != 0) {
                                tapWindow = 5;
                                comboMask = Game.keysPressed;
                            } else if ((flags & 0x80000) != 0
                                    && (Game.keysReleased & (comboMask | 0x100 | 0x400 | 0x4000 | 0x10000)) != 0) {
                                if ((flags & 0x800000) != 0) {
                                    flags &= ~0x800000;
                                }
                                flags &= ~0x80000;
                            }
                        }
                        // A gasInput other than -1 brakes hard: the target falls by brakeLevel *
                        // offset 40 and speed by twice that; for example, brakeLevel 64 with
                        // offset 2 takes 256 off speed. Flag 0x10000 switches the pose to the
                        // second bank.
                        if (Game.gasInput != -1) {
                            // `brakeLevel` climbs in steps of 4 to 64 and reduces the target speed
                            // and the curve push below.
                            if (brakeLevel < 64) {
                                brakeLevel += 4;
                            }
                            flags |= 0x10000;
                            params[1] -= brakeLevel * Game.trackData[Game.gearIndex * 65 + 40];
                            if (params[1] < 0) {
                                params[1] = 0;
                            }
                            this.speed -= (brakeLevel * Game.trackData[Game.gearIndex * 65 + 40]) << 1;
                            if (this.speed < 0) {
                                this.speed = 0;
                            }
                        } else {
                            flags &= ~0x10000;
                            // `accelStep` is the per-tick acceleration step from the class entry.
                            accelStep = (Game.trackData[Game.gearIndex * 65 + 5 + Game.carClass * 5] & 0xFF) << 5;
                            // A 0x1211 press starts a boost only if one is left and none is
                            // running, and it spends one.
                            if ((Game.keysPressed & 0x1211) != 0 && params[3] != 0 && params[2] == 0) {
                                if (params[3] != 0) {
                                    params[3]--;
                                }
                                params[2]++;
                                Game.redrawNeeded = true;
                            }
                            // The boost counter runs from 1 to 30 and then clears, raising the
                            // speed target up to 6/5 of `topSpeed` meanwhile.
                            if (params[2] != 0) {
                                score += 256;
                                flags |= 0x200;
                                params[2]++;
                                if (params[2] > 30) {
                                    params[2] = 0;
                                }
                                // During a boost, the target climbs by twice accelStep and speed
                                // by accelStep in addition to the ordinary step further down.
                                params[1] += accelStep * 2;
                                this.speed += accelStep;
                                if (params[1] > ((topSpeed * 6) / 5)) {
                                    params[1] = (topSpeed * 6) / 5;
                                }
                                Game.redrawNeeded = true;
                            } else {
                                params[1] += accelStep;
                                if (params[1] > topSpeed) {
                                    params[1] = topSpeed;
                                }
                            }
                            // Held keys 0x1C002 brake by cancelling the boost, raising brakeLevel
                            // and cutting the target; sound 9 plays only when Game.lastMode was
                            // not already 0x10000.
                            if ((Game.keysDown & 0x1C002) != 0) {
                                params[2] = 0;
                                Game.redrawNeeded = true;
                                if (brakeLevel < 64) {
                                    brakeLevel += 4;
                                }
                                flags |= 0x10000;
                                params[1] -= (brakeLevel * Game.trackData[Game.gearIndex * 65 + 40]);
                                if (params[1] < 0) {
                                    params[1] = 0;
                                } else {
                                    int nextMode = 0x10000;
                                    if (nextMode != Game.lastMode) {
                                        Game.playSound(9, 1, 1);
                                    }
                                    Game.lastMode = nextMode;
                                }
                            } else if (brakeLevel > 0) {
                                // Starting from 4 this gives -4, and the next braking tick raises
                                // it back to 0.
                                brakeLevel -= 8;
                            }
                            if (this.speed < params[1]) {
                                this.speed += accelStep;
                            }
                        }
                        // Speed converges on the `params[1]` target: up by `accelStep`, down by
                        // offset 40 shifted left by 4.
                        if (this.speed > params[1]) {
                            this.speed -= Game.trackData[Game.gearIndex * 65 + 40] << 4;
                        }
                        if (this.speed < 0) {
                            this.speed = 0;
                        }
                    }
                }
                // deltaX is the far end of the view and deltaY the track length in worldY units.
                // When this tick's move carries the view's end past the track end, a registered
                // kind 9 actor is placed at the view's current end.
                deltaX = worldY + (StageRenderer.viewDepth << 11);
                deltaY = StageRenderer.segmentDistances[StageRenderer.segmentDistances.length - 1] << 8;
                if (deltaX < deltaY) {
                    if (deltaX + this.speed > deltaY) {
                        spawned = new Actor(Game.frameSets[27], 9, null, true);
                        spawned.setAnimation(4);
                        spawned.posX = 0;
                        spawned.worldY = deltaX;
                    }
                }
                worldY += this.speed;
                // past the end of the track: wrap every actor back to the start
                if (worldY > deltaY) {
                    // Every actor, this one included, is shifted back by one track length so that
                    // gaps between them hold. Type 4 actors get params[3] = 0, their lane-change
                    // point, the renderer's indices restart, and objects whose objectInfo kind is
                    // not 2 are hidden again.
                    StageRenderer.loadState = 0;
                    Game.lapped = true;
                    Game.lapDone = true;
                    deltaX = 0;
                    while (deltaX < Game.actorCount) {
                        Game.actors[deltaX].worldY -= deltaY;
                        if (Game.actors[deltaX].type == 4) {
                            Game.actors[deltaX].params[3] = 0;
                        }
                        deltaX++;
                    }
                    Game.stage.spawnCursor = 0;
                    StageRenderer.segmentIndex = 0;
                    StageRenderer.curveIndex = 0;
                    StageRenderer.lastHillIndex = 0;
                    StageRenderer.frameCounter = 0;
                    scale = 0;
                    while (scale < StageRenderer.objectVisible.length) {
                        if (StageRenderer.objectInfo[scale * 5 + 0] != 2) {
                            StageRenderer.objectVisible[scale] = false;
                        }
                        scale++;
                    }
                }
                // The sideways impulse halves each tick, and an arithmetic shift of a negative
                // value stops at -1, hence the reset; for example, 20 adds 20, 10, 5, 2 and 1 and
                // then stops.
                if (params[0] != 0) {
                    posX += params[0];
                    params[0] = params[0] >> 1;
                    if (params[0] == -1) {
                        params[0] = 0;
                    }
                }
                // Keys 0x4904 steer with dir 1 and keys 0x12408 with dir -1; with neither held,
                // momentum decays.
                if ((flags & 0x20000) == 0) {
                    if ((Game.keysDown & 0x4904) != 0) {
                        steer(1, this.speed);
                    } else if ((Game.keysDown & 0x12408) != 0) {
                        steer(-1, this.speed);
                    } else {
                        steer(0, this.speed);
                    }
                }
                // Curvature clamped to ±256 indexes sine table 2 at (deltaY - 256) & 1023; the
                // product with speed >> 8, divided by 32767 and shifted right by 2, is the curve's
                // push on posX.
                deltaY = StageRenderer.curvatures[StageRenderer.curveIndex];
                if (Math.abs(deltaY) > 256) {
                    deltaY = 256 * ((deltaY > 0) ? 1 : ((deltaY < 0) ? -1 : 0));
                }
                scale = ((((this.speed >> 8) * Game.sineTables[2][(deltaY - 256) & 1023]) / 32767) >> 2);
                if (brakeLevel > 0) {
                    // At the maximum `brakeLevel` of 64, the curve push is halved.
                    scale -= ((scale * brakeLevel) >> 7);
                }
                deltaX = worldY;
                // The curve also trims worldY by scale * posX * (speed >> 8) >> 9, so the trim
                // grows with distance from the centre.
                worldY -= ((((scale * posX) * (this.speed >> 8)) >> 9));
                posX += scale;
                // While steering on a curve with the target more than 511 units ahead, score
                // follows how far sideStep exceeds the curve push. Without steering, score rises
                // by (|curvature| + 10) * speed >> 9, which is 500 at curvature 0 and speed 25600.
                if ((flags & 0x20000) == 0 && sideStep != 0) {
                    scale = Math.abs(sideStep) - Math.abs(scale);
                    if (deltaY != 0 && Game.target != null) {
                        if (((Game.target.worldY - worldY) >> 8) > 511) {
                            if (scale > -10) {
                                score += ((scale + 10) * this.speed) >> 8;
                            } else {
                                if (Math.abs(momentum) <= 60) {
                                    score -= ((-10 * this.speed) >> 7);
                                }
                            }
                        }
                    }
                } else {
                    score += ((Math.abs(StageRenderer.curvatures[StageRenderer.curveIndex]) + 10) * this.speed) >> 9;
                }
                // Within 96 of `roadEdge`, stamina changes every tick. On a left curve with the
                // actor on the left it gains `stageStats[2]`; otherwise it loses a quarter of
                // that.
                if (Math.abs(posX) >= StageRenderer.roadEdge - 96) {
                    if (StageRenderer.curvatures[StageRenderer.curveIndex] < 0 && posX < 0) {
                        stamina += StageRenderer.stageStats[2];
                    } else {
                        stamina -= (StageRenderer.stageStats[2] / 4);
                    }
                }
                // At or past `roadEdge`, the actor is off-road: it loses 1/16 of its speed per
                // tick, down to a floor of a quarter of the target unless a boss is active. Flag
                // 0x200000 also skips this tick's stamina drain.
                if (Math.abs(posX) >= StageRenderer.roadEdge) {
                    if (this.speed > 256) {
                        // Above speed 256, flag 256 makes spawnEffects draw dust and steer drain
                        // the slide twice as fast.
                        flags |= 256;
                    }
                    flags &= ~0x800000;
                    stamina += StageRenderer.stageStats[1];
                    flags |= 0x200000;
                    posX += sideStep >> 1;
                    this.speed -= (this.speed >> 4);
                    if (!bossActive && this.speed < (params[1] / 4)) {
                        this.speed = params[1] / 4;
                    }
                    if ((flags & 0x4000000) == 0) {
                        // Fuel burns by 4 per off-road tick unless it is already empty.
                        fuel -= 4;
                    }
                }
                // `posX` is clamped to 50 beyond `roadEdge`.
                if (Math.abs(posX) > StageRenderer.roadEdge + 50) {
                    posX = (StageRenderer.roadEdge + 50) * ((posX > 0) ? 1 : ((posX < 0) ? -1 : 0));
                }
                // The camera follows this actor's posX and worldY every tick.
                StageRenderer.cameraX = posX;
                StageRenderer.cameraPos = worldY;
                if (stamina > 4096) {
                    stamina = 4096;
                }
                if ((flags & 0x200000) == 0) {
                    if (stamina > StageRenderer.stageStats[5]) {
                        stamina -= StageRenderer.stageStats[5];
                    } else {
                        stamina = 0;
                    }
                } else {
                    flags &= ~0x200000;
                }
                if (score < 0) {
                    score = 0;
                }
                // For example, speed 110000 gives 110000 >> 9 = 214, which counts toward the fast
                // band; a bonus counts in counters[4] or [5], and hard mode doubles its points.
                deltaX = this.speed >> 9;
                if (deltaX > 200) {
                    if (deltaX < 300) {
                        fastTicks++;
                        topSpeedTicks = 0;
                        if (fastTicks > 25) {
                            fastTicks = 0;
                            Game.counters[4]++;
                            Game.scoreTotal += Game.hardMode ? 200 : 100;
                            Game.bonusPoints += 15;
                            Game.scoreDirty = true;
                            Game.showMessage(39, 8);
                        }
                    } else {
                        fastTicks = 0;
                        topSpeedTicks++;
                        if (topSpeedTicks > 25) {
                            topSpeedTicks = 0;
                            Game.counters[5]++;
                            Game.scoreTotal += Game.hardMode ? 400 : 200;
                            Game.bonusPoints += 25;
                            Game.scoreDirty = true;
                            Game.showMessage(41, 8);
                        }
                    }
                } else {
                    fastTicks = 0;
                    topSpeedTicks = 0;
                }
                // Empty fuel enters the 0x4000000 state; the flash, sound 7 and clearing of
                // Game.selected happen only on the tick the state begins. Pose 30 is then shown
                // and throttle stays suspended.
                if (fuel <= 0) {
                    stamina += StageRenderer.stageStats[4];
                    slideCharge = 0;
                    if ((flags & 0x4000000) == 0) {
                        Game.selected = null;
                        Game.flashTimer = 30;
                        Game.flashDelay = 10;
                        Game.playSound(7, 1, 1);
                    }
                    flags |= 0x4000000;
                }
                // The tank refills by class offset 51 per tick, or by offset 52 while empty, until
                // it reaches maxFuel.
                if (fuel < maxFuel) {
                    if ((flags & 0x4000000) == 0) {
                        fuel += Game.trackData[Game.gearIndex * 65 + 51];
                    } else {
                        fuel += Game.trackData[Game.gearIndex * 65 + 52];
                    }
                } else {
                    // A full tank in the 0x4000000 state resets the actor to the centre at speed
                    // 256, with a 20-tick blink.
                    if ((flags & 0x4000000) != 0) {
                        posX = 0;
                        stunTimer = 20;
                        flags &= ~0x4000000;
                        this.speed = 256;
                        sideStep = 0;
                        params[0] = 0;
                        flags &= ~0x180000;
                    }
                }
                return;
            }
            // Type 2 moves at its own speed plus two thirds of the player's, plus decaying forward
            // and sideways impulses, and leaves once more than 256 behind Game.anchor or past the
            // view depth.
            case 2:
                worldY += this.speed + (Game.player.speed * 2) / 3;
                if (params[1] != 0) {
                    worldY += params[1];
                    params[1] = params[1] >> 1;
                    if (params[1] == -1) {
                        params[1] = 0;
                    }
                }
                if (params[0] != 0) {
                    posX += params[0];
                    params[0] = params[0] >> 1;
                    if (params[0] == -1) {
                        params[0] = 0;
                    }
                }
                if (worldY < Game.anchor.worldY - 256 || worldY > Game.anchor.worldY + (StageRenderer.viewDepth << 11)) {
                    Game.removeActor(this);
                }
                return;
            case 3:
                // The step is at most -1, so type 3 always moves back in worldY; for example,
                // speed -20000 with player speed 25600 gives -7200.
                deltaX = this.speed + Game.player.speed / 2;
                if (deltaX > -1) {
                    deltaX = -1;
                }
                worldY += deltaX;
                if (params[1] != 0) {
                    worldY += params[1];
                    params[1] = params[1] >> 1;
                    if (params[1] == -1) {
                        params[1] = 0;
                    }
                }
                if (params[0] != 0) {
                    posX += params[0];
                    params[0] = params[0] >> 1;
                    if (params[0] == -1) {
                        params[0] = 0;
                    }
                }
                if (worldY < Game.anchor.worldY - 256 || worldY > Game.anchor.worldY + (StageRenderer.viewDepth << 11)) {
                    Game.removeActor(this);
                }
                return;
            case 4: {
                // params[8] is a speed offset from the player, averaged with a new goal each tick.
                // The goal is player speed times one of four flagBytes >> 8, chosen by boost and
                // stamina comparisons; otherwise the offset halves. For example, speed 25600 and
                // byte 40 give 4000, so 0 becomes 2000.
                if (Game.player.params[2] != 0) {
                    params[8] = (params[8] + (Game.player.speed * StageRenderer.flagBytes[0] >> 8) >> 1);
                } else if ((Game.player.stamina > stamina >> 1) && Game.player.stamina < stamina) {
                    params[8] = (params[8] + (Game.player.speed * StageRenderer.flagBytes[2] >> 8) >> 1);
                } else if (Game.player.stamina <= stamina) {
                    params[8] = (params[8] + (Game.player.speed * StageRenderer.flagBytes[3] >> 8) >> 1);
                } else if (worldY < Game.player.worldY && Game.player.stamina > stamina) {
                    params[8] = (params[8] + (Game.player.speed * StageRenderer.flagBytes[1] >> 8) >> 1);
                } else {
                    params[8] = params[8] >> 1;
                }
                // When Game.stepCounter is 0, negative offsets halve once more.
                if (Game.stepCounter == 0 && params[8] < 0) {
                    params[8] = params[8] >> 1;
                }
                // While the player has 0x400000, every rival except Game.target matches the
                // player's speed.
                if ((Game.player.flags & 0x400000) != 0 && Game.target != this) {
                    this.speed = Game.player.speed;
                } else if (Game.player.params[2] == 0 && worldY - Game.player.worldY + 51200 < (StageRenderer.viewDepth << 8)) {
                    this.speed = Game.player.speed
                            + ((params[8] >> 8) * Math
                            .abs(worldY - Game.player.worldY + 51200) / (StageRenderer.viewDepth << 1));
                } else {
                    this.speed = Game.player.speed + params[8];
                }
                if (this.speed < (topSpeed >> 1)) {
                    if (params[6] >= 2) {
                        this.speed = topSpeed >> 1;
                    } else {
                        deltaX = params[4] * 65 + 5;
                        // `params[6]` steps through the 5-byte class entries. Once speed passes an
                        // entry's byte 1 shifted left by 10, the next entry's byte 0 shifted left
                        // by 5 becomes the acceleration. From the second entry on, speed snaps
                        // straight to half of `topSpeed`.
                        if (this.speed > ((Game.trackData[deltaX + params[6] * 5 + 1] & 0xFF) << 10)) {
                            params[6]++;
                            params[5] = ((Game.trackData[deltaX + params[6] * 5 + 0] & 0xFF) << 5);
                        }
                        this.speed += params[5];
                    }
                }
                // Within 16 of the edge, unless deathTimer is 20 or more, the lane-change point
                // moves closer by speed and speed drops by 1/16.
                if (Math.abs(posX) >= StageRenderer.roadEdge - 16 && deathTimer < 20) {
                    params[3] -= this.speed;
                    this.speed -= this.speed >> 4;
                }
                // params[7], the class cap, bounds the speed after every adjustment.
                if (this.speed > params[7]) {
                    this.speed = params[7];
                }
                worldY += this.speed;
                if (params[1] != 0) {
                    score += params[1];
                    params[1] = params[1] >> 1;
                    if (params[1] == -1) {
                        params[1] = 0;
                    }
                }
                if (params[0] != 0) {
                    posX += params[0];
                    // 0x40000 marks a knocked actor and clears when the sideways impulse
                    // runs out.
                    params[0] = params[0] * 3 / 4;
                    if (params[0] == -1) {
                        params[0] = 0;
                    }
                    if (params[0] == 0) {
                        flags &= ~0x40000;
                    }
                }
                // scale holds this lane's posX and distSq the lane. deltaY starts at 4095 and
                // follows, among the actors passed, the posX nearest to this lane's.
                deltaY = 4095;
                scale = StageRenderer.laneParams[params[2]][0] << 2;
                distSq = params[2];
                deltaX = step + 1;
                // look ahead for an actor in the same lane and switch lanes if one is found
                while (deltaX < Game.sortedCount) {
                    if (Game.sortedActors[deltaX].worldY - worldY > 512000) {
                        break;
                    }
                    if (Game.sortedActors[deltaX].worldY - worldY > 0 && Game.sortedActors[deltaX].posX == scale) {
                        // The blocker's `posX` is brought to lane units, and the actor moves one
                        // lane away from the lane found within 2 of it. Results are clamped
                        // strictly inside the variant's `rivalRecords` bounds 4 and 5.
                        deltaY = deltaY >> 2;

                        deltaX = 0;
                        while (deltaX < StageRenderer.laneCount) {
                            if (Math.abs(StageRenderer.laneParams[deltaX][0] - deltaY) >= 2) {
                                deltaX++;
                                continue;
                            }

                            if (params[2] < deltaX) {
                                params[2]--;
                                if (params[2] < StageRenderer.rivalRecords[variant * 7 + 4]) {
                                    params[2] = StageRenderer.rivalRecords[variant * 7 + 4] + 1;
                                }
                            } else if (params[2] >= deltaX) {
                                params[2]++;
                                if (params[2] > StageRenderer.rivalRecords[variant * 7 + 5]) {
                                    params[2] = StageRenderer.rivalRecords[variant * 7 + 5] - 1;
                                }
                            }
                            break;
                        }

                        // When no lane lies within 2 of deltaY, as when it is still 4095, the
                        // actor moves one lane at random: nextInt() % 2 is -1, 0 or 1, and 0
                        // becomes 1.
                        if (deltaX == StageRenderer.laneCount) {
                            deltaX = Game.random.nextInt() % 2;
                            if (deltaX == 0) {
                                deltaX = 1;
                            }
                            params[2] += deltaX;
                            if (params[2] < StageRenderer.rivalRecords[variant * 7 + 4]) {
                                params[2] = StageRenderer.rivalRecords[variant * 7 + 4] + 1;
                            }
                            if (params[2] > StageRenderer.rivalRecords[variant * 7 + 5]) {
                                params[2] = StageRenderer.rivalRecords[variant * 7 + 5] - 1;
                            }
                        }
                        break;
                    }

                    if (Math.abs(deltaY - scale) > Math.abs(Game.sortedActors[deltaX].posX - scale)) {
                        deltaY = Game.sortedActors[deltaX].posX;
                    }
                    deltaX++;
                }

                // Past params[3], the next point lies further ahead the farther this actor is from
                // the player, plus up to 65535 at random, and the lane shifts by -1, 0 or 1,
                // landing one inside a bound it crosses.
                if (worldY > params[3]) {
                    params[3] = worldY + (Math.abs(worldY - Game.player.worldY) << 2) + (Game.random.nextInt() & 0xFFFF);
                    deltaX = Game.random.nextInt() % 2;
                    params[2] += deltaX;
                    if (params[2] < StageRenderer.rivalRecords[variant * 7 + 4]) {
                        params[2] = StageRenderer.rivalRecords[variant * 7 + 4] + 1;
                    }
                    if (params[2] > StageRenderer.rivalRecords[variant * 7 + 5]) {
                        params[2] = StageRenderer.rivalRecords[variant * 7 + 5] - 1;
                    }
                }
                // posX eases toward four times the lane's value, by half the gap in lane units per
                // tick, or 1/8 when knocked; for example, lane value 100 from posX 0 adds 50.
                if ((flags & 0x40000) != 0) {
                    posX += (StageRenderer.laneParams[params[2]][0] - (posX >> 2)) >> 3;
                } else {
                    posX += (StageRenderer.laneParams[params[2]][0] - (posX >> 2)) >> 1;
                }
                // Needing deathTimer -1 makes this fire once per countdown; the rival stops, the
                // counters and score grow, and the screen flashes.
                if ((flags & 0x40000) != 0 && Math.abs(posX) >= StageRenderer.roadEdge - 16 && deathTimer == -1) {
                    deathTimer = 30;
                    this.speed = 0;
                    Game.counters[1]++;
                    Game.scoreTotal += Game.hardMode ? 5000 : 2500;
                    Game.bonusPoints += 50;
                    Game.scoreDirty = true;
                    Game.showMessage(31, 8);
                    Game.flashColor = 0xAFE5F0;
                    Game.screenFlash = 1;
                }
                if (deathTimer >= 0) {
                    deathTimer--;
                }
                return;
            }
            // For type 5, speed is a gap and not a velocity: worldY is reset to the player's plus
            // 12800 plus speed, and the gap is held within 17920..55040. Falling under 17920 ends
            // it. stateTimer is reset only in state 0, so 100 ticks after setup it retreats from
            // any state below 98.
            case 5:
                stateTimer++;
                if (state < 98 && stateTimer > 100) {
                    setAnimation(1);
                    state = 98;
                    recoil = -1536;
                }
                switch (state) {
                    case 0: {
                        setAnimation(0);
                        this.frameSet.resetTo(0);
                        seedParam = FrameSet.baseTicks / 4;
                        this.speed = 17920;
                        posX = 0;
                        posY = 0;
                        worldY = Game.player.worldY + 12800 + this.speed;
                        yOffset = 0;
                        stateTimer = 0;
                        state = 1;
                        Game.playSound(6, 1, 1);
                        return;
                    }
                    case 1:
                        posX = 0;
                        posY = 0;
                        yOffset = 0;
                        worldY = Game.player.worldY + 12800 + speed;
                        if (Game.player.params[2] != 0) {
                            recoil = -20;
                            this.speed -= 1536;
                        }
                        // With recoil at 0, each tick adds 1536, so from 17920 the gap passes
                        // 37376 after 13 ticks (17920 + 19968 = 37888), and the next tick enters
                        // state 2.
                        if (this.speed > 37376) {
                            flags &= ~0x40000;
                            params[0] = 0;
                            state = 2;
                        } else if (recoil == 0) {
                            recoil = 1;
                        }
                        if (recoil > 0) {
                            recoil--;
                            this.speed += 1536;
                        } else if (recoil < 0) {
                            recoil++;
                            this.speed -= 1536;
                        }
                        if (Game.player.params[2] != 0) {
                            recoil = -5;
                            this.speed -= 1536;
                        }
                        if (this.speed > 55040) {
                            this.speed = 55040;
                        } else if (this.speed < 17920) {
                            this.speed = 17920;
                            state = 99;
                        }
                        return;
                    case 2:
                        bossActive = true;
                        // While bossActive, the player loses a quarter of its speed per tick
                        // off-road, and below 20 * 512 = 10240 this actor retreats.
                        if (Math.abs(Game.player.posX) >= StageRenderer.roadEdge) {
                            Game.player.speed *= 6;
                            Game.player.speed /= 8;
                        }
                        if (Game.player.speed / 512 <= 20) {
                            setAnimation(1);
                            Game.messageId = 19;
                            state = 98;
                            recoil = -1536;
                            return;
                        }
                        // When not knocked, it sways 5 per tick toward the player. A knock uses a
                        // third of the impulse, which then decays by 7/8 until it reaches zero and
                        // clears the knock bit.
                        if ((flags & 0x40000) == 0) {
                            if (posX < Game.player.posX) {
                                swayVel += 5;
                            } else if (posX > Game.player.posX) {
                                swayVel -= 5;
                            }
                        } else if (params[0] != 0) {
                            swayVel = params[0] / 3;
                            params[0] = 0;
                        } else {
                            swayVel *= 7;
                            swayVel /= 8;
                            if (swayVel == 0) {
                                flags &= ~0x40000;
                            }
                        }
                        if (swayVel > 25) {
                            swayVel = 25;
                        } else if (swayVel < -25) {
                            swayVel = -25;
                        }
                        posX += swayVel;
                        // Near the edge it is pushed back, by 1 per tick on the left and 2 on the
                        // right.
                        if (Math.abs(posX) >= StageRenderer.roadEdge - 25) {
                            if (posX < 0) {
                                swayVel++;
                            } else {
                                swayVel -= 2;
                            }
                        }
                        posY = 0;
                        yOffset = 0;
                        // A player boost shrinks the gap by 1536 and sets recoil to -5, and player
                        // braking (0x10000) widens it by 1536.
                        if (Game.player.params[2] != 0) {
                            recoil = -5;
                            this.speed -= 1536;
                        } else if ((Game.player.flags & 0x10000) != 0) {
                            recoil = 0;
                            this.speed += 1536;
                        }
                        // recoil drifts to hold the gap near 37376, is clamped to ±10, and each
                        // unit moves the gap by 256 as it is spent.
                        if (this.speed > 37376) {
                            recoil--;
                        } else {
                            recoil++;
                        }
                        if (recoil > 10) {
                            recoil = 10;
                        } else if (recoil < -10) {
                            recoil = -10;
                        }
                        if (recoil > 0) {
                            recoil--;
                            this.speed += 256;
                            if (animId != 0) {
                                setAnimation(0);
                            }
                        } else if (recoil < 0) {
                            recoil++;
                            this.speed -= 256;
                        }
                        if (this.speed > 55040) {
                            this.speed = 55040;
                            if (recoil > 0) {
                                recoil = 0;
                            }
                        } else if (this.speed < 17920) {
                            this.speed = 17920;
                            state = 99;
                            Game.counters[0]++;
                            Game.scoreTotal += 5000;
                            Game.bonusPoints += 70;
                            Game.scoreDirty = true;
                            Game.showMessage(37, 8);
                        }
                        worldY = Game.player.worldY + 12800 + speed;
                        // Forcing it more than 16 past the road edge earns the same award and
                        // sends it into the retreat state.
                        if (Math.abs(posX) >= StageRenderer.roadEdge + 16) {
                            state = 98;
                            recoil = -1536;
                            setAnimation(1);
                            Game.counters[0]++;
                            Game.scoreTotal += 5000;
                            Game.bonusPoints += 70;
                            Game.scoreDirty = true;
                            Game.showMessage(37, 8);
                        }
                        return;
                    case 98:
                        // Retreating moves posX one step toward 0 and shrinks the gap by 1536 per
                        // tick until state 99 removes it.
                        bossActive = false;
                        if (posX > 0) {
                            posX--;
                        } else if (posX < 0) {
                            posX++;
                        }
                        worldY = Game.player.worldY + 12800 + this.speed;
                        this.speed -= 1536;
                        if (this.speed < 17920) {
                            this.speed = 17920;
                            state = 99;
                        }
                        return;
                    case 99:
                        // Removal also clears Game.pursuer and Game.bossTimer.
                        Game.removeActor(this);
                        Game.pursuer = null;
                        bossActive = false;
                        Game.bossTimer = 0;
                        return;
                }
                return;
            case 6:
            case 8:
                // Types 6 and 8 lose 1/16 of each impulse per tick rather than half.
                if (params[1] != 0) {
                    worldY += params[1];
                    params[1] -= (params[1] >> 4);
                    if (params[1] == -1) {
                        params[1] = 0;
                    }
                }
                if (params[0] != 0) {
                    posX += params[0];
                    params[0] -= (params[0] >> 4);
                    if (params[0] == -1) {
                        params[0] = 0;
                    }
                }
                if (worldY < Game.anchor.worldY - 256 || worldY > Game.anchor.worldY + (StageRenderer.viewDepth << 11)) {
                    Game.removeActor(this);
                }
                return;
            case 9:
                // Type 9 leaves as soon as it is behind Game.anchor, with no 256 margin.
                if (worldY < Game.anchor.worldY || worldY > Game.anchor.worldY + (StageRenderer.viewDepth << 11)) {
                    Game.removeActor(this);
                }
                return;
            // Type 10 hovers 25600 + 200 ahead of the player with posX relative to the player's
            // column, and follows sideStep. In range for more than 21 ticks it marks the player
            // with 0x2000000. After 300 ticks it leaves, drifting away from the side it faces.
            case 10:
                stateTimer++;
                if (state < 98) {
                    if (stateTimer > 300) {
                        if (animId == 0) {
                            swayVel = 2;
                        } else {
                            swayVel = -2;
                        }
                        state = 98;
                    } else if (StageRenderer.hasEdgeLines) {
                        try {
                            // Records are 6 ints. When `lastHillIndex` is 0, as right after a
                            // wrap, the index is -3 and the caught exception leaves the state
                            // unchanged.
                            if (StageRenderer.hillBands[(StageRenderer.lastHillIndex - 1) * 6 + 3] < 350) {
                                state = 50;
                            } else {
                                state = 51;
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
                switch (state) {
                    case 0:
                        setAnimation(0);
                        // The whole flag set is replaced by 1.
                        flags = 1;
                        posX = 176;
                        yOffset = 25;
                        worldY = Game.player.worldY + 25600 + 300;
                        this.speed = Game.player.speed;
                        swayVel = 2;
                        stateTimer = 0;
                        beamTicks = 0;
                        state = 1;
                        bossActive = true;
                        lastSideStep = 0;
                        Game.playSound(8, 1, 1);
                        return;
                    case 1:
                        worldY = Game.player.worldY + 25600 + 200;
                        // Both branches move alike, so `posX` follows the change in `sideStep`
                        // only while momentum is nonzero. Multiplying by 13 and dividing by 16
                        // then pulls it back toward 0 every tick.
                        if (momentum < 0) {
                            posX += (sideStep - lastSideStep) * 3 / 2;
                        } else if (momentum > 0) {
                            posX += (sideStep - lastSideStep) * 3 / 2;
                        }
                        lastSideStep = (lastSideStep + sideStep) / 2;
                        posX *= 13;
                        posX /= 16;
                        if (sideStep > 0) {
                            setAnimation(0);
                        } else if (sideStep < 0) {
                            setAnimation(1);
                        }
                        deltaY = 198 + ((StageRenderer.cameraY - Game.player.posY) >> 8)
                                - StageRenderer.cameraHeight;
                        // It descends 2 rows per tick until it is within 80 rows above the
                        // player's row, then switches to state 2.
                        if (deltaY - yOffset > 80) {
                            yOffset += 2;
                        } else {
                            state = 2;
                        }
                        if (Game.player.vertVel < 0) {
                            yOffset--;
                        }
                        if (Game.player.params[2] != 0) {
                            yOffset -= 5;
                        }
                        return;
                    case 2:
                        worldY = Game.player.worldY + 25600 + 200;
                        if (momentum < 0) {
                            posX += (sideStep - lastSideStep) / 2;
                        } else if (momentum > 0) {
                            posX += (sideStep - lastSideStep) / 2;
                        }
                        lastSideStep = (lastSideStep + sideStep) / 2;
                        posX *= 13;
                        posX /= 16;
                        if (sideStep > 0) {
                            setAnimation(0);
                        } else if (sideStep < 0) {
                            setAnimation(1);
                        }
                        if (recoil > 0) {
                            recoil--;
                        } else if (recoil < 0) {
                            recoil++;
                        }
                        // recoil returns toward 0 by one per tick, takes the segment's rise / 32,
                        // and is pulled toward 80 rows above the player's row.
                        recoil += ((StageRenderer.segmentHeights[StageRenderer.segmentIndex + 1]
                                - StageRenderer.segmentHeights[StageRenderer.segmentIndex]) / 32);
                        deltaY = 198 + ((StageRenderer.cameraY - Game.player.posY) >> 8)
                                - StageRenderer.cameraHeight;
                        if (yOffset > deltaY - 80) {
                            recoil--;
                        } else if (yOffset < deltaY - 80) {
                            recoil += 2;
                        }
                        if (Game.player.vertVel < 0) {
                            recoil--;
                        }
                        // A player boost lifts it 10 rows and keeps it 64..130 rows above the
                        // player; otherwise recoil moves it within 64..110 rows above, and recoil
                        // stops at either bound.
                        if (Game.player.params[2] != 0) {
                            yOffset -= 10;
                            recoil = 0;
                            if (yOffset > deltaY - 64) {
                                yOffset = deltaY - 64;
                            } else if (yOffset < deltaY - 130) {
                                yOffset = deltaY - 130;
                            }
                        } else {
                            yOffset += recoil;
                            if (yOffset > deltaY - 64) {
                                yOffset = deltaY - 64;
                                recoil = 0;
                            } else if (yOffset < deltaY - 110) {
                                yOffset = deltaY - 110;
                                recoil = 0;
                            }
                        }
                        // It is in range when less than 95 rows above the player and within 16 of
                        // the centre. The beam colour goes green, yellow, orange, red,
                        // then white. Past 21 ticks it sets the player's 0x2000000 bit and leaves.
                        if (yOffset > deltaY - 95 && Math.abs(posX) < 16) {
                            beamTicks++;
                            if (beamTicks > 21) {
                                if ((Game.player.flags & 0x2000000) == 0) {
                                    Game.player.flags |= 0x2000000;
                                }
                                state = 98;
                                if (animId == 0) {
                                    swayVel = -2;
                                } else {
                                    swayVel = 2;
                                }
                            } else if (beamTicks > 16) {
                                beamColor = 0xFFFFFF;
                            } else if (beamTicks > 12) {
                                beamColor = 0xFF0000;
                            } else if (beamTicks > 8) {
                                beamColor = 0xFF8000;
                            } else if (beamTicks > 4) {
                                beamColor = 0xFFFF00;
                            } else {
                                beamColor = 0x00FF00;
                            }
                        } else {
                            beamTicks = 0;
                        }
                        return;
                    case 50:
                        beamTicks = 0;
                        if (momentum < 0) {
                            posX += sideStep - lastSideStep;
                        } else if (momentum > 0) {
                            posX += sideStep - lastSideStep;
                        }
                        lastSideStep = (lastSideStep + sideStep) / 2;
                        posX *= 13;
                        posX /= 16;
                        if (sideStep > 0) {
                            setAnimation(0);
                        } else if (sideStep < 0) {
                            setAnimation(1);
                        }
                        // State 50 rises 5 rows per tick until yOffset is 25 or less, and the beam
                        // stays off.
                        if (yOffset > 25) {
                            yOffset -= 5;
                        }
                        worldY = Game.player.worldY + 25600 + 200;
                        if (!StageRenderer.hasEdgeLines) {
                            state = 1;
                        }
                        return;
                    case 51:
                        beamTicks = 0;
                        if (momentum < 0) {
                            posX += sideStep - lastSideStep;
                        } else if (momentum > 0) {
                            posX += sideStep - lastSideStep;
                        }
                        lastSideStep = (lastSideStep + sideStep) / 2;
                        posX *= 13;
                        posX /= 16;
                        if (sideStep > 0) {
                            setAnimation(0);
                        } else if (sideStep < 0) {
                            setAnimation(1);
                        }
                        // State 51 sinks 5 rows per tick but stays at least 48 rows above the
                        // player's row.
                        yOffset += 5;
                        deltaY = 198 + ((StageRenderer.cameraY - Game.player.posY) >> 8)
                                - StageRenderer.cameraHeight;
                        if (yOffset > deltaY - 48) {
                            yOffset = deltaY - 48;
                        }
                        worldY = Game.player.worldY + 25600 + 200;
                        if (!StageRenderer.hasEdgeLines) {
                            state = 2;
                        }
                        return;
                    case 98:
                        bossActive = false;
                        beamTicks = 0;
                        worldY = Game.player.worldY + 25600 + 200;
                        // It climbs 3 rows per tick while drifting by swayVel, and is removed once
                        // yOffset reaches 25.
                        if (yOffset > 25) {
                            yOffset -= 3;
                            posX += swayVel;
                        } else {
                            state = 99;
                        }
                        return;
                    case 99:
                        Game.removeActor(this);
                        Game.pursuer = null;
                        bossActive = false;
                        Game.bossTimer = 0;
                        return;
                }
                return;
            case 11:
                // Types 11 and 12 move at 80% of Game.anchor's speed; type 11 leaves 256 behind it
                // and type 12 as soon as it falls behind.
                worldY += Game.anchor.speed * 80 / 100;
                if (worldY < Game.anchor.worldY - 256) {
                    Game.removeActor(this);
                }
                return;
            case 12:
                worldY += Game.anchor.speed * 80 / 100;
                if (worldY < Game.anchor.worldY) {
                    Game.removeActor(this);
                }
                return;
        }
    }

    /**
     * drawRelativeTo calls it on the null-ref path with deltaX and deltaY as the sprite's screen
     * position. It takes the first effect flag present, in the order 0x2000000, 512, 256, 2048 or
     * 4096, 1024, 16384, and spawns screen effects from sets 28 and 30. params[5] counts calls and
     * paces the effects.
     */
    public void spawnEffects() {
        int effectId = 0;
        if ((flags & 0x2000000) != 0) {
            deltaX += Game.random.nextInt() % 1;
            deltaY += Game.random.nextInt() % 1;
            spawned = new Actor(Game.frameSets[30], 7, null, false);
            spawned.setAnimation(Game.tickCount % 5);
            spawned.posX = deltaX;
            Game.frameSets[30].resetTo(0);
            spawned.posY = deltaY - 19;
            spawned.worldY = -1;
            Game.addEffect(spawned);
        } else if ((flags & 512) != 0) {
            effectId = 512;
            if (effectId != prevEffect) {
                Game.playSound(10, 1, 1);
            }
            deltaX += Game.random.nextInt() % 1;
            deltaY += Game.random.nextInt() % 1;
            // The boost effect spawns on even counts, offset sideways by momentum >> 5.
            if ((params[5] & 1) == 0) {
                spawned = new Actor(Game.frameSets[28], 7, null, false);
                spawned.setAnimation(9);
                spawned.posX = deltaX + (momentum >> 5);
                spawned.posY = deltaY - 19;
                spawned.worldY = -1;
                Game.addEffect(spawned);
            }
        } else if ((flags & 256) != 0) {
            effectId = 256;
            if (effectId != prevEffect) {
                Game.playSound(17, 1, 1);
            }
            // Off-road, the sprite shakes 2 rows on odd counts and dust spawns on every 8th count,
            // using animation 3 on the left half and 2 on the right.
            deltaY += (params[5] & 1) << 1;
            if ((params[5] & 7) == 0) {
                spawned = new Actor(Game.frameSets[28], 7, null, false);
                if (posX < 0) {
                    spawned.setAnimation(3);
                } else {
                    spawned.setAnimation(2);
                }
                spawned.posX = deltaX;
                spawned.posY = deltaY - 19;
                spawned.worldY = -1;
                Game.addEffect(spawned);
            }
        } else if ((flags & (2048 | 4096)) != 0) {
            // Each of 2048 and 4096 spawns its own effect.
            effectId = 2048 | 4096;
            if (effectId != prevEffect) {
                Game.playSound(7, 1, 1);
            }
            // On odd counts the sprite shifts 2 columns, and bit 8192 picks which animation pair
            // the effects use.
            deltaX += (params[5] & 1) << 1;
            if ((flags & 2048) != 0) {
                spawned = new Actor(Game.frameSets[28], 7, null, false);
                if ((flags & 8192) != 0) {
                    spawned.setAnimation(5);
                } else {
                    spawned.setAnimation(6);
                }
                spawned.posX = deltaX;
                spawned.posY = deltaY - 19;
                spawned.worldY = 1;
                Game.addEffect(spawned);
            }
            if ((flags & 0x1000) != 0) {
                spawned = new Actor(Game.frameSets[28], 7, null, false);
                if ((flags & 8192) != 0) {
                    spawned.setAnimation(7);
                } else {
                    spawned.setAnimation(8);
                }
                spawned.posX = deltaX;
                spawned.posY = deltaY - 19;
                spawned.worldY = 1;
                Game.addEffect(spawned);
            }
        } else if ((flags & 1024) != 0) {
            // Bit 1024 spawns only during a half slide, with animation 0 while keys 0x904 are
            // pressed and animation 1 otherwise.
            if ((flags & 0x80000) != 0) {
                spawned = new Actor(Game.frameSets[28], 7, null, false);
                if ((Game.keysPressed & 0x904) != 0) {
                    spawned.setAnimation(0);
                } else {
                    spawned.setAnimation(1);
                }
                spawned.posX = deltaX;
                spawned.posY = deltaY - 19;
                spawned.worldY = -1;
                Game.addEffect(spawned);
            }
        } else if ((flags & 16384) != 0) {
            // Bit 16384 spawns animation 15 from set 28 on every call.
            effectId = 16384;
            if (effectId != prevEffect) {
                Game.playSound(15, 1, 1);
            }
            spawned = new Actor(Game.frameSets[28], 7, null, false);
            spawned.setAnimation(15);
            spawned.posX = deltaX;
            spawned.posY = deltaY - 19;
            spawned.worldY = -1;
            Game.addEffect(spawned);
        } else {
            // With no effect, the sprite bobs by one row every `scale` ticks, more often near top
            // speed. For example, `topSpeed` 204800 and speed 122880 give 81920 / 8191 = 10.
            scale = (topSpeed - speed) / 8191;
            if (scale < 2) {
                scale = 2;
            }
            if (params[5] % scale == 0) {
                deltaY++;
            }
        }
        // The counter advances on every call, so the even, odd and every-8th checks above take
        // turns across draws.
        params[5]++;
        // This clears flag bits 256 through 16384 on every drawn tick. The effect
        // flags tested above, including the 256 that `updateState` sets while off the road edge,
        // therefore last one frame unless they are set again before the next draw.
        flags &= ~0x7F00;
        // Bits 1024 and 0x2000000 and the bob case leave effectId at 0, so a later 512, 256, 2048,
        // 4096 or 16384 effect plays its sound again.
        prevEffect = effectId;
    }
}
