/*
 * Draws and drives a modal list of options over the running game, in one of two modes fixed at
 * construction. Mode 0 shows two labels chosen from stored values. Any other mode shows three slot
 * labels from GameScreen.saveDates and a pair of tabs switched with left and right. The widget
 * tracks selectedTab and selected from keys and pointer taps, and records each option's top in
 * optionY while drawing. MainMenuScreen reads mode, selected and selectedTab and replaces options
 * when an action fires; this class's own listener methods do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SaveDialog extends Widget implements ScreenListener {
    private GameCanvas display;

    private GameScreen game;

    public String[] options;

    private String[] titles;

    private String title = "";

    byte mode = 0;

    private int[] optionY;

    byte selectedTab;

    byte selected;

    private byte frame;

    private int offsetX;

    private int offsetY;

    /**
     * The position comes from ChoiceList's offsets, while offsetX and offsetY are recomputed from
     * the break size so the background frame matches the one MainMenuScreen draws.
     */
    public SaveDialog(GameScreen g, GameCanvas c, int w, int h, byte mode) {
        display = c;
        game = g;
        setPosition(ChoiceList.offsetX, ChoiceList.offsetY);
        setSize(w, h);
        offsetX = (game.screenWidth - ChoiceList.breakWidth) >> 1;
        offsetY = (game.screenHeight - ChoiceList.breakHeight) >> 1;

        this.mode = mode;
        int purchased;
        if (mode != 0) {
            titles = new String[] { "保存进度", "\u8f7d\u5165\u8fdb\u5ea6" };
            options = new String[] { GameScreen.saveDates[0],
                    GameScreen.saveDates[1], GameScreen.saveDates[2] };
            title = "\u8bfb\u53d6\u5b58\u6863";
        } else {
            purchased = SaveDataStore.readValue(32, 1);
            int touchActive = SaveDataStore.readValue(13, 4);
            options = new String[] {
                    (purchased == 1) ? "购买随时保存" : "随时保存功能",
                    (touchActive != 0) ? "购买触摸功能" : "触摸功能" };
            title = "\u7279\u522b\u670d\u52a1";
        }

        // optionY is sized once from the first options array. The arrays MainMenuScreen later
        // assigns keep the same length (2 in mode 0, 3 otherwise), so the indices stay in range.
        if (optionY == null) {
            optionY = new int[options.length];
        }
    }

    public final void release() {
        options = null;
        titles = null;
    }

    /**
     * optionY is filled only here, so pointer hit tests use the row positions from the most recent
     * paint.
     */
    public final void onDraw(Graphics g) {
        game.paint(g);
        g.setClip(0, 0, game.screenWidth, game.screenHeight);

        drawBackground(offsetX - marginX, offsetY - marginX, width + marginX + marginX, height + marginX
                + marginX, g);

        int currentY = ChoiceList.offsetY;
        // The title strip's width and offset come from measuring fixed sample strings rather than
        // the title, so the strip keeps the same size whatever title is shown.
        drawShadowBorder(ChoiceList.offsetX
                + ((width - GameCanvas.textWidth("\u4e00\u4e8c\u4e09\u56db")) >> 1)
                - GameCanvas.stringPixelWidth("一"), currentY,
                GameCanvas.stringPixelWidth("\u4e00\u4e8c\u4e09\u56db\u4e94\u516d"),
                GameCanvas.fontHeight + 3, g);
        GameCanvas.drawShadowText(title, ChoiceList.offsetX
                + ((width - GameCanvas.textWidth("\u4e00\u4e8c\u4e09\u56db")) >> 1), currentY + 2, 7676727,
                16777215, Graphics.LEFT | Graphics.TOP, g);
        g.setClip(0, 0, game.screenWidth, game.screenHeight);

        // Below the title, currentY advances by fontHeight + 10. It then advances by fontHeight +
        // 8 for the tab row and for each option; onPointer's hit boxes assume these same steps.
        currentY += GameCanvas.fontHeight + 10;

        if (mode != 0) {
            GameCanvas.drawShadowText(titles[selectedTab], ChoiceList.offsetX
                    + ((width - GameCanvas.textWidth(titles[selectedTab])) >> 1), currentY,
                    7676727, 16777215, Graphics.LEFT | Graphics.TOP, g);

            // The arrows are shown only while frame is below 8. frame cycles through 0 to 16 on
            // key presses, so the arrows show for 8 of every 17 presses. The left arrow appears
            // only on tab 1 and the right arrow only on tab 0.
            if (frame < 8) {
                if (selectedTab > 0) {
                    g.drawImage(GameCanvas.buttonIcons[4],
                            ChoiceList.offsetX
                                    + ((width - GameCanvas.textWidth("\u4fdd\u5b58\u8fdb\u5ea6\u4e00\u4e00")) >> 1)
                                    - GameCanvas.textWidth("一"), currentY,
                            Graphics.TOP | Graphics.LEFT);
                }
                if (selectedTab <= 0) {
                    g.drawImage(GameCanvas.buttonIcons[5],
                            ChoiceList.offsetX
                                    + ((width - GameCanvas.textWidth("\u4fdd\u5b58\u8fdb\u5ea6\u4e00\u4e00")) >> 1)
                                    + GameCanvas.textWidth("\u4fdd\u5b58\u8fdb\u5ea6\u4e00\u4e00")
                                    + GameCanvas.textWidth("一"), currentY,
                            Graphics.TOP | Graphics.RIGHT);
                }
            }
        }

        currentY += GameCanvas.fontHeight + 8;

        for (byte i = 0; i < options.length; i++) {
            optionY[i] = currentY;

            // The selected row gets the highlight border; the other rows get the plain border with
            // the text and shadow colours swapped.
            if (i == selected) {
                drawHighlightBorder(x
                        + ((width - GameCanvas.stringPixelWidth("\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03 \u516b\u4e5d")) >> 1),
                        currentY, GameCanvas.stringPixelWidth("\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03 \u516b\u4e5d "),
                        GameCanvas.fontHeight + 3, g);
                GameCanvas.drawShadowText(options[i], x + (width >> 1), currentY + 2, 0, 16777215,
                        Graphics.TOP | Graphics.HCENTER, g);
            } else {
                drawShadowBorder(x
                        + ((width - GameCanvas.stringPixelWidth("\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03 \u516b\u4e5d")) >> 1),
                        currentY, GameCanvas.stringPixelWidth("\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03 \u516b\u4e5d "),
                        GameCanvas.fontHeight + 3, g);
                GameCanvas.drawShadowText(options[i], x + (width >> 1), currentY + 2,
                        16777215, 0, Graphics.TOP | Graphics.HCENTER, g);
            }

            currentY += GameCanvas.fontHeight + 8;
        }

    }

    public final void onAction(Widget w) {
    }

    public final void onClose(Widget w) {
    }

    public final void onSelect(Widget w) {
    }

    /**
     * Returns true only when the tapped row is already selected; a first tap on a row only moves
     * the selection. A tap on a tab arrow sets a pending KEY_LEFT or KEY_RIGHT in display.keyFlags
     * and returns false.
     */
    public final boolean onPointer(int x, int y) {
        if (mode != 0) {
            // Each arrow's hit box is 22 pixels wide, anchored at the outer edge where the arrow
            // is drawn. It spans y from fontHeight + 10 to fontHeight + 35 below
            // ChoiceList.offsetY.
            if (x > ChoiceList.offsetX
                    + ((width - GameCanvas.textWidth("\u4fdd\u5b58\u8fdb\u5ea6\u4e00\u4e00")) >> 1)
                    - GameCanvas.textWidth("一")
                    && x < ChoiceList.offsetX
                            + ((width - GameCanvas.textWidth("\u4fdd\u5b58\u8fdb\u5ea6\u4e00\u4e00")) >> 1)
                            - GameCanvas.textWidth("一") + 22
                    && y > ChoiceList.offsetY + GameCanvas.fontHeight + 10
                    && y < ChoiceList.offsetY + GameCanvas.fontHeight + 35) {
                display.keyFlags = GameCanvas.KEY_LEFT;
                return false;
            }

            if (x > ChoiceList.offsetX
                    + ((width - GameCanvas.textWidth("\u4fdd\u5b58\u8fdb\u5ea6\u4e00\u4e00")) >> 1)
                    + GameCanvas.textWidth("\u4fdd\u5b58\u8fdb\u5ea6\u4e00\u4e00") + GameCanvas.textWidth("一") - 22
                    && x < ChoiceList.offsetX
                            + ((width - GameCanvas.textWidth("\u4fdd\u5b58\u8fdb\u5ea6\u4e00\u4e00")) >> 1)
                            + GameCanvas.textWidth("\u4fdd\u5b58\u8fdb\u5ea6\u4e00\u4e00") + GameCanvas.textWidth("一")
                    && y > ChoiceList.offsetY + GameCanvas.fontHeight + 10
                    && y < ChoiceList.offsetY + GameCanvas.fontHeight + 35) {
                display.keyFlags = GameCanvas.KEY_RIGHT;
                return false;
            }
        }

        if (optionY == null)
            return false;

        // Rows are matched against the recorded tops with a height of fontHeight + 8; with
        // fontHeight 12 and a top of 60, y values from 60 to 79 hit that row.
        if (x >= this.x && x <= this.x + width) {
            for (int i = 0; i < optionY.length; i++) {
                int top = optionY[i];
                int bottom = top + GameCanvas.fontHeight + 8;

                if (y >= top && y < bottom) {
                    if (selected == i)
                        return true;

                    selected = (byte) i;
                    return false;
                }
            }

            return false;
        }

        return false;
    }

    /**
     * selectedTab is clamped to 0 and 1, and selected to 0 through options.length - 1. Each
     * accepted move sleeps 100 ms, which slows key repeat.
     */
    public final void onKey(int key) {
        if (++frame > 16) {
            frame = 0;
        }

        if (key == GameCanvas.KEY_LEFT) {
            if (selectedTab > 0) {
                selectedTab--;
                GameScreen.sleepMillis(100);
            }
        } else if (key == GameCanvas.KEY_RIGHT) {
            if (selectedTab <= 0) {
                selectedTab++;
                GameScreen.sleepMillis(100);
            }
        } else if (key == GameCanvas.KEY_UP) {
            if (selected > 0 && selected <= options.length - 1) {
                selected--;
                GameScreen.sleepMillis(100);
            }
        } else if (key == GameCanvas.KEY_DOWN) {
            if (selected >= 0 && selected <= options.length - 2) {
                selected++;
                GameScreen.sleepMillis(100);
            }
        }
    }
}
