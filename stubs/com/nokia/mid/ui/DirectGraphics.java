// Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics, which no registry serves: drawImage with
// flips and counter-clockwise rotations, done with MIDP 2.0 Graphics.drawRegion and the Sprite
// transforms.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_180 = 180;

    private static final int[] PLAIN = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
    private static final int[] MIRRORED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** The flip is applied first, then the rotation, which turns counter-clockwise. */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int clockwise = (360 - (manipulation & 0x1ff) % 360) % 360;
        // A vertical flip is a horizontal mirror turned by 180 degrees.
        if (flipV) {
            clockwise = (clockwise + 180) % 360;
        }
        int transform = (flipH != flipV ? MIRRORED : PLAIN)[clockwise / 90];
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
