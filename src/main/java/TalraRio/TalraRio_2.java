/*
 * Runs the reader as a MIDP application. The first startApp shows a splash, reads the RootName and
 * Language application properties and loads saved preferences. It then hands a BookLoader over the
 * bundled resources to the shared MainCanvas, which takes over the display. Later startApp calls,
 * after a pause, only put back the screen that pauseApp remembered. destroyApp, also reached
 * through exit, flushes the settings and bookmark stores.
 */
package TalraRio;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.BookLoader;
import unnamed.BookmarkSaver;
import unnamed.LocaleStrings;
import unnamed.MainCanvas;
import unnamed.ResourceException;
import unnamed.ResourceInputStream;
import unnamed.Settings;
import unnamed.SplashCanvas;

public class TalraRio_2 extends MIDlet {
    private boolean started = false;
    private Displayable pausedScreen;
    private Display display;

    public void startApp() {
        this.display = Display.getDisplay(this);
        // started stays false until the book has loaded once, so resuming after a pause never
        // loads it again.
        if (!this.started) {
            this.loadBook();
            this.started = true;
        } else {
            this.display.setCurrent(this.pausedScreen);
        }
    }

    public void pauseApp() {
        this.pausedScreen = this.display.getCurrent();
    }

    public void destroyApp(boolean unconditional) {
        Settings.getInstance().flush();
        BookmarkSaver.getInstance().flush();
    }

    private void loadBook() {
        SplashCanvas splash = this.createSplash();
        // Allows up to ten waits of 50 ms, about half a second in all. When there is no logo the
        // splash is never made current, so the loop below runs every attempt.
        int attempts = 0;

        // Give the splash screen a short while to appear
        while (!splash.isShown() && attempts < 10) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            attempts++;
        }

        long startTime = System.currentTimeMillis();
        String rootName = this.getAppProperty("RootName");
        String language = this.getAppProperty("Language");
        // Set before any string lookup, because LocaleStrings picks its file on the first get and
        // does not try again.
        LocaleStrings.getInstance().language = language;
        Settings settings = Settings.getInstance();
        settings.loadEntries();
        ResourceInputStream rs = null;
        try {
           rs = new ResourceInputStream(this.getClass());
        } catch (ResourceException exception) {
            exception.printStackTrace();
        }
        BookLoader loader = new BookLoader(rootName, rs, false);
        MainCanvas mainCanvas = MainCanvas.getInstance();

        mainCanvas.init(this.display, rootName, false, loader, this, this, startTime);
        mainCanvas.start();
    }

    public void exit() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    private SplashCanvas createSplash() {
        SplashCanvas splash = new SplashCanvas();
        if (splash.hasLogo()) {
            this.display.setCurrent(splash);
        }
        return splash;
    }
}
