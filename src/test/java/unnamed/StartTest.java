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

        Phone.press(Canvas.FIRE);
        Phone.awaitScreen(MenuItem.class);
        MenuItem menu = (MenuItem) Phone.screen();
        assertEquals(LocaleStrings.getInstance().get("MainMenu"), menu.label);

        Phone.command(LocaleStrings.getInstance().get("Exit"));
        Phone.await("the MIDlet to end",
                () -> !(MIDletBridge.getCurrentMIDlet() instanceof TalraRio_2));
    }
}
