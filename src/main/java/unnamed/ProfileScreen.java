/*
 * Shows a read-only profile card drawn on top of the live game screen. The constructor takes its
 * position and size, and works out a panel origin that centres a ChoiceList.breakWidth by
 * ChoiceList.breakHeight box on the screen. It pulls one face frame from a sprite set and then
 * clears the sprite cache, so only that frame is kept. onDraw repaints the game underneath, then
 * lays out a title, a name line with the face, and stat rows read from entry 0 of the MapData
 * arrays. It takes no input: onPointer returns false and onKey does nothing beyond the repeat
 * check.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProfileScreen extends Widget {

    private GameScreen game;
    private int panelX;
    private int panelY;
    private Image faceImage = null;

    public ProfileScreen(GameScreen screen, GameCanvas canvas, int width, int height) {
        game = screen;
        setPosition(ChoiceList.offsetX, ChoiceList.offsetY);
        setSize(width, height);
        // Subtraction binds tighter than the shift, so this is (screenWidth - breakWidth) / 2;
        // e.g. 320 - 240 gives an x of 40.
        panelX = game.screenWidth - ChoiceList.breakWidth >> 1;
        panelY = game.screenHeight - ChoiceList.breakHeight >> 1;
      
        Sprite.loadSprite("touxiang", null, false, (byte) 0);
        faceImage = Sprite.getSprite("face0", false).renderFrame();
        Sprite.clearCache();
    }

    public final boolean onPointer(int x, int y) {
        return false;
    }

    public final void release() {
        faceImage = null;

    }

    public final void onKey(int key) {
        if (checkKeyRepeat(key)) {
            return;
        }
        return;
    }

    public final void onDraw(Graphics graphics) {
        game.paint(graphics);
        graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
        // The background rectangle grows by marginX on every side around the panel origin and the
        // widget size.
        this.drawBackground(panelX - marginX, panelY - marginX, width + marginX + marginX, height + marginX + marginX, graphics);
        int textX = ChoiceList.offsetX + 12;
        int textY = ChoiceList.offsetY + 0;
        // The border box is six sample glyphs wide and starts one glyph left of where a centred
        // four-glyph string would sit, so it frames the centred title drawn next.
        this.drawShadowBorder(ChoiceList.offsetX + (this.width - GameCanvas.textWidth("\u4E00\u4E8C\u4E09\u56DB") >> 1) - GameCanvas.stringPixelWidth("\u4E00"), textY, GameCanvas.stringPixelWidth("\u4E00\u4E8C\u4E09\u56DB\u4E94\u516D"), GameCanvas.fontHeight + 3, graphics);
        GameCanvas.drawShadowText("\u81EA\u6211\u4ECB\u7ECD", ChoiceList.offsetX + (this.width - GameCanvas.textWidth("\u81EA\u6211\u4ECB\u7ECD") >> 1), textY + 2, 7676727, 16777215, 20, graphics);
        textY += GameCanvas.fontHeight + 10;
        this.drawShadowBorder(textX, textY, GameCanvas.stringPixelWidth("\u4E00\u4E8C\u4E09\u56DB\u4E94"), GameCanvas.fontHeight + 3, graphics);
        GameCanvas.drawShadowText(MapData.names[0], textX + GameCanvas.stringPixelWidth("\u4E00"), textY + 2, 7676727, 16777215, 20, graphics);
        // Resets the clip to the full screen so the face image can be drawn anywhere on screen.
        graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
        if (faceImage != null) {
            // Anchor 24 is TOP|RIGHT, so the face's right edge sits 15 px inside the widget's
            // right edge, on the name line.
            graphics.drawImage(faceImage, ChoiceList.offsetX + width - 15, textY + 2, 24);
        }
        // The stat rows start 4 px left of the name line and one font height plus 6 below it.
        textX -= 4;
        textY += GameCanvas.fontHeight + 6;
        GameCanvas.drawShadowText(MapData.ages[0] + "\u5C81", textX, textY, 7676727, 16777215, 20, graphics);
        // The second item of each row starts after the first item's measured width plus one space.
        GameCanvas.drawShadowText("\u9AD8" + MapData.heights[0] + "cm", textX + GameCanvas.textWidth(MapData.ages[0] + "\u5C81 "), textY, 7676727, 16777215, 20, graphics);
        textY += GameCanvas.fontHeight + 2;
        GameCanvas.drawShadowText("\u91CD" + MapData.weights[0] + "kg", textX, textY, 7676727, 16777215, 20, graphics);
        GameCanvas.drawShadowText("\u8840\u578b" + MapData.bloodTypes[0], textX + GameCanvas.textWidth("\u91CD" + MapData.weights[0] + "kg" + " "), textY, 7676727, 16777215, 20, graphics);
        textY += GameCanvas.fontHeight + 2;
        GameCanvas.drawShadowText(MapData.zodiacs[0], textX, textY, 7676727, 16777215, 20, graphics);
        GameCanvas.drawShadowText(" \u7231" + MapData.loves[0], textX + GameCanvas.textWidth(MapData.zodiacs[0]), textY, 7676727, 16777215, 20, graphics);
    }
}
