package unnamed;

import java.io.DataInputStream;

public final class Enemy extends BaseItem {
    private byte[][] coefficients;

    public Enemy(byte type, String[] items, byte arg1, byte arg2, byte arg3) {
        super(type, items[0], Byte.parseByte(items[1]), arg1, arg2, arg3, (byte) 3);
        this.coefficients = new byte[2][2];
        this.stats[1] = Byte.parseByte(items[2]);
        this.stats[2] = Byte.parseByte(items[3]);
        this.stats[3] = Byte.parseByte(items[4]);
        this.hp = Short.parseShort(items[5]);
        this.mp = Short.parseShort(items[6]);
        this.maxHp = this.hp;
        this.maxMp = this.mp;
        this.exp = Short.parseShort(items[7]);
        this.ids[0] = Byte.parseByte(items[8]);
        this.levels[0] = Byte.parseByte(items[9]);
        this.ids[1] = Byte.parseByte(items[10]);
        this.levels[1] = Byte.parseByte(items[11]);
        this.ids[2] = Byte.parseByte(items[12]);
        this.levels[2] = Byte.parseByte(items[13]);
        this.coefficients[0][0] = Byte.parseByte(items[14]);
        this.coefficients[0][1] = Byte.parseByte(items[15]);
        this.coefficients[1][0] = Byte.parseByte(items[16]);
        this.coefficients[1][1] = Byte.parseByte(items[17]);
        this.stats[0] = Byte.parseByte(items[18]);
        this.color = 0xFFFF00;
    }
    public final void load(DataInputStream stream) {
    }
}
