/*
 * Checks the book reader against the sample book. The class setup starts the phone, goes to the
 * main menu and opens the viewer once, so the viewer test begins on the first page of the first
 * record. The other tests run without the screens: they drive the line wrapper, the two int-keyed
 * maps and the page builder directly and check what they produce.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReadTest {

    /**
     * Runs once for the class, so every test here shares one started phone and one open viewer.
     */
    @BeforeClass
    public static void startAndOpenTheViewer() {
        Phone.start();
        Phone.toMainMenu();
        Phone.openViewer();
    }

    @Test
    public void viewerReadsByLineAndPageAndBackKeepsThePlace() {
        List<String> first = Phone.paint().strings();
        assertEquals("Harbour:1", first.get(0));
        assertTrue(first.get(1).startsWith("  The harbour"));
        // The visible lines after the header, joined with spaces and trimmed of the indent, must
        // be a prefix of the record, so wrapping neither drops nor reorders words on the first
        // page.
        String shown = String.join(" ", first.subList(1, first.size())).trim();
        assertTrue(shown, SampleBook.record(0, 1).startsWith(shown));

        Phone.press(Canvas.DOWN);
        List<String> down = Phone.paint().strings();
        // DOWN scrolls by one line: the former second text line becomes the first, still just
        // under the header.
        assertEquals(first.get(2), down.get(1));

        List<String> page = down;
        // Each RIGHT turns a page that repeats the last line of the page before as its first text
        // line; the loop stops once the header no longer reads Harbour:1.
        do {
            Phone.press(Canvas.RIGHT);
            List<String> next = Phone.paint().strings();
            assertEquals(page.get(page.size() - 1), next.get(1));
            page = next;
        } while (page.get(0).equals("Harbour:1"));
        assertEquals("Harbour:2", page.get(0));

        // Leaving the viewer while it shows Harbour:2 stores 1 as the start record.
        Phone.command("Back");
        Phone.awaitScreen(MenuItem.class);
        assertEquals(1, Settings.getInstance().getInt("START_RECORD"));
    }

    /** The lines that a wrapper of this width makes of the text, hyphens taken out again. */
    private static String wrapAndJoin(String text, int width) {
        LineWrapper wrapper = new LineWrapper(width, Font.getDefaultFont(), BookWriter.BREAK_CHARS,
                100, 0);
        char[] chars = text.toCharArray();
        // The length is cast to short, so the text must stay under 32768 characters.
        int lines = wrapper.wrap(chars, (short) chars.length);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < lines; i++) {
            // The wrapped line is copied into an array exactly lineWidth(i) characters long.
            String shown = new String(wrapper.copyLine(new char[wrapper.lineWidth(i)], i, 0));
            // Each line fits, or is a single letter and the hyphen.
            assertTrue(shown, Font.getDefaultFont().stringWidth(shown) <= width
                    || (shown.length() == 2 && shown.endsWith("-")));
            // A line ending in a hyphen held part of a cut word, so the hyphen is dropped and no
            // space is added; other lines get a trailing space. For example "Harbourmaster-" then
            // "assistant" joins back to "Harbourmasterassistant".
            joined.append(shown.endsWith("-") ? shown.substring(0, shown.length() - 1) : shown + " ");
        }
        assertTrue(lines >= 3);
        return joined.toString().trim();
    }

    /**
     * The timeout makes a wrap that never moves past a letter fail instead of hanging.
     */
    @Test(timeout = 20000)
    public void aWordTooWideForALineIsCutWithAHyphen() {
        Font font = Font.getDefaultFont();
        String word = "Harbourmasterassistantdeputyclerk";
        // At half the word's width the word must be cut at least once, and "a" sits on its own
        // line, so there are at least three lines.
        int width = font.stringWidth(word) / 2;
        assertEquals("a " + word, wrapAndJoin("a " + word, width));
        // Narrower than a letter and the hyphen: each line still takes a letter.
        width = font.charWidth('W');
        // At the width of one "W", a letter plus its hyphen no longer fits, so "Wide" becomes W-,
        // i-, d-, e, each allowed by the single-letter check in wrapAndJoin.
        assertEquals("a Wide", wrapAndJoin("a Wide", width));
    }

    @Test
    public void aSecondPutForAKeyReplacesItsValue() {
        // The -1 passed here is what get returns for a key that is absent, as the check after
        // remove shows.
        IntHashMap lineCounts = new IntHashMap(4, -1);
        lineCounts.put(7, 12);
        lineCounts.put(7, 9);
        assertEquals(9, lineCounts.get(7));
        lineCounts.remove(7);
        assertEquals(-1, lineCounts.get(7));

        IntCharCache lines = new IntCharCache(4);
        char[] rebuilt = {'b'};
        lines.put(7, new char[] {'a'});
        lines.put(7, rebuilt);
        // The cache keeps the very array it was given, not a copy.
        assertSame(rebuilt, lines.get(7));
        lines.remove(7);
        assertNull(lines.get(7));
    }

    @Test
    public void aMultibyteRecordIsDecodedOnlyUpToItsLength() throws Exception {
        IndexDescriptor descriptor = new IndexDescriptor(
                new ByteArrayInputStream(new byte[] {3, BookWriter.BASE, 0, 1, 2}));
        IntCharCache lines = new IntCharCache(16);
        // A width of 1000 lets the whole short text fit on one line.
        PageBuilder builder = new PageBuilder(Font.getDefaultFont(), 1000, BookWriter.BREAK_CHARS,
                descriptor, new IntCharCache(4), lines, 16, 40, "UTF-8", PageLayout.getPageShift(), 0);
        // The record buffer is shared, so bytes of a longer record read before stay behind.
        RecordBuffer record = new RecordBuffer(40, descriptor);
        Arrays.fill(record.data, (byte) 'X');
        // "Café" takes five UTF-8 bytes, so the 13 bytes decode to 12 characters. Any 'X' byte
        // decoded past offset would show up in the line.
        byte[] text = "Caf\u00e9 au lait".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(text, 0, record.data, 0, text.length);
        // offset marks the end of this record's bytes in the shared buffer.
        record.offset = text.length;
        record.selection.setLastValue(0);

        assertEquals(1, builder.buildPage(record));
        char[] line = lines.get(0);
        // The stored line holds its character count in element 0 and its text from index 3.
        assertEquals("Caf\u00e9 au lait", new String(line, 3, line[0]));
    }
}
