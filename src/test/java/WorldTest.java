/*
 * Sets up rivals, traffic, roadside objects and the two chasers with small helpers, then checks
 * how the world behaves. find and registered search the live actor list, alongside puts an actor
 * just ahead of the player, and rivalAt turns a lane into a posX. pursuer brings on the chasing
 * actor by setting bossTimer to the stage's timeLimit. Each test holds the lock on Race.game() and
 * restarts the race first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rivals, traffic and objects, the pursuit car and the helicopter. */
public class WorldTest {
    /** The rivals' placeholder colour. */
    static final int RIVAL = 0x2244FF;

    /**
     * Gets the first registered actor of the given type, or null when none is present.
     */
    static Actor find(int type) {
        for (int i = 0; i < Game.actorCount; i++) {
            if (Game.actors[i].type == type) {
                return Game.actors[i];
            }
        }
        return null;
    }

    /**
     * Checks by identity whether the actor is still in the live list, so an equal but separate
     * actor doesn't count.
     */
    static boolean registered(Actor a) {
        for (int i = 0; i < Game.actorCount; i++) {
            if (Game.actors[i] == a) {
                return true;
            }
        }
        return false;
    }

    /** Puts `a` beside the player's car, `dx` farther left. */
    static Actor alongside(Actor a, int dx) {
        // CAR_DEPTH is in whole units and worldY in 1/256 units, hence the shift.
        a.worldY = Game.player.worldY + (Game.CAR_DEPTH << 8);
        a.posX = Game.player.posX + dx;
        return a;
    }

    static int rivalAt(int lane) {
        // A lane's first parameter, times 4, gives the posX the test puts a rival at.
        return StageRenderer.laneParams[lane][0] << 2;
    }

    @Test
    public void rivalsStartAheadWithMarkersAndAnAttackSlideTakesOneDown() throws Exception {
        synchronized (Race.game()) {
            Race.start(0, 0);
            Race.step(1);
            Actor nearest = null;
            // Every rival must start ahead of the player, and the closest of them must be
            // Game.target.
            for (int i = 0; i < Game.sortedCount; i++) {
                Actor a = Game.sortedActors[i];
                if (a.type == 4) {
                    assertTrue(a.worldY > Game.player.worldY);
                    nearest = nearest == null || a.worldY < nearest.worldY ? a : nearest;
                }
            }
            assertTrue(nearest == Game.target);
            assertTrue(Race.count(0xFF00FF, 29, 189) > 0);
            assertTrue(Race.count(RIVAL, 29, 189) > 0);
            // They pace the player; a boost leaves them behind.
            Race.drive(40);
            Race.tap(Race.FIRE);
            Race.drive(30);
            assertTrue(nearest.worldY < Game.player.worldY);
            assertTrue(Game.target != nearest);
            // A rival behind the player is not drawn in the sky.
            nearest.worldY = Game.player.worldY - (400 << 8);
            Race.step(1);
            assertEquals(0, Race.count(RIVAL, 29, 121));

            Race.emptyRoad();
            Actor rival = Game.registerActor(alongside(nearest, 30));
            Race.drive(40);
            Race.step(6);
            Race.doubleTap(Race.LEFT);
            assertEquals(0x800000, Game.player.flags & 0x800000);
            alongside(rival, 30);
            // Waits up to 30 ticks, with the rival kept beside the car, for the takedown counter
            // to reach 1.
            for (int i = 0; i < 30 && Game.counters[1] == 0; i++) {
                Race.step(1);
            }
            assertEquals(1, Game.counters[1]);
            assertEquals(0xAFE5F0, Race.pixel(88, 100));
            assertEquals(31, Game.messageId);
            assertTrue(Game.scoreTotal >= 2500);
            Race.release(Race.LEFT);
            // The knock runs out and the rival is taken down only once.
            Race.step(100);
            assertEquals(1, Game.counters[1]);
            assertEquals(0, rival.flags & 0x40000);
        }
    }

    @Test
    public void aRivalChangesLaneAroundABlockerAndStaysInsideItsLanes() throws Exception {
        synchronized (Race.game()) {
            Race.start(0, 0);
            Race.step(1);
            Race.emptyRoad();
            Actor rival = Game.registerActor(Game.target);
            // Each variant's rival record holds seven ints; offsets 4 and 5 give the lowest and
            // highest lane it may use.
            int low = StageRenderer.rivalRecords[rival.variant * 7 + 4];
            int high = StageRenderer.rivalRecords[rival.variant * 7 + 5];
            // From lane 1 it may step either way. At the top lane it must step down one, and at
            // the bottom lane up one.
            int[][] moves = {{1, -1}, {high, high - 1}, {low, low + 1}};
            for (int[] move : moves) {
                rival.params[2] = move[0];
                rival.posX = rivalAt(move[0]);
                rival.params[3] = Integer.MAX_VALUE;
                // A type 2 actor 200000 raw units ahead in the rival's lane blocks it. It is
                // removed after each move so the next case starts clear.
                Actor blocker = new Actor(Game.frameSets[2], 2, new int[] {0, 0, 0}, true);
                blocker.worldY = rival.worldY + 200000;
                blocker.posX = rival.posX;
                Race.step(1);
                if (move[1] < 0) {
                    assertEquals(1, Math.abs(rival.params[2] - move[0]));
                } else {
                    assertEquals(move[1], rival.params[2]);
                }
                Game.removeActor(blocker);
            }
        }
    }

    @Test
    public void trafficAndObjectsComeArePassedAndAHitObstacleTurnsToDebris() throws Exception {
        synchronized (Race.game()) {
            Race.start(0, 0);
            Race.drive(20);
            Race.emptyRoad();
            // A type 2 car 20 to the left must set flag 2048 and drift further left within two
            // ticks.
            Actor car = alongside(new Actor(Game.frameSets[2], 2, new int[] {0, 0, 0}, true), 20);
            int x = car.posX;
            Race.step(2);
            assertEquals(2048, Race.flagsSeen & 2048);
            assertTrue(car.posX > x);
            // An obstacle 10 to the right is hit in one tick. It leaves the list, and some effect
            // must then use frame set 29.
            Actor obstacle = alongside(new Actor(Game.frameSets[6], 6, new int[] {0, 0, 0}, true), -10);
            Race.step(1);
            assertFalse(registered(obstacle));
            boolean debris = false;
            for (int i = 0; i < Game.effectCount; i++) {
                debris |= Game.effects[i].frameSet == Game.frameSets[29];
            }
            assertTrue(debris);

            Race.start(0, 0);
            // bossTimer is set far below timeLimit, the value pursuer uses to bring on the chaser.
            Game.bossTimer = Integer.MIN_VALUE;
            Race.drive(30);
            Actor first = find(2);
            Race.drive(200);
            // A long drive must bring on traffic and objects of each listed type, move the first
            // traffic car out of the list, and keep fewer than 20 actors alive.
            for (int type : new int[] {2, 3, 6, 8, 11, 12}) {
                assertEquals("type " + type, 1 << type, Race.typesSeen & 1 << type);
            }
            assertFalse(registered(first));
            assertTrue(Game.actorCount < 20);
        }
    }

    @Test
    public void eachRoadsideObjectComesOnce() throws Exception {
        synchronized (Race.game()) {
            Race.start(0, 0);
            Race.step(3);
            int count = 0;
            for (int i = 0; i < Game.actorCount; i++) {
                // Counts the type 12 actors standing at objectInfo[3]; the test expects exactly
                // one.
                count += Game.actors[i].type == 12 && Game.actors[i].posX == StageRenderer.objectInfo[3] ? 1 : 0;
            }
            assertTrue(StageRenderer.objectVisible[0]);
            assertEquals(1, count);
        }
    }

    static Actor pursuer() throws InterruptedException {
        Race.start(0, 0);
        Race.emptyRoad();
        Race.drive(90);
        Game.bossTimer = StageRenderer.timeLimit;
        Race.step(1);
        assertEquals(5, Game.pursuer.type);
        return Game.pursuer;
    }

    @Test
    public void thePursuitCarClosesInAndKnockedOffTheRoadIsBeaten() throws Exception {
        synchronized (Race.game()) {
            Actor car = pursuer();
            // Driving stops early once the chaser reaches state 2.
            Race.drive(60, () -> car.state == 2);
            assertEquals(2, car.state);
            // Braking lets it come up beside the car; DOWN then a steer starts the attack slide.
            Race.press(Race.DOWN);
            // Braking stops once the chaser is within 40 units of a car depth ahead, close enough
            // for the slide to reach it.
            Race.drive(10, () -> (car.worldY - Game.player.worldY) >> 8 >= Game.CAR_DEPTH - 40);
            Race.release(Race.DOWN);
            Race.doubleTap(Race.LEFT);
            // Waits up to 40 ticks for the knock to register in counters[0]; 60 ticks later the
            // chaser is gone from the list and from Game.pursuer.
            for (int i = 0; i < 40 && Game.counters[0] == 0; i++) {
                Race.step(1);
            }
            Race.release(Race.LEFT);
            assertEquals(1, Game.counters[0]);
            assertEquals(1L << 37, Race.messagesSeen & 1L << 37);
            Race.step(60);
            assertFalse(registered(car));
            assertEquals(null, Game.pursuer);
        }
    }

    @Test
    public void thePursuitCarLeavesWhenThePlayerSlows() throws Exception {
        synchronized (Race.game()) {
            Actor car = pursuer();
            // DOWN then a steer within five ticks would start the attack slide.
            Race.press(Race.DOWN);
            // Six ticks of DOWN first, so no later steer falls inside the five-tick window, then
            // driving on with DOWN held until message 19 shows.
            Race.step(6);
            Race.drive(100, () -> Game.messageId == 19);
            Race.release(Race.DOWN);
            assertEquals(19, Game.messageId);
            assertEquals(0, Game.counters[0]);
            assertTrue(car.state >= 98);
        }
    }

    @Test
    public void theHelicopterBeamChangesColourAndAHoldStopsTheRace() throws Exception {
        synchronized (Race.game()) {
            Race.start(0, 0);
            Game.stage.clearState();
            // The helicopter comes on stage 1, 50000 units on, when bossTimer reaches timeLimit.
            Game.startRace(1);
            Race.emptyRoad();
            Race.drive(60);
            Race.teleport(50000);
            Game.bossTimer = StageRenderer.timeLimit;
            Race.step(1);
            Actor heli = Game.pursuer;
            assertEquals(10, heli.type);
            int tints = 0;
            int lastTint = -1;
            // Counts each change of beamColor while the beam is on, for up to 300 ticks or until
            // the race screen ends. At least four changes must show, and the hold must end on
            // screen 2 with message 18.
            for (int i = 0; i < 300 && GameScreen.screen == 1; i++) {
                Race.step(1);
                if (heli.beamTicks > 0 && heli.beamColor != lastTint) {
                    lastTint = heli.beamColor;
                    tints++;
                }
            }
            assertTrue(tints >= 4);
            assertEquals(2, GameScreen.screen);
            assertEquals(18, Game.messageId);
            Race.tap(Race.FIRE);
            assertEquals(0, GameScreen.screen);
        }
    }
}
