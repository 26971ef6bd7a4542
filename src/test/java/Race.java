import java.util.function.BooleanSupplier;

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
    /** The player's flags after each tick, the messages and actor types seen since `start`. */
    static int flagsSeen;
    static long messagesSeen;
    static int typesSeen;

    /**
     * Synchronized, so the host starts only once; it waits up to 200 x 50 ms for the screen and
     * its version.
     */
    static synchronized GameScreen game() throws InterruptedException {
        if (cMIDlet.game == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "racer.jad", "cMIDlet"});
            for (int i = 0; i < 200 && (cMIDlet.game == null || GameScreen.version == null); i++) {
                Thread.sleep(50);
            }
            screen = Image.createImage(176, 208);
        }
        return cMIDlet.game;
    }

    /** The key code of a game action; a keypad key (Canvas.KEY_NUM0..9) stays as it is. */
    static int key(int actionOrKey) throws InterruptedException {
        // Game actions are small numbers and the keypad codes start at KEY_NUM0, so a keypad code
        // passes through unchanged.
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
        // Press and release both land before the tick, so the tick sees a press and a release with
        // the key no longer down.
        step(1);
    }

    /** A double tap of `action`, held down after the second press: the attack slide. */
    static void doubleTap(int action) throws InterruptedException {
        tap(action);
        press(action);
        step(1);
    }

    static void step(int ticks) throws InterruptedException {
        for (int i = 0; i < ticks; i++) {
            game().tick();
            // Sampled only during a race, since `tick` can switch to the results screen.
            if (GameScreen.screen == 1) {
                flagsSeen |= Game.player.flags;
                // A long shift uses only its low 6 bits, so an id of 64 or more shares a bit with
                // id - 64.
                messagesSeen |= 1L << Game.messageId;
                for (int a = 0; a < Game.actorCount; a++) {
                    typesSeen |= 1 << Game.actors[a].type;
                }
            }
            game().paint(screen.getGraphics());
        }
    }

    /**
     * Drives for `ticks`, steering with LEFT and RIGHT toward the middle of the road, and never
     * taps a key twice within the double-tap window.
     */
    static void drive(int ticks) throws InterruptedException {
        drive(ticks, () -> false);
    }

    /** Drives as `drive` does until `done` holds. */
    static void drive(int ticks, BooleanSupplier done) throws InterruptedException {
        int held = 0;
        // Starts far enough back that the first press is never held back.
        int releasedAt = -10;
        for (int i = 0; i < ticks && GameScreen.screen == 1 && !done.getAsBoolean(); i++) {
            // RIGHT above 10, LEFT below -10, no key in between.
            int want = Game.player.posX > 10 ? RIGHT : Game.player.posX < -10 ? LEFT : 0;
            // A new direction waits more than 6 ticks after a release; letting go is never
            // delayed.
            if (want != held && (want == 0 || i - releasedAt > 6)) {
                if (held != 0) {
                    release(held);
                    releasedAt = i;
                }
                if (want != 0) {
                    press(want);
                }
                held = want;
            }
            step(1);
        }
        // Leaves no key down for the next caller.
        if (held != 0) {
            release(held);
        }
    }

    /** Takes every other actor off the road and lets no more come. */
    static void emptyRoad() {
        Game.actorCount = 1;
        Game.actors[0] = Game.player;
        // With the cursor at the end, no more stage events spawn.
        Game.stage.spawnCursor = Game.stage.spawnPositions.length;
        for (int i = 0; i < StageRenderer.objectVisible.length; i++) {
            StageRenderer.objectVisible[i] = true;
        }
        // `++bossTimer` would need about 2^31 ticks to pass `timeLimit`, so no pursuer comes.
        Game.bossTimer = Integer.MIN_VALUE;
    }

    /** Moves the player `units` of depth ahead; what it skips is not spawned. */
    static void teleport(int units) {
        // A unit of depth is 256 of `worldY`.
        Game.player.worldY += units << 8;
        StageRenderer stage = Game.stage;
        // Only positions behind the new `worldY` are skipped; those ahead still spawn as usual.
        while (stage.spawnCursor < stage.spawnPositions.length
                && stage.spawnPositions[stage.spawnCursor] << 11 < Game.player.worldY) {
            stage.spawnCursor++;
        }
        for (int i = 0; i < StageRenderer.objectPositions.length; i++) {
            StageRenderer.objectVisible[i] |= StageRenderer.objectPositions[i] < Game.player.worldY;
        }
    }

    /** Back to the title, then FIRE: stage 0 in the given mode and difficulty. */
    static void start(int mode, int difficulty) throws InterruptedException {
        // Releases everything so no key stays down from an earlier test.
        for (int action : new int[] {FIRE, LEFT, RIGHT, UP, DOWN}) {
            release(action);
        }
        for (int key = Canvas.KEY_NUM0; key <= Canvas.KEY_NUM9; key++) {
            release(key);
        }
        if (GameScreen.screen != 0 && Game.stage != null) {
            Game.stage.clearState();
        }
        GameScreen.screen = 0;
        // The same start every time: the game's own thread may have ticked in between.
        Game.random.setSeed(1);
        Game.tickCount = 0;
        if (Game.mode != mode) {
            // Both are toggles between 0 and 1, so one tap flips the value.
            tap(RIGHT);
        }
        if (Game.difficulty != difficulty) {
            tap(UP);
        }
        tap(FIRE);
        // Cleared after FIRE, so the start tick's samples are dropped.
        flagsSeen = 0;
        messagesSeen = 0;
        typesSeen = 0;
    }

    /** Ticks until the player's speed reaches `speed`, at most 400 ticks. */
    static void reach(int speed) throws InterruptedException {
        for (int i = 0; i < 400 && Game.player.speed < speed; i++) {
            step(1);
        }
    }

    /** How many pixels of the rows `top` to `bottom` have the colour `rgb`. */
    static int count(int rgb, int top, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < 176; x++) {
                n += pixel(x, y) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so colours compare as RGB.
        return rgb[0] & 0xFFFFFF;
    }
}
