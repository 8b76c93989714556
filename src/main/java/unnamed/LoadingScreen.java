/*
 * Animates a loading message by adding one dot on each paint and requesting another repaint, so
 * each paint schedules the next. Once BookLoader reports that it has finished, the canvas is
 * paused instead.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Animates the "Loading..." text
 */
public final class LoadingScreen implements Screen {

    public LoadingScreen(BookLoader owner, int previousIndex) {

        this.canvas = MainCanvas.getInstance();
        // settings is assigned by its field initializer, which runs before the constructor body.
        this.pageColor = this.settings.getInt("PAGECOLOR");
        this.textColor = this.settings.getInt("TEXTCOLOR");
        this.font = this.settings.getFont();
        this.height = this.canvas.getHeight();
        this.width = this.canvas.getWidth();

        this.tickCount = 0;
        this.owner = owner;
        this.text = new StringBuffer(20);

        LocaleStrings strings = LocaleStrings.getInstance();
        this.text.append(strings.get("Loading"));
        // baseLength marks where the dots begin, so a reset keeps the localized word and removes
        // only the dots.
        this.baseLength = this.text.length();
    }
    /**
     * Paint the loading state
     * The text starts from "Loading" and gets one more dot
     * on every tick, and is reset when it grows too long.
     * Waits a second between ticks.
     * 
     * Pauses the canvas once the loader is finished
     */
    public final void paint(Graphics g) {

        // The first frame is drawn without waiting; each later paint blocks the painting thread
        // for one second before it draws.
        if (this.tickCount > 0) {

            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }

        if (BookLoader.isFinished()) {

            this.canvas.pause();
            this.canvas.repaint();
            return;
        }

        // Background
        g.setColor(this.pageColor);
        g.fillRect(0, 0, this.width, this.height);

        // Text
        this.text.append('.');
        String text = this.text.toString();

        g.setColor(this.textColor);
        g.drawString(text, this.width / 2, this.height / 2, Graphics.TOP | Graphics.HCENTER);

        // The check runs after drawing, so the over-long text is shown once. With a 7-character
        // word, the text reaches 19 characters after 12 dots and then drops back to 7.
        if (this.font.stringWidth(text) > this.width - 10 || this.text.length() > 18) {

            this.text.setLength(this.baseLength);
        }

        this.tickCount += 1;
        this.canvas.repaint();
    }

    public final void onKey(int keyCode) { }
    public final void onCommand(Command c) { }

    private MainCanvas canvas;
    private Settings settings = Settings.getInstance();

    private int pageColor;
    private int textColor;
    private int height;
    private int width;
    private Font font;

    private int tickCount;
    private int baseLength;
    private StringBuffer text;
    private BookLoader owner;
}
