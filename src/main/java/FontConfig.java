import javax.microedition.lcdui.Font;

public interface FontConfig {
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Runs loadFont once when the interface is initialized.
     */
    boolean loaded = Loader.loadFont();

    /**
     * CLDC has no static interface methods, and the emulator's class rewriting breaks calls to
     * them, so loadFont lives in a nested class.
     */
    final class Loader {
        static boolean loadFont() {
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            return true;
        }
    }
}
