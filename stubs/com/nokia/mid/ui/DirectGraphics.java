// Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectGraphics (no registry serves it).
// It draws for real on MicroEmulator's surface, through the AWT Graphics2D behind the MIDP
// Graphics: MicroEmulator's drawRGB throws on a blit that sticks out of the surface.
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class DirectGraphics {
    private final J2SEDisplayGraphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = (J2SEDisplayGraphics) graphics;
    }

    // pixels are ARGB4444 (format 4444) or RGB444 (format 444); manipulation is a
    // counter-clockwise rotation of 0, 90, 180 or 270 degrees, plus 16384 to flip vertically
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        // The mask drops bit 8192, so FLIP_HORIZONTAL has no effect in this stub, unlike the Nokia
        // UI API, which mirrors the pixels left to right; only the rotations and the 16384
        // vertical flip are applied.
        int rotation = manipulation & 0x1FFF;
        boolean sideways = rotation == 90 || rotation == 270;
        int w = sideways ? height : width;
        int h = sideways ? width : height;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int dy = 0; dy < h; dy++) {
            for (int dx = 0; dx < w; dx++) {
                int sx = dx;
                int sy = dy;
                switch (rotation) {
                case 90:
                    sx = width - 1 - dy;
                    sy = dx;
                    break;
                case 180:
                    sx = width - 1 - dx;
                    sy = height - 1 - dy;
                    break;
                case 270:
                    sx = dy;
                    sy = height - 1 - dx;
                    break;
                }
                if ((manipulation & 16384) != 0) {
                    sy = height - 1 - sy;
                }
                int p = pixels[offset + sy * scanlength + sx];
                int alpha = transparency && format == 4444 ? p >> 12 & 15 : 15;
                image.setRGB(dx, dy, (alpha << 24 | (p & 0xF00) << 8 | (p & 0xF0) << 4 | p & 0xF) * 17);
            }
        }
        graphics.getGraphics().drawImage(image, x, y, null);
    }

    // reads back what is on the surface, in the same pixel formats
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        BufferedImage surface = (BufferedImage) ((J2SEMutableImage) graphics.getImage()).getImage();
        AffineTransform transform = graphics.getGraphics().getTransform();
        x += (int) transform.getTranslateX();
        y += (int) transform.getTranslateY();
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int argb = surface.getRGB(x + column, y + row);
                pixels[offset + row * scanlength + column] = (short) ((format == 4444 ? argb >>> 28 << 12 : 0)
                        | (argb >> 20 & 0xF) << 8 | (argb >> 12 & 0xF) << 4 | argb >> 4 & 0xF);
            }
        }
    }

    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        drawPolygon(xPoints, xOffset, yPoints, yOffset, nPoints, argbColor, true);
    }

    public void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        drawPolygon(xPoints, xOffset, yPoints, yOffset, nPoints, argbColor, false);
    }

    private void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor, boolean fill) {
        int[] xs = new int[nPoints];
        int[] ys = new int[nPoints];
        System.arraycopy(xPoints, xOffset, xs, 0, nPoints);
        System.arraycopy(yPoints, yOffset, ys, 0, nPoints);
        Graphics2D g = graphics.getGraphics();
        Color color = g.getColor();
        g.setColor(new Color(argbColor, true));
        if (fill) {
            g.fillPolygon(xs, ys, nPoints);
        } else {
            g.drawPolygon(xs, ys, nPoints);
        }
        g.setColor(color);
    }
}
