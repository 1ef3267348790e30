/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: only the members
 * this game calls. Rotations are in degrees counter-clockwise (90, 180, 270).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 1;
    int FLIP_VERTICAL = 2;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);

    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
