/*
 * Keeps single-byte values in numbered records of one MIDP record store, opening and closing the
 * store around each read or write. The first opening of a fresh store creates 64 one-byte zero
 * records, so record IDs 1 to 64 exist before any write. readValue returns the given value minus
 * the stored byte.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class SaveDataStore {
    private static RecordStore store;

    /**
     * If the store cannot be opened or the read fails, readRecord returns null and data[0] throws
     * NullPointerException.
     */
    static int readValue(int recordIndex, int value) {
        openStore("EF003", 64, null);
        byte[] data = readRecord(recordIndex);
        closeStore();
        return (value - data[0]);
    }

    static void writeValue(int recordIndex, int value) {
        // Only the low 8 bits are kept, and they are read back as a signed byte; e.g. 200 is
        // stored as -56.
        byte[] valueBytes = new byte[] { (byte) value };
        int targetRecord = recordIndex;
        byte[] recordData = valueBytes;
        openStore("EF003", 64, null);
        try {
            if (store != null) {
                if (store.getNumRecords() > 0) {
                    store.setRecord(targetRecord, recordData, 0, recordData.length);
                } else
                    store.addRecord(recordData, 0, recordData.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeStore();
    }

    private static void openStore(String name, int size, byte[][] buffers) {
        try {
            // closeStore nulls store after each call, so in practice every call reopens the store
            // by name.
            if ((store == null) || (!store.getName().equals(name))) {
                store = RecordStore.openRecordStore(name, true);
                // a new store is pre-filled with 64 zero records
                if (store.getNumRecords() == 0) {
                    byte[] data = { 0 };
                    for (int k = 0; k < 64; k++)
                        store.addRecord(data, 0, data.length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void closeStore() {
        if (store != null)
            try {
                store.closeRecordStore();
                store = null;
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    private static byte[] readRecord(int recordId) {
        try {
            if ((store != null) && (store.getNumRecords() > 0)) {
                byte[] record;
                return (record = store.getRecord(recordId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
