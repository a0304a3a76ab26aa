package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.game.Widget;
import app.ui.ChoiceList;
import app.ui.TextPanel;

/** The rules the jobs rest on. */
@RunWith(Emulator.class)
public class RulesTest extends InGame {

    /**
     * Consecutive cells must differ by exactly one orthogonal step, so a path can never jump or go
     * diagonally.
     */
    private static void assertSteps(Vector path) {
        for (int i = 1; i < path.size(); i++) {
            byte[] a = (byte[]) path.elementAt(i - 1);
            byte[] b = (byte[]) path.elementAt(i);
            assertEquals("one cell a step", 1, Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]));
        }
    }

    @Test
    public void theReachOfAMoveGoesAroundWallsAndUnitsAndItsPathLeadsBack() {
        // Grids are indexed [y][x]: the wall fills column 2 from row 0 to row 3, so row 4 is the
        // only way round.
        byte[][] walls = new byte[5][5];
        for (int y = 0; y < 4; y++) {
            walls[y][2] = 1;
        }
        // With no enemies, only the walls block the first spread.
        game.enemies = new Enemy[0];
        PathFinder finder = new PathFinder((byte) 5, (byte) 5, walls, game);
        finder.fillGrid(0);
        byte[][] reach = new byte[5][5];
        // The start cell gets the move of 5 and each step costs one: the cell four steps down
        // holds 1, and a cell five steps away holds 0, the same as a cell never reached.
        finder.spread(reach, (byte) 0, (byte) 0, 5, 4, 0, new byte[64][2]);
        assertEquals(5, reach[0][0]);
        assertEquals(1, reach[4][0]);
        assertEquals(0, reach[4][1]);
        // Going round through row 4 takes 4 + 3 + 4 = 11 steps, far beyond a move of 5.
        assertEquals("behind the wall, too far round", 0, reach[0][3]);
        assertEquals("the wall itself", 0, reach[1][2]);
        // From (0, 0) to (1, 3) is four steps, so the path holds five cells, both ends included.
        Vector path = finder.traceBack(reach, (byte) 0, (byte) 0, (byte) 1, (byte) 3);
        assertEquals(5, path.size());
        assertArrayEquals(new byte[] {0, 0}, (byte[]) path.firstElement());
        assertArrayEquals(new byte[] {1, 3}, (byte[]) path.lastElement());
        assertSteps(path);

        // in an enemy's move the party's members are in the way
        game.deployed = new byte[] {1};
        BaseItem.moveTo(game.members[0], 0, 1);
        finder.fillGrid(1);
        reach = new byte[5][5];
        finder.spread(reach, (byte) 0, (byte) 0, 3, 4, 0, new byte[64][2]);
        // The member at (0, 1) blocks reach[1][0]; with a move of 3, (1, 1) is reached two steps
        // out through (1, 0) and keeps 1.
        assertEquals(0, reach[1][0]);
        assertEquals(1, reach[1][1]);
    }

    @Test
    public void findPathWalksRoundTheChestsAndFindsNothingIntoAWall() throws Exception {
        TileMap map = (TileMap) Play.get(GameCanvas.class, game, "map");
        Vector path = map.findPath(5, 6, 5, 4);
        assertArrayEquals(new byte[] {5, 6}, (byte[]) path.firstElement());
        assertArrayEquals(new byte[] {5, 4}, (byte[]) path.lastElement());
        // A straight path would be three cells; the chest forces a detour.
        assertTrue("round the chest at (5,5)", path.size() > 3);
        assertSteps(path);
        for (int i = 0; i < path.size(); i++) {
            byte[] cell = (byte[]) path.elementAt(i);
            assertEquals(0, map.blocked[cell[1]][cell[0]]);
        }
        // An unreachable target gives an empty path rather than null.
        assertEquals(0, map.findPath(6, 7, 0, 7).size());
    }

    private static SkillData skill(int id) {
        // Each call registers the skill again before looking it up.
        SkillData.register((byte) id, SkillData.loadSkills(), false);
        return SkillData.forId((byte) id);
    }

    @Test
    public void skillAreasCoverTheirCellsAndStopAtTheMapEdge() {
        // The last two arguments are the 10 by 10 map size; with the third argument 3 the line
        // runs up from (5, 5), nearest cell first.
        byte[][] line = skill(-2).computeTargets((byte) 5, (byte) 5, (byte) 3, (byte) 0, (byte) 10, (byte) 10);
        assertArrayEquals(new byte[][] {{5, 4}, {5, 3}}, line);
        line = skill(-2).computeTargets((byte) 5, (byte) 0, (byte) 3, (byte) 0, (byte) 10, (byte) 10);
        // Cells off the map keep their slot as {-1, -1}, so the array does not shrink at the edge.
        assertArrayEquals(new byte[][] {{-1, -1}, {-1, -1}}, line);
        byte[][] cross = skill(-3).computeTargets((byte) 0, (byte) 5, (byte) 0, (byte) 0, (byte) 10, (byte) 10);
        // The order is up, down, left, right; the cell left of x 0 is off the map.
        assertArrayEquals(new byte[][] {{0, 4}, {0, 6}, {-1, -1}, {1, 5}}, cross);
        assertEquals(1, skill(-4).computeTargets((byte) 5, (byte) 5, (byte) 0, (byte) 0, (byte) 10, (byte) 10).length);
        // The rows lie at y 6 and 7 and run from x 3 to x 7, first cell top left and last bottom
        // right.
        byte[][] front = skill(-4).computeTargets((byte) 5, (byte) 5, (byte) 2, (byte) 4, (byte) 10, (byte) 10);
        assertEquals("two rows of five in front", 10, front.length);
        assertArrayEquals(new byte[] {3, 6}, front[0]);
        assertArrayEquals(new byte[] {7, 7}, front[9]);
        assertArrayEquals(new byte[][] {{6, 5}}, skill(-1).computeTargets((byte) 5, (byte) 5, (byte) 0, (byte) 0, (byte) 10, (byte) 10));
        byte[][] square = skill(-1).computeTargets((byte) 5, (byte) 5, (byte) 0, (byte) 1, (byte) 10, (byte) 10);
        assertEquals(9, square.length);
        // Of the 3 by 3 square around (5, 5), index 4 is the centre, kept as {-1, -1}.
        assertArrayEquals("not the user's own cell", new byte[] {-1, -1}, square[4]);
    }

    @Test
    public void experienceRaisesLevelsRowByRowUpToTheCap() {
        // Just enough to pass rows 1 and 2 of expTable: two levels, from 1 to 3, with 1 exp left
        // over.
        hero.exp = GameCanvas.expTable[1][0] + GameCanvas.expTable[2][0] + 1;
        int attack = hero.stats[1];
        assertEquals(Boolean.TRUE, Play.call(game, "advanceGrowth", new Class[] {BaseItem.class}, new Object[] {hero}));
        assertEquals(3, hero.stats[0]);
        assertEquals(1, hero.exp);
        // Each level passed adds column 3 of its row to stats[1].
        assertEquals(attack + GameCanvas.expTable[1][3] + GameCanvas.expTable[2][3], hero.stats[1]);
        assertEquals(hero.maxHp, hero.hp);
        // True only when a level was gained; 1 leftover exp gains nothing.
        assertEquals(Boolean.FALSE, Play.call(game, "advanceGrowth", new Class[] {BaseItem.class}, new Object[] {hero}));
        // A million exp still stops at level 30.
        hero.exp = 1000000;
        Play.call(game, "advanceGrowth", new Class[] {BaseItem.class}, new Object[] {hero});
        assertEquals("the level cap", 30, hero.stats[0]);
    }

    private static Vector args(int var, int value) {
        Vector args = new Vector();
        args.addElement(new Byte((byte) var));
        args.addElement(new Byte((byte) value));
        return args;
    }

    /** Runs a script of isFlagSet conditions (var 0 and var 1 against 1) in the given modes; it sets var 9 if it runs. */
    private boolean runs(byte[] modes, int var0, int var1) {
        // Var 9 is cleared so that only this run can set it.
        game.setFlag(0, (byte) var0);
        game.setFlag(1, (byte) var1);
        game.setFlag(9, (byte) 0);
        Vector[] conditions = new Vector[modes.length];
        byte[] ops = new byte[modes.length];
        for (int i = 0; i < modes.length; i++) {
            // Op 3 is isFlagSet; condition i compares var i with 1.
            ops[i] = 3;
            conditions[i] = args(i, 1);
        }
        // Cleared so that groups from earlier calls do not run as well.
        CommandScript.clear();
        CommandScript.appendGroup(new CommandScript[] {new CommandScript(ops, modes, conditions, new byte[] {7},
                new Vector[] {args(9, 1)}, game)}, (byte) 2);
        CommandScript.runGroup((byte) 2);
        return game.isFlagSet(9, (byte) 1);
    }

    @Test
    public void scriptConditionsCombineAsAndNotAndOr() {
        // Mode 0 is AND, 1 is NOT, 2 is OR.
        byte[] and = {0, 0};
        assertTrue(runs(and, 1, 1));
        assertFalse(runs(and, 1, 0));
        byte[] not = {1};
        assertTrue(runs(not, 0, 0));
        assertFalse(runs(not, 1, 0));
        byte[] or = {2, 2};
        assertTrue(runs(or, 0, 1));
        assertTrue(runs(or, 1, 0));
        assertFalse(runs(or, 0, 0));
        byte[] andThenOr = {0, 2};
        // An AND that fails on var 0 is not rescued by a later OR on var 1 that holds.
        assertFalse(runs(andThenOr, 0, 1));
    }

    @Test
    public void choiceListsSlideOpenWrapSkipRepeatsAndRefuseDisabledEntries() {
        ChoiceList list = new ChoiceList(100, 3, null, new String[] {"a", "b", "c", "d"}, null, new byte[] {10, 11, 12, 13},
                GameCanvas.screen2);
        assertTrue("a window opens from half its size", list.isSliding());
        Graphics g = Image.createImage(GameCanvas.screen2.getWidth(), GameCanvas.screen2.getHeight()).getGraphics();
        // Thirty paints are enough to finish the opening slide.
        for (int i = 0; i < 30; i++) {
            list.paintContent(g);
        }
        assertFalse(list.isSliding());
        new Widget() {
            public void handleKey(int key) {
            }

            public void paintContent(Graphics g) {
            }
        }.setSize(10, 20); // a window narrower and lower than a slide step
        list.handleKey(2);
        assertEquals(1, list.getSelectedIndex());
        list.handleKey(2);
        assertEquals("a held key does not repeat at once", 1, list.getSelectedIndex());
        list.handleKey(0);
        list.handleKey(1);
        list.handleKey(0);
        list.handleKey(1);
        assertEquals("up from the first wraps to the last", 3, list.getSelectedIndex());
        assertEquals(13, list.getSelectedValue());
        // Disabling the selected entry leaves nothing selected: index and value are both -1.
        list.setDisabledFlags(new boolean[] {false, false, false, true});
        assertEquals(-1, list.getSelectedIndex());
        assertEquals(-1, list.getSelectedValue());
        list.handleKey(0);
        list.handleKey(2);
        assertEquals(0, list.getSelectedIndex());
    }

    @Test
    public void aLongTextScrollsRowByRowToItsEnd() throws Exception {
        TextPanel panel = new TextPanel(GameCanvas.screen2);
        StringBuffer text = new StringBuffer();
        // Forty times four characters gives 160 characters.
        for (int i = 0; i < 40; i++) {
            text.append("江湖路远");
        }
        Graphics g = Image.createImage(GameCanvas.screen2.getWidth(), GameCanvas.screen2.getHeight()).getGraphics();
        // more rows asked for than the screen holds: the panel keeps to the screen and scrolls with its arrows
        Play.set(TextPanel.class, null, "upArrow", null);
        Play.set(TextPanel.class, null, "downArrow", null);
        TextPanel tall = new TextPanel(GameCanvas.screen2);
        tall.setText(text.toString() + text + text, 100);
        assertFalse(tall.isAtEnd());
        for (int i = 0; i < 30; i++) {
            tall.paintContent(g);
        }
        // Two rows at a time, so the 160 characters need several scrolls.
        panel.setText(text.toString(), 2);
        assertFalse(panel.isAtEnd());
        // Bounded at 40 rounds so that a panel that never reaches its end fails instead of
        // hanging.
        for (int rows = 0; rows < 40 && !panel.isAtEnd(); rows++) {
            panel.handleKey(0);
            panel.handleKey(2);
            for (int i = 0; i < 30; i++) {
                panel.paintContent(g);
            }
        }
        assertTrue(panel.isAtEnd());
        // Scrolling again at the end must leave the panel there.
        panel.handleKey(2);
        for (int i = 0; i < 30; i++) {
            panel.paintContent(g);
        }
        assertTrue("no further than the end", panel.isAtEnd());
    }
}
