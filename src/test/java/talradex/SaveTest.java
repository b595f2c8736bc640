/*
 * Drives one game through four tests that share a phone and run in name order. The title's
 * settings toggle sound, a new game pays and saves slot 1, loads it back, refuses an empty slot,
 * then quits to the title and loads slot 1 from there. Each test starts where the previous one
 * left off: t3 starts on the story line t2 loaded into, and t4 relies on t2's save holding 37.
 * Game state is read through Phone's reflection, on GameScreen statics and on the current scene.
 * The helpers at the end are also called from PurchaseTest.
 */
package talradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The sound setting kept in EFglobal_003, and the save slots (saved once paid, loaded back in game and from the title, empty ones not). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // one phone: title first, then a game that saves and loads
public class SaveTest extends PhoneTest {
    /**
     * A class name, not a Class object: Phone.get and Phone.call treat a String target as a static
     * member of that class, loaded by the MIDlet's loader.
     */
    static final String GS = "unnamed.GameScreen";

    @Test
    public void t1_titleSoundSettingIsWrittenAndReadBackAtStart() throws Exception {
        // State 2 is the one StartTest treats as the title with its menu bar open; keys sent
        // earlier can be dropped.
        assertTrue("title menu", Phone.waitFor(() -> Phone.scene().getClass().getName().endsWith("TitleScreen")
                && Phone.getInt(Phone.scene(), "state") == 2, 10000));
        // Field.get hands back the array the field holds, so later reads of header see what the
        // game writes into it.
        byte[] header = (byte[]) Phone.get(GS, "saveHeader");
        assertEquals("sound on by default", 1, header[0] & 1);
        // act presses once more if selectedIndex has not moved within a second; two moves from 0
        // end on index 2, the settings entry.
        Phone.act(() -> Phone.key(Phone.RIGHT), () -> Phone.getInt("unnamed.TitleScreen", "selectedIndex") == 1, "RIGHT");
        Phone.act(() -> Phone.key(Phone.RIGHT), () -> Phone.getInt("unnamed.TitleScreen", "selectedIndex") == 2, "RIGHT");
        // Checking menu() for null first keeps items() from reading a field of null while the list
        // is still opening.
        Phone.act(() -> Phone.key(Phone.FIRE), () -> Phone.menu() != null && "声音-已开".equals(items(Phone.menu())[0]), "系统设定");
        Phone.screenshot(new File("target/shots/save-settings.png"));
        Phone.key(Phone.SOFT_LEFT); // toggles the sound line and closes the list
        assertTrue("list closed", Phone.waitFor(() -> Phone.menu() == null, 3000));
        // Same array as read before the toggle, so this sees the game's in-memory write.
        assertEquals("sound bit off", 0, header[0] & 1);

        // 0x11 has bit 0 set, so the final assertion can only pass if loadSaveData takes the
        // cleared bit from the record store; left at 0, header would pass without any read.
        header[0] = 0x11; // as a new start has it, then GameMIDlet.startApp's read
        // Calls are matched by name and argument count, so the null only has to fit the third
        // parameter of open.
        Phone.call("unnamed.SaveData", "open", "EFglobal_003", 1, null);
        // Record 1 of EFglobal_003 is read and its result handed straight to loadSaveData, before
        // close.
        Phone.call(GS, "loadSaveData", Phone.call("unnamed.SaveData", "read", 1));
        Phone.call("unnamed.SaveData", "close");
        assertEquals("sound off read back from EFglobal_003", 0, header[0] & 1);
    }

    @Test
    public void t2_savedSlotLoadsBack() throws Exception {
        newGameMenu();
        org.microemu.cldc.sms.Connection.setAccepting(true); // the test pays
        // The scene's own values array: writes here change the game's state directly, so 37 is
        // what the slot has to store.
        int[] values = (int[]) Phone.get(Phone.scene(), "values");
        values[1] = 37;
        openSaveDialog();
        // Unpaid, this would stop at the prompt, as PurchaseTest shows; here three boxes follow in
        // order: the SMS prompt, the send result, the saved notice.
        Phone.key(Phone.SOFT_LEFT); // 保存进度, slot 1
        okOn("10660000", "save-prompt");
        okOn("发送成功", null);
        okOn("记录已经保存", "save-saved");
        byte[] header = (byte[]) Phone.get(GS, "saveHeader");
        // header[1] marks slot 1; it is 0 on a fresh record store.
        assertEquals("slot 1 marked", 1, header[1]);
        String date = ((String[]) Phone.get(GS, "saveDates"))[0];
        // Expected form: three colon-separated numbers, a space, a four-digit year and two more
        // dash-separated numbers.
        assertTrue("slot 1 dated: " + date, date.matches("\\d+:\\d+:\\d+ \\d{4}-\\d+-\\d+"));
        // One message for the whole purchase and save, counted by the SMS connection class.
        assertEquals(1, org.microemu.cldc.sms.Connection.sentCount);

        // Overwritten so that reading 37 after the load can only come from slot 1.
        values[1] = 99;
        Phone.key(Phone.RIGHT); // 载入进度
        // Tab 1 is the load tab; the slot list keeps its first row, slot 1.
        assertTrue(Phone.waitFor(() -> Phone.getInt(Phone.top(), "selectedTab") == 1, 2000));
        Phone.screenshot(new File("target/shots/save-load.png"));
        Phone.key(Phone.SOFT_LEFT); // slot 1
        // A load ends back on a story line, shown as a TextBox at the top of the menu chain.
        assertTrue("back in the story", Phone.waitFor(() -> Phone.top().getClass().getName().endsWith("TextBox"), 10000));
        Phone.screenshot(new File("target/shots/save-loaded.png"));
        assertEquals("value restored from slot 1", 37, ((int[]) Phone.get(Phone.scene(), "values"))[1]);
        // currentSlot counts from 0, so slot 1 is 0.
        assertEquals("playing slot 1", 0, Phone.getInt(GS, "currentSlot"));
    }

    @Test
    public void t3_emptySlotLoadsNothing() throws Exception {
        Phone.key(Phone.SOFT_RIGHT); // leave the line: the in-game menu
        // Phone.get throws while the top widget has no items field, and waitFor counts that as not
        // yet.
        assertTrue(Phone.waitFor(() -> Phone.get(Phone.top(), "items") != null && Phone.menu().getClass().getName().endsWith("MainMenuScreen"), 5000));
        // Sentinel 55 and the map object are taken before the load attempt, so any load shows up
        // as a changed value or a new map.
        int[] values = (int[]) Phone.get(Phone.scene(), "values");
        values[1] = 55;
        Object map = Phone.get(Phone.scene(), "map");
        openSaveDialog();
        Phone.key(Phone.RIGHT); // 载入进度
        Phone.key(Phone.DOWN); // slot 2, never saved
        // Both indexes count from 0: tab 1 is load, row 1 is slot 2.
        assertTrue(Phone.waitFor(() -> Phone.getInt(Phone.top(), "selectedTab") == 1 && Phone.getInt(Phone.top(), "selected") == 1, 2000));
        Phone.key(Phone.SOFT_LEFT);
        // Choosing an empty slot closes the dialog and leaves the in-game menu on top.
        assertTrue("back to the in-game menu", Phone.waitFor(() -> Phone.get(Phone.top(), "items") != null, 3000));
        Phone.sleep(500); // a load would fade out and leave the menu now
        Phone.screenshot(new File("target/shots/save-empty.png"));
        assertTrue("menu still open", Phone.menu().getClass().getName().endsWith("MainMenuScreen"));
        assertEquals("values untouched", 55, values[1]);
        // Identity, not equality: a reload that builds a new map object fails this.
        assertTrue("same map", map == Phone.get(Phone.scene(), "map"));
        assertEquals("still slot 1", 0, Phone.getInt(GS, "currentSlot"));
        // header[2] marks slot 2; it stays 0.
        assertEquals("slot 2 still empty", 0, ((byte[]) Phone.get(GS, "saveHeader"))[2]);
    }

    @Test
    public void t4_exitToTitleThenLoadTheSlotFromTheTitle() throws Exception {
        for (int i = 0; i < 7; i++) {
            Phone.key(Phone.DOWN); // in-game menu: 退出游戏 is the last row
        }
        // Confirms the seven presses landed on 退出游戏, so a change in the menu's rows fails here
        // instead of at the confirm box.
        assertEquals("退出游戏", items(Phone.top())[Phone.getInt(Phone.top(), "selected")]);
        Phone.key(Phone.SOFT_LEFT);
        okOn("你确定要退出游戏吗", null);
        assertTrue("faded out to the title", Phone.waitFor(() -> Phone.scene().getClass().getName().endsWith("TitleScreen")
                && Phone.getInt(Phone.scene(), "state") == 2, 10000));
        // StartTest sees 0 on a fresh store; with slot 1 saved the title preselects index 1.
        assertEquals("a save exists: 载入游戏 first", 1, Phone.getInt("unnamed.TitleScreen", "selectedIndex"));
        // Three items, one per slot; act presses FIRE again if the first press is dropped.
        Phone.act(() -> Phone.key(Phone.FIRE), () -> Phone.top() != null && items(Phone.top()).length == 3, "载入游戏 lists the slots");
        Phone.key(Phone.SOFT_LEFT); // slot 1
        assertTrue("the saved game goes on", Phone.waitFor(() -> Phone.scene().getClass().getName().equals(GS)
                && Phone.top() != null && Phone.top().getClass().getName().endsWith("TextBox"), 10000));
        // Map 1 and 37 are what t2 saved; the 55 set in t3 was never saved, so the load brings 37
        // back.
        assertEquals("its map", 1, Phone.getInt(Phone.scene(), "mapIndex"));
        assertEquals("its values", 37, ((int[]) Phone.get(Phone.scene(), "values"))[1]);
    }

    /** Title 开始游戏, then the right soft key on the first line of the story opens the in-game menu. */
    static void newGameMenu() {
        assertTrue(Phone.waitFor(() -> Phone.getInt(Phone.scene(), "state") == 2, 10000));
        // Up to six LEFT presses, stopping at index 0; this covers a fresh store (already 0) and
        // one with a save (preselected 1).
        for (int i = 0; i < 6 && Phone.getInt("unnamed.TitleScreen", "selectedIndex") != 0; i++) {
            Phone.key(Phone.LEFT);
        }
        Phone.act(() -> Phone.key(Phone.FIRE), () -> Phone.scene().getClass().getName().equals(GS), "开始游戏");
        assertTrue("first line of the story", Phone.waitFor(() -> Phone.top() != null && Phone.top().getClass().getName().endsWith("TextBox"), 10000));
        // Pressed on the first line of the story; newGameMenu returns with the in-game menu on
        // top.
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue("in-game menu", Phone.waitFor(() -> Phone.get(Phone.top(), "items") != null, 5000));
    }

    /** In-game menu → 读取存档. */
    static void openSaveDialog() {
        // Four DOWN presses from the row the menu opens on; the next assertion fails at once if
        // they land anywhere but 读取存档.
        for (int i = 0; i < 4; i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals("读取存档", items(Phone.top())[Phone.getInt(Phone.top(), "selected")]);
        Phone.key(Phone.SOFT_LEFT);
        assertTrue("save dialog", Phone.waitFor(() -> Phone.top().getClass().getName().endsWith("SaveDialog"), 3000));
    }

    /** Waits for a message box with this text, screenshots it, presses OK. */
    static void okOn(String text, String shot) throws Exception {
        // The failure message carries whatever text is on screen, which shows which box came
        // instead.
        assertTrue("message " + text + ", on screen: " + text(),
                Phone.waitFor(() -> text().contains(text), 5000));
        if (shot != null) {
            Phone.screenshot(new File("target/shots/" + shot + ".png"));
        }
        Phone.key(Phone.SOFT_LEFT);
        // Waiting for the box to close keeps the next okOn from matching this same box when the
        // texts overlap.
        assertTrue(Phone.waitFor(() -> !text().contains(text), 3000));
    }

    static String text() {
        Object w = Phone.top();
        // Only a TextBox at the top counts; anything else gives "", so callers can use contains()
        // without a null check.
        return w != null && w.getClass().getName().endsWith("TextBox") ? String.join("", (String[]) Phone.get(w, "lines")) : "";
    }

    static String[] items(Object list) {
        return (String[]) Phone.get(list, "items");
    }
}
