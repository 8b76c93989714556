/*
 * One preference kept as a record, split at the first '|', so values may contain '|' but keys may
 * not. An id of -1 marks an entry not yet written, and Settings copies in the id of each record it
 * writes.
 */
package unnamed;

public final class SettingEntry {

    public SettingEntry(Settings settings, StoredRecord record) {
        this.settings = settings;
        this.id = record.id;
        // Stored as "key|value"
        String text = new String(record.data);
        int separator = text.indexOf("|");
        this.key = text.substring(0, separator);
        this.value = text.substring(separator + 1);

    }

    public SettingEntry(Settings settings, String key, String value) {
        this.settings = settings;
        this.key = key;
        this.value = value;
        this.id = -1;
    }

    public final StoredRecord toRecord() {
        byte[] data = (key + "|" + value).getBytes();
        return RecordStore.recordFor(id, data);
    }

    public String value;
    public int id;
    public String key;
    private final Settings settings;
}
