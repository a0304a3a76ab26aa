package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.game.Keys;
import app.game.data.SaveStore;

@RunWith(Emulator.class)
public class SaveTest {
    /** A party member's record as BaseItem.save and Actor.save write it, behind save's guard. */
    private static byte[] record(BaseItem unit) throws Exception {
        // The field order must match what loading reads back, because these records take the place
        // of the ones the save did not write.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(-1);
        out.writeByte(unit.id);
        out.writeUTF(unit.name);
        out.writeByte(unit.typeId);
        out.writeShort(unit.tileX);
        out.writeShort(unit.tileY);
        out.writeByte(unit.dir);
        out.writeByte(unit.kind);
        out.write(unit.stats);
        out.write(unit.ids);
        out.write(unit.levels);
        out.writeShort(unit.hp);
        out.writeShort(unit.maxHp);
        out.writeShort(unit.mp);
        out.writeShort(unit.maxMp);
        out.writeByte(unit.learning);
        out.writeByte(unit.learnLevel);
        out.writeByte(unit.learnProgress);
        out.writeInt(unit.exp);
        // The cast fails for a unit that is not an Actor.
        out.writeByte(((Actor) unit).variant);
        return bytes.toByteArray();
    }

    @Test
    public void aSlotLoadedBackRestoresTheMapThePartyTheItemsAndTheMoney() throws Exception {
        final GameCanvas game = Play.game((byte) -1);
        Play.answering(new int[] {Keys.FIRE}, new Runnable() {
            public void run() {
                game.addMember("", (byte) 1);
            }
        });
        Play.upToTheGuard(new Runnable() {
            public void run() {
                game.enterMap((byte) 14, 5, 6, (byte) 2);
            }
        });
        // Distinct values, so each can be found again in the record and after loading.
        game.money = 123;
        game.counters[3] = 4;
        game.setFlag(0, (byte) 2);
        game.members[1].exp = 7;

        // the save writes the game's record, then stops at the guard of the first member's record and says so
        Play.answering(new int[] {Keys.FIRE}, new Runnable() {
            public void run() {
                Play.menu(game, 23);
            }
        });
        SaveStore.openRecord("slot0", 21, null);
        DataInputStream in = SaveStore.openInput(1);
        assertEquals(1, in.readByte());
        assertEquals("the map", 14, in.readByte());
        assertEquals(2, in.readByte());
        // 255 bytes and three shorts lie between the direction byte and counters[3]; these skips
        // must follow any change to the game record's layout.
        in.skipBytes(255 + 3 * 2);
        assertEquals(4, in.readShort());
        // Then come 124 more shorts and 27 bytes before the byte read as 2, the value given to
        // flag 0.
        in.skipBytes(124 * 2 + 27);
        assertEquals(2, in.readByte());
        assertEquals(0, in.readByte());
        assertEquals(1, in.readByte());
        assertEquals("no opened chests", 0, in.readByte());
        assertEquals(123, in.readInt());
        // The save stopped before the first member's record, so record 2 is still empty.
        assertNull("no member record yet", SaveStore.read(2));

        // behind it: the members' records as the save lays them out, and the slot marked used
        SaveStore.setRecord(record(game.members[0]), 2);
        SaveStore.setRecord(record(game.members[1]), 3);
        SaveStore.close();

        GameCanvas other = Play.game((byte) -1);
        GameCanvas.bytesBuffer[1] = 1;
        Play.menu(other, 26);
        assertEquals(14, ((Byte) Play.get(GameCanvas.class, other, "level")).byteValue());
        assertEquals(2, other.memberCount);
        assertEquals("阿秀", other.members[1].name);
        assertEquals(7, other.members[1].exp);
        assertEquals(5, other.members[0].tileX);
        assertEquals(6, other.members[0].tileY);
        // Loading registers each member by id, so findById returns the same object.
        assertSame(other.members[0], BaseItem.findById(0));
        assertEquals(4, other.counters[3]);
        assertEquals(123, other.money);
        assertTrue(other.isFlagSet(0, (byte) 2));
    }
}
