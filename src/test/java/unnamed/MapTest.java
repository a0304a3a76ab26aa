package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.game.Keys;

@RunWith(Emulator.class)
public class MapTest extends InGame {

    /** Holds a direction key for one step (a turn if the hero faces elsewhere), then lets it go. */
    private void step(int key) {
        Play.ticks(game, key, 4);
        Play.ticks(game, 0, 2);
    }

    /** Puts the hero at a cell, facing a direction (0 right, 1 left, 2 down, 3 up). */
    private void stand(int col, int row, int dir) {
        BaseItem.moveTo(hero, col, row);
        hero.updateFrame();
        hero.setDirection(dir);
    }

    private void talk(int[] answers) throws Exception {
        Play.answering(answers, new Runnable() {
            public void run() {
                game.handleKey(16);
            }
        });
    }

    @Test
    public void walkingMovesATileStopsAtWallsAndTheCameraFollows() {
        int cameraY = game.cameraY;
        step(4);
        assertEquals("a held key turns him and walks on", 15, hero.tileX);
        step(1);
        assertEquals(14, hero.tileY);
        for (int i = 0; i < 14; i++) {
            step(1);
        }
        assertEquals("the wall on row 0 stops him", 1, hero.tileY);
        assertTrue(game.cameraY < cameraY);
        int onScreen = hero.sprite.y - game.cameraY;
        assertTrue(onScreen >= 0 && onScreen < game.height);
    }

    @Test
    public void talkingToTheElderShowsTheDialogSetsTheFlagAndLeavesAMessage() throws Exception {
        stand(14, 13, 3);
        talk(new int[] {Keys.FIRE});
        byte[] vars = (byte[]) Play.get(GameCanvas.class, game, "tileData");
        assertEquals(1, vars[0]);
        assertTrue("the message overlay is on", ((Boolean) Play.get(GameCanvas.class, game, "dirty")).booleanValue());
        assertSame(BaseItem.findById(20), hero.interactTarget);

        // the dialog's last step, endDialog, lies after the guard that ended the dialog
        Play.upToTheGuard(new Runnable() {
            public void run() {
                game.endDialog();
            }
        });
        int money = game.battleState;
        short potions = game.counters[2];
        talk(new int[] {Keys.DOWN, Keys.FIRE});
        assertEquals("the second answer of the choice", 2, vars[1]);
        assertEquals(2, vars[0]);
        assertEquals(money + 100, game.battleState);
        assertEquals(potions + 2, game.counters[2]);
    }

    @Test
    public void ashouJoinsThePartyWithHerItems() throws Exception {
        stand(12, 15, 3);
        talk(new int[] {Keys.FIRE});
        assertEquals(2, game.memberCount);
        assertEquals("阿秀", game.members[1].name);
        assertNull("she has left the map", BaseItem.findById(1));
        assertEquals(3, game.counters[2]);
        assertEquals(1, game.counters[9]);
    }

    @Test
    public void theChildTurnsWalksAwayAndComesBack() throws Exception {
        BaseItem child = BaseItem.findById(23);
        stand(8, 15, 3);
        talk(new int[] {Keys.FIRE});
        assertEquals(8, child.tileX);
        assertEquals(14, child.tileY);
        assertNotNull("an emote over his head", Play.get(BaseItem.class, child, "bubble"));

        // his script's steps, one by one
        GameCanvas.setRoleDirection((byte) 23, (byte) 1);
        assertEquals(1, child.dir);
        game.moveRole((byte) 23, false, (byte) 0, (byte) 2, (byte) 4);
        assertEquals(10, child.tileX);
        assertEquals(0, child.dir);
        game.walkRole((byte) 23, false, (byte) 8, (byte) 14, (byte) 4);
        assertEquals(8, child.tileX);
        assertEquals(1, child.dir);
    }

    @Test
    public void aChestInFrontGivesItsItemsOnce() throws Exception {
        stand(5, 6, 3);
        talk(new int[] {Keys.FIRE});
        assertEquals(3, game.counters[2]);
        TileMap map = (TileMap) Play.get(GameCanvas.class, game, "map");
        assertEquals("the chest is open", map.lastTile, map.layers[0][5][5]);
        talk(new int[] {Keys.FIRE});
        assertEquals(3, game.counters[2]);

        stand(7, 6, 3);
        talk(new int[] {Keys.FIRE});
        assertEquals("money", 50, game.battleState);
    }

    @Test
    public void theJumperLeadsToTheField() throws Exception {
        stand(17, 15, 0);
        step(8);
        assertEquals(14, ((Byte) Play.get(GameCanvas.class, game, "level")).byteValue());
        assertSame(hero, BaseItem.findById(0));
        assertEquals(2, hero.tileX);
        assertEquals(8, hero.tileY);
        assertEquals("野外", ((TileMap) Play.get(GameCanvas.class, game, "map")).label);
    }
}
