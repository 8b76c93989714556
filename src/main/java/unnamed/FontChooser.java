/*
 * Builds the list of distinct fonts the device offers and lets the user pick one for reading.
 * Every face, style and size combination is drawn off-screen with a fixed sample string and
 * reduced to a 16-bit pixel checksum, and any combination whose checksum was already seen is
 * dropped. The remaining fonts and their display names fill parallel arrays shown in a PagedGrid,
 * whose caption is redrawn in the highlighted font. FIRE or Apply stores the choice through
 * Settings. When only one distinct font remains, no grid is built and paint draws a notice
 * instead.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Creates a font-sample view with a sample text and all
 * available system fonts.
 */
public final class FontChooser implements Screen {

    public Command backCommand;
    public Command applyCommand;
    public Settings settings;
    private LocaleStrings messages;

    public FontChooser(
        int screenId) {

        this.canvas = MainCanvas.getInstance();

        this.messages = LocaleStrings.getInstance();

        this.backCommand = new Command(
            this.messages.get("Back"),
            Command.BACK,
            0x1);
        this.applyCommand = new Command(
            this.messages.get("Apply"),
            Command.OK,
            0x1);

        this.canvas.addCommand(this.backCommand);
        // Canvas size, default font and current font must all be set before loadFonts runs,
        // because it measures names against the width and looks up the current font's position.
        this.canvasHeight = this.canvas.getHeight();
        this.canvasWidth = this.canvas.getWidth();
        this.defaultFont = Font.getDefaultFont();

        this.settings = Settings.getInstance();
        this.currentFont = this.settings.getFont();

        // start at the current font
        int fontCount = loadFonts();

        // With a single distinct font there is nothing to choose, so Apply is not offered and
        // sampleView stays null; paint and onKey both branch on that.
        if (fontCount > 1) {

            this.canvas.addCommand(this.applyCommand);

            // subtitle text
            StringBuffer subTitle = new StringBuffer(this.messages.get("Sample_Text"));

            // all items are selectable
            int[] range = {
                0,
                this.fonts.length - 1,
            };

            this.sampleView = new PagedGrid(
                3,
                this.fontNames,
                range,
                subTitle,
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE),
                this.defaultFont,
                this.canvasHeight,
                this.canvasWidth,
                this.fontIndex);
            // The caption is drawn in the font in use, which matches the entry the grid starts on
            // at fontIndex.
            this.sampleView.setCaptionFont(this.currentFont);
        }

        return;
    }

    public final void paint(Graphics g) {

        // fonts.length > 1 holds exactly when sampleView was built, so the grid branch never sees
        // a null view.
        if (this.fonts.length > 1) {

            this.sampleView.paint(g);
        } else {

            int backgroundColor = this.settings.getInt("PAGECOLOR");
            int textColor = this.settings.getInt("TEXTCOLOR");

            // no selectable fonts
            g.setColor(backgroundColor);
            g.fillRect(
                0, 
                0, 
                this.canvasWidth, 
                this.canvasHeight);

            g.setColor(textColor);
            String text1 = this.messages.get("Only_one_font");
            String text2 = this.messages.get("for_this_device.");

            // The two lines sit on either side of the centre: on a canvas 320 pixels high with a
            // 16-pixel font, the first line's top is at 144 and the second's at 160.
            int lineStep = this.defaultFont.getHeight();

            int centerHeight = this.canvasHeight / 2;
            int centerWidth = this.canvasWidth / 2;

            g.drawString(
                text1, 
                centerWidth, 
                centerHeight - lineStep,
                Graphics.TOP | Graphics.HCENTER);

            g.drawString(
                text2, 
                centerWidth, 
                centerHeight,
                Graphics.TOP | Graphics.HCENTER);
        }

        return;
    }

    public final void onCommand(Command command) {

        // Back detaches both commands from the shared canvas before pausing it, so they are not
        // left on whatever is shown next.
        if (command == this.backCommand) {

            this.removeCommands();
            this.canvas.pause();
        } else if (command == this.applyCommand) {

            // Apply goes through the same FIRE handling as the key, so the entry is marked and the
            // font stored in the same way.
            this.onKey(Canvas.FIRE);
            this.settings.saveFont(this.currentFont);
        }
        return;
    }

    public final void onKey(int keyCode) { 

        // with a single font there is no list to move in or choose from
        if (this.sampleView == null) {
            return;
        }

        // Only UP and DOWN move the highlight; LEFT and RIGHT match neither branch and do nothing.
        boolean move = keyCode == Canvas.UP
            || keyCode == Canvas.DOWN;

        if (move) {

            this.sampleView.moveSelection(keyCode);

            // selectedIndex can index fonts directly because the grid covers 0..fonts.length-1
            // over fontNames, which runs parallel to fonts.
            int fontIndex = this.sampleView.selectedIndex;
            Font newSelected = this.fonts[fontIndex];

            this.sampleView.setCaptionFont(newSelected);
        } else if (keyCode == Canvas.FIRE) {

            // The previous mark is cleared first, so only the chosen entry stays marked.
            this.sampleView.clearMarks();
            int fontIndex = this.sampleView.selectedIndex;
            this.sampleView.markItems(
                fontIndex, 
                fontIndex);

            this.currentFont = this.fonts[fontIndex];
            this.sampleView.setCaptionFont(this.currentFont);
            this.settings.saveFont(this.currentFont);
        }
        return; 
    }

    // System setup /////////////////////////////////////////////////

    private void removeCommands() {

        this.canvas.removeCommand(this.backCommand);
        this.canvas.removeCommand(this.applyCommand);
    }

    /**
     * Tries 3 faces × 3 styles × 3 sizes = 27 combinations in the order of the arrays below. When
     * two combinations draw the sample with identical pixels, only the earlier one is kept.
     * Returns how many fonts were kept.
     */
    private int loadFonts() {

        // Font API parameters
        int[] allFaces = {
            Font.FACE_SYSTEM,
            Font.FACE_PROPORTIONAL,
            Font.FACE_MONOSPACE,
        };
        String[] faceNames = {
            this.messages.get("System"),
            this.messages.get("Proportional"),
            this.messages.get("Monospace"),
        };
        String[] faceCodes = {
            this.messages.get("Syst"),
            this.messages.get("Prop"),
            this.messages.get("Mono"),
        };

        int[] allStyles = {
            Font.STYLE_PLAIN,
            Font.STYLE_BOLD,
            Font.STYLE_ITALIC,
        };
        String[] styleNames = {
            this.messages.get("Plain"),
            this.messages.get("Bold"),
            this.messages.get("Italic"),
        };
        String[] styleCodes = {
            this.messages.get("Pln"),
            this.messages.get("Bld"),
            this.messages.get("Ital"),
        };

        int[] allSizes = {
            Font.SIZE_MEDIUM,
            Font.SIZE_SMALL,
            Font.SIZE_LARGE,
        };
        String[] sizeNames = {
            this.messages.get("Medium"),
            this.messages.get("Small"),
            this.messages.get("Large"),
        };
        String[] sizeCodes = {
            this.messages.get("Med"),
            this.messages.get("Sml"),
            this.messages.get("Lge"),
        };

        // list length is known but has to be
        // filtered on duplicates,
        // so use the generic Vector
        Vector fontList = new Vector();
        Vector nameList = new Vector();
        // Each checksum is stored as both key and value, so Hashtable.contains, which searches
        // values, works as a membership test on checksums.
        Hashtable seen = new Hashtable();

        Font loadFont;
        Integer hash;
        for (int i1 = 0; i1 < allFaces.length; i1++) {
            for (int i2 = 0; i2 < allStyles.length; i2++) {
                for (int i3 = 0; i3 < allSizes.length; i3++) {

                    // we got a permutation, check for dups
                    loadFont = Font.getFont(
                        allFaces[i1],
                        allStyles[i2],
                        allSizes[i3]);

                    // The checksum, not the Font object, decides duplicates, because the platform
                    // may return the same rendering for different requested attributes.
                    hash = new Integer(measureFont(loadFont));

                    if (!seen.contains(hash)) {

                        fontList.addElement(loadFont);
                        String fontName = new StringBuffer()
                            .append(sizeNames[i3])
                            .append(", ")
                            .append(styleNames[i2])
                            .append(", ")
                            .append(faceNames[i1])
                            .toString();

                        // The localized full name (size, style, face) is replaced by the short
                        // codes when it is wider, in the default font, than the canvas less 4
                        // pixels.
                        if (this.defaultFont.stringWidth(fontName)
                            > this.canvasWidth - 4) {

                            fontName = new StringBuffer()
                                .append(sizeCodes[i3])
                                .append(", ")
                                .append(styleCodes[i2])
                                .append(", ")
                                .append(faceCodes[i1])
                                .toString();
                        }

                        nameList.addElement(fontName);
                        seen.put(hash, hash);
                    }
                }
            }
        }

        // System selections
        int fontFace = this.currentFont.getFace();
        int fontStyle = this.currentFont.getStyle();
        int fontSize = this.currentFont.getSize();

        // Each combination is tried only once, so at most one kept font can match the current one.
        // fontIndex stays 0 when none matches, for instance when the current combination was
        // dropped as a duplicate.
        this.fonts = new Font[fontList.size()];
        this.fontNames = new String[fontList.size()];
        this.fontIndex = 0;

        for (int i = 0; i < this.fonts.length; i++) {

            this.fonts[i] = (Font)fontList.elementAt(i);
            this.fontNames[i] = (String)nameList.elementAt(i);

            if (this.fonts[i].getFace() == fontFace
                && this.fonts[i].getStyle() == fontStyle
                && this.fonts[i].getSize() == fontSize) {

                this.fontIndex = i;
            }
        }

        return this.fonts.length;
    }

    /**
     * Fingerprints how a font renders. It draws sampleText on white into an image exactly the size
     * of the text and folds all the pixels into one checksum, so fonts with equal metrics but
     * different glyphs give different pixels.
     */
    private int measureFont(Font f) {

        // draw sample text in font
        int h = f.getHeight();
        int w = f.stringWidth(this.sampleText);

        Image im = Image.createImage(w, h);
        Graphics g = im.getGraphics();

        // The colours are fixed so that the checksum depends only on glyph shapes and size, not on
        // the colours chosen elsewhere.
        g.setColor(0xffffff);
        g.fillRect(
            0, 
            0, 
            w, 
            h);
        g.setColor(0xaabbcc);
        g.drawString(
            this.sampleText, 
            0, 
            0, 
            Graphics.LEFT | Graphics.TOP);

        // getRGB with scan length w packs the image row by row into bits, one ARGB int per pixel.
        int[] bits = new int[w * h];

        im.getRGB(
            bits,
            0,
            w,
            0,
            0,
            w,
            h);

        // rotating 16-bit checksum over the colour bytes of every pixel
        int rgb = 0;
        for (int i = 0; i < bits.length; i++) {

            for (int j = 0; j < 3; j++) {

            	// Rotates the 16-bit sum right by one, moving bit 0 into bit 15, and then adds one
            	// colour byte. Example: starting from 0, a 0xff byte gives 0xff; a second 0xff
            	// rotates that to 0x807f and the sum becomes 0x817e.
            	rgb = (rgb & 0x01) != 0  ?
            		(rgb >> 1) + 0x8000 :
            		rgb >>  1;

            	rgb = (rgb + ((bits[i]) & 0xff)) & 0xffff;

				// Shifting by 8 exposes green and then red in turn; only three bytes are taken per
				// pixel, so alpha never enters the sum.
				bits[i] = (bits[i] >> 8);
			}
		}

		return rgb;
    }

    private MainCanvas canvas;
    private int canvasHeight;
    private int canvasWidth;
    private Font defaultFont;
    private Font currentFont;
    /**
     * Position in fonts of the font that was in use when the screen opened; the grid starts its
     * selection there.
     */
    private int fontIndex;

    private PagedGrid sampleView;
    /**
     * fonts and fontNames are parallel arrays: entry i of fontNames labels entry i of fonts.
     */
    private Font[] fonts;
    private String[] fontNames;
    /**
     * Field initializers run before the constructor body, so this text is already set when the
     * constructor calls loadFonts and measureFont.
     */
    private String sampleText = "W.l test String Número";
}
