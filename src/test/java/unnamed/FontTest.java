/*
 * Chooses the large plain system font from the font list. It checks that the font is stored and
 * that the reader draws with it, its lines one font height apart.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

public class FontTest {

    @Test
    public void chosenFontIsStoredAndTheReaderDrawsWithIt() {
        Phone.start();
        Phone.toMainMenu();
        Phone.openSetting(1, FontChooser.class);
        // The list starts Medium, Small, Large of the plain system face.
        Font large = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        // If the heights matched, the spacing check below would pass with the old font too.
        assertNotEquals(Font.getDefaultFont().getHeight(), large.getHeight());
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);

        Font stored = Settings.getInstance().getFont();
        assertEquals(Font.SIZE_LARGE, stored.getSize());
        assertEquals(Font.STYLE_PLAIN, stored.getStyle());
        assertEquals(Font.FACE_SYSTEM, stored.getFace());

        Phone.backFromSettingToTheReader();
        RecordingGraphics page = Phone.paint();
        // Consecutive text lines sit exactly one large-font height apart.
        assertEquals(large.getHeight(), page.texts.get(2).y - page.texts.get(1).y);
        assertEquals(Font.SIZE_LARGE, page.texts.get(1).font.getSize());
    }
}
