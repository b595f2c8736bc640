/*
 * Shows a progress panel over the game screen: a heading, a day line built from game.values[5], a
 * weekday and time line, a completion percentage with a bevelled progress bar, and a one-line text
 * ticker that scrolls left. The constructor loads the four bar-corner images once and fills the
 * ticker. Each onKey call advances the ticker by at most one step per 50 ms, changing the shared
 * text and scrollOffset. onDraw reads those two fields to place the ticker. It recomputes the
 * percentage from game.values[5] and game.values[6] on every draw, so the panel keeps no progress
 * state of its own.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CompletionPanel extends Widget implements ScreenListener
{
    private GameScreen game;

    /**
     * Top-left of a break-sized area centred on the screen; onDraw uses it only to place the
     * background frame.
     */
    private int panelX, panelY;
    private Image imageTopLeft;
    private Image imageTopRight;
    private Image imageBottomLeft;
    private Image imageBottomRight;

    /**
     * Ticker state: text is consumed from its front as it scrolls, scrollOffset is the pixel shift
     * of the first character, pauseTimer counts the 50 ms ticks to hold still before scrolling,
     * and lastScroll is the time of the last tick.
     */
    private StringBuffer text = null;
    private int scrollOffset = 0;
    private byte pauseTimer = 20;
    private long lastScroll;

    public CompletionPanel(final GameScreen game, final GameCanvas canvas, final int width, final int height)
    {
        this.game = game;
        this.setPosition(ChoiceList.offsetX, ChoiceList.offsetY);
        this.setSize(width, height);
        // The shift binds more loosely than the subtraction, so this is (screenWidth - breakWidth)
        // / 2; a width of 240 and a breakWidth of 200 give 20.
        this.panelX = game.screenWidth - ChoiceList.breakWidth >> 1;
        this.panelY = game.screenHeight - ChoiceList.breakHeight >> 1;
        
        // 加载完成度面板边框图像
        Sprite.loadSprite("kuang", null, false, (byte)0);
        // Each corner frame is rendered to its own Image before clearCache runs below, so the
        // panel can still draw the corners after the sprite cache is emptied.
        this.imageTopLeft = Sprite.getSprite("topleft", false).renderFrame();
        this.imageTopRight = Sprite.getSprite("topright", false).renderFrame();
        this.imageBottomLeft = Sprite.getSprite("bottomleft", false).renderFrame();
        this.imageBottomRight = Sprite.getSprite("bottomright", false).renderFrame();
        Sprite.clearCache();
        this.resetText();
    }

    /**
     * The panel takes no part in action, close or select events, and onPointer reports every tap
     * as not handled.
     */
    public final void onAction(final Widget unusedWidget)
    {
    }

    public final void onClose(final Widget unusedWidget)
    {
    }

    public final void onSelect(final Widget unusedWidget)
    {
    }

    public final boolean onPointer(final int x, final int y)
    {
        return false;
    }

    /**
     * Drops the corner images and the ticker text; onDraw skips drawing the ticker while text is
     * null.
     */
    public final void release()
    {
        this.imageTopLeft = null;
        this.imageTopRight = null;
        this.imageBottomLeft = null;
        this.imageBottomRight = null;
        this.text = null;
    }

    /**
     * Restarts the ticker with the full message, a starting shift of two character widths, and a
     * hold of 20 ticks, which is at least one second at the 50 ms step.
     */
    private void resetText()
    {
        this.text = new StringBuffer("【完成度】说明：完成度是指游戏总体剧情的完成情况，每次完成一件事或做出每一个决定都会影响完成度。");
        this.scrollOffset = GameCanvas.textWidth("一二");
        this.pauseTimer = 20;
    }

    public final void onKey(final int key)
    {
        // Once scrolling has consumed the message down to seven characters or fewer, the ticker
        // starts over from the full text.
        if (this.text.toString().length() <= 7)
        {
            this.text = null;
            this.resetText();
        }

        // One tick per 50 ms at most, however often onKey is called; the first 20 ticks only count
        // down the hold, and each later tick moves the text 4 px left.
        if (System.currentTimeMillis() - this.lastScroll > 50L)
        {
            this.lastScroll = System.currentTimeMillis();

            if (this.pauseTimer > 0)
            {
                --this.pauseTimer;
            }
            else
            {
                this.scrollOffset -= 4;
            }
        }

        // When the first character has scrolled fully off, it is deleted and the shift is reset to
        // one character width, so the rest of the line does not jump; a 12 px character is dropped
        // after three moves (12, 8, 4, 0).
        if (this.scrollOffset <= 0)
        {
            this.scrollOffset = GameCanvas.textWidth("一");
            this.text.delete(0, 1);
        }

        if (this.checkKeyRepeat(key))
        {
            return;
        }

    }

    public final void onDraw(final Graphics g)
    {
        // The game screen is painted first as the backdrop, and the panel is drawn over it.
        this.game.paint(g);
        g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
        this.drawBackground(this.panelX - marginX, this.panelY - marginX, this.width + marginX + marginX, this.height + marginX + marginX, g);
        int textY = ChoiceList.offsetY;
        int textX = ChoiceList.offsetX + 12;
        Widget.drawShadowBorder(ChoiceList.offsetX + (this.width - GameCanvas.textWidth("一二三四") >> 1) - GameCanvas.stringPixelWidth("一"), textY, GameCanvas.stringPixelWidth("一二三四五六"), GameCanvas.fontHeight + 3, g);
        GameCanvas.drawShadowText("暗恋日记", ChoiceList.offsetX + (this.width - GameCanvas.textWidth("恋爱日记") >> 1), textY + 2, 7676727, 16777215, 20, g);
        textY += GameCanvas.fontHeight + 10;
        // The box is sized to the day value padded by one character on each side and centred in
        // the panel width.
        Widget.drawShadowBorder(ChoiceList.offsetX + (this.width - GameCanvas.stringPixelWidth("一" + this.game.values[5] + "三") >> 1), textY, GameCanvas.stringPixelWidth("一" + this.game.values[5] + "三"), GameCanvas.fontHeight + 3, g);
        g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
        GameCanvas.drawShadowText("第      " + this.game.values[5] + "      天", ChoiceList.offsetX + (this.width >> 1), textY + 2, 7676727, 16777215, 17, g);
        textY += GameCanvas.fontHeight + 8;
        GameCanvas.drawShadowText(GameScreen.weekdayName(this.game.values[5]) + "    " + GameScreen.formatTime(this.game.values[6]), ChoiceList.offsetX + (this.width >> 1), textY + 2, 7676727, 16777215, 17, g);
        textY += GameCanvas.fontHeight + 8;
        // The label is drawn four times at one-pixel offsets in one colour, then once on top in
        // another, which gives it an outline.
        g.setColor(16777215);
        g.drawString("完成度 ", textX - 1, textY, 20);
        g.drawString("完成度 ", textX, textY - 1, 20);
        g.drawString("完成度 ", textX + 1, textY, 20);
        g.drawString("完成度 ", textX + 1, textY + 1, 20);
        g.setColor(16711680);
        g.drawString("完成度 ", textX, textY, 20);
        // Multiplying by 100000 and dividing by 840000 is the same as dividing by 8.4, so 840
        // units make 100 and each step of values[5] adds 28 units; a day value of 2 and a time of
        // 14 give (14 + 28) * 100000 / 840000 = 5.
        int percent = (this.game.values[6] + (this.game.values[5] - 1) * 28) * 1000 * 100 / 840000;
        GameCanvas.drawShadowText(percent + "/100", ChoiceList.offsetX + this.width - 15 - GameCanvas.textWidth(Integer.toString(percent) + "/100"), textY, 7676727, 16777215, 20, g);
        textY += GameCanvas.fontHeight + 2;
        // The bar frame spans textX to textX + progressWidth and is 10 px tall, from textY to
        // textY + 9.
        int progressWidth = this.width - 25;
        // The MIDP anchors used here (20 top-left, 24 top-right, 36 bottom-left, 40 bottom-right)
        // put each corner image against its own corner of the frame.
        g.drawImage(this.imageTopLeft, textX, textY, 20);
        g.drawImage(this.imageTopRight, textX + progressWidth, textY - 1, 24);
        // Three one-pixel lines in three colours form the bevelled top edge between the corner
        // images; the next group mirrors it upward from textY + 9, and the vertical groups do the
        // same on the left and right sides.
        g.setColor(11043233);
        g.drawLine(textX + this.imageTopLeft.getWidth(), textY, textX + progressWidth - this.imageTopLeft.getWidth(), textY);
        g.setColor(15059411);
        g.drawLine(textX + this.imageTopLeft.getWidth(), textY + 1, textX + progressWidth - this.imageTopLeft.getWidth(), textY + 1);
        g.setColor(12360113);
        g.drawLine(textX + this.imageTopLeft.getWidth(), textY + 2, textX + progressWidth - this.imageTopLeft.getWidth(), textY + 2);
        g.drawImage(this.imageBottomLeft, textX, textY + 9 + 1, 36);
        g.drawImage(this.imageBottomRight, textX + progressWidth, textY + 9 + 2, 40);
        g.setColor(11043233);
        g.drawLine(textX + this.imageTopLeft.getWidth(), textY + 9, textX + progressWidth - this.imageTopLeft.getWidth(), textY + 9);
        g.setColor(15059411);
        g.drawLine(textX + this.imageTopLeft.getWidth(), textY + 9 - 1, textX + progressWidth - this.imageTopLeft.getWidth(), textY + 9 - 1);
        g.setColor(12360113);
        g.drawLine(textX + this.imageTopLeft.getWidth(), textY + 9 - 2, textX + progressWidth - this.imageTopLeft.getWidth(), textY + 9 - 2);
        g.setColor(11043233);
        g.drawLine(textX, textY + this.imageTopLeft.getHeight(), textX, textY + 9 - this.imageBottomLeft.getHeight() + 1);
        g.setColor(15059411);
        g.drawLine(textX + 1, textY + this.imageTopLeft.getHeight(), textX + 1, textY + 9 - this.imageBottomLeft.getHeight() + 1);
        g.setColor(12360113);
        g.drawLine(textX + 2, textY + this.imageTopLeft.getHeight(), textX + 2, textY + 9 - this.imageBottomLeft.getHeight() + 1);
        g.setColor(11043233);
        g.drawLine(textX + progressWidth, textY + this.imageTopLeft.getHeight() - 1, textX + progressWidth, textY + 9 - this.imageBottomLeft.getHeight() + 1);
        g.setColor(15059411);
        g.drawLine(textX + progressWidth - 1, textY + this.imageTopLeft.getHeight() - 1, textX + progressWidth - 1, textY + 9 - this.imageBottomLeft.getHeight() + 1);
        g.setColor(12360113);
        g.drawLine(textX + progressWidth - 2, textY + this.imageTopLeft.getHeight() - 1, textX + progressWidth - 2, textY + 9 - this.imageBottomLeft.getHeight() + 1);
        g.setColor(12360113);
        // The trough fills the inside of the frame first, and the progress fill is then drawn over
        // it.
        g.fillRect(textX + 3, textY + 3, progressWidth - 5, 4);
        g.setColor(16711680);
        // The fill width works out to (progressWidth - 8) * percent / 100; with progressWidth 175
        // and percent 5, this gives 167 * 5000 / 100000 = 8 px.
        g.fillRect(textX + 6, textY + 3, (progressWidth - 8) * (percent * 1000) / 100000, 4);
        textY += 14;
        // The clip is limited to one text line inside the panel, so the ticker is cut off at the
        // panel edges while it scrolls.
        g.setClip(textX, textY, this.width - 20, GameCanvas.fontHeight + 4);

        if (this.text != null)
        {
            // The draw x falls as scrollOffset falls and rises by one character width whenever a
            // character is deleted, and the two changes cancel.
            GameCanvas.drawShadowText(this.text.toString(), textX - GameCanvas.textWidth("一") + this.scrollOffset, textY, 16777215, 0, 20, g);
        }

        g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
    }
}
