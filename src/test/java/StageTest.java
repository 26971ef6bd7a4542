/*
 * Loads and draws stages and checks the road profile's arithmetic. The first test places the car
 * just before a tunnel on stage 0 and looks for the stage's colours in rows 29 to 189 of the
 * frame, then starts stage 1 and looks for that stage's colour. The second test loads the game's
 * classes again in a separate loader whose resource streams hand back at most five bytes per read.
 * It then compares the static tables built there, one by one, with those the main loader built for
 * stage 0. The last test feeds small hand-made profiles to segmentPosition, segmentSlope and
 * intersectSegment.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Objects;

import org.junit.Test;

/** A stage loads and draws; the road profile's rules. */
public class StageTest {

    @Test
    public void stagesLoadAndDrawRoadSkylineAndHillBands() throws Exception {
        synchronized (Race.game()) {
            Race.start(0, 0);
            assertEquals(0, StageRenderer.stageIndex);
            // Just before the first tunnel, whose bands come into play as the car nears them.
            Game.player.worldY = 28000 << 8;
            Race.step(2);
            assertTrue(StageRenderer.visibleLaneCount > 0);
            assertTrue(Race.count(0x5577AA, 29, 189) > 0);
            assertTrue(Race.count(0x8D6E63, 29, 189) > 0 || Race.count(0x6D4C41, 29, 189) > 0);
            // The row half the visible lane count above row 188 must show something other than the
            // background colour at x 88.
            int row = 188 - StageRenderer.visibleLaneCount / 2;
            assertFalse(Race.pixel(88, row) == (StageRenderer.backgroundColor & 0xFFFFFF));

            Game.stage.clearState();
            Game.startRace(1);
            Race.step(2);
            assertEquals(1, StageRenderer.stageIndex);
            assertTrue(StageRenderer.visibleLaneCount > 0);
            assertTrue(Race.count(0x773355, 29, 189) > 0);
        }
    }

    @Test
    public void aStageLoadsTheSameFromAStreamThatReadsAFewBytesAtATime() throws Exception {
        synchronized (Race.game()) {
            Race.start(0, 0);
            // The game's classes again, in a loader whose resource streams return at most 5 bytes
            // a read, as a deflated jar entry may.
            URL classes = StageRenderer.class.getProtectionDomain().getCodeSource().getLocation();
            // Classes the loader finds at the game's code location are defined in this loader
            // first, so StageRenderer and Game get fresh copies with their own statics. All other
            // classes fall through to the parent.
            ClassLoader shortReads = new URLClassLoader(new URL[] {classes}, StageTest.class.getClassLoader()) {
                @Override
                protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    synchronized (getClassLoadingLock(name)) {
                        Class<?> c = findLoadedClass(name);
                        if (c == null && findResource(name.replace('.', '/') + ".class") != null) {
                            c = findClass(name);
                        }
                        return c != null ? c : super.loadClass(name, resolve);
                    }
                }

                @Override
                public InputStream getResourceAsStream(String name) {
                    // Each resource read is capped at five bytes, so loading only works if the
                    // code keeps reading until it has all the bytes it needs.
                    return new FilterInputStream(super.getResourceAsStream(name)) {
                        @Override
                        public int read(byte[] b, int off, int len) throws IOException {
                            return super.read(b, off, Math.min(len, 5));
                        }
                    };
                }
            };
            Class<?> stage = shortReads.loadClass("StageRenderer");
            // Game.init runs in the copied classes before a stage is built there, and
            // StageRenderer(0) then fills the copy's static tables for stage 0.
            shortReads.loadClass("Game").getMethod("init").invoke(null);
            stage.getConstructor(int.class).newInstance(0);
            for (String name : new String[] {"tileData", "segmentDistances", "curvatures", "eventFlags", "rivalRecords"}) {
                assertTrue(name, Objects.deepEquals(StageRenderer.class.getField(name).get(null), stage.getField(name).get(null)));
            }
        }
    }

    @Test
    public void profileWrapsAtTheLapAndSharedEndPointsBelongToTheNextSegment() throws Exception {
        synchronized (Race.game()) {
            Race.start(0, 0);
            StageRenderer stage = Game.stage;
            int[] distances = {8, 40, 64};
            int[] heights = {96, 88, 100};
            // 24 lies halfway from 8 to 40, so the height goes halfway from 96 to 88, giving 92.
            assertEquals(92, stage.segmentPosition(distances, heights, 0, 24));
            // Past the last breakpoint the profile goes on from the first, one lap further.
            assertEquals(98, stage.segmentPosition(distances, heights, 2, 68));
            // 88 is 64 plus 24, so it gives the same 92 as the first case.
            assertEquals(92, stage.segmentPosition(distances, heights, 3, 88));
            assertEquals(-40, stage.segmentSlope(distances, heights, 2, 80));
            assertEquals(-12, stage.segmentSlope(new int[] {0, 40, 64}, heights, 2, 3));

            // A crossing only at the far end of the second segment is no hit, but one at its start
            // is, and hitX and hitY hold the point (100, 100).
            assertFalse(stage.intersectSegment(0, 100, 200, 100, 100, 0, 100, 100));
            assertTrue(stage.intersectSegment(0, 100, 200, 100, 100, 100, 100, 200));
            assertEquals(100, StageRenderer.hitX);
            assertEquals(100, StageRenderer.hitY);
        }
    }
}
