/*
 * Holds at most one MIDI player in a static field: play closes any current one before building,
 * realizing and starting the next, pause and resume stop and restart it in place, and stop or
 * release close it and clear the field. Every step only prints its exceptions, so a missing
 * resource or an audio failure leaves the game running silently.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// 内容: 背景音乐 (the MIDI music player)
public final class GameCleanup {
    private static Player player;

    // loopCount -1 plays for ever
    static void play(String resource, int loopCount) {
        stop();
        try {
            player = Manager.createPlayer("".getClass().getResourceAsStream(resource), "audio/midi");
            player.realize();
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            player = null;
        }
    }

    static void pause() {
        if (player != null) {
            try {
                // Player.stop leaves the player prefetched rather than closed, so resume's start
                // carries on with the same object.
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static void resume() {
        if (player != null) {
            try {
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void release() {
        stop();
    }
}
