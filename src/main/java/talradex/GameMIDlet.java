/*
 * Starts the game and hands control to a canvas that builds scenes on request. On the first
 * startApp it shows a two-phase splash for about 3 seconds and frees its logos. It then loads save
 * record 1 into GameScreen and creates a GameCanvas that uses this MIDlet as its scene factory.
 * Finally it asks the canvas for scene 1. Later startApp and pauseApp calls only resume or suspend
 * that canvas, and exitApp releases game resources before ending the MIDlet.
 */
package talradex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameCleanup;
import unnamed.GameScreen;
import unnamed.Scene;
import unnamed.KeyMapper;
import unnamed.TitleScreen;
import unnamed.SaveData;
import unnamed.SplashCanvas;

public class GameMIDlet extends MIDlet implements KeyMapper {
    public static boolean exitRequested = false;
    private Display display;

    private GameCanvas canvas;

    protected void startApp() {
        try {
            // A null canvas marks the first start; because canvas is assigned only after the save
            // data loads, an exception before that point leaves it null, and the next startApp
            // retries the whole sequence.
            if (this.canvas == null) {
                this.display = Display.getDisplay(this);
                SplashCanvas splash = new SplashCanvas();
                long startTime = System.currentTimeMillis();
                this.display.setCurrent(splash);
                // show the first splash phase for 1.5 seconds
                SplashCanvas.logoIndex = 0;
                // Repaints every 100 ms on the thread that called startApp, so startApp does not
                // return until both phases have run.
                while (System.currentTimeMillis() - startTime < 1500L) {
                    try {
                        splash.repaint();
                        Thread.sleep(100L);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // then the second phase for another 1.5 seconds
                SplashCanvas.logoIndex = 1;
                long secondStartTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - secondStartTime < 1500L) {
                    try {
                        splash.repaint();
                        Thread.sleep(100L);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Dropping the logo reference before the two collections, with a short pause
                // between them, lets their memory be reclaimed before save data and the canvas are
                // allocated.
                splash.logos = null;
                System.gc();
                try {
                    Thread.sleep(200L);
                } catch (Exception ex) {
                }
                System.gc();
                // The store is opened, record 1 is read into GameScreen, and the store is closed
                // before the canvas exists, so the first scene already sees the saved state.
                SaveData.open("EFglobal_003", 1, null);
                GameScreen.loadSaveData(SaveData.read(1));
                SaveData.close();
                GameCanvas gameCanvas = new GameCanvas(this);
                this.canvas = gameCanvas;
                // The factory must be set before setNextScene so that scene id 1 can be resolved
                // through lookup.
                gameCanvas.setSceneFactory(this);
                this.canvas.setNextScene((byte) 1);
                if (this.display.getCurrent() != this.canvas) {
                    this.display.setCurrent(this.canvas);
                }
            } else {
                this.canvas.showNotify();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void pauseApp() {
        this.canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Maps a scene id to a new scene instance: 1 gives the title, 4 gives the game screen, and 2,
     * 3 and any other id give null.
     */
    public final Scene lookup(byte sceneId) {
        switch (sceneId) {
            case 1:
                return new TitleScreen();
            case 2:
            case 3:
            default:
                return null;
            case 4:
                return new GameScreen();
        }
    }

    /**
     * Releases game resources first, then runs the empty destroyApp, then notifies the platform;
     * an exception at any step is printed and the remaining steps are skipped.
     */
    public final void exitApp() {
        try {
            GameCleanup.release();
            destroyApp(false);
            notifyDestroyed();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
