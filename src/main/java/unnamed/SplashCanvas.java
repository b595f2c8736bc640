/*
 * Full-screen splash that fills the screen with white and centres one of two preloaded logos,
 * chosen by the static logoIndex.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {
    public Image[] logos;
    
    public SplashCanvas() {
        try {
            this.logos = new Image[2];
            this.logos[0] = Image.createImage("/sprite/splogo.png");
            logos[1] = Image.createImage("/sprite/logo.png");
        } catch (Exception err) {
        	err.printStackTrace();
        }
        setFullScreenMode(true);
    }
    
    public final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        // logoIndex must be 0 or 1 whenever paint runs, and the chosen logo must have loaded.
        g.drawImage(logos[logoIndex], getWidth() >> 1,
                getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }
    
    public static int logoIndex;
}
