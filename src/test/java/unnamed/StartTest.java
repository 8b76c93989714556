/*
 * Follows the MIDlet from start to exit: the splash screen, then a repaint with an almost black
 * border, then FIRE to reach the main menu. It checks that the menu outlasts the splash's timer
 * and that the Exit command ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import TalraRio.TalraRio_2;

public class StartTest {

    @Test
    public void splashGivesWayToTheMenuAndExitEndsTheMidlet() {
        Phone.start();
        assertTrue(Phone.screen() instanceof SplashScreen);
        // Painted again, with a border so dark that its weighted brightness rounds to zero.
        Settings.getInstance().setInt("BORDERCOLOR", 0x000003);
        Phone.settle();
        // The repaint with the new border must complete without error.
        Phone.paint();

        Phone.press(Canvas.FIRE);
        Phone.awaitScreen(MenuItem.class);
        MenuItem menu = (MenuItem) Phone.screen();
        assertEquals(LocaleStrings.getInstance().get("MainMenu"), menu.label);
        // Past the splash's 8 s the menu is still there.
        Phone.sleep(8500);
        assertTrue(String.valueOf(Phone.screen()), Phone.screen() instanceof MenuItem);
        // The running MIDlet is still the application's own, not replaced or ended.
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof TalraRio_2);

        Phone.command(LocaleStrings.getInstance().get("Exit"));
        // Exit ends the MIDlet asynchronously, so the test waits for the condition rather than
        // checking once.
        Phone.await("the MIDlet to end",
                () -> !(MIDletBridge.getCurrentMIDlet() instanceof TalraRio_2));
    }
}
