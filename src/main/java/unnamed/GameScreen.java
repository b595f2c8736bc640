/*
 * Runs the in-game scene. It loads a map through LoadProgress, SplashLoader and MapData, then
 * paints it with a weekday and time header, an optional speaker portrait and a message-log
 * overlay. Text boxes, NPC dialogs, choice menus, fades and the profile screen each run as
 * blocking loops that call MapData.updateAll, paint and canvas.renderFrame themselves until they
 * are closed. Global settings (the sound bit, movement speed and which slots are used) live in the
 * static saveHeader and saveDates and are written to the "EFglobal_003" record. Per-game state
 * (flags, values, skills and map index) goes to one of three "_slot" records. Every menu selection
 * comes back as a byte action id that handleCommand dispatches, and some ids first run an SMS
 * sending loop whose progress is kept in SaveDataStore counters.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements ScreenListener, Runnable, Scene {
    /**
     * Slot of the game last saved or loaded, or -1 for none. At -1 the constructor starts a fresh
     * game and saveSlot creates a new record instead of opening or copying one.
     */
    static byte currentSlot = -1;
    /**
     * Settings block that writeSaveData writes byte for byte. Bit 0 of byte 0 is the sound switch.
     * Bytes 1 to 3 hold 1 once save slots 0 to 2 are used, since the code reads saveHeader[slot +
     * 1]. Byte 4 is the movement speed, where 8 counts as fast.
     */
    static byte[] saveHeader = {0x11, 0, 0, 0, 0x04, 0};
    /**
     * While true, paint draws the splash instead of the map and onTick waits for YES or FIRE to
     * rebuild the map.
     */
    public static boolean showingSplash = false;
    /**
     * Set when the player cancels a text box or NPC dialog with KEY_NO. onTick opens the main menu
     * while it is set, and resetGame clears it.
     */
    public static boolean menuRequested = false;

    /**
     * Slot 0 of the four skill slots keeps 0 and slots 1 to 3 get -127. With a current slot, the
     * saved game is then restored over these defaults.
     */
    public GameScreen() {
        skillSlots = new byte[4];
        for (int i = 1; i < 4; i++) {
            skillSlots[i] = -127;
        }
        if (currentSlot != -1) {
            loadSlot(currentSlot);
            return;
        }
        // Only a new game, with no slot to load, clears header byte 5.
        saveHeader[5] = 0;
    }

    public static boolean isSoundOn() {
        // Only bit 0 counts, so any odd value means on: setSound(1) turns sound on and setSound(0)
        // turns it off.
        if ((saveHeader[0] & 0x1) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isFastSpeed() {
        // Only exactly 8 counts as fast; setSpeed(4) from action 17 makes this false.
        if (saveHeader[4] == 8) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the whole byte, saves the settings at once, then applies the change. When sound is
     * on, the last track is restarted either by file path (replayFile) or by numeric id, with the
     * loop count last recorded. When sound is off, playback stops.
     */
    public static void setSound(byte sound, boolean replayFile) {
        saveHeader[0] = sound;
        // The global record must be open before writeSaveData runs, because that method only calls
        // SaveData.write(data, 1) on whatever record is open.
        SaveData.open("EFglobal_003", 1, null);
        writeSaveData();
        SaveData.close();
        if ((saveHeader[0] & 0x1) != 0) {
            if (replayFile) {
                playMusicFile(currentMusic, musicLoopCount);
            } else {
                playMusic(currentMusicId, musicLoopCount);
            }
        } else {
            GameCleanup.stop();
        }
    }

    /**
     * Persists right away through the same open, write and close sequence as setSound; the stored
     * value takes effect wherever isFastSpeed is read.
     */
    public static void setSpeed(byte speed) {
        saveHeader[4] = speed;
        SaveData.open("EFglobal_003", 1, null);
        writeSaveData();
        SaveData.close();
    }

    /**
     * Reads the settings record in the layout writeSaveData produces: a type byte of 3, a length
     * byte, that many header bytes, then three UTF slot labels. A record of any other type is not
     * read; the current in-memory defaults are written back instead.
     */
    public static void loadSaveData(DataInputStream stream) {
        try {
            byte type;
            if ((type = stream.readByte()) == 3) {
                // The stored length decides how many header bytes are read, so it must not exceed
                // the six entries of saveHeader.
                byte length = stream.readByte();
                for (int i = 0; i < length; i++) {
                    saveHeader[i] = stream.readByte();
                }
                // A fresh array replaces the labels before reading. If a read throws, the
                // exception is printed and swallowed, and the entries not yet read stay null.
                saveDates = new String[3];
                for (int i = 0; i < saveDates.length; i++) {
                    saveDates[i] = stream.readUTF();
                }
            } else {
                writeSaveData();
            }
        } catch (Exception pe) {
            pe.printStackTrace();
        }
    }

    /**
     * Writes the type byte 3, the header length, the header bytes and each slot label, in the
     * order loadSaveData reads them. With the defaults this is 8 bytes plus three labels of 5
     * bytes each: a 2-byte length and 3 UTF-8 bytes for "无". That makes 23 bytes in all.
     */
    private static void writeSaveData() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bos);
            stream.writeByte(3);
            stream.writeByte(saveHeader.length);
            for (int i = 0; i < saveHeader.length; i++) {
                stream.writeByte(saveHeader[i]);
            }
            for (int i = 0; i < saveDates.length; i++) {
                stream.writeUTF(saveDates[i]);
            }
            byte[] data = bos.toByteArray();
            SaveData.write(data, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the id and loop count even when sound is off, so setSound can start the same track
     * later. The file path is built from the id, so id 3 plays "/3.mid".
     */
    public static void playMusic(byte music, byte loopCount) {
        currentMusicId = music;
        musicLoopCount = loopCount;
        if ((saveHeader[0] & 0x1) != 0) {
            GameCleanup.play("/" + music + ".mid", loopCount);
        }
    }
    /**
     * Last id passed to playMusic, replayed by setSound when replayFile is false.
     */
    private static byte currentMusicId;
    /**
     * Loop count shared by both play methods, so setSound reuses whichever was set last.
     */
    private static byte musicLoopCount = -1;
    /**
     * Same as playMusic but keyed by a full resource path; showSplash uses it with -1 as the loop
     * count.
     */
    private static void playMusicFile(String file, byte loopCount) {
        currentMusic = file;
        musicLoopCount = loopCount;
        if ((saveHeader[0] & 0x1) != 0) {
            GameCleanup.play(file, loopCount);
        }
    }

    public static void stopMusic(byte fadeIn) {
        GameCleanup.stop();
    }
    /**
     * Labels for the three save slots, shown as the entries of the save and load menus. Each
     * starts as "无" and saveSlot replaces it with the time and date of the save.
     */
    static String[] saveDates = {"无", "无", "无"};
    /**
     * Slot records are named prefix + "_slot" + n, so slot 2 becomes "findlove_slot2".
     */
    private String savePrefix = "findlove";
    /**
     * Script state saved with the slot. showChoice stores the chosen action id here, and the SMS
     * flows set index 120 to 1 when they finish.
     */
    private byte[] flags = new byte[128];
    /**
     * True only while the MazeScene touch menu runs. paint then centres the portrait instead of
     * placing it beside the text box.
     */
    private boolean touchChoice = false;
    private GameCanvas canvas;
    /**
     * Indexed by action id: labelsFor turns ids into text, and handleCommand switches on the same
     * ids. For example, id 3 is "系统" and ids 14 and 15 are the two sound states. Empty strings
     * fill ids that have no label.
     */
    private String[] menuLabels = {"人物", "物品", "技能", "系统", "保存", "加载", "选项", "退出", "", "", "", "", "", "", "声音-已开", "声音-已关", "移动速度-慢", "移动速度-快", "", "", "", "", "使用", "丢弃", "装备", "购买", "攻", "商", "物", "状态", "防", "逃", "", "", "", "", "开通永久双倍经验", "开通永久三倍经验", "购买20000G游戏币", "购买避怪戒指", "取消人物等级限制", "物品掉落概率翻倍", "购买速度之鞋", "角色连升3级", "战斗胜利", "开通无限心剑技能"};

    int screenWidth;
    int screenHeight;

    /**
     * Last path passed to playMusicFile, replayed by setSound when replayFile is true.
     */
    private static String currentMusic;
    private Graphics graphics = null;
    /**
     * Makes onHide and onShow act once per transition, so music is paused once and graphics are
     * fetched again once.
     */
    private boolean paused;
    private MessageLog messageLog = null;

    /**
     * While true, paint draws the message log over the scene; it turns false once the log has no
     * messages left.
     */
    private boolean dirty;
    /**
     * Measured height of the last NPC text box; paint uses it to place the portrait just above the
     * box.
     */
    private int textBoxHeight = 0;

    private MainMenuScreen menuScreen;

    private ProfileScreen pendingPopup;
    /**
     * These three fields change together. portraitKind and portraitIndex record which actor
     * portrait and expression are loaded, so showNpcDialog reloads only on a change. Every reset
     * zeroes all three.
     */
    private Sprite portrait = null;
    public byte portraitKind = 0;
    private byte portraitIndex = 0;

    /**
     * Time of the last key-triggered System.gc, used so it runs at most once per 2000 ms.
     */
    private long lastGcTime;
    /**
     * Portrait frame bounds, computed on the first touch-mode frame and dropped again when paint
     * leaves touch mode. Entry 3 is used as the height.
     */
    public int[] portraitBounds;

    private SplashLoader map = null;
    /**
     * Only index 0 is filled, by enterMap; changeMap and the splash exit move that actor.
     */
    private MapData[] npcs;
    private Vector extraItems = null;
    /**
     * Only the first skillCount entries are valid; hasSkill and saveSlot read no further.
     */
    private byte[] skillSlots;
    byte skillCount = 1;
    /**
     * Drawing mode: 0 paints the scene, and 2 (from setMode(false)) leaves only the message log
     * overlay.
     */
    private byte mode = 0;
    /**
     * Map currently shown. saveSlot writes it, and init treats map 100 differently.
     */
    private byte mapIndex;
    private String[] chatLines;
    /**
     * Starts at -1 so the first showProgress call builds chatLines; the value 0 means the lines
     * have been built.
     */
    private byte chatState = -1;
    private long chatTime;
    /**
     * Frame counter shared by the fade loops and stepFadeFrame. It is static because stepFadeFrame
     * is static, and both loops reset it to 0 when they end.
     */
    private static int animStep;
    /**
     * Fade state machine: 0 resets the step, 1 and 2 run the fade, and 3 ends the loop. It is
     * reset to 0 afterwards so the next fade starts cleanly.
     */
    private int animPhase;

    /**
     * Reads the slot record in saveSlot's layout: status 1, map index, the 128 flags, 128 ints,
     * the skill count and that many skill ids, for 643 bytes plus one per skill. A status other
     * than 1 means no usable save, so currentSlot drops back to -1 and nothing is changed.
     */
    private void loadSlot(int slot) {
        try {
            SaveData.open(this.savePrefix + "_slot" + slot, 5, null);
            DataInputStream stream;
            byte status;
            if ((status = (stream = SaveData.read(1)).readByte()) == 1) {
                // The saved map goes into startMap, so the next enterMap(startMap, ...) resumes on
                // that map.
                startMap = stream.readByte();
                int len = this.flags.length;
                for (int i = 0; i < len; i++) {
                    this.flags[i] = stream.readByte();
                }

                for (int i = 0; i < 128; i++) {
                    this.values[i] = stream.readInt();
                }
                // skillSlots has four entries, so a stored count above 4 cannot be read back.
                skillCount = stream.readByte();
                for (int i = 0; i < skillCount; i++) {
                    skillSlots[i] = stream.readByte();
                }
            } else {
                currentSlot = -1;
            }
            SaveData.close();
        } catch (Exception pe) {
            pe.printStackTrace();
        }
    }
    private boolean loading;
    /**
     * Map loaded by onEnter when nothing has been restored from a slot.
     */
    private byte startMap = 1;
    /**
     * 128 script integers saved with the slot. Index 0 is gold for addGold and setSkillLevel,
     * index 5 is the day for weekdayName, and index 6 is the half-hour for formatTime.
     */
    int[] values = new int[128];

    /**
     * If the slot is already used, an overwrite prompt comes first. Then the record is prepared,
     * the game state is written and the slot is marked used. The time-stamped label and header are
     * saved to the global record, and only after the success message does currentSlot point at
     * this slot. Any exception closes the record and shows the failure message instead.
     */
    private void saveSlot(int slot) {
        // showConfirm returns 1 when the prompt is not accepted, which leaves the old save
        // untouched.
        if (saveHeader[slot + 1] == 1 &&  showConfirm("你确定要覆盖原来的记录吗?", (byte) 0, (byte) 1, true, true, true) == 1) {
            return;
        }
        try {
            if (currentSlot == -1) {
                SaveData.create(savePrefix + "_slot" + slot, 5);
            } else if (currentSlot != slot) {
                //切换到另一个存档
                SaveData.copy(savePrefix + "_slot" + currentSlot, savePrefix + "_slot" + slot);
            } else {
                // Saving again to the current slot just reopens its record; the two branches above
                // create a new record, or copy the current slot's record under the new name.
                SaveData.open(savePrefix + "_slot" + slot, 5, null);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bos);
            // Leading status byte 1, which loadSlot requires before it reads anything else.
            output.writeByte(1);
            // Stores the current map rather than startMap, so loading resumes where the player
            // saved.
            output.writeByte(this.mapIndex);
            for (int i = 0; i < flags.length; i++) {
                output.writeByte(flags[i]);
            }
            for (int i = 0; i < 128; i++) {
                output.writeInt(values[i]);
            }
            output.writeByte(skillCount);
            for (int i = 0; i < skillCount; i++) {
                output.writeByte(skillSlots[i]);
            }


            byte[] data = bos.toByteArray();
            SaveData.write(data, 1);
            SaveData.close();
            // Marks the slot as used before the settings record is rewritten below, so the marker
            // is saved with the new label.
            saveHeader[slot + 1] = 1;

            SaveData.open("EFglobal_003", 1, null);
            String[] dateArray = GameScreen.saveDates;
            Calendar cl = Calendar.getInstance(TimeZone.getDefault());
            String year = String.valueOf(cl.get(Calendar.YEAR));
            // Calendar.MONTH counts from 0, hence the +1. No field is zero-padded, so 9 hours 5
            // minutes 7 seconds appears as "9:5:7 " followed by year-month-day.
            String month = String.valueOf(cl.get(Calendar.MONTH) + 1);
            String day = String.valueOf(cl.get(Calendar.DATE));
            String hour = String.valueOf(cl.get(Calendar.HOUR_OF_DAY));
            String minute = String.valueOf(cl.get(Calendar.MINUTE));
            String second = String.valueOf(cl.get(Calendar.SECOND));

            String date = hour + ":" + minute + ":" + second + " ";
            date += year + "-" + month + "-" + day;
            dateArray[slot] = date;
            writeSaveData();
            SaveData.close();

            showConfirm("记录已经保存!", (byte) 0, (byte) -1, true, true, true);
            currentSlot = (byte) slot;
        } catch (Exception pe) {
            pe.printStackTrace();
            SaveData.close();
            showConfirm("记录保存失败!", (byte) 0, (byte) -1, true, true, true);
        }
    }

    /**
     * Called each time the scene becomes active. It caches the canvas, graphics and screen size
     * and makes a new message log each time. The start map is loaded only when no map is loaded
     * yet, so returning to this scene keeps the current map.
     */
    public final void onEnter(GameCanvas canvas) {
        this.canvas = canvas;
        this.graphics = canvas.getGraphics();
        screenWidth = GameCanvas.getScreenWidth();
        screenHeight = GameCanvas.getScreenHeight();
        messageLog = new MessageLog(canvas);

        if (map == null) {
            enterMap(startMap, false);
        }
        canvas.resetSoftKeyIcons();
        canvas.setSoftKeyIcons((byte) -1, (byte) -1);
    }

    /**
     * Looks up each action id in menuLabels, so ids {4, 5} give the labels for 保存 and 加载.
     */
    private String[] labelsFor(byte[] indices) {
        String[] result = new String[indices.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = menuLabels[indices[i]];
        }
        return result;
    }

    /**
     * Stops music, records the map index and loads "/map/s<n>.dat" through LoadProgress with this
     * scene as the callback, so map 3 loads "/map/s3.dat". It then builds the SplashLoader,
     * registers it with MapData and adds a fresh actor 0. The isTitle flag does not change this
     * path.
     */
    private void enterMap(byte newMap, boolean isTitle) {
        GameCleanup.stop();
        mapIndex = newMap;
        String mapName = newMap + "";
        loading = true;
        canvas.resetSoftKeyIcons();
        LoadProgress.load("/map/s" + newMap + ".dat", this);
        map = new SplashLoader(mapName, this);
        System.gc();
        sleepMillis(50L);
        MapData.setMap(map);
        // A new array replaces any old actors; only slot 0 gets an actor here.
        npcs = new MapData[4];
        npcs[0] = new MapData((byte) 0, "吴英雄", (byte) 0);
        npcs[0].dialog = null;
        MapData.addNpc(npcs[0]);

        LoadProgress.setStep((byte) 0);

        canvas.setSoftKeyIcons((byte) -1, (byte) -1);


    }

    /**
     * Drops every pushed widget, main menu included, and forgets the menu reference so onClose no
     * longer matches it.
     */
    private void closeMenuScreen() {
        canvas.clearMenuStack();
        menuScreen = null;
    }

    /**
     * Shows text in a modal loop with no portrait beside it. Each 20 ms frame updates the actors,
     * paints and renders. On tall screens the box is raised by half the height minus 240, so at
     * 640 pixels it sits 80 pixels above the bottom, at the foot of a centred 480-pixel area.
     */
    private synchronized void runTextBox(String text) {
        portrait = null;
        portraitKind = 0;
        portraitIndex = 0;
        TextBox textBox = new TextBox(canvas);
        textBox.setListener(this);
        textBox.setText(text, 2, 10);

        if (screenHeight > 360) {
            textBox.setPosition(0, screenHeight - textBox.measure() - ((screenHeight >> 1) - 240));
        } else {
            textBox.setPosition(0, screenHeight - textBox.measure());
        }
        textBox.active = true;
        canvas.pushMenu(textBox);
        boolean active = true;
        while (active) {
            MapData.updateAll();
            paint(graphics);
            int key = canvas.getKeys();
            // FIRE closes the box only after isDone reports the text finished; any other key, FIRE
            // included, goes to the box.
            if (key == GameCanvas.KEY_FIRE && textBox.isDone()) {
                canvas.popMenu();
                active = false;
            } else if (key == GameCanvas.KEY_NO) {
                canvas.popMenu();
                canvas.clearKeys();
                menuRequested = true;
                return;

            } else {
                textBox.onKey(key);
            }
            canvas.renderFrame();
            sleepMillis(20L);
        }
        closeMenuScreen();
    }

    /**
     * Dispatches the action ids returned by ChoiceList menus. Submenu ids open a ChoiceList whose
     * result is passed back into this method, so menus nest through recursion and unwind by
     * returning. Ids 8 to 10 save to slot id - 8 and ids 11 to 13 load slot id - 11. Ids 0 to 2,
     * 27, 30 to 36 and 38 do nothing here.
     */
    final void handleCommand(byte action) {
        switch (action) {
            case -3: {
                showBonusMenu();
                return;
            }
            case 0:
            case 1:
            case 2: {
                return;
            }
            case 3: { // 菜单-系统
                // Builds the 系统 submenu from ids 4 to 7: save, load, options and exit.
                showServiceMenu(new byte[]{4, 5, 6, 7}, menuLabels[3]);
                return;
            }
            case 4: { // 系统-保存
                showSaveMenu();
                return;
            }
            case 5: { // 系统-加载
                showLoadMenu();
                return;
            }

            case 6: { // 系统-选项
                showSettings();
                return;
            }
            case 7: { // 系统-退出
                // A result of 0 means the player confirmed. Both the submenu and the main menu are
                // popped before the fade, actor ticking stops, and the canvas moves to scene 1.
                if (showConfirm("你确定要退出游戏吗？", (byte) 0, (byte) 1, true, true, true) == 0) {
                    canvas.popMenu();
                    canvas.popMenu();
                    runFade(graphics);
                    MapData.ticking = false;
                    exitToTitle();
                    return;
                }
                break;
            }
            // Save gate. payState comes from key 33 and the number of messages still owed from key
            // 32, and a payState of 0 or less goes straight to saveSlot. When messages are owed,
            // the player is asked to continue, and each successful send updates both keys before
            // asking again. A failed send shows failText and retries on accept. Declining at any
            // prompt returns without saving. Once the count is reached, the keys get their final
            // values and the save goes ahead.
            case 8:
            case 9:
            case 10: {
                // pay by SMS first if messages are still outstanding, then save
                int payState;

                // With no extra option and a total of 2, step is 2. A stored count of 2 then gives
                // diff 0 (sent so far) and left 2 (still owed), and the loop ends after two
                // successful sends.
                if ((payState = SaveDataStore.readValue(33, 2)) > 0) {
                    SmsSender smsSender = new SmsSender((int) 1, payState);
                    int step = 0;
                    if (smsSender.option.getLabel() != null && smsSender.option.getValue() != null && payState != 2) {
                        step = (int) smsSender.total + 1;
                    } else {
                        step = (int) smsSender.total;
                    }

                    int currentPayValue = SaveDataStore.readValue(32, step);

                    int diff = step - currentPayValue, left = currentPayValue;

                    if (currentPayValue > 0) {
                        // The division is already integer division, so Math.ceil changes nothing:
                        // a 320-pixel screen with a 16-pixel font gives 320 / 16 - 2 = 18 lines.
                        int addMessageCount = (int) Math.ceil(screenHeight / GameCanvas.fontHeight - 2);

                        if (showDialog(addMessageCount, new StringBuffer().append(smsSender.prefix).append(smsSender.number).append("已成功发送").append(diff).append("条信息，还需发送").append(smsSender.option.getLabel() != null && smsSender.option.getValue() != null && payState == 2 ? currentPayValue + 1 : currentPayValue).append("条，").append(smsSender.option.getLabel() != null && smsSender.option.getValue() != null && payState == 2 ? "第1条免费短信是用来接收免费游戏信息。" : "").append("是否继续？").toString(), (byte) 0, (byte) 1, false, screenWidth, screenHeight) != 0) {
                            return;

                        }
                        int sent = 0;
                        while (sent < (smsSender.option.getLabel() != null && smsSender.option.getValue() != null && payState == 2 ? left + 1 : left)) {
                            if (smsSender.sendNext() == 0) {
                                sent++;
                                // On the last message the final counter values are written, and
                                // continue then leaves the loop because sent has reached its
                                // target.
                                if (sent == (smsSender.option.getLabel() != null && smsSender.option.getValue() != null && payState == 2 ? left + 1 : left)) {
                                    showConfirm("发送成功，游戏进度可以随时保存！感谢玩家对游戏的支持！", (byte) 0, (byte) 1, true, true, false);
                                    SaveDataStore.writeValue(32, left);
                                    SaveDataStore.writeValue(33, 2);
                                    continue;
                                }
                                // After each send the stored count becomes diff + sent, and key 33
                                // moves by smsSender.step per message. An interrupted run
                                // therefore resumes with a smaller remainder.
                                SaveDataStore.writeValue(32, diff + sent);
                                SaveDataStore.writeValue(33, 2 - payState + sent * smsSender.step);

                                if (showDialog(addMessageCount, new StringBuffer().append(smsSender.prefix).append("").append(smsSender.number).append("您已成功发送").append(diff + sent).append("条信息，还需发送").append(smsSender.option.getLabel() != null && smsSender.option.getValue() != null && payState == 2 ? currentPayValue + 1 - sent : currentPayValue - sent).append("条").append(smsSender.option.getLabel() != null && smsSender.option.getValue() != null && payState == 2 ? "第1条免费短信是用来接收免费游戏信息。" : "").append("是否继续？").toString(), (byte) 0, (byte) 1, false, screenWidth, screenHeight) != 0) {
                                    return;
                                }
                                continue;
                            }
                            if (showConfirm(smsSender.failText, (byte) 0, (byte) 1, true, true, false) != 0) {
                                return;

                            }
                        }
                    }

                }

                // Maps ids 8, 9 and 10 to slots 0, 1 and 2.
                saveSlot(action - (byte) 8);
                return;
            }
            case 11:
            case 12:
            case 13: {
                // Loads only a slot whose header marker is 1; any other slot falls through to
                // break with no effect.
                byte slot = (byte) (action - 11);
                if (saveHeader[slot + 1] == 1) {
                    canvas.popMenu();
                    // The load submenu and the main menu are popped before the fade so neither is
                    // drawn during it.
                    canvas.popMenu();
                    runFade(graphics);
                    npcs = null;
                    // resetGame releases the current map, and the values are zeroed so a loaded
                    // game starts from clean counters. loadSlot then sets startMap for enterMap.
                    resetGame();
                    for (int i = 0; i < 128; i++) {
                        this.values[i] = 0;
                    }
                    currentSlot = slot;
                    loadSlot(slot);
                    enterMap(startMap, false);
                    canvas.setSoftKeyIcons((byte) -1, (byte) -1);
                    return;
                }
                break;
            }
            case 14: { // 关闭声音
                // Id 14 is the "sound on" label showSettings offers while sound is on, so choosing
                // it switches sound off. Id 15 does the opposite.
                setSound((byte) 0, false);
                return;
            }
            case 15: { // 开启声音
                setSound((byte) 1, false);
                return;
            }
            case 16: {
                setSpeed((byte) 8);
                return;
            }
            case 17: {
                setSpeed((byte) 4);
                return;
            }
            // Same SMS loop on keys 32 and 33 as the save gate. It finishes with break instead of
            // saving, and on a failed send an accepted prompt retries while declining returns.
            case 26: {
                int payState;
                if ((payState = SaveDataStore.readValue(33, 2)) > 0) {
                    SmsSender smsSender = new SmsSender(1, payState);
                    int step = 0;
                    if (smsSender.option.getLabel() != null && smsSender.option.getValue() != null && payState != 2) {
                        step = (int) smsSender.total + 1;
                    } else {
                        step = (int) smsSender.total;
                    }
                    int currentPayValue = SaveDataStore.readValue(32, step);
                    int diff = step - currentPayValue, left = currentPayValue;
                    if (currentPayValue > 0) {
                        int addMessageCount = (int) Math.ceil(screenHeight / GameCanvas.fontHeight - 2);
                        if (showDialog(addMessageCount, new StringBuffer().append(smsSender.prefix).append(smsSender.number).append("已成功发送").append(diff).append("条信息，还需发送").append(smsSender.option.getLabel() != null && smsSender.option.getValue() != null && payState == 2 ? currentPayValue + 1 : currentPayValue).append("条，").append(smsSender.option.getLabel() != null && smsSender.option.getValue() != null && payState == 2 ? "第1条免费短信是用来接收免费游戏信息。" : "").append("是否继续？").toString(), (byte) 0, (byte) 1, false, screenWidth, screenHeight) != 0) {
                            break;
                        }
                        int sent = 0;
                        while (sent < (smsSender.option.getLabel() != null && smsSender.option.getValue() != null && payState == 2 ? left + 1 : left)) {
                            if (smsSender.sendNext() != 0) {
                                if (showConfirm(smsSender.failText, (byte) 0, (byte) 1, true, true, false) == 0) {
                                    continue;
                                }
                                return;
                            }
                            sent++;
                            if (sent == (smsSender.option.getLabel() != null && smsSender.option.getValue() != null && payState == 2 ? left + 1 : left)) {
                                showConfirm("发送成功，游戏进度可以随时保存！感谢玩家对游戏的支持！", (byte) 0, (byte) 1, true, true, false);
                                SaveDataStore.writeValue(32, left);
                                SaveDataStore.writeValue(33, 2);
                                continue;
                            }

                            SaveDataStore.writeValue(32, diff + sent);
                            SaveDataStore.writeValue(33, 2 - payState + sent * smsSender.step);
                            if (showDialog(addMessageCount, new StringBuffer().append(smsSender.prefix).append("").append(smsSender.number).append("您已成功发送").append(diff + sent).append("条信息，还需发送").append(smsSender.option.getLabel() != null && smsSender.option.getValue() != null && payState == 2 ? currentPayValue + 1 - sent : currentPayValue - sent).append("条").append(smsSender.option.getLabel() != null && smsSender.option.getValue() != null && payState == 2 ? "第1条免费短信是用来接收免费游戏信息。" : "").append("是否继续？").toString(), (byte) 0, (byte) 1, false, screenWidth, screenHeight) != 0) {
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 27: {
                return;
            }
            case 28: {

                fitScreen();

                return;
            }
            case 29: {
                showProfile();

                return;
            }
            // Same SMS loop on keys 12 and 13, where 4 takes the place of 2 in the payState
            // checks. On completion it sets flags[120] to 1 before storing the final counter
            // values.
            case 45: {
                int payState;

                if ((payState = SaveDataStore.readValue(13, 4)) > 0) {
                    SmsSender smsSender = new SmsSender(2, payState);
                    int step = 0;
                    if (smsSender.option.getLabel() != null && smsSender.option.getValue() != null && payState != 4) {
                        step = (int) smsSender.total + 1;
                    } else {
                        step = (int) smsSender.total;
                    }

                    int currentPayValue = SaveDataStore.readValue(12, step);

                    int diff = step - currentPayValue, left = currentPayValue;

                    if (currentPayValue > 0) {
                        int addMessageCount = (int) Math.ceil(screenHeight / GameCanvas.fontHeight - 2);

                        if (showDialog(addMessageCount, new StringBuffer().append(smsSender.prefix).append(smsSender.number).append("已成功发送").append(diff).append("条信息，还需发送").append(smsSender.option.getLabel() != null && smsSender.option.getValue() != null && payState == 4 ? currentPayValue + 1 : currentPayValue).append("条，").append(smsSender.option.getLabel() != null && smsSender.option.getValue() != null && payState == 4 ? "第1条免费短信是用来接收免费游戏信息。" : "").append("是否继续？").toString(), (byte) 0, (byte) 1, false, screenWidth, screenHeight) != 0) {
                            return;

                        }
                        int sent = 0;
                        while (sent < (smsSender.option.getLabel() != null && smsSender.option.getValue() != null && payState == 4 ? left + 1 : left)) {
                            if (smsSender.sendNext() == 0) {
                                sent++;
                                if (sent == (smsSender.option.getLabel() != null && smsSender.option.getValue() != null && payState == 4 ? left + 1 : left)) {
                                    showConfirm("发送成功，可以使用触摸功能！感谢玩家对游戏的支持！", (byte) 0, (byte) 1, true, true, false);
                                    flags[120] = 1;
                                    SaveDataStore.writeValue(12, left);
                                    SaveDataStore.writeValue(13, 4);
                                    continue;

                                }

                                SaveDataStore.writeValue(12, diff + sent);
                                SaveDataStore.writeValue(13, 4 - payState + sent * smsSender.step);

                                if (showDialog(addMessageCount, new StringBuffer().append(smsSender.prefix).append("").append(smsSender.number).append("您已成功发送").append(diff + sent).append("条信息，还需发送").append(smsSender.option.getLabel() != null && smsSender.option.getValue() != null && payState == 4 ? currentPayValue + 1 - sent : currentPayValue - sent).append("条").append(smsSender.option.getLabel() != null && smsSender.option.getValue() != null && payState == 4 ? "第1条免费短信是用来接收免费游戏信息。" : "").append("是否继续？").toString(), (byte) 0, (byte) 1, false, screenWidth, screenHeight) != 0) {
                                    return;

                                }
                                continue;

                            }
                            if (showConfirm(smsSender.failText, (byte) 0, (byte) 1, true, true, false) != 0) {
                                break;
                            }
                        }
                    }

                }

                break;
            }
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 38: {
                return;
            }
            default:
                break;
        }
    }

    /**
     * Always shows a 3-line dialog sized to ChoiceList.breakWidth and breakHeight with a left icon
     * of 0, passing on only rightIcon and paintScene. It returns 0 when accepted and 1 otherwise.
     */
    final int showConfirm(String message, byte leftIcon, byte rightIcon, boolean isInfoMessage, boolean isList, boolean paintScene) {
        return showDialog(3, message, (byte) 0, rightIcon, paintScene, ChoiceList.breakWidth, ChoiceList.breakHeight);

    }

    /**
     * Turns the boolean from DialogUtil.showTextAt into 0 for accepted and 1 for anything else,
     * which every caller tests.
     */
    private int showDialog(int lines, String message, byte leftIcon, byte rightIcon, boolean paintScene, int width, int height) {
        if (DialogUtil.showTextAt(message, lines, leftIcon, rightIcon, (byte) 0, canvas, paintScene, width, height)) {
            return 0;
        }
        return 1;
    }

    /**
     * Exceptions, such as an interrupt, are printed and the caller simply goes on early.
     */
    static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean handleTouch(int x, int y) {
        return false;
    }

    public final void onAction(Widget widget) {
    }

    /**
     * Called when a widget closes. For the main menu it clears the reference and pops it. A null
     * widget clears pendingPopup and also pops one widget.
     */
    public final void onClose(Widget widget) {
        if (widget == menuScreen) {

            menuScreen = null;
            canvas.popMenu();
            return;
        }
        if (widget == null) {

            pendingPopup = null;
            canvas.popMenu();
        }
    }

    public final void onSelect(Widget widget) {
    }

    /**
     * Map 100 restores the default soft key icons; every other map hides both icons.
     */
    public final void init() {
        if (mapIndex != 100) {
            canvas.setSoftKeyIcons((byte) -1, (byte) -1);
            return;
        }
        canvas.resetSoftKeyIcons();
    }

    /**
     * Leaving the scene releases the map and caches through resetGame, which needs a loaded map.
     */
    public final void onLeave() {
        resetGame();
    }

    /**
     * Stops music, clears sprite caches, drops each MapData's cache, removes all actors and resets
     * LoadProgress before releasing the map. map must not be null here because release is called
     * on it.
     */
    private void resetGame() {
        menuRequested = false;

        GameCleanup.stop();
        Sprite.clearCache();

        Sprite.spriteCache.clear();
        Enumeration enumeration = MapData.maps.elements();
        while (enumeration.hasMoreElements()) {
            MapData mapData = (MapData) enumeration.nextElement();
            mapData.cache = null;
        }
        MapData.clearAll();
        LoadProgress.reset();
        map.release();
        portrait = null;
        portraitKind = 0;
        portraitIndex = 0;

        map = null;
        System.gc();
    }


    /**
     * Adds one row to the list height when there is a title. The id that runSelect returns is
     * passed straight back into handleCommand.
     */
    private void showServiceMenu(byte[] menuItems, String title) {
        String[] options = labelsFor(menuItems);
        ChoiceList grid = new ChoiceList(ChoiceList.breakWidth, options.length + (title != null ? 1 : 0), title, options, null, menuItems, canvas, this);
        grid.setSoftKeyIcons((byte) 0, (byte) 1);
        handleCommand(ChoiceList.runSelect(true, grid, canvas));
    }


    /**
     * Each entry shows a slot's time stamp or "无", mapped to save ids 8 to 10.
     */
    private void showSaveMenu() {
        String[] options = {saveDates[0], saveDates[1], saveDates[2]};
        byte[] ids = {8, 9, 10};

        ChoiceList grid = new ChoiceList(ChoiceList.breakWidth, options.length + 1, menuLabels[4], options, null, ids, canvas, this);

        grid.setSoftKeyIcons((byte) 0, (byte) 1);
        handleCommand(ChoiceList.runSelect(true, grid, canvas));
    }
    /**
     * Same entries as the save menu, mapped to load ids 11 to 13.
     */
    private void showLoadMenu() {
        String[] options = {saveDates[0], saveDates[1], saveDates[2]};
        byte[] ids = {11, 12, 13};

        ChoiceList grid = new ChoiceList(ChoiceList.breakWidth, options.length + 1, menuLabels[5], options, null, ids, canvas, this);
        grid.setSoftKeyIcons((byte) 0, (byte) 1);
        handleCommand(ChoiceList.runSelect(true, grid, canvas));
    }

    /**
     * Offers only the sound switch. The id chosen is 14 while sound is on and 15 while it is off,
     * so picking it toggles sound.
     */
    final void showSettings() {
        byte[] menuItems = {isSoundOn() ? (byte) 14 : (byte) 15};

        String[] options = labelsFor(menuItems);

        ChoiceList grid = new ChoiceList(ChoiceList.breakWidth, options.length + 1, menuLabels[6], options, null, menuItems, canvas, this);
        grid.setSoftKeyIcons((byte) 0, (byte) 1);
        handleCommand(ChoiceList.runSelect(true, grid, canvas));

    }

    /**
     * Centres ChoiceList on screens larger than its design size. Subtraction binds tighter than
     * >>, so a 360-pixel canvas with a breakWidth of 240 gives an offsetX of 60.
     */
    private void fitScreen() {
        if (canvas.getWidth() > ChoiceList.breakWidth) {
            ChoiceList.offsetX = canvas.getWidth() - ChoiceList.breakWidth >> 1;
        }
        if (canvas.getHeight() > ChoiceList.breakHeight) {
            ChoiceList.offsetY = canvas.getHeight() - ChoiceList.breakHeight >> 1;
        }
    }

    /**
     * Modal loop that sends keys to the profile screen every 20 ms until KEY_NO pops it.
     */
    private void showProfile() {
        ProfileScreen dialog = new ProfileScreen(this, canvas, screenWidth, screenHeight);
        dialog.setListener(this);
        dialog.setSoftKeyIcons((byte) -1, (byte) 1);
        canvas.pushMenu(dialog);
        while (dialog != null) {
            int key = canvas.getKeys();
            if (key == GameCanvas.KEY_NO) {
                canvas.clearKeys();
                dialog = null;
                canvas.popMenu();
            } else {
                dialog.onKey(key);
            }
            canvas.renderFrame();
            sleepMillis(20L);
        }
    }

    /**
     * Lists one entry, id 44, under the 增值服务 title, and dispatches the choice through
     * showServiceMenu.
     */
    private void showBonusMenu() {
        Vector<Byte> v = new Vector<Byte>();
        v.addElement(new Byte((byte) 44));
        byte[] menuItems = new byte[v.size()];
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = v.elementAt(i).byteValue();
        }
        showServiceMenu(menuItems, "增值服务");
    }

    /**
     * Per-frame entry point. In splash mode YES or FIRE rebuilds the map and actor 0 at position
     * 0,0, facing 0. Otherwise a pending request or KEY_NO opens the main menu, and normal play
     * sets LoadProgress step 2. Every branch ends with a paint.
     */
    public final void onTick(int key) {
        // Throttles garbage collection: presses within 2000 ms of the last collection do not start
        // another.
        if ((key == GameCanvas.KEY_YES || key == GameCanvas.KEY_FIRE) && System.currentTimeMillis() - lastGcTime > 2000L) {
            lastGcTime = System.currentTimeMillis();
            System.gc();
        }
        if (showingSplash) {
            if (key == GameCanvas.KEY_YES || key == GameCanvas.KEY_FIRE) {
                showingSplash = false;

                messageLog = null;
                dirty = false;

                map.release();
                portrait = null;
                portraitKind = 0;
                portraitIndex = 0;

                map = null;

                // The splash loader is released and replaced by a new map loader for the same
                // mapIndex, so play resumes on the map that was left.
                map = new SplashLoader(this.mapIndex + "", this);
                MapData.setMap(map);
                npcs[0].posX = 0;
                npcs[0].posY = 0;
                npcs[0].setDirection((byte) 0);
                MapData.addNpc(npcs[0]);
                mode = 0;
                LoadProgress.setStep((byte) 0);
                init();
            }
        } else if (menuRequested) {

            portrait = null;
            portraitKind = 0;
            portraitIndex = 0;
            menuScreen = new MainMenuScreen(this, canvas);
            canvas.pushMenu(menuScreen);
            menuScreen.showMenu();
        } else {
            if (key == GameCanvas.KEY_NO) {

                portrait = null;
                portraitKind = 0;
                portraitIndex = 0;
                menuScreen = new MainMenuScreen(this, canvas);
                canvas.pushMenu(menuScreen);
                menuScreen.showMenu();
            }
            LoadProgress.setStep((byte) 2);
        }
        paint(graphics);
    }

    /**
     * Turns a half-hour slot starting at 8:00 into a clock string. For example, 0 gives "8:00AM",
     * 7 gives "11:30AM", 9 gives "12:30PM" and 13 gives 1 + 3 / 2 = 2, an odd value, so "2:30PM".
     */
    public static String formatTime(int value) {
        String hour = "", timeUnit = "PM", minute = "";
        if (value <= 9) {
            hour = (8 + value / 2) + "";
            if (value <= 7) {
                timeUnit = "AM";
            }
        } else {
            hour = (1 + (value - 10) / 2) + "";
        }
        if (value % 2 == 0) {
            minute = "00";
        } else {
            minute = "30";
        }
        return hour + ":" + minute + timeUnit;
    }

    public static String weekdayName(int day) {
        // 0 is Sunday. A negative day gives a negative remainder that matches no case, so it falls
        // to the default 星期一.
        switch (day % 7) {
            case 0:
                return "星期日";
            case 1:
                return "星期一";
            case 2:
                return "星期二";
            case 3:
                return "星期三";
            case 4:
                return "星期四";
            case 5:
                return "星期五";
            case 6:
                return "星期六";
        }
        return "星期一";
    }

    /**
     * In mode 0 this draws either the splash or the map, with the place name right-aligned and the
     * weekday and time at top left. Any portrait goes in touch or dialog placement. The message
     * log is drawn in any mode while dirty is set.
     */
    public final void paint(Graphics g) {
        if (mode == 0) {
            if (showingSplash) {

                map.drawSplash(g);
                GameCanvas.drawShadowText("按左功能键继续", screenWidth >> 1, screenHeight - 20, 16777215, 0, 17, g);

            } else {

                map.drawBackground(g);

                if (map.text != null) {
                    GameCanvas.drawShadowText(map.text, screenWidth - GameCanvas.textWidth(map.text) - 3, 2, 7676727, 16777215, 20, g);
                }
                GameCanvas.drawShadowText(weekdayName(values[5]), 3, 2, 7676727, 16777215, 20, g);
                // The time starts after the width of three characters plus 3 pixels, leaving room
                // for a three-character weekday name.
                GameCanvas.drawShadowText(formatTime(values[6]), 3 + GameCanvas.textWidth("一二三") + 3, 2, 7676727, 16777215, 20, g);

                if (portrait != null) {
                    if (touchChoice) {
                        if (portraitBounds == null) {
                            // On the first touch-mode frame only the bounds are computed; the
                            // portrait is drawn from the next frame onward.
                            portraitBounds = portrait.getBounds(portrait.frame);
                        } else {

                            if (screenHeight > 360) {
                                // Bottom-aligned to a point 125 pixels below the screen centre, so
                                // a 640-pixel screen puts it at 445 minus the frame height.
                                portrait.paintAlt(screenWidth >> 1, ((screenHeight >> 1) + 125) - portraitBounds[3], g);
                                MapData.paintBubble(portraitKind, portrait, screenWidth >> 1, ((screenHeight >> 1) + 125) - portraitBounds[3], g);
                            } else {
                                portrait.paintAlt(screenWidth >> 1, screenHeight - portraitBounds[3], g);
                                MapData.paintBubble(portraitKind, portrait, screenWidth >> 1, screenHeight - portraitBounds[3], g);
                            }

                        }

                    } else {
                        if (portraitBounds != null) {
                            portraitBounds = null;
                        }
                        if (screenHeight < 320) {
                            portrait.paintAlt(screenWidth - 40, screenHeight - textBoxHeight - 10, g);
                            MapData.paintBubble(portraitKind, portrait, screenWidth - 40, screenHeight - textBoxHeight - 10, g);
                        } else {
                            // Lift above the text box: on a 640-pixel screen 116 + (320 - 240) =
                            // 196. Heights from 320 to 360 use 70, and screens under 320 use 10
                            // with the portrait 40 pixels from the right edge.
                            int clipDelta = screenHeight > 360 ? 116 + ((screenHeight >> 1) - 240) : 70;
                            portrait.paintAlt(screenWidth - 70, screenHeight - textBoxHeight - clipDelta, g);
                            MapData.paintBubble(portraitKind, portrait, screenWidth - 70, screenHeight - textBoxHeight - clipDelta, g);

                        }

                    }

                    // Restores the full-screen clip after the portrait and bubble are drawn.
                    g.setClip(0, 0, screenWidth, screenHeight);

                }
            }
        }

        if (dirty) {
            g.setClip(0, 0, screenWidth, screenHeight);
            messageLog.paint(g);

            // The overlay stays on only while the log still holds messages.
            dirty = messageLog.messages.size() > 0;
        }
    }



    /**
     * Draws a loading screen: black background, status lines from the bottom up and, when max is
     * not 0, a bar. The bar shows images[1] clipped to cur / max of the width of images[0]. For
     * example, 30 of 120 on a 200-pixel image shows 50 pixels. With max at 0 nothing is rendered
     * to the canvas.
     */
    final void showProgress(int stage, int cur, int max, Image[] images, String title) {
        if (chatState != 0 && System.currentTimeMillis() - chatTime >= 500L) {

            Vector<String> linesList = new Vector<String>();
            chatLines = new String[linesList.size()];
            for (int i = 0; i < chatLines.length; i++) {
                chatLines[i] = linesList.elementAt(i).toString();
            }
            chatState = 0;
            chatTime = System.currentTimeMillis();
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        int y = screenHeight- GameCanvas.fontHeight - GameCanvas.fontHeight;

        graphics.setColor(16777215);
        for (int i = chatLines.length - 1; i >= 0; i--) {
            graphics.drawString(chatLines[i], 4, y - 4, 36);
            y -= (GameCanvas.fontHeight + 1);
        }
        if (max != 0) {
            graphics.drawImage(images[0], (screenWidth >> 1) - (images[0].getWidth() >> 1), (screenHeight >> 1) - (images[0].getHeight() >> 1), 20);

            int w = ((cur * images[0].getWidth()) / max);

            GameCanvas.drawImageClipped(graphics, images[1], (screenWidth >> 1) - (images[0].getWidth() >> 1), (screenHeight >> 1) - (images[0].getHeight() >> 1), 0, 0, w, images[0].getHeight());

            GameCanvas.drawShadowText(title, GameCanvas.screenWidth >> 1, 25, 16777215, 16436145, 17, graphics);
            canvas.renderFrame();

        }
    }


    /**
     * Fade-out loop. Each frame repaints the scene and draws growing black cells with
     * stepFadeFrame until they meet, then fills the screen black. It ends with the shared step and
     * phase reset and the screen left black.
     */
    private void runFade(Graphics g) {
        while (animPhase < 3) {
            paint(g);
            switch (animPhase) {
                case 0: {
                    animStep = 0;
                    animPhase = 1;
                }
                break;
                case 1: {
                    if (stepFadeFrame(g, screenWidth, screenHeight, 10, 6, 0, 10, true)) {
                        animPhase = 3;
                        animStep = 0;
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                }
                break;
                case 2: {
                    animPhase = 3;
                }
                break;
            }
            animStep++;
            canvas.renderFrame();
            sleepMillis(5L);
        }
        animStep = 0;
        animPhase = 0;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Fade-in loop. Phase 1 paints once, then blacks the screen. Phase 2 repaints the scene each
     * frame under shrinking black cells until none are left, then the loop ends with the step and
     * phase reset.
     */
    private void runFadeIn(Graphics g, boolean instant) {
        while (animPhase < 3) {
            switch (animPhase) {
                case 0: {
                    animStep = 0;
                    animPhase = 1;
                }
                break;
                case 1: {
                    paint(g);
                    animPhase = 2;
                    animStep = 0;
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                break;
                case 2: {
                    paint(g);
                    if (stepFadeFrame(g, screenWidth, screenHeight, 10, 6, 0, 10, false)) {
                        animPhase = 3;
                    }
                }
                break;
            }
            animStep++;
            canvas.renderFrame();
            sleepMillis(5L);
        }
        animStep = 0;
        animPhase = 0;
    }

    // Draws one frame of a 6x10 grid of growing (fade out) or shrinking (fade in) black cells.
    private static boolean stepFadeFrame(Graphics g, int screenW, int screenH, int rows, int cols, int inset, int outset, boolean fadeOut) {
        // The grid is fixed at 6 by 10 cells, and each frame moves the cell edges by 1/20 of a
        // cell, at least 1 pixel. On 240x320 cells are 40x32, so dx is 2 and dy is 1. Fade-out
        // cells start at the cell centre (20,16), and fade-in cells shrink from 40x32. Both report
        // done at step 16, when the vertical edge finishes.
        g.setColor(0);
        int cellW = screenW / 6;
        int cellH = screenH / 10;
        int dx = cellW / 20;
        int dy = cellH / 20;
        if (dx <= 0) {
            dx = 1;
        }
        if (dy <= 0) {
            dy = 1;
        }
        int startX, startY, w, h;
        if (fadeOut) {
            startX = (cellW >> 1) - animStep * dx;
            startY = (cellH >> 1) - animStep * dy;
            w = 2 * animStep * dx;
            h = 2 * animStep * dy;
            if (startX <= 0 && startY <= 0) {
                return true;
            }
        } else {
            startX = animStep * dx;
            startY = animStep * dy;
            w = cellW - 2 * animStep * dx;
            h = cellH - 2 * animStep * dy;
            if (w <= 0 && h <= 0) {
                return true;
            }
        }
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 6; col++) {
                int x = startX + col * cellW;
                int y = startY + row * cellH;
                g.fillRect(x, y, w, h);
            }
        }
        return false;
    }

    // Nearest-neighbour scaling: stretch the columns first, then the rows.
    public static final Image scaleImage(Image source, int newWidth, int newHeight) {
        // Nearest-neighbour stretch in two passes. For each target column x, a 1-pixel clip and an
        // offset of x - x*width/newWidth place source column x*width/newWidth at x. Scaling 100 to
        // 200 wide, x = 5 draws the source at 3, so source column 2 lands on 5. Rows are then done
        // the same way. createImage gives a mutable white image, so transparent pixels come out
        // white.
        int width = source.getWidth();
        int height = source.getHeight();
        Image columns = Image.createImage(newWidth, height);
        Graphics g = columns.getGraphics();
        for (int x = 0; x < newWidth; x++) {
            g.setClip(x, 0, 1, height);
            g.drawImage(source, x - x * width / newWidth, 0, 20);
        }
        Image result = Image.createImage(newWidth, newHeight);
        Graphics g2 = result.getGraphics();
        for (int y = 0; y < newHeight; y++) {
            g2.setClip(0, y, newWidth, 1);
            g2.drawImage(columns, 0, y - y * height / newHeight, 20);
        }
        return result;
    }

    final boolean isActorMissing(byte id) {
        if (MapData.find(id) == null) {
            return true;
        }
        return false;
    }

    final boolean askYesNo(String message) {
        if (showConfirm(message, (byte) 0, (byte) 1, false, false, true) == 0) {
            return true;
        }
        return false;
    }

    final boolean flagEquals(byte index, byte value) {
        if (flags[index] == value) {
            return true;
        }
        return false;
    }

    final boolean hasSkill(byte skill) {
        for (int i = 0; i < skillCount; i++) {
            if (skillSlots[i] == skill) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dereferences the find result directly, so the actor must exist.
     */
    static boolean npcStatusIs(byte id, byte status) {
        if (MapData.find(id).status == status) {
            return true;
        }
        return false;
    }

    final boolean flagLess(byte index, byte value) {
        if (flags[index] < value) {
            return true;
        }
        return false;
    }

    final boolean flagGreater(byte index, byte value) {
        if (flags[index] > value) {
            return true;
        }
        return false;
    }

    final boolean valueAtLeast(byte index, byte value) {
        // values hold ints but the threshold is a byte, so this can only test against -128 to 127.
        if (values[index] >= value) {
            return true;
        }
        return false;
    }

    /**
     * Subtracts only when there is enough: 50 minus 30 leaves 20 and returns true, while 20 stays
     * 20 and returns false.
     */
    final boolean spendValue(byte index, byte amount) {
        if (values[index] >= amount) {
            values[index] -= amount;
            return true;
        }
        return false;
    }

    final boolean skillCountAtLeast(byte count) {
        if (skillCount >= count) {
            return true;
        }
        return false;
    }

    /**
     * Same SMS loop as the save gate, on keys 15 and 16. It returns true when nothing is owed or
     * the last message goes through, and then sets flags[120] to 1. It returns false when the
     * player declines at a prompt.
     */
    final boolean unlockStory() {
        int payState;
        if ((payState = SaveDataStore.readValue(16, 2)) > 0) {
            SmsSender smsSender = new SmsSender(2, payState);
            int step = 0;
            if (smsSender.option.value != null && smsSender.option.label != null && payState != 2) {
                step = (int) smsSender.total + 1;
            } else {
                step = (int) smsSender.total;
            }
            int currentPayValue = SaveDataStore.readValue(15, step);
            int diff = step - currentPayValue, left = currentPayValue;
            if (currentPayValue > 0) {
                int addMessageCount = (int) Math.ceil(screenHeight / GameCanvas.fontHeight - 2);
                if (showDialog(addMessageCount, new StringBuffer().append(smsSender.prefix).append(smsSender.number).append("已成功发送").append(diff).append("条信息，还需发送").append(smsSender.option.value != null && smsSender.option.label != null && payState == 2 ? currentPayValue + 1 : currentPayValue).append("条，").append(smsSender.option.value != null && smsSender.option.label != null && payState == 2 ? "第1条免费短信是用来接收免费游戏信息。" : "").append("是否继续？").toString(), (byte) 0, (byte) 1, false, screenWidth, screenHeight) != 0) {
                    return false;
                }
                int sent = 0;
                while (sent < (smsSender.option.value != null && smsSender.option.label != null && payState == 2 ? left + 1 : left)) {
                    if (smsSender.sendNext() == 0) {
                        sent++;
                        if (sent == (smsSender.option.value != null && smsSender.option.label != null && payState == 2 ? left + 1 : left)) {
                            showConfirm("发送成功，所有剧情已经开通！感谢玩家对游戏的支持！", (byte) 0, (byte) 1, true, true, false);
                            flags[120] = 1;
                            SaveDataStore.writeValue(15, left);
                            SaveDataStore.writeValue(16, 2);
                            continue;
                        }
                        SaveDataStore.writeValue(15, diff + sent);
                        SaveDataStore.writeValue(16, 2 - payState + sent * smsSender.step);
                        if (showDialog(addMessageCount, new StringBuffer().append(smsSender.prefix).append("").append(smsSender.number).append("您已成功发送").append(diff + sent).append("条信息，还需发送").append(smsSender.option.value != null && smsSender.option.label != null && payState == 2 ? currentPayValue + 1 - sent : currentPayValue - sent).append("条").append(smsSender.option.value != null && smsSender.option.label != null && payState == 2 ? "第1条免费短信是用来接收免费游戏信息。" : "").append("是否继续？").toString(), (byte) 0, (byte) 1, false, screenWidth, screenHeight) != 0) {
                            return false;
                        }
                        continue;
                    }
                    if (showConfirm(smsSender.failText, (byte) 0, (byte) 1, true, true, false) != 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    final boolean setFlagChecked(byte index, byte value) {
        // Always returns true, so scripts can use it as a condition that always passes.
        flags[index] = value;
        return true;
    }

    final void showText(String text) {
        runTextBox(text);
    }

    /**
     * Clears keys, fades out and tears down the old map, which resetGame needs to still be loaded.
     * It then loads the new map and closes any menus.
     */
    final void changeMap(byte newMap, int x, int y, byte direction) {
        canvas.clearKeys();
        runFade(graphics);
        resetGame();
        System.gc();
        sleepMillis(80L);
        npcs[0].posX = x;
        npcs[0].posY = y;
        npcs[0].setDirection(direction);
        enterMap(newMap, false);
        closeMenuScreen();
    }

    static void addActor(String name, int id, byte direction, byte moveMode) {
        // Actors created with a direction of -1 start hidden.
        MapData actor = new MapData((byte) id, name, direction);
        actor.moveMode = moveMode;
        if (direction == -1) {
            actor.visible = false;
        }
        MapData.addNpc(actor);
        System.gc();
    }

    /**
     * Shows a dialog for an actor with its name plate. Its loop runs like runTextBox. The portrait
     * is reloaded only when the actor's portrait id or the expression differs from what is cached,
     * so repeated lines with the same face load nothing. An unknown id shows nothing but still
     * closes menus.
     */
    final void showNpcDialog(int id, String text, byte expression) {
        MapData npc;
        if ((npc = MapData.find(id)) != null) {
            TextBox textBox = new TextBox(canvas);
            textBox.setListener(this);
            textBox.setText(text, 2, 10);
            if (screenHeight > 360) {
                textBox.setPosition(0, screenHeight - textBox.measure() - ((screenHeight >> 1) - 240));
            } else {
                textBox.setPosition(0, screenHeight - textBox.measure());
            }
            textBoxHeight = textBox.measure();
            if (npc.portraitCount > 0 && portraitKind != npc.portraitId) {
                portraitKind = (byte) npc.portraitId;
                portraitIndex = expression;
                portrait = npc.getPortrait(expression);
            } else if (npc.portraitCount > 0 && portraitKind == npc.portraitId && portraitIndex != expression) {
                portraitKind = (byte) npc.portraitId;
                portraitIndex = expression;
                portrait = npc.getPortrait(expression);
            }
            textBox.active = true;
            canvas.pushMenu(textBox);
            boolean active = true;
            while (active) {
                MapData.updateAll();
                paint(graphics);
                int key = canvas.getKeys();
                if (key == GameCanvas.KEY_FIRE && textBox.isDone()) {
                    canvas.popMenu();
                    active = false;
                } else {
                    if (key == GameCanvas.KEY_NO) {
                        npc.setBubble(null);
                        canvas.popMenu();
                        canvas.clearKeys();
                        menuRequested = true;
                        return;
                    }
                    // name plate above the text box
                    if (screenHeight > 360) {
                        // The name plate is three characters wide plus 32 pixels and sits one font
                        // height above the box; the name is centred in it. It is redrawn each
                        // frame because paint runs first.
                        Widget.drawShadowBorder(3, screenHeight - textBox.measure() - GameCanvas.fontHeight - 2 - ((screenHeight >> 1) - 240), GameCanvas.stringPixelWidth("一二三") + 32, GameCanvas.fontHeight + 3, graphics);
                        LoveTargetPanel.drawOutlineText(npc.name, (GameCanvas.stringPixelWidth("一二三") + 32 >> 1) + 3, textBox.getTextY(), 7676727, 16777215, 33, graphics);
                    } else {
                        Widget.drawShadowBorder(3, screenHeight - textBox.measure() - GameCanvas.fontHeight - 2, GameCanvas.stringPixelWidth("一二三") + 32, GameCanvas.fontHeight + 3, graphics);
                        LoveTargetPanel.drawOutlineText(npc.name, (GameCanvas.stringPixelWidth("一二三") + 32 >> 1) + 3, textBox.getTextY(), 7676727, 16777215, 33, graphics);
                    }
                    textBox.onKey(key);
                }
                canvas.renderFrame();
                sleepMillis(20L);
            }
        }
        // Also reached when the actor is not found, so a missing speaker still clears the menu
        // stack.
        closeMenuScreen();
    }

    final void finishDialog() {
        closeMenuScreen();
    }

    final void addExtraItem(byte item) {
        // The first call seeds the list with 124 ahead of the requested item.
        if (extraItems == null) {
            extraItems = new Vector();
            extraItems.addElement(new Byte((byte) 124));
        }
        extraItems.addElement(new Byte(item));
    }

    final void setFlag(byte index, byte value) {
        flags[index] = value;
    }

    /**
     * Only a change from a non-zero mode back to 0 fades in. Two setMode(true) calls in a row fade
     * only once, and setMode(false) just stops scene drawing.
     */
    final void setMode(boolean active) {
        byte mode = this.mode;
        this.mode = (byte) (active ? 0 : 2);
        if (mode != 0 && this.mode == 0) {
            runFadeIn(graphics, false);
        }
    }

    final void refreshAndSleep(long millis) {
        try {
            MapData.updateAll();
            paint(graphics);
            canvas.renderFrame();
            Thread.sleep(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the emote sprite set "bq<n>" on first use and shows frame "bq<n>_0" as the actor's
     * bubble. Emote 3 uses "bq3_0". The actor must exist.
     */
    static void setEmote(byte id, byte emote) {
        MapData npc = MapData.find(id);
        Sprite sprite;
        if ((sprite = Sprite.getSprite("bq" + emote + "_0", false)) == null) {
            Sprite.loadSprite("bq" + emote, null, false, (byte) 0);
            sprite = Sprite.getSprite("bq" + emote + "_0", false);
        }
        npc.setBubble(sprite);
    }

    static void setNpcAction(byte id, byte action) {
        MapData npc;
        if ((npc = MapData.find(id)) != null) {
            npc.setAction(action);
        }
    }

    static void removeNpc(byte id) {
        MapData.removeNpc(id);
    }

    /**
     * Plays "/1.mid" with a loop count of -1, queues the text and fades out only when flags[0] is
     * not 0. It then tears down the map and actors and builds a SplashLoader from splashId, fades
     * in and sets dirty so the text shows. onTick rebuilds the map when the splash is dismissed.
     */
    final void showSplash(short splashId, String text) {
        playMusicFile("/1.mid", (byte) -1);
        canvas.resetSoftKeyIcons();
        if (messageLog == null) {
            messageLog = new MessageLog(canvas);
        }
        messageLog.addMessage(text, "11");
        if (flags[0] != 0) {
            runFade(graphics);
        }
        showingSplash = true;
        map.release();
        portrait = null;
        portraitKind = 0;
        portraitIndex = 0;
        MapData.clearAll();
        Sprite.clearCache();
        map = null;
        sleepMillis(80L);
        System.gc();
        map = new SplashLoader(splashId, this);
        runFadeIn(graphics, false);
        dirty = true;
    }

    public final void run() {
    }

    /**
     * Keeps the result within 0 to 100: 5 - 10 gives 0 and 95 + 10 gives 100. A delta of 0 or more
     * also caps a value already above 100 at 100.
     */
    final void adjustValue(byte index, byte delta) {
        if (delta < 0) {
            int decrease = -delta;
            if (decrease != 0) {
                values[index] -= decrease;
                if (values[index] < 0) {
                    values[index] = 0;
                }
            } else {
                values[index] = 0;
            }
        } else if ((values[index] + delta) < 100) {
            values[index] += delta;
        } else {
            values[index] = 100;
        }
    }

    final void addGold(int amount) {
        if (amount == -999) {
            // -999 halves the gold, dropping it to 0 when the half is below 2: 10 becomes 5, and 3
            // becomes 0 instead of 1.
            values[0] = values[0] >> 1 < 2 ? 0 : values[0] >> 1;
        } else {
            values[0] += amount;
        }
        if (values[0] < 0) {
            values[0] = 0;
        }
    }

    final void setPlaceName(String text) {
        map.text = text;
    }

    static void setNpcName(byte id, String name) {
        MapData npc;
        if ((npc = MapData.find(id)) != null) {
            npc.name = name;
        }
    }

    /**
     * Splits params at '#' into labels with action ids baseAction + 1 onward, runs a selection and
     * stores the chosen id in flags[flagIndex]. "A#B#C" with base 10 gives A, B and C as ids 11 to
     * 13. A params string of exactly 9 characters opens the touch menu instead. An empty title
     * adds a leading "自定义触摸" row and the prompt 请选择接触部位！.
     */
    final void showChoice(byte flagIndex, byte baseAction, String title, String params) {
        if (params.length() != 9) {
            if(!title.equals("")){
                portrait = null;
                portraitKind = 0;
                portraitIndex = 0;

                String k = params;

                String[] labels;

                byte[] menuItems;

                int argnum = 1;
                Vector<String> extList = new Vector<String>();
                int start = 0;
                for (int i = 0; i < k.length(); i++) {
                    char c = k.charAt(i);
                    if (c == '#') {
                        argnum++;
                        String temp = k.substring(start, i);
                        start = i + 1;
                        extList.addElement(temp);
                    }
                }
                // Without any '#' the whole string is one label; otherwise the part after the last
                // '#' is the final label. Empty parts are kept, so "A##B" gives A, an empty label
                // and B.
                if (argnum == 1) {
                    extList.addElement(k);
                } else {
                    String temp = k.substring(start, k.length());
                    extList.addElement(temp);
                }
                labels = new String[argnum];
                menuItems = new byte[labels.length];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = extList.elementAt(i).toString();
                    menuItems[i] = (byte) (baseAction + 1 + i);
                }
                int offset = 120;
                // The list starts at half the screen height minus 120, or minus 100 on screens 209
                // to 240 pixels tall, so 240 starts at 20.
                if(screenHeight>208&&screenHeight<=240)offset=100;
                ChoiceList grid = new ChoiceList(2, (screenHeight >> 1) - offset, 7 * GameCanvas.textWidth("一"), screenHeight, null, labels, menuItems, canvas, null);
                grid.setSoftKeyIcons((byte) 0, (byte) -1);
                String[] info = new String[menuItems.length];
                for (int i = 0; i < menuItems.length; i++) {
                    info[i] = title;
                }
                flags[flagIndex] = ChoiceList.runDetailSelect(true, grid, info, canvas);
            }else{
                String k = params;

                String[] labels;

                byte[] menuItems;

                int argnum = 1;
                Vector<String> extList = new Vector<String>();
                int start = 0;
                for (int i = 0; i < k.length(); i++) {
                    char c = k.charAt(i);
                    if (c == '#') {
                        argnum++;
                        String temp = k.substring(start, i);
                        start = i + 1;
                        extList.addElement(temp);
                    }
                }
                if (argnum == 1) {
                    extList.addElement(k);
                } else {
                    String temp = k.substring(start, k.length());
                    extList.addElement(temp);
                }

                labels = new String[argnum + 1];


                menuItems = new byte[labels.length];
                for (int i = 0; i < argnum; i++) {
                    labels[i + 1] = extList.elementAt(i).toString();
                    menuItems[i] = (byte) (baseAction + 1 + i);
                }
                labels[0]="自定义触摸";
                menuItems[menuItems.length-1] = (byte) (baseAction + 1 + (menuItems.length-1));
                int offset = 120;
                if(screenHeight>208&&screenHeight<=240)offset=100;
                ChoiceList grid = new ChoiceList(2, (screenHeight >> 1) - offset, 7 * GameCanvas.textWidth("一"), screenHeight, null, labels, menuItems, canvas, null);
                grid.setSoftKeyIcons((byte) 0, (byte) -1);
                String[] info = new String[menuItems.length];
                for (int i = 0; i < menuItems.length; i++) {
                    info[i] = "请选择接触部位！";
                }
                flags[flagIndex] = ChoiceList.runDetailSelect(true, grid, info, canvas);
            }

        } else {
            String k = params;
            int argnum = 1;
            Vector<String> extList = new Vector<String>();
            int start = 0;
            for (int i = 0; i < k.length(); i++) {
                if (k.charAt(i) == '#') {
                    argnum++;
                    extList.addElement(k.substring(start, i));
                    start = i + 1;
                }
            }
            if (argnum == 1) {
                extList.addElement(k);
            } else {
                extList.addElement(k.substring(start, k.length()));
            }
            String[] labels = new String[argnum];
            byte[] menuItems = new byte[argnum];
            for (int i = 0; i < argnum; i++) {
                labels[i] = extList.elementAt(i).toString();
                menuItems[i] = (byte) (baseAction + 1 + i);
            }

            // When key 13 reads 0, the touch menu runs at once. Otherwise the SMS loop on keys 12
            // and 13 must finish, and it opens the touch menu after the last message.
            if (SaveDataStore.readValue(13, 4) == 0) {
                touchChoice = true;
                MazeScene touchMenu = new MazeScene(null, labels, menuItems, canvas, this);
                touchMenu.setSoftKeyIcons((byte) 0, (byte) -1);

                flags[flagIndex] = MazeScene.pickState(touchMenu, canvas);
                touchChoice = false;
                return;
            }
            // touch control has to be unlocked by SMS first
            int payState;

            if ((payState = SaveDataStore.readValue(13, 4)) > 0) {
                SmsSender smsSender = new SmsSender((int) 2, payState);
                int step = 0;
                if (smsSender.option.value != null && smsSender.option.label != null) {
                    step = (int) smsSender.total + 1;
                } else {
                    step = (int) smsSender.total;
                }

                int currentPayValue = SaveDataStore.readValue(12, step);


                int diff = step - currentPayValue, left = currentPayValue;

                if (currentPayValue > 0) {
                    int addMessageCount = (int) Math.ceil(screenHeight / GameCanvas.fontHeight - 2);

                    if (showDialog(addMessageCount, new StringBuffer().append(smsSender.prefix).append(smsSender.number).append("已成功发送").append(diff).append("条信息，还需发送").append(smsSender.option.value != null && smsSender.option.label != null && payState == 4 ? currentPayValue + 1 : currentPayValue).append("条，").append(smsSender.option.value != null && smsSender.option.label != null && payState == 4 ? "第1条免费短信是用来接收免费游戏信息。" : "").append("是否继续？").toString(), (byte) 0, (byte) 1, false, screenWidth, screenHeight) != 0) {
                        return;

                    }
                    int sent = 0;
                    while (sent < (smsSender.option.value != null && smsSender.option.label != null && payState == 4 ? left + 1 : left)) {
                        if (smsSender.sendNext() != 0) {
                            if (showConfirm(smsSender.failText, (byte) 0, (byte) 1, true, true, false) == 0) {
                                continue;
                            }
                            return;
                        }
                        sent++;
                        if (sent == (smsSender.option.value != null && smsSender.option.label != null && payState == 4 ? left + 1 : left)) {
                            showConfirm("发送成功，可以使用触摸功能！感谢玩家对游戏的支持！", (byte) 0, (byte) 1, true, true, false);
                            flags[120] = 1;
                            SaveDataStore.writeValue(12, left);
                            SaveDataStore.writeValue(13, 4);
                            touchChoice = true;
                            MazeScene touchMenu = new MazeScene(null, labels, menuItems, canvas, this);
                            touchMenu.setSoftKeyIcons((byte) 0, (byte) -1);

                            flags[flagIndex] = MazeScene.pickState(touchMenu, canvas);
                            touchChoice = false;
                            continue;

                        }
                        SaveDataStore.writeValue(12, diff + sent);
                        SaveDataStore.writeValue(13, 4 - payState + sent * smsSender.step);


                        if (showDialog(addMessageCount, new StringBuffer().append(smsSender.prefix).append("").append(smsSender.number).append("您已成功发送").append(diff + sent).append("条信息，还需发送").append(smsSender.option.value != null && smsSender.option.label != null && payState == 4 ? currentPayValue + 1 - sent : currentPayValue - sent).append("条").append(smsSender.option.value != null && smsSender.option.label != null ? "第1条免费短信是用来接收免费游戏信息。" : "").append("是否继续？").toString(), (byte) 0, (byte) 1, false, screenWidth, screenHeight) != 0) {
                            return;

                        }
                    }
                }

            }

        }
    }

    /**
     * Stores value + 2 in the flag when gold (values[0]) covers the cost, and value + 1 otherwise.
     * A value of 0, a cost of 500 and 800 gold give 2.
     */
    final void setSkillLevel(short cost, byte invalid, byte value) {
        if (this.values[0] >= cost) {
            flags[invalid] = (byte) (value + 2);

        } else {
            flags[invalid] = (byte) (value + 1);
        }
    }

    final void randomValue(byte index, byte max) {
        Random r = new Random();
        // The remainder lies between -(max - 1) and max - 1, so the absolute value plus 1 is 1 to
        // max; max 3 gives 1, 2 or 3. max must be positive, since 0 makes the remainder throw.
        int result = Math.abs(r.nextInt() % max);
        flags[index] = (byte) (result + 1);
    }

    public final void openSaveMenu() {
        // Reuses the 系统-保存 dispatch path, id 4.
        handleCommand((byte) 4);
    }

    public final void showNotice(String s) {
        canvas.showScrollingText(s, 40L);
    }

    public final void exitToTitle() {

        // Stops scene drawing before the canvas moves to scene 1.
        setMode(false);
        canvas.setNextScene((byte)1);
    }

    static void setNpcPosition(byte id, byte x, byte y) {
        MapData npc;
        if ((npc = MapData.find(id)) != null) {
            MapData.place(npc, x, y);
        }
    }

    /**
     * After a hide, fetches the graphics again and marks a key as pending; resume later clears
     * that mark.
     */
    public final void onShow() {
        if (!paused) {
            return;
        }

        graphics = canvas.getGraphics();

        GameCanvas.anyKeyPending = true;
        paused = false;
    }

    /**
     * Pauses music only on the first hide, and paused blocks repeat calls.
     */
    public final void onHide() {
        if (paused) {
            return;
        }
        GameCleanup.pause();
        paused = true;
    }

    public final void resume() {
        GameCanvas.anyKeyPending = false;
        // Music comes back only when the sound bit is set.
        if ((saveHeader[0] & 0x1) != 0) {
            GameCleanup.resume();
        }
    }

}
