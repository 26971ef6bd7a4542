import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * The game's state and rules, all static: the loaded archives and tables, the race's actors and
 * their tick, collisions, spawning, the HUD, messages and sound.
 */
public final class Game {
    public static final int STAGE_COUNT = 2;
    /**
     * The player's car is drawn at the bottom of the screen, where an actor this many depth units
     * (`worldY >> 8`) ahead of the player is drawn; collisions are measured from there.
     */
    public static final int CAR_DEPTH = 270;

    /**
     * Record i of SPRITE.pak loads as set i, and an actor's type picks its set by the same number.
     */
    public static FrameSet[] frameSets = new FrameSet[41];
    /** The car table: 65-byte records. */
    public static byte[] trackData;
    /** Line n of the texts resource is message n. */
    public static String[] messages;
    /** Only [2] is used: 32767 * cos(2 pi i / 1024). */
    public static short[][] sineTables = new short[3][];
    public static Random random = new Random();
    /** The resource that `openResource` opened, left at the record asked for. */
    public static InputStream stream;

    public static StageRenderer stage;
    public static Actor player;
    public static Actor anchor;
    /** The nearest rival ahead of the player, or null. */
    public static Actor target;
    public static Actor pursuer;
    public static Actor slotActor;
    public static Actor selected;
    public static Actor[] actors = new Actor[64];
    public static int actorCount;
    public static Actor[] sortedActors = new Actor[64];
    public static int sortedCount;
    /** The sorted actors that `paint` draws: those not behind the player. */
    private static Actor[] drawnActors = new Actor[64];
    public static Actor[] effects = new Actor[64];
    public static int effectCount;

    public static int tickCount;
    public static int stepCounter;
    /** Keys pressed since the last tick, keys released since then, and keys down now. */
    public static int keysPressed;
    public static int keysReleased;
    public static int keysDown;
    public static int lastMode;

    public static int mode;
    public static int difficulty;
    public static boolean hardMode;
    public static int gearIndex;
    public static int carClass;
    public static int focusLane = -1;
    /** -1 while racing; anything else brakes the player's car. */
    public static int gasInput = -1;

    public static int scoreTotal;
    public static int bonusPoints;
    public static int[] counters = new int[6];
    public static boolean scoreDirty;
    public static boolean redrawNeeded;
    public static boolean lapDone;
    public static boolean lapped;
    /** Set when the player has stopped after the race ended. */
    public static boolean raceOver;

    public static int messageId;
    public static int messageTimer;
    public static int timedMessage;
    public static int shownMessage;
    public static int shownFuel;
    public static int flashTimer;
    public static int flashDelay;
    public static int flashColor;
    public static int screenFlash;
    public static int bossTimer;

    /** Loads the sprite sets, the car table and the texts, and builds the tables. */
    public static void init() throws IOException {
        // `openResource` only skips forward from the start, so each set opens the resource again.
        for (int i = 0; i < frameSets.length; i++) {
            openResource("/SPRITE.pak", i);
            frameSets[i] = new FrameSet();
            frameSets[i].load(stream);
            stream.close();
        }
        openResource("/TRACK.pak", 0);
        trackData = readAll(stream);
        stream = Game.class.getResourceAsStream("/TEXT.txt");
        String text = new String(readAll(stream), "UTF-8");
        // Lines are newlines plus one, so a trailing newline makes an empty last message, and a
        // carriage return before a newline stays in the message.
        int lines = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines++;
            }
        }
        messages = new String[lines];
        for (int i = 0, start = 0; i < lines; i++) {
            int end = text.indexOf('\n', start);
            messages[i] = text.substring(start, end < 0 ? text.length() : end);
            start = end + 1;
        }
        sineTables[2] = new short[1024];
        for (int i = 0; i < 1024; i++) {
            // Entry 0 holds 32767, entry 256 holds 0 and entry 512 holds -32767.
            sineTables[2][i] = (short) (32767 * Math.cos(2 * Math.PI * i / 1024));
        }
        Actor.shadow = new Actor(frameSets[0], -1, null, false);
    }

    /**
     * Opens a pak resource (u16 count, count u32 offsets, the records) and leaves `stream` at the
     * start of record `index`.
     */
    public static void openResource(String name, int index) throws IOException {
        stream = Game.class.getResourceAsStream(name);
        if (stream == null) {
            throw new IOException(name + " is missing");
        }
        int count = readLE(stream, 2);
        if (index < 0 || index >= count) {
            throw new IOException(name + " has no record " + index);
        }
        int offset = 0;
        // Only the offset of the wanted record is kept; the ones before it are read just to get
        // past them.
        for (int i = 0; i <= index; i++) {
            offset = readLE(stream, 4);
        }
        // Offsets count from the start of the resource, and 2 + 4 * (index + 1) bytes are already
        // read: index 1 at offset 30 skips 20.
        for (int skip = offset - 2 - 4 * (index + 1); skip > 0; ) {
            // `skip` may skip fewer bytes than asked, so this loops; 0 or less counts as the end.
            long skipped = stream.skip(skip);
            if (skipped <= 0) {
                throw new IOException(name + " ends early");
            }
            skip -= skipped;
        }
    }

    /**
     * A stream that has ended reads -1, which the mask turns into 0xFF bytes rather than an error.
     * Four bytes with the top bit set give a negative int.
     */
    public static int readLE(InputStream in, int bytes) throws IOException {
        int value = 0;
        for (int i = 0; i < bytes; i++) {
            value |= (in.read() & 0xFF) << (8 * i);
        }
        return value;
    }

    /**
     * The buffer doubles each time it fills; a read of 0 or -1 ends the loop, and the stream is
     * closed.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        byte[] data = new byte[1024];
        int n = 0;
        for (int got; (got = in.read(data, n, data.length - n)) > 0; ) {
            n += got;
            if (n == data.length) {
                byte[] more = new byte[n * 2];
                System.arraycopy(data, 0, more, 0, n);
                data = more;
            }
        }
        in.close();
        byte[] all = new byte[n];
        System.arraycopy(data, 0, all, 0, n);
        return all;
    }

    /** The integer square root; 0 for n of 0 or less. */
    public static int isqrt(int n) {
        int root = 0;
        // First the largest power of four not above n is found; for n of 0 or less it shifts to 0
        // and the loop below is skipped. isqrt(10) gives 3.
        int bit = 1 << 30;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    /** Blends two 4444 colours channel by channel: 0 percent gives `from`, 100 gives `to`. */
    public static short mixColor(short from, short to, int percent) {
        int mixed = 0;
        for (int shift = 0; shift < 16; shift += 4) {
            int a = (from >> shift) & 0xF;
            int b = (to >> shift) & 0xF;
            // Integer division truncates toward zero, so a blend rounds toward `from`: 0 to 15 at
            // 50 gives 7, and 15 to 0 at 50 gives 8.
            mixed |= (a + (b - a) * percent / 100) << shift;
        }
        return (short) mixed;
    }

    /** Starts stage `n`: the stage, the player, the rivals of its `rivalRecords`. */
    public static void startRace(int n) {
        actorCount = 0;
        sortedCount = 0;
        effectCount = 0;
        target = null;
        pursuer = null;
        slotActor = null;
        bossTimer = 0;
        messageId = 0;
        messageTimer = 0;
        shownMessage = -1;
        flashTimer = 0;
        screenFlash = 0;
        lapDone = false;
        lapped = false;
        raceOver = false;
        gasInput = -1;
        hardMode = difficulty == 1;
        Actor.momentum = 0;
        Actor.sideStep = 0;
        Actor.slideCharge = 0;
        Actor.stunTimer = 0;
        Actor.tapWindow = 0;
        Actor.brakeLevel = 0;
        Actor.bossActive = false;
        stage = new StageRenderer(n);
        player = new Actor(frameSets[1], 1, null, true);
        anchor = player;
        // Rival records are 7 bytes long; byte 0 is scaled by 256, byte 1 by 16, and bytes 2 and 3
        // are taken as signed.
        for (int v = 0; v < StageRenderer.rivalRecords.length / 7; v++) {
            byte[] r = StageRenderer.rivalRecords;
            new Actor(frameSets[4], 4, new int[] {v, 0, (r[v * 7] & 0xFF) << 8,
                    (r[v * 7 + 1] & 0xFF) << 4, r[v * 7 + 2], r[v * 7 + 3]}, true);
        }
        sortActors();
        scoreDirty = true;
        redrawNeeded = true;
    }

    /** One tick of the race; the screen latches the keys first. */
    public static void tick() {
        tickCount++;
        // Cycles 0, 1, 2, 3.
        stepCounter = tickCount & 3;
        // Mask 0x1C002 is DOWN and keypad 7, 8 and 9, so `lastMode` clears once none of them is
        // held.
        if ((keysDown & 0x1C002) == 0) {
            lastMode = 0;
        }
        // New actors are spawned and sorted before the depths are taken, so they take part in this
        // tick.
        spawn();
        sortActors();
        target = null;
        // Depths from before the updates let `collide` see an actor that passed the car within one
        // tick.
        int[] depthBefore = new int[sortedCount];
        for (int i = 0; i < sortedCount; i++) {
            Actor a = sortedActors[i];
            depthBefore[i] = (a.worldY - player.worldY) >> 8;
            if (a.type == 4 && a.worldY > player.worldY && (target == null || a.worldY < target.worldY)) {
                target = a;
            }
        }
        player.updateState(0);
        for (int i = 0; i < sortedCount; i++) {
            sortedActors[i].updateState(i);
        }
        collide(depthBefore);
        stage.advanceRacer(player);
        for (int i = 0; i < actorCount; i++) {
            actors[i].advanceFrame();
        }
        // Backwards, because `removeActor` shifts the later effects down.
        for (int i = effectCount - 1; i >= 0; i--) {
            effects[i].advanceFrame();
            if (effects[i].loopCount > 0) {
                removeActor(effects[i]);
            }
        }
        // The timer only clears the message it was started for; a message set since then stays.
        if (messageTimer > 0 && --messageTimer == 0 && messageId == timedMessage) {
            messageId = 0;
        }
        if (flashTimer > 0) {
            flashTimer--;
            redrawNeeded = true;
        }
        // A finished lap or message 18 brakes the car, and the race is over once it stands still.
        if ((lapDone || messageId == 18) && gasInput == -1) {
            gasInput = 0;
        }
        if (gasInput != -1 && player.speed == 0) {
            raceOver = true;
        }
        // Sorted again after the moves, for `paint`.
        sortActors();
    }

    /** Stage events, roadside objects and the pursuer come into play as the player nears them. */
    private static void spawn() {
        // Spawn positions are in units of 2048 `worldY`; object positions are compared in raw
        // `worldY`.
        int reach = player.worldY + (StageRenderer.viewDepth << 11);
        // The cursor only moves forward, so `spawnPositions` must be in ascending order.
        while (stage.spawnCursor < stage.spawnPositions.length
                && stage.spawnPositions[stage.spawnCursor] << 11 <= reach) {
            int r = stage.spawnTemplates[stage.spawnCursor];
            int type = StageRenderer.tileRowTypes[r];
            Actor a = new Actor(frameSets[type], type, new int[] {StageRenderer.tileRowKind[r],
                    StageRenderer.tileRowFlag[r], StageRenderer.tileRowValue[r]}, true);
            a.posX = StageRenderer.laneParams[StageRenderer.tileRowAlt[r]][0] << 2;
            a.worldY = stage.spawnPositions[stage.spawnCursor] << 11;
            stage.spawnCursor++;
        }
        // `objectVisible` lets each object spawn only once.
        for (int i = 0; i < StageRenderer.objectPositions.length; i++) {
            if (!StageRenderer.objectVisible[i] && StageRenderer.objectPositions[i] <= reach) {
                StageRenderer.objectVisible[i] = true;
                int[] record = new int[5];
                System.arraycopy(StageRenderer.objectInfo, i * 5, record, 0, 5);
                new Actor(frameSets[12], 12, record, true).worldY = StageRenderer.objectPositions[i];
            }
        }
        // The timer counts ticks without a pursuer; one pursuer, of type `flagBytes[4]`, comes
        // once it passes `timeLimit`.
        if (pursuer == null && ++bossTimer > StageRenderer.timeLimit) {
            int t = StageRenderer.flagBytes[4];
            pursuer = new Actor(frameSets[t], t, null, true);
        }
    }

    /**
     * The player against types 2, 3, 4, 5, 6 and 8: a hit is an actor within 50 units of the
     * car's depth at some point of this tick (so a fast pass is not missed) and within 48 of its
     * `posX`.
     */
    private static void collide(int[] depthBefore) {
        for (int i = 0; i < sortedCount; i++) {
            Actor a = sortedActors[i];
            int t = a.type;
            if (t < 2 || t > 8 || t == 7) {
                continue;
            }
            int depth = (a.worldY - player.worldY) >> 8;
            // The hit window is depths 221 to 319. An actor at 330 before and 210 now spans it and
            // hits, although neither depth lies inside it.
            if (Math.min(depth, depthBefore[i]) >= CAR_DEPTH + 50
                    || Math.max(depth, depthBefore[i]) <= CAR_DEPTH - 50
                    || Math.abs(a.posX - player.posX) >= 48) {
                continue;
            }
            // With player flag 0x800000 the actor is pushed 48 aside instead of 16.
            boolean attack = (player.flags & 0x800000) != 0;
            int side = a.posX > player.posX ? 1 : -1;
            a.params[0] = side * (attack ? 48 : 16);
            player.params[0] = -side * 4;
            player.flags |= side > 0 ? 2048 : 4096;
            // An actor ahead of the car takes a quarter of the player's speed: 400 leaves the
            // player 300 and gives the actor 100.
            if (depth > CAR_DEPTH) {
                a.params[1] = player.speed >> 2;
                player.speed -= player.speed >> 2;
                player.flags |= 8192;
            }
            if (attack && (t == 4 || t == 5)) {
                a.flags |= 0x40000;
            }
            if (t == 6) {
                a.flags |= 1;
            }
        }
    }

    /** Sorts the registered actors but the player by ascending `worldY`. */
    private static void sortActors() {
        sortedCount = 0;
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[i];
            if (a == player) {
                continue;
            }
            // An insertion sort; `>` keeps equal `worldY` in registration order.
            int j = sortedCount++;
            while (j > 0 && sortedActors[j - 1].worldY > a.worldY) {
                sortedActors[j] = sortedActors[j - 1];
                j--;
            }
            sortedActors[j] = a;
        }
    }

    public static Actor registerActor(Actor a) {
        actors[actorCount++] = a;
        return a;
    }

    /** Adds a screen effect; it is drawn until its animation has run once. */
    public static void addEffect(Actor a) {
        // Effects beyond 64 are dropped without notice.
        if (effectCount < effects.length) {
            effects[effectCount++] = a;
        }
    }

    /** Takes an actor out of the registered actors or the effects. */
    public static void removeActor(Actor a) {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == a) {
                // Later entries shift down, keeping their order, and the freed last slot is
                // cleared.
                System.arraycopy(actors, i + 1, actors, i, --actorCount - i);
                actors[actorCount] = null;
                return;
            }
        }
        for (int i = 0; i < effectCount; i++) {
            if (effects[i] == a) {
                System.arraycopy(effects, i + 1, effects, i, --effectCount - i);
                effects[effectCount] = null;
                return;
            }
        }
    }

    /** Shows message `id` for `time` * 4 ticks. */
    public static void showMessage(int id, int time) {
        messageId = id;
        timedMessage = id;
        messageTimer = time * 4;
    }

    /**
     * Plays a short tone whose pitch comes from `id`; every caller passes 1 for `loops` and
     * `volume`, a step of 100 ms and of a third of the full volume. A device that cannot play is
     * left silent.
     */
    public static void playSound(int id, int loops, int volume) {
        try {
            // Note 60 is middle C, and each id step raises it two semitones; the duration is in ms
            // and the volume runs 0 to 100.
            Manager.playTone(60 + id * 2, 100 * loops, 33 * volume);
        } catch (Exception e) {
        }
    }

    /** Draws the race: the stage, the player, the effects, the bars and the flash. */
    public static void paint(Graphics g) {
        FrameSet.graphics = g;
        StageRenderer.bindGraphics(g);
        // The screen is 176x208: a 29-row top bar, 160 rows of road and a 19-row bottom bar from
        // row 189.
        g.setClip(0, 0, 176, 208);
        g.setColor(StageRenderer.lightColor);
        g.fillRect(0, 29, 176, 160);
        // An actor behind the player would be projected above the horizon, so it is not drawn.
        int drawn = 0;
        for (int i = 0; i < sortedCount; i++) {
            if (sortedActors[i].worldY >= player.worldY) {
                drawnActors[drawn++] = sortedActors[i];
            }
        }
        stage.renderFrame(drawnActors, drawn);
        player.drawRelativeTo(null);
        // The effects stay inside the road area that `renderFrame` left as the clip.
        for (int i = 0; i < effectCount; i++) {
            effects[i].draw();
        }
        g.setClip(0, 0, 176, 208);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        // The top bar is redrawn only when the score or message changes; `startRace` sets
        // `shownMessage` to -1 to force the first one.
        if (scoreDirty || shownMessage != messageId) {
            scoreDirty = false;
            shownMessage = messageId;
            g.setColor(0);
            g.fillRect(0, 0, 176, 29);
            g.setColor(0xFFFFFF);
            g.drawString("SCORE " + scoreTotal, 4, 2, Graphics.TOP | Graphics.LEFT);
            if (messageId != 0 && messageId < messages.length) {
                g.setColor(0xFFFF00);
                g.drawString(messages[messageId], 88, 15, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (redrawNeeded || shownFuel != Actor.fuel) {
            // While `flashTimer` runs, the bar stays dirty so it is redrawn every tick.
            redrawNeeded = flashTimer > 0;
            shownFuel = Actor.fuel;
            g.setColor(0);
            g.fillRect(0, 189, 176, 19);
            // While `flashTimer` counts down, the bar's contents blink every `flashDelay` ticks.
            if (flashTimer == 0 || (flashTimer / flashDelay & 1) == 0) {
                for (int i = 0; i < 5; i++) {
                    g.setColor(i < player.params[3] ? 0x00C0FF : 0x303030);
                    g.fillRect(4 + i * 12, 193, 9, 11);
                }
                g.setColor(0x404040);
                g.fillRect(72, 195, 100, 7);
                // Red below a quarter of `maxFuel`: 30 of 120 is 25 pixels wide and still green.
                g.setColor(Actor.fuel * 4 < Actor.maxFuel ? 0xFF2000 : 0x20E020);
                g.fillRect(72, 195, Math.max(0, Math.min(100, 100 * Actor.fuel / Actor.maxFuel)), 7);
            }
        }
        // The flash covers both bars, so both are marked for the next paint.
        if (screenFlash == 1) {
            screenFlash = 0;
            g.setColor(flashColor);
            g.fillRect(0, 0, 176, 208);
            scoreDirty = true;
            redrawNeeded = true;
        }
    }
}
