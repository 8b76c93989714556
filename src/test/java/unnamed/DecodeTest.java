/*
 * Writes a one-division book of three texts with up to 30 pair rules, reads back its grammar and
 * single volume, and decodes each record from the offset the volume header gives. Fixed-width and
 * Huffman coding must both return each text followed by the record end byte.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DecodeTest {

    /**
     * Repeats such as "the tide" give pairs that occur often enough to become rules, so decoding
     * must expand them.
     */
    private static final String[] TEXTS = {
        "The tide comes in, the tide goes out.",
        "The tide, the tide, the tide-mill turns.",
        "Out."
    };

    /** Each record as the decoder writes it, the record's end terminal (0) included. */
    private static List<String> decodeAll(boolean huffman) throws Exception {
        Map<String, byte[]> files = new BookWriter("Test", huffman, 30, 1)
                .division("Sea|S", TEXTS).write("T");
        GrammarReader grammar = new GrammarReader(new ByteArrayInputStream(files.get("T.10g")));
        // At least one rule was made, so symbols beyond the terminals exist.
        assertTrue(grammar.symbolCount > grammar.terminalCount);
        Decompressor decompressor = new Decompressor(grammar, false);
        DataBlockReader volume = new DataBlockReader(new ByteArrayInputStream(files.get("T.1")), 8);
        BitInputStream bits = new BitInputStream(volume.buffer);
        List<String> records = new ArrayList<>();
        for (int i = 0; i < volume.header.count; i++) {
            // Each record starts on a byte boundary, at the offset the writer stored for it.
            bits.seek(volume.header.valueAt(i));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            decompressor.decode(bits, out);
            records.add(new String(out.toByteArray(), "ISO8859_1"));
        }
        return records;
    }

    /**
     * The record end terminal 0 decodes as a NUL byte, so each expected record ends with "\0".
     */
    private static List<String> ended(String... texts) {
        List<String> records = new ArrayList<>();
        for (String text : texts) {
            records.add(text + "\0");
        }
        return records;
    }

    @Test
    public void fixedWidthSymbolsExpandThroughTheRules() throws Exception {
        assertEquals(ended(TEXTS), decodeAll(false));
    }

    @Test
    public void huffmanCodedSymbolsExpandThroughTheRules() throws Exception {
        assertEquals(ended(TEXTS), decodeAll(true));
    }
}
