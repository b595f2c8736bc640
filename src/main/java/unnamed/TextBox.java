package unnamed;

import javax.microedition.lcdui.Graphics;

// 内容: 文字框 (message, question and dialogue box, a page at a time)
public final class TextBox extends Widget {
    public boolean active;

    private int maxHeight;
    /**
     * Two pixels of leading between lines.
     */
    private int lineHeight = GameCanvas.fontHeight + 2;
    private int inset;
    private String[] lines;
    private int pageLines;
    private int firstLine;
    private boolean done;

    // the dialogue box across the bottom of the screen
    public TextBox(GameCanvas canvas) {
        this(canvas, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
    }

    // a box w wide within h
    public TextBox(GameCanvas canvas, int w, int h) {
        setSize(w, h);
        maxHeight = h;
    }

    public final void setText(String text, int lines) {
        setText(text, lines, 10);
    }

    // text shown lines lines at a time, inset pixels above and below it
    public final void setText(String text, int lines, int inset) {
        // Wrapped to the width minus four margins, which leaves 2 * marginX on each side; onDraw
        // indents by the same amount.
        this.lines = new TextWrapper(this, 0, text, 0, 0, width - (marginX << 2)).lines;
        this.inset = inset;
        // Lines per page: the requested count, capped by what fits in maxHeight after both insets,
        // and never below 1. For example, maxHeight 100, inset 10 and lineHeight 16 give (100 -
        // 20) / 16 = 5.
        pageLines = Math.max(1, Math.min(lines, (maxHeight - (inset << 1)) / lineHeight));
        firstLine = 0;
        done = false;
        // The box shrinks to fit one page. maxHeight, not the current height, limits later texts.
        setSize(width, pageLines * lineHeight + (inset << 1));
    }

    public final int measure() {
        return height;
    }

    public final int getBoxWidth() {
        return width;
    }

    public final int getBoxHeight() {
        return height;
    }

    // the bottom of the speaker's name plate above the box
    public final int getTextY() {
        return y;
    }

    // done once the last page has been shown and the key that turned to it is let go
    public final boolean isDone() {
        return done;
    }

    public final void onKey(int key) {
        // Held-key repeats are ignored, so one press turns one page.
        if (checkKeyRepeat(key)) {
            return;
        }
        boolean lastPage = firstLine + pageLines >= lines.length;
        if (key == 0 && lastPage) {
            done = true;
        } else if ((key == GameCanvas.KEY_FIRE || key == GameCanvas.KEY_YES) && !lastPage) {
            firstLine += pageLines;
        }
    }

    public final boolean onPointer(int x, int y) {
        return false;
    }

    public final void release() {
        lines = null;
    }

    public final void onDraw(Graphics g) {
        g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        drawBackground(x, y, width, height, g);
        g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        for (int i = 0; i < pageLines && firstLine + i < lines.length; i++) {
            GameCanvas.drawShadowText(lines[firstLine + i], x + (marginX << 1), y + inset + i * lineHeight, 7676727, 16777215,
                    Graphics.TOP | Graphics.LEFT, g);
        }
        // The more-arrow shows only while further pages remain.
        if (firstLine + pageLines < lines.length) {
            g.drawImage(GameCanvas.buttonIcons[5], x + width - marginX, y + height - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
