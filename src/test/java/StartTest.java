/*
 * Starts, pauses, resumes and stops the game on its own thread, which the tests find by looking
 * for GameScreen.run on the stacks of all threads. Tests run in name order, because b_ destroys
 * the app. ticks polls Game.tickCount to tell whether the loop is still running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, pause, resume and exit, on the game's own thread; the exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    static int gameThreads() {
        int n = 0;
        // Each thread counts once, whatever the depth of GameScreen.run, because of the break.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("GameScreen") && e.getMethodName().equals("run")) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    static boolean ticks(int within) throws InterruptedException {
        int before = Game.tickCount;
        // Polls every 20 ms, within / 20 times, so 1000 allows up to 50 sleeps, and returns as
        // soon as tickCount moves.
        for (int i = 0; i < within / 20 && Game.tickCount == before; i++) {
            Thread.sleep(20);
        }
        return Game.tickCount != before;
    }

    @Test
    public void a_startShowsTheVersionOnceOnResume() throws Exception {
        GameScreen game = Race.game();
        assertEquals("ver. 1.0", GameScreen.version);
        Thread.sleep(200);
        assertEquals(1, gameThreads());
        // Calling startApp again must keep the same GameScreen and must not start a second loop
        // thread.
        cMIDlet.instance.startApp();
        Thread.sleep(200);
        assertTrue(game == cMIDlet.game);
        assertEquals(1, gameThreads());
    }

    @Test
    public void b_pauseStopsTicksUntilAKeyThenExitStopsTheThread() throws Exception {
        synchronized (Race.game()) {
            Race.start(0, 0);
        }
        assertTrue(ticks(1000));
        cMIDlet.instance.pauseApp();
        Thread.sleep(150);
        assertFalse(ticks(400));
        // A key press after the pause is what brings the ticks back.
        Race.press(Race.UP);
        assertTrue(ticks(1000));
        cMIDlet.instance.destroyApp(true);
        Thread.sleep(300);
        assertEquals(0, gameThreads());
        assertFalse(ticks(300));
        assertEquals(null, StageRenderer.laneIndex);
        assertNotNull(cMIDlet.game);
    }
}
