package unnamed;

/**
 * One record of a RecordStore: its id (negative until it is stored) and its bytes.
 */
public final class StoredRecord {

    public StoredRecord(int id, byte[] data) {
        this.id = id;
        this.data = data;
    }

    /** A record the device store holds no data for. */
    public final boolean isDeleted() {
        return this.data == null;
    }

    public int id;
    public byte[] data;
}
