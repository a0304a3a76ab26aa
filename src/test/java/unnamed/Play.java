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
        return midlet(1);
    }

    /** Then the MIDlet's launch of the game (its display's thread shows the logos, then the main menu). */
    static GameMIDlet launched() throws Exception {
        set(GameCanvas.class, null, "stage", new Integer(1));
        return midlet(2);
    }

    /**
     * A GameMIDlet made on a thread of its own, as the emulator starts one, so that it and its threads have a MIDlet
     * context of their own: just made (0), prepared (1) or prepared and launched (2).
     */
    static GameMIDlet midlet(final int steps) throws Exception {
        final GameMIDlet[] midlet = new GameMIDlet[1];
        Thread maker = new Thread() {
            public void run() {
                midlet[0] = new GameMIDlet();
                if (steps > 0) {
                    midlet[0].prepareGame();
                }
                if (steps > 1) {
                    midlet[0].launchGame();
                }
            }
        };
        maker.start();
        maker.join();
        return midlet[0];
    }

    /** Whether the MIDlet has told the phone that it has ended (MIDlet.notifyDestroyed). */
    static boolean ended(GameMIDlet midlet) throws Exception {
        return ((Boolean) get(javax.microedition.midlet.MIDlet.class, midlet, "destroyed")).booleanValue();
    }

    static Screen2 display(GameMIDlet midlet) throws Exception {
        return (Screen2) get(GameMIDlet.class, midlet, "screen2");
    }

    /**
     * A game on map 13 as Screen2 switches to it (new game, or the save slot in keyState), without the display's
     * thread: the test calls handleKey as that thread would. The people stand still, so that a test finds them.
     */
    static GameCanvas game(byte slot) throws Exception {
        Screen2 screen = display(behindTheCheck());
        GameCanvas.keyState = slot;
        GameCanvas game = new GameCanvas();
        set(Screen2.class, screen, "screen", game);
        game.busy2 = true; // as during a scripted scene: the people do not wander off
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
    static void answering(final int[] keys, Runnable step) {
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
            try {
                player.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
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

    /** The party menu's action with that menu id, as runSelectMenu calls it once its guard has passed. */
    static void menu(GameCanvas game, int id) {
        call(game, "handleMenuAction", new Class[] {byte.class}, new Object[] {new Byte((byte) id)});
    }

    /** Calls a private method of the game, throwing what it throws. */
    static Object call(Object owner, String name, Class<?>[] types, Object[] args) {
        try {
            java.lang.reflect.Method method = owner.getClass().getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(owner, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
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
