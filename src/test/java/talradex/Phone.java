package talradex;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in this JVM the way a user starts it: MicroEmulator's Headless starts talradex.GameMIDlet
 * (record stores in memory), the game's classes come from MicroEmulator's MIDlet class loader (which is what lets
 * them find their resources), and tests reach the game's state by reflection through that loader.
 * One phone at a time: surefire gives each test class its own JVM, so start() in @BeforeClass and stop() in
 * @AfterClass; stop() then start() within a JVM also works and gives a fresh game.
 */
public final class Phone {
    /** Key codes of MicroEmulator's default device, as the game gets them in keyPressed (getGameAction maps them). */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /**
     * KEY_0 + n is the code of digit n.
     */
    public static final int KEY_0 = 48; // digits are 48..57
    public static final String MIDLET = "talradex.GameMIDlet", CANVAS = "unnamed.GameCanvas";

    /**
     * The one running MIDlet, or null when none has been started or it was stopped.
     */
    private static MIDlet midlet;

    private Phone() {
    }

    /** Starts the MIDlet unless it runs already, and waits (past the splash) until the game canvas is on screen. */
    public static synchronized void start() {
        if (midlet == null) {
            // On its own daemon thread, so start() can poll with its own timeout and the thread
            // never holds the JVM open.
            Thread t = new Thread(() -> Headless.main(new String[] { "--rms", "memory", MIDLET }), "phone-start");
            t.setDaemon(true);
            t.start(); // Headless.main returns once the MIDlet's startApp (the splash) has returned
            if (!waitFor(() -> {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return m != null && m.getClass().getName().equals(MIDLET);
            }, 30000)) {
                throw new AssertionError("MicroEmulator did not start " + MIDLET + " (see its log above)");
            }
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        // This also runs when the MIDlet already exists, so a second start() just waits for the
        // canvas.
        if (!waitFor(() -> current() != null && current().getClass().getName().equals(CANVAS), 30000)) {
            throw new AssertionError("current Displayable is " + current() + ", not the game canvas");
        }
    }

    /**
     * Ends the MIDlet as the phone does (destroyApp, then MicroEmulator goes back to its launcher). A later start()
     * starts a fresh one: new class loader (fresh statics), new in-memory record stores.
     */
    public static synchronized void stop() {
        // When MicroEmulator no longer has a context for it, the MIDlet is already gone and is
        // only forgotten.
        if (midlet == null || MIDletBridge.getMIDletContext(midlet) == null) { // not when the game ended itself
            midlet = null;
            return;
        }
        try {
            // An exception from destroyApp is printed, not thrown, so notifyDestroyed still runs
            // and midlet is cleared.
            access().destroyApp(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        midlet.notifyDestroyed();
        midlet = null;
    }

    /** The widget that takes the keys: the last of the chain from menuTop, null when no menu is open. */
    public static Object top() {
        Object w = menu();
        while (w != null && get(w, "next") != null) {
            w = get(w, "next");
        }
        return w;
    }

    /** What MicroEmulator does when its window is minimized: pauseApp (the game's hideNotify follows from it). */
    public static void pause() {
        // With no MIDlet running, access() is null and this throws a NullPointerException.
        access().pauseApp();
    }

    /** What MicroEmulator does when its window comes back: startApp again. */
    public static void resume() throws Exception {
        access().startApp();
    }

    public static MIDlet midlet() {
        return midlet;
    }

    public static DisplayAccess display() {
        MIDletAccess a = access();
        return a == null ? null : a.getDisplayAccess();
    }

    private static MIDletAccess access() {
        return midlet == null ? null : MIDletBridge.getMIDletAccess(midlet);
    }

    /** The Displayable on the phone's screen now. */
    public static Displayable current() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    public static Object canvas() {
        Displayable d = current();
        return d != null && d.getClass().getName().equals(CANVAS) ? d : null;
    }

    public static Object scene() {
        // canvas() is null while another Displayable shows. get() then throws "null target", which
        // waitFor takes as false.
        return get(canvas(), "currentScene");
    }

    public static Object menu() {
        return get(canvas(), "menuTop");
    }

    /** Presses a key and releases it 100 ms later, as the device does (codes as in keyPressed). */
    public static void key(int code) {
        // The release follows even if the game is slow to take the press, as on a real key.
        display().keyPressed(code);
        sleep(100);
        display().keyReleased(code);
        sleep(40); // a couple of frames for the game to see the release
    }

    /** Touches the screen at canvas coordinates (x, y) for 100 ms. */
    public static void pointer(int x, int y) {
        display().pointerPressed(x, y);
        sleep(100);
        display().pointerReleased(x, y);
        sleep(40);
    }

    /** A class as the game sees it: loaded by the MIDlet's class loader. */
    public static Class<?> cls(String name) {
        try {
            // Loaded and initialized through the game's loader. The test's own loader would give a
            // separate class with separate statics.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads a field, private or not: get(object, "f") for an instance field (declared in its class or a superclass),
     * get("unnamed.Some", "f") or get(someClass, "f") for a static one.
     */
    public static Object get(Object target, String field) {
        try {
            // Any String target is taken as a class name, so an instance field of a String cannot
            // be read this way.
            return field(target, field).get(target instanceof String || target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static int getInt(Object target, String field) {
        // Any numeric field works, byte included. A boolean or null value throws.
        return ((Number) get(target, field)).intValue();
    }

    public static void set(Object target, String field, Object value) {
        try {
            field(target, field).set(target instanceof String || target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method (private or not) by name and argument count; target as for get(). */
    public static Object call(Object target, String method, Object... args) {
        Object self = target instanceof String || target instanceof Class ? null : target;
        // Subclass methods are tried before superclass ones, and the first overload the arguments
        // fit is called.
        for (Class<?> c = type(target); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(self, args);
                    } catch (IllegalArgumentException wrongTypes) {
                        // try the next overload
                    } catch (ReflectiveOperationException e) {
                        // The cause is unwrapped so the game's own exception shows.
                        throw new AssertionError(method + " failed", e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + method + "/" + args.length + " in " + type(target));
    }

    private static Class<?> type(Object target) {
        if (target == null) {
            throw new AssertionError("null target");
        }
        return target instanceof String ? cls((String) target) : target instanceof Class ? (Class<?>) target : target.getClass();
    }

    private static Field field(Object target, String name) {
        // The nearest class's field wins, so a subclass field hides a superclass field of the same
        // name.
        for (Class<?> c = type(target); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + type(target));
    }

    /** Polls every 20 ms until the condition holds (an exception counts as false); false on timeout. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // do-while: the condition is checked at least once, even with a zero timeout.
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            try {
                if (condition.getAsBoolean()) {
                    return true;
                }
            } catch (RuntimeException | AssertionError notYet) {
                // not yet
            }
            sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** Saves the game canvas' back buffer as a PNG (directories made as needed). */
    public static void screenshot(File file) throws IOException {
        // The back buffer is what the game last drew, read from its field rather than from the
        // emulator's window.
        Image img = (Image) get(canvas(), "backBuffer");
        int w = img.getWidth(), h = img.getHeight();
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        // TYPE_INT_RGB drops alpha, so the tests compare colours with the top byte masked off.
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, w, h, rgb, 0, w);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        ImageIO.write(out, "png", file);
    }

    /** Gives the input once more when it has no effect within a second (the title drops a key now and then). */
    public static void act(Runnable input, BooleanSupplier effect, String what) {
        input.run();
        // At most two inputs: the second after 1 s without effect, then 2 s more before failing.
        if (!waitFor(effect, 1000)) {
            input.run();
        }
        if (!waitFor(effect, 2000)) {
            throw new AssertionError(what);
        }
    }
}
