/*
 * Base class for stacked panel widgets, kept as a singly linked list through next, whose head owns
 * the chain. addChild appends at the tail, and the tail widget is the topmost one: handleKey and
 * pointerPressed always route input to it. paint walks the list from head to tail, drawing widgets
 * marked dirty and always the tail. A static initializer renders the frame pieces once from the
 * "kuang2" sprite and then drops that sprite from Sprite's caches. The static draw helpers paint
 * rounded boxes and a tiled, framed background whose stretched edge images are cached across
 * calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Widget {
    protected static int marginX = 6;
    protected static int marginY = 6;

    private static Image topBarImage;
    private static Image topLeftImage;
    private static Image topRightImage;
    private static Image bottomLeftImage;
    private static Image bottomRightImage;
    private static Image hLineImage;
    private static Image wLineImage;
    private static Image barBgImage;
    // line images stretched to the current frame size
    private static Image sideLineImage;
    private static Image topLineImage;
    private static Image bottomLineImage;
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    private int halfWidth;
    private int halfHeight;
    /**
     * Cell size starts at 12 by 12; setSize rescales one side for non-square widgets.
     */
    private int cellWidth = 12;
    private int cellHeight = 12;
    private ScreenListener listener;
    /**
     * A value of -1 means no soft-key icon until setSoftKeyIcons is called.
     */
    byte leftKeyIcon = (byte) -1;
    byte rightKeyIcon = (byte) -1;
    /**
     * Link to the widget stacked above this one; null marks the tail, which receives all input and
     * is repainted every frame.
     */
    Widget next;
    /**
     * Set by invalidate and addChild, and cleared once paint has drawn the widget.
     */
    private boolean dirty;
    private int lastKey;
    private long keyPressTime;
    private long lastRepeatTime;
    /**
     * Loop cursors for the tiling in drawBackground.
     */
    private static int tileX;
    private static int tileY;

    public abstract void onDraw(Graphics g);

    public abstract void onKey(int i);

    public abstract boolean onPointer(int x, int y);

    public abstract void release();

    // load the frame pieces once, then drop the source sprite
    static {
        try {
            // The sheet must be loaded before the getSprite lookups; if any step throws, the
            // exception is printed and the image fields not yet assigned stay null.
            Sprite.loadSprite("kuang2", null, false, (byte) 0);
            topBarImage = Sprite.getSprite("topbar", false).renderFrame();
            Sprite.getSprite("bottombar", false).renderFrame();
            topLeftImage = Sprite.getSprite("topleft", false).renderFrame();
            topRightImage = Sprite.getSprite("topright", false).renderFrame();
            bottomLeftImage = Sprite.getSprite("bottomleft", false).renderFrame();
            bottomRightImage = Sprite.getSprite("bottomright", false).renderFrame();
            hLineImage = Sprite.getSprite("hline", false).renderFrame();
            wLineImage = Sprite.getSprite("wline", false).renderFrame();
            barBgImage = Sprite.getSprite("barbg", false).renderFrame();
            // The edge images start as the unscaled originals; drawBackground replaces them with
            // stretched copies when a frame needs longer lines.
            sideLineImage = hLineImage;
            topLineImage = wLineImage;
            bottomLineImage = wLineImage;
            // Removing the sheet from both of Sprite's maps lets its memory go, while the rendered
            // frames stay reachable through these static fields.
            Sprite.sprites.remove("kuang2");
            Sprite.loadedNames.remove("kuang2");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only the shorter side's cell size changes. For example, w=60 and h=200 give halfHeight 100,
     * so 100/12 = 8 cells and cellWidth becomes 60/8 = 7. A square size leaves both cell sizes
     * unchanged.
     */
    public final void setSize(int w, int h) {
        this.width = w;
        this.height = h;
        this.halfWidth = w >> 1;
        this.halfHeight = h >> 1;
        if (h > w) {
            this.cellWidth = w / (this.halfHeight / this.cellHeight);
        }
        if (w > h) {
            this.cellHeight = h / (this.halfWidth / this.cellWidth);
        }
        this.halfWidth = 0;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final byte getLeftKeyIcon() {
        return this.leftKeyIcon;
    }

    public final byte getRightKeyIcon() {
        return this.rightKeyIcon;
    }

    // returns true while the same key is held for less than 300 ms
    protected final boolean checkKeyRepeat(int key) {
        if (key == 0) {
            if (this.lastKey != 0) {
                this.lastKey = 0;
            }
        } else if (this.lastKey == 0 || this.lastKey != key) {
            this.lastKey = key;
            this.keyPressTime = System.currentTimeMillis();
        } else {
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - this.keyPressTime < 300) {
                return true;
            }
            if (currentTimeMillis - this.lastRepeatTime < 0) {
                return false;
            }
            this.lastRepeatTime = currentTimeMillis;
        }
        return false;
    }

    // keys go to the last widget in the chain
    public final void handleKey(int keys) {
        // If the tail has a listener, KEY_YES, KEY_NO and KEY_FIRE go to onAction, onClose and
        // onSelect instead of onKey. Without a listener, every key, these three included, reaches
        // onKey.
        Widget w = this;
        while (true) {
            if (w.next == null) {
                break;
            }
            w = w.next;
        }
        if (w.listener != null) {
            if (keys == GameCanvas.KEY_YES) {
                w.listener.onAction(w);
                return;
            } else if (keys == GameCanvas.KEY_NO) {
                w.listener.onClose(w);
                return;
            } else if (keys == GameCanvas.KEY_FIRE) {
                w.listener.onSelect(w);
                return;
            }
        }
        w.onKey(keys);
    }

    public final void setListener(ScreenListener listener) {
        this.listener = listener;
    }

    public final void setSoftKeyIcons(byte leftIcon, byte rightIcon) {
        this.leftKeyIcon = leftIcon;
        this.rightKeyIcon = rightIcon;
    }

    /**
     * Marks this widget for redraw on the next paint.
     */
    public final void invalidate(boolean value) {
        this.dirty = true;
    }

    /**
     * Recurses to the tail, marking each widget on the way dirty. With A->B, A.addChild(C) marks A
     * and B and links B to C; C itself is drawn anyway because it is the new tail.
     */
    public final void addChild(Widget child) {
        this.dirty = true;
        if (this.next != null) {
            this.next.addChild(child);
            return;
        }
        this.next = child;
    }

    /**
     * Draws from head to tail so later widgets cover earlier ones; a non-tail widget is redrawn
     * only after invalidate or addChild.
     */
    public final void paint(Graphics g) {
        Widget current = this;
        while (true) {
            if (current.dirty || current.next == null) {
                current.onDraw(g);
                current.dirty = false;
            }
            if (current.next == null) {
                return;
            }
            current = current.next;
        }
    }

    /**
     * Only the tail gets the pointer event, and its onPointer result is returned unchanged.
     */
    public final boolean pointerPressed(int x, int y) {
        Widget w = this;
        while (w.next != null) {
            w = w.next;
        }
        return w.onPointer(x, y);
    }

    /**
     * Paints a rounded box with three colours: an outline, an inner highlight line and a fill.
     * Short segments on the first and last four rows cut the corners. The clip is left set to the
     * box, so callers reset it before drawing outside.
     */
    public static void drawHighlightBorder(int x, int y, int w, int h, Graphics g) {
        g.setClip(x, y, w, h);
        g.setColor(15257316);
        g.drawLine((x + 5), y + 0, (x + (w + -6)), y + 0);
        g.drawLine((x + 3), y + 1, (x + 4), y + 1);
        g.drawLine((x + (w + -4)), y + 1, (x + (w + -5)), y + 1);
        g.setColor(16512247);
        g.drawLine((x + 5), y + 1, (x + (w + -6)), y + 1);
        g.setColor(15257316);
        g.drawLine((x + 2), y + 2, (x + 2), y + 2);
        g.drawLine((x + (w + -3)), y + 2, (x + (w + -3)), y + 2);
        g.setColor(16512247);
        g.drawLine((x + 3), y + 2, (x + 4), y + 2);
        g.drawLine((x + (w + -4)), y + 2, (x + (w + -5)), y + 2);
        g.setColor(15785964);
        g.drawLine((x + 5), y + 2, (x + (w + -6)), y + 2);
        g.setColor(15257316);
        g.drawLine((x + 1), y + 3, (x + 1), y + 3);
        g.drawLine((x + (w + -2)), y + 3, (x + (w + -2)), y + 3);
        g.setColor(16512247);
        g.drawLine((x + 2), y + 3, (x + 2), y + 3);
        g.drawLine((x + (w + -3)), y + 3, (x + (w + -3)), y + 3);
        g.setColor(15785964);
        g.drawLine((x + 3), y + 3, (x + (w + -4)), y + 3);
        g.setColor(15257316);
        g.drawLine((x + 0), y + 4, (x + 0), (y + (h + -5)));
        g.drawLine((x + (w + -1)), y + 4, (x + (w + -1)), (y + (h + -5)));
        g.setColor(16512247);
        g.drawLine((x + 1), y + 4, (x + 1), (y + (h + -4)));
        g.drawLine((x + (w + -2)), y + 4, (x + (w + -2)), (y + (h + -5)));
        g.setColor(15785964);
        // The body fill covers rows 4 to h-5 between the two-pixel side edges.
        g.fillRect((x + 2), y + 4, (w + -4), (h + -8));
        g.setColor(15257316);
        g.drawLine((x + 1), (y + (h + -4)), (x + 1), (y + (h + -4)));
        g.drawLine((x + (w + -2)), (y + (h + -4)), (x + (w + -2)), (y + (h + -4)));
        g.setColor(16512247);
        g.drawLine((x + 2), (y + (h + -4)), (x + 2), (y + (h + -4)));
        g.drawLine((x + (w + -3)), (y + (h + -4)), (x + (w + -3)), (y + (h + -4)));
        g.setColor(15785964);
        g.drawLine((x + 3), (y + (h + -4)), (x + (w + -4)), (y + (h + -4)));
        g.setColor(15257316);
        g.drawLine((x + 2), (y + (h + -3)), (x + 2), (y + (h + -3)));
        g.drawLine((x + (w + -3)), (y + (h + -3)), (x + (w + -3)), (y + (h + -3)));
        g.setColor(16512247);
        g.drawLine((x + 3), (y + (h + -3)), (x + 4), (y + (h + -3)));
        g.drawLine((x + (w + -4)), (y + (h + -3)), (x + (w + -5)), (y + (h + -3)));
        g.setColor(15785964);
        g.drawLine((x + 5), (y + (h + -3)), (x + (w + -6)), (y + (h + -3)));
        g.drawLine((x + 3), (y + (h + -2)), (x + 4), (y + (h + -2)));
        g.drawLine((x + (w + -4)), (y + (h + -2)), (x + (w + -5)), (y + (h + -2)));
        g.setColor(16512247);
        g.drawLine((x + 5), (y + (h + -2)), (x + (w + -6)), (y + (h + -2)));
        g.setColor(15257316);
        g.drawLine((x + 5), (y + (h + -1)), (x + (w + -6)), (y + (h + -1)));
    }

    /**
     * Uses the same geometry as drawHighlightBorder with a different set of three colours, and
     * also leaves the clip set to the box.
     */
    public static void drawShadowBorder(int x, int y, int w, int h, Graphics g) {
        g.setClip(x, y, w, h);
        g.setColor(11043233);
        g.drawLine((x + 5), y + 0, (x + (w + -6)), y + 0);
        g.drawLine((x + 3), y + 1, (x + 4), y + 1);
        g.drawLine((x + (w + -4)), y + 1, (x + (w + -5)), y + 1);
        g.setColor(15059411);
        g.drawLine((x + 5), y + 1, (x + (w + -6)), y + 1);
        g.setColor(11043233);
        g.drawLine((x + 2), y + 2, (x + 2), y + 2);
        g.drawLine((x + (w + -3)), y + 2, (x + (w + -3)), y + 2);
        g.setColor(15059411);
        g.drawLine((x + 3), y + 2, (x + 4), y + 2);
        g.drawLine((x + (w + -4)), y + 2, (x + (w + -5)), y + 2);
        g.setColor(12360113);
        g.drawLine((x + 5), y + 2, (x + (w + -6)), y + 2);
        g.setColor(11043233);
        g.drawLine((x + 1), y + 3, (x + 1), y + 3);
        g.drawLine((x + (w + -2)), y + 3, (x + (w + -2)), y + 3);
        g.setColor(15059411);
        g.drawLine((x + 2), y + 3, (x + 2), y + 3);
        g.drawLine((x + (w + -3)), y + 3, (x + (w + -3)), y + 3);
        g.setColor(12360113);
        g.drawLine((x + 3), y + 3, (x + (w + -4)), y + 3);
        g.setColor(11043233);
        g.drawLine((x + 0), y + 4, (x + 0), (y + (h + -5)));
        g.drawLine((x + (w + -1)), y + 4, (x + (w + -1)), (y + (h + -5)));
        g.setColor(15059411);
        g.drawLine((x + 1), y + 4, (x + 1), (y + (h + -4)));
        g.drawLine((x + (w + -2)), y + 4, (x + (w + -2)), (y + (h + -5)));
        g.setColor(12360113);
        g.fillRect((x + 2), y + 4, (w + -4), (h + -8));
        g.setColor(11043233);
        g.drawLine((x + 1), (y + (h + -4)), (x + 1), (y + (h + -4)));
        g.drawLine((x + (w + -2)), (y + (h + -4)), (x + (w + -2)), (y + (h + -4)));
        g.setColor(15059411);
        g.drawLine((x + 2), (y + (h + -4)), (x + 2), (y + (h + -4)));
        g.drawLine((x + (w + -3)), (y + (h + -4)), (x + (w + -3)), (y + (h + -4)));
        g.setColor(12360113);
        g.drawLine((x + 3), (y + (h + -4)), (x + (w + -4)), (y + (h + -4)));
        g.setColor(11043233);
        g.drawLine((x + 2), (y + (h + -3)), (x + 2), (y + (h + -3)));
        g.drawLine((x + (w + -3)), (y + (h + -3)), (x + (w + -3)), (y + (h + -3)));
        g.setColor(15059411);
        g.drawLine((x + 3), (y + (h + -3)), (x + 4), (y + (h + -3)));
        g.drawLine((x + (w + -4)), (y + (h + -3)), (x + (w + -5)), (y + (h + -3)));
        g.setColor(12360113);
        g.drawLine((x + 5), (y + (h + -3)), (x + (w + -6)), (y + (h + -3)));
        g.drawLine((x + 3), (y + (h + -2)), (x + 4), (y + (h + -2)));
        g.drawLine((x + (w + -4)), (y + (h + -2)), (x + (w + -5)), (y + (h + -2)));
        g.setColor(15059411);
        g.drawLine((x + 5), (y + (h + -2)), (x + (w + -6)), (y + (h + -2)));
        g.setColor(11043233);
        g.drawLine((x + 5), (y + (h + -1)), (x + (w + -6)), (y + (h + -1)));
    }


    /**
     * The tiles are clipped 6 pixels in from each side and 10 from top and bottom so they stay
     * inside the frame. The loops run while the offset is at most w or h, so the last tile may
     * overhang and the clip trims it.
     */
    public static void drawBackground(int x, int y, int w, int h, Graphics g) {
        g.setClip(x + 6, y + 10, w - 12, h - 20);

        for (tileX = x; tileX - x <= w; tileX += barBgImage.getWidth()) {
            for (tileY = y; tileY - y <= h; tileY += barBgImage.getHeight()) {
                g.drawImage(barBgImage, tileX, tileY, 20);
            }
        }


        // The clip is reset to the full box so the frame pieces can reach its edges.
        g.setClip(x, y, w, h);
        // Shift binds tighter than <, so this compares with half the space left beside the two
        // corners and the centred top bar. For example, w=176 with 10-pixel corners and a 40-pixel
        // bar gives (176-20-40)>>1 = 58, so a shorter line is rescaled to 64. Cached copies only
        // grow, and later calls with equal or smaller sizes reuse them.
        if (topLineImage.getWidth() < w - (topLeftImage.getWidth() << 1) - topBarImage.getWidth() >> 1) {
            topLineImage = GameScreen.scaleImage(wLineImage, (w - (topLeftImage.getWidth() << 1) - topBarImage.getWidth() >> 1) + 6, wLineImage.getHeight());
        }

        // The bottom line spans the whole width between the two corners plus 6 pixels of overlap.
        if (bottomLineImage.getWidth() < w - (topLeftImage.getWidth() << 1) + 6) {
            bottomLineImage = GameScreen.scaleImage(wLineImage, (w - (topLeftImage.getWidth() << 1) + 6), wLineImage.getHeight());
        }

        // The vertical edge is stretched from the original hLineImage to the height between the
        // top and bottom corners plus 6, keeping the cached width.
        if (sideLineImage.getWidth() < h - (topLeftImage.getHeight() << 1)) {
            sideLineImage = GameScreen.scaleImage(hLineImage, sideLineImage.getWidth(), (h - (topLeftImage.getHeight() << 1)) + 6);
        }

        // Anchors are Graphics constants: 20 is TOP|LEFT, 24 TOP|RIGHT, 17 TOP|HCENTER, 36
        // BOTTOM|LEFT and 40 BOTTOM|RIGHT. Right-anchored pieces are placed at x+w so their right
        // edges meet the box edge. Corners are drawn after the lines so they cover the line ends,
        // and the top bar is centred at x+w/2.
        g.drawImage(sideLineImage, x + 3, y + topLeftImage.getHeight() - 1, 20);
        g.drawImage(sideLineImage, x + w - 3, y + topLeftImage.getHeight() - 1, 24);
        g.drawImage(topLineImage, x + topLeftImage.getWidth() - 1, y + 5, 20);
        g.drawImage(topLeftImage, x, y + 2, 20);
        g.drawImage(topLineImage, x + w - topRightImage.getWidth() + 1, y + 5, 24);
        g.drawImage(topRightImage, x + w, y + 2, 24);
        g.drawImage(topBarImage, x + (w >> 1), y, 17);
        g.drawImage(bottomLineImage, x + topLeftImage.getWidth() - 1, y + h - 5, 36);
        g.drawImage(bottomLeftImage, x, y + h - 2, 36);
        g.drawImage(bottomRightImage, x + w, y + h - 2, 40);
    }
}
