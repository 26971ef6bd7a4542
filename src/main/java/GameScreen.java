/*
 * Runs the game on its own thread: each pass of `run` takes the screen's lock, copies the key bit
 * masks that the key callbacks collected into `Game`, and advances the current screen (title, race
 * or results), then repaints outside the lock. The key callbacks, `tick`, `paint`, `pause` and
 * `stop` all synchronize on the screen, so a tick never sees the keys change partway through, and
 * a paint never sees a half-done tick. `screen` goes from title to race on FIRE, from race to
 * results once `Game.raceOver` is set, and from results to the next race or back to the title.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen: the title, the race and the results, the keys, and the thread that ticks the
 * game about every 60 ms and repaints.
 */
public class GameScreen extends Canvas implements Runnable {
    /** The version text shown on the title. */
    public static String version;
    /** 0 title, 1 race, 2 results. */
    static int screen;
    /**
     * While paused, the loop keeps sleeping but neither ticks nor repaints; the next key press
     * clears the flag, and `stopped` ends the loop after its current sleep.
     */
    private boolean paused;
    private boolean stopped;
    /**
     * Key masks in `keyBit`'s layout; `tick` copies all three into `Game` and clears the pressed
     * and released masks, but the down mask carries over.
     */
    private int keysDown;
    private int keysPressed;
    private int keysReleased;

    public GameScreen() {
        setFullScreenMode(true);
        try {
            // If a resource fails to load, construction fails with an unchecked exception that
            // carries the IOException's text.
            Game.init();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public void run() {
        while (!stopped) {
            boolean ticked;
            synchronized (this) {
                ticked = !paused && !stopped;
                if (ticked) {
                    tick();
                }
            }
            if (ticked) {
                // `paint` also synchronizes on this screen, and `serviceRepaints` can wait for it,
                // so the lock is released before repainting.
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Latches the keys of this tick and runs the current screen. */
    synchronized void tick() {
        Game.keysPressed = keysPressed;
        Game.keysReleased = keysReleased;
        Game.keysDown = keysDown;
        keysPressed = 0;
        keysReleased = 0;
        // FIRE is bit 0 and keypad 5 is bit 12 (7 + 5), so the mask 0x1001 lets either key start
        // or continue.
        int fire = Game.keysPressed & 0x1001;
        if (screen == 1) {
            Game.tick();
            if (Game.raceOver) {
                screen = 2;
            }
        } else if (screen == 0) {
            // 0x0C is LEFT or RIGHT and toggles the mode between 0 and 1; 0x12 below is DOWN or UP
            // and toggles the difficulty.
            if ((Game.keysPressed & 0x0C) != 0) {
                Game.mode ^= 1;
            }
            if ((Game.keysPressed & 0x12) != 0) {
                Game.difficulty ^= 1;
            }
            if (fire != 0) {
                // Only a start from the title clears the score, bonus and counters; `startRace`
                // keeps them, so they add up across stages.
                Game.scoreTotal = 0;
                Game.bonusPoints = 0;
                Game.counters = new int[6];
                Game.startRace(0);
                screen = 1;
            }
        } else if (fire != 0) {
            // A completed lap goes on to the next stage; the last stage or a stop ends the game.
            boolean next = Game.lapDone && Game.messageId != 18
                    && StageRenderer.stageIndex + 1 < Game.STAGE_COUNT;
            // The stage is cleared whichever way the results screen leads.
            Game.stage.clearState();
            if (next) {
                Game.startRace(StageRenderer.stageIndex + 1);
                screen = 1;
            } else {
                screen = 0;
            }
        }
    }

    /** Pauses: no ticks until a key is pressed. */
    public synchronized void pause() {
        paused = true;
    }

    /** Stops the thread and clears the stage. */
    public synchronized void stop() {
        stopped = true;
        // `Game.stage` stays null until the first race starts.
        if (Game.stage != null) {
            Game.stage.clearState();
        }
        screen = 0;
    }

    /** One bit a key: FIRE 0, DOWN 1, LEFT 2, RIGHT 3, UP 4, keypad digit n 7 + n. */
    private int keyBit(int keyCode) {
        // Keypad digits are checked before game actions, so a digit keeps its own bit even when
        // the device maps it to an action; KEY_NUM5 gives 1 << 12.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (7 + keyCode - KEY_NUM0);
        }
        switch (getGameAction(keyCode)) {
            case FIRE:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case UP:
                return 16;
            default:
                return 0;
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        // A press while paused only resumes the game and is recorded neither as pressed nor down,
        // yet its release is still recorded.
        if (paused) {
            paused = false;
            return;
        }
        keysDown |= keyBit(keyCode);
        keysPressed |= keyBit(keyCode);
    }

    protected synchronized void keyReleased(int keyCode) {
        keysDown &= ~keyBit(keyCode);
        keysReleased |= keyBit(keyCode);
    }

    protected synchronized void paint(Graphics g) {
        // `Game.paint` sets its own clip and redraws the HUD bars only when they change, so this
        // screen is not cleared first.
        if (screen == 1) {
            Game.paint(g);
            return;
        }
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        int anchor = Graphics.TOP | Graphics.HCENTER;
        if (screen == 0) {
            g.drawString("< MODE " + Game.mode + " >", 88, 60, anchor);
            g.drawString("DIFFICULTY " + Game.difficulty, 88, 84, anchor);
            g.drawString("FIRE TO START", 88, 130, anchor);
            g.drawString(version, 88, 180, anchor);
        } else {
            // This uses the same test as `tick` for going on, without the stage count, so the last
            // stage also reads LAP COMPLETE.
            g.drawString(Game.lapDone && Game.messageId != 18 ? "LAP COMPLETE" : "STOPPED", 88, 20, anchor);
            g.drawString("SCORE " + Game.scoreTotal, 88, 50, anchor);
            g.drawString("BONUS " + Game.bonusPoints, 88, 70, anchor);
            g.drawString("PURSUERS " + Game.counters[0], 88, 95, anchor);
            g.drawString("TAKEDOWNS " + Game.counters[1], 88, 115, anchor);
            g.drawString("FAST " + Game.counters[4] + "  TOP " + Game.counters[5], 88, 140, anchor);
            g.drawString("FIRE", 88, 180, anchor);
        }
    }
}
