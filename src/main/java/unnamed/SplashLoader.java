/*
 * Loads and paints two kinds of full-screen backdrop and reports loading progress. The String
 * constructor loads a tile image and a background picture and sizes a tile grid that covers the
 * screen, for use by drawBackground. The short constructor loads a single picture for drawSplash.
 * run polls the LoadProgress counters and forwards a percentage to the game's progress display
 * until loading ends. tileWidth and tileHeight are static, so every construction changes them for
 * all instances.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashLoader implements Runnable {
    static int tileWidth = 24;

    static int tileHeight = 24;

    String text = "";

    int tilesAcross;

    int tilesDown;

    private Image backgroundImage = null;

    private Image tileImage = null;

    private Image[] images = null;

    private GameScreen game = null;

    private int columns = 8;

    private int rows = 8;

    private int screenWidth;

    private int screenHeight;

    private DataInputStream stream = null;

    private Image splashImage = null;

    private int rowIndex = 0;

    private int columnIndex = 0;

    private int drawX = 0;

    private int drawY = 0;

    SplashLoader(String content, GameScreen g) {
        try {
            game = g;
            screenWidth = g.screenWidth;
            screenHeight = g.screenHeight;

            // Each sprite is loaded under a prefix plus content but fetched under the bare prefix.
            // The sprite cache is cleared once the images have been taken.
            Sprite.loadSprite("uibg", null, false, (byte) 0);
            tileImage = Sprite.getSprite("uibg", false).getFirstImage();
            Sprite.loadSprite("bg" + content, null, false,
                    (byte) 0);
            backgroundImage = Sprite.getSprite("bg", false).getFirstImage();
            Sprite.clearCache();

            // Adding one tile before dividing covers any partial tile: a 240-wide screen with
            // 24-pixel tiles gives (240 + 24) / 24 = 11 columns.
            if (tileImage != null) {
                tilesAcross = ((g.screenWidth + tileImage.getWidth()) / tileImage
                        .getWidth());
                tilesDown = ((g.screenHeight + tileImage.getHeight()) / tileImage
                        .getHeight());
                columns = tilesAcross;
                rows = tilesDown;

                tileWidth = tileImage.getWidth();
                tileHeight = tileImage.getHeight();
            }
        } catch (Exception e) {
            // A failure is only printed; fields not yet set keep their defaults, for example
            // columns and rows stay 8.
            e.printStackTrace();
        }
    }

    SplashLoader(short id, GameScreen g) {
        try {
            // Resets the shared static tile size to 24.
            tileWidth = 24;
            tileHeight = 24;
            game = g;
            Sprite.loadSprite("cg" + id, null, false, (byte) 0);
            splashImage = Sprite.getSprite("cg", false).getFirstImage();
            Sprite.clearCache();
            screenWidth = g.screenWidth;
            screenHeight = g.screenHeight;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void release() {
        splashImage = null;
        backgroundImage = null;
        tileImage = null;
        System.gc();
    }

    /**
     * Needs both images from the String constructor. The picture is centred on a height 50 less
     * than the screen, so it sits 25 pixels above centre. The filled rectangle is drawn first, 7
     * pixels right and 3 pixels below the picture, so it shows around the picture's edge.
     */
    public final void drawBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        for (columnIndex = 0, drawX = 0; columnIndex < columns; columnIndex++, drawX += tileWidth) {
            for (rowIndex = 0, drawY = 0; rowIndex < rows; rowIndex++, drawY += tileHeight) {
                g.drawImage(tileImage, drawX, drawY, 20);
            }
        }

        g.setClip(4, 0, screenWidth - 3, screenHeight);
        g.setColor(7929856);

        // The fill is 3 pixels narrower than the picture on screens taller than 360, 5 narrower on
        // screens narrower than 320, and 7 narrower otherwise.
        if (screenHeight > 360) {
            g.fillRect((screenWidth >> 1) - (backgroundImage.getWidth() >> 1) + 5,
                    (screenHeight - 50 >> 1) - (backgroundImage.getHeight() >> 1),
                    backgroundImage.getWidth() - 3, backgroundImage.getHeight());
        } else if (screenWidth < 320) {
            g.fillRect((screenWidth >> 1) - (backgroundImage.getWidth() >> 1) + 5,
                    (screenHeight - 50 >> 1) - (backgroundImage.getHeight() >> 1),
                    backgroundImage.getWidth() - 5, backgroundImage.getHeight());
        } else {
            g.fillRect((screenWidth >> 1) - (backgroundImage.getWidth() >> 1) + 5,
                    (screenHeight - 50 >> 1) - (backgroundImage.getHeight() >> 1),
                    backgroundImage.getWidth() - 7, backgroundImage.getHeight());
        }

        g.setClip(3, 0, screenWidth - 8, screenHeight);
        g.drawImage(backgroundImage,
                (screenWidth >> 1) - (backgroundImage.getWidth() >> 1) - 2,
                (screenHeight - 50 >> 1) - (backgroundImage.getHeight() >> 1) - 3, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Centres splashImage, then blacks out the bands above and below it. With height 320 and a
     * 200-high image, each band is 160 - 100 = 60 pixels, covering y 0 to 59 and y 260 to 319.
     */
    final void drawSplash(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(splashImage,
                (screenWidth >> 1) - (splashImage.getWidth() >> 1),
                (screenHeight >> 1) - (splashImage.getHeight() >> 1), 20);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, (screenHeight >> 1)
                - (splashImage.getHeight() >> 1));
        g.fillRect(0, screenHeight - ((screenHeight >> 1) - (splashImage.getHeight() >> 1)),
                screenWidth, (screenHeight >> 1)
                        - (splashImage.getHeight() >> 1));
    }

    /**
     * The loop runs while loaded[0] is at least 0 and below total[0], so a negative count also
     * ends it. The percentage uses integer arithmetic: 37 of 80 gives 3700 / 80 = 46. After the
     * loop, 1 of 1 is sent as the final report.
     */
    public final void run() {
        try {
            while (LoadProgress.loaded[0] >= 0
                    && LoadProgress.loaded[0] < LoadProgress.total[0]) {
                int percent = LoadProgress.loaded[0] * 100
                        / LoadProgress.total[0];
                game.showProgress(0, percent, 100, null, text);
                GameScreen.sleepMillis(10);
            }
            game.showProgress(0, 1, 1, null, text);
            GameScreen.sleepMillis(10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
