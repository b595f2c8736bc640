/*
 * Runs the title scene. onEnter loads the title art, the menu bar image and an animated sprite,
 * picks the default menu entry and starts music. Each onTick first handles input, but only once
 * state is 2, then advances the scroll and blink counters and repaints. paint slides the menu bar
 * open from its centre by shrinking scrollOffset, and switches state to 2 once it is fully open.
 * In state 2, left and right keys cycle the single visible label, and fire dispatches one of six
 * actions. handleTouch turns taps on the bar and its arrows into the same key codes. The options
 * dialog reports back through onAction, onSelect and onClose.
 */
package unnamed;

import talradex.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen implements ScreenListener, Scene {

    private GameCanvas gameCanvas;
    /**
     * Labels are shown one at a time; the index into this array is the same index used in
     * menuActions.
     */
    private String[] menuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u8f7d\u5165\u6e38\u620f", "\u7cfb\u7edf\u8bbe\u5b9a", "\u6e38\u620f\u8bf4\u660e", "\u5173\u4e8e\u6211\u4eec", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Maps each menu position to the action number switched on in onTick; it is filled as the
     * identity 0..5.
     */
    private byte[] menuActions;
    private int screenWidth;
    private int screenHeight;
    private ChoiceList dialog;
    /**
     * Static, so it keeps its value across TitleScreen instances; onEnter only ever sets it to 1
     * and never resets it to 0.
     */
    private static int selectedIndex;
    private Graphics graphics;
    private Image titleImage;
    private Image listImage;
    private int scrollOffset;
    private int scrollSpeed = 2;
    private int itemCount;
    /**
     * The shown code sets only 0, while the bar slides open, and 2, once the menu accepts input.
     */
    private byte state;
    private Sprite animation;
    private int scrollX;
    private int scrollY;
    private String copyrightText = "\u00A9 Sunfield 2010 ";
    private int frame;
    private long lastFrameTime;
    private boolean paused;

    public final void onEnter(GameCanvas canvas) {
        gameCanvas = canvas;
        graphics = canvas.getGraphics();
        screenWidth = GameCanvas.getScreenWidth();
        screenHeight = GameCanvas.getScreenHeight();
        // These statics are shared with other screens such as ProfileScreen, so tall screens get a
        // 240x320 layout box everywhere.
        if (screenHeight >= 360) {
            ChoiceList.breakWidth = 240;
            ChoiceList.breakHeight = 320;
        }
        canvas.resetSoftKeyIcons();

        try {
            Sprite.loadSprite("title", null, false, (byte) 0);
            listImage = Sprite.getSprite("list", false).renderFrame();
            // Starting the offset at the full image width makes the first clip zero pixels wide,
            // so the bar opens from nothing.
            scrollOffset = listImage.getWidth();
            Sprite.loadSprite("piao", null, false, (byte) 0);
            animation = Sprite.getSprite("piao_0", false);

            //button initialization
            menuActions = new byte[]{0, 1, 2, 3, 4, 5};
            itemCount = menuActions.length;
            // Header bytes 1..3 are checked one per save slot; any nonzero slot makes the second
            // menu entry the default.
            if (GameScreen.saveHeader[1] != 0 || GameScreen.saveHeader[2] != 0 || GameScreen.saveHeader[3] != 0) {
                selectedIndex = 1;
            }

            titleImage = GameCanvas.loadImage("/title.png");
            state = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        GameScreen.playMusic((byte) 0, (byte) -1);
        GameCanvas.textWidth("\u4E00\u4E8C\u4E09\u56DB");
    }

    public final void init() {
        gameCanvas.setSoftKeyIcons((byte) 0, (byte) 1);
    }

    /**
     * Drops the scene's images and sprite cache and stops the music, then requests a GC and sleeps
     * 20 ms before the next scene takes over.
     */
    public final void onLeave() {
        titleImage = null;
        animation = null;
        Sprite.clearCache();
        GameScreen.stopMusic((byte) 100);
        System.gc();

        try {
            Thread.sleep(20L);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void onTick(int keyFlags) {
        // Input is acted on only when state is 2, which paint sets once the bar has finished
        // opening.
        if (state != 0) {
            if (state == 2) {
                if (keyFlags == GameCanvas.KEY_LEFT) {
                    // Wraps around; with six items, left from index 0 goes to -1 and then to 5.
                    --selectedIndex;
                    if (selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                    }
                } else if (keyFlags == GameCanvas.KEY_RIGHT) {
                    ++selectedIndex;
                    if (selectedIndex >= itemCount) {
                        selectedIndex = 0;
                    }
                } else if (keyFlags == GameCanvas.KEY_FIRE || keyFlags == GameCanvas.KEY_YES) {
                    byte action = menuActions[selectedIndex];
                    switch (action) {
                        case 0:
                            // A slot of -1 before moving to scene 4 is the same path taken when
                            // there is no save to load.
                            GameScreen.currentSlot = -1;
                            this.gameCanvas.setNextScene((byte) 4);
                            break;

                        case 1:
                            // All three slot dates are listed as soon as any one slot is nonzero,
                            // so empty slots still appear as rows.
                            byte[] slots = new byte[]{GameScreen.saveHeader[1], GameScreen.saveHeader[2], GameScreen.saveHeader[3]};
                            String[] slotDates = null;

                            for (int slot = 0; slot < slots.length; ++slot) {
                                if (slots[slot] != 0) {
                                    slotDates = new String[]{GameScreen.saveDates[0], GameScreen.saveDates[1], GameScreen.saveDates[2]};
                                    break;
                                }
                            }

                            if (slotDates != null) {
                                ChoiceList loadList = new ChoiceList(this.screenWidth, slotDates.length + 1, "\u6545\u4e8b\u8fdb\u5ea6", slotDates, null, null, this.gameCanvas, this);
                                // Centres the list vertically; e.g. screen height 320 and list
                                // height 100 give y = 160 - 50 = 110.
                                loadList.setPosition(ChoiceList.offsetX, (this.screenHeight >> 1) - (loadList.getHeight() >> 1));
                                loadList.setSize(ChoiceList.breakWidth, loadList.getHeight());
                                loadList.setSoftKeyIcons((byte) 0, (byte) 1);
                                byte chosen;
                                // runSelect returns -1 when nothing is chosen; a choice is loaded
                                // only if that slot's header byte is exactly 1, so picking another
                                // row leaves the title screen up.
                                if ((chosen = ChoiceList.runSelect(false, loadList, this.gameCanvas)) != -1 && GameScreen.saveHeader[chosen + 1] == 1) {
                                    GameScreen.currentSlot = chosen;
                                    this.gameCanvas.setNextScene((byte) 4);
                                }
                            } else {
                                GameScreen.currentSlot = -1;
                                this.gameCanvas.setNextScene((byte) 4);
                            }
                            break;

                        case 2:
                            byte[] optionIds = new byte[]{0, 1};
                            // The label shows the current sound state; onAction swaps it in place
                            // when the entry is toggled.
                            String[] options = new String[]{GameScreen.isSoundOn() ? "\u58f0\u97f3-\u5df2\u5f00" : "\u58f0\u97f3-\u5df2\u5173"};
                            this.dialog = new ChoiceList(this.screenWidth, optionIds.length + 1, "\u7cfb\u7edf\u9009\u9879", options, null, optionIds, this.gameCanvas, this);
                            this.dialog.setPosition(ChoiceList.offsetX, (this.screenHeight >> 1) - (this.dialog.getHeight() >> 1));
                            this.dialog.setSize(ChoiceList.breakWidth, this.dialog.getHeight());
                            this.dialog.setListener(this);
                            this.dialog.setSoftKeyIcons((byte) 0, (byte) 1);
                            // The dialog reports back to this scene through onAction, onSelect or
                            // onClose, each of which pops it again.
                            this.gameCanvas.pushMenu(this.dialog);
                            break;

                        case 3:
                            // Keys and soft-key icons are cleared before the scrolling text is
                            // shown and restored after it, for both info pages.
                            this.gameCanvas.clearKeys();
                            this.gameCanvas.resetSoftKeyIcons();
                            this.gameCanvas.showScrollingText("\u6e38\u620f\u7b80\u4ecb\uff1a\n\u5f3a\u52bf\u6253\u9020\u6821\u56ed\u604b\u7231\u7cfb\u5217\u7684\u7ecf\u5178\u4e4b\u4f5c\uff0c\u6982\u8ff0\u4e3b\u4eba\u516c\u5434\u82f1\u96c4\u5728\u8fdb\u5165\u5927\u5b66\u6821\u56ed\u540e\uff0c\u56e0\u4e0e\u540c\u5b66\u6253\u8d4c\u800c\u5f15\u53d1\u7684\u6821\u56ed\u604b\u7231\u6545\u4e8b\u3002\n\u6e38\u620f\u64cd\u4f5c\uff1a\n\u4e0a\u3001\u4e0b\u952e\u6216\u6570\u5b572\u952e\u30018\u952e\u5206\u522b\u63a7\u5236\u4e0a\u3001\u4e0b\u9009\u62e9\u9879\u5355\u3002\n\u5de6\u3001\u53f3\u952e\u6216\u6570\u5b574\u952e\u30016\u952e\u5206\u522b\u63a7\u5236\u5de6\u3001\u53f3\u9009\u62e9\u9879\u5355\u3002\n\u786e\u5b9a\u952e\u6216\u6570\u5b575\u952e\u4e3a\u786e\u5b9a\u6309\u952e\u3002\n\u5de6\u529f\u80fd\u952e\u4e3a\u9009\u62e9\u786e\u8ba4\u952e\u3002\n\u53f3\u529f\u80fd\u952e\u547c\u51fa\u4e3b\u83dc\u5355\u3002\n\u81ea\u5b9a\u4e49\u89e6\u6478\u4f5c\u7528\uff1a\n\u81ea\u5b9a\u4e49\u89e6\u6478\u662f\u7528\u4e8e\u5728\u6e38\u620f\u65f6\uff0c\u56de\u7b54\u95ee\u9898\u65f6\u542f\u52a8\u81ea\u5b9a\u4e49\u89e6\u6478\u529f\u80fd\u5c31\u53ef\u4ee5\u5bf9\u67d0\u5973\u751f\u8fdb\u884c\u89e6\u6478\u884c\u4e3a\uff0c\u800c\u4f7f\u5973\u751f\u5bf9\u4f60\u7684\u5fc3\u8df3\u503c\u5927\u5927\u63d0\u9ad8\u3002\n\u901a\u5173\u6761\u4ef6 : \n\u6e38\u620f\u65f6\u95f4\u4e3a\u4e09\u5341\u5929\uff0c\u5f53\u65f6\u95f4\u5230\u8fbe\u4e09\u5341\u5929\u65f6\uff0c\u5bf9\u67d0\u5973\u751f\u7684\u5fc3\u8df3\u503c\u5927\u4e8e75\uff0c\u800c\u4e14\u5728\u7b2c\u4e09\u5341\u5929\u628a\u6307\u5b9a\u7684\u7269\u54c1\u9001\u7ed9\u6307\u5b9a\u5973\u751f\uff0c\u65b9\u53ef\u901a\u5173\u3002\n \n", 60L);
                            this.gameCanvas.setSoftKeyIcons((byte) 0, (byte) 1);
                            break;

                        case 4:
                            this.gameCanvas.clearKeys();
                            this.gameCanvas.resetSoftKeyIcons();
                            this.gameCanvas.showScrollingText("\u300A\u6C42\u7231\u5927\u4F5C\u6218\u300B\u6821\u56ED\u7BC7\n[\u5236\u4F5C\u56E2\u961F] \n\u6E38\u620F\u7A0B\u5E8F\uff1AAlder\n\u6E38\u620F\u7B56\u5212\uff1ABirch\n\u6E38\u620F\u811A\u672C\uff1ACedar\n\u4EBA\u7269\u8BBE\u8BA1\uff1ADahlia \u3001Elm\u3001Fern\n\u573A\u666F\u8BBE\u8BA1\uff1AGrove \n\u52A8\u753B\u8BBE\u8BA1\uff1AFern\n\u5BF9\u767D\u8BBE\u8BA1\uff1AHazel\n\u97F3\u4E50\u7F16\u8F91\uff1AIvy \n\nSunfield \u73A9\u5BB6QQ\u4EA4\u6D41\u7FA4\uff1A10000001\u300110000002\u300110000003 \n\u5BA2\u670D\u90AE\u7BB1\uff1Asupport@sunfield.example \n\u00A9 Sunfield 2010\n", 60L);
                            this.gameCanvas.setSoftKeyIcons((byte) 0, (byte) 1);
                            break;

                        case 5:
                            boolean confirmed = DialogUtil.showTextAt("\u4F60\u786E\u5B9A\u8981\u9000\u51FA\u6E38\u620F\u5417\uff1F", 3, (byte) 0, (byte) 1, (byte) 0, this.gameCanvas, true, ChoiceList.breakWidth, ChoiceList.breakHeight);
                            if (confirmed) {
                                // Only sets the flag; nothing here leaves the scene.
                                GameMIDlet.exitRequested = true;
                            }
                    }
                }

                // Clears the key after any handled press in state 2, so one press is not acted on
                // again on the next tick.
                this.gameCanvas.clearKeys();
            }
        }

        // Counts down one per tick and jumps back to +screenWidth on reaching -screenWidth; e.g.
        // width 240 cycles 240 down to -240.
        --this.scrollX;
        if (this.scrollX <= -this.screenWidth) {
            this.scrollX = this.screenWidth;
        }

        --this.scrollY;
        if (this.scrollY <= -this.screenWidth) {
            this.scrollY = this.screenWidth;
        }

        // Cycles 0..16, 17 ticks in all; paint shows the arrow icons only while it is below 8,
        // which makes them blink.
        ++this.frame;
        if (this.frame > 16) {
            this.frame = 0;
        }

        this.paint(this.graphics);
    }

    public final void paint(Graphics g) {
        Graphics screen = this.gameCanvas.getGraphics();
        // Re-reads the canvas size on every paint and writes it into the GameCanvas statics too,
        // so layout follows size changes.
        this.screenWidth = GameCanvas.screenWidth = this.gameCanvas.getWidth();
        this.screenHeight = GameCanvas.screenHeight = this.gameCanvas.getHeight();
        screen.setColor(9356031);
        screen.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // Anchor 3 is HCENTER|VCENTER, which centres the title image on the screen.
        screen.drawImage(this.titleImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
        if (this.copyrightText != null) {
            GameCanvas.drawShadowText(this.copyrightText, this.screenWidth >> 1, (this.screenHeight - GameCanvas.fontHeight) - 2, 16777215, 0, 17, screen);
        }

        // the menu bar slides open before the menu becomes active
        boolean scrolling;
        // Shrinks by scrollSpeed on every paint; the <= 0 test below also catches an odd start
        // width, where 1 - 2 gives -1, which is clamped to 0.
        if (this.scrollOffset != 0) {
            this.scrollOffset -= this.scrollSpeed;
        }

        if (this.scrollOffset <= 0) {
            this.scrollOffset = 0;
            screen.setClip(0, 0, this.screenWidth, this.screenHeight);
            scrolling = false;
        } else {
            // The clip is imageWidth - offset wide and stays centred, so the bar reveals outward
            // from the middle; e.g. with width 200 and offset 100, 100 px show, starting 50 px
            // left of centre.
            screen.setClip((this.screenWidth >> 1) - ((this.listImage.getWidth() >> 1) - (this.scrollOffset >> 1)), (this.screenHeight - GameCanvas.fontHeight) - 65, this.listImage.getWidth() - this.scrollOffset, this.listImage.getHeight());
            screen.drawImage(this.listImage, this.screenWidth >> 1, (this.screenHeight - GameCanvas.fontHeight) - 65, 17);
            scrolling = true;
        }

        // Once open, this runs on every paint, so keys are cleared again after each tick's input
        // handling.
        if (!scrolling) {
            this.state = 2;
            this.gameCanvas.clearKeys();
            this.gameCanvas.setSoftKeyIcons((byte) 0, (byte) 1);
        }
        if (this.state == 2) {
            screen.drawImage(this.listImage, this.screenWidth >> 1, (this.screenHeight - GameCanvas.fontHeight) - 65, 17);
            String label = this.menuItems[selectedIndex];
            int labelX = this.screenWidth >> 1;
            // The label sits 20 px below the top of the bar, which is drawn at screenHeight -
            // fontHeight - 65.
            int labelY = this.screenHeight - GameCanvas.fontHeight - 45;

            // black outline, then the white label on top
            screen.setColor(0);
            screen.drawString(label, labelX - 1, labelY, 17);
            screen.drawString(label, labelX, labelY - 1, 17);
            screen.drawString(label, labelX + 1, labelY, 17);
            screen.drawString(label, labelX + 1, labelY + 1, 17);
            screen.setColor(16777215);
            screen.drawString(label, labelX, labelY, 17);
            if (this.animation != null) {
                this.animation.paintAlt(this.screenWidth >> 1, 150, screen);
                // The animation advances at most once every 200 ms, however fast ticks arrive.
                if (System.currentTimeMillis() - this.lastFrameTime > 200L) {
                    this.lastFrameTime = System.currentTimeMillis();
                    this.animation.nextFrame();
                }
            }

            screen.setClip(0, 0, this.screenWidth, this.screenHeight);
            if (this.frame < 8) {
                // Anchors 20 (TOP|LEFT) and 24 (TOP|RIGHT) put the two arrow icons 16 px outside
                // the bar's left and right edges.
                screen.drawImage(GameCanvas.buttonIcons[4], (this.screenWidth - this.listImage.getWidth() >> 1) - 16, (this.screenHeight - GameCanvas.fontHeight) - 45, 20);
                screen.drawImage(GameCanvas.buttonIcons[5], (this.screenWidth + this.listImage.getWidth() >> 1) + 16, (this.screenHeight - GameCanvas.fontHeight) - 45, 24);
            }
        }
    }

    public final void onAction(Widget widget) {
        if (widget == this.dialog) {
            // Value 0 toggles sound and value 1 toggles speed between 8 and 4, each relabelling
            // the selected row; either way the dialog closes after one choice.
            if (this.dialog.getValue() == 0) {
                if (GameScreen.isSoundOn()) {
                    GameScreen.setSound((byte) 0, false);
                    this.dialog.setItem("\u58f0\u97f3-\u5df2\u5173", this.dialog.getSelected());
                } else {
                    GameScreen.setSound((byte) 1, false);
                    this.dialog.setItem("\u58f0\u97f3-\u5df2\u5f00", this.dialog.getSelected());
                }
            } else if (this.dialog.getValue() == 1) {
                if (GameScreen.isFastSpeed()) {
                    GameScreen.setSpeed((byte) 4);
                    this.dialog.setItem("\u79fb\u52a8\u901f\u5ea6-\u6162", this.dialog.getSelected());
                } else {
                    GameScreen.setSpeed((byte) 8);
                    this.dialog.setItem("\u79fb\u52a8\u901f\u5ea6-\u5feb", this.dialog.getSelected());
                }
            }

            this.dialog = null;
            this.gameCanvas.popMenu();
            this.gameCanvas.clearKeys();
            this.gameCanvas.setSoftKeyIcons((byte) 0, (byte) 1);
        }
    }

    /**
     * Only works once the menu is active. It writes the same key codes onTick checks into
     * gameCanvas.keyFlags and returns true when a region is hit. E.g. with screen width 240 and
     * bar width 160, the left arrow strip is x 21..39, the right strip is x 201..219 and the bar
     * is x 41..199. The bounds are strict, so x = 40 hits nothing. A 30 px bottom-left corner also
     * counts as fire.
     */
    public final boolean handleTouch(int x, int y) {
        if(state != 2){
            return false;
        }

        // Check for Left Arrow (Left Edge)
        if(x > (((screenWidth - listImage.getWidth()) >> 1) - 20) && x < ((screenWidth - listImage.getWidth()) >> 1) && y > (screenHeight - GameCanvas.fontHeight - 55) && y < (screenHeight - GameCanvas.fontHeight - 15)) {
            gameCanvas.keyFlags = GameCanvas.KEY_LEFT;
            return true; // Consume event
        }
        // Right Arrow
        else if (x > ((screenWidth + listImage.getWidth()) >> 1) && x < (((screenWidth + listImage.getWidth()) >> 1) + 20) && y > (screenHeight - GameCanvas.fontHeight - 55) && y < (screenHeight - GameCanvas.fontHeight - 15)) {
            gameCanvas.keyFlags = GameCanvas.KEY_RIGHT;
            return true;
        }
        // OK Button (Center Button)
        else if (x > ((screenWidth >> 1) - (listImage.getWidth() >> 1)) && x < ((screenWidth >> 1) + (listImage.getWidth() >> 1)) && y > (screenHeight - GameCanvas.fontHeight - 60) && y < (screenHeight - GameCanvas.fontHeight - 10)) {
            gameCanvas.keyFlags = GameCanvas.KEY_FIRE;
            return true;
        }
        if(x > 0 && x < 30 && y > (screenHeight - 30)){
            gameCanvas.keyFlags = GameCanvas.KEY_FIRE;
            return true;
        }
        return false;

    }

    /**
     * Same cleanup as onAction, but the settings are left unchanged.
     */
    public final void onClose(Widget widget) {
        if (widget == this.dialog) {
            this.dialog = null;
            this.gameCanvas.popMenu();
            this.gameCanvas.clearKeys();
            this.gameCanvas.setSoftKeyIcons((byte) 0, (byte) 1);
        }
    }

    public final void onSelect(Widget widget) {
        this.onAction(widget);
    }

    public final void onShow() {
        // The paused flag makes show and hide idempotent, so GameCleanup.pause runs once per hide
        // and graphics are fetched again only after a real pause.
        if (this.paused) {
            this.graphics = this.gameCanvas.getGraphics();
            GameCanvas.anyKeyPending = true;
            this.paused = false;
        }
    }

    public final void onHide() {
        if (!this.paused) {
            GameCleanup.pause();
            this.paused = true;
        }
    }

    public final void resume() {
        GameCanvas.anyKeyPending = false;
        // GameCleanup.resume runs only when bit 0 of the first save header byte is set.
        if ((GameScreen.saveHeader[0] & 1) != 0) {
            GameCleanup.resume();
        }
    }
}
