import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite archive: palettes of 4444 ARGB colours, frames of palette indices, animations that
 * are runs of 5-byte records, and the drawing of one frame. All values are little-endian.
 */
public final class FrameSet {
    /** Where `drawFrame` draws; the screen sets it before each paint. */
    public static Graphics graphics;
    /** The pixels that `decode` made last, as 4444 ARGB. */
    public static short[] decodedPixels;
    /** Width and height of the frame `selectFrame` chose last. */
    public static int selectedWidth;
    public static int selectedHeight;
    /** The tick at which `resetTo` was called last. */
    public static int baseTicks;

    public int flagBits;
    public int defaultWidth;
    public int defaultHeight;
    public short[][] palettes;
    public byte[] frameWidths;
    public byte[] frameHeights;
    /** Offset of each frame's palette indices in `pixels`. */
    public int[] frameOffsets;
    /** First record and record count of each animation. */
    public int[] animFirstRecord;
    public byte[] animLengths;
    public byte[] records;
    private byte[] pixels;
    /** The palette that `decode` decodes with and `drawFrame` draws with. */
    private short[] palette;

    public void load(InputStream in) throws IOException {
        flagBits = Game.readLE(in, 4);
        defaultWidth = in.read() & 0xFF;
        defaultHeight = in.read() & 0xFF;
        // Java evaluates the dimensions left to right, so the first byte is the palette count and
        // the second the colours per palette.
        palettes = new short[in.read() & 0xFF][in.read() & 0xFF];
        for (int p = 0; p < palettes.length; p++) {
            for (int c = 0; c < palettes[p].length; c++) {
                palettes[p][c] = (short) Game.readLE(in, 2);
            }
        }
        int count = Game.readLE(in, 2);
        frameWidths = new byte[count];
        frameHeights = new byte[count];
        frameOffsets = new int[count];
        int size = 0;
        for (int f = 0; f < count; f++) {
            frameWidths[f] = (byte) in.read();
            frameHeights[f] = (byte) in.read();
            frameOffsets[f] = size;
            // Frames are stored back to back, so each offset is the sum of the sizes before it: a
            // 2x2 and a 3x1 frame get offsets 0 and 4, and `size` ends at 7.
            size += (frameWidths[f] & 0xFF) * (frameHeights[f] & 0xFF);
        }
        pixels = new byte[size];
        readFully(in, pixels);
        count = in.read() & 0xFF;
        animFirstRecord = new int[count];
        animLengths = new byte[count];
        for (int a = 0; a < count; a++) {
            animFirstRecord[a] = Game.readLE(in, 2);
            animLengths[a] = (byte) in.read();
        }
        // The count is of 5-byte records, so a count of 3 reads 15 bytes.
        records = new byte[Game.readLE(in, 2) * 5];
        readFully(in, records);
        // The archive needs at least one palette, since palette 0 is the initial one.
        palette = palettes[0];
    }

    public void selectFrame(int frame) {
        selectedWidth = frameWidths[frame] & 0xFF;
        selectedHeight = frameHeights[frame] & 0xFF;
    }

    /** Makes `colours` the palette that `decode` decodes with. */
    public void setPalette(short[] colours) {
        palette = colours;
    }

    /** Decodes the first `count` pixels of `frame` into `decodedPixels`. */
    public void decode(int frame, int count) {
        // The buffer is reused while it is big enough, so entries past `count` keep what an
        // earlier decode left there.
        if (decodedPixels == null || decodedPixels.length < count) {
            decodedPixels = new short[count];
        }
        for (int i = 0; i < count; i++) {
            decodedPixels[i] = palette[pixels[frameOffsets[frame] + i] & 0xFF];
        }
    }

    /** The 13-bit frame number of a record, as `Actor.refreshFrame` reads it. */
    public int recordFrame(int record) {
        // Byte 0 gives the low 8 bits and the low 5 bits of byte 1 the rest: bytes 0x34 and 0xE2
        // give 0x234.
        return (records[record * 5] & 0xFF) | ((records[record * 5 + 1] & 0x1F) << 8);
    }

    public int pickFrame(int anim, int n) {
        return recordFrame(animFirstRecord[anim] + n);
    }

    public void selectPalette(int index) {
        palette = palettes[index];
    }

    public void resetTo(int index) {
        selectPalette(index);
        baseTicks = Game.tickCount;
    }

    /**
     * Draws `frame` centred on x with its bottom edge on y, scaled by zoom / 256 (0 draws it at
     * its own size). Flag 0x40 mirrors it and 0x80 flips it. Only the part inside the clip is
     * decoded, so a very large zoom costs no more than the clip.
     */
    public void drawFrame(int frame, int x, int y, int flags, int zoom) {
        int w = frameWidths[frame] & 0xFF;
        int h = frameHeights[frame] & 0xFF;
        // A zoom under 256 / w rounds the size to 0: w 2 at zoom 100 gives dw 0, and the clip test
        // below returns before any division by dw or dh.
        int dw = zoom == 0 ? w : w * zoom >> 8;
        int dh = zoom == 0 ? h : h * zoom >> 8;
        // dw 4 on x 10 gives left 8, so columns 8 to 11 are covered.
        int left = x - (dw >> 1);
        int top = y - dh;
        int x0 = Math.max(left, graphics.getClipX());
        int y0 = Math.max(top, graphics.getClipY());
        int x1 = Math.min(left + dw, graphics.getClipX() + graphics.getClipWidth());
        int y1 = Math.min(top + dh, graphics.getClipY() + graphics.getClipHeight());
        if (x0 >= x1 || y0 >= y1) {
            return;
        }
        short[] out = new short[(x1 - x0) * (y1 - y0)];
        int i = 0;
        for (int row = y0; row < y1; row++) {
            // Each screen row maps down to a source row: dh 4 over h 2 maps offsets 0 to 3 to rows
            // 0, 0, 1, 1.
            int sy = (row - top) * h / dh;
            if ((flags & 0x80) != 0) {
                // The flip follows the scaling, so `sy` stays within 0 to h - 1.
                sy = h - 1 - sy;
            }
            for (int col = x0; col < x1; col++) {
                int sx = (col - left) * w / dw;
                if ((flags & 0x40) != 0) {
                    sx = w - 1 - sx;
                }
                out[i++] = palette[pixels[frameOffsets[frame] + sy * w + sx] & 0xFF];
            }
        }
        // Pixels with alpha 0 are left undrawn, and the scan length equals the clipped width.
        DirectUtils.getDirectGraphics(graphics).drawPixels(out, true, 0, x1 - x0, x0, y0,
                x1 - x0, y1 - y0, 0, 4444);
    }

    /**
     * One read may return fewer bytes than asked, so this loops until the array is full; -1 means
     * the stream ended first.
     */
    private static void readFully(InputStream in, byte[] into) throws IOException {
        for (int n = 0; n < into.length; ) {
            int got = in.read(into, n, into.length - n);
            if (got < 0) {
                throw new IOException("archive ends early");
            }
            n += got;
        }
    }
}
