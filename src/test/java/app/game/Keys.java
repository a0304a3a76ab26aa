package app.game;

import javax.microedition.lcdui.Canvas;

/** Presses the phone's keys on the game's display, as the device does. */
public final class Keys {
    public static final int RIGHT_SOFT = -7;
    public static final int DOWN = -2;
    public static final int FIRE = -5;

    /** A press and release of a key (the soft key by code, the others by game action). */
    public static void tap(Screen2 screen, int key) {
        hold(screen, key, 0);
    }

    /** A press of a key that is held down for a time, then released. */
    public static void hold(Screen2 screen, int key, long millis) {
        int code = key == DOWN ? screen.getKeyCode(Canvas.DOWN) : key == FIRE ? screen.getKeyCode(Canvas.FIRE) : key;
        screen.keyPressed(code);
        pause(millis);
        screen.keyReleased(code);
    }

    /** Taps the keys one after another from another thread, as a player answers a dialog, while the caller goes on. */
    public static Thread press(final Screen2 screen, final int[] keys) {
        Thread player = new Thread() {
            public void run() {
                for (int i = 0; i < keys.length; i++) {
                    pause(150);
                    tap(screen, keys[i]);
                }
            }
        };
        player.start();
        return player;
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
