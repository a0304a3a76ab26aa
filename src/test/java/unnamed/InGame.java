package unnamed;

import org.junit.Before;

/** A test that begins in a new game on map 13, behind the check (see Play.game). */
public abstract class InGame {
    protected GameCanvas game;
    protected BaseItem hero;

    @Before
    public void newGame() throws Exception {
        game = Play.game((byte) -1);
        hero = game.members[0];
    }
}
