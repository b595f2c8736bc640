/*
 * Loads sprite definitions from resource files into a static registry keyed by name, and draws
 * their animation frames one part at a time. loadSprite reads a /sprite/<name>.dat file once
 * through readSprites. That method builds image sheets and per-image part tables from .bin
 * resources, then a frame table, then named sprites whose frames point into that table. getSprite
 * hands out the registered instance or a copy that shares its arrays. paint, paintAlt, getBounds
 * and renderFrame each resolve a 6-byte part record through frameData to a 4-byte source rectangle
 * in one image. clearCache empties the registries so the next load reads the files again.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    
    /**
     * Keys are .dat names already read by loadSprite, each mapped to an empty string; a key being
     * present is what stops a second read.
     */
    public static Hashtable loadedNames = new Hashtable();
    /**
     * Maps sprite name to Sprite, filled by readSprites when no destination table is given.
     */
    public static Hashtable sprites = new Hashtable();
    private static Hashtable partCache = new Hashtable();
    public static Hashtable spriteCache = new Hashtable();
    private static Hashtable imageCache = new Hashtable();
    /**
     * One image sheet per image index; every sprite read from the same file holds the same array.
     */
    private Image[] images;
    /**
     * Per image index, four bytes per part: the first and second size bytes, then source x and y.
     */
    private byte[][] frameData;
    /**
     * frames[f][p] is a 6-byte part record; frames from one file can share the same inner arrays.
     */
    private byte[][][] frames;
    /**
     * Per frame, 1 when both bytes checked in the frame record were zero, otherwise 0.
     */
    private byte[] frameFlags;
    public byte frame;
    public byte frameCount;
    public boolean mirrored;

    /**
     * Used by getSprite for copies; the arrays are assigned by the caller.
     */
    Sprite() {
        images = null;
        mirrored = false;
    }

    /**
     * The name is not stored; only the per-frame arrays are sized here, and readSprites fills
     * them.
     */
    private Sprite(String name, byte frames) {
        images = null;
        mirrored = false;
        frameCount = frames;
        this.frames = new byte[frames][][];
        frameFlags = new byte[frames];
    }

    // ────────────────────────────────────────────────────────────────────────
    // Cache / loading
    // ────────────────────────────────────────────────────────────────────────

    public static Sprite getSprite(String name, boolean clone) {
        // Without a copy, callers share this instance, so frame and mirrored changes are seen by
        // every holder.
        Sprite s = (Sprite) sprites.get(name);
        if(!clone)
            return s;
        if(s == null)
            return null;
        // The copy shares all arrays but starts with its own frame 0 and mirrored false, so it can
        // animate on its own.
        Sprite copy = new Sprite();
        copy.images = s.images;
        copy.frameData = s.frameData;
        copy.frames = s.frames;
        copy.frameFlags = s.frameFlags;
        copy.frameCount = s.frameCount;
        return copy;
    }

    public static Sprite loadSprite(String name, Hashtable hashtable, boolean shared, byte variant) {
        try {
            // Once a file is marked loaded, only the registry is consulted, so a later call never
            // rereads the resource.
            if(loadedNames.containsKey(name))
                return getSprite(name, shared);
            // The path starts with a slash, so it is resolved from the resource root whatever
            // class is used to look it up.
            DataInputStream dis = new DataInputStream(
                loadedNames.getClass().getResourceAsStream("/sprite/" + name + ".dat")
            );
            // readSprites catches its own exceptions, so a file that fails partway is still marked
            // loaded here, and any sprites registered before the failure stay available.
            readSprites(dis, null, (byte) 0);
            dis.close();
            loadedNames.put(name, "");
            return getSprite(name, shared);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Nulls the arrays on every registered sprite before dropping the registry; copies made by
     * getSprite keep their own references.
     */
    public static void clearCache() {
        loadedNames.clear();
        partCache.clear();
        imageCache.clear();
        Enumeration e = sprites.elements();
        while(e.hasMoreElements()) {
            Sprite s = (Sprite) e.nextElement();
            s.frameData = null;
            s.frameFlags = null;
            s.images = null;
            s.frames = null;
        }
        sprites.clear();
        System.gc();
    }

    // ────────────────────────────────────────────────────────────────────────
    // Playback
    // ────────────────────────────────────────────────────────────────────────

    public final void setFrame(byte index) {
        frame = index;
    }

    /**
     * frame is a byte; with frameCount 4 the sequence runs 0,1,2,3,0.
     */
    public final void nextFrame() {
        frame++;
        if(frame == frameCount)
            frame = 0;
    }

    /**
     * The outer try also catches failures before the loop, such as a frame index out of range or
     * frames nulled by clearCache; paintAlt lets those propagate.
     */
    public final void paint(int x, int y, Graphics g) {
        try {
            byte[][] f = frames[frame];
            int partCount = f.length;
            try {
                for(int i = 0; i < partCount; i++) {
                    // f[i] layout: [imageIndex, offsetLo, offsetHi, offsetX, offsetY, transform]
                    byte imageIdx = f[i][0];
                    // Little-endian 16-bit offset into the image's part table, e.g. bytes 0x08 and
                    // 0x01 give 8 | 256 = 264.
                    int dataOffset = (f[i][1] & 0xFF) | ((f[i][2] & 0xFF) << 8);
                    byte[] pd = frameData[imageIdx];
                    int ptr = dataOffset;
                    int width = unsign(pd[ptr++]);
                    int height = unsign(pd[ptr++]);
                    int srcX = unsign(pd[ptr++]);
                    int srcY = unsign(pd[ptr]);
                    int screenX, screenY;
                    if(mirrored) {
                        // Mirroring reflects the part about x and uses the second size byte as its
                        // horizontal extent: x 100, offsetX 5, second byte 20 gives 100 - 5 - 20 =
                        // 75.
                        screenX = 0 - f[i][3] + x - height;
                        screenY = f[i][4] + y;
                    } else {
                        screenX = f[i][3] + x;
                        screenY = f[i][4] + y;
                    }
                    // The second size byte is passed before the first, together with the part's
                    // transform byte.
                    GameCanvas.drawTransformedImage(
                        images[imageIdx], srcX, srcY,
                        height, width,
                        f[i][5],
                        mirrored, screenX, screenY, g
                    );
                }
            } catch(Exception e2) {
                e2.printStackTrace();
            }
        } catch(Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Same drawing as paint, without the outer catch.
     */
    public final void paintAlt(int x, int y, Graphics g) {
        byte[][] f = frames[frame];
        int partCount = f.length;
        try {
            for(int i = 0; i < partCount; i++) {
                byte imageIdx = f[i][0];
                int dataOffset = (f[i][1] & 0xFF) | ((f[i][2] & 0xFF) << 8);
                byte[] pd = frameData[imageIdx];
                int ptr = dataOffset;
                int width = unsign(pd[ptr++]);
                int height = unsign(pd[ptr++]);
                int srcX = unsign(pd[ptr++]);
                int srcY = unsign(pd[ptr]);
                int screenX, screenY;
                if(mirrored) {
                    screenX = 0 - f[i][3] + x - height;
                    screenY = f[i][4] + y;
                } else {
                    screenX = f[i][3] + x;
                    screenY = f[i][4] + y;
                }
                GameCanvas.drawTransformedImage(
                    images[imageIdx], srcX, srcY,
                    height, width,
                    f[i][5],
                    mirrored, screenX, screenY, g
                );
            }
        } catch(Exception e2) {
            e2.printStackTrace();
        }
    }

    /** Returns [minX, maxX, minY, maxY] bounding box for a frame. */
    public final int[] getBounds(byte frameIdx) {
        int minX = 0, maxX = 0;
        byte minY = 0;
        int maxY = 0;
        int[] result = new int[4];

        byte[][] f = frames[frameIdx];
        int partCount = f.length;
        try {
            for(int i = 0; i < partCount; i++) {
                byte imageIdx = f[i][0];
                int dataOffset = (f[i][1] & 0xFF) | ((f[i][2] & 0xFF) << 8);
                byte[] pd = frameData[imageIdx];
                int ptr = dataOffset;
                int width = unsign(pd[ptr++]);
                int height = unsign(pd[ptr]);

                int left, top;
                if(mirrored) {
                    // Mirrored boxes use the same reflection as paint, relative to 0 instead of x.
                    left = 0 - f[i][3] - height;
                    top = f[i][4];
                } else {
                    left = f[i][3];
                    top = f[i][4];
                }

                // Swap dimensions for rotated transforms
                int objW = height, objH = width;
                // Only transform values -4 and -6 keep the first byte as height and the second as
                // width; every other transform uses them the other way round.
                if(f[i][5] == -4 || f[i][5] == -6) {
                    objH = height;
                    objW = width;
                }

                // The first part seeds the box, so the zero start values never widen it; the
                // comparisons below then leave it unchanged for that part.
                if(i == 0) {
                    minX = left;
                    maxX = left + objW;
                    // minY is held as a byte, so top values outside -128..127 wrap when stored.
                    minY = (byte) top;
                    maxY = top + objH;
                }
                if(left <= minX) minX = left;
                if(left + objW >= maxX) maxX = left + objW;
                if(top <= minY) minY = (byte) top;
                if(top + objH >= maxY) maxY = top + objH;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        result[0] = minX;
        result[1] = maxX;
        result[2] = minY;
        result[3] = maxY;
        return result;
    }

    /** Returns the transformed image of the current frame's last part. */
    public final Image renderFrame() {
        Image result = null;
        byte[][] f = frames[frame];
        int partCount = f.length;
        // Every part is transformed, but each result overwrites the last; if a later part throws,
        // the previous part's image is kept.
        for(int i = 0; i < partCount; i++) {
            byte imageIdx = f[i][0];
            int dataOffset = (f[i][1] & 0xFF) | ((f[i][2] & 0xFF) << 8);
            byte[] pd = frameData[imageIdx];
            int ptr = dataOffset;
            int width = unsign(pd[ptr++]);
            int height = unsign(pd[ptr++]);
            int srcX = unsign(pd[ptr++]);
            int srcY = unsign(pd[ptr]);
            try {
                result = GameCanvas.getTransformedImage(
                    images[imageIdx], srcX, srcY,
                    height, width,
                    f[i][5]
                );
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns the whole sheet used by the frame's first part, not the part's cut-out region; null
     * for a frame with no parts.
     */
    public final Image getFirstImage() {
        byte[][] f = frames[frame];
        if(f.length > 0) {
            byte imageIdx = f[0][0];
            return images[imageIdx];
        }
        return null;
    }

    // ────────────────────────────────────────────────────────────────────────
    // Helpers
    // ────────────────────────────────────────────────────────────────────────

    private static int unsign(int b) {
        // Maps a signed byte to 0..255, e.g. -56 becomes 200.
        return b >= 0 ? b : b + 256;
    }

    // ────────────────────────────────────────────────────────────────────────
    // Sprite file reader
    // ────────────────────────────────────────────────────────────────────────

    private static void readSprites(DataInputStream in, Hashtable dest, byte spriteVariant) {
        try {
            // Read image table
            int imageCount = in.readByte();
            Image[] images = new Image[imageCount];
            byte[][] imageData = new byte[imageCount][];

            for(int i = 0; i < imageCount; i++) {
                byte imgIdx = in.readByte();
                String imgName = in.readUTF();

                // Remap certain image refs based on spriteVariant
                if(imgName.equals("2_6") && spriteVariant >= 100 && spriteVariant <= 107)
                    imgName = "" + spriteVariant;
                if(imgName.equals("3_1") && spriteVariant >= 108 && spriteVariant <= 115)
                    imgName = "" + spriteVariant;
                if(imgName.equals("4_8") && spriteVariant >= 116 && spriteVariant <= 123)
                    imgName = "" + spriteVariant;

                DataInputStream imgData = new DataInputStream(
                    in.getClass().getResourceAsStream("/sprite/" + imgName + ".bin")
                );
                // Each .bin holds the part table first; the bytes left after it are decoded as the
                // sheet image.
                imageData[imgIdx] = readImageData(imgData);
                byte[] pngBuf = new byte[imgData.available()];
                imgData.read(pngBuf);
                imgData.close();
                images[imgIdx] = Image.createImage(pngBuf, 0, pngBuf.length);
            }

            // Read frame table
            int frameCount = unsign(in.readByte());
            byte[][][] frameTable = new byte[frameCount][][];
            byte[] flagTable = new byte[frameCount];

            for(int i = 0; i < frameCount; i++) {
                int frameIdx = unsign(in.readByte());
                in.readByte(); // skip
                byte b1 = in.readByte();
                in.readByte(); // skip
                byte b2 = in.readByte();

                if(b1 == 0 && b2 == 0)
                    flagTable[frameIdx] = (byte) 1;
                else
                    flagTable[frameIdx] = (byte) 0;

                int partCount = unsign(in.readByte());
                frameTable[frameIdx] = new byte[partCount][6];
                for(int p = 0; p < partCount; p++) {
                    frameTable[frameIdx][p][0] = in.readByte(); // imageIndex
                    // Part index times four, the same offset readImageData gives that part; index
                    // 5 gives 20, stored as low byte 20 and high byte 0.
                    short packed = (short) ((in.readByte() << 2));
                    frameTable[frameIdx][p][1] = (byte) packed;
                    frameTable[frameIdx][p][2] = (byte) (packed >> 8);
                    frameTable[frameIdx][p][3] = in.readByte(); // offsetX
                    frameTable[frameIdx][p][4] = in.readByte(); // offsetY
                    frameTable[frameIdx][p][5] = in.readByte(); // transform
                }
            }

            // Read sprite definitions
            byte spriteCount = in.readByte();
            for(int s = 0; s < spriteCount; s++) {
                String name = in.readUTF();
                byte frameNum = in.readByte();
                // A negative frame count makes the array allocation throw, which ends reading
                // through the outer catch.
                Sprite sprite = new Sprite(name, frameNum);
                for(int f = 0; f < frameNum; f++) {
                    int fi = unsign(in.readByte());
                    // Sprites that list the same frame index share that frame's array.
                    sprite.frames[f] = frameTable[fi];
                    sprite.frameFlags[f] = flagTable[fi];
                }
                sprite.images = images;
                sprite.frameData = imageData;
                if(dest == null)
                    sprites.put(name, sprite);
                else
                    dest.put(name, sprite);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads the part table: per part one skipped byte followed by four data bytes. */
    private static byte[] readImageData(DataInputStream dis) throws IOException {
        byte count = dis.readByte();
        byte[] data = new byte[count << 2]; // 4 bytes per part
        for(int c = 0; c < count; c++) {
            int base = c << 2;
            dis.readByte(); // skipped
            for(int k = base; k < base + 4; k++)
                data[k] = dis.readByte();
        }
        return data;
    }
    
}
