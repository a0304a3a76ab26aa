/*
 * Represents a game object that is built either from a binary stream or from a row of text fields.
 * Each frame it moves when state is 1 and otherwise passes the elapsed time to key handling. save
 * and load add one variant byte after the base record, but only for kind 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Actor extends BaseItem
{
    byte variant;
    
    /**
     * Reads the base record with 0 as the extra argument, then sets color to 0xFFFFFF, which is
     * white in RGB.
     */
    public Actor(final DataInputStream dataInputStream) throws IOException {
        super(dataInputStream, (byte)0);
        this.color = 16777215;
    }
    
    /**
     * fields needs at least 21 entries, and each numeric entry is parsed as a byte or short. A
     * non-numeric or out-of-range value throws NumberFormatException. The maximum hp and mp start
     * equal to the parsed values.
     */
    public Actor(final byte id, final String[] fields) {
        super(id, fields[0], Byte.parseByte(fields[1]), (byte)0, (byte)0, (byte)0, (byte)0);
        this.stats[0] = Byte.parseByte(fields[2]);
        this.hp = Short.parseShort(fields[3]);
        this.mp = Short.parseShort(fields[4]);
        this.maxHp = this.hp;
        this.maxMp = this.mp;
        this.stats[1] = Byte.parseByte(fields[5]);
        this.stats[2] = Byte.parseByte(fields[6]);
        this.stats[3] = Byte.parseByte(fields[7]);
        this.stats[4] = Byte.parseByte(fields[8]);
        this.stats[5] = Byte.parseByte(fields[9]);
        this.stats[6] = Byte.parseByte(fields[10]);
        this.stats[7] = Byte.parseByte(fields[11]);
        this.stats[8] = Byte.parseByte(fields[12]);
        this.stats[9] = Byte.parseByte(fields[13]);
        this.stats[10] = Byte.parseByte(fields[14]);
        this.stats[11] = Byte.parseByte(fields[15]);
        this.stats[12] = Byte.parseByte(fields[16]);
        // Fields 17 to 20 supply two id and level pairs.
        this.ids[0] = Byte.parseByte(fields[17]);
        this.levels[0] = Byte.parseByte(fields[18]);
        this.ids[1] = Byte.parseByte(fields[19]);
        this.levels[1] = Byte.parseByte(fields[20]);
        this.color = 16777215;
    }
    
    @Override
    public final void update(final int delta) {
        if (this.state == 1) {
            this.tryMove();
            return;
        }
        super.handleKey(delta);
    }
    
    /**
     * The variant byte is written only when kind is 0. load reads it under the same condition, so
     * the stream stays aligned.
     */
    public final void save(final DataOutputStream dataOutputStream) throws IOException {
        super.save(dataOutputStream);
        if (this.kind == 0) {
            dataOutputStream.writeByte(this.variant);
        }
    }
    
    public final void load(final DataInputStream dataInputStream) throws IOException {
        super.read(dataInputStream);
        if (this.kind == 0) {
            this.variant = dataInputStream.readByte();
        }
        // The position just loaded becomes the home position.
        this.homeX = this.tileX;
        this.homeY = this.tileY;
    }
}
