/*
 * Plays whole races through keys and ticks and checks the game's shared static state: the title
 * choices, steering, braking, the ramp, leaving the road, boosting, sliding, lap ends, the top and
 * bottom bars and key latching. Each test holds the lock on the object Race.game() returns for its
 * whole run, and each restarts with Race.start(0, 0), so tests don't depend on one another's
 * leftovers. Input goes in through press, release, tap and doubleTap, and time moves on through
 * step and drive. The checks read Game, Actor, StageRenderer and GameScreen fields directly, plus
 * what Race gathers in flagsSeen, typesSeen, messagesSeen, pixel and count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The title, driving, boost, slides, the lap end, the bars and sound, driven through the game's
 * keys and ticks.
 */
public class RaceTest {

    /**
     * Gets the distance to the farthest rival (type 4) ahead of the player in whole units,
     * shifting the raw worldY difference right by 8; a raw lead of 256000 gives 1000. Rivals
     * behind give negative values, so the result never drops below the starting 0.
     */
    static int farthestRival() {
        int far = 0;
        for (int i = 0; i < Game.sortedCount; i++) {
            if (Game.sortedActors[i].type == 4) {
                far = Math.max(far, (Game.sortedActors[i].worldY - Game.player.worldY) >> 8);
            }
        }
        return far;
    }

    @Test
    public void titleKeysFlipModeAndDifficultyAndFireStartsWithThem() throws Exception {
        // clearState and screen 0 put the game back on the title after start, so the taps below go
        // to the title's choices.
        synchronized (Race.game()) {
            Race.start(0, 0);
            Game.stage.clearState();
            GameScreen.screen = 0;
            Race.tap(Race.LEFT);
            assertEquals(1, Game.mode);
            // Two RIGHT taps leave mode at 1, which fits each horizontal tap flipping between two
            // values.
            Race.tap(Race.RIGHT);
            Race.tap(Race.RIGHT);
            assertEquals(1, Game.mode);
            Race.tap(Race.DOWN);
            assertEquals(1, Game.difficulty);
            Race.tap(Race.FIRE);
            assertEquals(1, GameScreen.screen);
            assertEquals(0, StageRenderer.stageIndex);
            assertTrue(Game.hardMode);
            // Difficulty 1 halves the stamina drain; mode 1 starts the rivals near.
            assertEquals(0, StageRenderer.stageStats[5]);
            assertTrue(farthestRival() < 400);

            // A fresh Race.start(0, 0) drops the title's choices, so the normal drain and far-off
            // rivals come back.
            Race.start(0, 0);
            assertFalse(Game.hardMode);
            assertEquals(1, StageRenderer.stageStats[5]);
            assertTrue(farthestRival() > 1000);
        }
    }

    @Test
    public void drivingSpeedsUpSteersBrakesJumpsAndEarnsSpeedBonuses() throws Exception {
        synchronized (Race.game()) {
            Race.start(0, 0);
            // The road is emptied so that no traffic blocks the car or pushes it sideways while it
            // steers.
            Race.emptyRoad();
            Race.drive(60);
            assertTrue(Game.player.speed > 60000);
            // Both arrow keys and the three digit keys on each side of the keypad must steer the
            // same way.
            int[][] keys = {{Race.LEFT, Canvas.KEY_NUM4, Canvas.KEY_NUM1, Canvas.KEY_NUM7},
                {Race.RIGHT, Canvas.KEY_NUM6, Canvas.KEY_NUM3, Canvas.KEY_NUM9}};
            for (int side = 0; side < 2; side++) {
                for (int key : keys[side]) {
                    // Waits up to 20 ticks for the sideways momentum to die out, so each key's
                    // sideStep is measured from rest.
                    for (int i = 0; i < 20 && Actor.momentum != 0; i++) {
                        Race.step(1);
                    }
                    Race.press(key);
                    Race.step(3);
                    Race.release(key);
                    // A larger posX is farther left: LEFT steps it up, RIGHT down.
                    assertEquals(key + " steers", side == 0 ? 1 : -1, Integer.signum(Actor.sideStep));
                    Race.drive(12);
                }
            }
            // The first ramp ends 81,200 units in: the car leaves the crest and lands.
            Race.drive(260);
            // 82000 is past the ramp's 81,200, so the car has cleared the crest by now.
            assertTrue(Game.player.worldY >> 8 > 82000);
            assertEquals(0x20000, Race.flagsSeen & 0x20000);
            assertEquals(0x4000, Race.flagsSeen & 0x4000);
            assertTrue(Game.counters[4] > 0 && Game.counters[5] > 0);
            // Both message bits, 39 and 41, must have been shown; the mask compare fails if either
            // one is missing.
            assertTrue((Race.messagesSeen & (1L << 39 | 1L << 41)) == (1L << 39 | 1L << 41));

            // Ten ticks of DOWN must shed more than 8000 speed, and lastMode reads 65536 only
            // while DOWN is held.
            int speed = Game.player.speed;
            Race.press(Race.DOWN);
            Race.step(10);
            assertTrue(Game.player.speed < speed - 8000);
            assertEquals(65536, Game.lastMode);
            Race.release(Race.DOWN);
            Race.step(1);
            assertEquals(0, Game.lastMode);
        }
    }

    @Test
    public void offRoadTheCarSlowsRunsOutOfFuelAndRecovers() throws Exception {
        synchronized (Race.game()) {
            Race.start(0, 0);
            Race.drive(60);
            // LEFT is held until posX reaches roadEdge, for at most 40 ticks, so the two ticks
            // after that are spent off the road.
            Race.press(Race.LEFT);
            for (int i = 0; i < 40 && Game.player.posX < StageRenderer.roadEdge; i++) {
                Race.step(1);
            }
            int speed = Game.player.speed;
            int fuel = Actor.fuel;
            Race.step(2);
            assertEquals(256, Race.flagsSeen & 256);
            assertTrue(Game.player.speed < speed);
            assertTrue(Actor.fuel < fuel);
            // Stays off road for up to 200 ticks until player flag 0x4000000 is set; flashTimer is
            // then expected above 20.
            for (int i = 0; i < 200 && (Game.player.flags & 0x4000000) == 0; i++) {
                Race.step(1);
            }
            assertTrue(Game.flashTimer > 20);
            Race.release(Race.LEFT);
            // Once LEFT is let go, waits up to 200 ticks for that flag to clear; the car is then
            // back at posX 0 with fuel within 4 of maxFuel.
            for (int i = 0; i < 200 && (Game.player.flags & 0x4000000) != 0; i++) {
                Race.step(1);
            }
            assertEquals(0, Game.player.flags & 0x4000000);
            assertEquals(0, Game.player.posX);
            assertEquals(Actor.maxFuel, Actor.fuel, 4);
        }
    }

    @Test
    public void boostSpendsOneOfFiveChargesForThirtyTicks() throws Exception {
        synchronized (Race.game()) {
            Race.start(0, 0);
            Race.emptyRoad();
            Race.drive(120);
            int speed = Game.player.speed;
            // params[3] counts boost charges: FIRE takes it from five to 4, and an UP tap during
            // the boost takes no second one.
            Race.tap(Race.FIRE);
            assertEquals(4, Game.player.params[3]);
            Race.tap(Race.UP);
            assertEquals(4, Game.player.params[3]);
            boolean effect = false;
            // Within ten ticks, some effect must play animation 9 of frame set 28.
            for (int i = 0; i < 10; i++) {
                Race.step(1);
                for (int e = 0; e < Game.effectCount; e++) {
                    effect |= Game.effects[e].frameSet == Game.frameSets[28] && Game.effects[e].animId == 9;
                }
            }
            assertTrue(effect);
            assertTrue(Game.player.speed > speed + 8000);
            // At y 198 the bar is lit cyan at x 44 but dark at x 56.
            assertEquals(0x00C0FF, Race.pixel(44, 198));
            assertEquals(0x303030, Race.pixel(56, 198));
            // After 20 more ticks, 30 in all, params[2] is back to 0, and KEY_NUM5 then spends
            // another charge.
            Race.step(20);
            assertEquals(0, Game.player.params[2]);
            Race.tap(Canvas.KEY_NUM5);
            assertEquals(3, Game.player.params[3]);
        }
    }

    @Test
    public void slidesChargeToFullAndADoubleTapStartsTheAttackSlide() throws Exception {
        synchronized (Race.game()) {
            Race.start(0, 0);
            Race.emptyRoad();
            Race.drive(60);
            // Six ticks pass before the double tap, so the earlier driving input is out of the
            // way.
            Race.step(6);
            Race.doubleTap(Race.RIGHT);
            // A RIGHT double tap sets both 0x800000 and 0x80000 together with hitFlag, and all of
            // them clear one tick after release.
            assertEquals(0x880000, Game.player.flags & 0x880000);
            assertTrue(Actor.hitFlag);
            Race.release(Race.RIGHT);
            Race.step(1);
            assertEquals(0, Game.player.flags & 0x880000);

            Race.drive(20);
            Race.step(1);
            // Holding KEY_NUM1 sets 0x80000 at once; 0x100000 comes only after 12 more ticks, when
            // slideCharge has reached trackData[47].
            Race.press(Canvas.KEY_NUM1);
            Race.step(1);
            assertEquals(0x80000, Game.player.flags & 0x180000);
            Race.step(12);
            assertEquals(0x100000, Game.player.flags & 0x100000);
            assertEquals(Game.trackData[47], Actor.slideCharge);
            Race.release(Canvas.KEY_NUM1);
            Race.step(30);
            assertEquals(0, Game.player.flags & 0x180000);
        }
    }

    @Test
    public void aCompletedLapBrakesToTheResultsAndFireGoesOnThenBackToTheTitle() throws Exception {
        synchronized (Race.game()) {
            Race.start(0, 0);
            Race.drive(150);
            // Runs every stage in order. Each pass teleports to 7000 units before the last segment
            // distance, counted from the car's current whole-unit position, drives across the end,
            // and checks that the car braked to 0 on the results screen 2. FIRE then goes on to
            // the next stage.
            for (int stage = 0; stage < Game.STAGE_COUNT; stage++) {
                assertEquals(stage, StageRenderer.stageIndex);
                Race.teleport((StageRenderer.segmentDistances[StageRenderer.segmentDistances.length - 1]
                        - (Game.player.worldY >> 8)) - 7000);
                Race.drive(300);
                assertEquals(1 << 9, Race.typesSeen & 1 << 9);
                assertTrue(Game.lapDone);
                assertEquals(0, Game.player.speed);
                assertEquals(2, GameScreen.screen);
                Race.tap(Race.FIRE);
                Race.drive(120);
            }
            // After the last stage, FIRE leads back to the title, screen 0.
            assertEquals(0, GameScreen.screen);
        }
    }

    @Test
    public void barsShowScoreChargesFuelAndTimedMessages() throws Exception {
        synchronized (Race.game()) {
            Race.start(0, 0);
            Race.step(1);
            // The white pixels counted over 0 to 14 set the baseline for the score's text. 12345
            // with scoreDirty set must then draw more white there.
            int scoreText = Race.count(0xFFFFFF, 0, 14);
            assertTrue(scoreText > 0);
            Game.scoreTotal = 12345;
            Game.scoreDirty = true;
            Race.step(1);
            assertTrue(Race.count(0xFFFFFF, 0, 14) > scoreText);
            // With full fuel, x 170 at y 198 is green. At half fuel it turns 0x404040, while x 100
            // stays green.
            assertEquals(0x20E020, Race.pixel(170, 198));
            Actor.fuel = Actor.maxFuel / 2;
            Race.step(1);
            assertEquals(0x404040, Race.pixel(170, 198));
            assertEquals(0x20E020, Race.pixel(100, 198));

            // Traced: the message shows on the first step, is still 39 after six more, and is
            // cleared on the eighth step, when its yellow pixels go too.
            Game.showMessage(39, 2);
            Race.step(1);
            assertTrue(Race.count(0xFFFF00, 15, 29) > 0);
            Race.step(6);
            assertEquals(39, Game.messageId);
            Race.step(1);
            assertEquals(0, Game.messageId);
            assertEquals(0, Race.count(0xFFFF00, 15, 29));
            // A message set directly stays until it is replaced.
            Game.showMessage(41, 1);
            Game.messageId = 19;
            Race.step(10);
            assertEquals(19, Game.messageId);
        }
    }

    @Test
    public void keysLatchAsOneBitEachWithTheirEdges() throws Exception {
        synchronized (Race.game()) {
            Race.start(0, 0);
            int[] actions = {Race.FIRE, Race.DOWN, Race.LEFT, Race.RIGHT, Race.UP};
            for (int bit = 0; bit < 5; bit++) {
                Race.press(actions[bit]);
                Race.step(1);
                assertEquals(1 << bit, Game.keysPressed);
                assertEquals(1 << bit, Game.keysDown);
                Race.step(1);
                assertEquals(0, Game.keysPressed);
                assertEquals(1 << bit, Game.keysDown);
                Race.release(actions[bit]);
                Race.step(1);
                assertEquals(1 << bit, Game.keysReleased);
                assertEquals(0, Game.keysDown);
            }
            // Digits 0 to 9 map to bits 7 to 16, so KEY_NUM5 is bit 12. A tap shows up as both
            // pressed and released at once, with nothing left down.
            for (int digit = 0; digit < 10; digit++) {
                Race.tap(Canvas.KEY_NUM0 + digit);
                assertEquals(1 << (7 + digit), Game.keysPressed);
                assertEquals(1 << (7 + digit), Game.keysReleased);
                assertEquals(0, Game.keysDown);
            }
        }
    }
}
