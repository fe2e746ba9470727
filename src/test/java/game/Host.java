package game;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Starts game.GameMIDlet in MicroEmulator (headless, file record stores under user.home) and
 * reaches the game's classes through the MIDlet class loader, the only one that finds its
 * resources. Keys go through the canvas, as a phone sends them.
 */
public final class Host {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    private final ClassLoader loader;
    public final Object canvas;

    private Host(ClassLoader loader, Object canvas) {
        this.loader = loader;
        this.canvas = canvas;
    }

    /** Deletes the record stores of earlier runs. */
    public static void wipeSaves() {
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        f.delete();
    }

    /** Starts the MIDlet and waits for its canvas. */
    public static Host start() throws Exception {
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320", "game.GameMIDlet"});
        ClassLoader loader = MIDletResourceLoader.classLoader;
        Object midlet = staticField(loader.loadClass("game.GameMIDlet"), "instance");
        Host host = new Host(loader, field(midlet, "view"));
        return host;
    }

    /** Starts the game and answers the music prompt, so that the title menu takes keys. */
    public static Host title(boolean music) throws Exception {
        Host host = start();
        host.waitFor("the music prompt", () -> host.screen() == 0 && host.widget("title") != null);
        host.press(music ? SOFT1 : SOFT2);
        host.waitFor("the title menu", () -> (Boolean) host.get("unnamed.MainMenuScreen", "initialized"));
        return host;
    }

    /** Starts a new game from the title and waits for scene 1 on the map. */
    public static Host newGame() throws Exception {
        Host host = title(true);
        host.press(FIRE);
        host.waitFor("the map", () -> host.screen() == 4 && (Boolean) field(host.map(), "active"));
        return host;
    }

    public Object map() throws Exception {
        return call(controller(), "getComponent", 4);
    }

    /** The player's cell, {x, y}. */
    public int[] cell() throws Exception {
        Object unit = field(field(map(), "focus"), "behavior");
        return new int[] {(Byte) field(unit, "cellX"), (Byte) field(unit, "cellY")};
    }

    /**
     * Walks one axis at a time, one press a cell, checking the cell after each step. Presses are
     * more than 500 ms apart: a quicker second press of the same key keeps the walker running.
     */
    public void walkTo(int x, int y) throws Exception {
        for (int i = 0; i < 60 && (cell()[0] != x || cell()[1] != y); i++) {
            int[] c = cell();
            press(c[0] < x ? RIGHT : c[0] > x ? LEFT : c[1] < y ? DOWN : UP);
            Thread.sleep(400);
        }
        if (cell()[0] != x || cell()[1] != y) {
            throw new AssertionError("could not walk to " + x + "," + y);
        }
    }

    /** Ends the game loop, as the exit command does. */
    public void stop() throws Exception {
        set(canvas, "running", false);
        Thread.sleep(200);
    }

    public Class<?> type(String name) throws Exception {
        return loader.loadClass(name);
    }

    public Object get(String className, String name) throws Exception {
        return staticField(type(className), name);
    }

    public Object controller() throws Exception {
        return get("unnamed.GameController", "instance");
    }

    /** The active screen slot of the controller, or -1. */
    public int screen() {
        try {
            Object c = controller();
            return c == null ? -1 : (Integer) field(c, "activeScreen");
        } catch (Exception e) {
            return -1;
        }
    }

    /** The open widget with this name, or null. */
    public Object widget(String name) throws Exception {
        Object ui = get("unnamed.UiResources", "instance");
        Object[] panels = ui == null ? null : (Object[]) field(ui, "panels");
        for (int i = 0; panels != null && i < panels.length; i++) {
            if (panels[i] != null && name.equals(field(panels[i], "name"))) {
                return panels[i];
            }
        }
        return null;
    }

    /**
     * Presses and releases a key, held for 150 ms and until the game loop has run a frame with it
     * down, so that a loop that pauses (it sleeps a second when it trims its caches) still reads
     * it. Lists move again only after seven frames held, so one press moves them once.
     */
    public void press(int code) throws Exception {
        Object memory = get("unnamed.MemoryManager", "instance");
        Object before = field(memory, "counter");
        call(canvas, "keyPressed", code);
        Thread.sleep(150);
        long end = System.currentTimeMillis() + 3000;
        while (field(memory, "counter").equals(before) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        call(canvas, "keyReleased", code);
        Thread.sleep(100);
    }

    public void press(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(code);
        }
    }

    public interface Value {
        int get() throws Exception;
    }

    /**
     * Presses a key until a cursor reaches a row: a key held a little long can move a list twice,
     * so rows are counted from what the list shows, not from presses.
     */
    public void moveTo(int row, int key, Value cursor) throws Exception {
        for (int i = 0; i < 20 && cursor.get() != row; i++) {
            press(key);
        }
        if (cursor.get() != row) {
            throw new AssertionError("the cursor did not reach row " + row);
        }
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    public static Object staticField(Class<?> c, String name) throws Exception {
        Field f = findField(c, name);
        return f.get(null);
    }

    public static Object field(Object o, String name) throws Exception {
        return findField(o.getClass(), name).get(o);
    }

    /** Sets a field; given a Class, a static one. */
    public static void set(Object o, String name, Object value) throws Exception {
        findField(o instanceof Class ? (Class<?>) o : o.getClass(), name).set(o instanceof Class ? null : o, value);
    }

    private static Field findField(Class<?> c, String name) throws Exception {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method by name and argument count, on an object or, given a Class, a static one. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
