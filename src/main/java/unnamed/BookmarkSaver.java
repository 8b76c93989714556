/*
 * When run, saves a bookmark for the book in currentId into the "BookMarks" record store, which
 * holds at most 32 entries. Each run opens the store, rebuilds the entry list, and updates the
 * entry for that book or adds a new one. When all 32 slots are taken, it reuses the entry with the
 * oldest timestamp. It then writes the record, closes the store, drops the list and sets currentId
 * back to -1.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class BookmarkSaver implements Runnable {

    public BookmarkSaver() {
        this.oldest = null;
    }

    public static BookmarkSaver getInstance() {
        return instance;
    }

    /**
     * Deleted records are skipped. oldest ends up as the entry with the smallest timestamp, and it
     * is null only when there are no entries, which the overwrite branch in run never meets
     * because that branch needs 32.
     */
    private void loadEntries() {
        this.RecordStore.open();
        int count;
        int capacity = count = this.RecordStore.getRecordCount();
        // The Vector gets a capacity of at least one, even when the store is empty.
        if (count <= 1) {
           capacity = 1;
        }

        this.BookmarkRecords = new Vector<BookmarkEntry>(capacity);
        Hashtable records = this.RecordStore.records;
        long oldestTime = Long.MAX_VALUE;
        Enumeration keys = records.keys();

        while (keys.hasMoreElements()) {
            Integer id = (Integer) keys.nextElement();
            StoredRecord record = (StoredRecord) records.get(id);
            if (record.isDeleted()) {
                continue;
            }

            BookmarkEntry entry = new BookmarkEntry(this, record, id);
            this.BookmarkRecords.addElement(entry);
            if (entry.timestamp < oldestTime) {
                this.oldest = entry;
                oldestTime = entry.timestamp;
            }
        }
    }

    /**
     * The store is created lazily in run, so a flush before any run does nothing.
     */
    public final void flush() {
        if (this.RecordStore != null) {
            this.RecordStore.close();
        }
    }

    /**
     * Falls back to new Date() when no Calendar is available; both give milliseconds since the
     * epoch.
     */
    private static long now() {
        Date date = null;
        Calendar calendar;
        if ((calendar = Calendar.getInstance()) != null) {
            date = calendar.getTime();
        } else {
            date = new Date();
        }

        return date.getTime();
    }

    public final void run() {
        if (this.RecordStore == null) {
            this.RecordStore = new RecordStore("BookMarks", 32);
        }

        this.loadEntries();
        long time = now();
        // Time relative to a fixed base instant
        long elapsed = time - 1166832000000L;
        BookmarkEntry found = null;
        StoredRecord record = null;
        int size = this.BookmarkRecords.size();

        for (int i = 0; i < size; ++i) {
            BookmarkEntry entry = (BookmarkEntry) this.BookmarkRecords.elementAt(i);
            if (entry.bookId != this.currentId) {
                continue;
            }

            found = entry;
            break;
        }

        if (found != null) {
            found.timestamp = time;
            found.position = elapsed;
            record = found.toRecord();
        } else if (size < 32) {
            // Uses the same 20-byte layout that BookmarkEntry reads: book id, then elapsed, then
            // the current time.
            byte[] data = new byte[20];
            int offset = 0 + ByteUtil.writeInt(data, 0, this.currentId);
            offset += ByteUtil.writeLong(data, offset, elapsed);
            ByteUtil.writeLong(data, offset, time);
            record = this.RecordStore.newRecord(data);
        } else {
            // All slots are used: overwrite the oldest bookmark
            this.oldest.bookId = this.currentId;
            this.oldest.timestamp = time;
            this.oldest.position = elapsed;
            record = this.oldest.toRecord();
        }

        this.RecordStore.write(record);
        this.RecordStore.close();
        this.reset();
        // Resets currentId to its initial -1 while holding this object's lock.
        synchronized (this) {
            this.currentId = -1;
        }
    }

    private void reset() {
        this.BookmarkRecords = null;
        this.oldest = null;
    }

    private Vector BookmarkRecords;
    public RecordStore RecordStore;
    private BookmarkEntry oldest;
    public static final BookmarkSaver instance = new BookmarkSaver();
    private int currentId = -1;
}
