/*
 * Maps a path of per-level selection values to a flat row position and back, using VblArray tables
 * that hold child start offsets for each level, plus optional string labels per level. load reads
 * the header, the label tables and all but the last table; addLevel must supply that last table
 * before getValue is used. resolveIndex walks down from level 0, encodeIndex walks up from a row,
 * and the instance arrays are reused by every call.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class IndexFile {
    private String[] resultStrings;
    private int[] indexBuffer;
    public IndexDescriptor descriptor;
    private int[] scratch;
    private StringMap[] stringTables;
    private int levelCount;
    private int baseValue;
    private VblArray[] levels;
    public String breakChars;

    public final void load(InputStream stream) throws ResourceException {
        try {
            this.readHeader(stream);
            this.levelCount = this.descriptor.valueCount;
            this.baseValue = this.descriptor.baseValue;

            // One flag byte for each level except the deepest says whether a StringMap for that
            // level follows in the stream.
            boolean[] hasStringMap = new boolean[this.levelCount - 1];
            boolean anyStringMap = false;

            for (int i = 0; i < this.levelCount - 1; i++) {
                int hasMap = stream.read();

                hasStringMap[i] = hasMap != 0;
                anyStringMap = anyStringMap || hasStringMap[i];
            }

            this.stringTables = new StringMap[this.levelCount - 1];
            this.resultStrings = new String[this.levelCount - 1];
            this.indexBuffer = new int[this.levelCount];

            if (anyStringMap) {
                for (int i = 0; i < this.levelCount - 1; i++) {
                    if (hasStringMap[i]) {
                        this.stringTables[i] = new StringMap(stream);
                    }
                }
            }

            this.levels = new VblArray[this.levelCount - 1];

            // Only levelCount-2 tables are read; slot levelCount-2 stays null until addLevel fills
            // it.
            for (int i = 0; i < this.levelCount - 2; i++) {
                this.levels[i] = new VblArray(stream);
            }
        } catch (IOException ex) {
            throw new ResourceException(
                    new StringBuffer()
                            .append(" VBLIndex file constructor : IOException ")
                            .append(ex.getMessage())
                            .toString());
        }

        this.scratch = new int[2];
    }

    private void readHeader(InputStream stream) throws ResourceException {
        byte[] headerBuf = new byte[8];

        // The header is two little-endian lengths, for the break characters and then the charset
        // name; the descriptor sits between the header and those two strings.
        ByteUtil.readFully("VBa", headerBuf, stream);

        int breakCharsLen = ByteUtil.readInt(headerBuf, 0);
        int charsetLen = ByteUtil.readInt(headerBuf, 4);
        byte[] breakCharsBuf = new byte[breakCharsLen];
        byte[] charsetBuf = new byte[charsetLen];

        this.descriptor = new IndexDescriptor(stream);
        ByteUtil.readFully("VBb", breakCharsBuf, stream);
        ByteUtil.readFully("VBc", charsetBuf, stream);

        try {
            // The charset name itself is stored as ISO-8859-1 text and is then used to decode the
            // break characters.
            String charset = new String(charsetBuf, "ISO8859_1");

            this.breakChars = new String(breakCharsBuf, charset);
        } catch (UnsupportedEncodingException uee) {
            throw new ResourceException(" IndexFile : Unsupported Encoding " + uee.getMessage());
        }
    }

    private int resolveIndex(int[] values, int depth) throws ResourceException {
        // Entry a of a level table starts a's children in the next level and entry a+1 closes that
        // span, so the highest usable level-0 position is count-2.
        int upperBound = this.levels[0].count - 2;
        int lowerBound = 0;

        for (int level = 0; level < depth; level++) {
            if (values[level] < this.baseValue) {
                return -1;
            }

            // Each value is relative to its parent's first child and offset by baseValue: with
            // base 1, values {2,3} and levels[0] holding 10 at 1 and 15 at 2, level 0 gives
            // position 1 with children 10..14, and level 1 gives 10+3-1 = 12.
            int adjusted = lowerBound + values[level] - this.baseValue;

            if (adjusted < 0 || adjusted > upperBound) {
                return -1;
            }

            if (level == depth - 1) {
                return adjusted;
            }

            upperBound = this.levels[level].valueAt(adjusted + 1) - 1;
            lowerBound = this.levels[level].valueAt(adjusted);
        }
        return lowerBound;
    }

    public final long getValue(int index) throws ResourceException {
        // A negative index, such as the -1 from a failed lookup, is passed back unchanged.
        if (index < 0) {
            return index;
        }

        return this.levels[this.levelCount - 2].valueAt(index);
    }

    public final int indexOf(Selection sel) throws ResourceException {
        for (int level = 0; level < this.levelCount - 1; level++) {
            this.indexBuffer[level] = sel.values[level];
        }

        return resolveIndex(this.indexBuffer, this.levelCount - 1);
    }

    public final void encodeIndex(Selection sel, int rowIndex) throws ResourceException {
        int remaining = rowIndex;

        // The deepest slot keeps the raw row index instead of a relative value.
        this.indexBuffer[this.levelCount - 1] = rowIndex;

        for (int level = this.levelCount - 2; level > 0; level--) {
            // The code treats scratch[0] as the parent position and scratch[1] as the start of
            // that parent's children, so each level gets a base-offset relative value and indexOf
            // on the filled selection resolves to rowIndex again.
            this.scratch = this.levels[level - 1].lookupRange(remaining, this.scratch);
            this.indexBuffer[level] = remaining - this.scratch[1] + this.baseValue;
            remaining = this.scratch[0];
        }

        this.indexBuffer[0] = remaining + this.baseValue;

        for (int level = 0; level < this.levelCount; level++) {
            sel.values[level] = this.indexBuffer[level];
        }

        this.fillStrings(sel);
    }

    public final void fillStrings(Selection sel) {
        if (this.stringTables != null) {
            // Labels are indexed from zero, hence the baseValue subtraction; levels without a
            // StringMap keep whatever label they had.
            if (sel.labels == null) {
                sel.labels = new String[this.levelCount];
            }

            for (int level = 0; level < this.levelCount - 1; level++) {
                if (this.stringTables[level] != null) {
                    sel.labels[level] = this.stringTables[level].get(sel.values[level] - this.baseValue);
                }
            }
        }
    }

    private String lookupString(int level, int index) {
        if (this.stringTables != null && this.stringTables[level] != null) {
            return this.stringTables[level].get(index);
        }

        return null;
    }

    public final void addLevel(VblArray level) {
        this.levels[this.levelCount - 2] = level;
    }

    public final boolean hasStrings(int level) {
        if (this.stringTables[level] != null) {
            return true;
        }
        return false;
    }

    public final String[] getStrings(int level) {
        if (this.stringTables[level] != null) {
            return this.stringTables[level].strings;
        }

        return null;
    }

    public final int[] mapRange(Selection sel, int depth, int[] range) throws ResourceException {
        // Walks down like resolveIndex through depth levels, then rewrites the span as base-offset
        // bounds: children 10..14 with base 1 become {1, 5}, and an out-of-range value gives {-1,
        // -1}.
        range[1] = this.levels[0].count - 2;
        range[0] = 0;

        for (int level = 0; level < depth; level++) {
            range[0] = range[0] + sel.values[level] - this.baseValue;

            if (range[0] < 0 || range[0] > range[1]) {
                range[0] = -1;
                range[1] = -1;

                return range;
            }

            range[1] = this.levels[level].valueAt(range[0] + 1) - 1;
            range[0] = this.levels[level].valueAt(range[0]);
        }

        range[1] = range[1] - range[0] + this.baseValue;
        range[0] = this.baseValue;

        return range;
    }

    public final String[] getStringsFor(Selection sel) {
        // The same result array is overwritten on each call, with null for levels that have no
        // labels.
        for (int level = 0; level < this.levelCount - 1; level++) {
            this.resultStrings[level] = lookupString(level, sel.values[level] - this.baseValue);
        }

        return this.resultStrings;
    }
}
