/*
 * Holds one saved bookmark decoded from a stored record: a book id (int at offset 0), a position
 * (long at 4) and a timestamp (long at 12). toRecord writes them back in the same layout under the
 * record slot the entry came from.
 */
package unnamed;

public final class BookmarkEntry {

    public BookmarkEntry(BookmarkSaver saver, StoredRecord storedRecord, int id) {
        this.saver = saver;
        this.bookId = ByteUtil.readInt(storedRecord.data, 0);
        this.position = ByteUtil.readLong(storedRecord.data, 4);
        this.timestamp = ByteUtil.readLong(storedRecord.data, 12);
        this.slot = id;
    }

    public final StoredRecord toRecord() {
        byte[] bookmarkData = new byte[28];
        int offset = 0 + ByteUtil.writeInt(bookmarkData, 0, this.bookId);
        offset += ByteUtil.writeLong(bookmarkData, offset, this.position);
        ByteUtil.writeLong(bookmarkData, offset, this.timestamp);
        return this.saver.RecordStore.recordFor(this.slot, bookmarkData);
    }

    public int slot;
    public int bookId;
    public long position;
    public long timestamp;
    private final BookmarkSaver saver;
}
