package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The sample book as BookLoader reads it. */
public class BookTest {

    private static BookLoader loader;

    @BeforeClass
    public static void load() throws Exception {
        loader = new BookLoader(SampleBook.ROOT, new ResourceInputStream(BookTest.class), false);
        Phone.await("the book", BookLoader::isFinished);
    }

    private static String read(int record) throws Exception {
        RecordBuffer buffer = new RecordBuffer(loader.index.capacity, loader.index.index.descriptor);
        buffer.reader.setLastValue(record);
        buffer = loader.readRecord(buffer);
        return new String(buffer.data, 0, buffer.offset, "ISO8859_1");
    }

    @Test
    public void recordsAreReadFromTheSecondVolumeAndBackFromTheFirst() throws Exception {
        assertEquals(2, loader.index.toc.count);
        assertEquals(SampleBook.record(3, 3), read(13));
        assertEquals(SampleBook.record(0, 1), read(0));
        assertEquals(SampleBook.record(4, 2), read(15));
    }

    @Test
    public void recordNumbersMapToDivisionAndNumberAndBack() throws Exception {
        Selection selection = loader.seekRecord(new Selection(loader.index.index.descriptor), 6);
        assertEquals(2, selection.values[0]);
        assertEquals(2, selection.values[1]);
        assertEquals("Lighthouse|Lgt", selection.labels[0]);
        assertEquals(6, loader.getRecordNumber(selection));

        selection.values[0] = 3;
        selection.values[1] = 1;
        assertEquals(8, loader.getRecordNumber(selection));
        selection.values[1] = 4;
        assertEquals(-1, loader.getRecordNumber(selection));
        selection.values[0] = 8;
        selection.values[1] = 1;
        assertEquals(-1, loader.getRecordNumber(selection));
    }
}
