package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.game.Screen2;

@RunWith(Emulator.class)
public class StartTest {
    @Test
    public void theSplashRefusesAndTheMidletEnds() throws Exception {
        GameMIDlet midlet = Play.midlet(0);
        assertFalse(Play.ended(midlet));
        try {
            // Ending may surface as a RuntimeException from startApp; only the ended state is
            // asserted afterwards.
            midlet.startApp();
        } catch (RuntimeException ended) {
            // the splash has ended the MIDlet before it could show itself
        }
        assertTrue(Play.ended(midlet));
    }

    @Test
    public void behindTheCheckTheLogosLeadToTheMainMenu() throws Exception {
        long start = System.currentTimeMillis();
        GameMIDlet midlet = Play.launched();
        final Screen2 screen = Play.display(midlet);
        // Waiting for the logos first proves the splash was shown before the menu.
        Play.waitFor("the logos", new Play.Condition() {
            public boolean holds() {
                return screen.getScreen() instanceof SplashScreen;
            }
        });
        Play.waitFor("the main menu", new Play.Condition() {
            public boolean holds() {
                return screen.getScreen() instanceof MenuScreen;
            }
        });
        assertTrue("two logos of a second each", System.currentTimeMillis() - start >= 2000);
    }
}
