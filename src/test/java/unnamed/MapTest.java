package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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

    /** endDialog has run up to its guard: the person is turned back and the hero has no talk target left. */
    private void assertTalkEnded(BaseItem person) {
        assertEquals("turned back", 2, person.kind);
        assertNull(hero.interactTarget);
    }

    /** The texts the game draws from now on; its drawing goes on into the screen as before. */
    private StringBuffer drawnTexts() throws Exception {
        final Graphics screen = (Graphics) Play.get(GameCanvas.class, game, "graphics");
        final StringBuffer texts = new StringBuffer();
        Play.set(GameCanvas.class, game, "graphics", new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                texts.append(text).append('\n');
                screen.drawString(text, x, y, anchor);
            }

            public void drawImage(Image image, int x, int y, int anchor) {
                screen.drawImage(image, x, y, anchor);
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
                screen.drawLine(x1, y1, x2, y2);
            }

            public void drawRect(int x, int y, int width, int height) {
                screen.drawRect(x, y, width, height);
            }

            public void fillRect(int x, int y, int width, int height) {
                screen.fillRect(x, y, width, height);
            }

            public void setClip(int x, int y, int width, int height) {
                screen.setClip(x, y, width, height);
            }

            public void setColor(int rgb) {
                screen.setColor(rgb);
            }

            public void setColor(int red, int green, int blue) {
                screen.setColor(red, green, blue);
            }
        });
        return texts;
    }

    private byte level() throws Exception {
        return ((Byte) Play.get(GameCanvas.class, game, "level")).byteValue();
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
        StringBuffer texts = drawnTexts();
        game.showMessage("【提示】长老的话要记住");
        Play.ticks(game, 0, 1);
        assertTrue("a message that opens with 【 is drawn whole", texts.toString().indexOf("【提示】长老的话要记住\n") >= 0);
        assertSame(BaseItem.findById(20), hero.interactTarget);

        // the dialog's last step, endDialog, lies after the guard that ended the dialog
        Play.upToTheGuard(new Runnable() {
            public void run() {
                game.endDialog();
            }
        });
        int money = game.money;
        short potions = game.counters[2];
        talk(new int[] {Keys.DOWN, Keys.FIRE});
        assertEquals("the second answer of the choice", 2, vars[1]);
        assertEquals(2, vars[0]);
        assertEquals(money + 100, game.money);
        assertEquals(potions + 2, game.counters[2]);
    }

    @Test
    public void aDeclinedTalkAndOneWithNothingMoreToSayEndToo() throws Exception {
        game.setFlag(0, (byte) 2); // the elder's last scripted talk is over
        stand(14, 13, 3);
        talk(new int[] {Keys.FIRE});
        assertTalkEnded(BaseItem.findById(20));

        BaseItem fighter = BaseItem.findById(22);
        stand(16, 9, 3);
        talk(new int[] {Keys.RIGHT_SOFT});
        assertTalkEnded(fighter);
        hero.setDirection(0);
        talk(new int[] {Keys.FIRE});
        assertFalse("FIRE at nothing asks nothing", ((Boolean) Play.get(GameCanvas.class, game, "invincible")).booleanValue());
        hero.setDirection(3);
        talk(new int[] {Keys.FIRE});
        assertTrue("he asks again, and the battle is armed", ((Boolean) Play.get(GameCanvas.class, game, "invincible")).booleanValue());
        assertTalkEnded(fighter);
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

        stand(17, 15, 0);
        step(8);
        step(4);
        assertEquals(13, level());
        assertNull("she is not back in the village", BaseItem.findById(1));
    }

    @Test
    public void theChildTurnsWalksAwayAndComesBack() throws Exception {
        final BaseItem child = BaseItem.findById(23);
        game.waitForMoves();
        assertFalse("a wait with no moves queued is over at once", game.busy2);
        game.busy2 = true;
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

        // wandering on the top row, he picks a walk or a wait every time
        BaseItem.moveTo(child, 8, 0);
        child.homeX = 8;
        child.homeY = 0;
        game.busy2 = false;
        Thread wander = new Thread() {
            public void run() {
                for (int i = 0; i < 40; i++) {
                    child.queue.clear();
                    BaseItem.updateAll();
                }
            }
        };
        wander.start();
        wander.join(5000);
        assertFalse("no endless search for a step", wander.isAlive());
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
        assertEquals("money", 50, game.money);
    }

    @Test
    public void theJumpersLeadToTheFieldAndBackShowingEachMapsCaption() throws Exception {
        StringBuffer texts = drawnTexts();
        stand(17, 15, 0);
        step(8);
        assertEquals(14, level());
        assertSame(hero, BaseItem.findById(0));
        assertEquals(2, hero.tileX);
        assertEquals(8, hero.tileY);
        assertTrue("the caption shows as the field fades in", texts.toString().indexOf("野外\n") >= 0);
        step(4);
        assertEquals(13, level());
        assertEquals(17, hero.tileX);
        assertEquals(15, hero.tileY);
        assertTrue(texts.toString().indexOf("青石村\n") >= 0);
    }
}
