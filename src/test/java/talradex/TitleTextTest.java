package talradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 2 (title menu): 游戏说明 types its text out page by page and gives the menu back; touch on the title. */
public class TitleTextTest extends PhoneTest {
    static final String TITLE = "unnamed.TitleScreen";

    @Test
    public void helpTypesOutPagesAndGivesTheMenuBack() throws Exception {
        select(3); // 游戏说明 (关于我们 runs the same GameCanvas.showScrollingText with another text)
        Phone.act(() -> Phone.key(Phone.FIRE), TitleTextTest::inScrollingText, "FIRE opens the help text");
        // Any lit pixel shows the first characters have appeared.
        assertTrue("typing starts", Phone.waitFor(() -> textPixels("help-start") > 0, 2000));
        int early = textPixels("help-typing1");
        Phone.sleep(500);
        int later = textPixels("help-typing2");
        // More lit pixels after 500 ms means characters were added over time, not drawn at once.
        assertTrue("the text is typed out (" + early + " then " + later + " lit pixels)", later > early);

        Phone.key(Phone.FIRE);
        int page = stablePixels("help-page1");
        // Once FIRE fills the page, it must hold more than twice the pixels typed so far.
        assertTrue("FIRE shows the whole page at once (" + later + " then " + page + ")", page > 2 * later);
        assertTrue("the page waits for a key", inScrollingText());

        Phone.key(Phone.FIRE);
        assertTrue("the next press turns the page: the next one types from its start",
                Phone.waitFor(() -> textPixels("help-page2") < page / 4, 2000));
        // Each page takes two presses, one to complete it and one to turn it. So 12 presses cover
        // about six pages, and the loop stops as soon as the text ends.
        for (int i = 0; i < 12 && inScrollingText(); i++) {
            Phone.key(Phone.FIRE); // completes the page, then turns it
            Phone.sleep(150);
        }
        assertFalse("after the last page the help ends", inScrollingText());
        assertTrue("title menu back", Phone.waitFor(() -> Phone.getInt(Phone.scene(), "state") == 2
                && Phone.scene().getClass().getName().equals(TITLE), 2000));
        // Help was at index 3, and RIGHT giving 4 shows the selection survived the text.
        Phone.act(() -> Phone.key(Phone.RIGHT), () -> Phone.getInt(TITLE, "selectedIndex") == 4, "keys move the selection again");
    }

    @Test
    public void tapOnRightArrowMovesAndBottomLeftCornerActsAsOk() throws Exception {
        select(1);
        int w = Phone.getInt("unnamed.GameCanvas", "screenWidth"), h = Phone.getInt("unnamed.GameCanvas", "screenHeight");
        int fh = Phone.getInt("unnamed.GameCanvas", "fontHeight");
        int listW = ((Image) Phone.get(Phone.scene(), "listImage")).getWidth();
        // Worked numbers: with w 240 and listW 160, the bar's right edge is at 200, so the tap
        // lands at x 210.
        Phone.act(() -> Phone.pointer(((w + listW) >> 1) + 10, h - fh - 35), // the right arrow beside the menu bar
                () -> Phone.getInt(TITLE, "selectedIndex") == 2, "tapping the right arrow selects the next item");
        Phone.act(() -> Phone.pointer(10, h - 10), // bottom-left corner: the left soft key
                () -> Phone.menu() != null && Phone.menu().getClass().getName().equals("unnamed.ChoiceList"),
                "the corner tap is OK: 系统设定 opens its list");
        Phone.screenshot(new File("target/shots/title-touch-settings.png"));
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue("back closes it", Phone.waitFor(() -> Phone.menu() == null, 2000));
        assertEquals(2, Phone.getInt(TITLE, "selectedIndex"));

        Phone.act(() -> Phone.key(Phone.FIRE), () -> Phone.menu() != null, "系统设定 opens its list again");
        Object list = Phone.menu();
        // Worked numbers: y 100, marginY 4 and two title lines of 20 give 100 + 1 + 4 + 40 = 145.
        int rowTop = Phone.getInt(list, "y") + 1 + Phone.getInt("unnamed.Widget", "marginY") // its row, 声音-已开, is drawn under its title
                + ((String[]) Phone.get(list, "textLines")).length * Phone.getInt(list, "rowHeight");
        Phone.act(() -> Phone.pointer(Phone.getInt(list, "x") + 20, rowTop + 2), () -> Phone.menu() == null,
                "a tap on the top of the selected row acts on it");
        assertEquals("sound switched off", 0, ((byte[]) Phone.get("unnamed.GameScreen", "saveHeader"))[0] & 1);
    }

    /** Moves the title selection with RIGHT to item i, one item per press. */
    static void select(int i) {
        assertTrue("title menu open", Phone.waitFor(() -> Phone.scene().getClass().getName().equals(TITLE)
                && Phone.getInt(Phone.scene(), "state") == 2, 10000));
        // At most six presses, one round of the six items.
        for (int n = 0; n < 6 && Phone.getInt(TITLE, "selectedIndex") != i; n++) {
            // next wraps with the item count: from 5 it is 0.
            int next = (Phone.getInt(TITLE, "selectedIndex") + 1) % 6;
            Phone.act(() -> Phone.key(Phone.RIGHT), () -> Phone.getInt(TITLE, "selectedIndex") == next, "RIGHT moves");
        }
        assertEquals(i, Phone.getInt(TITLE, "selectedIndex"));
    }

    /**
     * An input on the title, then its effect. The title clears the key state every frame after reading it
     * (TitleScreen onTick and paint), so a press that lands in between is dropped: one second without
     * the effect means the press was dropped, and it is given once more.
     */

    /** The game thread is inside GameCanvas.showScrollingText (its page state is local to that loop). */
    static boolean inScrollingText() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals("unnamed.GameCanvas") && e.getMethodName().equals("showScrollingText")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lit (text) pixels above the soft-key icons (the help text is white on black): the more of two screenshots, as
     * one may catch the loop between its black fill and its text.
     */
    static int textPixels(String name) {
        int first = litPixels(name);
        Phone.sleep(10);
        return Math.max(first, litPixels(name));
    }

    private static int litPixels(String name) {
        try {
            File f = new File("target/shots/" + name + ".png");
            Phone.screenshot(f);
            BufferedImage img = ImageIO.read(f);
            int n = 0;
            // The bottom 20 rows are left out, so the soft-key icons are not counted.
            for (int y = 0; y < img.getHeight() - 20; y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    int rgb = img.getRGB(x, y);
                    // A pixel counts as lit only when all three channels are above 0x80, so white
                    // text counts and the black fill does not.
                    if ((rgb >> 16 & 0xff) > 0x80 && (rgb >> 8 & 0xff) > 0x80 && (rgb & 0xff) > 0x80) {
                        n++;
                    }
                }
            }
            return n;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lit pixels once two screenshots 200 ms apart agree (the page no longer types). */
    static int stablePixels(String name) {
        // The count is kept in a one-element array so the lambda can hand back its last value.
        int[] last = { -1 };
        assertTrue("the screen settles", Phone.waitFor(() -> {
            int a = textPixels(name);
            Phone.sleep(200);
            int b = textPixels(name);
            last[0] = b;
            // b > 0 keeps a blank screen from counting as settled.
            return a == b && b > 0;
        }, 3000));
        return last[0];
    }
}
