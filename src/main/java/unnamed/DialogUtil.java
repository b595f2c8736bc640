/*
 * Runs a TextBox as a blocking modal dialog. Each helper pushes the box onto the canvas and then
 * loops: it polls keys, passes any other key to the box, and renders every 20 ms. The loop ends
 * when a confirm key returns true or a cancel key returns false, and the box is popped before
 * either return.
 */
package unnamed;

public final class DialogUtil
{
    public static boolean showText(final String text, final int mode, final byte leftIcon, final byte rightIcon, final byte styleIndex, final GameCanvas canvas, final boolean paintScene)
    {
        final TextBox textBox = new TextBox(canvas);
        textBox.setText(text, 5);
        // The box is centred using its own size, which depends on the text, so setText must run
        // before positioning.
        textBox.setPosition((GameCanvas.getScreenWidth() - textBox.getBoxWidth()) >> 1, (GameCanvas.getScreenHeight() - textBox.getBoxHeight()) >> 1);
        // Both soft-key icons are set to 0 here, while the YES, FIRE and NO keys still close the
        // dialog.
        textBox.setSoftKeyIcons((byte)0, (byte)0);
        canvas.pushMenu(textBox);

        while (true)
        {
        	final int key = canvas.getKeys();

            if ((key == GameCanvas.KEY_YES) || (key == GameCanvas.KEY_FIRE))
            {
            	canvas.popMenu();
                return true;
            }

            if (key == GameCanvas.KEY_NO)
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

    public static boolean showTextAt(final String text, final int lines, final byte leftIcon, final byte rightIcon, final byte styleIndex, final GameCanvas canvas, final boolean paintScene, final int width, final int height)
    {
        final TextBox textBox = new TextBox(canvas, width, height);
        textBox.setText(text, lines);
        // Horizontal centring uses the requested width instead of the box's measured width.
        textBox.setPosition((GameCanvas.getScreenWidth() - width) >> 1, (GameCanvas.getScreenHeight() - textBox.getBoxHeight()) >> 1);
        textBox.setSoftKeyIcons(leftIcon, rightIcon);
        canvas.pushMenu(textBox);

        // The current scene is painted once before the loop starts.
        if (paintScene)
        {
        	canvas.getCurrentScene().paint(canvas.getGraphics());
        }

        while (true)
        {
        	final int key = canvas.getKeys();

            // Because && binds tighter than ||, YES confirms whenever a left icon is shown, but
            // FIRE confirms only when leftIcon is not 3; a leftIcon of -1 turns confirmation off.
            if (leftIcon != -1 && (key == GameCanvas.KEY_YES || key == GameCanvas.KEY_FIRE && leftIcon != 3))
            {
            	canvas.popMenu();
                return true;
            }

            // A rightIcon of -1 turns off cancelling, leaving confirmation as the only way out.
            if (rightIcon != -1 && key == GameCanvas.KEY_NO)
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
