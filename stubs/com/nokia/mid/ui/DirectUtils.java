/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves. It holds only the
 * member that the game calls and hands drawing on to MIDP 2.0 Graphics through DirectGraphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
