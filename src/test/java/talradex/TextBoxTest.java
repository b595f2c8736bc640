/*
 * Drives the game's TextBox classes by class and member name through Phone, in three scenarios.
 * The first builds a two-line dialogue box directly and feeds it keys frame by frame. The second
 * shows the game loop's error box from a separate thread and closes it with OK. The third answers
 * the title's exit question first with back and then with OK. The canvas is fetched once before
 * any test, and the error-box test shows its box on it. The later tests poll for effects with
 * timeouts rather than waiting on returning calls.
 */
package talradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** TextBox: a long text pages and is done only on its last page; the game loop's error box; the title's exit question. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the exit question ends the MIDlet: it runs last
public class TextBoxTest extends PhoneTest {
    /**
     * Set once by keepCanvas before any test runs and shared by every test in the class.
     */
    static Object canvas;

    @BeforeClass
    public static void keepCanvas() {
        canvas = Phone.canvas();
    }

    @Test
    public void longTextPagesAndIsDoneOnlyOnItsLastPage() throws Exception {
        String text = "林小雨抱着一摞书从图书馆走出来，风吹起她的长发。你鼓起勇气走上前去，"
                + "想帮她拿书，却不小心撞掉了最上面的那本诗集。她弯腰去捡，你也弯腰去捡，两人的手碰在了一起。";
        Object box = Phone.cls("unnamed.TextBox").getConstructor(Phone.cls("unnamed.GameCanvas")).newInstance(canvas);
        Phone.call(box, "setText", text, 2); // the dialogue box: two lines a page
        String[] lines = (String[]) Phone.get(box, "lines");
        assertEquals("wrapped without losing a character", text, String.join("", lines));
        for (String line : lines) {
            assertTrue("line fits the box: " + line,
                    (Integer) Phone.call("unnamed.GameCanvas", "textWidth", line) <= (Integer) Phone.call(box, "getBoxWidth"));
        }
        // This is the ceiling of lines / 2 at two lines a page: 7 lines give (7 + 1) / 2 = 4
        // pages, and the last page holds one line.
        int pages = (lines.length + 1) / 2;
        assertTrue("the text is longer than two pages: " + lines.length + " lines", pages >= 3);

        // Each pass releases the key (0), checks the box is not done, then presses and holds FIRE
        // or OK; the loop stops one page short, so the final page is checked separately.
        for (int page = 0; page < pages - 1; page++) {
            Phone.call(box, "onKey", 0);
            assertFalse("not done on page " + (page + 1) + " of " + pages, (Boolean) Phone.call(box, "isDone"));
            Phone.call(box, "onKey", page % 2 == 0 ? 16 : 25); // FIRE and OK both page on
            // firstLine is the index of the shown page's first line: after the first press it is
            // 2, after the second it is 4.
            assertEquals("one press turns one page", 2 * (page + 1), Phone.getInt(box, "firstLine"));
            Phone.call(box, "onKey", page % 2 == 0 ? 16 : 25); // the same key still held next frame
            assertEquals("a held key turns no further page", 2 * (page + 1), Phone.getInt(box, "firstLine"));
        }
        assertFalse("not done while the key that turned to the last page is held", (Boolean) Phone.call(box, "isDone"));
        Phone.call(box, "onKey", 0);
        assertTrue("done on the last page", (Boolean) Phone.call(box, "isDone"));
        // This is a fresh press after a released frame, which on any earlier page would turn the
        // page.
        Phone.call(box, "onKey", 16);
        assertEquals("no page past the last", 2 * (pages - 1), Phone.getInt(box, "firstLine"));
    }

    @Test
    public void errorBoxOfTheGameLoopIsCentredAndOkClosesIt() throws Exception {
        // showText does not return until the box is closed, so it runs on its own thread, and that
        // thread ending is the sign that OK worked.
        Thread shown = new Thread(() -> Phone.call("unnamed.DialogUtil", "showText", "出错了", 5, (byte) 0, (byte) 0, (byte) 0, canvas, false));
        shown.start(); // what GameCanvas.run shows when its loop throws
        assertTrue("the error box is shown", Phone.waitFor(() -> Phone.top().getClass().getName().equals("unnamed.TextBox")
                && "出错了".equals(String.join("", (String[]) Phone.get(Phone.top(), "lines"))), 3000));
        Object box = Phone.top();
        int w = Phone.getInt("unnamed.GameCanvas", "screenWidth");
        // The shift halves the free space: a 240-wide screen and a 200-wide box give x = 20.
        assertEquals("centred across the screen", (w - Phone.getInt(box, "width")) >> 1, Phone.getInt(box, "x"));
        Phone.act(() -> Phone.key(Phone.SOFT_LEFT), () -> !shown.isAlive(), "OK closes the error box");
        assertTrue("closed", Phone.waitFor(() -> Phone.menu() == null, 2000));
    }

    @Test
    public void titleExitQuestionBackKeepsTheGameOkEndsIt() throws Exception {
        // Found before any key is pressed, while the loop still runs, so its end can be checked
        // after the exit.
        Thread game = gameThread();
        DisplayAccess display = Phone.display(); // kept: Phone.key looks it up again, which fails once the MIDlet is gone
        exitQuestion();
        Phone.screenshot(new File("target/shots/exit-question.png"));
        press(display, Phone.SOFT_RIGHT);
        // Here waitFor must time out: the flag staying false for 300 ms is the passing case, and
        // the short wait keeps the test quick.
        assertFalse("back answers no", Phone.waitFor(() -> (Boolean) Phone.get("talradex.GameMIDlet", "exitRequested"), 300));
        assertTrue("back closes the box", Phone.waitFor(() -> Phone.menu() == null, 2000));
        // The selection is on item 5, so RIGHT wraps it to 0, as in (5 + 1) % 6 in select.
        Phone.act(() -> Phone.key(Phone.RIGHT), () -> Phone.getInt(TitleTextTest.TITLE, "selectedIndex") == 0,
                "the title goes on taking keys");
        assertTrue("the game loop runs on", game.isAlive());

        exitQuestion();
        press(display, Phone.SOFT_LEFT);
        assertTrue("OK answers yes", Phone.waitFor(() -> (Boolean) Phone.get("talradex.GameMIDlet", "exitRequested"), 2000));
        // A null MIDlet context is taken as the MIDlet having been destroyed.
        assertTrue("the MIDlet is destroyed", Phone.waitFor(() -> MIDletBridge.getMIDletContext(Phone.midlet()) == null, 5000));
        game.join(5000);
        assertFalse("the game loop ends", game.isAlive());
        assertNull("the music player is released on exit", Phone.get("unnamed.GameCleanup", "player"));
    }

    /** Selects 退出游戏 (the last title item) and opens its yes/no box. */
    private static void exitQuestion() {
        // Item 5 is the last of the six items that select cycles through.
        TitleTextTest.select(5);
        Phone.act(() -> Phone.key(Phone.FIRE), () -> Phone.menu() != null
                && Phone.menu().getClass().getName().equals("unnamed.TextBox"), "FIRE asks the exit question");
        assertEquals("你确定要退出游戏吗？", String.join("", (String[]) Phone.get(Phone.menu(), "lines")));
    }

    /**
     * Presses through the display kept by the caller; the key stays down for 100 ms so the game
     * loop can read it before release.
     */
    private static void press(DisplayAccess display, int key) {
        display.keyPressed(key);
        Phone.sleep(100);
        display.keyReleased(key);
    }

    /**
     * Returns the first thread, in the map's iteration order, whose stack contains GameCanvas.run.
     */
    private static Thread gameThread() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement s : e.getValue()) {
                if (s.getClassName().equals("unnamed.GameCanvas") && s.getMethodName().equals("run")) {
                    return e.getKey();
                }
            }
        }
        // Reached when no thread is inside GameCanvas.run, for example once the loop has ended.
        throw new AssertionError("no game loop thread");
    }
}
