/*
 * Records what is drawn so tests can check a painted screen. drawString and drawChars store each
 * text with the colour and font current at that moment, and fillRect stores only its colour. The
 * other drawing calls are accepted and ignored, so tests cannot observe them.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Test helper: a Graphics that keeps the texts drawn on it and the colours it fills with. */
final class RecordingGraphics extends Graphics {

    /** A text as it was drawn: where, in which colour and font. */
    static final class Text {
        final String text;
        final int x;
        final int y;
        final int color;
        final Font font;

        Text(String text, int x, int y, int color, Font font) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.color = color;
            this.font = font;
        }
    }

    /**
     * Both lists grow in call order, one entry per drawString or drawChars and one per fillRect.
     */
    final List<Text> texts = new ArrayList<>();
    final List<Integer> fillColors = new ArrayList<>();
    private int color;
    private Font font;

    /**
     * Returns a new list of just the strings, so changing it leaves texts untouched.
     */
    List<String> strings() {
        List<String> strings = new ArrayList<>();
        for (Text text : texts) {
            strings.add(text.text);
        }
        return strings;
    }

    @Override
    public void setColor(int rgb) {
        // Only the low 24 bits are kept, so 0xFF123456 is stored as 0x123456.
        color = rgb & 0xFFFFFF;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public void setFont(Font newFont) {
        font = newFont;
    }

    @Override
    public Font getFont() {
        return font;
    }

    @Override
    public void drawString(String str, int x, int y, int anchor) {
        texts.add(new Text(str, x, y, color, font));
    }

    @Override
    public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
        // Routed through drawString, so texts from both calls are recorded the same way.
        drawString(new String(data, offset, length), x, y, anchor);
    }

    @Override
    public void fillRect(int x, int y, int width, int height) {
        // Position and size are not kept; a test can check only which colours were filled, in
        // order.
        fillColors.add(color);
    }

    @Override
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
    }

    @Override
    public void drawRect(int x, int y, int width, int height) {
    }

    @Override
    public void drawImage(Image img, int x, int y, int anchor) {
    }
}
