/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: written on MIDP 2.0
 * for this game's calls. A mutable MIDP image is always opaque, so createImage fills it with the
 * colour and drops its alpha.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static Image createImage(int width, int height, int argbColor) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argbColor & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                int transform = Sprite.TRANS_NONE;
                // Only single values are mapped: Nokia's DirectGraphics accepts a flip ORed with a
                // rotation, but such a combination draws untransformed in this stub.
                switch (manipulation) {
                case 90:
                    transform = Sprite.TRANS_ROT270;
                    break;
                case 180:
                    transform = Sprite.TRANS_ROT180;
                    break;
                case 270:
                    transform = Sprite.TRANS_ROT90;
                    break;
                case FLIP_HORIZONTAL:
                    transform = Sprite.TRANS_MIRROR;
                    break;
                case FLIP_VERTICAL:
                    transform = Sprite.TRANS_MIRROR_ROT180;
                    break;
                }
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }

            /** Fills the polygon row by row (even-odd rule), blending the colour by its alpha. */
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
                    int argbColor) {
                int top = Integer.MAX_VALUE;
                int bottom = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    top = Math.min(top, yPoints[yOffset + i]);
                    bottom = Math.max(bottom, yPoints[yOffset + i]);
                }
                int[] crossings = new int[nPoints];
                for (int y = top; y < bottom; y++) {
                    int count = 0;
                    for (int i = 0; i < nPoints; i++) {
                        int j = (i + 1) % nPoints;
                        int x1 = xPoints[xOffset + i], y1 = yPoints[yOffset + i];
                        int x2 = xPoints[xOffset + j], y2 = yPoints[yOffset + j];
                        // An edge counts for the rows it spans, top end included, bottom end not.
                        if ((y1 <= y && y < y2) || (y2 <= y && y < y1)) {
                            crossings[count++] = x1 + (y - y1) * (x2 - x1) / (y2 - y1);
                        }
                    }
                    sort(crossings, count);
                    for (int i = 0; i + 1 < count; i += 2) {
                        int width = crossings[i + 1] - crossings[i];
                        if (width > 0) {
                            int[] row = new int[width];
                            for (int k = 0; k < width; k++) {
                                row[k] = argbColor;
                            }
                            g.drawRGB(row, 0, width, crossings[i], y, width, 1, true);
                        }
                    }
                }
            }
        };
    }

    private static void sort(int[] values, int count) {
        for (int i = 1; i < count; i++) {
            int value = values[i];
            int j = i - 1;
            while (j >= 0 && values[j] > value) {
                values[j + 1] = values[j];
                j--;
            }
            values[j + 1] = value;
        }
    }
}
