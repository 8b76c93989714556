/*
 * Keeps the application preferences as string pairs in a "Preferences" record store, mirrored in a
 * Hashtable of SettingEntry objects. loadEntries must run before any getter, because it builds
 * that table; an empty store is filled with defaults, each written at once. Every setter goes
 * through putValue straight to the store, and the typed getters parse the stored strings.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public final class Settings {

    private static final Settings instance = new Settings();
    private int capacity = 32;
    private int[] recordRange;
    private int[] recordRangeCopy;
    
    public Settings(){
        this.recordStore = new RecordStore("Preferences", this.capacity);
    }
    
    public final void flush() {
        recordStore.close();
    }
    
    public final void loadEntries() {
        recordStore.open();

        if (recordStore.getRecordCount() == 0) {
            this.settingEntries = new Hashtable<String, SettingEntry>(this.capacity);
            this.setDefaults();
            return;
        }

        this.readEntries();
    }

    /**
     * If two records hold the same key, the one enumerated last wins.
     */
    private void readEntries() {
        Hashtable records = recordStore.records;
        int size = records.size();
        this.settingEntries = new Hashtable<String, SettingEntry>(size);
        Enumeration keys = records.keys();

        while (keys.hasMoreElements()) {
            Integer id = (Integer) keys.nextElement();
            StoredRecord record = (StoredRecord) records.get(id);
            if (record.isDeleted()) {
                continue;
            }

            SettingEntry entry = new SettingEntry(this, record);

            this.settingEntries.put(entry.key, entry);
        }
    }
    
    public static Settings getInstance() {
        return instance;
    }
    
    private void setDefaults() {
        this.saveFont(Font.getDefaultFont());
        this.putValue("TEXTCOLOR", "128");
        this.putValue("HEADERCOLOR", "13434879");
        this.putValue("PAGECOLOR", "16777215");
        this.putValue("FOCUSCOLOR", "65535");
        this.putValue("SELECTCOLOR", "16766720");
        this.putValue("BORDERCOLOR", "128");
        this.putValue("THEME_ID", "0");
        this.putValue("SHOWHEADER", "true ");
        this.putValue("INDENT_SIZE", "2");
        this.putValue("RIGHT_PAGE", "true ");
        this.putValue("START_RECORD", "0");
        this.putValue("START_COUNT", "0");
        this.putValue("BOOK_MARK_SORT_ORDER", "2");
        this.putValue("BOOK_MARK_SORT_SENSE", "false");
        this.putValue("QUOTE_MASTER_ON", "true ");
        this.putValue("SEARCH_CALIBRATED", "false");
        this.putValue("DECODE_RATE", "0");
        this.putValue("LONGEST_CALIBRATION", "0");
        this.putValue("FIRST_SEARCH_CHAPTER", "0");
        this.putValue("LAST_SEARCH_CHAPTER", "1");
        this.putValue("SEARCH_STRING", "");
    }
    
    public final void saveFont(Font font) {
        this.putValue("FF", "" + font.getFace());
        this.putValue("FS", "" + font.getStyle());
        this.putValue("FZ", "" + font.getSize());
    }
    
    /**
     * Throws NumberFormatException if FF, FS or FZ is absent, because getString then yields null.
     */
    public final Font getFont() {
        return Font.getFont(Integer.parseInt(this.getString("FF")), Integer.parseInt(this.getString("FS")), Integer.parseInt(this.getString("FZ")));
    }
    
    /**
     * True is stored as "true " with a trailing space, but getBoolean only checks the "true"
     * prefix, so both forms read correctly.
     */
    public final void setBoolean(String propertyName, boolean value){
        this.putValue(propertyName, value ? "true " : "false");
    }
    
    public final boolean getBoolean(String propertyName){
        String value;
        if((value = this.getString(propertyName)) == null) return false;
        return value.startsWith("true");
    }
    
    public final void setInt(String propertyName, int value){
        this.putValue(propertyName, "" + value);
    }
    
    /**
     * A missing key gives -1; a stored value that is not a plain integer, such as a boolean, makes
     * parseInt throw.
     */
    public final int getInt(String propertyName){
        String value;
        if((value = this.getString(propertyName)) == null) return -1;
        return Integer.parseInt(value);
    }
    
    private String getString(String key) {
        SettingEntry entry = (SettingEntry) this.settingEntries.get(key);
        if (entry == null) {
            return null;
        }
        return entry.value;
    }
    
    /**
     * Creates the entry on first use, writes it, and keeps the id of the written record on the
     * entry so its next write uses that id.
     */
    private void putValue(String key, String value) {
        SettingEntry entry = (SettingEntry) this.settingEntries.get(key);
        if (entry == null) {
            entry = new SettingEntry(this, key, value);
            this.settingEntries.put(key, entry);
        } else {
            entry.value = value;
        }

        StoredRecord record = entry.toRecord();
        this.recordStore.write(record);
        entry.id = record.id;
    }
    
    /**
     * Both start-record arrays are built lazily as {START_RECORD, 0} and returned as shared
     * mutable arrays, so changes made through a returned array are seen by every later caller.
     * Only recordRangeCopy is ever saved back, by saveStartRecord.
     */
    public final int[] getStartRecords(){
        if (this.recordRange == null) {
            this.recordRange = new int[2];
            this.recordRange[0] = this.getInt("START_RECORD");
            this.recordRange[1] = 0;
        }

        return this.recordRange;
    }
    
    public final int[] getStartRecordsCache(){
        if(recordRangeCopy == null){
            recordRangeCopy = new int[2];
            recordRangeCopy[0] = getInt("START_RECORD");
            recordRangeCopy[1] = 0;
        }
        return recordRangeCopy;
    }
    
    /**
     * Saves element 0 of the cache array as START_RECORD, and does nothing if getStartRecordsCache
     * has never been called.
     */
    public final void saveStartRecord(){
        if (recordRangeCopy == null) {
            return;
        }
        setInt("START_RECORD", recordRangeCopy[0]);
    }
    
    private Hashtable settingEntries;
    public RecordStore recordStore;

}
