package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The map script: reads /map/s&lt;N&gt;.dat and runs its events through GameScreen's script methods.
 *
 * File (DataInputStream):
 *   short  number of events
 *   per event:
 *     short  size of the event in bytes (what follows, up to the next event)
 *     byte   number of conditions, then that many commands
 *     byte   number of actions, then that many commands
 *   command: byte opcode, then the method's arguments in order and type
 *     (b byte, s short, i int, l long, z boolean, S UTF string).
 *
 * While the step is 2 (a tick of play) the first event whose conditions all hold runs its actions.
 * A line the player leaves with the right soft key (GameScreen.menuRequested, the in-game menu) is run
 * again when play goes on; after a CG (GameScreen.showingSplash) the event goes on with its next action.
 * changeMap and exitToTitle end the running script. Events guard themselves with flags.
 *
 * op  conditions                      op  actions
 *  0  flagEquals(b index, b value)     12  showText(S text)
 *  1  flagLess(b index, b value)       13  showNpcDialog(i id, S text, b expression)
 *  2  flagGreater(b index, b value)    14  finishDialog()
 *  3  valueAtLeast(b index, b value)   15  showChoice(b flag, b base, S title, S answers#..)
 *  4  spendValue(b index, b amount)    16  addActor(S name, i id, b direction, b moveMode)
 *  5  skillCountAtLeast(b count)       17  removeNpc(b id)
 *  6  hasSkill(b skill)                18  setNpcName(b id, S name)
 *  7  npcStatusIs(b id, b status)      19  setNpcPosition(b id, b x, b y)
 *  8  isActorMissing(b id)             20  setNpcAction(b id, b action)
 *  9  askYesNo(S message)              21  setEmote(b id, b emote)
 * 10  unlockStory()                    22  setFlag(b index, b value)
 * 11  setFlagChecked(b index, b value) 23  adjustValue(b index, b delta)
 *                                      24  addGold(i amount)
 *                                      25  setSkillLevel(s cost, b flag, b value)
 *                                      26  randomValue(b flag, b max)
 *                                      27  addExtraItem(b item)
 *                                      28  setPlaceName(S place)
 *                                      29  setMode(z active)
 *                                      30  refreshAndSleep(l millis)
 *                                      31  showSplash(s cg, S text)
 *                                      32  showNotice(S text)
 *                                      33  openSaveMenu()
 *                                      34  changeMap(b map, i x, i y, b direction)
 *                                      35  exitToTitle()
 */
public final class LoadProgress {
    /**
     * These are one-element arrays so a loading screen can read progress through the shared
     * reference. loaded is -1 after a read failure.
     */
    public static int[] loaded = {0};
    public static int[] total = {0};

    private static GameScreen game;
    private static byte[][] events;
    private static byte[] event;  // the event running, null when none
    private static int next;      // offset of its next action
    private static int left;      // actions left to run

    /**
     * Replaces any script that is loaded. events stays null until every event has been read, so a
     * short or missing file leaves no script to run.
     */
    public static void load(String path, GameScreen g) {
        reset();
        game = g;
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path));
            // A negative count makes the array allocation throw, and the catch handles it like any
            // other read error.
            total[0] = in.readShort();
            byte[][] read = new byte[total[0]][];
            for (; loaded[0] < total[0]; loaded[0]++) {
                read[loaded[0]] = new byte[in.readShort()];
                in.readFully(read[loaded[0]]);
            }
            in.close();
            // Published only after the whole file is read, so setStep never sees a partial script.
            events = read;
        } catch (Exception e) {
            e.printStackTrace();
            loaded[0] = -1;
        }
    }

    /**
     * Dropping event means an interrupted line is not resumed on another map. next and left are
     * only read while event is set.
     */
    public static void reset() {
        game = null;
        events = null;
        event = null;
        loaded[0] = 0;
        total[0] = 0;
    }

    /** 0: loaded, or play came back from a CG (nothing runs); 2: a tick of play. */
    public static void setStep(byte step) {
        // Taken once. An action that loads or clears the script replaces events, and comparing
        // against this copy stops the loop.
        byte[][] script = events;
        if (step != 2 || script == null) {
            return;
        }
        try {
            // The search is skipped while an event is in progress. A line stopped by the menu or a
            // CG then continues rather than starting a fresh match.
            for (int e = 0; event == null && e < script.length; e++) {
                DataInputStream in = open(script[e], 0);
                boolean holds = true;
                // Stops at the first false condition. Conditions with effects, such as spendValue,
                // askYesNo and setFlagChecked, run only if every earlier one held.
                for (int n = in.readByte(); holds && n > 0; n--) {
                    holds = run(in);
                }
                if (holds) {
                    left = in.readByte();
                    // The first action's offset is the number of bytes already read. For example,
                    // a 40-byte event with 30 bytes unread gives next = 10.
                    next = script[e].length - in.available();
                    event = script[e];
                }
            }
            while (event != null && left > 0) {
                DataInputStream in = open(event, next);
                run(in);
                // Returns before advancing. If the script was replaced, load or reset has already
                // dropped event. On a menu request, next still points at this action, so it runs
                // again.
                if (events != script || GameScreen.menuRequested) {
                    return;
                }
                next = event.length - in.available();
                left--;
                // next was advanced first, so after the CG the following action runs, not this
                // one.
                if (GameScreen.showingSplash) {
                    return;
                }
            }
        } catch (Exception e) {
            // An unknown opcode or a truncated event abandons that event.
            e.printStackTrace();
        }
        // Reached when the actions are done, no event matched, or the event failed. The next tick
        // searches again from the first event, and only flags keep an event from running again.
        event = null;
    }

    private static DataInputStream open(byte[] data, int offset) {
        // Reads from offset to the end of the array without copying it.
        return new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
    }

    /**
     * Runs one command. Java evaluates arguments left to right, so each read happens in file
     * order. Conditions return their result; actions always return true.
     */
    private static boolean run(DataInputStream in) throws IOException {
        GameScreen g = game;
        byte op = in.readByte();
        switch (op) {
            case 0: return g.flagEquals(in.readByte(), in.readByte());
            case 1: return g.flagLess(in.readByte(), in.readByte());
            case 2: return g.flagGreater(in.readByte(), in.readByte());
            case 3: return g.valueAtLeast(in.readByte(), in.readByte());
            case 4: return g.spendValue(in.readByte(), in.readByte());
            case 5: return g.skillCountAtLeast(in.readByte());
            case 6: return g.hasSkill(in.readByte());
            case 7: return GameScreen.npcStatusIs(in.readByte(), in.readByte());
            case 8: return g.isActorMissing(in.readByte());
            case 9: return g.askYesNo(in.readUTF());
            case 10: return g.unlockStory();
            case 11: return g.setFlagChecked(in.readByte(), in.readByte());
            case 12: g.showText(in.readUTF()); break;
            case 13: g.showNpcDialog(in.readInt(), in.readUTF(), in.readByte()); break;
            case 14: g.finishDialog(); break;
            case 15: g.showChoice(in.readByte(), in.readByte(), in.readUTF(), in.readUTF()); break;
            case 16: GameScreen.addActor(in.readUTF(), in.readInt(), in.readByte(), in.readByte()); break;
            case 17: GameScreen.removeNpc(in.readByte()); break;
            case 18: GameScreen.setNpcName(in.readByte(), in.readUTF()); break;
            case 19: GameScreen.setNpcPosition(in.readByte(), in.readByte(), in.readByte()); break;
            case 20: GameScreen.setNpcAction(in.readByte(), in.readByte()); break;
            case 21: GameScreen.setEmote(in.readByte(), in.readByte()); break;
            case 22: g.setFlag(in.readByte(), in.readByte()); break;
            case 23: g.adjustValue(in.readByte(), in.readByte()); break;
            case 24: g.addGold(in.readInt()); break;
            case 25: g.setSkillLevel(in.readShort(), in.readByte(), in.readByte()); break;
            case 26: g.randomValue(in.readByte(), in.readByte()); break;
            case 27: g.addExtraItem(in.readByte()); break;
            case 28: g.setPlaceName(in.readUTF()); break;
            case 29: g.setMode(in.readBoolean()); break;
            case 30: g.refreshAndSleep(in.readLong()); break;
            case 31: g.showSplash(in.readShort(), in.readUTF()); break;
            case 32: g.showNotice(in.readUTF()); break;
            case 33: g.openSaveMenu(); break;
            case 34: g.changeMap(in.readByte(), in.readInt(), in.readInt(), in.readByte()); break;
            // reset clears game and events, so setStep sees the script gone and returns.
            case 35: g.exitToTitle(); reset(); break;
            // After an unknown opcode the argument layout is unknown, so the rest of the event
            // cannot be read.
            default: throw new IOException("map script: opcode " + op);
        }
        return true;
    }
}
