/*
 * Shows a profile card for one of four selectable characters: a portrait, a name, fields from the
 * MapData arrays ages, heights, weights, bloodTypes, zodiacs and loves, a 0..100 meter read from
 * game.values, and a one-line scrolling tip. The constructor loads every image up front and then
 * clears the sprite cache, so onDraw works only from images held in fields. onKey also drives
 * timing: each call advances the arrow blink and the tip ticker before it moves faceIndex on a
 * left or right key. onPointer turns taps near the arrows into the same left and right codes by
 * writing canvas.keyFlags. release drops the images and the tip text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoveTargetPanel extends Widget implements ScreenListener {

    private GameCanvas canvas;

    private GameScreen game;

    /**
     * Selected character, kept in 0..3 by onKey; it indexes faces directly, but every MapData
     * array and game.values are read at faceIndex + 1.
     */
    private byte faceIndex;

    private Image[] faces = null;

    private Image frameTopLeft;

    private Image frameTopRight;

    private Image frameBottomLeft;

    private Image frameBottomRight;

    /**
     * Left edge of a ChoiceList.breakWidth by breakHeight box centred on the screen; onDraw draws
     * the background marginX outside it on every side.
     */
    private int originX;

    private int originY;

    /**
     * Ticker text; onKey removes its first character each time tipScroll runs out, and rebuilds it
     * through resetTip once seven or fewer characters remain.
     */
    private StringBuffer tipText = null;

    /**
     * Pixel offset added to the ticker's x position; it falls by 4 per timed step and is refilled
     * with one character's width when it reaches zero or below.
     */
    private int tipScroll = 0;

    /**
     * Timed steps to hold the ticker still before scrolling; since steps are more than 50 ms
     * apart, 20 means at least about one second.
     */
    private byte tipPause = 20;

    /**
     * Time of the last ticker step in milliseconds; it starts at 0, so the first onKey call always
     * takes a step.
     */
    private long lastTick;

    /**
     * Cycles 0..16, one step per onKey call; the arrows are drawn only while it is below 8, so
     * they show for 8 of every 17 calls.
     */
    private byte blinkTick;

    public LoveTargetPanel(GameScreen game, GameCanvas canvas, int width, int height) {
        this.canvas = canvas;
        this.game = game;
        this.setSize(width, height);
        // The shift halves the spare space; e.g. a 240 px wide screen and a breakWidth of 200 give
        // originX 20.
        this.originX = (game.screenWidth - ChoiceList.breakWidth) >> 1;
        this.originY = (game.screenHeight - ChoiceList.breakHeight) >> 1;
        this.faces = new Image[4];
        // Loads a sprite resource, then renders its frames face1 to face4 into faces[0] to
        // faces[3].
        Sprite.loadSprite("touxiang", null, false, (byte) 0);
        for (int k = 1; k <= 4; k++) {
            this.faces[(k - 1)] = Sprite.getSprite("face" + k, false).renderFrame();
        }
        Sprite.loadSprite("kuang", null, false, (byte) 0);
        this.frameTopLeft = Sprite.getSprite("topleft", false).renderFrame();
        this.frameTopRight = Sprite.getSprite("topright", false).renderFrame();
        this.frameBottomLeft = Sprite.getSprite("bottomleft", false).renderFrame();
        this.frameBottomRight = Sprite.getSprite("bottomright", false).renderFrame();
        // Cleared only after all eight images are held in fields, which is all that onDraw later
        // needs.
        Sprite.clearCache();
        resetTip();
    }

    public final void onAction(Widget widget) {
    }

    public final void onClose(Widget widget) {
    }

    public final void onSelect(Widget widget) {
    }

    /**
     * The hit boxes follow onDraw's name row: y runs from fontHeight + 10 below offsetY down a
     * further 25 px, the left box covers the left arrow, and the right box begins 20 px past the
     * width of a fixed sample string, near the right arrow. A tap only sets keyFlags and returns
     * false, so it is never reported as handled.
     */
    public final boolean onPointer(int x, int y) {
        // left arrow hit area: previous target
        if ((x > (ChoiceList.offsetX + 3))
                && (x < (ChoiceList.offsetX + 23))
                && (y > (ChoiceList.offsetY + GameCanvas.fontHeight + 10))
                && (y < (ChoiceList.offsetY + GameCanvas.fontHeight + 35))) {
            this.canvas.keyFlags = GameCanvas.KEY_LEFT;
            return false;
        }
        // right arrow hit area: next target
        if ((x > (ChoiceList.offsetX + 20 + GameCanvas
                .stringPixelWidth("\u4e00\u4e8c\u4e09\u56db\u4e94")))
                && (x < (ChoiceList.offsetX + 40 + GameCanvas
                        .stringPixelWidth("\u4e00\u4e8c\u4e09\u56db\u4e94")))
                && (y > (ChoiceList.offsetY + GameCanvas.fontHeight + 10))
                && (y < (ChoiceList.offsetY + GameCanvas.fontHeight + 35))) {
            this.canvas.keyFlags = GameCanvas.KEY_RIGHT;
        }
        return false;
    }

    /**
     * After this, onKey and drawMeterBar dereference the nulled tipText and frame images without
     * checks, so neither may run again; only the faces block in onDraw tests for null.
     */
    public final void release() {
        this.faces = null;
        this.frameTopLeft = null;
        this.frameTopRight = null;
        this.frameBottomLeft = null;
        this.frameBottomRight = null;
        this.tipText = null;
    }

    private void resetTip() {
        this.tipText = new StringBuffer(
                "\u3010\u5fc3\u8df3\u5ea6\u3011\u8bf4\u660e\uff1a\u5fc3\u8df3\u5ea6\u662f\u6307\u5973\u751f\u5bf9\u4f60\u7684\u611f\u89c9\u3002\u5fc3\u8df3\u5ea6\u8d8a\u9ad8\uff0c\u90a3\u5973\u751f\u5bf9\u4f60\u5c31\u8d8a\u6709\u597d\u611f\uff0c\u76f4\u63a5\u5f71\u54cd\u6e38\u620f\u7ed3\u5c40\u3002");
        // With onDraw's one-character backstep, the text first appears about one character width
        // to the right of the ticker's left edge.
        this.tipScroll = GameCanvas.textWidth("\u4e00\u4e8c");
        this.tipPause = 20;
    }

    /**
     * Timing runs on every call whatever keyCode is, so this method must be called continuously
     * for the ticker and blink to advance.
     */
    public final void onKey(int keyCode) {
        this.blinkTick = (byte) (this.blinkTick + 1);
        if (this.blinkTick > 16) {
            this.blinkTick = 0;
        }
        // Restarts the tip once it has shrunk to seven characters, so the ticker loops
        // indefinitely.
        if (this.tipText.toString().length() <= 7) {
            this.tipText = null;
            resetTip();
        }
        // Gated on elapsed time, so however often onKey runs, the pause or scroll advances at most
        // once per 50 ms; after 20 gated steps the pause reaches 0 and each later step moves the
        // text 4 px left.
        if (System.currentTimeMillis() - this.lastTick > 50L) {
            this.lastTick = System.currentTimeMillis();
            if (this.tipPause > 0) {
                this.tipPause = (byte) (this.tipPause - 1);
            } else {
                this.tipScroll -= 4;
            }
        }
        // once a character has scrolled out, drop it from the ticker
        if (this.tipScroll <= 0) {
            // E.g. with a 12 px glyph and 4 px steps, the next character is dropped after three
            // more steps, and the deleted one is replaced by the next shifting into its place.
            this.tipScroll = GameCanvas.textWidth("\u4e00");
            this.tipText.delete(0, 1);
        }
        if (keyCode == GameCanvas.KEY_LEFT) {
            if (this.faceIndex > 0) {
                this.faceIndex = (byte) (this.faceIndex - 1);
                // Sleeps only when the index actually changed, which slows repeated steps; at
                // either end the key does nothing.
                GameScreen.sleepMillis(100L);
            }
            return;
        } else if (keyCode == GameCanvas.KEY_RIGHT) {
            if (this.faceIndex < 3) {
                this.faceIndex = (byte) (this.faceIndex + 1);
                GameScreen.sleepMillis(100L);
            }
        }
    }

    /**
     * Rows go top to bottom from ChoiceList.offsetY, each moving y down by a step based on the
     * font height: title, name with portrait and arrows, age and height, weight and blood type,
     * zodiacs and loves, meter label and value, the bar, then the clipped ticker.
     */
    public final void onDraw(Graphics graphics) {
        this.game.paint(graphics);
        this.game.paint(graphics);
        graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
        drawBackground(this.originX - marginX, this.originY - marginX, this.width + marginX + marginX,
                this.height + marginX + marginX, graphics);
        int y = ChoiceList.offsetY;
        int x = ChoiceList.offsetX + 12;
        drawShadowBorder(ChoiceList.offsetX + (this.width - GameCanvas.textWidth("\u4e00\u4e8c\u4e09\u56db") >> 1)
                - GameCanvas.stringPixelWidth("\u4e00"), y,
                GameCanvas.stringPixelWidth("\u4e00\u4e8c\u4e09\u56db\u4e94\u516d"), GameCanvas.fontHeight + 3, graphics);
        GameCanvas.drawShadowText("\u604b\u7231\u5bf9\u8c61", ChoiceList.offsetX
                + (this.width - GameCanvas.textWidth("\u604b\u7231\u5bf9\u8c61") >> 1), y + 2, 7676727, 16777215, 20, graphics);
        y += GameCanvas.fontHeight + 10;
        drawShadowBorder(x + 8, y, GameCanvas.stringPixelWidth("\u4e00\u4e8c\u4e09\u56db\u4e94"), GameCanvas.fontHeight + 3, graphics);
        GameCanvas.drawShadowText(MapData.names[(this.faceIndex + 1)], x + 8 + GameCanvas.stringPixelWidth("\u4e00"),
                y + 2, 7676727, 16777215, 20, graphics);
        graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
        if (this.faces != null) {
            // Anchor 24 is TOP|RIGHT, so the portrait's right edge sits 11 px inside the panel's
            // right side.
            graphics.drawImage(this.faces[this.faceIndex], ChoiceList.offsetX + this.width - 11, y + 2, 24);
            if (this.blinkTick < 8) {
                if (this.faceIndex > 0) {
                    graphics.drawImage(GameCanvas.buttonIcons[4], ChoiceList.offsetX + 3, y, 20);
                }
                if (this.faceIndex < 3) {
                    graphics.drawImage(GameCanvas.buttonIcons[5],
                            x + 7 + GameCanvas.stringPixelWidth("\u4e00\u4e8c\u4e09\u56db\u4e94"), y, 20);
                }
            }
        }
        x -= 4;
        y += GameCanvas.fontHeight + 6;
        GameCanvas.drawShadowText(MapData.ages[this.faceIndex + 1] + "\u5c81", x, y, 7676727, 16777215, 20, graphics);
        GameCanvas.drawShadowText("\u9ad8" + MapData.heights[this.faceIndex + 1] + "cm",
                x + GameCanvas.textWidth(MapData.ages[this.faceIndex + 1] + "\u5c81" + " "), y, 7676727, 16777215, 20, graphics);
        y += GameCanvas.fontHeight + 2;
        GameCanvas.drawShadowText("\u91cd" + MapData.weights[this.faceIndex + 1] + "kg", x, y, 7676727, 16777215, 20, graphics);
        GameCanvas.drawShadowText("\u8840\u578b" + MapData.bloodTypes[this.faceIndex + 1],
                x + GameCanvas.textWidth("\u91cd" + MapData.weights[this.faceIndex + 1] + "kg" + " "), y, 7676727, 16777215, 20, graphics);
        y += GameCanvas.fontHeight + 2;
        GameCanvas.drawShadowText(MapData.zodiacs[(this.faceIndex + 1)], x, y, 7676727, 16777215,
                20, graphics);
        GameCanvas.drawShadowText(" \u7231" + MapData.loves[this.faceIndex + 1],
                x + GameCanvas.textWidth(MapData.zodiacs[(this.faceIndex + 1)]), y, 7676727, 16777215, 20, graphics);
        y += GameCanvas.fontHeight + 2;
        drawOutlineText("\u5fc3\u8df3\u5ea6 ", x, y, 16711680, 16777215,
                20, graphics);
        // Right-aligned by subtracting the text's own width; e.g. a panel width of 200 and a text
        // width of 40 put it at offsetX + 145.
        GameCanvas.drawShadowText(this.game.values[this.faceIndex + 1] + "/100",
                ChoiceList.offsetX + this.width - 15 - GameCanvas.textWidth(this.game.values[this.faceIndex + 1] + "/100"),
                y, 7676727, 16777215, 20, graphics);
        y += GameCanvas.fontHeight + 2;
        int barWidth = this.width - 20;
        drawMeterBar(x, y, barWidth, 9,
                this.game.values[(this.faceIndex + 1)], 12360113, 11043233, 15059411, graphics);
        // Drawn after the bar, so it stays on top of the bar's left end, 4 px above it.
        graphics.drawImage(GameCanvas.buttonIcons[3], x, y - 4, 20);
        y += 13;
        // Clips to a single text row as wide as the bar, so characters scrolled past either side
        // stay hidden.
        graphics.setClip(x, y, this.width - 20, GameCanvas.fontHeight + 4);
        if (this.tipText != null) {
            GameCanvas.drawShadowText(this.tipText.toString(), x
                    - GameCanvas.textWidth("\u4e00") + this.tipScroll, y, 16777215, 0, 20,
                    graphics);
        }
        // Restores a full-screen clip so that later drawing is not cut to the ticker row.
        graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
    }

    // Draws the text over four offset copies in the outline colour.
    static void drawOutlineText(String text, int x, int y, int textColor, int outlineColor, int anchor,
            Graphics graphics) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchor);
    }

    // Framed bar with a three-colour border; the red fill is proportional to value out of 100.
    private void drawMeterBar(int x, int y, int width, int height, int value, int innerColor, int outerColor,
            int middleColor, Graphics graphics) {
        // Anchors 20, 24, 36 and 40 are the MIDP top-left, top-right, bottom-left and bottom-right
        // anchors, placing the four corner images; between them each side gets three parallel
        // lines in outer, middle and inner colour.
        graphics.drawImage(this.frameTopLeft, x, y, 20);
        graphics.drawImage(this.frameTopRight, x + width, y - 1, 24);
        graphics.setColor(outerColor);
        graphics.drawLine(x + this.frameTopLeft.getWidth(), y, x + width - this.frameTopLeft.getWidth(), y);
        graphics.setColor(middleColor);
        graphics.drawLine(x + this.frameTopLeft.getWidth(), y + 1, x + width - this.frameTopLeft.getWidth(), y + 1);
        graphics.setColor(innerColor);
        graphics.drawLine(x + this.frameTopLeft.getWidth(), y + 2, x + width - this.frameTopLeft.getWidth(), y + 2);
        graphics.drawImage(this.frameBottomLeft, x, y + height + 1, 36);
        graphics.drawImage(this.frameBottomRight, x + width, y + height + 2, 40);
        graphics.setColor(outerColor);
        graphics.drawLine(x + this.frameTopLeft.getWidth(), y + height, x + width - this.frameTopLeft.getWidth(),
                y + height);
        graphics.setColor(middleColor);
        graphics.drawLine(x + this.frameTopLeft.getWidth(), y + height - 1, x + width - this.frameTopLeft.getWidth(),
                y + height - 1);
        graphics.setColor(innerColor);
        graphics.drawLine(x + this.frameTopLeft.getWidth(), y + height - 2, x + width - this.frameTopLeft.getWidth(),
                y + height - 2);
        graphics.setColor(outerColor);
        graphics.drawLine(x, y + this.frameTopLeft.getHeight(), x,
                y + height - this.frameBottomLeft.getHeight() + 1);
        graphics.setColor(middleColor);
        graphics.drawLine(x + 1, y + this.frameTopLeft.getHeight(), x + 1,
                y + height - this.frameBottomLeft.getHeight() + 1);
        graphics.setColor(innerColor);
        graphics.drawLine(x + 2, y + this.frameTopLeft.getHeight(), x + 2,
                y + height - this.frameBottomLeft.getHeight() + 1);
        graphics.setColor(outerColor);
        graphics.drawLine(x + width, y + this.frameTopLeft.getHeight() - 1, x + width,
                y + height - this.frameBottomLeft.getHeight() + 1);
        graphics.setColor(middleColor);
        graphics.drawLine(x + width - 1, y + this.frameTopLeft.getHeight() - 1, x + width - 1,
                y + height - this.frameBottomLeft.getHeight() + 1);
        graphics.setColor(innerColor);
        graphics.drawLine(x + width - 2, y + this.frameTopLeft.getHeight() - 1, x + width - 2,
                y + height - this.frameBottomLeft.getHeight() + 1);
        graphics.setColor(innerColor);
        // Track background, drawn first so the red part covers its left portion.
        graphics.fillRect(x + 3, y + 3, width - 5, 4);
        graphics.setColor(16711680);
        // value * 1000 / 100000 equals value / 100 of (width - 18); e.g. width 100 and value 50
        // give 82 * 50000 / 100000 = 41 px, and value 0 draws nothing.
        graphics.fillRect(x + 16, y + 3, (width - 18) * (value * 1000) / 100000, 4);
    }
}
