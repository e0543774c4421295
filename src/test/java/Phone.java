import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet Main on MicroEmulator without a screen, once per test JVM, and lets tests press
 * keys as the phone sends them and read the game's static state. The game's classes are loaded by
 * the emulator's MIDlet class loader, so they are reached by reflection.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static Class<?> core;

    static synchronized void start() throws Exception {
        if (core == null) {
            Headless.main(new String[] { "Main" });
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            core = midlet.getClass().getClassLoader().loadClass("GameCore");
        }
    }

    static Object get(String className, String field) throws Exception {
        Field f = core.getClassLoader().loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static int gameState() throws Exception {
        return getInt("GameCore", "gameState");
    }

    /** Presses and releases a key, leaving the game a few frames to read it. */
    static void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(200);
        display.keyReleased(key);
        Thread.sleep(200);
    }

    /** Waits until the game shows the given state, or fails after the timeout. */
    static void waitForState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (gameState() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + gameState() + " instead of " + state);
            }
            Thread.sleep(50);
        }
    }

    /** Runs the start path to the main menu, answering no to music, until the menu takes keys. */
    static void toMainMenu() throws Exception {
        toMainMenu(false);
    }

    /**
     * Runs the start path to the main menu, answering the music question with the left (yes) or
     * right (no) soft key, and waits until the menu takes keys; once started, waits for the menu.
     */
    static void toMainMenu(boolean music) throws Exception {
        if (core != null) {
            waitForState(5, 3000);
            return;
        }
        start();
        waitForState(136, 10000);
        while (getInt("GameScreen", "state") != 1) {
            Thread.sleep(50);
        }
        press(music ? LEFT_SOFT : RIGHT_SOFT);
        waitForState(1, 30000);
        press(FIRE);
        waitForState(5, 5000);
        int last = ((int[]) get("GameCore", "softKeyOffsets")).length - 1;
        while (getInt("GameCore", "softKeyFrame") < last) {
            Thread.sleep(50);
        }
    }

    /** Holds a key down for the given time, then releases it. */
    static void hold(int key, long millis) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
        Thread.sleep(200);
    }

    /** Reads an instance field of a game object. */
    static Object field(Object target, String field) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    /** From the main menu: new game, through the opening story, until the first area plays. */
    static void toPlay() throws Exception {
        toMainMenu(false);
        press(FIRE);
        waitForState(47, 5000);
        press(FIRE);
        waitForState(49, 5000);
        press(FIRE);
        waitForState(8, 30000);
    }

    static int getInt(String className, String field) throws Exception {
        return ((Number) get(className, field)).intValue();
    }

    /** Reads an int-like instance field of a game object. */
    static int intField(Object target, String field) throws Exception {
        return ((Number) field(target, field)).intValue();
    }

    /** Presses DOWN until the main menu's highlighted entry is the given one. */
    static void selectMenuEntry(int entry) throws Exception {
        for (int i = 0; i < 8 && getInt("GameCore", "selectedLabel") != entry; i++) {
            press(DOWN);
        }
    }

    /** Reads an instance field of the game's canvas (Main.screen). */
    static Object getOnScreen(String field) throws Exception {
        Field f = core.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(get("Main", "screen"));
    }

    /** Writes an instance field of a game object (test set-up: points, gold, hit points). */
    static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Calls a static method of a game class; keep to a few calls per run (see the brief). */
    static Object call(String className, String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : core.getClassLoader().loadClass(className).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * Ends the MIDlet as the phone does and starts it again on a fresh class loader, so the game's
     * statics start anew (the emulator keeps its record stores), then runs it to the main menu.
     */
    static void restart() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        // destroyApp and the ending game thread each wait a second before notifyDestroyed.
        Thread.sleep(4000);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        core = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCore");
        waitForState(136, 10000);
        while (getInt("GameScreen", "state") != 1) {
            Thread.sleep(50);
        }
        press(RIGHT_SOFT);
        waitForState(1, 30000);
        press(FIRE);
        waitForState(5, 5000);
    }

    /** Writes a static field of a game class (test set-up). */
    static void setStatic(String className, String field, Object value) throws Exception {
        Field f = core.getClassLoader().loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Walks right until the running tutorial step is over: the opening's walking step takes only
     * its own key.
     */
    static void walkThroughTutorialStep() throws Exception {
        hold(RIGHT, 800);
        for (int i = 0; i < 20 && get("TrainingEntry", "running") == Boolean.TRUE; i++) {
            hold(RIGHT, 800);
        }
    }

    /** The first hero (players[0]): its gold, points and hit points. */
    static Object hero() throws Exception {
        return ((Object[]) get("GameCore", "players"))[0];
    }

    /** Puts the piece on the hero's part 0 through the hero's own equipItem. */
    static void wear(Object hero, Object piece) throws Exception {
        java.lang.reflect.Method equip = hero.getClass().getDeclaredMethod("equipItem", byte.class, piece.getClass());
        equip.setAccessible(true);
        equip.invoke(hero, (byte) 0, piece);
    }

    /** Count of the bag slot holding the item, 0 when it has none. */
    static int count(int itemId) throws Exception {
        for (Object slot : (Vector<?>) get("GameCore", "slots")) {
            if (intField(field(slot, "item"), "typeId") == itemId) {
                return intField(slot, "count");
            }
        }
        return 0;
    }
}
