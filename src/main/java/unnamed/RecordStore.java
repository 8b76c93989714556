package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

/**
 * A named store of records over the device's record store. open loads every record into
 * records, keyed by its Integer id; write keeps records in step with the device store.
 */
public final class RecordStore {

    public RecordStore(String name, int capacity) {
        this.name = name;
        this.records = new Hashtable(capacity);
    }

    /** Opens the device store, creating it when missing, and loads all its records. */
    public final void open() {
        this.records.clear();
        try {
            this.store = javax.microedition.rms.RecordStore.openRecordStore(this.name, true);
            RecordEnumeration ids = this.store.enumerateRecords(null, null, false);
            while (ids.hasNextElement()) {
                int id = ids.nextRecordId();
                this.records.put(new Integer(id), recordFor(id, this.store.getRecord(id)));
            }
            ids.destroy();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    public final int getRecordCount() {
        return this.records.size();
    }

    /** Adds a record whose id is negative, giving it its new id; otherwise replaces it. */
    public final void write(StoredRecord record) {
        try {
            if (record.id < 0) {
                record.id = this.store.addRecord(record.data, 0, record.data.length);
            } else {
                this.store.setRecord(record.id, record.data, 0, record.data.length);
            }
            this.records.put(new Integer(record.id), record);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /** A record that is not stored yet. */
    public final StoredRecord newRecord(byte[] data) {
        return recordFor(-1, data);
    }

    public static StoredRecord recordFor(int id, byte[] data) {
        return new StoredRecord(id, data);
    }

    public final void close() {
        if (this.store == null) {
            return;
        }
        try {
            this.store.closeRecordStore();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        this.store = null;
    }

    public Hashtable records;
    private final String name;
    private javax.microedition.rms.RecordStore store;
}
