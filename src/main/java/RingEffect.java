/*
 * Draws a world effect: hidden in state 4; otherwise its sprite animation plays, and type 6 also
 * shows two white rings that grow from its position. The frame counter attrs[7] always advances,
 * ignoring Mob.framesFrozen.
 */
import javax.microedition.lcdui.Graphics;

public final class RingEffect
implements FontConfig {

    public int[] attrs;
    public int[] stats;
    public int radius1;
    public int radius2;

    public RingEffect() {
        this.radius1 = 0;
        // Starting 20 behind radius1 keeps the two rings staggered as they grow.
        this.radius2 = -20;
    }

    public final void setAttrs(int[] attrs) {
        this.attrs = new int[attrs.length];
        System.arraycopy(attrs, 0, this.attrs, 0, this.attrs.length);
    }

    public final void setStats(int[] stats) {
        this.stats = new int[stats.length];
        System.arraycopy(stats, 0, this.stats, 0, this.stats.length);
    }

    public final void draw(Graphics g, int x, int y) {
        if (this.attrs[5] == 4) {
            return;
        }
        if (this.attrs[0] == 6) {
            // Each draw widens both rings by 2, and a radius above 50 wraps to 0.
            this.radius1 = this.radius1 + 2;
            this.radius2 = this.radius2 + 2;
            if (this.radius1 > 50) {
                this.radius1 = 0;
            }
            if (this.radius2 > 50) {
                this.radius2 = 0;
            }
            g.setColor(16777215);
            // Each ring is centered 10 pixels above the anchor point.
            g.drawArc(x - this.radius1 / 2, y - this.radius1 / 2 - 10, this.radius1, this.radius1, 0, 360);
            g.drawArc(x - this.radius2 / 2, y - this.radius2 / 2 - 10, this.radius2, this.radius2, 0, 360);
        }
        int frame = SpriteData.getFrameIndex(this.attrs[0], 0, this.attrs[6], 0);
        this.attrs[7] = SpriteData.drawAnimFrame(g, this.attrs[0], frame, x, y, this.attrs[7]);
    }

    public final void setPosition(int x, int y) {
        this.attrs[1] = x;
        this.attrs[2] = y;
    }

    public final void setDirection(int direction) {
        this.attrs[6] = direction;
    }

}
