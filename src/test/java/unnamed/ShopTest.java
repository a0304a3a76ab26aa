package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.game.Keys;

@RunWith(Emulator.class)
public class ShopTest extends InGame {

    /** The left soft key on a widget: its listener (the game) acts on it; the player answers what follows. */
    private void confirm(final app.game.Widget widget, int[] answers) throws Exception {
        Play.answering(answers, new Runnable() {
            public void run() {
                widget.dispatchKey(32);
            }
        });
    }

    /**
     * A talk with the merchant: it ends with him turned back, at the guard of endDialog, before his shop opens; his
     * script goes on behind that guard with it.
     */
    private ShopScreen merchantsShop() throws Exception {
        // The talk relies on the merchant standing in front of the hero at (10, 11) facing
        // direction 3 when key 16 is pressed.
        BaseItem.moveTo(hero, 10, 11);
        hero.setDirection(3);
        game.handleKey(16);
        assertEquals("he faces his way again", 2, BaseItem.findById(21).kind);
        assertNull(hero.interactTarget);
        // The script halts at endDialog's guard, so the shop is opened here by hand.
        game.openShop();
        return (ShopScreen) Play.get(GameCanvas.class, game, "shopScreen");
    }

    @Test
    public void theMerchantSellsForMoneyRefusesTooLittleAndBuysBackAtHalfPrice() throws Exception {
        ShopScreen shop = merchantsShop();
        assertEquals(5, shop.items[0].length);

        game.money = 100;
        confirm(shop, new int[] {Keys.FIRE});
        // 100 - 30 = 70; counters[2] counts the item bought.
        assertEquals("one 金创药 for 30", 70, game.money);
        assertEquals(1, game.counters[2]);

        game.money = 10;
        // 10 is below the price of 30, so neither money nor stock changes.
        confirm(shop, new int[] {Keys.FIRE});
        assertEquals(10, game.money);
        assertEquals(1, game.counters[2]);

        // Key 8 turns to selling; one item sold brings back 15, so 10 becomes 25.
        shop.handleKey(8);
        confirm(shop, new int[] {Keys.FIRE});
        assertEquals(0, game.counters[2]);
        assertEquals("half of 30", 25, game.money);
    }

    @Test
    public void sellingTenNeedsTenAndSellingAllSellsWhatThereIs() throws Exception {
        game.counters[2] = 5;
        ShopScreen shop = merchantsShop();
        int money = game.money;
        shop.handleKey(8);
        // The second entry sells ten and is refused with only five in stock.
        confirm(shop, new int[] {Keys.DOWN, Keys.FIRE});
        assertEquals("sell ten is disabled with five", 5, game.counters[2]);
        assertEquals(money, game.money);
        // The third entry sells all: five at 15 each is 75.
        confirm(shop, new int[] {Keys.DOWN, Keys.DOWN, Keys.FIRE});
        assertEquals(0, game.counters[2]);
        assertEquals("five at half of 30", money + 75, game.money);
    }

    @Test
    public void billingRefusesEveryPurchaseAndGrantsNothing() throws Exception {
        int money = game.money;
        // None of the four billing entries may change money, the yuanbao in counters[57], the
        // multiplier or experience.
        for (int i = 0; i < 4; i++) {
            Play.menu(game, new byte[] {54, 57, 58, 59}[i]);
        }
        assertEquals(money, game.money);
        assertEquals(0, game.counters[57]);
        assertEquals(1, ((Byte) Play.get(GameCanvas.class, null, "expMultiplier")).byteValue());
        assertEquals(0, game.members[0].exp);
    }

    /** An item list of a shop, as showYuanbaoShop/showBattleShop fill it behind ItemMenu.setItems' guard. */
    private ItemMenu shopList(byte mode, byte item) {
        ItemMenu menu = new ItemMenu(mode, game, GameCanvas.screen2);
        menu.itemIds = new byte[] {item};
        menu.itemNames = new String[] {ShopItem.forId(item).name};
        return menu;
    }

    @Test
    public void theYuanbaoShopBuysWithYuanbaoAndRefusesWithout() throws Exception {
        final ItemMenu menu = shopList((byte) 7, (byte) 34);
        // Three yuanbao buy one sword at 2 and leave too few for a second.
        game.counters[57] = 3;
        Play.answering(new int[] {Keys.FIRE}, new Runnable() {
            public void run() {
                // Key 16 asks to buy the selected entry; FIRE answers the confirmation.
                menu.handleKey(16);
            }
        });
        assertEquals(1, game.counters[34]);
        assertEquals("倚天剑 costs 2", 1, game.counters[57]);
        Play.answering(new int[] {Keys.FIRE}, new Runnable() {
            public void run() {
                menu.handleKey(16);
            }
        });
        assertEquals(1, game.counters[34]);
        assertEquals(1, game.counters[57]);
    }

    @Test
    public void theBattleShopBuysWithCoinsAndRefusesWithout() throws Exception {
        final ItemMenu menu = shopList((byte) 6, (byte) 11);
        // 250 buys one at 200; the 50 left is refused for a second.
        game.money = 250;
        Play.answering(new int[] {Keys.FIRE}, new Runnable() {
            public void run() {
                menu.handleKey(16);
            }
        });
        assertEquals(1, game.counters[11]);
        assertEquals("铁剑 costs 200", 50, game.money);
        Play.answering(new int[] {Keys.FIRE}, new Runnable() {
            public void run() {
                menu.handleKey(16);
            }
        });
        assertEquals(1, game.counters[11]);
        assertEquals(50, game.money);
    }
}
