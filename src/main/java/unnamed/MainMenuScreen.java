/*
 * Hosts the in-game menu and every sub-screen opened from it, and acts as the ScreenListener for
 * all of them. showMenu builds the ChoiceList once and pushes it onto the display's menu stack.
 * onAction then either builds a new panel and pushes it on top, or forwards the choice to
 * GameScreen as a command. Each open panel is kept in a field so that onAction and onClose can
 * tell by identity which widget raised the event; closing a panel nulls its field and pops the
 * stack. onDraw repaints the game underneath before framing the centred menu area.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MainMenuScreen extends Widget implements ScreenListener {

    private GameCanvas display;

    private GameScreen game;

    private ChoiceList menu;

    private LoveTargetPanel loveTargetPanel;

    private ProfileScreen profileScreen;

    private CompletionPanel diaryPanel;

    private SaveDialog saveDialog;

    private int offsetX;

    private int offsetY;

    /**
     * Sizes the widget to the ChoiceList break size and centres it on screen; offsetX is half the
     * spare width, so a 240-wide screen with breakWidth 200 gives (240 - 200) >> 1 = 20.
     */
    public MainMenuScreen(GameScreen g, GameCanvas c) {
        display = c;
        game = g;
        setSize(ChoiceList.breakWidth, ChoiceList.breakHeight);
        offsetX = (game.screenWidth - ChoiceList.breakWidth) >> 1;
        offsetY = (game.screenHeight - ChoiceList.breakHeight) >> 1;
    }

    /**
     * The list is created lazily on the first call and reused afterwards, keeping its listener and
     * position, but it is pushed again on every call.
     */
    final void showMenu() {
        if (menu == null) {
            String[] labels = { "自我介绍", "\u6c42\u7231\u5bf9\u8c61", "\u6697\u604b\u65e5\u8bb0",
                    "\u7279\u522b\u670d\u52a1", "\u8bfb\u53d6\u5b58\u6863", "\u7cfb\u7edf\u8bbe\u5b9a",
                    "\u9000\u51fa\u6e38\u620f" };
            // Action codes paired with the seven labels; they skip 5, so the labels after the
            // fourth carry codes one higher than their position.
            byte[] actions = { 0, 1, 2, 3, 4, 6, 7 };
            menu = new ChoiceList(0, 0, ChoiceList.breakWidth, ChoiceList.breakHeight, null, labels, actions,
                    display, true, null);
            menu.setListener(this);
            menu.setPosition(offsetX, offsetY);
            menu.setSoftKeyIcons((byte) 0, (byte) 1);
            invalidate(true);
        }
        display.pushMenu(menu);
    }

    /**
     * Builds a fresh dialog on every call. Mode 0 gives the two-option list and any other mode
     * gives the three save slots. The current scene is painted to the display graphics before the
     * dialog is pushed.
     */
    private void showSaveDialog(byte mode) {
        saveDialog = new SaveDialog(game, display, width, height, mode);
        saveDialog.setListener(this);
        saveDialog.setSoftKeyIcons((byte) 0, (byte) 1);
        display.getCurrentScene().paint(display.getGraphics());
        display.pushMenu(saveDialog);
    }

    /**
     * Branches test the source widget by identity, so an event from a panel whose field has
     * already been nulled matches no branch and is ignored.
     */
    public final void onAction(Widget w) {
        if (w == menu) {
            switch (menu.getValue()) {
                case 0:
                    profileScreen = new ProfileScreen(game, display, width, height);
                    profileScreen.setListener(this);
                    profileScreen.setSoftKeyIcons((byte) 0, (byte) 1);
                    display.pushMenu(profileScreen);
                    return;
                case 1:
                    // Only this branch renders a frame before building its panel and repaints the
                    // current scene before the push, as showSaveDialog does.
                    display.renderFrame();
                    loveTargetPanel = new LoveTargetPanel(game, display, width, height);
                    loveTargetPanel.setListener(this);
                    loveTargetPanel.setSoftKeyIcons((byte) 0, (byte) 1);
                    display.getCurrentScene().paint(display.getGraphics());
                    display.pushMenu(loveTargetPanel);
                    return;
                case 2:
                    diaryPanel = new CompletionPanel(game, display, width, height);
                    diaryPanel.setListener(this);
                    diaryPanel.setSoftKeyIcons((byte) 0, (byte) 1);
                    display.pushMenu(diaryPanel);
                    return;
                case 3:
                    showSaveDialog((byte) 0);
                    return;
                case 4:
                    showSaveDialog((byte) 1);
                    return;
                // Code 5 does nothing; it is not among the codes in the actions array built by
                // showMenu.
                case 5:
                    return;
                case 6:
                    game.showSettings();
                    return;
                case 7:
                    game.handleCommand((byte) 7);
                    return;
            }
            return;
        } else if (w == profileScreen) {
            profileScreen = null;
            display.popMenu();
            return;
        } else if (w == loveTargetPanel) {
            loveTargetPanel = null;
            display.popMenu();
            return;
        } else if (w == diaryPanel) {
            diaryPanel = null;
            display.popMenu();
            return;
        } else if (w == saveDialog) {
            // In mode 0, options 0 and 1 each check a stored value. They then either show a
            // confirm message or issue a command and rebuild the option labels in place.
            if (saveDialog.mode == 0) {
                if (saveDialog.selected == 0) {
                    int purchased = SaveDataStore.readValue(32, 1);
                    // When the value read at (32, 1) is anything but 1, only the confirm message
                    // is shown and the dialog's labels stay unchanged.
                    if (purchased != 1) {
                        game.showConfirm("\u6e38\u620f\u8fdb\u5ea6\u53ef\u968f\u65f6\u4fdd\u5b58\uff0c\u4e0d\u6015\u6f0f\u6389\u4efb\u4f55\u673a\u4f1a\u3002\u968f\u65f6\u4fdd\u5b58\u529f\u80fd\u5df2\u7ecf\u8d2d\u4e70\uff0c\u611f\u8c22\u73a9\u5bb6\u5bf9\u6e38\u620f\u7684\u652f\u6301\uff01",
                                (byte) 0, (byte) 1, true, true, false);
                        return;
                    } else {
                        // The labels are rebuilt after command 26 runs, so they reflect the stored
                        // values as read at that point, using the same slots as the SaveDialog
                        // constructor.
                        game.handleCommand((byte) 26);
                        saveDialog.options = null;
                        saveDialog.options = new String[] {
                                SaveDataStore.readValue(32, 1) == 1 ? "购买随时保存"
                                        : "随时保存功能",
                                SaveDataStore.readValue(13, 4) != 0 ? "购买触摸功能"
                                        : "触摸功能" };
                    }
                    return;
                } else if (saveDialog.selected == 1) {
                    // Same flow for the second option, keyed on the value at (12, 1) and command
                    // 45.
                    int purchased = SaveDataStore.readValue(12, 1);
                    if (purchased != 1) {
                        game.showConfirm("\u4f7f\u7528\u89e6\u6478\u529f\u80fd\u53ef\u4ee5\u4f7f\u5973\u4e3b\u89d2\u5fc3\u8df3\u5ea6\u5927\u589e\u3002\u89e6\u6478\u529f\u80fd\u5df2\u7ecf\u8d2d\u4e70\uff0c\u611f\u8c22\u73a9\u5bb6\u5bf9\u6e38\u620f\u7684\u652f\u6301\uff01",
                                (byte) 0, (byte) 1, true, true, false);
                        return;
                    } else {
                        game.handleCommand((byte) 45);
                        saveDialog.options = null;
                        saveDialog.options = new String[] {
                                SaveDataStore.readValue(32, 1) == 1 ? "购买随时保存"
                                        : "随时保存功能",
                                SaveDataStore.readValue(13, 4) != 0 ? "购买触摸功能"
                                        : "触摸功能" };
                    }
                    return;
                }
            } else {
                // On tab 0 the slot command is 8 + selected (8 to 10 for slots 0 to 2). The labels
                // are then reloaded from GameScreen.saveDates so the slot text updates while the
                // dialog stays open.
                if (saveDialog.selectedTab == 0) {
                    game.handleCommand((byte) (8 + saveDialog.selected));
                    saveDialog.options = null;
                    saveDialog.options = new String[] { GameScreen.saveDates[0],
                            GameScreen.saveDates[1], GameScreen.saveDates[2] };
                    return;
                } else {
                    // On the other tab the dialog is popped first, then command 11 + selected (11
                    // to 13) is sent.
                    display.popMenu();
                    game.handleCommand((byte) (11 + saveDialog.selected));
                    return;
                }
            }
            return;
        }
    }

    /**
     * Closing the root menu pops it, clears GameScreen.menuRequested and hands control back
     * through game.onClose; every sub-panel only nulls its field and pops itself.
     */
    public final void onClose(Widget w) {
        if (w == menu) {
            display.popMenu();
            GameScreen.menuRequested = false;
            game.onClose(this);
            return;
        } else if (w == loveTargetPanel) {
            loveTargetPanel = null;
            display.popMenu();
            return;
        } else if (w == profileScreen) {
            profileScreen = null;
            display.popMenu();
            return;
        } else if (w == diaryPanel) {
            diaryPanel = null;
            display.popMenu();
            return;
        } else if (w == saveDialog) {
            saveDialog = null;
            display.popMenu();
            return;
        }

    }

    /**
     * A selection is handled exactly like an action.
     */
    public final void onSelect(Widget w) {
        onAction(w);
    }

    /**
     * Drops every widget reference, so a later showMenu builds a new list.
     */
    public final void release() {
        menu = null;
        loveTargetPanel = null;
        profileScreen = null;
        diaryPanel = null;
        saveDialog = null;
    }

    public final boolean onPointer(int x, int y) {
        return false;
    }

    public final void onKey(int key) {
    }

    /**
     * Paints the game scene first, resets the clip to the full screen, and then draws the frame
     * around the menu area, widened by marginX on every side. With offsetX 20 and marginX 4, the
     * frame starts at x 16 and is width + 8 wide.
     */
    public final void onDraw(Graphics g) {
        game.paint(g);
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
        drawBackground(offsetX - marginX, offsetY - marginX, width + marginX + marginX, height + marginX + marginX,
                g);
    }

}
