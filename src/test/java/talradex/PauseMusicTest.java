/*
 * Checks the host's pause and resume and the music player through the Phone harness. After a
 * resume the canvas waits for a key; the tests check that the key brings back the same scene, map
 * and text, and also the same MIDI player, which stays prefetched until then. Another test
 * switches sound off and on in the settings and watches GameCleanup's player field become null and
 * then start again.
 */
package talradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.media.Player;

import org.junit.Test;

/** The host's pause and resume, and the music player. MIDI needs ALSA's null device here (~/.asoundrc). */
public class PauseMusicTest extends PhoneTest {
    /**
     * The GameCanvas field read to tell whether the press-any-key screen is up.
     */
    static final String ANY_KEY = "anyKeyPending";

    @Test
    public void pauseAndResumeInGameKeepTheSceneAndItsMapAndPlayGoesOn() throws Exception {
        String[] line = GameMenuTest.shownLines(GameMenuTest.storyLine());
        Object scene = Phone.scene();
        Object map = Phone.get(scene, "map");
        assertNotNull(map);
        // Pause is followed at once by resume; the checks below look at what resume leaves on
        // screen.
        Phone.pause();
        Phone.resume();
        assertTrue("\"请按任意键返回!\" after the resume",
                Phone.waitFor(() -> (Boolean) Phone.get("unnamed.GameCanvas", ANY_KEY), 2000));
        assertPressAnyKeyScreen("pause-game");
        Phone.key(Phone.UP);
        // Any key clears the flag; the checks after it show that nothing was rebuilt.
        assertTrue("a key returns", Phone.waitFor(() -> !(Boolean) Phone.get("unnamed.GameCanvas", ANY_KEY), 2000));
        assertSame("the same scene", scene, Phone.scene());
        // assertSame checks that it is the very same objects, not a reloaded scene or map.
        assertSame("with its map", map, Phone.get(scene, "map"));
        assertTrue("its line still shows", Phone.waitFor(() -> Arrays.equals(line, GameMenuTest.shownLines(Phone.menu())), 2000));
        for (int i = 0; i < 4 && Arrays.equals(line, GameMenuTest.shownLines(Phone.menu())); i++) {
            Phone.key(Phone.FIRE);
            Phone.sleep(150);
        }
        assertTrue("keys work on: the story goes past the line", Phone.waitFor(() -> Phone.menu() != null
                && !Arrays.equals(line, GameMenuTest.shownLines(Phone.menu())), 3000));
    }

    @Test
    public void pauseOnTheTitlePausesItsMusicAndTheKeyThatReturnsResumesIt() throws Exception {
        Player player = titleWithMusic();
        Phone.pause();
        // The result is asserted only after resume, so a failure here does not leave the phone
        // paused for the tests that follow.
        boolean paused = Phone.waitFor(() -> player.getState() != Player.STARTED, 2000);
        Phone.resume();
        assertTrue("the music pauses", paused);
        assertTrue("\"请按任意键返回!\" after the resume", Phone.waitFor(() -> (Boolean) Phone.get("unnamed.GameCanvas", ANY_KEY), 2000));
        assertPressAnyKeyScreen("pause-title");
        // GameCleanup.pause's Player.stop leaves the player prefetched, and the resume alone does
        // not start it.
        assertEquals("silent until a key", Player.PREFETCHED, player.getState());
        Phone.key(Phone.UP);
        assertTrue("the key gives the music back", Phone.waitFor(() -> player.getState() == Player.STARTED, 2000));
        // Still the same object: the key restarted the paused player instead of play building a
        // new one.
        assertSame(player, Phone.get("unnamed.GameCleanup", "player"));
        // Six title entries wrap around, so from 5 the next index is 0.
        int next = (Phone.getInt(TitleTextTest.TITLE, "selectedIndex") + 1) % 6;
        Phone.act(() -> Phone.key(Phone.RIGHT), () -> Phone.getInt(TitleTextTest.TITLE, "selectedIndex") == next,
                "the title takes keys again");
    }

    @Test
    public void soundSwitchStopsTheTitleMusicAndStartsItAgain() {
        titleWithMusic();
        // Entry 2 is 系统设定.
        TitleTextTest.select(2); // 系统设定
        settingsLine("声音-已开");
        Phone.key(Phone.SOFT_LEFT);
        // GameCleanup.stop closes the player and sets the field to null.
        assertTrue("sound off stops the player", Phone.waitFor(() -> Phone.get("unnamed.GameCleanup", "player") == null, 2000));
        assertFalse((Boolean) Phone.call("unnamed.GameScreen", "isSoundOn"));
        settingsLine("声音-已关");
        Phone.key(Phone.SOFT_LEFT);
        // Both checks are needed: the field must be set again and its player must have reached
        // STARTED.
        assertTrue("sound on starts it again", Phone.waitFor(() -> Phone.get("unnamed.GameCleanup", "player") != null
                && ((Player) Phone.get("unnamed.GameCleanup", "player")).getState() == Player.STARTED, 2000));
    }

    /** The title (a fresh phone if a test left the game), its music playing. */
    static Player titleWithMusic() {
        assertTrue("a scene", Phone.waitFor(() -> Phone.scene() != null, 10000)); // the canvas shows before its first scene
        // A test that left the game gets a freshly restarted phone, so it is back on the title.
        if (!Phone.scene().getClass().getName().equals(TitleTextTest.TITLE)) {
            Phone.stop();
            Phone.start();
        }
        // The test waits for title state 2 before it looks at the music.
        assertTrue("title menu open", Phone.waitFor(() -> Phone.getInt(Phone.scene(), "state") == 2, 10000));
        assertTrue("the title music plays (sound is on by default): if not, is ~/.asoundrc's null device there?",
                Phone.waitFor(() -> ((Player) Phone.get("unnamed.GameCleanup", "player")).getState() == Player.STARTED, 3000));
        return (Player) Phone.get("unnamed.GameCleanup", "player");
    }

    /** Opens 系统设定's list with FIRE and checks its sound line. */
    static void settingsLine(String label) {
        Phone.act(() -> Phone.key(Phone.FIRE), () -> Phone.menu() != null, "FIRE opens 系统设定");
        // The first item of the settings list is the sound line, and its label shows the current
        // setting.
        assertEquals(label, ((String[]) Phone.get(Phone.menu(), "items"))[0]);
    }

    /** Black screen, white text across its middle only (retried: the loop may not have drawn it yet). */
    static void assertPressAnyKeyScreen(String name) {
        int[] lit = new int[2];
        boolean ok = Phone.waitFor(() -> {
            // Both counts are reset on each try because waitFor reruns the whole check.
            lit[0] = lit[1] = 0;
            try {
                File f = new File("target/shots/" + name + ".png");
                Phone.screenshot(f);
                BufferedImage img = ImageIO.read(f);
                int h = img.getHeight();
                // The bottom 20 rows, where the soft-key icons are drawn, are skipped.
                for (int y = 0; y < h - 20; y++) { // above the soft-key icons
                    for (int x = 0; x < img.getWidth(); x++) {
                        if ((img.getRGB(x, y) & 0xffffff) != 0) {
                            // Rows from h/2 - 2 up to h/2 + 16 count as the middle: for a height
                            // of 320 that is rows 158 to 173.
                            lit[y >= h / 2 - 2 && y < h / 2 + 16 ? 0 : 1]++;
                        }
                    }
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // More than 50 lit pixels in the middle band and none anywhere else.
            return lit[0] > 50 && lit[1] == 0;
        }, 2000);
        assertTrue("text in the middle of a black screen: " + lit[0] + " lit there, " + lit[1] + " elsewhere", ok);
    }
}
