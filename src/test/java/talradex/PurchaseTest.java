package talradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.cldc.sms.Connection;

/** "Save any time" is bought by SMS; unpaid, saving stops at the prompt; paid by the test, it goes through. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // one phone: unpaid first, then the purchase (kept in EF003)
public class PurchaseTest extends PhoneTest {
    /**
     * A static field here holds the save header and dates.
     */
    static final String GS = "unnamed.GameScreen";

    @Test
    public void t1_unpaidSaveStopsAtThePrompt() throws Exception {
        Connection.setAccepting(false); // the stand-in as the game finds it
        SaveTest.newGameMenu();
        SaveTest.openSaveDialog();
        Phone.key(Phone.SOFT_LEFT); // 保存进度, slot 1
        SaveTest.okOn("需发送短信到10660000", "buy-prompt");
        assertTrue("send fails", Phone.waitFor(() -> SaveTest.text().contains("短信发送失败"), 5000));
        Phone.screenshot(new File("target/shots/buy-failed.png"));
        Phone.key(Phone.SOFT_RIGHT); // no retry
        assertTrue("back at the slots", Phone.waitFor(() -> Phone.top().getClass().getName().endsWith("SaveDialog"), 3000));
        Phone.sleep(300);
        assertTrue("no save message", Phone.top().getClass().getName().endsWith("SaveDialog"));
        byte[] header = (byte[]) Phone.get(GS, "saveHeader");
        // header[1] becomes 1 once slot 1 is written, as t2 shows. Here bytes 1..3 must all stay
        // 0.
        assertEquals("no slot written", 0, header[1] + header[2] + header[3]);
        assertEquals("无", ((String[]) Phone.get(GS, "saveDates"))[0]);
        assertEquals("nothing sent", 0, Connection.sentCount);
        // Unbought, these records read 1 and 2. t2 expects both at 0 once bought.
        assertEquals("record 32 unbought", 1, readValue(32, 1));
        assertEquals("record 33 unbought", 2, readValue(33, 2));
    }

    @Test
    public void t2_boughtSaveAnyTimeSavesWithoutPrompt() throws Exception {
        // Connection's counters carry over from t1, where sentCount stayed 0.
        Connection.setAccepting(true); // the test pays
        // This relies on t1 leaving the slot dialog open. Back lands on 读取存档, so UP reaches 特别服务.
        Phone.key(Phone.SOFT_RIGHT); // slots closed: the in-game menu, on 读取存档
        Phone.key(Phone.UP);
        assertTrue(Phone.waitFor(() -> "特别服务".equals(SaveTest.items(Phone.top())[Phone.getInt(Phone.top(), "selected")]), 3000));
        Phone.key(Phone.SOFT_LEFT);
        assertTrue("特别服务", Phone.waitFor(() -> Phone.top().getClass().getName().endsWith("SaveDialog"), 3000));
        Phone.key(Phone.SOFT_LEFT); // the "save any time" row
        // The first OK answers the prompt and the message is sent. The second OK is on the success
        // notice.
        SaveTest.okOn("需发送短信到10660000", null);
        SaveTest.okOn("发送成功", "buy-sent");
        assertTrue(Phone.waitFor(() -> Phone.top().getClass().getName().endsWith("SaveDialog"), 3000));
        assertEquals("one message", 1, Connection.sentCount);
        assertEquals("sms://10660000", Connection.lastAddress);
        assertEquals("record 32 bought", 0, readValue(32, 1));
        assertEquals("record 33 bought", 0, readValue(33, 2));
        assertEquals("随时保存功能", ((String[]) Phone.get(Phone.top(), "options"))[0]);
        // A second purchase only says it is bought: sentCount is still 1 at the end.
        Phone.key(Phone.SOFT_LEFT); // once more: it says it is bought
        SaveTest.okOn("随时保存功能已经购买", "buy-owned");

        Phone.key(Phone.SOFT_RIGHT);
        // DOWN goes from 特别服务 back to 读取存档.
        Phone.key(Phone.DOWN); // 读取存档
        assertTrue(Phone.waitFor(() -> "读取存档".equals(SaveTest.items(Phone.top())[Phone.getInt(Phone.top(), "selected")]), 3000));
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(() -> Phone.top().getClass().getName().endsWith("SaveDialog"), 3000));
        Phone.key(Phone.SOFT_LEFT); // 保存进度, slot 1: no prompt now
        SaveTest.okOn("记录已经保存", "buy-saved");
        assertEquals("slot 1 written", 1, ((byte[]) Phone.get(GS, "saveHeader"))[1]);
        assertEquals("nothing more sent", 1, Connection.sentCount);
    }

    static int readValue(int record, int value) {
        return ((Number) Phone.call("unnamed.SaveDataStore", "readValue", record, value)).intValue();
    }
}
