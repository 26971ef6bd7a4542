/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves. Only
 * drawPixels is here, for the two 16-bit formats the game uses: 444 (12-bit RGB, always opaque)
 * and 4444 (16-bit ARGB, whose alpha nibble is honoured when transparency is asked for). The
 * pixels are widened to 32-bit ARGB and drawn with MIDP 2.0 Graphics.drawRGB. The game passes no
 * manipulation, so none is applied.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // Other formats throw here, unlike the Nokia class, which also draws its other 16-bit
        // types.
        if (format != 444 && format != 4444) {
            throw new IllegalArgumentException("format " + format);
        }
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                // Each 4-bit channel n becomes the 8-bit value n * 17, so 0xF becomes 0xFF.
                int a = format == 444 ? 0xFF : ((p >> 12) & 0xF) * 17;
                argb[row * width + col] = (a << 24) | (((p >> 8) & 0xF) * 17 << 16)
                        | (((p >> 4) & 0xF) * 17 << 8) | ((p & 0xF) * 17);
            }
        }
        graphics.drawRGB(argb, 0, width, x, y, width, height, transparency && format == 4444);
    }
}
