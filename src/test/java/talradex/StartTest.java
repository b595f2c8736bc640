/*
 * Checks, on a fresh phone with empty in-memory record stores, that the title reaches state 2 with
 * 开始游戏 preselected, and that one RIGHT press moves the selection by exactly one.
 */
package talradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Job 1: splash, then the title screen with its sliding menu bar; RIGHT moves the selection. */
public class StartTest extends PhoneTest {
    static final String TITLE = "unnamed.TitleScreen";

    @Test
    public void titleMenuOpensAndRightMovesSelection() throws Exception {
        assertTrue("title scene with its menu bar open",
                Phone.waitFor(() -> Phone.scene().getClass().getName().equals(TITLE)
                        && Phone.getInt(Phone.scene(), "state") == 2, 10000));
        Phone.screenshot(new File("target/shots/title.png"));
        assertEquals("no save in a fresh record store: 开始游戏 first", 0, Phone.getInt(TITLE, "selectedIndex"));
        Phone.act(() -> Phone.key(Phone.RIGHT), () -> Phone.getInt(TITLE, "selectedIndex") == 1, "RIGHT moves the selection");
        // act presses RIGHT again only if index 1 is not reached within a second; the pause lets a
        // late first press land, which would then show as 2.
        Phone.sleep(200);
        assertEquals("one press moves one item", 1, Phone.getInt(TITLE, "selectedIndex"));
    }
}
