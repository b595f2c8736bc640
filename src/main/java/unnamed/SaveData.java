package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

// 内容: 存档 (the settings store EFglobal_003 and the slots findlove_slot0..2), one open store at a time
public final class SaveData {
    /**
     * At most one store is open; opening another store closes this one.
     */
    private static RecordStore store;

    public static void open(String name, int records, byte[][] buffers) {
        try {
            // Reopening the store that is already open does nothing, so callers may open before
            // every read or write.
            if ((store == null) || (!store.getName().equals(name))) {
                close();
                store = RecordStore.openRecordStore(name, true);
                // a new store is pre-filled with empty records: record 1 reads as "nothing saved yet"
                byte[] data = { 0 };
                // Only tops the store up to records entries; extra existing records are kept.
                // Record ids start at 1.
                for (int k = store.getNumRecords(); k < records; k++)
                    store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void create(String name, int records) {
        close();
        try {
            // Deleted first, so create always yields exactly records blank records.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // no such store yet
        }
        open(name, records, null);
    }

    // the slot being played is copied to the other slot, which is left open for the write that follows
    static void copy(String from, String to) {
        // Opening with 1 ensures the source has at least one record to copy.
        open(from, 1, null);
        try {
            byte[][] records = new byte[store.getNumRecords()][];
            for (int k = 0; k < records.length; k++)
                records[k] = store.getRecord(k + 1);
            // The target is created with 0 records, so the copy adds exactly the source's records
            // and the ids match.
            create(to, 0);
            // An empty record is added as zero bytes, which keeps the ids in step.
            for (int k = 0; k < records.length; k++)
                store.addRecord(records[k], 0, records[k] == null ? 0 : records[k].length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static DataInputStream read(int recordId) {
        try {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null when no store is open or the record cannot be read, so callers must check.
        return null;
    }

    static void write(byte[] data, int recordId) throws Exception {
        // Unlike the other methods, this one throws, so the caller learns when a save failed.
        store.setRecord(recordId, data, 0, data.length);
    }

    public static void close() {
        if (store != null)
            try {
                store.closeRecordStore();
                // Set to null only after a successful close.
                store = null;
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
}
