package app.game.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The record store of the save slots and the settings; one store is open at a time.
public final class SaveStore
{
    private static RecordStore store;

    public static void openRecord(String name, int count, byte[] data) {
        close();
        try {
            store = RecordStore.openRecordStore(name, true);
            while (store.getNumRecords() < count) {
                store.addRecord(data, 0, data == null ? 0 : data.length);
            }
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    // a new store in place of any old one of that name
    public static void create(String name, int count) {
        close();
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (RecordStoreException ex) {
        }
        openRecord(name, count, null);
    }

    public static void copy(String from, String to) throws RecordStoreException {
        openRecord(from, 0, null);
        byte[][] records = new byte[store.getNumRecords()][];
        for (int i = 0; i < records.length; i++) {
            records[i] = store.getRecord(i + 1);
        }
        create(to, 0);
        for (int i = 0; i < records.length; i++) {
            store.addRecord(records[i], 0, records[i] == null ? 0 : records[i].length);
        }
    }

    public static void close() {
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
            store = null;
        }
    }

    public static void setRecord(byte[] data, int id) throws RecordStoreException {
        store.setRecord(id, data, 0, data.length);
    }

    public static DataInputStream openInput(int id) {
        byte[] data = read(id);
        return new DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
    }

    public static byte[] read(int id) {
        try {
            return store.getRecord(id);
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
