/*
 * Walks the navigator from the division list into one division's record numbers and opens
 * Lighthouse record 2 in the reader. Back then steps up one level at a time to the main menu. Each
 * list screen draws its items first and its caption last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NavigateTest {

    /** The list's items, without the caption that the list draws last. */
    private static List<String> items() {
        List<String> shown = Phone.paint().strings();
        // The caption is the last string, so all strings before it are items.
        return shown.subList(0, shown.size() - 1);
    }

    private static String caption() {
        List<String> shown = Phone.paint().strings();
        return shown.get(shown.size() - 1);
    }

    @Test
    public void navigatorStepsDownToARecordAndBackUpToTheMenu() {
        Phone.start();
        Phone.toMainMenu();
        Phone.choose(1);
        Phone.awaitScreen(PageViewer.class);
        assertEquals(Arrays.asList("Hbr", "Lgt", "Mkt", "Tds"), items());
        assertEquals("Press FIRE key", caption());

        // RIGHT then FIRE picks the second division.
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);
        assertEquals(Arrays.asList("1", "2", "3"), items());
        // The caption shows the division's name and the selected number.
        assertEquals("Lighthouse:1", caption());

        // RIGHT moves the selection to record 2.
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);
        Phone.awaitScreen(PageReader.class);
        List<String> page = Phone.paint().strings();
        assertEquals("Lighthouse:2", page.get(0));
        // Only the first ten characters of the page's first text line are compared, after trimming
        // its indent.
        assertEquals(SampleBook.record(1, 2).substring(0, 10), page.get(1).trim().substring(0, 10));

        // Back leaves the reader for the number list, then the division list, then the main menu.
        Phone.command("Back");
        Phone.awaitScreen(PageViewer.class);
        assertEquals(Arrays.asList("1", "2", "3"), items());
        Phone.command("Back");
        assertEquals(Arrays.asList("Hbr", "Lgt", "Mkt", "Tds"), items());
        Phone.command("Back");
        Phone.awaitScreen(MenuItem.class);
    }
}
