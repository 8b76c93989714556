/*
 * Loads the sample book once through BookLoader over class resources and checks what it reads. Two
 * tests use the shared loader: one reads records across the book's two volumes, the other maps
 * record numbers to a division and number and back. The other two stand alone: one opens a
 * resource by a backslash path, the other parses a header written by BookWriter and a VblArray
 * built byte by byte.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** The sample book as BookLoader reads it. */
public class BookTest {

    private static BookLoader loader;

    @BeforeClass
    public static void load() throws Exception {
        loader = new BookLoader(SampleBook.ROOT, new ResourceInputStream(BookTest.class), false);
        // Polls the loader's finished flag every 50 ms and fails after 20 seconds, so no test sees
        // a half-read book.
        Phone.await("the book", BookLoader::isFinished);
    }

    /**
     * The buffer is sized from the header and the record number goes in as the selection's last
     * value. The text is the bytes from 0 to the offset of the buffer readRecord returns, not the
     * one passed in.
     */
    private static String read(int record) throws Exception {
        RecordBuffer buffer = new RecordBuffer(loader.header.capacity, loader.header.index.descriptor);
        buffer.selection.setLastValue(record);
        buffer = loader.readRecord(buffer);
        return new String(buffer.data, 0, buffer.offset, "ISO8859_1");
    }

    @Test
    public void recordsAreReadFromTheSecondVolumeAndBackFromTheFirst() throws Exception {
        // Reading 13, then 0, then 15 moves from the second volume to the first and back.
        assertEquals(2, loader.header.toc.count);
        assertEquals(SampleBook.record(3, 3), read(13));
        assertEquals(SampleBook.record(0, 1), read(0));
        assertEquals(SampleBook.record(4, 2), read(15));
    }

    @Test
    public void aResourceNamedWithBackslashesOpens() throws Exception {
        ResourceInputStream in = new ResourceInputStream(BookTest.class);
        // The path has a leading backslash and backslashes between its parts, and the header next
        // to this class must still open.
        assertTrue(in.openResource("\\TalraRio\\" + SampleBook.ROOT + ".10h"));
        in.close();
    }

    @Test
    public void anEmptyLabelAndValuesOfNoWidthAreRead() throws Exception {
        // The first division's label is empty, so the label map holds a zero-length string.
        Map<String, byte[]> files = new BookWriter("T", false, 30, 1)
                .division("", "Out.").division("Sea|S", "In.").write("T");
        BookHeader header = new BookHeader(new ByteArrayInputStream(files.get("T.10h")));
        assertEquals(Arrays.asList("", "Sea|S"), Arrays.asList(header.index.getStrings(0)));

        // Values 0, 0 and 5: the two zeros take no bits, the 5 takes three.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // header size, an unread int, count, an unused int, five boundaries and the data size
        int[] params = {40, 40, 3, 0, 5, 0, 2, 2, 2, 3, 1};
        // Laid out as BookWriter.vblArray writes it: 40 is 20 plus four bytes per boundary, and
        // boundary w is the first index written in at least w bits, so indices 0 and 1 take no
        // bits and index 2 takes three.
        for (int param : params) {
            BookWriter.writeInt(out, param);
        }
        // The 5 is the top three bits 101; the rest is padding.
        out.write(0xA0);
        VblArray values = new VblArray(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(0, values.valueAt(0));
        assertEquals(0, values.valueAt(1));
        assertEquals(5, values.valueAt(2));
    }

    @Test
    public void recordNumbersMapToDivisionAndNumberAndBack() throws Exception {
        Selection selection = loader.seekRecord(new Selection(loader.header.index.descriptor), 6);
        assertEquals(2, selection.values[0]);
        assertEquals(2, selection.values[1]);
        assertEquals("Lighthouse|Lgt", selection.labels[0]);
        assertEquals(6, loader.getRecordNumber(selection));

        // Lighthouse has three records, so (2, 3) would be 7 and (3, 1) is 8.
        selection.values[0] = 3;
        selection.values[1] = 1;
        assertEquals(8, loader.getRecordNumber(selection));
        // A number past its division's end, and a division past the last, both give -1.
        selection.values[1] = 4;
        assertEquals(-1, loader.getRecordNumber(selection));
        selection.values[0] = 8;
        selection.values[1] = 1;
        assertEquals(-1, loader.getRecordNumber(selection));
    }
}
