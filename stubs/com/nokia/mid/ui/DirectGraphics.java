// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// images drawn flipped and rotated through MIDP 2.0 drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    // Nokia turns counter-clockwise, MIDP 2.0 drawRegion clockwise
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        // A FLIP_VERTICAL bit (0x4000) is ignored in this stub, whereas Nokia's DirectGraphics
        // mirrors the image vertically for it.
        int rotation = manipulation & 0x1FF;
        boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
        int transform;
        if (rotation == ROTATE_90) {
            transform = flip ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
        } else if (rotation == ROTATE_180) {
            transform = flip ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
        } else if (rotation == ROTATE_270) {
            transform = flip ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
        } else {
            transform = flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
