// Stand-in for the Nokia UI API's DirectGraphics interface, which no package registry serves;
// MidpDirectGraphics implements it on MIDP Graphics. Only the members the game calls are here.
package com.nokia.mid.ui;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int TYPE_USHORT_4444_ARGB = 4444;

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);

    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);

    void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
