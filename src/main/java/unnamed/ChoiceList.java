/*
 * Draws a bordered, scrolling list of text rows with an optional wrapped heading and icons, and
 * tracks the chosen row through key presses or taps. Each constructor sizes and places the widget,
 * then setup copies the items and wraps the heading. onKey and onPointer move selected and
 * scrollOffset, which onDraw reads each frame to draw the visible window, a marquee for long
 * selected text and a scrollbar. onDraw also fills rowTops, so taps are ignored until the list has
 * been drawn once. runSelect and runDetailSelect push the list onto the canvas menu stack, poll
 * keys every 20 ms and return a value, a row index, or -1 on cancel.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChoiceList extends Widget
{
    private             GameCanvas   canvas;
    /**
     * Number of item rows that fit in the window; the heading rows are not counted.
     */
    private int         visibleCount;
    private int         selected;
    /**
     * Kept so that selected always lies in scrollOffset .. scrollOffset + visibleCount - 1 after a
     * key move.
     */
    private int         scrollOffset;//the first item shown

    private int         rowHeight       = GameCanvas.fontHeight + 2;
    
    /**
     * Pixel gap from the row's left edge to its text: icon width plus 2 with icons, else 1.
     */
    private int         textOffset;
    private String[]    items;
    private String[]    textLines;
    private byte[]      values;
    private Image[]     icons;
    private int         titleFont = 0;
    /**
     * Static and shared by every instance: each constructor overwrites offsetX and offsetY so that
     * a 176x208 area is centred on a larger canvas, e.g. width 240 gives (240-176)>>1 = 32.
     */
    public static int    breakWidth = 176;
    public static int    breakHeight = 208;
    public static int    offsetX = 0;
    public static int    offsetY = 0;
    private boolean     titled = false;
    //---------------------------------------------------------------------------
    // helpers
    private int         scrollPos;
    private boolean     scrollDir       = true;   //true = left
    /**
     * Screen y of each drawn row, written by onDraw and read by onPointer for hit testing.
     */
    private int[]       rowTops;
    //***************************************************************************************

    public ChoiceList(int listWidth, int numItems, String title, String[] items, Image[] icons, byte[] values, GameCanvas canvas, Scene scene)
    {
        this.canvas=canvas;
        if(canvas.getWidth()>ChoiceList.breakWidth)
        {
            ChoiceList.offsetX=(canvas.getWidth()-ChoiceList.breakWidth)>>1;
        }
        if(canvas.getHeight()>ChoiceList.breakHeight)
        {
            ChoiceList.offsetY=(canvas.getHeight()-ChoiceList.breakHeight)>>1;
        }
        visibleCount = numItems;

        // Height is the rows plus both vertical margins plus a 2-pixel border, e.g. 5 rows of 14
        // with marginY 4 gives 70 + 8 + 2 = 80.
        setSize(listWidth, numItems * rowHeight + (marginY << 1) + 2);

        // Subtraction binds tighter than the shift, so this is (screen - width) / 2, which centres
        // the box.
        setPosition(GameCanvas.getScreenWidth() - width >> 1,
                    GameCanvas.getScreenHeight() - height >> 1);

        setup(title, items, icons, values);
        // With fewer items and heading lines than requested rows, the box shrinks to fit and is
        // re-centred vertically only; visibleCount keeps the larger request.
        if (items.length + textLines.length < numItems)
        {
            int myNumItems = items.length + textLines.length;
            setSize(width, myNumItems * rowHeight + (marginY << 1) + 2);
            setPosition(x, GameCanvas.getScreenHeight() - height >> 1);
        }
	titled = false;
    }

    public ChoiceList(int x, int y, int listWidth, int listHeight, String title, String[] items, byte[] values, GameCanvas canvas, Scene scene)
    {
        this.canvas=canvas;
        if(canvas.getWidth()>ChoiceList.breakWidth)
        {
            ChoiceList.offsetX=(canvas.getWidth()-ChoiceList.breakWidth)>>1;
        }
        if(canvas.getHeight()>ChoiceList.breakHeight)
        {
            ChoiceList.offsetY=(canvas.getHeight()-ChoiceList.breakHeight)>>1;
        }

        setSize(listWidth, listHeight);
        setPosition(2, y);

        // The title is not passed on here, so textLines ends up empty and only items are shown.
        setup(null, items, null, values);

        if(canvas.getHeight()>=360){
            rowHeight=18;
        }else{
            rowHeight=14;
        }
        // rowHeight is set first because the row count depends on it, e.g. listHeight 200, marginY
        // 4, rowHeight 14 gives 190 / 14 = 13 rows.
        visibleCount = (listHeight - (marginY << 1) - 2) / rowHeight - textLines.length;
        titled = true;
        // Pixel width of six wide characters, used as the width of the box drawn behind each
        // titled row.
        titleFont = GameCanvas.stringPixelWidth("一二三四五六");
    }

    public ChoiceList(int x, int y, int listWidth, int listHeight, String title, String[] items, byte[] values, GameCanvas canvas, boolean fromTop, Scene scene)
    {
        this.canvas=canvas;
        if(canvas.getWidth()>ChoiceList.breakWidth)
        {
            ChoiceList.offsetX=(canvas.getWidth()-ChoiceList.breakWidth)>>1;
        }
        if(canvas.getHeight()>ChoiceList.breakHeight)
        {
            ChoiceList.offsetY=(canvas.getHeight()-ChoiceList.breakHeight)>>1;
        }
        setSize(listWidth, listHeight);
        // Same as the constructor above except that the list sits at the origin and uses 20-pixel
        // rows on tall screens.
        setPosition(0, 0);

        setup(null, items, null, values);
        if(canvas.getHeight()>=360){
            rowHeight=20;
        }else{
            rowHeight=14;
        }
        visibleCount = (listHeight - (marginY << 1) - 2) / rowHeight - textLines.length;
        titled = true;
        titleFont = GameCanvas.stringPixelWidth("一二三四五六");
    }

    private void setup(String title, String[] items, Image[] icons, byte[] values)
    {
        if(title != null)
        {
            Vector v;
            // The heading wraps to the inner width and every wrapped line then takes one row above
            // the items.
            GameCanvas.wrapText(v = new Vector(), title, width - marginX - 2);
            textLines = new String[v.size()];
            v.copyInto(textLines);
        }else{
            textLines = new String[0];
        }

        // trailing "-" entries are cut off
        int itemsCount=1;
        for(int i = 0; i < items.length; i++)
        {
            if(!items[i].equals("-")){
                itemsCount=i+1;
            }
        }
        this.items = new String[itemsCount];
        for(int i = 0; i < itemsCount; i++)
        {
            this.items[i] = items[i];
        }

        this.icons = icons;
        this.values = values;

        if(icons != null)
        {
            // Only icons[0] is measured, so every icon is taken to share its width, and the array
            // must not be empty.
            textOffset = icons[0].getWidth() + 1 + 1;
        }else{
          textOffset = 1;
        }
    }

    public final void onKey(int keyCode)
    {
        // A key that checkKeyRepeat reports as a repeat is ignored.
        if(checkKeyRepeat(keyCode))
        {
            return;
        }

        if(keyCode == GameCanvas.KEY_UP)
        {
            selected--;

            // At the top the selection stops at row 0 and the window snaps back to the start.
            if(selected < 0)
            {
                selected = 0;

                if(visibleCount < items.length)
                {
                    scrollOffset = 0;
                }
            }else{
                // The window scrolls up one row only when the selection moves above its first
                // visible row.
                if(scrollOffset > selected)
                {
                    scrollOffset--;
                }
            }

            scrollPos = 0;
            scrollDir = true;
        } else if(keyCode==GameCanvas.KEY_DOWN){
            // Moving down stops at the last item; the window scrolls one row when the selection
            // passes its bottom.
            if(selected < items.length-1)
            {
                selected++;
            }

            if(selected >= items.length)
            {
                selected = items.length - 1;
                scrollOffset = items.length - visibleCount;
            }else{
                if(selected >= scrollOffset + visibleCount)
                {
                    scrollOffset++;
                }
            }

            scrollPos = 0;
            scrollDir = true;
        }
    }

    /**
     * Only scrolls forward: with 5 visible rows and scrollOffset 0, index 7 gives scrollOffset 3;
     * an index above the window leaves scrollOffset unchanged.
     */
    private void setSelected(int index)
    {
        selected = index;

        if(index >= scrollOffset + visibleCount)
            scrollOffset = index - visibleCount + 1;
    }

    public final int getSelected()
    {
        return selected;
    }

    /**
     * Maps the selected row to its byte value, or -1 when no values were given; values must cover
     * every row index.
     */
    public final int getValue()
    {
        return values!=null&&values.length>0?values[selected]:-1;
    }

    public final void setItem(String item, int index)
    {
        // Out-of-range indices are ignored.
        if(index >= 0 && index < items.length)
        {
            items[index] = item;
        }
    }

    public final void release()
    {
        // After this, onDraw and setup-derived widths stop using icons because the null checks
        // skip them.
        icons = null;
    }

    /**
     * Returns true only when the tap lands on the row that is already selected; a tap on another
     * row selects it and returns false, so a first tap picks a row and a second one confirms it.
     */
    public final boolean onPointer(int x, int y)
    {
        if(rowTops==null){
            return false;
        }
        // Only the horizontal edge is checked here; the vertical test is done per row against
        // rowTops.
        if(x < this.x || x > this.x + width)
        {
            return false;
        }

        {
            for(int i = 0; i < rowTops.length; i++)
            {
                int ty = rowTops[i];
                int to = ty + rowHeight;
                if(y >= ty && y < to)
                {
                    if(selected==i+scrollOffset){

                        setSelected(scrollOffset + i);
                        return true;
                    }
                    setSelected(scrollOffset + i);
                    break;
                }
            }
            return false;
        }
    }

    public final void onDraw(Graphics g)
    {
        if(!titled){
            drawBackground(x, y, width, height, g);
        }

        int x;
        int y;
        // Titled lists draw with no background and start 12 pixels below the top, using the full
        // width.
        if(titled){
            x = this.x;
            y = this.y + 12;
        }else{
            x = this.x + 1 + marginX;
            y = this.y + 1 + marginY;
        }
        int w = width - (marginX << 1) - 2;
        int h = height - (marginY << 1) - 2;

        int listHeight = items.length + textLines.length;
        // Same as items.length > visibleCount: the scrollbar appears only when some items are off
        // screen.
        boolean hasScroll = (listHeight > visibleCount + textLines.length);

        int scx = x + w - 3 + 1;
        int scy = y + (textLines.length * rowHeight);
        int sch = h - (textLines.length * rowHeight);

        // The scrollbar and its gap take 5 pixels from the text width.
        w = hasScroll ? w - 3 - 2 : w - 1;
        int sw=0;
        int sh=0;
        if(titled){
            // Minus binds before the shift, so sw centres a four-wide-character span inside the
            // width.
            sw = width - GameCanvas.textWidth("一二一二")>> 1;
            sh = GameCanvas.font.getHeight()>> 1;
        }

        if(icons != null)
        w -= icons[0].getWidth() + 1;
        if(textLines.length != 0)
        {
            for(int i = 0; i < textLines.length; i++)
            {
                String line = textLines[i];
                int cx = this.x + (width >> 1);
                int ty = y + 1;
                // white outline, then the text on top
                g.setColor(0xffffff);
                g.drawString(line, cx - 1, ty, Graphics.TOP | Graphics.HCENTER);
                g.drawString(line, cx, ty - 1, Graphics.TOP | Graphics.HCENTER);
                g.drawString(line, cx + 1, ty, Graphics.TOP | Graphics.HCENTER);
                g.drawString(line, cx + 1, ty + 1, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0x1f140b);
                g.drawString(line, cx, ty, Graphics.TOP | Graphics.HCENTER);

                y += rowHeight;
            }
        }
        if(rowTops==null){
            // Allocated once, on the first draw, with one slot per visible row.
            rowTops=new int[visibleCount];
        }

        for(int i = scrollOffset; i < scrollOffset + visibleCount; i++)
        {
            if(i >= items.length)
            {
                break;
            }
            // An item that is the "" literal ends the whole draw, so later rows and the scrollbar
            // are not drawn for this frame.
            if(items[i] == "")
            {
                return;
            }

            if(icons != null)
            {
                // The clip keeps the icon inside its own cell; the full-screen clip is restored
                // right after.
                g.setClip(x, y, icons[i].getWidth(), icons[i].getHeight());
                g.drawImage(icons[i], x, y + (icons[i].getHeight() >> 1), Graphics.LEFT | Graphics.VCENTER);
            }
            g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            // In titled mode each row is shifted down 10 pixels, so the stored top includes that
            // shift and rows step rowHeight + 10 apart.
            rowTops[i-scrollOffset]=titled?y+10:y;

            if(i == selected)  /** SELECTED */
            {
                if(!titled){
                    g.setColor(0xc4df9c);
                    g.fillRect(x + textOffset, y, w, rowHeight);
                    g.setColor(0);
                }else{
                    y+=10;
                }
                int diff;

                /** SCROLLING */
                if(((diff = (GameCanvas.font.stringWidth(items[i])) - w) > 0))
                {
                    if(scrollDir)
                        scrollPos -= 2;
                    else
                        scrollPos += 2;

                    if(scrollPos > 10 || scrollPos < -diff - 10)
                        scrollDir = !scrollDir;
                }
                if(!titled){
                    g.setColor(0xa881a1);
                    GameCanvas.drawShadowText(items[i],x + textOffset + scrollPos,y,0xffffff,0x752337,Graphics.TOP|Graphics.LEFT,g);

                }else{
                    g.setColor(0xa881a1);
                    // The highlight box starts one character left of the text: a "1" width when
                    // the list sits at x 2, else a wide character width.
                    Widget.drawHighlightBorder(x+sw-GameCanvas.stringPixelWidth(x==2?"1":"一"), y - 10 + sh-2, titleFont, GameCanvas.fontHeight + 3, g);

                    GameCanvas.drawShadowText(items[i],x + sw,y - 10 + sh,0x752337,0xffffff,Graphics.TOP | Graphics.LEFT,g);

                }
            } else
            {
                if(titled){
                    y+= 10;
                }
                if(!titled){
                    g.setColor(0);
                    GameCanvas.drawShadowText(items[i],x + textOffset,y+1,0x752337,0xffffff,Graphics.TOP|Graphics.LEFT,g);
                }else{
                    g.setColor(0);
                    Widget.drawBackground(x+sw-GameCanvas.stringPixelWidth(x==2?"1":"一"), y - 10 + sh-2, titleFont, GameCanvas.fontHeight + 3, g);

                    GameCanvas.drawShadowText(items[i],x + sw,y - 10 + sh,0xffffff,0x752337,Graphics.TOP | Graphics.LEFT,g);
                }
            }
            y += rowHeight;
        }

        g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

        if(hasScroll)
        {
            // The *10000 and /10000 cancel, so this is (sch - 2) / items.length; e.g. sch 82 and 8
            // items give a 10-pixel step and a remainder of 0 added to the thumb length.
            int scrollAmount = ((sch - 2) * 10000) / items.length / 10000;
            int scrollMod = (sch - 2) % items.length;

            g.setColor(0x333333);
            g.fillRect(scx, scy, 3, sch);
            g.setColor(0x888888);
            // The thumb moves one step per selected index inside the track's 1-pixel border.
            g.fillRect(scx + 1, scy + 1 + (selected * scrollAmount), 1, scrollAmount + scrollMod);
        }
    }
     /** Shows the list until it is answered, and hands back the answer
     * @param value --true = returns the value of the list, false = returns the index of the row
     * @param list
     * @param canvas
     * @return the chosen value
     */
    public static byte runSelect(boolean value,ChoiceList list,GameCanvas canvas)
    {
        // The soft-key icons are read once, so a -1 icon disables confirm or cancel for the whole
        // loop.
        canvas.pushMenu(list);

        byte leftIcon = list.getLeftKeyIcon();
        byte rightIcon = list.getRightKeyIcon();

        // One full scene paint before the loop; afterwards only renderFrame runs each 20 ms tick.
        canvas.getCurrentScene().paint(canvas.getGraphics());

        while(true)
        {
            int keyCode = canvas.getKeys();

            if(leftIcon != -1 && (keyCode == GameCanvas.KEY_YES || keyCode == GameCanvas.KEY_FIRE))
            {
                canvas.popMenu();

                // The result is narrowed to byte, so an index or value above 127 comes back
                // negative.
                return (byte) (value ? list.getValue() : list.getSelected());
            }else if(rightIcon != -1 && keyCode == GameCanvas.KEY_NO)
            {
                canvas.popMenu();
                return (byte) -1;
            }

            list.onKey(keyCode);

            canvas.renderFrame();

            try
            {
                Thread.sleep(20);
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    /**
     * Shows the list inside a text box that shows details[selected] and updates it when the
     * selection changes; it always returns the list's value, or -1, and details needs one entry
     * per row.
     */
    public static byte runDetailSelect(boolean value,ChoiceList list,String[] details,GameCanvas canvas)
    {
        TextBox infoWindow=new TextBox(canvas);
        int shown=list.getSelected();
        infoWindow.setText(details[shown],2,10);
        if(GameCanvas.getScreenHeight()>360){
            // On screens taller than 360 the box is raised by half the height minus 240, e.g.
            // height 640 lifts it 80 pixels off the bottom.
            infoWindow.setPosition(0,GameCanvas.getScreenHeight()-infoWindow.getHeight()-((GameCanvas.getScreenHeight()>>1)-240));
        }else{
            infoWindow.setPosition(0,GameCanvas.getScreenHeight()-infoWindow.getHeight());
        }
        infoWindow.invalidate(true);
        canvas.pushMenu(infoWindow);
        canvas.getCurrentScene().paint(canvas.getGraphics());

        infoWindow.addChild(list);
        infoWindow.setSoftKeyIcons((byte) 0, (byte) -1);


        byte leftIcon = list.getLeftKeyIcon();
        byte rightIcon = list.getRightKeyIcon();
        while(true)
        {
            int keyCode = canvas.getKeys();

            // Only KEY_YES confirms here, not FIRE; both exits pop the menu stack twice before
            // returning.
            if(leftIcon != -1 && (keyCode == GameCanvas.KEY_YES))
            {
                canvas.popMenu();
                canvas.popMenu();

                return (byte) list.getValue();
            }else if(rightIcon != -1 && keyCode == GameCanvas.KEY_NO)
            {
                canvas.popMenu();
                canvas.popMenu();
                return (byte) -1;
            }

            list.onKey(keyCode);
            int current=list.getSelected();
            if(current!=shown){
                infoWindow.setText(details[current],2,10);
                infoWindow.invalidate(true);
                shown=current;
            }
            canvas.getGraphics().setClip(0,0,GameCanvas.getScreenHeight(),GameCanvas.getScreenHeight());
            // The first button icon is redrawn at the bottom-left on every frame, before the frame
            // is rendered.
            canvas.getGraphics().drawImage(GameCanvas.buttonIcons[0],1,GameCanvas.getScreenHeight()-1,Graphics.BOTTOM|Graphics.LEFT);
            canvas.renderFrame();
            try
            {
                Thread.sleep(20);
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
