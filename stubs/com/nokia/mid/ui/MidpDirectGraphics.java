// Part of the stand-in for the Nokia UI API (no package registry serves it): the DirectGraphics
// that DirectUtils hands out. It draws for real on MIDP Graphics, turning the 16-bit 444 and 4444
// pixels into ARGB images and alpha-blending the polygon fills over what is already drawn.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MidpDirectGraphics implements DirectGraphics {

    private final Graphics g;

    MidpDirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        if (width <= 0 || height <= 0) {
            return;
        }
        boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
        boolean alpha = transparency && format == TYPE_USHORT_4444_ARGB;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            int target = (flipY ? height - 1 - row : row) * width;
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int a = alpha ? (p >> 12) & 15 : 15;
                // Each 4-bit channel n becomes the 8-bit n * 0x11.
                argb[target + (flipX ? width - 1 - col : col)] = (a * 0x11) << 24
                        | ((p >> 8) & 15) * 0x110000 | ((p >> 4) & 15) * 0x1100 | (p & 15) * 0x11;
            }
        }
        g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            left = Math.min(left, xPoints[xOffset + i]);
            right = Math.max(right, xPoints[xOffset + i]);
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        int width = right - left + 1, height = bottom - top + 1;
        if (nPoints < 3 || width <= 0 || height <= 0) {
            return;
        }
        // Even-odd scanline fill through the pixel centres, into a transparent ARGB box.
        int[] argb = new int[width * height];
        double[] crossings = new double[nPoints];
        for (int row = 0; row < height; row++) {
            double sy = top + row + 0.5;
            int count = 0;
            for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                double y1 = yPoints[yOffset + i], y2 = yPoints[yOffset + j];
                if ((y1 <= sy) != (y2 <= sy)) {
                    double x1 = xPoints[xOffset + i], x2 = xPoints[xOffset + j];
                    crossings[count++] = x1 + (sy - y1) * (x2 - x1) / (y2 - y1);
                }
            }
            java.util.Arrays.sort(crossings, 0, count);
            for (int k = 0; k + 1 < count; k += 2) {
                for (int col = 0; col < width; col++) {
                    double sx = left + col + 0.5;
                    if (sx >= crossings[k] && sx <= crossings[k + 1]) {
                        argb[row * width + col] = argbColor;
                    }
                }
            }
        }
        g.drawImage(Image.createRGBImage(argb, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        fillPolygon(new int[] {x1, x2, x3}, 0, new int[] {y1, y2, y3}, 0, 3, argbColor);
    }

    public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        // MIDP lines are opaque; the Graphics colour is put back as DirectGraphics leaves it alone.
        int color = g.getColor();
        g.setColor(argbColor & 0xffffff);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x3, y3);
        g.drawLine(x3, y3, x1, y1);
        g.setColor(color);
    }
}
