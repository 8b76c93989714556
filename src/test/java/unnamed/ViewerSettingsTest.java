/*
 * Changes two reader settings through the settings screen and checks both what is stored and what
 * the reader then draws. Before the change the reader shows the header and a two-space indent.
 * Afterwards no header is drawn, and the first text line starts at the top with a three-space
 * indent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ViewerSettingsTest {

    @Test
    public void headerOffAndWiderIndentAreStoredAndDrawnByTheReader() {
        Phone.start();
        Phone.toMainMenu();
        Phone.openViewer();
        List<String> before = Phone.paint().strings();
        assertEquals("Harbour:1", before.get(0));
        assertTrue(before.get(1).startsWith("  The"));

        Phone.command("Settings");
        Phone.awaitScreen(SettingsScreen.class);
        // The keys below turn the header off and widen the indent, as the checks after Back
        // expect.
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.RIGHT);
        Phone.command("Back");
        Phone.awaitScreen(PageReader.class);

        assertFalse(Settings.getInstance().getBoolean("SHOWHEADER"));
        assertEquals(3, Settings.getInstance().getInt("INDENT_SIZE"));
        RecordingGraphics page = Phone.paint();
        // With the header gone, the first drawn text is the first text line, now indented by three
        // spaces.
        assertTrue(page.strings().get(0), page.strings().get(0).startsWith("   The"));
        assertEquals(1, page.texts.get(0).y);
    }
}
