/*
 * Tests sprite animation through `Actor` and the scaling, mirroring and flipping done by
 * `FrameSet.drawFrame`. The animation test uses the archives the running game loaded and holds the
 * game screen's lock so that the game's thread cannot tick in between; the drawing test loads a
 * one-frame archive from memory and reads the pixels back from a mutable image.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The sprite archives: animation through Actor and drawing through the Nokia stand-in. */
public class FrameSetTest {

    @Before
    public void host() throws Exception {
        Race.game();
    }

    @Test
    public void animationsStepWrapAndFallBack() {
        // `GameScreen.tick` synchronizes on the screen, so this lock keeps the game's thread from
        // advancing the actors the test steps.
        synchronized (cMIDlet.game) {
            Actor effect = new Actor(Game.frameSets[28], 7, null, false);
            effect.setAnimation(5);
            // A delay of 9 at a frameStep of 3 holds the frame for three calls, then the single
            // record wraps and counts a loop.
            effect.advanceFrame();
            effect.advanceFrame();
            assertEquals(0, effect.loopCount);
            effect.advanceFrame();
            assertEquals(1, effect.loopCount);
            assertEquals(5, effect.animId);
            // Setting the animation that is already playing keeps its loop count.
            effect.setAnimation(5);
            assertEquals(1, effect.loopCount);
            // Animation 99 falls back to animation 0 and resets the loop count.
            effect.setAnimation(99);
            assertEquals(0, effect.animId);
            assertEquals(0, effect.loopCount);

            Actor object = new Actor(Game.frameSets[12], -1, null, false);
            object.setAnimation(1);
            assertEquals(40, object.frameWidth);
            assertEquals(30, object.frameHeight);
            Actor rival = new Actor(Game.frameSets[4], -1, null, false);
            rival.setAnimation(20);
            assertEquals(Game.frameSets[4].defaultWidth, rival.frameWidth);
            rival.advanceFrame();
            rival.advanceFrame();
            rival.advanceFrame();
            assertEquals(0, rival.loopCount);
        }
    }

    @Test
    public void drawFrameZoomsMirrorsAndFlips() throws Exception {
        // One 2x2 frame: red, green / blue, red.
        byte[] archive = {0, 0, 0, 0, 2, 2, 1, 4, 0, 0, 0, (byte) 0xFF, (byte) 0xF0, (byte) 0xF0,
            0x0F, (byte) 0xF0, 1, 0, 2, 2, 1, 2, 3, 1, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0};
        FrameSet set = new FrameSet();
        set.load(new ByteArrayInputStream(archive));
        Image image = Image.createImage(40, 40);
        FrameSet.graphics = image.getGraphics();
        // Zoom 512 makes the frame 4x4, with left 10 - 2 = 8 and top 20 - 4 = 16, so it covers x 8
        // to 11 and y 16 to 19, and each source pixel becomes a 2x2 block.
        set.drawFrame(0, 10, 20, 0, 512);
        int[] px = new int[40 * 40];
        image.getRGB(px, 0, 40, 0, 0, 40, 40);
        // Twice the size, centred on x 10, bottom edge on y 20.
        assertEquals(0xFF0000, px[16 * 40 + 8] & 0xFFFFFF);
        // At x 11 and y 17, the source column is (11 - 8) * 2 / 4 = 1 and the row is (17 - 16) * 2
        // / 4 = 0, which is green.
        assertEquals(0x00FF00, px[17 * 40 + 11] & 0xFFFFFF);
        assertEquals(0x0000FF, px[19 * 40 + 9] & 0xFFFFFF);
        assertEquals(0xFF0000, px[19 * 40 + 10] & 0xFFFFFF);
        // Row 15 and column 12 lie outside the drawn square and keep the new image's white.
        assertEquals(0xFFFFFF, px[15 * 40 + 8] & 0xFFFFFF);
        assertEquals(0xFFFFFF, px[16 * 40 + 12] & 0xFFFFFF);

        // Zoom 0 draws the frame at 2x2 from x 29 and y 8, and 0xC0 both mirrors and flips it, so
        // the top-left pixel shows the source's bottom-right red.
        set.drawFrame(0, 30, 10, 0xC0, 0);
        image.getRGB(px, 0, 40, 0, 0, 40, 40);
        assertEquals(0xFF0000, px[8 * 40 + 29] & 0xFFFFFF);
        assertEquals(0x0000FF, px[8 * 40 + 30] & 0xFFFFFF);
        assertEquals(0x00FF00, px[9 * 40 + 29] & 0xFFFFFF);
        assertEquals(0xFF0000, px[9 * 40 + 30] & 0xFFFFFF);
    }
}
