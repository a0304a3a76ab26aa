package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.game.Keys;
import app.game.Screen2;

@RunWith(Emulator.class)
public class BattleTest extends InGame {

    /**
     * The fighter's script arms battle 1; the next tick deploys the party (startBattle stops at the guard of its end),
     * then the battle's scripts are loaded as startBattle goes on behind that guard.
     */
    private void deploy() {
        BaseItem.moveTo(hero, 16, 9);
        hero.setDirection(3);
        Play.answering(new int[] {Keys.FIRE}, new Runnable() {
            public void run() {
                game.handleKey(16);
            }
        });
        assertFalse("armed, not yet started", game.inBattle);
        Play.answering(new int[] {Keys.DOWN, Keys.FIRE}, new Runnable() {
            public void run() {
                game.handleKey(0);
            }
        });
        CommandScript.load("/map/ws1.dat", game);
    }

    /** A tick of the battle: ws1.dat's victory or defeat, if its condition holds, with its prompts answered. */
    private void tick() {
        Play.answering(new int[] {Keys.FIRE}, new Runnable() {
            public void run() {
                game.handleKey(0);
            }
        });
    }

    @Test
    public void theFighterStartsABattleThatDeploysThePartyAndTheEnemies() throws Exception {
        deploy();
        assertTrue(game.inBattle);
        assertEquals(15, ((TileMap) Play.get(GameCanvas.class, game, "map")).mapWidth - 1);
        assertEquals("the first free start cell", 3, hero.tileX);
        assertEquals(6, hero.tileY);
        assertEquals(0, hero.dir);
        assertSame(hero, BaseItem.grid[6][3]);
        assertEquals(2, game.enemies.length);
        assertEquals("山贼", game.enemies[0].name);
        assertSame(game.enemies[1], BaseItem.grid[9][12]);
        assertEquals("强盗's level", 2, game.enemies[1].stats[0]);
        assertEquals(1, game.deployed[0]);
        game.moveRole((byte) 3, false, (byte) 1, (byte) 1, (byte) 4);
        assertSame("an enemy walks a step", game.enemies[0], BaseItem.grid[7][11]);
    }

    @Test
    public void victorySharesTheExperienceLevelsUpAndReturnsToTheVillage() throws Exception {
        deploy();
        // the last enemy has fallen: none left and the battle over, as the blow that fells him leaves it
        Play.set(GameCanvas.class, game, "baseTime", new Integer(0));
        game.inBattle = false;
        tick(); // the victory's end stops at a guard, which ends its script
        // pool 60, one member of level 1 against enemies of levels 1 and 2: no gap, the whole pool
        assertEquals("level 2 after 20 of the 60", 2, hero.stats[0]);
        assertEquals(40, hero.exp);
        assertEquals(120 + GameCanvas.expTable[1][1], hero.maxHp);
        assertFalse(game.inBattle);
        assertEquals(13, ((Byte) Play.get(GameCanvas.class, game, "level")).byteValue());
        assertEquals("back where the battle began", 16, hero.tileX);
        assertEquals(9, hero.tileY);
    }

    @Test
    public void defeatRefusesThePaidReviveAndGoesBackToTheMenu() throws Exception {
        deploy();
        Play.set(GameCanvas.class, game, "activeCount", new Integer(0)); // the last member has fallen
        tick();
        assertEquals("no yuanbao granted", 0, game.counters[57]);
        assertEquals("the main menu is next", 0, ((Byte) Play.get(Screen2.class, GameCanvas.screen2, "nextState")).byteValue());
        assertEquals("its trigger can fire in a later battle", 0, ((byte[]) Play.get(GameCanvas.class, game, "tileData"))[2]);
    }
}
