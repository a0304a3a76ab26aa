package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The music player: plays /music/<track>.mid; missing sound never stops the game.
final class Music
{
    private static Player player;

    static void start(byte track, byte loops) {
        close(0);
        try {
            player = Manager.createPlayer("".getClass().getResourceAsStream("/music/" + track + ".mid"), "audio/midi");
            if (loops != 0) {
                player.setLoopCount(loops);
            }
            player.start();
        }
        catch (Throwable ex) {
            close(0);
        }
    }

    static void close(int state) {
        try {
            if (player != null) {
                player.close();
            }
        }
        catch (Throwable ex) {
        }
        player = null;
    }

    static void start() {
        try {
            if (player != null) {
                player.start();
            }
        }
        catch (Throwable ex) {
        }
    }

    static void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        }
        catch (Throwable ex) {
        }
    }
}
