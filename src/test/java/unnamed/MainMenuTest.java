package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.game.Keys;
import app.game.Screen2;

@RunWith(Emulator.class)
public class MainMenuTest {
    private Screen2 screen;

    /** Starts the game behind the check and waits for the main menu's "press a key". */
    private GameMIDlet launch() throws Exception {
        GameMIDlet midlet = Play.launched();
        screen = Play.display(midlet);
        Play.waitFor("the main menu", new Play.Condition() {
            public boolean holds() {
                return screen.getScreen() instanceof MenuScreen;
            }
        });
        Keys.tap(screen, Keys.FIRE);
        Keys.pause(200);
        return midlet;
    }

    /** Moves the menu's selection to the entry of an action (entries are actions 0-6 in order) and chooses it. */
    private void choose(int action) throws Exception {
        int selected = ((Integer) Play.get(MenuScreen.class, null, "selectedIndex")).intValue();
        int[] keys = new int[(action - selected + 7) % 7 + 1];
        for (int i = 0; i < keys.length - 1; i++) {
            keys[i] = Keys.DOWN;
        }
        keys[keys.length - 1] = Keys.FIRE;
        Keys.press(screen, keys).join();
        Keys.pause(200);
    }

    @Test
    public void settingsAreKeptInTheRecordStore() throws Exception {
        launch();
        boolean sound = GameCanvas.isFlag1Set();
        choose(2);
        Keys.press(screen, new int[] {Keys.FIRE}).join();
        Keys.pause(200);
        choose(2);
        Keys.press(screen, new int[] {Keys.DOWN, Keys.FIRE}).join();
        Keys.pause(200);
        assertEquals(!sound, GameCanvas.isFlag1Set());
        assertTrue(GameCanvas.isStateEight());

        GameCanvas.bytesBuffer[0] ^= 1;
        GameCanvas.bytesBuffer[4] = 6;
        Play.behindTheCheck();
        assertEquals("sound after a restart", !sound, GameCanvas.isFlag1Set());
        assertTrue("speed after a restart", GameCanvas.isStateEight());
    }

    @Test
    public void newGameOpensTheVillageWhereAHeldKeyActsOnce() throws Exception {
        launch();
        choose(1);
        Keys.tap(screen, Keys.FIRE);
        Play.waitFor("the game, shown with its soft keys", new Play.Condition() {
            public boolean holds() throws Exception {
                return screen.getScreen() instanceof GameCanvas && BaseItem.registry != null && BaseItem.findById(20) != null
                        && ((Byte) Play.get(Screen2.class, screen, "rightSoftKey")).byteValue() == 5;
            }
        });
        BaseItem hero = BaseItem.findById(0);
        assertEquals(16, hero.tileX);
        assertEquals(15, hero.tileY);
        assertEquals("村长", BaseItem.findById(20).name);

        // the right soft key, held for several ticks on a window, closes it and is not passed on to the map
        GameCanvas game = (GameCanvas) screen.getScreen();
        game.queueItem((byte) 2);
        game.openShop(); // as the merchant's script opens it, behind the guard of his talk's end
        Keys.hold(screen, Keys.RIGHT_SOFT, 300);
        Keys.pause(300);
        assertNull("the shop has closed", Play.get(GameCanvas.class, game, "shopScreen"));
        assertNull("and the map's shop list has not opened", Play.get(Screen2.class, screen, "bottom"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        final GameMIDlet midlet = launch();
        assertFalse(Play.ended(midlet));
        choose(4);
        Keys.tap(screen, Keys.FIRE);
        Play.waitFor("the end", new Play.Condition() {
            public boolean holds() throws Exception {
                return Play.ended(midlet);
            }
        });
    }
}
