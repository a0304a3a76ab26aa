package unnamed;

import java.lang.reflect.Field;

import app.game.Keys;
import app.game.Screen2;

/** Starts the game behind the copy-protection check and plays it as the phone does. */
final class Play {
    private Play() {
    }

    /** The state the splash's own timed loop leaves (stage passed), then the MIDlet's preparation of the game. */
    static GameMIDlet behindTheCheck() throws Exception {
        set(GameCanvas.class, null, "stage", new Integer(1));
        GameMIDlet midlet = new GameMIDlet();
        midlet.prepareGame();
        return midlet;
    }

    static Screen2 display(GameMIDlet midlet) throws Exception {
        return (Screen2) get(GameMIDlet.class, midlet, "screen2");
    }

    /**
     * A game on map 13 as Screen2 switches to it (new game, or the save slot in keyState), without the display's
     * thread: the test calls handleKey as that thread would.
     */
    static GameCanvas game(byte slot) throws Exception {
        Screen2 screen = display(behindTheCheck());
        GameCanvas.keyState = slot;
        GameCanvas game = new GameCanvas();
        set(Screen2.class, screen, "screen", game);
        game.attachPainter(screen);
        return game;
    }

    /** Ticks of the game loop with a key held (0 for none). */
    static void ticks(GameCanvas game, int key, int count) {
        for (int i = 0; i < count; i++) {
            game.handleKey(key);
        }
    }

    /** Runs a step that waits for the player while the player taps the keys, then the last one again until it is done. */
    static void answering(final int[] keys, Runnable step) throws Exception {
        final boolean[] done = new boolean[1];
        Thread player = new Thread() {
            public void run() {
                for (int i = 0; !done[0]; i = Math.min(i + 1, keys.length - 1)) {
                    Keys.pause(200);
                    if (!done[0]) {
                        Keys.tap(GameCanvas.screen2, keys[i]);
                    }
                }
            }
        };
        player.start();
        try {
            step.run();
        } finally {
            done[0] = true;
            player.join();
            GameCanvas.screen2.clearScreen();
        }
    }

    /** Runs a step that stops at a copy-protection guard: the guard refuses, as it must without the key. */
    static void upToTheGuard(Runnable step) {
        try {
            step.run();
        } catch (NullPointerException refused) {
            for (StackTraceElement frame : refused.getStackTrace()) {
                if (frame.getMethodName().equals("hashString")) {
                    return;
                }
            }
            throw refused;
        }
        throw new AssertionError("the step passed a guard");
    }

    static Object get(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    static void waitFor(String what, Condition condition) throws Exception {
        for (int i = 0; i < 200 && !condition.holds(); i++) {
            Keys.pause(50);
        }
        if (!condition.holds()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }
}
