import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the GameCanvas, which runs the game on its own thread.
 */
public final class Midlet extends MIDlet {

    /**
     * Sheet ids of each animation group. Group 0 (the hero) is loaded whole as the common images;
     * the others are cut into tileImages.
     */
    public static byte[][] imageGroups = {
        {8, 16, 18}, {13}, {14}, {14}, {17}, {15}, {12}, {6}, {11}, {10}, {7}, {9}
    };
    /**
     * Per group, the regions cut from each of its sheets; an alias comes after the region it
     * points to.
     */
    public static short[][][] tileGroups = {
        {{}, {}, {}},
        {{87, 88}},
        {{90, 89}},
        {{92, 91}},
        {{93, 94, 95, 96, 97, 98}},
        {{99, 100, 101}},
        {{102, 103, 104}},
        {{105}},
        {{106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117}},
        {{118, 119, 123, 124, 125, 126, 127, 130, 131, 120, 121, 122, 128, 129}},
        {{132, 133, 134, 135, 140, 141, 142, 144, 146, 147, 148, 151, 152, 154, 155, 156, 157, 158, 159, 160,
          161, 136, 137, 138, 139, 143, 145, 149, 150, 153, 162, 163, 164, 165, 166, 167, 168, 169, 170}},
        {{171, 172, 175, 176, 177, 178, 179, 180, 181, 182, 183, 173, 174, 184, 185, 186, 187, 188, 189, 190,
          191, 192}}
    };
    private static Midlet instance;
    private GameCanvas canvas;

    protected void startApp() {
        instance = this;
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void exitApp() {
        instance.notifyDestroyed();
    }
}
