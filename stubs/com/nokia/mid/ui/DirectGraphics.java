// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package
// registry serves: the called members only, drawing on the MIDP 2.0 Graphics it wraps.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    Graphics graphics;

    DirectGraphics(Graphics g) {
        graphics = g;
    }

    // draws 4444 ARGB pixels, flipped as the manipulation asks
    public void drawPixels(short pixels[], boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        int rgb[] = new int[width * height];
        for(int row = 0; row < height; row++) {
            int srcRow = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
            for(int col = 0; col < width; col++) {
                int srcCol = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                int p = pixels[offset + srcRow * scanlength + srcCol];
                // widen each 4-bit channel to 8 bits
                int argb = (p & 0xf000) << 12 | (p & 0xf00) << 8 | (p & 0xf0) << 4 | p & 0xf;
                rgb[row * width + col] = argb | argb << 4;
            }

        }

        // only the part inside the clip, as the phone draws
        int left = Math.max(x, graphics.getClipX());
        int top = Math.max(y, graphics.getClipY());
        int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
        if(left < right && top < bottom)
            graphics.drawRGB(rgb, (top - y) * width + left - x, width, left, top, right - left, bottom - top, transparency);
    }
}
