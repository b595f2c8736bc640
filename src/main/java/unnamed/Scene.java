/*
 * Lifecycle and input callbacks for a game screen: setup, painting, onTick receiving keys, touch
 * handling, and entering, showing, leaving, hiding and resuming.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract interface Scene {
  public abstract void init();

  public abstract void paint(Graphics graphics);

  public abstract void onTick(int keys);

  public abstract void onEnter(GameCanvas canvas);

  public abstract boolean handleTouch(int x, int y);

  public abstract void onShow();

  public abstract void onLeave();

  public abstract void onHide();

  public abstract void resume();
}
