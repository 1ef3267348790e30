import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real Midlet in MicroEmulator's Headless host (one per test JVM), sends key codes the
 * way the emulator's keyboard does and reads the game's own fields through the MIDlet's class loader.
 */
final class Game {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static MIDlet midlet;
    private static Object canvas;

    static synchronized MIDlet start() {
        if (midlet == null) {
            String rms = System.getProperty("game.rms", "memory");
            Thread host = new Thread(() -> Headless.main(new String[] {"--rms", rms, "Midlet"}));
            host.setDaemon(true);
            host.start();
            waitFor("the Midlet to start", 20000, () -> {
                MIDlet current = MIDletBridge.getCurrentMIDlet();
                if (current == null || !current.getClass().getName().equals("Midlet")) {
                    return false;
                }
                DisplayAccess display = MIDletBridge.getMIDletAccess(current).getDisplayAccess();
                return display != null && display.getCurrent() != null;
            });
            midlet = MIDletBridge.getCurrentMIDlet();
            canvas = display().getCurrent();
        }
        return midlet;
    }

    static Class<?> type(String name) {
        try {
            return Class.forName(name, true, start().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(start()).getDisplayAccess();
    }

    static Object canvas() {
        return canvas;
    }

    static void press(int key) {
        hold(key, 90);
    }

    /** Holds a key down for the given time, as a player keeping it pressed. */
    static void hold(int key, long millis) {
        DisplayAccess display = display();
        display.keyPressed(key);
        sleep(millis);
        display.keyReleased(key);
        sleep(60);
    }

    private static Field field(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of a game class, or a field of the canvas for GameCanvas's instance fields. */
    static Object get(String className, String name) {
        Field f = field(type(className), name);
        try {
            return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : canvas());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int num(String className, String name) {
        return ((Number) get(className, name)).intValue();
    }

    static void set(String className, String name, Object value) {
        Field f = field(type(className), name);
        try {
            f.set(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : canvas(), value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of a game object, such as a Tower's attrs. */
    static Object member(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of a game object (or class, for a static one) by name, private ones too. */
    static Object call(Object target, String name, Object... args) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (java.lang.reflect.Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    // a method handle: core reflection's generated accessors cannot live in the MIDlet's loader
                    java.lang.invoke.MethodHandle handle = java.lang.invoke.MethodHandles
                            .privateLookupIn(type, java.lang.invoke.MethodHandles.lookup()).unreflect(method);
                    if (!java.lang.reflect.Modifier.isStatic(method.getModifiers())) {
                        handle = handle.bindTo(target);
                    }
                    return handle.invokeWithArguments(args);
                } catch (Throwable e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static int at(Object array, int index) {
        return ((Number) Array.get(array, index)).intValue();
    }

    /** The hero's {x, y} in pixels. */
    static int[] hero() {
        Object attrs = member(get("GameCanvas", "hero"), "attrs");
        return new int[] {at(attrs, 1), at(attrs, 2)};
    }

    static int screen() {
        return num("GameCanvas", "screenState");
    }

    /** Starts a new game from the title or the menu and plays through map 0's opening. */
    static void newGame() {
        MenuTest.toMenu();
        while (num("GameCanvas", "menuIndex") != 0) {
            press(UP);
        }
        press(SOFT_LEFT);
        waitFor("the prologue", 8000, () -> num("GameCanvas", "gameState") == 4 && screen() == 4
                && num("GameCanvas", "effectType") == 2 && (Boolean) get("GameCanvas", "textDone"));
        press('5');
        // the opening dialog's pages, then the goddess leaves and the screen darkens
        waitFor("the opening to end", 15000, () -> {
            if (screen() == 3) {
                press('5');
            }
            return screen() == 0;
        });
    }

    /** Answers what a script shows (dialog pages, messages, the prologue, a save prompt) until play goes on. */
    static void playOn() {
        waitFor("play to go on from screen " + screen() + " map " + num("GameCanvas", "mapId") + " "
                + get("GameCanvas", "currentScript") + " " + hero()[0] + "," + hero()[1], 20000, () -> {
            if (screen() == 3) {
                boolean prompt = num("GameCanvas", "dialogType") == 15 && num("GameCanvas", "pageIndex") == 1;
                press(prompt ? SOFT_RIGHT : '5');
            } else if (screen() == 5 || screen() == 4 && num("GameCanvas", "effectType") == 2
                    && (Boolean) get("GameCanvas", "textDone")) {
                press('5');
            }
            return screen() == 0;
        });
    }

    /**
     * Walks the hero to a free tile by the shortest way around blocking cells, holding arrow keys;
     * scripts that fire on the way are answered, and a step that a moving mob blocks is planned anew.
     * A walk into an exit ends on the next map.
     */
    static void walkTo(int col, int row) {
        long end = System.currentTimeMillis() + 30000;
        int map = num("GameCanvas", "mapId");
        while ((hero()[0] / 16 != col || hero()[1] / 16 != row) && num("GameCanvas", "mapId") == map) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the hero did not reach " + col + "," + row + " from "
                        + hero()[0] + "," + hero()[1] + " on map " + num("GameCanvas", "mapId"));
            }
            playOn();
            int[] step = firstStep(col, row);
            if (step == null) {
                sleep(300);
                continue;
            }
            DisplayAccess display = display();
            display.keyPressed(step[2]);
            long stepEnd = System.currentTimeMillis() + 800;
            while (System.currentTimeMillis() < stepEnd && screen() == 0
                    && (hero()[0] / 16 != step[0] || hero()[1] / 16 != step[1])) {
                sleep(2);
            }
            display.keyReleased(step[2]);
            sleep(70);
        }
    }

    private static final int[][] STEPS = {{-1, 0, LEFT}, {1, 0, RIGHT}, {0, -1, UP}, {0, 1, DOWN}};

    private static int[] firstStep(int col, int row) {
        byte[][] map = (byte[][]) get("GameCanvas", "objectLayer");
        int width = map[0].length;
        int[] from = hero();
        int start = from[1] / 16 * width + from[0] / 16;
        int[] previous = new int[map.length * width];
        java.util.Arrays.fill(previous, -1);
        previous[row * width + col] = row * width + col;
        java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
        queue.add(row * width + col);
        // searched from the goal, so each cell knows its next cell on the way there
        while (!queue.isEmpty()) {
            int cell = queue.poll();
            for (int[] step : STEPS) {
                int c = cell % width + step[0], r = cell / width + step[1];
                if (r >= 0 && c >= 0 && r < map.length && c < width && previous[r * width + c] < 0
                        && (map[r][c] == 0 || r * width + c == start)) {
                    previous[r * width + c] = cell;
                    queue.add(r * width + c);
                }
            }
        }
        if (previous[start] < 0) {
            return null;
        }
        int next = previous[start];
        for (int[] step : STEPS) {
            if (start % width + step[0] == next % width && start / width + step[1] == next / width) {
                return new int[] {next % width, next / width, step[2]};
            }
        }
        throw new AssertionError();
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
