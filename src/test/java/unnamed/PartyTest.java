package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.game.Keys;

@RunWith(Emulator.class)
public class PartyTest extends InGame {

    /** The item list of one kind as showItemMenu opens it, filled as setItems would behind its guard. */
    private ItemMenu items(int kind, byte item) throws Exception {
        ItemMenu menu = new ItemMenu((byte) kind, game, GameCanvas.screen2);
        menu.itemIds = new byte[] {item};
        menu.itemNames = new String[] {ShopItem.forId(item).name};
        Play.set(GameCanvas.class, game, "commandBar", menu);
        return menu;
    }

    /** Fire on the list's item, the member picker answered with the keys given. */
    private void use(final ItemMenu menu, int[] answers) {
        Play.answering(answers, new Runnable() {
            public void run() {
                menu.handleKey(16);
            }
        });
    }

    @Test
    public void theCharacterSheetShowsTheStatsWithTheWeaponEquipped() throws Exception {
        game.counters[11] = 1;
        game.counters[18] = 1;
        use(items(1, (byte) 11), new int[] {Keys.FIRE});
        assertEquals(11, game.getEquipped(0, 0).id);
        assertEquals(0, game.counters[11]);
        use(items(1, (byte) 18), new int[] {Keys.FIRE});
        assertNull("玄铁剑 needs level 5", game.getEquipped(0, 1));
        assertEquals(1, game.counters[18]);

        Play.menu(game, 0);
        ItemDetailScreen sheet = (ItemDetailScreen) Play.get(GameCanvas.class, game, "dialogMenu");
        String[] stats = (String[]) Play.get(ItemDetailScreen.class, sheet, "statTexts");
        assertEquals("level", "1", stats[0]);
        assertEquals("attack 20 and the sword's 8", "28", stats[4]);
        assertEquals("0/20", stats[3]);
    }

    @Test
    public void aPotionIsUsedUpToTheGuardAndHealsBehindIt() throws Exception {
        game.counters[2] = 2;
        hero.hp = 10;
        final ItemMenu menu = items(0, (byte) 2);
        Play.upToTheGuard(new Runnable() {
            public void run() {
                use(menu, new int[] {Keys.FIRE});
            }
        });
        assertEquals(2, game.counters[2]);
        game.addHp(ShopItem.forId((byte) 2).hpBonus);
        assertEquals(60, hero.hp);
        game.addHp(500);
        assertEquals("no more than the maximum", hero.maxHp, hero.hp);
    }

    @Test
    public void droppingAnItemStopsAtItsGuard() throws Exception {
        game.counters[3] = 1;
        final ItemMenu menu = items(0, (byte) 3);
        Play.upToTheGuard(new Runnable() {
            public void run() {
                use(menu, new int[] {Keys.RIGHT_SOFT});
            }
        });
    }

    @Test
    public void cancellingTheItemListGoesBackToTheItemKindsAndThenLeavesTheMenu() throws Exception {
        final ItemMenu menu = items(0, (byte) 2);
        menu.setListener(game);
        Play.set(GameCanvas.class, game, "itemSelection", new Integer(2));
        Play.upToTheGuard(new Runnable() {
            public void run() {
                Play.answering(new int[] {Keys.RIGHT_SOFT}, new Runnable() {
                    public void run() {
                        menu.dispatchKey(64);
                    }
                });
            }
        });
        assertNull("no shop has opened", Play.get(GameCanvas.class, game, "commandBar"));
        assertEquals("the kinds list was shown and cancelled", 0, ((Integer) Play.get(GameCanvas.class, game, "itemSelection")).intValue());
    }

    @Test
    public void aManualStartsTrainingItsSkill() throws Exception {
        game.counters[64] = 1;
        use(items(3, (byte) 64), new int[] {Keys.FIRE});
        assertEquals("剑法", SkillData.loadSkills().loadLines(hero.learning + "")[0]);
        assertEquals(64, game.getEquipped(0, 2).id);
    }

    @Test
    public void theSkillViewStopsAtTheGuardOfFindingTheMember() {
        Play.upToTheGuard(new Runnable() {
            public void run() {
                Play.answering(new int[] {Keys.FIRE}, new Runnable() {
                    public void run() {
                        Play.menu(game, 2);
                    }
                });
            }
        });
    }

    @Test
    public void dismissingAMemberStopsAtTheGuardOfItsFarewell() throws Exception {
        Play.answering(new int[] {Keys.FIRE}, new Runnable() {
            public void run() {
                game.addMember("", (byte) 1);
            }
        });
        assertEquals(2, game.memberCount);
        Play.upToTheGuard(new Runnable() {
            public void run() {
                Play.answering(new int[] {Keys.DOWN, Keys.FIRE}, new Runnable() {
                    public void run() {
                        Play.menu(game, 10);
                    }
                });
            }
        });
        assertEquals(2, game.memberCount);

        // the script's silent removal of a member needs no farewell
        game.counters[9] = 0;
        Play.answering(new int[] {Keys.FIRE}, new Runnable() {
            public void run() {
                game.removeMember((byte) 1);
            }
        });
        assertEquals(1, game.memberCount);
        assertNull(game.members[1]);
    }
}
