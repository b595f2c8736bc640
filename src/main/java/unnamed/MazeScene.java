/*
 * Lets the player move a hand cursor over a screen grid of TILE-pixel cells and pick a cell of a
 * map; pickState runs the whole exchange as a blocking modal loop. onKey moves the cursor (colX,
 * rowY) in TILE steps with screen wrap-around, and onPointer can move it to a tapped point. onDraw
 * paints the hand and any selection effect over the game screen. On confirm, pickState maps the
 * cursor into the MapData grid for the game's portraitKind, plays an effect chosen by the picked
 * label, and returns the matching code. The static effect sprite is shared: pickState sets it and
 * onDraw animates it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MazeScene extends Widget
{
    private GameCanvas canvas;
    private GameScreen game;
    /**
     * labels and codes are indexed together: a map cell value n of at least 1 selects labels[n -
     * 1] for the effect and codes[n - 1] for the result.
     */
    private String[] labels;
    private byte[] codes;

    /**
     * Cycles through 0 to codes.length - 1; it steps up on UP and LEFT and down on DOWN and RIGHT.
     */
    private int cursor;

    /**
     * Cell size in pixels; key moves keep both coordinates at a multiple of TILE plus 1.
     */
    private static byte TILE = 10;
    private int rowY, colX;
    private static Sprite effect;
    private Sprite sprite;
    private long effectTime, spriteTime;

    public MazeScene(final String unusedName, final String[] labels, final byte[] codes, final GameCanvas canvas, final GameScreen game)
    {
        this.canvas = canvas;
        this.game = game;
        this.labels = labels;
        this.codes = codes;
        // The cursor starts at the screen centre, snapped down to the grid; a width of 240 gives
        // (120 / 10) * 10 + 1 = 121.
        this.colX = ((canvas.getWidth() >> 1) / TILE) * TILE + 1;
        this.rowY = ((canvas.getHeight() >> 1) / TILE) * TILE + 1;

        try
        {
            // If loading fails, the trace is printed and sprite may stay null, in which case
            // onDraw skips the hand.
            Sprite.loadSprite("hand", null, false, (byte)0);
            this.sprite = Sprite.getSprite("hand_0", false);

            Sprite.loadSprite("xin0", null, false, (byte)0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void onKey(final int key)
    {
        if (this.checkKeyRepeat(key))
        {
            return;
        }

        if (key == GameCanvas.KEY_UP)
        {
            this.rowY -= TILE;

            // Moving up past the top wraps to the last full row; a height of 320 gives (32 - 1) *
            // 10 + 1 = 311.
            if (this.rowY < 0)
            {
                this.rowY = (this.canvas.getHeight() / TILE - 1) * TILE + 1;
            }

            ++this.cursor;

            if (this.cursor == this.codes.length)
            {
                this.cursor = 0;
            }
        }
        else if (key == GameCanvas.KEY_DOWN)
        {
            this.rowY += TILE;

            // Moving down past the bottom wraps to row 1.
            if (this.rowY > this.canvas.getHeight())
            {
                this.rowY = 1;
            }

            // This is a decrement with wrap-around: 0 becomes codes.length - 1.
            if (this.cursor == 0)
            {
                this.cursor = this.codes.length;
            }

            --this.cursor;
        }
        else if (key == GameCanvas.KEY_LEFT)
        {
            this.colX -= TILE;

            if (this.colX < 0)
            {
                this.colX = (this.canvas.getWidth() / TILE - 1) * TILE + 1;
            }

            ++this.cursor;

            if (this.cursor == this.codes.length)
            {
                this.cursor = 0;
            }
        }
        else if (key == GameCanvas.KEY_RIGHT)
        {
            this.colX += TILE;

            if (this.colX > this.canvas.getWidth())
            {
                this.colX = 1;
            }

            if (this.cursor == 0)
            {
                this.cursor = this.codes.length;
            }

            --this.cursor;
        }
    }

    /**
     * A tap within 9 px of the cursor on both axes returns true. Any other tap moves the cursor to
     * the tap, 8 px to its right and off the TILE grid, and returns false.
     */
    public final boolean onPointer(int x, int y)
    {
        if (Math.abs(this.rowY - y) < 10 && Math.abs(this.colX - x) < 10)
        {
            return true;
        }
        else
        {
            this.rowY = y;
            this.colX = x + 8;
            return false;
        }
    }

    /**
     * effect is static, so clearing it here affects every MazeScene.
     */
    public final void release()
    {
        effect = null;
        this.sprite = null;
    }

    public final void onDraw(final Graphics g)
    {
        this.game.paint(g);
        g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());

        if (this.sprite != null)
        {
            // The hand is drawn offset from the cursor point and advances at most one frame every
            // 50 ms.
            this.sprite.paint(this.colX - 5, this.rowY + 23, g);

            if (System.currentTimeMillis() - this.spriteTime > 50L)
            {
                this.spriteTime = System.currentTimeMillis();
                this.sprite.nextFrame();
            }
        }

        // The effect is drawn at the cursor and advanced at most once every 80 ms. pickState's
        // wait loop polls effect.frame and relies on this advance to reach the last frame.
        if (effect != null)
        {
            effect.paintAlt(this.colX, this.rowY, g);

            if (System.currentTimeMillis() - this.effectTime > 80L)
            {
                this.effectTime = System.currentTimeMillis();
                effect.nextFrame();
            }
        }
    }

    /**
     * Returns the code of the picked cell, the last code + 1 when no cell is picked, or -3 on
     * cancel.
     */
    public static byte pickState(final MazeScene maze, final GameCanvas canvas)
    {
        canvas.pushMenu(maze);
        byte leftIcon = maze.getLeftKeyIcon();
        byte rightIcon = maze.getRightKeyIcon();
        int i;
        canvas.getCurrentScene().paint(canvas.getGraphics());

        while (true)
        {
        	int key = canvas.getKeys();
            int j;

            if ((leftIcon != -1) && ((key == GameCanvas.KEY_YES) || (key == GameCanvas.KEY_FIRE)))
            {
                // convert the cursor position into a cell of the map grid
                i = maze.colX - ((canvas.getWidth() >> 1) + maze.game.portraitBounds[0]) + 5;

                // The vertical origin of the map differs when the screen is taller than 360 px.
                // For the horizontal offset, colX 171, width 240 and portraitBounds[0] of 20 give
                // 171 - 140 + 5 = 36, which is column 3.
                if (canvas.getHeight() > 360)
                {
                    j = maze.rowY - ((canvas.getHeight() >> 1) + 125 - (maze.game.portraitBounds[3] - maze.game.portraitBounds[2]));
                }
                else
                {
                    j = maze.rowY - (canvas.getHeight() - (maze.game.portraitBounds[3] - maze.game.portraitBounds[2]));
                }

                // Rows come from mapData.length and columns from the first row, so the grid is
                // treated as non-empty and rectangular.
                final byte[][] mapData = MapData.getGrid(maze.game.portraitKind);
                final byte optionId;

                // Negative offsets, or cells past the grid, give -1; a cell value of 0 also falls
                // into the no-option branch below.
                if (i >= 0 && j >= 0)
                {
                    if (i / TILE < mapData[0].length && j / TILE < mapData.length)
                    {
                        optionId = mapData[j / TILE][i / TILE];
                    }
                    else
                    {
                        optionId = -1;
                    }
                }
                else
                {
                    optionId = -1;
                }

                // Labels "5" and "4" play x1_0, "3" and "2" play x1_1, and "1" plays x1_2; any
                // other label leaves effect as it was. No option also plays x1_2.
                if (optionId > 0)
                {
                    if (maze.labels[optionId - 1].equals("5"))
                    {
                        effect = Sprite.getSprite("x1_0", false);
                        effect.setFrame((byte)0);
                    }
                    else if (maze.labels[optionId - 1].equals("4"))
                    {
                        effect = Sprite.getSprite("x1_0", false);
                        effect.setFrame((byte)0);
                    }
                    else if (maze.labels[optionId - 1].equals("3"))
                    {
                        effect = Sprite.getSprite("x1_1", false);
                        effect.setFrame((byte)0);
                    }
                    else if (maze.labels[optionId - 1].equals("2"))
                    {
                        effect = Sprite.getSprite("x1_1", false);
                        effect.setFrame((byte)0);
                    }
                    else if (maze.labels[optionId - 1].equals("1"))
                    {
                        effect = Sprite.getSprite("x1_2", false);
                        effect.setFrame((byte)0);
                    }
                }
                else
                {
                    effect = Sprite.getSprite("x1_2", false);
                    effect.setFrame((byte)0);
                }

                if (effect != null)
                {
                    // Renders every 25 ms until the effect reaches its last frame.
                    while (effect.frame < effect.frameCount - 1)
                    {
                        canvas.renderFrame();

                        try
                        {
                            Thread.sleep(25L);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                // The effect is cleared, one frame is rendered without it, and the result is held
                // for 500 ms before the menu closes.
                effect = null;
                canvas.renderFrame();

                try
                {
                    Thread.sleep(500L);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                canvas.popMenu();

                // The no-option result is cast to byte, so a last code of 127 returns -128.
                if (optionId > 0)
                {
                    System.out.println("状态@@@@@:" + maze.codes[optionId - 1]);
                    return maze.codes[optionId - 1];
                }
                else
                {
                    System.out.println("状态---:" + (maze.codes[maze.codes.length - 1] + 1));
                    return (byte)(maze.codes[maze.codes.length - 1] + 1);
                }
            }

            // -3 signals cancel and is possible only when a right icon is shown.
            if ((rightIcon != -1) && (key == GameCanvas.KEY_NO))
            {
                canvas.popMenu();
                return -3;
            }

            // Any other key moves the cursor, followed by a redraw and a 25 ms pause.
            maze.onKey(key);
            canvas.renderFrame();

            try
            {
                Thread.sleep(25L);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
