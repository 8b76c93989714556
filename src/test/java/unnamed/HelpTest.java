/*
 * Opens help from the fourth main-menu item and checks its four topics. It opens the second topic,
 * checks its title, its text and that Back is its only soft key, then returns to the same list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HelpTest {

    @Test
    public void helpListsTopicsAndOpensOneWithOnlyBack() {
        Phone.start();
        Phone.toMainMenu();
        // Three rows down from the top of the main menu.
        Phone.choose(3);
        Phone.awaitScreen(PageViewer.class);
        List<String> topics = Arrays.asList("Reading", "Moving around", "Settings", "Help");
        assertEquals(topics, Phone.paint().strings());

        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        Phone.awaitScreen(PageReader.class);
        List<String> page = Phone.paint().strings();
        assertEquals("Moving around", page.get(0));
        assertTrue(page.get(1).startsWith("  The Navigator lists"));
        // The help page offers no command but Back.
        assertEquals(1, Phone.softKeyCommands().size());
        assertEquals("Back", Phone.softKeyCommands().get(0).getLabel());

        Phone.command("Back");
        Phone.awaitScreen(PageViewer.class);
        assertEquals(topics, Phone.paint().strings());
    }
}
