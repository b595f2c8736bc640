package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract interface GameScreen2 {
  public abstract void init();

  public abstract void paint(Graphics graphics);

  public abstract void onTick(int code);

  public abstract void onEnter(GameCanvas canvas);

  public abstract boolean handleTouch(int touchType, int coordinate);

  public abstract void onShow();

  public abstract void onLeave();

  public abstract void onHide();

  public abstract void release();
}
