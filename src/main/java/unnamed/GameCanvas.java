/*
 * Runs the game's main loop on its own thread and owns an off-screen back buffer that scenes and
 * menus draw into; renderFrame copies that buffer to the display. The loop steps through scene
 * phases: setNextScene requests a scene, the loop builds it through the KeyMapper lookup, and then
 * calls onTick, or the top menu's handleKey, once per frame of about 17 ms. Key and pointer
 * callbacks on the event thread write a single value into keyFlags, which the loop and the
 * blocking text screens read and clear. Static helpers wrap text, draw shadowed text and draw
 * image regions rotated or mirrored through Nokia's DirectGraphics.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import talradex.GameMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int fontHeight = font.getHeight();
    public static final int fontHalfHeight = fontHeight >> 1;
    /**
     * Index into buttonIcons drawn in the bottom-left corner, or -1 for no icon; set by
     * setSoftKeyIcons and cleared by resetSoftKeyIcons.
     */
    private byte leftKeyIcon;
    private byte rightKeyIcon;
    public static Image[] buttonIcons = createIconArray(loadImage("/button.png"), 19, 19);
    /**
     * Scene life-cycle state, one of Activating, Active, Deactivating or Inactive. It starts
     * Inactive, so the loop idles until setNextScene is called.
     */
    private byte phase = -1;
    /**
     * Scene id that the loop builds on its next Activating pass.
     */
    private byte nextScene;
    /**
     * Scene id held while the current scene is torn down; the Deactivating pass moves it into
     * nextScene.
     */
    private byte followingScene;
    /**
     * Holds one input value at a time, not a set of OR'ed bits: a KEY_ constant, KEY_YES or KEY_NO
     * for the soft keys, or the raw code of an unmapped key. 0 means no key. The event-thread
     * callbacks write it, and readers clear it after they act on it.
     */
    public int keyFlags;
    private MIDlet midlet;
    private Scene currentScene;
    private Graphics backGraphics;
    private Image backBuffer;
    private KeyMapper sceneFactory;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Head of the open menu chain, linked through Widget.next, or null when no menu is shown;
     * popMenu removes the last widget of that chain.
     */
    private Widget menuTop;
    private long frameStartTime;
    private long frameDuration;
    /**
     * Shared result slot of getTransformedImage; it keeps its value between calls.
     */
    private static Image tempImage = null;
    private static DirectGraphics directGraphics;
    /**
     * When set, renderFrame blocks on a press-any-key screen before it draws.
     */
    public static boolean anyKeyPending = false;
    
    public GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        // screenWidth and screenHeight are static, so the most recently constructed canvas sets
        // them for every static helper.
        this.screenWidth = super.getWidth();
        this.screenHeight = super.getHeight();
        this.backBuffer = Image.createImage(screenWidth, screenHeight);
        this.backGraphics = this.backBuffer.getGraphics();
        if (this.backGraphics != null) {
            this.backGraphics.setFont(this.font);
        }
        // The game thread starts at once but idles in the Inactive phase until a scene is
        // requested, so setSceneFactory should be called before setNextScene.
        new Thread(this).start();
    }
    
    public final Graphics getGraphics() {
        return this.backGraphics;
    }
    
    public final void pushMenu(Widget menu) {
    	if(this.menuTop == null)
    		this.menuTop = menu;
    	else{
    		this.menuTop.addChild(menu);
    	}
        // Clearing keyFlags keeps the press that opened the menu from being handled by the menu;
        // the soft keys then show the new menu's icons.
        this.keyFlags = 0;
        this.resetSoftKeyIcons();
        setSoftKeyIcons(menu.leftKeyIcon,menu.rightKeyIcon);
    }
    
    public final void clearMenuStack() {
        // Each popMenu call removes one widget, so this loop ends once menuTop is null.
        while (this.menuTop != null)
            popMenu();
    }
    
    public final void popMenu(){
    	if(menuTop == null)
    		return;
    	Widget currentMenu = menuTop;
    	Widget pre = null;
    	// Walks to the last widget of the chain, invalidating each widget it passes so that widget
    	// redraws, and keeps the widget before the last one in pre.
    	while(currentMenu.next != null){
    		pre = currentMenu;
    		currentMenu.invalidate(true);
    		currentMenu = currentMenu.next;
    	}
        this.keyFlags = 0;
        this.resetSoftKeyIcons();
    	// pre stays null only when the chain held a single widget: the stack becomes empty and the
    	// scene is initialised again. Otherwise the last widget is unlinked and the soft keys go
    	// back to the icons of the widget now on top.
    	if(pre == null){
    		menuTop.release();
    		menuTop = null;
    		currentScene.init();
    	}else{
    		currentMenu.release();
    		pre.next = null;
        	setSoftKeyIcons(pre.leftKeyIcon,pre.rightKeyIcon);
    	}
    }
    
    public final Scene getCurrentScene() {
        return this.currentScene;
    }
    
    public final void setNextScene(byte scene) {
        // A request made while a scene runs first passes through Deactivating, so the old scene
        // gets onLeave; in any other phase the scene is queued directly. Example: Active with
        // request 4 gives Deactivating and followingScene 4; the loop then calls setNextScene(4)
        // again from Deactivating, which takes the else branch and sets Activating.
        if (phase == Active) {
            this.phase = Deactivating;
            this.followingScene = scene;
        } else {
            this.nextScene = scene;
            this.phase = Activating;
        }
    }
    
    public static int getScreenWidth() {
        return screenWidth;
    }
    
    public static int getScreenHeight() {
        return screenHeight;
    }
    
    /**
     * Values stored in the byte field phase; Inactive also marks the canvas as hidden.
     */
    private static final int Activating = 0;
    private static final int Active = 1;
    private static final int Deactivating = 2;
    private static final int Inactive = -1;
    /**
     * Main loop: scene switching, input handling and frame timing.
     */
    public final void run() {
        while (true) {
            if (GameMIDlet.exitRequested) {
                break;
            }
            try {
                this.frameStartTime = System.currentTimeMillis();
                if (this.phase == Active) {
                    // While a menu is open it takes the input in place of the scene, and the
                    // scene's onTick is not called.
                    if (this.menuTop != null) {
                        this.menuTop.handleKey(keyFlags);
                    } else
                        currentScene.onTick(keyFlags);
                    renderFrame();
                } else {
                	if(this.phase == Activating) {
                		byte scene = this.nextScene;
                		// With no factory set, the lookup is skipped and currentScene keeps its
                		// old value, yet the phase still becomes Active.
                		if (sceneFactory != null) {
                    		this.currentScene = this.sceneFactory.lookup(scene);
                    		this.currentScene.onEnter(this);
                    		this.currentScene.init();
                    	}
                    	
                    	this.phase = Active;
                	}else if(this.phase == Deactivating){
                		// Soft key icons and keys are cleared so nothing from the old scene
                		// carries into the next one. setNextScene sees Deactivating here, so it
                		// queues followingScene as Activating.
                		this.resetSoftKeyIcons();
                		this.currentScene.onLeave();
                		this.currentScene = null;
                		this.setNextScene(this.followingScene);
                		this.keyFlags = 0;
                	}else{
                		// Inactive: idle for an extra frame
                		this.frameDuration = (System.currentTimeMillis() - this.frameStartTime);
                		if (frameDuration < 17) {
                			sleep(17 - frameDuration);
                		}else{
                			sleep(1);
                		}
                	}
                }
                // Pads each pass to about 17 ms, close to 60 passes a second. For example, a 5 ms
                // pass sleeps 12 ms, and a 20 ms pass still sleeps 1 ms so other threads get time.
                this.frameDuration = (System.currentTimeMillis() - this.frameStartTime);
                if (frameDuration < 17) {
                    sleep(17 - frameDuration);
                }else{
                	sleep(1);
                }
            } catch (Exception err) {
                // Any exception ends the loop for good: its message is shown in a dialog and run
                // returns without reaching exitApp.
                err.printStackTrace();
                DialogUtil.showText(
                        err.getMessage(),
                        5, (byte)0, (byte)0, (byte)0, this, false);
                return;
            }
        }
        // Reached after the exit flag breaks the loop. The MIDlet passed to the constructor must
        // be a GameMIDlet for this cast to succeed.
        if (GameMIDlet.exitRequested)
            try {
                ((GameMIDlet) midlet).exitApp();
            } catch (Exception err) {
                err.printStackTrace();
            }
    }
    
    public final void setSceneFactory(KeyMapper sf) {
        this.sceneFactory = sf;
    }
    
    private static void sleep(long duration) 
	        throws InterruptedException{
		// An interruption is ignored by showScrollingText and renderFrame, while run handles it
		// like any other exception and stops.
		Thread.sleep(duration);
    }
    
    public final int getKeys() {
        return this.keyFlags;
    }
    
    
    public final void clearKeys() {
        this.keyFlags = 0;
    }
    
    /**
     * Direction and fire values, compared with == against keyFlags.
     */
    static final int KEY_UP = 1 << 0;
    static final int KEY_DOWN = 1 << 1;
    static final int KEY_LEFT = 1 << 2;
    static final int KEY_RIGHT = 1 << 3;
    static final int KEY_FIRE = 1 << 4;
    /**
     * Values stored for the left and right soft keys and for their touch zones.
     */
    static final int KEY_YES = 25;
    static final int KEY_NO = 64;
    
    public final void keyPressed(int code) {
        // A zero code clears the input.
        if (code == 0) {
            this.keyFlags = 0;
            return;
        }
        try {
            // Game actions are tried first. getGameAction throws IllegalArgumentException for a
            // code the device does not know; the exception is printed, and the keypad and soft-key
            // checks below are then tried.
            int action = getGameAction(code);
            if(action == UP){
            	this.keyFlags = KEY_UP;
            	return;
            }else if(action == RIGHT){
            	this.keyFlags = KEY_RIGHT;
            	return;
            }else if(action == LEFT){
            	this.keyFlags = KEY_LEFT;
            	return;
            }else if(action == DOWN){
            	this.keyFlags = KEY_DOWN;
            	return;
            }else if(action == FIRE){
            	this.keyFlags = KEY_FIRE;
            	return;
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        //2
        if (code == 50) {
        	// Keypad digits arrive as their character codes, so 50, 56, 52, 54 and 53 stand for 2,
        	// 8, 4, 6 and 5.
        	this.keyFlags = KEY_UP;
            return;
        }
        //8
        if (code == 56) {
        	this.keyFlags = KEY_DOWN;
            return;
        }
        //4
        if (code == 52) {
        	this.keyFlags = KEY_LEFT;
            return;
        }
        //6
        if (code == 54) {
        	this.keyFlags = KEY_RIGHT;
            return;
        }
        //5
        if (code == 53) {
        	this.keyFlags = KEY_FIRE;
            return;
        }
        //left key
        if (code == -6 || code == -21 || code == -202 || code == 21
        		|| code == -11) {
        	// Any of several device-dependent left soft key codes is stored as KEY_YES; the right
        	// soft key codes below map to KEY_NO the same way.
        	this.keyFlags = KEY_YES;
            return;
        }
        //right key
        if (code == -7 || code == -22 || code == -203 || code == 22
        		|| code == -8) {
        	this.keyFlags = KEY_NO;
            return;
        }
    	// Any other key is stored as its raw code, so readers see a nonzero value that matches
    	// none of the KEY_ constants.
    	this.keyFlags = code;
    }


    /**
     * Turns touches into key values. 45-pixel squares at the bottom corners act as the soft keys:
     * on a 240x320 screen the left zone is x 1..44 and the right zone x 196..239, both for y
     * greater than 275. Elsewhere, a hit on the menu chain counts as KEY_YES, and any other touch
     * goes to the current scene.
     */
    public final void pointerPressed(int px, int py)
    {
    	//left keyflag 25
    	if(px > 0 && px < 45 && py > (screenHeight - 45))
    		this.keyFlags = KEY_YES;
    	//right keyflag 64
    	else if(px > (screenWidth - 45) && px < screenWidth && py > (screenHeight - 45))
    		this.keyFlags = KEY_NO;
    	//Check menu widgets
    	else if(menuTop != null && menuTop.pointerPressed(px, py))
    		this.keyFlags = KEY_YES;
    	else
    		currentScene.handleTouch(px, py);
    }
    
    public final void pointerReleased(int px, int py)
    {
    	// Releasing the pointer or any key clears the input, so keyFlags reports a key only while
    	// it is held.
    	this.keyFlags = 0;
    }
    
    public final void keyReleased(int code) {
        	this.keyFlags = 0;
    }
    	
    
    public final void setSoftKeyIcons(byte leftIcon, byte rightIcon) {
        this.leftKeyIcon = leftIcon;
        this.rightKeyIcon = rightIcon;
    }
    
    
    /**
     * -1 tells renderFrame to draw no icon on that side.
     */
    public final void resetSoftKeyIcons() {
        this.leftKeyIcon =  - 1;
        this.rightKeyIcon =  - 1;
    }
    
    public static void drawShadowText(String str, int x, int y, int stringcolor, int shadowcolor, int anchor, Graphics g) {
        // The shadow is the same string drawn one pixel down and to the right, beneath the text.
        g.setColor(shadowcolor);
        g.drawString(str, x + 1, y + 1, anchor);
        g.setColor(stringcolor);
        g.drawString(str, x, y, anchor);
    }
    
    public static void drawWhiteShadowText(String str, int x, int y, int stringcolor, int shadowcolor, int anchor, Graphics g) {
        g.setColor(0xFFFFFF);
        g.drawString(str, x + 1, y + 1, anchor);
        g.setColor(stringcolor);
        g.drawString(str, x, y, anchor);
    }
    
    /**
     * Builds a new image from a region, mapping drawType -1..-6 to MIDP Sprite transform values:
     * -1 none, -2 mirror, -3 mirror plus 180°, -4 rotate 90°, -5 rotate 180°, -6 rotate 270°.
     */
    public static Image getTransformedImage(Image img, int fromx, int fromy, int w, int h, int drawType) {
        try {
                switch (drawType) {
                    case -6:
                        tempImage = Image.createImage(img, fromx, fromy, w, h, 6);
                        break;
                    case -5:
                        tempImage = Image.createImage(img, fromx, fromy, w, h, 3);
                        break;
                    case -4:
                    	tempImage = Image.createImage(img, fromx, fromy, w, h, 5);
                    	break;
                    case -3:
                        tempImage = Image.createImage(img, fromx, fromy, w, h, 1);
                        break;
                    case -2:
                        tempImage = Image.createImage(img, fromx, fromy, w, h, 2);
                        break;
                    case -1:
                        tempImage = Image.createImage(img, fromx, fromy, w, h, 0);
                        break;
                }
        } catch (Exception err) {
            err.printStackTrace();
        }
        // For any other drawType, or if createImage throws, the image from the previous call is
        // returned, which is null before the first call.
        return tempImage;
    }

    public static void drawTransformedImage(Image img, int fromx, int fromy, int w, 
    		int h, int drawType, boolean flipXY, int x, int y, Graphics g) {
        // Sets the clip to the destination rectangle and passes the drawing to
        // drawTransformedRegion as a code from 0 to 7. flipXY switches each case to its mirrored
        // code: -2 draws code 2, mirrored, normally and code 0, plain, when flipped. The clip
        // stays set afterwards; renderFrame resets it to the full screen.
        try {
            switch (drawType) {
                case -6:
                	// The quarter-turn cases, -6 here and -4 below, swap w and h in the clip
                	// because the rotated region is h wide and w tall.
                	g.setClip(x, y, h, w);
                	if(flipXY)
                		drawTransformedRegion(g, img, fromx, fromy, w, h,
                				4, x, y, 0, flipXY);
                	else
                		drawTransformedRegion(g, img, fromx, fromy, w, h,
                				6, x, y, 0, flipXY);
                    break;
                case -5:
                	g.setClip(x, y, w, h);
                	if(flipXY)
                		drawTransformedRegion(g, img, fromx, fromy, w, h, 
                				1, x, y, 0,flipXY);
                	else
                		drawTransformedRegion(g, img, fromx, fromy, w, h, 
                				3, x, y, 0,flipXY);
                    break;
                case -4:
                	g.setClip(x, y, h, w);
                	if(flipXY)
                		drawTransformedRegion(g, img, fromx, fromy, w, h, 
                				7, x, y, 0,flipXY);
                	else
                		drawTransformedRegion(g, img, fromx, fromy, w, h, 
                				5, x, y, 0,flipXY);
                	break;
                case -3:
                	g.setClip(x, y, w, h);
                	if(flipXY)
                		drawTransformedRegion(g, img, fromx, fromy, w, h, 
                				3, x, y, 0,flipXY);
                	else
                		drawTransformedRegion(g, img, fromx, fromy, w, h, 
                				1, x, y, 0,flipXY);
                    break;
                case -2:
                	g.setClip(x, y, w, h);
                	if(flipXY)
                		drawTransformedRegion(g, img, fromx, fromy, w, h, 
                				0, x, y, 0,flipXY);
                	else
                		drawTransformedRegion(g, img, fromx, fromy, w, h, 
                				2, x, y, 0,flipXY);
                    break;

                case -1:
                	g.setClip(x, y, w, h);
                	if(flipXY)
                		drawTransformedRegion(g, img, fromx, fromy, w, h, 
                				2, x, y, 0,flipXY);
                	else
                		drawTransformedRegion(g, img, fromx, fromy, w, h, 
                				0, x, y, 0,flipXY);
                    break;
                // Unknown types draw nothing and leave the clip unchanged.
                default:
                    return;
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
    
    /**
     * Draws the source region of img at destX/destY; drawType 0..7 selects
     * the orientation, flipXY anchors the image on its right edge.
     */
    private static void drawTransformedRegion(Graphics g, Image img, int x, int y, int width, int height, 
    		int drawType, int destX, int destY, int metrics,boolean flipXY) {
    	// The whole image is drawn, placed so that the source region lands at destX/destY, and the
    	// caller's clip hides the rest. tx/ty give the region's top-left corner inside the
    	// transformed image. Example for code 2, a horizontal flip: in an image 100 pixels wide,
    	// the region x=10, width 20 ends up at 100-(10+20)=70, so the image is drawn at destX-70.
    	int transform = 0; 
    	int tx = 0;
    	int ty = 0;
    	switch (drawType) {
        case 0:
        	if(flipXY) {
        		// Code 0 needs no transform, so it uses plain Graphics.drawImage.
        		g.drawImage(img, destX - x + img.getWidth(), destY - y, Graphics.TOP|Graphics.RIGHT);
        		return;
        	}
        	g.drawImage(img, destX - x, destY - y, Graphics.TOP|Graphics.LEFT);
        	return;
        case 1:
        	transform = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180;
        	tx = x;
        	ty = img.getHeight() - (y + height);
            break;
        case 2:
        	transform = DirectGraphics.FLIP_HORIZONTAL;
        	tx = img.getWidth() - (x + width);
        	ty = y;
            break;
        case 3:
        	transform = DirectGraphics.ROTATE_180;
        	tx = img.getWidth() - (x + width);
        	ty = img.getHeight() - (y + height);
            break;
        case 4:
        	transform = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270;
        	tx = y;
        	ty = x;
        	break;
        case 5:
        	transform = DirectGraphics.ROTATE_270;
        	tx = img.getHeight() - (y + height);
        	ty = x;
        	break;
        case 6:
        	transform = DirectGraphics.ROTATE_90;
        	tx = y;
        	ty = img.getWidth() - (x + width);
        	break;
        case 7:
        	transform = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
        	tx = img.getHeight() - (y + height);
        	ty = img.getWidth() - (x + width);
        	break;
        default:
        	break;
    	}
    	// The DirectGraphics wrapper is fetched on each call for the Graphics passed in. With
    	// flipXY the image is anchored on its right edge, one image width further right.
    	directGraphics = DirectUtils.getDirectGraphics(g);
    	if(flipXY)
    		directGraphics.drawImage(img, destX - tx + img.getWidth(), destY - ty, Graphics.TOP|Graphics.RIGHT, transform);
    	else
    		directGraphics.drawImage(img, destX - tx, destY - ty, Graphics.TOP|Graphics.LEFT, transform);
    }
    
    /**
     * Draws only a w-by-h part of img by clipping, then restores the caller's clip. Example:
     * srcX=32, w=16 draws the image at destX-32, so its columns 32..47 fill the destination.
     */
    public static void drawImageClipped(Graphics g,Image img,int destX,int destY,int srcX,int srcY,int w,int h){
            int prevCX = g.getClipX();
            int prevCY = g.getClipY();
            int prevCW = g.getClipWidth();
            int prevCH = g.getClipHeight();
            g.setClip( destX,destY,w,h);
            g.drawImage(img, destX - srcX, destY - srcY, 0);
            g.setClip(prevCX,prevCY,prevCW,prevCH);
    }
    
    public final void showNotify() {
        // Coming back on screen resumes ticking the current scene; before any scene exists this
        // does nothing.
        if (currentScene != null) {
            this.phase = Active;
            currentScene.onShow();
        }
    }
    
    public final void hideNotify() {
        // While the canvas is hidden, the loop only sleeps.
        if (currentScene != null) {
            this.phase = Inactive;
            currentScene.onHide();
        }
    }
    
    public static int textWidth(String text) {
        return font.stringWidth(text);
    }
    
    /**
     * Cuts a sprite sheet into equal tiles in row-major order; edge pixels that do not fill a
     * whole tile are dropped. Example: a 57x38 sheet with 19x19 tiles gives 3 columns and 2 rows,
     * six icons in all, and row 1, column 2 is index 5.
     */
    private static Image[] createIconArray(Image iconArray, int tileWidth,int tileHeight) {
        int columns = iconArray.getWidth() / tileWidth;
        int rows = iconArray.getHeight() / tileHeight;
        Image[] images = new Image[columns * rows];
        int index = 0;
        int sourceY = 0;
        for (int row = 0; row < rows; row++) {
            int sourceX = 0;
            for (int column = 0; column < columns; column++) {
                images[index++] = Image.createImage(iconArray, sourceX,
                        sourceY, tileWidth, tileHeight, 0);
                sourceX += tileWidth;
            }
            sourceY += tileHeight;
        }
        return images;
    }
    
    public static Image loadImage(String imageName) {
        try {
            return Image.createImage(imageName);
        } catch (Exception err) {
            err.printStackTrace();
        }
        // Returns null when the resource cannot be loaded.
        return null;
    }

    
    /**
     * Shows the text with a typewriter effect, page by page, and blocks the calling thread until
     * the reader leaves the last page. It polls keyFlags, which the key callbacks keep updating
     * from the event thread.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
	public final void showScrollingText(final String text,final long delay) {
        final int area = 5;
        Vector v = new Vector();
        // Lines are wrapped to the screen width minus a 5-pixel margin on each side.
        GameCanvas.wrapText(v, text, screenWidth - area * 2);
        String[] lines = new String[v.size()];
        v.copyInto(lines);
        int step = fontHeight + 2;
        // Lines per page and page count, rounded up. Example: fontHeight 14 gives step 16, so a
        // 320-pixel screen fits 320/17 = 18 lines, and 40 lines need 2 full pages plus one page of
        // 4 lines, 3 in all.
        int maxFitCount = (screenHeight / (step + 1));
        int screenCount = (lines.length / maxFitCount) + ((lines.length % maxFitCount != 0) ? 1 : 0);
        for (int i = 0; i < screenCount; i++) {
            int start = i * maxFitCount;
            int count = (start + maxFitCount < lines.length) ? maxFitCount : (lines.length - start);
            String[] arrstr = new String[count];
            System.arraycopy(lines, start, arrstr, 0, count);
            // startPage is the line being revealed, and startPos is how many of its characters
            // show.
            int startPage = 0;
            int startPos = 0;
            // The block of lines on the page is centred vertically.
            int yPos = (screenHeight - step * arrstr.length) >> 1;
            int pgMax = arrstr.length - 1;
            while (true) {
                backGraphics.setColor(0x000000);
                backGraphics.fillRect(0, 0, screenWidth, screenHeight);
                int lineY = yPos;
                backGraphics.setColor(0xFFFFFF);
                /*
                 * Bottom left button
                 */
                backGraphics.drawImage(buttonIcons[0], 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                /*
                 * Bottom right button
                 */
                backGraphics.drawImage(buttonIcons[1], screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                for (int y = 0; y <= startPage; y++) {
                    if (y == startPage) {
                        // Each line is centred by its full width, so a half-revealed line grows to
                        // the right without shifting.
                        backGraphics.drawString(arrstr[y].substring(0,
                                startPos),
                                (screenWidth - font.stringWidth(arrstr[y])) >> 1,
                                lineY,
                                Graphics.TOP | Graphics.LEFT);
                    } else
                        backGraphics.drawString(arrstr[y],
                                (screenWidth - font.stringWidth(arrstr[y])) >> 1,
                                lineY,
                                Graphics.TOP | Graphics.LEFT);
                    lineY += step;
                }
                // Fire or the left soft key shows the rest of the page, or leaves the page once
                // the last line is being revealed; the right soft key behaves the same way. Any
                // other value, including no key, reveals one more character, shows the frame and
                // waits delay ms, and after the page is complete the loop keeps redrawing until
                // one of those keys arrives.
                int keys = this.keyFlags;
                if (keys == KEY_YES || keys == KEY_FIRE) {
                    if (!(startPage < pgMax)) {
                        break;
                    }
                    startPage = pgMax;
                    startPos = arrstr[pgMax].length();
                    this.keyFlags = 0;
                } else if (keys != KEY_NO) {
                    if (startPage < pgMax) {
                        ++startPos;
                        if (startPos >= arrstr[startPage].length()) {
                            ++startPage;
                            startPos = 0;
                        }
                    } else if (startPos < arrstr[startPage].length())
                        ++startPos;
                    this.renderFrame();
                    try {
                        sleep(delay);
                        continue;
                    } catch (Exception err) {
                    }
                } else if (startPage < pgMax) {
                    startPage = pgMax;
                    startPos = arrstr[pgMax].length();
                    this.keyFlags = 0;
                } else
                    break;
            }
            // Cleared so the key that closed one page does not also skip the next page.
            this.keyFlags = 0;
        }
    }

    /**
     * Splits message into lines no wider than maxWidth pixels, measuring character by character,
     * and appends them to vector. It breaks in the middle of words, and each line consumes at
     * least one character, so a character wider than maxWidth gets a line of its own.
     */
    public static void wrapText(Vector vector, String message, int maxWidth) {
        try {
            while (true) {
                int i = 0;
                int aftersplit = maxWidth;
                String text = message;
                int trymax = 0;
                int width = 0;
                int pos = 0;
                while (i < text.length()) {
                    // A newline ends the line and is dropped. At index 0, pos is 1 and the line is
                    // empty; at index i, pos is i+1, the line is the first i characters, and the
                    // rest starts after the newline.
                    if (text.charAt(i) == '\n') {
                    	pos = (i == 0) ? (trymax + 1) : (trymax + 2);
                        break;
                    }
                    // trymax trails i by one, so when character i overflows, pos = trymax+1 is the
                    // number of characters that fit; an overflow at i=5 keeps characters 0..4.
                    width += font.charWidth(text.charAt(i));
                    if (width > aftersplit) {
                    	pos = trymax + 1;
                        break;
                    }
                    trymax = i++;
                }
                // No break point means the remainder fits and becomes the last line; an empty
                // message adds one empty line.
                if (pos == 0) {
                    vector.addElement(message);
                    break;
                }
                char lastChar = message.charAt(pos - 1);
                String seg = (lastChar == '\n') ? message.substring(0, pos - 1) : message.substring(0, pos);
                vector.addElement(seg);
                message = message.substring(pos, message.length());
            }
        } catch (Exception err) {
            // On an exception, the lines already added stay in vector.
            err.printStackTrace();
        }
    }
    
    public static int stringPixelWidth(String string) {
        return font.stringWidth(string);
    }
    
    public final void paint(Graphics g) {
        // Only copies the back buffer; all drawing happens off-screen.
        g.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Draws the menus and soft key icons onto the back buffer and shows it.
     */
    public final void renderFrame() {
        // Blocks the calling thread on a press-any-key screen, redrawn every 20 ms with the two
        // soft key icons, until a key is stored. The scene then resumes and repaints, and up to
        // three levels of the menu chain are drawn over it.
        if (GameCanvas.anyKeyPending) {
            this.keyFlags = 0;
            while(true){
	            backGraphics.setColor(0x000000);
	            backGraphics.fillRect(0, 0, screenWidth, screenHeight);
	            backGraphics.setColor(0xFFFFFF);
	            // The fixed message is centred horizontally by its pixel width and starts at
	            // mid-height.
	            backGraphics.drawString("\u8bf7\u6309\u4efb\u610f\u952e\u8fd4\u56de!", 
	                    (screenWidth - font.stringWidth("\u8bf7\u6309\u4efb\u610f\u952e\u8fd4\u56de!")) >> 1, 
	                    screenHeight >> 1, 
	                    Graphics.TOP | Graphics.LEFT);
	            if ((keyFlags) != 0) {
	                this.keyFlags = 0;
	                this.currentScene.resume();
	                this.currentScene.paint(backGraphics);
	                if(menuTop != null){
	                	menuTop.onDraw(backGraphics);
	                	if(menuTop.next != null){
	                		menuTop.next.onDraw(backGraphics);
	                		if(menuTop.next.next != null)
	                    		menuTop.next.next.onDraw(backGraphics);
	                	}
	                }
	                break;
	            }
	            this.backGraphics.setClip(0, 0, screenWidth, screenHeight);
	            this.backGraphics.drawImage(buttonIcons[0], 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
	            this.backGraphics.drawImage(buttonIcons[1], screenWidth - 1,screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
	            this.repaint();
	            this.serviceRepaints();
	            try {
	                sleep(20);
	            } catch (Exception err) {
	            }
            }
        }
        // The open menu is drawn over whatever the scene left in the back buffer. The clip is then
        // reset because drawTransformedImage can leave it narrowed.
        if(this.menuTop != null)
        	this.menuTop.paint(backGraphics);
        this.backGraphics.setClip(0, 0, screenWidth, screenHeight);
        //Left Key Draw
        if (this.leftKeyIcon != - 1) {
        	// Icon value 3 on the left draws icon 0 instead; any other value indexes buttonIcons
        	// directly.
        	if(leftKeyIcon == 3){
        		this.backGraphics.drawImage(buttonIcons[0], 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT); 
        	}else{
        		this.backGraphics.drawImage(buttonIcons[this.leftKeyIcon], 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        	}
        }
        
        //Right Key Draw
        if (this.rightKeyIcon != - 1) {
        	this.backGraphics.drawImage(buttonIcons[this.rightKeyIcon], screenWidth - 1,screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // serviceRepaints waits until paint has copied the buffer, so the next frame cannot
        // overwrite it during the copy.
        this.repaint();
        this.serviceRepaints();
    }
}
