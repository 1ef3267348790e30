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

    static synchronized MIDlet start() {
        if (midlet == null) {
            Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "Midlet"}));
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

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(start()).getDisplayAccess();
    }

    static Object canvas() {
        return display().getCurrent();
    }

    static void press(int key) {
        DisplayAccess display = display();
        display.keyPressed(key);
        display.keyReleased(key);
        sleep(100);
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

    /** A field of a game object, such as a Tower's stats. */
    static Object member(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int at(Object array, int index) {
        return ((Number) Array.get(array, index)).intValue();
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
