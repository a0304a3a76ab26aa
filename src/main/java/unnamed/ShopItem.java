package unnamed;

import java.io.IOException;

import app.game.data.Renderer;

// An entry of the item table read from /item.dat.
public final class ShopItem
{
    static String[] names = { "药品", "武器", "防具", "秘籍", "任务物品" };
    private static ShopItem[] items = new ShopItem[128];
    private static int loaded;
    byte id;
    String name;
    short price;
    byte type;
    byte slotType;
    byte bonus;
    short hpBonus;
    short mpBonus;
    private byte level;
    String detail;

    private ShopItem(byte id, String[] fields) {
        this.id = id;
        this.name = fields[0];
        this.price = Short.parseShort(fields[1]);
        this.type = Byte.parseByte(fields[2]);
        this.slotType = Byte.parseByte(fields[3]);
        this.bonus = Byte.parseByte(fields[4]);
        this.hpBonus = Short.parseShort(fields[5]);
        this.mpBonus = Short.parseShort(fields[6]);
        this.level = Byte.parseByte(fields[7]);
        this.detail = fields[8];
    }

    static void initialize() {
        loaded = 0;
        try {
            Renderer table = new Renderer("/item.dat");
            for (int i = 0; i < items.length; i++) {
                String[] fields = table.loadLines(String.valueOf(i));
                if (fields != null) {
                    items[i] = new ShopItem((byte)i, fields);
                    loaded++;
                }
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    static ShopItem forId(byte id) {
        if (id < 0) {
            return null;
        }
        return items[id];
    }

    static int count() {
        return loaded;
    }

    int attackBonus() {
        return this.slotType == 1 ? this.bonus : 0;
    }

    int defenseBonus() {
        return this.slotType == 2 ? this.bonus : 0;
    }

    boolean canEquip(BaseItem u) {
        return u.stats[0] >= this.level;
    }
}
