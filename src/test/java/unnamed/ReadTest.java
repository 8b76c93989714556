package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReadTest {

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
        String shown = String.join(" ", first.subList(1, first.size())).trim();
        assertTrue(shown, SampleBook.record(0, 1).startsWith(shown));

        Phone.press(Canvas.DOWN);
        List<String> down = Phone.paint().strings();
        assertEquals(first.get(2), down.get(1));

        List<String> page = down;
        do {
            Phone.press(Canvas.RIGHT);
            List<String> next = Phone.paint().strings();
            assertEquals(page.get(page.size() - 1), next.get(1));
            page = next;
        } while (page.get(0).equals("Harbour:1"));
        assertEquals("Harbour:2", page.get(0));

        Phone.command("Back");
        Phone.awaitScreen(MenuItem.class);
        assertEquals(1, Settings.getInstance().getInt("START_RECORD"));
    }

    @Test
    public void aWordTooWideForALineIsCutWithAHyphen() {
        Font font = Font.getDefaultFont();
        String word = "Harbourmasterassistantdeputyclerk";
        LineWrapper wrapper = new LineWrapper(font.stringWidth(word) / 2, font,
                BookWriter.BREAK_CHARS, 100, 0);
        char[] text = ("a " + word).toCharArray();
        int lines = wrapper.wrap(text, (short) text.length);

        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < lines; i++) {
            char[] line = wrapper.copyLine(new char[wrapper.lineWidth(i)], i, 0);
            String shown = new String(line);
            assertTrue(shown, font.stringWidth(shown) <= font.stringWidth(word) / 2);
            joined.append(shown.endsWith("-") ? shown.substring(0, shown.length() - 1) : shown + " ");
        }
        assertTrue(lines >= 3);
        assertEquals("a " + word, joined.toString().trim());
    }
}
