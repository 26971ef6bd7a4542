import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator's Headless host and drives it as the game's own thread
 * does: keys, then a tick and a paint. Tests hold the screen's lock, so the game's thread waits.
 */
final class Race {
    static final int FIRE = Canvas.FIRE;
    static final int LEFT = Canvas.LEFT;
    static final int RIGHT = Canvas.RIGHT;
    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;
    static Image screen;

    static synchronized d game() throws InterruptedException {
        if (cMIDlet.game == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "racer.jad", "cMIDlet"});
            for (int i = 0; i < 200 && (cMIDlet.game == null || d.d_3 == null); i++) {
                Thread.sleep(50);
            }
            screen = Image.createImage(176, 208);
        }
        return cMIDlet.game;
    }

    /** The key code of a game action; a keypad key (Canvas.KEY_NUM0..9) stays as it is. */
    static int key(int actionOrKey) throws InterruptedException {
        return actionOrKey >= Canvas.KEY_NUM0 ? actionOrKey : game().getKeyCode(actionOrKey);
    }

    static void press(int actionOrKey) throws InterruptedException {
        game().keyPressed(key(actionOrKey));
    }

    static void release(int actionOrKey) throws InterruptedException {
        game().keyReleased(key(actionOrKey));
    }

    static void tap(int actionOrKey) throws InterruptedException {
        press(actionOrKey);
        release(actionOrKey);
        step(1);
    }

    static void step(int ticks) throws InterruptedException {
        for (int i = 0; i < ticks; i++) {
            game().tick();
            game().paint(screen.getGraphics());
        }
    }

    /** Back to the title, then FIRE: stage 0 in the given mode and difficulty. */
    static void start(int mode, int difficulty) throws InterruptedException {
        if (d.screen != 0 && Game.stage != null) {
            Game.stage.clearState();
        }
        d.screen = 0;
        Game.random.setSeed(1);
        if (Game.mode != mode) {
            tap(RIGHT);
        }
        if (Game.difficulty != difficulty) {
            tap(UP);
        }
        tap(FIRE);
    }

    /** Ticks until the player's speed reaches `speed`, at most 400 ticks. */
    static void reach(int speed) throws InterruptedException {
        for (int i = 0; i < 400 && Game.player.speed < speed; i++) {
            step(1);
        }
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
