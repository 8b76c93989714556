/*
 * Changes the reading place, the theme and the font in one run. Then a new Settings object loads
 * the stored entries, as the next start would, and must see every change.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

public class KeepTest {

    @Test
    public void changedSettingsAndThePlaceAreReadByTheNextStart() {
        Phone.start();
        Phone.toMainMenu();
        Phone.openViewer();
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.RIGHT);
        // Leaving the reader stores the place as START_RECORD.
        Phone.command("Back");
        Phone.awaitScreen(MenuItem.class);
        int place = Settings.getInstance().getInt("START_RECORD");
        assertEquals(1, place);

        // Two steps down, each applied with FIRE, end on the theme with id 2.
        Phone.openSetting(2, ThemeScreen.class);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        Settings.getInstance().saveFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                Font.SIZE_SMALL));

        // The emulator keeps record stores in memory within this JVM, so this load reads what the
        // run above wrote.
        Settings next = new Settings();
        next.loadEntries();
        assertEquals(place, next.getInt("START_RECORD"));
        assertEquals(2, next.getInt("THEME_ID"));
        assertEquals(0x000080, next.getInt("PAGECOLOR"));
        assertEquals(Font.FACE_MONOSPACE, next.getFont().getFace());
        assertEquals(Font.SIZE_SMALL, next.getFont().getSize());
        // one record for each of the 24 settings
        assertEquals(24, next.recordStore.getRecordCount());
    }
}
