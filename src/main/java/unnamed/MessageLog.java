/*
 * Keeps a queue of wrapped message lines and animates them scrolling upward in a band that starts
 * at mid-screen. addMessage splits each message into lines that fit the widget width minus 20 and
 * stores a timestamp for every line. onDraw passes the visible range to drawLines, which moves
 * scrollY up at most one pixel every 100 ms. Once the oldest line has risen a full line above the
 * band, drawLines drops it. messages and timestamps grow and shrink together, element for element.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessageLog extends Widget {

    Vector messages;

    private Vector timestamps;

    private int lineHeight;

    private int prefixIndex;

    private String[] prefixes = { "【系统】: ", "【私聊】: ", "【场景】: ",
            "【世界】: " };

    private int visibleLines;

    private int scrollY;

    private long lastScrollTime;

    public MessageLog(GameCanvas c) {
        visibleLines = 8;
        messages = new Vector();
        timestamps = new Vector();
        lineHeight = GameCanvas.fontHeight + 2;
        setSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
        setPosition(0, 0);
    }

    /**
     * Each call resets scrollY to the bottom of the band. With screen height 320, lineHeight 14
     * and 7 visible lines, scrollY = 160 - 14 + 98 = 244, so lines already on screen jump down and
     * scroll in again.
     */
    public final void addMessage(String msg, String type) {
        prefixIndex = 3;
        prefixes[prefixIndex] = type;

        Vector lines;
        GameCanvas.wrapText(lines = new Vector(), msg, width - 20);
        int lineCount = lines.size();

        for (int i = 0; i < lineCount; i++) {
            messages.addElement(lines.elementAt(i));
            timestamps.addElement(new Long(System.currentTimeMillis()));
        }

        lastScrollTime = System.currentTimeMillis();
        // Screens at least 220 high show 7 lines and smaller ones 6; the constructor's value of 8
        // applies only before the first message arrives.
        if (GameCanvas.screenHeight >= 220) {
            visibleLines = 7;
        } else {
            visibleLines = 6;
        }

        scrollY = (GameCanvas.screenHeight >> 1) - lineHeight + lineHeight
                * visibleLines;
    }

    public final boolean onPointer(int px, int py) {
        return false;
    }

    public final void onKey(int key) {
    }

    /**
     * Drawing always starts at element 0. When endIndex equals visibleLines, it is replaced by the
     * number of lines scrolled into view. With the figures above and scrollY 230, that is (244 -
     * 230) / 14 = 1.
     */
    private void drawLines(int startIndex, int endIndex, Graphics g) {
        int textX = x + 10;

        // The 100 ms gate ties scroll speed to wall-clock time rather than to the paint rate.
        // Scrolling stops once scrollY reaches mid-screen minus one line.
        if (scrollY > (GameCanvas.screenHeight >> 1) - lineHeight
                && System.currentTimeMillis() - lastScrollTime >= 100L) {
            scrollY--;
            lastScrollTime = System.currentTimeMillis();
        }
        if (endIndex == visibleLines) {
            endIndex = (((GameCanvas.screenHeight >> 1)
                    - lineHeight + lineHeight * visibleLines)
                    - scrollY)
                    / lineHeight;
        }

        g.setClip(x, GameCanvas.screenHeight >> 1, width,
                lineHeight * (visibleLines - 1) - (lineHeight >> 1));
        for (int i = 0; i < endIndex; i++) {
            String msg = ((String) messages
                    .elementAt(i));
            // The last drawn line, and the first line once the band has reached mid-screen, use a
            // different main colour from the remaining lines.
            if (i == endIndex - 1 && i != messages.size()) {
                GameCanvas.drawShadowText(msg, textX, lineHeight * i + scrollY,
                        14540253, 10066329, Graphics.LEFT | Graphics.TOP, g);
            } else if (scrollY <= GameCanvas.screenHeight >> 1
                    && i == 0) {
                GameCanvas.drawShadowText(msg, textX, lineHeight * i + scrollY,
                        14540253, 10066329, Graphics.LEFT | Graphics.TOP, g);
            } else {
                GameCanvas
                        .drawShadowText(msg, textX, lineHeight * i + scrollY,
                                16777215, 10066329, Graphics.LEFT | Graphics.TOP,
                                g);
            }
        }

        g.setClip(0, 0, width, height);
        // Once the top line has climbed a full line above the band it is removed, and scrollY
        // grows by lineHeight so the remaining lines keep their place on screen.
        if (scrollY <= (GameCanvas.screenHeight >> 1)
                - lineHeight) {
            scrollY += lineHeight;
            messages.removeElementAt(0);
            timestamps.removeElementAt(0);
        }
    }

    public final void release() {
        messages = null;
        timestamps = null;
    }

    public final void onDraw(Graphics g) {
        if (messages.size() > 0) {
            if (messages.size() < visibleLines) {
                drawLines(0, messages.size(), g);
            } else
                drawLines(0, visibleLines, g);
        }
    }
}
