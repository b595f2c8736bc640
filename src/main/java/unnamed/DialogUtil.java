package unnamed;

public final class DialogUtil
{
    public static boolean showText(final String text, final int mode, final byte okAnchor, final byte cancelAnchor, final byte styleIndex, final GameCanvas canvas, final boolean focused)
    {
        final TextBox textBox = new TextBox(canvas);
        textBox.setText(text, 5);
        textBox.setPosition((GameCanvas.getScreenWidth() - textBox.getBoxWidth()) >> 1, (GameCanvas.getScreenHeight() - textBox.getBoxHeight()) >> 1);
        textBox.setAlign((byte)0, (byte)0);
        canvas.pushMenu(textBox);

        while (true)
        {
        	final int key = canvas.getKeys();

            if ((key == 25) || (key == 16))
            {
            	canvas.popMenu();
                return true;
            }

            if (key == 64)
            {
            	canvas.popMenu();
                return false;
            }

            textBox.onKey(key);
            canvas.renderFrame();

            try
            {
                Thread.sleep(20L);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static boolean showTextAt(final String text, final int mode, final byte okAnchor, final byte cancelAnchor, final byte styleIndex, final GameCanvas canvas, final boolean focused, final int x, final int y)
    {
        final TextBox textBox = new TextBox(canvas, x, y);
        textBox.setText(text, mode);
        textBox.setPosition((GameCanvas.getScreenWidth() - x) >> 1, (GameCanvas.getScreenHeight() - textBox.getBoxHeight()) >> 1);
        textBox.setAlign(okAnchor, cancelAnchor);
        canvas.pushMenu(textBox);

        if (focused)
        {
        	canvas.getCurrentScene().paint(canvas.getGraphics());
        }

        while (true)
        {
        	final int key = canvas.getKeys();

            if (okAnchor != -1 && (key == 25 || key == 16 && okAnchor != 3))
            {
            	canvas.popMenu();
                return true;
            }

            if (cancelAnchor != -1 && key == 64)
            {
            	canvas.popMenu();
                return false;
            }

            textBox.onKey(key);
            canvas.renderFrame();

            try
            {
                Thread.sleep(20L);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
