/*
 * Applies the third colour theme from the Settings menu. It checks that the theme's six colours
 * and its id are stored, and that the reader then paints with them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ColoursTest {

    @Test
    public void appliedThemeIsStoredAndPaintsTheReader() {
        Phone.start();
        Phone.toMainMenu();
        // Settings row 2 opens the theme list.
        Phone.openSetting(2, ThemeScreen.class);
        // The third theme, White on Blue.
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);

        Settings settings = Settings.getInstance();
        assertEquals(0xFFFFFF, settings.getInt("TEXTCOLOR"));
        assertEquals(0xEEEEEE, settings.getInt("BORDERCOLOR"));
        assertEquals(0x000080, settings.getInt("PAGECOLOR"));
        assertEquals(0x004040, settings.getInt("HEADERCOLOR"));
        assertEquals(0xCC0000, settings.getInt("FOCUSCOLOR"));
        assertEquals(0x008833, settings.getInt("SELECTCOLOR"));
        // The third theme has id 2, so ids count from 0.
        assertEquals(2, settings.getInt("THEME_ID"));

        Phone.backFromSettingToTheReader();
        RecordingGraphics page = Phone.paint();
        // The reader fills with the page colour and draws its second string in the text colour.
        assertTrue(page.fillColors.contains(0x000080));
        assertEquals(0xFFFFFF, page.texts.get(1).color);
    }
}
