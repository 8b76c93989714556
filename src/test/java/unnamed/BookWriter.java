/*
 * Builds a complete book in memory from labelled divisions of record texts and returns it as file
 * name to bytes. write first runs buildGrammar, which turns each text into byte symbols closed by
 * the end terminal and then keeps replacing the most frequent adjacent pair with a new rule
 * symbol. The sequences and rules it leaves are fields that the encoder, codeLengths, grammarFile
 * and expansionLength read afterwards. Records are then coded at a fixed width or with Huffman
 * codes, split into volumes, and described by a header file. All divisions must be added before
 * write, which reads them all and rebuilds the grammar on each call.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Test helper: writes a book in the format the reader reads. Terminals are the 256 byte values,
 * terminal 0 ends a record, pair rules follow the terminals and the end symbol comes last.
 * Files: ROOT.10g (GrammarReader), ROOT.10h (BookHeader, VolumeDescriptor, IndexFile) and one
 * file per volume (DataBlockReader). Help topics are divisions whose label begins with '#',
 * added last.
 */
final class BookWriter {

    /**
     * Written into the index part of the header as the break characters.
     */
    static final String BREAK_CHARS = " -,.;:!?)";
    /**
     * Written as the second byte of the index descriptor.
     */
    static final int BASE = 1;
    private static final int TERMINALS = 256;
    /**
     * Appended to every record, so it takes part in pair rules and decodes as a NUL byte.
     */
    private static final int RECORD_END = 0;

    /**
     * labels and firstRecords run in step, one entry per division; texts holds every record of
     * every division in the order added.
     */
    private final List<String> labels = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    private final List<Integer> firstRecords = new ArrayList<>();
    private final String title;
    private final boolean huffman;
    private final int maxRules;
    private final int volumeCount;

    /**
     * huffman picks Huffman codes over fixed-width symbols, maxRules caps the pair rules made, and
     * volumeCount sets how many volume files the records are split across.
     */
    BookWriter(String title, boolean huffman, int maxRules, int volumeCount) {
        this.title = title;
        this.huffman = huffman;
        this.maxRules = maxRules;
        this.volumeCount = volumeCount;
    }

    BookWriter division(String label, String... records) {
        labels.add(label);
        // A division's first record is the count of records added before it, so an empty division
        // shares its first record with the next one.
        firstRecords.add(texts.size());
        for (String text : records) {
            texts.add(text);
        }
        return this;
    }

    /** Number of records before the first help topic. */
    int startPage() {
        // For "Sea" with three records then "#Help" with two, the '#' label is at index 1 and the
        // result is 3; with no '#' label it is the whole record count.
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).startsWith("#")) {
                return firstRecords.get(i);
            }
        }
        return texts.size();
    }

    /** Each record's symbols, and the pair rules, as buildGrammar leaves them. */
    private List<int[]> sequences;
    private int[][] rules;

    /** Writes ROOT.10g, ROOT.10h and the volumes into dir. */
    void writeTo(File dir, String root) throws IOException {
        dir.mkdirs();
        for (Map.Entry<String, byte[]> file : write(root).entrySet()) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, file.getKey()))) {
                out.write(file.getValue());
            }
        }
    }

    /** File name to contents. */
    Map<String, byte[]> write(String root) {
        // Must come first: it fills sequences and rules, which every step below reads.
        buildGrammar();
        // Symbols 0 to 255 are terminals, rule i is symbol 256 + i, and the end symbol is one past
        // the last rule, so with 30 rules it is 286.
        int symbolCount = TERMINALS + rules.length;
        int endSymbol = symbolCount;
        int fixedWidth = ByteUtil.ceilLog2(symbolCount);
        byte[] lengths = huffman ? codeLengths(symbolCount) : null;
        int[] codes = huffman ? new HuffmanTable(lengths, endSymbol, true).codes : null;

        Map<String, byte[]> files = new LinkedHashMap<>();
        // LinkedHashMap keeps the files in the order put: grammar, volumes, then header.
        files.put(root + ".10g", grammarFile(symbolCount, endSymbol, fixedWidth, lengths));

        // Volumes: contiguous runs of records, each record on a byte boundary.
        int perVolume = (texts.size() + volumeCount - 1) / volumeCount;
        List<String> names = new ArrayList<>();
        List<int[]> entries = new ArrayList<>();
        int totalLength = 0;
        // Records are split in order, rounding up: 7 records in 2 volumes give 4 per volume, so
        // volume 1 holds records 0 to 3 and volume 2 holds records 4 to 6.
        for (int v = 0; v < volumeCount; v++) {
            int first = v * perVolume;
            int last = Math.min(texts.size(), first + perVolume);
            BitWriter data = new BitWriter();
            int[] offsets = new int[last - first];
            for (int r = first; r < last; r++) {
                // The offset is in whole bytes from the start of the data block; it is exact
                // because each earlier record was padded to a byte boundary.
                offsets[r - first] = data.size();
                for (int symbol : sequences.get(r)) {
                    if (huffman) {
                        data.write(codes[symbol], lengths[symbol]);
                    } else {
                        data.write(symbol, fixedWidth);
                    }
                }
                // Without the padding, the next record would start inside a byte that size() does
                // not count.
                data.alignToByte();
            }
            byte[] block = data.toByteArray();
            ByteArrayOutputStream volume = new ByteArrayOutputStream();
            // A volume holds its record count, the VblArray of record offsets, the block length
            // and the block.
            writeInt(volume, last - first);
            byte[] recordOffsets = vblArray(offsets);
            volume.write(recordOffsets, 0, recordOffsets.length);
            writeInt(volume, block.length);
            volume.write(block, 0, block.length);
            volume.write(0); // no string map
            String name = root + "." + (v + 1);
            files.put(name, volume.toByteArray());
            names.add(name);
            // The first record, record count and block length, written per volume into the header.
            entries.add(new int[] {first, last - first, block.length});
            totalLength += block.length;
        }
        files.put(root + ".10h", headerFile(names, entries, totalLength));
        return files;
    }

    private void buildGrammar() {
        sequences = new ArrayList<>();
        for (String text : texts) {
            // ISO-8859-1 gives one byte per character; masking with 255 turns the signed byte into
            // terminal 0 to 255.
            byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
            int[] sequence = new int[bytes.length + 1];
            for (int i = 0; i < bytes.length; i++) {
                sequence[i] = bytes[i] & 255;
            }
            sequence[bytes.length] = RECORD_END;
            sequences.add(sequence);
        }
        // Pair rules: the most frequent adjacent pair inside a record becomes a rule.
        List<int[]> made = new ArrayList<>();
        while (made.size() < maxRules) {
            Map<Long, Integer> counts = new HashMap<>();
            long best = -1;
            // Starting at 1 means a pair must occur at least twice to be chosen, and the first
            // pair to reach a new highest count wins ties; when no pair repeats, best stays -1 and
            // rule making stops.
            int bestCount = 1;
            for (int[] sequence : sequences) {
                // Pairs are counted only inside one record, but the pair ending in RECORD_END
                // counts too, so "Out." yields '.' followed by 0.
                for (int i = 0; i + 1 < sequence.length; i++) {
                    // The left symbol fills the high 32 bits and the right the low ones; both are
                    // non-negative, so each pair gets its own positive key.
                    long pair = ((long) sequence[i] << 32) | sequence[i + 1];
                    int count = counts.merge(pair, 1, Integer::sum);
                    if (count > bestCount) {
                        bestCount = count;
                        best = pair;
                    }
                }
            }
            if (best < 0) {
                break;
            }
            int left = (int) (best >> 32);
            int right = (int) best;
            // Rules are numbered in the order made, so both sides of a rule are symbols smaller
            // than its own.
            int symbol = TERMINALS + made.size();
            made.add(new int[] {left, right});
            for (int s = 0; s < sequences.size(); s++) {
                int[] sequence = sequences.get(s);
                int[] replaced = new int[sequence.length];
                int n = 0;
                for (int i = 0; i < sequence.length; i++) {
                    // Replacement runs left to right without overlap: with rule (a, a), "aaa"
                    // becomes the rule followed by a.
                    if (i + 1 < sequence.length && sequence[i] == left && sequence[i + 1] == right) {
                        replaced[n++] = symbol;
                        i++;
                    } else {
                        replaced[n++] = sequence[i];
                    }
                }
                int[] shorter = new int[n];
                System.arraycopy(replaced, 0, shorter, 0, n);
                sequences.set(s, shorter);
            }
        }
        rules = made.toArray(new int[0][]);
    }

    /**
     * Counts the terminals a symbol stands for: a terminal is 1, rule (t, h) is 2, and a rule of
     * that rule and e is 3.
     */
    private int expansionLength(int symbol) {
        return symbol < TERMINALS ? 1
                : expansionLength(rules[symbol - TERMINALS][0])
                        + expansionLength(rules[symbol - TERMINALS][1]);
    }

    /** Huffman code lengths of the symbols the records use; unused symbols get none. */
    private byte[] codeLengths(int symbolCount) {
        // The extra slot is the end symbol's; no sequence holds it, so its length stays 0.
        int[] frequency = new int[symbolCount + 1];
        for (int[] sequence : sequences) {
            for (int symbol : sequence) {
                frequency[symbol]++;
            }
        }
        // Entries are {weight, node}, lightest first.
        PriorityQueue<long[]> queue = new PriorityQueue<>((a, b) -> Long.compare(a[0], b[0]));
        List<int[]> children = new ArrayList<>();
        for (int symbol = 0; symbol <= symbolCount; symbol++) {
            if (frequency[symbol] > 0) {
                queue.add(new long[] {frequency[symbol], symbol});
            }
        }
        // Merged nodes are numbered from symbolCount + 1, so any node above symbolCount is
        // internal and its children sit at index node - symbolCount - 1.
        int node = symbolCount + 1;
        while (queue.size() > 1) {
            long[] a = queue.poll();
            long[] b = queue.poll();
            children.add(new int[] {(int) a[1], (int) b[1]});
            queue.add(new long[] {a[0] + b[0], node++});
        }
        byte[] lengths = new byte[symbolCount + 1];
        // The one node left is the root; each used symbol's code length is its depth below it.
        assignDepth(lengths, children, (int) queue.poll()[1], 0, symbolCount);
        return lengths;
    }

    private static void assignDepth(byte[] lengths, List<int[]> children, int node, int depth,
            int symbolCount) {
        if (node <= symbolCount) {
            // When only one symbol is used it is the root itself, and it still gets length 1.
            lengths[node] = (byte) Math.max(depth, 1);
            return;
        }
        int[] pair = children.get(node - symbolCount - 1);
        assignDepth(lengths, children, pair[0], depth + 1, symbolCount);
        assignDepth(lengths, children, pair[1], depth + 1, symbolCount);
    }

    private byte[] grammarFile(int symbolCount, int endSymbol, int fixedWidth, byte[] lengths) {
        BitWriter payload = new BitWriter();
        // With Huffman codes the payload starts with the length count, the width 5 and each length
        // in 5 bits.
        if (lengths != null) {
            payload.write(lengths.length, 32);
            payload.write(5, 32);
            for (byte length : lengths) {
                payload.write(length, 5);
            }
        }
        payload.write(0, 32); // no extra values
        // All left sides come first, then all right sides.
        for (int side = 0; side < 2; side++) {
            // Each side starts at this width and grows by one bit after the rule whose symbol
            // equals the current width's all-ones mask.
            int width = ByteUtil.ceilLog2(TERMINALS);
            int mask = (1 << width) - 1;
            for (int j = TERMINALS; j < symbolCount; j++) {
                payload.write(rules[j - TERMINALS][side], width);
                if (j == mask) {
                    width++;
                    mask = (1 << width) - 1;
                }
            }
        }
        byte[] body = payload.toByteArray();
        // longest is the longest expansion of any symbol and lookup the sum of all of them; with
        // no rules they are 1 and 256.
        int longest = 1;
        int lookup = 0;
        for (int symbol = 0; symbol < symbolCount; symbol++) {
            int length = expansionLength(symbol);
            longest = Math.max(longest, length);
            lookup += length;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first int counts the bytes after it: eleven more ints (44 bytes) and the body. The 1
        // or 0 flag tells whether Huffman lengths are present.
        int[] header = {body.length + 44, 40, rules.length, TERMINALS, endSymbol, RECORD_END,
            fixedWidth, 0, longest, lookup, lengths != null ? 1 : 0, 0};
        for (int value : header) {
            writeInt(out, value);
        }
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    private byte[] headerFile(List<String> names, List<int[]> entries, int totalLength) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The title follows an int length, the charset name a one-byte length.
        byte[] titleBytes = title.getBytes(StandardCharsets.ISO_8859_1);
        writeInt(out, titleBytes.length);
        out.write(titleBytes, 0, titleBytes.length);
        writeString(out, "ISO8859_1");
        int longest = 0;
        for (String text : texts) {
            longest = Math.max(longest, text.length());
        }
        int startPage = startPage();
        // After a 0 come startPage and the count of help records, which run from startPage to the
        // end; longest counts characters, equal to bytes in ISO-8859-1.
        int[] values = {0, startPage, texts.size() - startPage, longest + 1, longest, 0};
        for (int value : values) {
            writeInt(out, value);
        }
        // VolumeDescriptor
        writeInt(out, names.size());
        writeInt(out, totalLength);
        for (int v = 0; v < names.size(); v++) {
            byte[] name = names.get(v).getBytes(StandardCharsets.ISO_8859_1);
            // An entry's size counts itself: four bytes of size, four of name length, the name and
            // three ints, so "T.1" gives 23.
            writeInt(out, 20 + name.length);
            writeInt(out, name.length);
            out.write(name, 0, name.length);
            for (int value : entries.get(v)) {
                writeInt(out, value);
            }
        }
        // IndexFile: header, descriptor, break characters, charset
        byte[] name = BREAK_CHARS.getBytes(StandardCharsets.ISO_8859_1);
        byte[] charset = "ISO8859_1".getBytes(StandardCharsets.ISO_8859_1);
        writeInt(out, name.length);
        writeInt(out, charset.length);
        byte[] descriptor = {3, BASE, 0, 1, 2};
        out.write(descriptor, 0, descriptor.length);
        out.write(name, 0, name.length);
        out.write(charset, 0, charset.length);
        out.write(1); // labelled divisions
        out.write(0); // numbered records
        // StringMap of the division labels
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        writeString(map, "ISO8859_1");
        writeInt(map, labels.size());
        for (String label : labels) {
            writeString(map, label);
        }
        writeInt(out, map.size());
        out.write(map.toByteArray(), 0, map.size());
        // Division to first record, with the record count last
        int[] firsts = new int[labels.size() + 1];
        // Divisions of 2 and 3 records give 0, 2 and 5: each division's first record, then the
        // total.
        for (int i = 0; i < labels.size(); i++) {
            firsts[i] = firstRecords.get(i);
        }
        firsts[labels.size()] = texts.size();
        byte[] level = vblArray(firsts);
        out.write(level, 0, level.length);
        return out.toByteArray();
    }

    /** A VblArray of growing values: each value in the width of the widest so far. */
    static byte[] vblArray(int[] values) {
        // widest is at least 1, and boundaries has widest + 2 slots.
        int widest = 1;
        for (int value : values) {
            widest = Math.max(widest, ByteUtil.ceilLog2(value));
        }
        int[] boundaries = new int[widest + 2];
        BitWriter data = new BitWriter();
        int width = 1;
        for (int i = 0; i < values.length; i++) {
            // Widths only grow: a value needing fewer bits is still written at the current width.
            int needed = Math.max(width, ByteUtil.ceilLog2(values[i]));
            while (width < needed) {
                // boundaries[w] is the index of the first value written in at least w bits; a jump
                // of several bits records the same index for each width passed.
                boundaries[++width] = i;
            }
            data.write(values[i], width);
        }
        // The remaining slots get values.length, so the last slot always marks the end.
        while (width <= widest) {
            boundaries[++width] = values.length;
        }
        byte[] bits = data.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Counts the bytes after the first int through the data length: five ints plus four bytes
        // per boundary, so 40 for five boundaries.
        int paramSize = 20 + 4 * boundaries.length;
        writeInt(out, paramSize);
        writeInt(out, paramSize); // the first, unread int of the parameters
        writeInt(out, values.length);
        writeInt(out, 0);
        writeInt(out, boundaries.length);
        for (int boundary : boundaries) {
            writeInt(out, boundary);
        }
        writeInt(out, bits.length);
        out.write(bits, 0, bits.length);
        return out.toByteArray();
    }

    /** A string after its length in one byte. */
    private static void writeString(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    static void writeInt(ByteArrayOutputStream out, int value) {
        byte[] buf = new byte[4];
        ByteUtil.writeInt(buf, 0, value);
        out.write(buf, 0, 4);
    }

    /** Bits, most significant first. */
    static final class BitWriter {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private int current;
        private int used;

        void write(int value, int width) {
            for (int bit = width - 1; bit >= 0; bit--) {
                // Takes bits from width - 1 down to 0; bits of value above width are dropped.
                current = (current << 1) | ((value >>> bit) & 1);
                // A full byte goes out at once, so current never holds more than 7 bits between
                // calls.
                if (++used == 8) {
                    bytes.write(current);
                    current = 0;
                    used = 0;
                }
            }
        }

        void alignToByte() {
            if (used > 0) {
                // Pads with zero bits to the next byte; does nothing when already aligned.
                write(0, 8 - used);
            }
        }

        /** Whole bytes written so far. */
        int size() {
            return bytes.size();
        }

        byte[] toByteArray() {
            // Pads the last byte, so any later write begins a new byte.
            alignToByte();
            return bytes.toByteArray();
        }
    }
}
