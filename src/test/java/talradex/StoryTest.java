/*
 * Plays one new game from the title through the scripts of map 1 and map 2, checking the scene's
 * flags and values after each step. Tests run in name order and each resumes where the last
 * stopped, so removing or reordering one moves the story under the rest. playUntil reads on,
 * declining purchases, until a line shows; test4 accepts SMS sending for one paid touch and then
 * turns it off. The last three tests call GameScreen, ChoiceList and GameCanvas directly and do
 * not depend on the story position; test8 pushes its own list onto the canvas and pops it again.
 */
package talradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 3: the map scripts (LoadProgress, /map/s1.dat and s2.dat) played from 开始游戏, one game through the tests in
 * the order of their names. Flags: 1 the story step, 2 the first choice, 3 the touch choice; values: 1 and 2 the
 * hearts of 林小雨 and 苏晓晴, 5 the day, 6 the time slot.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends PhoneTest {
    /**
     * JUnit runs PhoneTest's startPhone before this, so the phone is already on the game canvas.
     */
    @BeforeClass
    public static void newGame() {
        assertTrue("title menu open", Phone.waitFor(() -> Phone.scene().getClass().getName().equals("unnamed.TitleScreen")
                && Phone.getInt(Phone.scene(), "state") == 2, 10000));
        Phone.act(() -> Phone.key(Phone.FIRE), () -> Phone.scene().getClass().getName().equals("unnamed.GameScreen"), "开始游戏");
    }

    @Test
    public void test1NewGameRunsTheFirstEvents() throws Exception {
        assertTrue(Phone.waitFor(() -> shown().startsWith("新学期的第一天"), 10000));
        assertEquals("a TextBox is the menu top", "unnamed.TextBox", Phone.menu().getClass().getName());
        // total and loaded are static int arrays read at index 0; both equal to 9 means the map 1
        // script was read through to its end.
        assertEquals("script of map 1: 9 events", 9, total());
        assertEquals("all read", 9, ((int[]) Phone.get("unnamed.LoadProgress", "loaded"))[0]);
        assertEquals("day 1", 1, value(5));
        // formatTime turns the time slot in value 6 into the clock text.
        assertEquals("9:00AM", "9:00AM", Phone.call("unnamed.GameScreen", "formatTime", value(6)));
        // The scene's map object keeps the place name in its text field.
        assertEquals("place name", "教学楼", Phone.get(Phone.get(Phone.scene(), "map"), "text"));
        Phone.screenshot(new File("target/shots/story-first-line.png"));
    }

    @Test
    public void test2RightSoftKeyOpensTheMenuAndTheLineGoesOn() {
        playUntil("你好，你也是这个班的新同学吗");
        // The first SOFT_RIGHT opens the in-game menu, the second closes it, and the line must
        // come back rather than be skipped.
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue("in-game menu", Phone.waitFor(() -> Phone.menu().getClass().getName().equals("unnamed.MainMenuScreen"), 3000));
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue("the same line again", Phone.waitFor(() -> shown().startsWith("你好，你也是这个班的新同学吗"), 3000));
    }

    @Test
    public void test3ChoiceAnswerLandsInItsFlagAndSelectsItsBranch() {
        playUntil("你怎样回答她");
        // DOWN moves to the second answer; flag 2 then holds 2, so answers are stored counting
        // from 1.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SOFT_LEFT); // 嗯。
        assertTrue(Phone.waitFor(() -> shown().startsWith("……真是个冷淡的人"), 3000));
        assertEquals("second answer", 2, flag(2));
        playUntil("下午，你在图书馆");
        // Worked: the heart starts at 20 and that branch takes 5 off, giving 15.
        assertEquals("heart 20, then -5 on that branch", 15, value(1));
        assertEquals("2:00PM", "2:00PM", Phone.call("unnamed.GameScreen", "formatTime", value(6)));
    }

    @Test
    public void test4PaidTouchOnAZoneGivesThatZonesAnswer() {
        playUntil("啊，够不着");
        // Accepting here lets the send succeed; playUntil would decline the prompt, so FIRE is
        // pressed by hand to accept.
        org.microemu.cldc.sms.Connection.setAccepting(true); // the gateway as MicroEmulator's Connector loads it
        Phone.key(Phone.FIRE);
        assertTrue("the purchase is asked", Phone.waitFor(() -> shown().contains("是否继续"), 3000));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> shown().startsWith("发送成功，可以使用触摸功能"), 5000));
        Phone.key(Phone.FIRE);
        assertTrue("the hand over the portrait", Phone.waitFor(() -> Phone.top().getClass().getName().equals("unnamed.MazeScene")
                && Phone.get(Phone.scene(), "portraitBounds") != null, 3000));
        int[] bounds = (int[]) Phone.get(Phone.scene(), "portraitBounds");
        int w = (Integer) Phone.call(Phone.canvas(), "getWidth"), h = (Integer) Phone.call(Phone.canvas(), "getHeight");
        // For example, with a 240 by 320 canvas, bounds[0] of -40 and bounds[3]-bounds[2] of 200:
        // x = 120 - 40 + 30 - 8 = 102 and y = 320 - 200 + 50 + 5 = 175.
        int x = (w >> 1) + bounds[0] + 3 * 10 - 8, y = h - (bounds[3] - bounds[2]) + 5 * 10 + 5; // grid cell row 5, column 3: zone 3
        Phone.pointer(x, y); // the hand goes there
        Phone.pointer(x, y); // a touch where the hand is
        assertTrue(Phone.waitFor(() -> shown().startsWith("呀！你、你干什么"), 5000));
        assertEquals("zone 3", 3, flag(3));
        // Still 15 at her line; test5 sees the +5 as 20.
        assertEquals("+5 comes after her line", 15, value(1));
        // Turned off so later gates are unpaid, as test6 needs.
        org.microemu.cldc.sms.Connection.setAccepting(false);
    }

    @Test
    public void test5ChangeMapLoadsTheSecondMapsScript() {
        playUntil("第二天上午");
        assertEquals("map 2", 2, Phone.getInt(Phone.scene(), "mapIndex"));
        assertEquals("script of map 2", 4, total());
        // Flag 1 is not reset by the map change; it carries the story step on from map 1.
        assertEquals("flags go on across maps", 6, flag(1));
        assertEquals("day 2", 2, value(5));
        assertEquals("heart 15 + 5 from the touch", 20, value(1));
        assertEquals("操场", Phone.get(Phone.get(Phone.scene(), "map"), "text"));
    }

    @Test
    public void test6UnpaidGateSkipsThePaidStoryAndTheEndIsTheTitle() {
        playUntil("后面的剧情还没有开通");
        // playUntil answered the gate's question with SOFT_RIGHT, so the gated event was skipped
        // and the heart stays at 20.
        assertEquals("the gated event did not run", 20, value(1));
        playUntil("未完待续");
        Phone.key(Phone.FIRE);
        assertTrue("back to the title", Phone.waitFor(() -> Phone.scene().getClass().getName().equals("unnamed.TitleScreen"), 10000));
    }

    @Test
    public void test7ClockAroundNoon() {
        String[] times = { "11:30AM", "12:00PM", "12:30PM", "1:00PM", "1:30PM", "2:00PM" };
        for (int slot = 7; slot <= 12; slot++) {
            // Each slot adds 30 minutes: slot 7 is 11:30AM, slot 9 is 12:30PM, and slot 10 wraps
            // to 1:00PM, not 13:00.
            assertEquals("slot " + slot, times[slot - 7], Phone.call("unnamed.GameScreen", "formatTime", slot));
        }
    }

    @Test
    public void test8TapOnARowOfAScrolledChoiceListKeepsTheListWhereItIs() throws Exception {
        String[] answers = new String[30];
        for (int i = 0; i < answers.length; i++) {
            answers[i] = "回答" + i;
        }
        // w is seven times the width of one CJK character, measured by the canvas's own textWidth.
        int h = Phone.getInt("unnamed.GameCanvas", "screenHeight"), w = 7 * (Integer) Phone.call("unnamed.GameCanvas", "textWidth", "一");
        Object list = Phone.cls("unnamed.ChoiceList").getConstructor(int.class, int.class, int.class, int.class, String.class, String[].class,
                byte[].class, Phone.cls("unnamed.GameCanvas"), Phone.cls("unnamed.Scene")) // showChoice's list
                .newInstance(2, 10, w, h, null, answers, new byte[30], Phone.canvas(), null);
        // Pushing the list makes it the top of the menu chain, so keys and pointer events go to
        // it.
        Phone.call(Phone.canvas(), "pushMenu", list);
        int visible = Phone.getInt(list, "visibleCount");
        // Starting on row 0, visible+8 presses select row visible+8, and keeping it on the last
        // visible row gives offset (visible+8) - visible + 1 = 9 for any page height.
        for (int i = 0; i < visible + 8; i++) {
            Phone.key(Phone.DOWN);
        }
        assertTrue("DOWN past the last row scrolls", Phone.waitFor(() -> Phone.getInt(list, "scrollOffset") == 9, 2000));
        // One pixel inside the sixth visible row, so the item is scrollOffset + 5 = 14.
        Phone.pointer(10, ((int[]) Phone.get(list, "rowTops"))[5] + 1); // a row on screen, its item past the first page
        assertEquals("the tapped item is selected", 14, Phone.getInt(list, "selected"));
        assertEquals("and the list stays where it is", 9, Phone.getInt(list, "scrollOffset"));
        // Popping restores the chain the story had, for whatever runs next.
        Phone.call(Phone.canvas(), "popMenu");
    }

    @Test
    public void test9LoadingBarDrawsThePartOfItsImageItIsAskedFor() {
        // The source image is red in its left 10 columns and blue in its right 10.
        Image bar = Image.createImage(20, 10), shown = Image.createImage(10, 10);
        Graphics g = bar.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 10, 10);
        g.setColor(0x0000ff);
        g.fillRect(10, 0, 10, 10);
        Phone.call("unnamed.GameCanvas", "drawImageClipped", shown.getGraphics(), bar, 0, 0, 10, 0, 10, 10);
        int[] rgb = new int[1];
        // Pixel (5, 5) of the 10 by 10 target; masking drops the alpha byte that getRGB returns.
        shown.getRGB(rgb, 0, 1, 5, 5, 1, 1);
        assertEquals("the right half of the image, from source x 10", 0x0000ff, rgb[0] & 0xffffff);
    }

    /** Reads on as a player who declines every purchase, until a box whose text contains text is shown. */
    private static void playUntil(String text) {
        // At most 60 rounds, each waiting 300 ms for the text before pressing one key.
        for (int i = 0; i < 60; i++) {
            if (Phone.waitFor(() -> shown().contains(text), 300)) {
                return;
            }
            // Boolean.TRUE.equals also gives false when the field holds null.
            if (Boolean.TRUE.equals(Phone.get("unnamed.GameScreen", "showingSplash"))) {
                Phone.key(Phone.SOFT_LEFT); // the CG: 按左功能键继续
            } else if (shown().contains("是否")) {
                Phone.key(Phone.SOFT_RIGHT);
            } else if (Phone.menu() == null) {
                Phone.key(Phone.SOFT_LEFT); // a notice
            } else {
                // Otherwise FIRE moves the current box on to its next line.
                Phone.key(Phone.FIRE);
            }
        }
        fail("never shown: " + text + "; shown: " + shown());
    }

    /** The text of the topmost TextBox of the menu chain, "" when none. */
    private static String shown() {
        String text = "";
        // The whole chain is walked and the last TextBox wins, so a box under a choice list or a
        // touch scene still counts.
        for (Object w = Phone.menu(); w != null; w = Phone.get(w, "next")) {
            if (w.getClass().getName().equals("unnamed.TextBox")) {
                text = String.join("", (String[]) Phone.get(w, "lines"));
            }
        }
        return text;
    }

    private static int total() {
        return ((int[]) Phone.get("unnamed.LoadProgress", "total"))[0];
    }

    private static int value(int i) {
        // Indexes as in the class comment: 1 and 2 the hearts, 5 the day, 6 the time slot.
        return ((int[]) Phone.get(Phone.scene(), "values"))[i];
    }

    private static int flag(int i) {
        // Flags are bytes: 1 the story step, 2 the first choice, 3 the touch zone.
        return ((byte[]) Phone.get(Phone.scene(), "flags"))[i];
    }
}
