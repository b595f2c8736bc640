/*
 * Splits text into display lines where only the first line is wrapped to the space left after
 * earlier content, and later lines use the full box width less one character. It then measures how
 * much room the last line leaves. assignNumbers must run before toString, because toString reads
 * lineNumbers.
 */
package unnamed;

import java.util.Vector;

final class TextWrapper {
    String[] lines;

    int firstLine;

    int lineWidth;

    int slack;

    int[] lineNumbers;
    
    private int charWidth = GameCanvas.textWidth("一");

    TextWrapper(TextBox tb, int firstLine, String text, int maxWidth, int len, int textBoxWidth) {
        Vector lineVec;
        this.firstLine = firstLine;
        lineVec = new Vector();
        String firstLineStr = null;
        // With less than one character's width left, the whole text is wrapped at box width minus
        // one character. Otherwise the first line is wrapped to maxWidth, and any remainder is
        // rewrapped below at the full width.
        if (maxWidth < charWidth) {
            GameCanvas.wrapText(lineVec, text, textBoxWidth -
            		charWidth);
        } else {
            GameCanvas.wrapText(lineVec, text, maxWidth);
            firstLineStr = (String) lineVec.elementAt(0);
        }

        if (maxWidth < charWidth) {
            lines = new String[lineVec.size()];
            lineVec.copyInto(lines);
        } else {
            if (lineVec.size() > 1) {
                text = text.substring(firstLineStr.length(), text.length());
                lineVec.removeAllElements();
                lineVec.addElement(firstLineStr);
                GameCanvas.wrapText(lineVec, text, textBoxWidth -
                		charWidth);
                lines = new String[lineVec.size()];
                lineVec.copyInto(lines);
            } else {
                lines = (new String[] { firstLineStr });
            }
        }

        // text now holds only the remainder when it was split. A trailing newline marks the line
        // as full width, and a single line adds len to its measured width.
        if (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
            lineWidth = textBoxWidth;
        } else if (lines.length == 1) {
            lineWidth = GameCanvas.textWidth(lines[lines.length - 1]) + len;
        } else {
            lineWidth = GameCanvas.textWidth(lines[lines.length - 1]);
        }

        slack = textBoxWidth - lineWidth - charWidth;
        if (slack < charWidth) {
            slack = 0;
            lineWidth = 0;
        }
    }

    public final String toString() {
        String res = lineNumbers[0] + ":" + lines[0];

        for (int i = 1; i < lines.length; i++) {
            res = res + "\n" + lineNumbers[i] + ":" + lines[i];
        }

        return res + " ";
    }

    /**
     * Numbers the lines consecutively from start and returns the next free number, or the last
     * number used while slack remains so the following text continues on that line. For example,
     * start 5 with 3 lines returns 8, or 7 when there is slack.
     */
    final int assignNumbers(int start) {
        lineNumbers = new int[lines.length];

        for (int i = 0; i < lines.length; i++) {
            lineNumbers[i] = start++;
        }

        if (slack == 0)
            return start;
        else
            return start - 1;
    }
}
