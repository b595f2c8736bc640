/*
 * Drives the running game through the Phone harness: it presses keys, waits on conditions, reads
 * fields of the game's classes by reflection and checks screenshots. storyLine brings any test to
 * a story line in a TextBox, starting a new game from the title if needed. The other helpers tell
 * a TextBox or the in-game menu by its class name, and turn the heart bar's red pixels into a
 * count. The tests share one phone, so the character test puts back what it changed.
 */
package talradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;

/** In game: the in-game menu on the right soft key, 求爱对象's heart values, the scene's characters. */
public class GameMenuTest extends PhoneTest {
    @Test
    public void rightSoftKeyOpensTheMenuOverTheSceneAndBackGoesOnWithTheStory() throws Exception {
        // The lines are kept so the test can tell later whether the same line is back on screen.
        String[] line = shownLines(storyLine());
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue("the in-game menu opens: MainMenuScreen with its list", Phone.waitFor(() -> isMenu(), 3000));
        Phone.sleep(100);
        Phone.screenshot(new File("target/shots/game-menu.png"));
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue("back closes the menu and the story shows its line again",
                Phone.waitFor(() -> Arrays.equals(line, shownLines(Phone.menu())), 3000));
        // LoadProgress.setStep returns without advancing while this flag is set, so the action
        // that showed the line runs again; the flag has to be down for the story to continue.
        assertFalse((Boolean) Phone.get("unnamed.GameScreen", "menuRequested"));
        // At most four presses, stopping as soon as the lines change, so a box that never ends
        // cannot hang the test.
        for (int i = 0; i < 4 && Arrays.equals(line, shownLines(Phone.menu())); i++) {
            Phone.key(Phone.FIRE); // pages the line, then ends it
            Phone.sleep(150);
        }
        assertTrue("the story goes on past the line", Phone.waitFor(() -> Phone.menu() != null
                && !Arrays.equals(line, shownLines(Phone.menu())), 3000));
    }

    @Test
    public void loveTargetsShowTheHeartValueOfEachGirl() throws Exception {
        storyLine();
        Object game = Phone.scene();
        Phone.call(game, "adjustValue", (byte) 1, (byte) 37); // what the script's adjustValue does
        Phone.call(game, "adjustValue", (byte) 2, (byte) 80);
        // Read after the adjustments, so the expected bars use the values the scene holds,
        // whatever they started at.
        int[] values = (int[]) Phone.get(game, "values");
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue("the in-game menu", Phone.waitFor(() -> isMenu(), 3000));
        Phone.key(Phone.DOWN);
        // Index 1 is the list's second entry.
        assertTrue("DOWN to 求爱对象", Phone.waitFor(() -> Phone.getInt(Phone.top(), "selected") == 1, 2000));
        Phone.key(Phone.SOFT_LEFT); // 求爱对象
        assertTrue("求爱对象 opens", Phone.waitFor(() -> Phone.top().getClass().getName().equals("unnamed.LoveTargetPanel"), 3000));
        Object panel = Phone.top();
        assertEquals("first girl", 0, Phone.getInt(panel, "faceIndex"));
        // faceIndex 0 shows values[1]: index 0 of the profiles is the hero, so each girl's value
        // sits one slot above her face index.
        int hidden = hiddenOfHeartBar(panel, values[1], "love-girl1");
        Phone.key(Phone.RIGHT);
        assertTrue("RIGHT: the next girl", Phone.waitFor(() -> Phone.getInt(panel, "faceIndex") == 1, 2000));
        // Equal hidden amounts show that both bars scale with their values and lose the same
        // pixels under the icon.
        assertEquals("the second girl's bar shows her value", hidden, hiddenOfHeartBar(panel, values[2], "love-girl2"));
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.RIGHT);
            Phone.sleep(150);
        }
        // Three more RIGHT presses from index 1 would reach 4 without a clamp; staying at 3 shows
        // the clamp.
        assertEquals("RIGHT stops at the fourth girl", 3, Phone.getInt(panel, "faceIndex"));
        Phone.key(Phone.SOFT_RIGHT);
        // The list's own next is null, so nothing is stacked past it any more.
        assertTrue("back to the list", Phone.waitFor(() -> isMenu() && Phone.get(Phone.get(Phone.menu(), "next"), "next") == null, 2000));
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue("menu closed, story back", Phone.waitFor(() -> shownLines(Phone.menu()) != null, 3000));
    }

    @Test
    public void theScriptsCharacterIsFoundTakesItsActionAndIsGoneAfterRemoveNpc() {
        storyLine();
        // Up to six FIRE presses, stopping once the script has added the character with id 1.
        for (int i = 0; i < 6 && Phone.call("unnamed.MapData", "find", 1) == null; i++) {
            Phone.key(Phone.FIRE); // through the opening line: then the script adds 林小雨 (id 1)
            Phone.sleep(150);
        }
        Object girl = Phone.call("unnamed.MapData", "find", 1);
        assertNotNull("the character the script added is found by her id", girl);
        // Her name is the profile name at her id.
        assertEquals(((String[]) Phone.get("unnamed.MapData", "names"))[1], Phone.get(girl, "name"));

        Phone.call("unnamed.GameScreen", "setNpcAction", (byte) 1, (byte) 3);
        assertEquals("setAction sets her status", 3, Phone.getInt(girl, "status"));
        assertTrue((Boolean) Phone.call("unnamed.GameScreen", "npcStatusIs", (byte) 1, (byte) 3));
        assertFalse((Boolean) Phone.call("unnamed.GameScreen", "npcStatusIs", (byte) 1, (byte) 0));

        Phone.call("unnamed.GameScreen", "removeNpc", (byte) 1);
        assertNull("gone after removeNpc", Phone.call("unnamed.MapData", "find", 1));

        // MapData.addNpc removes any character with the same id first, so putting the same object
        // back cannot leave a duplicate.
        Phone.call(girl, "setAction", (byte) 0); // back as the story left her, for the tests that follow
        Phone.call("unnamed.MapData", "addNpc", girl);
    }

    /** In game, a line of the story in its TextBox: a new game from the title if need be. */
    static Object storyLine() {
        // At most three presses, stopping once the top widget is no longer a MainMenuScreen.
        for (int i = 0; i < 3 && Phone.menu() != null && Phone.menu().getClass().getName().equals("unnamed.MainMenuScreen"); i++) {
            Phone.key(Phone.SOFT_RIGHT); // a menu left open by a failed test: back to the story
            Phone.sleep(200);
        }
        assertTrue("a scene", Phone.waitFor(() -> Phone.scene() != null, 10000)); // the canvas shows before its first scene
        // From the title, entry 0 with FIRE is pressed until the scene becomes a GameScreen.
        if (Phone.scene().getClass().getName().equals(TitleTextTest.TITLE)) {
            TitleTextTest.select(0);
            Phone.act(() -> Phone.key(Phone.FIRE),
                    () -> Phone.scene().getClass().getName().equals("unnamed.GameScreen"), "开始游戏 starts the story");
        }
        assertTrue("a line of the story shows", Phone.waitFor(() -> shownLines(Phone.menu()) != null, 5000));
        return Phone.menu();
    }

    /** The lines of a TextBox on screen, null for anything else. */
    static String[] shownLines(Object widget) {
        // Anything that is not a TextBox, null included, gives null, which the callers use as "no
        // story line showing".
        return widget != null && widget.getClass().getName().equals("unnamed.TextBox")
                ? (String[]) Phone.get(widget, "lines") : null;
    }

    static boolean isMenu() {
        Object top = Phone.menu();
        return top != null && top.getClass().getName().equals("unnamed.MainMenuScreen")
                && Phone.get(top, "next").getClass().getName().equals("unnamed.ChoiceList");
    }

    /**
     * The heart bar's red fill is as long as the value says out of 100 (LoveTargetPanel.drawMeterBar), less what the
     * heart icon drawn over its start hides: the same few pixels for every girl.
     */
    static int hiddenOfHeartBar(Object panel, int value, String shot) {
        // Integer arithmetic, multiplied before dividing: for a width of 240 the bar is 202 px,
        // and a value of 37 gives 202 * 37000 / 100000 = 74 px.
        int fill = (Phone.getInt(panel, "width") - 20 - 18) * (value * 1000) / 100000;
        int[] seen = { -1 };
        // Each try takes a new screenshot until the seen run is at most 19 px shorter than the
        // fill; seen is an array so the lambda can write it.
        Phone.waitFor(() -> fill - (seen[0] = longestRed(shot)) >= 0 && fill - seen[0] <= 19, 2000);
        assertTrue("heart bar for " + value + ": " + fill + " px of red less the icon's width at most, " + seen[0] + " seen",
                fill - seen[0] >= 0 && fill - seen[0] <= 19);
        return fill - seen[0];
    }

    static int longestRed(String name) {
        try {
            File f = new File("target/shots/" + name + ".png");
            Phone.screenshot(f);
            BufferedImage img = ImageIO.read(f);
            int best = 0;
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0, run = 0; x < img.getWidth(); x++) {
                    // Only pure red counts once alpha is masked off; any other pixel resets the
                    // run.
                    run = (img.getRGB(x, y) & 0xffffff) == 0xff0000 ? run + 1 : 0;
                    // The longest horizontal run anywhere on the screen is taken.
                    best = Math.max(best, run);
                }
            }
            return best;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
