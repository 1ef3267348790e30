/*
 * Holds the sprite and animation tables and the static helpers that draw them onto a MIDP
 * Graphics, using Nokia DirectGraphics for rotations and flips. drawAnimFrame takes a group index,
 * a sequence index and a tick counter, and picks the current frame from frameDurations. It reads
 * that frame's (sprite, dx, dy) triples from GameCanvas.animFrames and resolves each sprite
 * through spriteRects into an image, a source rectangle and a transform code. drawSpritePart then
 * draws each part by clipping the target area and shifting the image under it. No tick state is
 * kept here: the caller passes the counter in and must store the returned value. Each
 * drawSpritePart call ends by setting the clip to a fixed 128 by 128 area at the origin.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 序列帧动画数据及绘制方法
 */
public final class SpriteData implements FontConfig{

/**
 * 根据图片名获得图片对象
 */
public static Image loadImage(String name) {
    // Stays null when the resource is missing or cannot be decoded, because every exception is
    // swallowed, so callers must check for null.
    Image src = null;
    try {
        // For example, name "hero" becomes "/res/hero.png", a path from the jar root.
        String path = "/res/" + name + ".png";
        src = Image.createImage(path);
    } catch (Exception err) {
    }
    return src;
}
/**
 * 绘制图片的一部分，支持旋转与镜像
 * 使用DirectGraphics类
 */
public static void drawSpritePart(Graphics g, Image src, int sx, int sy,
                                  int sw, int sh, int dx, int dy, int anchor,
                                  int trans) {
    // Transform codes: 0 draws as is, 1 to 3 rotate by 90, 180 and 270 degrees, 4 flips
    // horizontally and 5 flips vertically. Any other value draws nothing, but the clip is still
    // reset afterwards.
    if (trans == 0) {
        // The clip keeps only the destination rectangle visible, and the whole image is offset so
        // that (sx, sy) lands on (dx, dy). For example, sx 32 and dx 10 draw the image at x -22.
        g.setClip(dx, dy, sw, sh);
        g.drawImage(src, dx - sx, dy - sy, anchor);
    } else if (trans > 0 && trans < 6) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        switch (trans) {
        case 1:
            // A quarter turn swaps the part's width and height, so the clip is sh wide and sw
            // tall.
            g.setClip(dx, dy, sh, sw);
            // After this rotation the part's distance from the image's right edge becomes its
            // vertical offset. For example, image width 64, sx 16 and sw 16 give dy - 32.
            dg.drawImage(src, dx - sy, dy - (src.getWidth() - sx - sw), anchor,
                         90);
            break;
        case 2:
            g.setClip(dx, dy, sw, sh);
            // After a half turn the part is measured from the bottom-right corner: width minus (sx
            // + sw) across and height minus (sy + sh) down.
            dg.drawImage(src, dx - (src.getWidth() - sx - sw),
                         dy - (src.getHeight() - sy - sh), anchor,
                         180);
            break;
        case 3:
            g.setClip(dx, dy, sh, sw);
            // A three-quarter turn swaps the axes the other way: the distance from the bottom edge
            // sets x and sx sets y, with the clip again sh by sw.
            dg.drawImage(src, dx - (src.getHeight() - sy - sh), dy - sx, anchor,
                         270);
            break;
        case 4:
            g.setClip(dx, dy, sw, sh);
            // A horizontal flip mirrors only the x offset and leaves sy unchanged.
            dg.drawImage(src, dx - (src.getWidth() - sx - sw), dy - sy, anchor,
                         DirectGraphics.FLIP_HORIZONTAL);
            break;
        case 5:
            g.setClip(dx, dy, sw, sh);
            // A vertical flip mirrors only the y offset and leaves sx unchanged.
            dg.drawImage(src, dx - sx, dy - (src.getHeight() - sy - sh), anchor,
                         DirectGraphics.FLIP_VERTICAL);
            break;
        }
    }
    // 恢复裁剪区域
    g.setClip(0, 0, 128, 128);
}
public static void fillRectPolygon(int x, int y, int w, int h, Graphics g, int color) {
    // The corners go clockwise from the top-left: (x,y), (x+w,y), (x+w,y+h), (x,y+h).
    int xPoints[] = {
            x, x + w, x + w, x};
    int yPoints[] = {
            y, y, y + h, y + h};
    // The color goes straight to DirectGraphics.fillPolygon, which reads it as ARGB, so the top
    // byte sets the alpha.
    DirectUtils.getDirectGraphics(g).fillPolygon(xPoints, 0, yPoints, 0, 4, color);
}
/**
 * 判断点是否处于矩形区域内
 */
public static boolean isInsideRect(int pointX, int pointY, int x0, int y0,
                                   int x1, int y1) {
    // Both bounds are inclusive, and each pair of corners may come in either order. For example,
    // point x 5 with x0 10 and x1 0 takes the swapped branch and passes, because 5 is neither
    // above 10 nor below 0.
    if (x0 > x1) {
        if (pointX > x0 || pointX < x1) {
            return false;
        }
    } else if (pointX < x0 || pointX > x1) {
        return false;
    }
    if (y0 > y1) {
        if (pointY > y0 || pointY < y1) {
            return false;
        }
    } else if (pointY < y0 || pointY > y1) {
        return false;
    }
    return true;
}
public static int getFrameIndex(int gIndex, int sIndex, int fIndex,
                                int drawCounter) {
    // The sum fIndex + drawCounter is used directly as the column, with no range check. For
    // example, (0, 4, 1, 1) reads row {16, 17, 19, 18} at column 2 and gives 19.
    return frameIndices[gIndex][sIndex][fIndex + drawCounter];
}
/**
 * 绘制帧的方法，gIndex-参照数组第一行，组的索引
 * sIndex-参照数组第二行，行为索引
 * x,y座标
 * drawCounter绘制帧计数
 */
public static int drawAnimFrame(Graphics g, int gIndex, int sIndex, int x, int y,
                                int drawCounter) {
    // counter holds the start tick of frame f and ends as the sequence's total length in ticks.
    int counter = 0, frameIndex = 0;
    for (int f = 0; f < frameDurations[gIndex][sIndex].length; f++) {
        // Keeps the last frame whose start tick is not after drawCounter. With durations
        // {1,1,2,1,...}, the start ticks are 0, 1, 2 and 4, so drawCounter 3 selects frame 2.
        if (drawCounter >= counter) {
            frameIndex = f;
        }
        counter += frameDurations[gIndex][sIndex][f];
    }
    /***********动画帧分割计算部分*********/
    if (drawCounter >= counter - 1) {
        drawCounter = 0;
    } else {
        drawCounter++;
    }
    // Each frame is a flat list of triples: sprite index, x offset and y offset.
    int objNr = GameCanvas.animFrames[gIndex][sIndex][frameIndex].length / 3;
    if (objNr == 0) {
        objNr = 1;
    }
    for (int obj = 0; obj < objNr; obj++) {
        //索引号
        short currentspriteIndex = GameCanvas.animFrames[gIndex][sIndex][frameIndex][obj *
                3];
        short dx = GameCanvas.animFrames[gIndex][sIndex][frameIndex][obj * 3 + 1];
        short dy = GameCanvas.animFrames[gIndex][sIndex][frameIndex][obj * 3 + 2];
        short ftag = 0;
        // A two-entry spriteRects row is an alias {base index, transform}, resolved once. Six
        // entries carry their own transform in the last slot, and five entries mean no transform.
        if (spriteRects[currentspriteIndex].length == 2) {
            ftag = spriteRects[currentspriteIndex][1];
            currentspriteIndex = spriteRects[currentspriteIndex][0];
        } else if (spriteRects[currentspriteIndex].length == 6) {
            ftag = spriteRects[currentspriteIndex][5];
        }
        // Here the resolved index selects a whole tile image, while the centering still uses width
        // and height from that index's spriteRects row.
        if (gIndex != 0) { //单个图片
            drawSpritePart(g, GameCanvas.tileImages[currentspriteIndex],
                           0, 0,
                           GameCanvas.tileImages[currentspriteIndex].getWidth(),
                           GameCanvas.tileImages[currentspriteIndex].getHeight(),
                           x + dx - spriteRects[currentspriteIndex][3] / 2,
                           y + dy - spriteRects[currentspriteIndex][4] / 2,
                           0, ftag);
        } else {
            // Slot 0 picks the sheet and slots 1 to 4 give the source x, y, width and height. The
            // part is centered on (x+dx, y+dy): x 50, dx 2 and width 16 give a left edge of 44.
            drawSpritePart(g, GameCanvas.sheetImages[spriteRects[currentspriteIndex][0]],
                           spriteRects[currentspriteIndex][1],
                           spriteRects[currentspriteIndex][2],
                           spriteRects[currentspriteIndex][3],
                           spriteRects[currentspriteIndex][4],
                           x + dx - spriteRects[currentspriteIndex][3] / 2,
                           y + dy - spriteRects[currentspriteIndex][4] / 2,
                           0, ftag); //缺省按左上角绘制
        }
    }
    // The caller must store this value and pass it back on the next call to advance the animation.
    return drawCounter;
}
/**
 * Ascending, with 20 values marking 19 spans, matching the 19 entries of imageIds.
 */
public static long[] imageOffsets = {
0, 2102, 3829, 4721, 5515, 6159, 6766, 7331, 7882, 8428, 8973, 9466, 9940, 10377, 10806, 11223, 11619, 11851, 12082, 12265
                                             };
/**
 * Four rows of five bytes. Per the spawnTable note, the first byte of a mob entry selects one of
 * these rows, 0 to 3.
 */
public static byte[][] spriteMeta = {

			{1, 50, 50, 16, 16},{1, 50, 50, 16, 16},{0, 50, 50, 16, 32},{0, 50, 50, 16, 32}
			};

/**
 * Holds each value from 0 to 18 exactly once, so it is a permutation over the 19 offset spans.
 */
public static byte[] imageIds = {

			18, 1, 2, 7, 4, 3, 5, 6, 0, 10, 8, 9, 15, 14, 17, 11, 12, 13, 16
			};

/**
 * Indexed by sprite number. For example, entry 4 is {3, 4}: an alias to entry 3 {5, 32, 0, 16,
 * 16}, meaning sheet 5 at (32, 0), 16 by 16, flipped horizontally.
 */
public static short[][] spriteRects ={{3, 32, 32, 16, 16},{3, 0, 0, 16, 16},{6, 48, 17, 16, 16},{5, 32, 0, 16, 16},{3, 4},{5, 32, 16, 16, 16},{3, 0, 16, 16, 16},{4, 0, 16, 16, 16},{4, 32, 0, 16, 16},{251, 4},{251, 5},{251, 1},{3, 16, 0, 16, 16, 5},{251, 3},{4, 32, 48, 16, 16},{18, 117, 43, 17, 7},{18, 52, 0, 15, 27},{16, 4},{18, 117, 43, 17, 8, 4},{26, 1},{18, 33, 0, 19, 28},{18, 0, 0, 16, 28},{26, 3},{18, 67, 0, 18, 27},{18, 85, 0, 20, 27},{23, 4},{18, 114, 32, 17, 9},{24, 4},{26, 5},{18, 126, 0, 17, 25},{18, 24, 22, 6, 6},{15, 3},{29, 4},{18, 136, 25, 6, 7, 4},{18, 16, 0, 15, 23},{21, 4},{34, 4},{18, 16, 24, 17, 4, 4},{18, 117, 43, 17, 8, 1},{18, 35, 28, 15, 28},{18, 0, 28, 18, 25},{8, 0, 66, 34, 31},{8, 0, 26, 36, 40, 4},{39, 4},{41, 4},{40, 4},{8, 0, 0, 47, 26, 2},{26, 2},{18, 105, 0, 21, 30},{20, 4},{18, 136, 25, 6, 7, 5},{26, 4},{48, 4},{18, 126, 0, 17, 32, 4},{8, 0, 0, 49, 17, 3},{8, 1, 26, 23, 40, 5},{18, 100, 29, 14, 27},{18, 18, 28, 17, 26},{8, 23, 57, 14, 9},{8, 0, 26, 23, 40},{56, 4},{18, 18, 29, 17, 26, 4},{58, 4},{65, 4},{18, 16, 0, 17, 28},{8, 0, 26, 20, 40},{15, 5},{18, 50, 27, 17, 29},{67, 4},{18, 68, 27, 16, 30},{18, 85, 27, 15, 29},{16, 2, 19, 12, 8},{16, 2, 19, 18, 8, 4},{16, 1, 15, 7, 4},{16, 2, 15, 7, 4, 4},{16, 0, 5, 14, 9},{75, 4},{16, 0, -3, 9, 9},{16, 0, -3, 8, 9, 4},{16, 2, 20, 8, 7},{79, 4},{16, 2, 16, 3, 3},{16, 2, 16, 2, 3, 4},{81, 3},{81, 2},{81, 1},{70, 4},{13, 0, 0, 12, 29},{87, 4},{90, 4},{14, 0, 0, 15, 32},{92, 4},{14, 15, 0, 19, 32},{17, 16, 0, 15, 32},{93, 4},{17, 8, 0, 8, 32},{95, 4},{17, 0, 0, 8, 32},{97, 4},{15, 19, 0, 19, 32},{99, 4},{15, 0, 0, 19, 32},{12, 0, 0, 10, 20},{12, 10, 0, 10, 20},{12, 20, 0, 10, 20},{6, 0, 0, 16, 16},{11, 0, 0, 21, 24},{11, 0, 46, 10, 8},{11, 0, 24, 22, 21},{106, 4},{107, 4},{108, 4},{11, 3, 0, 16, 13},{11, 0, 17, 12, 7},{11, 12, 16, 9, 8},{11, 4, 0, 13, 12},{11, 0, 19, 9, 5},{11, 12, 18, 11, 6},{10, 3, 25, 29, 25},{10, 0, 0, 32, 25},{118, 4},{119, 4},{126, 4},{10, 17, 4, 10, 7},{10, 21, 25, 7, 14},{10, 21, 25, 11, 9, 2},{10, 17, 0, 11, 11},{10, 17, 0, 12, 12},{127, 3},{127, 1},{10, 17, 1, 6, 11},{10, 17, 6, 11, 6},{7, 67, 0, 20, 20},{7, 107, 0, 16, 14},{7, 126, -1, 10, 21},{7, 137, 12, 5, 5},{132, 4},{133, 4},{152, 4},{135, 4},{7, 46, 0, 21, 20},{7, 0, 0, 22, 20},{7, 1, 7, 5, 5},{140, 4},{7, 46, 7, 6, 5, 4},{141, 4},{7, 0, 7, 7, 5, 4},{7, 97, 17, 29, 4},{7, 87, 0, 20, 17},{147, 4},{148, 4},{7, 22, 0, 24, 18},{7, 126, 0, 10, 20},{151, 4},{7, 72, 0, 15, 17},{7, 67, 8, 5, 5},{7, 72, 0, 11, 8},{7, 83, 6, 3, 6},{7, 76, 9, 9, 6},{7, 74, 9, 5, 8},{7, 107, 0, 16, 7},{7, 72, 0, 11, 7},{134, 4},{154, 4},{155, 4},{156, 4},{157, 4},{158, 4},{159, 4},{160, 4},{161, 4},{9, 1, 34, 34, 36},{9, 1, 0, 37, 34},{171, 4},{172, 4},{9, 1, 34, 12, 27},{9, 13, 34, 12, 23},{9, 26, 46, 9, 13},{9, 13, 52, 11, 18},{9, 25, 55, 9, 12},{9, 13, 34, 12, 16},{9, 1, 49, 12, 11},{9, 1, 34, 12, 15},{9, 13, 61, 11, 9},{175, 4},{176, 4},{177, 4},{178, 4},{179, 4},{180, 4},{181, 4},{182, 4},{183, 4},{1, 0, 0, 16, 16},{195, 4},{1, 48, 32, 16, 16},{197, 4},{1, 64, 32, 16, 16},{1, 48, 48, 16, 16},{198, 4},{1, 32, 48, 16, 16},{1, 64, 64, 17, 16},{2, 48, 14, 16, 16},{2, 48, 32, 16, 16},{4, 16, 32, 16, 16},{2, 16, 0, 16, 16},{205, 4},{2, 16, 16, 16, 16},{2, 16, 32, 16, 16},{208, 4},{5, 0, 0, 16, 32},{6, 32, 17, 16, 16},{15, 1},{8, 0, 0, 47, 26, 3},{0, 0, 16, 16, 16},{0, 32, 16, 16, 16},{215, 4},{0, 16, 0, 16, 16},{217, 4},{0, 0, 0, 16, 16},{219, 4},{0, 32, 0, 16, 16},{221, 4},{0, 31, 32, 17, 16},{226, 4},{0, 16, 16, 16, 16},{0, 0, 32, 16, 16},{0, 16, 32, 16, 16},{227, 4},{5, 16, 0, 16, 32},{0, 32, 32, 16, 16},{232, 4},{1, 32, 16, 16, 16},{1, 16, 64, 16, 16},{233, 4},{1, 16, 0, 16, 16, 1},{1, 0, 64, 16, 16},{1, 0, 48, 16, 16},{1, 16, 48, 16, 16},{238, 4},{237, 4},{236, 4},{233, 5},{233, 2},{1, 32, 64, 16, 16, 3},{1, 32, 64, 16, 16, 1},{195, 1},{195, 2},{197, 2},{2, 0, 16, 16, 16},{1, 64, 64, 16, 16},{4, 0, 0, 16, 16}};

/**
 * There is one duration list per sequence of each group. Its length must match the frame count of
 * the same sequence in GameCanvas.animFrames, and its sum is the loop length drawAnimFrame
 * uses.
 */
public static byte[][][] frameDurations = {
	{{1}, {1}, {1}, {1}, {1,1,1,1}, {1,1,1,1}, {1,1,1,1}, {1,1,1,1}, {1,1,2,1,1,2,1,2,2}, {1,1,2,1,1,2,1,2,2}, {1,1,2,1,1,2,1,2}, {1,1,2,1,1,2,1,2}, {1,1,1,1}, {1,1,1,1}, {1,1,1,1}, {1,1,1,1}, {1,1,1,1}, {1,1,1,1}, {1,1,1,1}, {1,1,1,1}, {1,1,1,1,1,1}},
	{{1}},
	{{1}, {1}},
	{{1}, {1}},
	{{1}, {1}, {1}, {1}},
	{{1}, {1}, {1}},
	{{2,2,2}},
	{{1}},
	{{2, 2}, {2, 2}, {2, 2}, {2, 2}, {1,1,1}},
	{{2, 2}, {2, 2}, {2, 2}, {2, 2}, {1,1,1,1}, {1,1,1,1}},
	{{1}, {1}, {1,1,1,1}, {1,1,1,1}, {1,2}, {1,2}, {1,1,1,1}, {1,1,1,1}, {1,1,1,1,1}, {1,1,1,1,1}},
	{{2, 2}, {2, 2}, {2, 2}, {2, 2}, {1,1,1}, {1,1,1}},

};

/**
 * Read by getFrameIndex, grouped by group and then sequence. For example, group 5 row {0, 1, 2, 0}
 * returns to frame 0 at its last column.
 */
public static byte[][][] frameIndices = {
	{{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11}, {12, 13, 14, 15}, {16, 17, 19, 18}, {20, 20, 20, 20}},
	{{0}},
	{{0, 1}},
	{{0, 1}},
	{{0, 1, 2, 3}},
	{{0, 1, 2, 0}},
	{{0}},
	{{0}},
	{{0, 1, 0, 1}, {0, 1, 0, 1}, {0, 1, 0, 1}, {2, 3, 2, 3}, {4, 4, 4, 4}},
	{{0, 1, 1, 0}, {0, 1, 1, 0}, {0, 1, 1, 0}, {2, 3, 2, 3}, {4, 5, 4, 5}},
	{{0, 1, 0, 1}, {2, 3, 2, 3}, {4, 5, 4, 5}, {6, 7, 6, 7}, {8, 9, 8, 9}},
	{{0, 1, 0, 1}, {0, 1, 0, 1}, {0, 1, 0, 1}, {2, 3, 2, 3}, {4, 5, 4, 5}},

};

/**
 * Each inner list holds either one byte or four bytes, the same two shapes that spawnTable uses.
 */
public static byte[][][] frameAnchors = {
		{{0}, {0}, {0}}, {{0}, {0}, {0}, {0}, {0}}, {{0, 10, 0, 0}, {0, 10, 0, 0}, {0, 10, 0, 0}, {0, 10, 0, 0}, {0, 10, 0, 0}, {0, 10, 0, 0}, {0, 10, 0, 0}, {0, 10, 0, 0}, {0, 10, 0, 0}}, {{0}, {0}}, {{1, 10, 0, 0}, {0}, {0}, {1, 10, 0, 0}, {1, 10, 0, 0}, {1, 10, 0, 0}, {0}, {1, 10, 0, 0}, {1, 10, 0, 0}, {1, 10, 0, 0}, {0}, {1, 10, 0, 0}, {1, 10, 0, 0}}, {{0}, {0}, {0}, {0}, {2, 11, 0, 0}, {0}, {2, 11, 0, 0}}, {{0}, {1, 10, 0, 0}, {0}, {1, 10, 0, 0}, {2, 11, 0, 0}, {2, 11, 0, 0}, {0}, {0}, {2, 11, 0, 0}, {2, 11, 0, 0}, {2, 11, 0, 0}, {2, 11, 0, 0}, {2, 11, 0, 0}, {2, 11, 0, 0}, {0}, {0}}, {{0}, {0}, {2, 11, 0, 0}, {2, 11, 0, 0}, {0}, {0}, {1, 10, 0, 0}, {1, 10, 0, 0}, {2, 11, 0, 0}, {1, 10, 0, 0}, {0}, {1, 10, 0, 0}, {0}, {1, 10, 0, 0}, {1, 10, 0, 0}}, {{3, 10, 0, 0}, {0}, {2, 11, 0, 0}}
};
/**
 * Has two entries, the same count as the rows of itemInfo.
 */
public static byte[] potionCounts = {3,1};
/**
 * Per map, indexed by -4 - object id: a one-byte entry spawns a prop or npc, and a four-byte entry
 * {spriteMeta row, level, AI state, direction} spawns a mob.
 */
public static byte[][][] spawnTable = {
    {{0}, {0}, {0}, {0}, {0}},
    {{0}, {0}, {2, 10, 0, 0}, {3, 11, 0, 1}},
    {{0}, {0, 12, 0, 0}, {0}},
    {{0}, {3, 12, 0, 0}},
    {{0}, {1, 13, 0, 0}, {2, 12, 0, 1}},
    {{0}, {0}, {1, 13, 0, 0}, {2, 13, 0, 2}},
    {{0, 14, 0, 0}, {3, 14, 0, 1}, {0}},
    {{1, 15, 0, 0}, {2, 15, 0, 1}, {0}},
    {{0, 16, 0, 0}, {2, 15, 0, 1}},
};
/**
 * 物品名称与说明
 */
public static String[][] itemInfo ={
	{"小血药水", "生命加20",},
	{"大血药水", "生命加40",},
};
}
