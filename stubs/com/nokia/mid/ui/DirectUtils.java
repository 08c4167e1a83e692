// Stand-in for Nokia's com.nokia.mid.ui.DirectUtils, which no registry serves: hands out a
// DirectGraphics that draws through the MIDP 2.0 Graphics it wraps.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }
}
