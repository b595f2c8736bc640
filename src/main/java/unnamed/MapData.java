package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 内容: 场景人物 (a character of the scene) and, in its statics, the registry of them and the profiles
public final class MapData {
    // profiles: index 0 the hero, 1..4 the four girls
    static String[] names = { "吴英雄", "林小雨", "苏晓晴", "陈静", "王萌萌" };
    /**
     * These arrays are parallel to names: index i of each belongs to the same person.
     */
    static int[] ages = { 19, 18, 19, 20, 18 };
    static int[] heights = { 178, 162, 165, 168, 158 };
    static int[] weights = { 65, 46, 48, 50, 44 };
    static String[] bloodTypes = { "O", "A", "B", "AB", "O" };
    static String[] zodiacs = { "狮子座", "双鱼座", "天秤座", "处女座", "白羊座" };
    static String[] loves = { "篮球", "读书", "跳舞", "画画", "唱歌" };

    // touch zones of a portrait (80x120): 10-pixel cells, 0 none, 1..5 an answer of the touch choice
    private static byte[][] grid = {
            { 0, 0, 2, 2, 2, 2, 0, 0 }, { 0, 0, 2, 2, 2, 2, 0, 0 }, { 0, 0, 1, 1, 1, 1, 0, 0 },
            { 0, 0, 1, 1, 1, 1, 0, 0 }, { 0, 5, 3, 3, 3, 3, 5, 0 }, { 5, 5, 3, 3, 3, 3, 5, 5 },
            { 5, 0, 3, 3, 3, 3, 0, 5 }, { 5, 0, 3, 3, 3, 3, 0, 5 }, { 0, 0, 4, 4, 4, 4, 0, 0 },
            { 0, 0, 4, 4, 4, 4, 0, 0 }, { 0, 0, 4, 0, 0, 4, 0, 0 }, { 0, 0, 4, 0, 0, 4, 0, 0 } };

    /**
     * Characters of the current map, at most one per id, because addNpc replaces.
     */
    static Vector maps = new Vector();
    static boolean ticking;

    byte id;
    String name;
    byte status;
    int posX;
    int posY;
    byte direction;
    int portraitId;
    int portraitCount;
    String dialog;
    byte moveMode;
    boolean visible = true;
    Sprite[] cache;
    private Sprite bubble;

    MapData(byte id, String name, byte direction) {
        this.id = id;
        this.name = name;
        this.direction = direction;
        // Only ids 1 to 4 get a portrait, with two expressions. Others keep portraitCount 0.
        if (id >= 1 && id <= 4) {
            portraitId = id;
            portraitCount = 2;
        }
    }

    // a new map: its characters take their frames again
    static void setMap(SplashLoader loader) {
        ticking = true;
    }

    static void addNpc(MapData c) {
        // An earlier character with the same id is removed, so find returns the newest one.
        removeNpc(c.id);
        maps.addElement(c);
    }

    static MapData find(int id) {
        for (int i = 0; i < maps.size(); i++) {
            MapData c = (MapData) maps.elementAt(i);
            if (c.id == id)
                return c;
        }
        return null;
    }

    static void removeNpc(byte id) {
        MapData c = find(id);
        if (c != null)
            maps.removeElement(c);
    }

    static void place(MapData c, int x, int y) {
        c.posX = x;
        c.posY = y;
    }

    static void clearAll() {
        maps.removeAllElements();
    }

    // each frame of a dialogue: the emote bubbles play on
    static void updateAll() {
        // Bubbles advance only after setMap has run.
        if (!ticking)
            return;
        for (int i = 0; i < maps.size(); i++) {
            MapData c = (MapData) maps.elementAt(i);
            if (c.bubble != null)
                c.bubble.nextFrame();
        }
    }

    // the emote bubble of the character shown as portrait kind, at the top of that portrait painted at x, y
    static void paintBubble(int kind, Sprite portrait, int x, int y, Graphics g) {
        for (int i = 0; i < maps.size(); i++) {
            MapData c = (MapData) maps.elementAt(i);
            // The bubble is drawn at y plus an offset taken from the bounds of the portrait's
            // current frame.
            if (c.portraitId == kind && c.bubble != null)
                c.bubble.paintAlt(x, y + portrait.getBounds(portrait.frame)[2], g);
        }
    }

    /**
     * Every kind shares this grid. It is indexed as grid[y / 10][x / 10] within the 80x120
     * portrait: 12 rows of 8 cells. For example, the point (35, 45) reads row 4, column 3, which
     * is answer 3.
     */
    static byte[][] getGrid(int kind) {
        return grid;
    }

    final void setDirection(byte direction) {
        this.direction = direction;
    }

    final void setAction(byte action) {
        status = action;
    }

    final void setBubble(Sprite sprite) {
        bubble = sprite;
    }

    // the portrait for expression n, kept as a copy that outlives Sprite.clearCache
    final Sprite getPortrait(int n) {
        // The cache is sized on first use, so n must be below portraitCount (2 for ids 1 to 4).
        if (cache == null)
            cache = new Sprite[portraitCount];
        // The sheet is loaded at most once per expression; later calls return the kept copy.
        if (cache[n] == null) {
            Sprite.loadSprite("renwu" + portraitId, null, false, (byte) 0);
            cache[n] = Sprite.getSprite("renwu" + portraitId + "_" + n, true);
        }
        return cache[n];
    }
}
