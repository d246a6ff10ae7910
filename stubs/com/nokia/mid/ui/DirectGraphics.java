// Stand-in for the Nokia UI API's DirectGraphics, on MIDP 2.0: ARGB-4444 pixels, images
// drawn flipped or rotated, and filled triangles in an ARGB colour.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_180 = 180;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** A vertical flip is a horizontal one turned by 180. */
    private static int transform(int manipulation) {
        boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
        int rot = (manipulation & 0x1ff) % 360;
        if ((manipulation & FLIP_VERTICAL) != 0) {
            mirror = !mirror;
            rot = (rot + 180) % 360;
        }
        // Turns of 90 and 270 fall to the default and draw unrotated here, while Nokia's rotates
        // them.
        switch (rot) {
            case 180: return mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            default: return mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col] & 0xffff;
                int a = transparency ? (p >> 12) * 0x11 : 0xff;
                argb[row * width + col] = a << 24 | ((p >> 8) & 15) * 0x110000 | ((p >> 4) & 15) * 0x1100 | (p & 15) * 0x11;
            }
        }
        // Through an image, not Graphics.drawRGB: MicroEmulator's drawRGB ignores the clip and the
        // alpha, and throws for pixels off the target, while Nokia's drawPixels clips.
        Image img = Image.createRGBImage(argb, width, height, transparency);
        drawImage(img, x, y, Graphics.TOP | Graphics.LEFT, manipulation);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int old = g.getColor();
        // The alpha is dropped, so unlike Nokia's, this fill is opaque.
        g.setColor(argbColor & 0xffffff);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(old);
    }
}
