/*
 * Lets the user browse seventeen color themes in a PagedGrid preview and save one to Settings. Up
 * and down move the grid selection, which sets themeIndex. Left and right cycle through four
 * sample captions tied to palette slots 2 to 5. Apply or FIRE writes the selected palette's six
 * colors and THEME_ID. Back removes both commands from the shared MainCanvas and calls its pause,
 * which hands control back to the canvas's screen stack.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class ThemeScreen implements Screen {
    private static int BLACK   = 0x000000;
    private static int DARK_RED = 0x400000;
    private static int MAROON  = 0x800000;
    private static int DARK_GREEN = 0x006000;
    private static int DARK_TEAL = 0x004040;
    private static int NAVY    = 0x000080;
    private static int BLUE    = 0x0000FF;
    private static int PURPLE  = 0x400040;
    private static int VIOLET  = 0x400080;
    private static int RED     = 0xCC0000;
    private static int WHITE   = 0xFFFFFF;
    private static int YELLOW  = 0xFFFF00;
    private static int PEACH   = 0xFFE4C4;
    private static int YELLOW_GREEN = 0xCCFF00;
    private static int GOLD    = 0xFFD700;
    private static int OFF_WHITE = 0xEFEFF0;
    private static int SILVER  = 0xDDDDDD;
    private static int LIGHT_BLUE = 0xCCFFFF;
    private static int CYAN    = 0x00FFFF;
    private static int CREAM   = 0xFFFF99;
    private static int TEAL    = 0x008833;
    private static int LIGHT_GRAY = 0xEEEEEE;
    private static int GRAY    = 0x333333;
    private static int LIME    = 0xAAFF00;

    private static int TEXT_COLOR_DEFAULT = NAVY;
    private static int BORDER_COLOR_DEFAULT = NAVY;
    private static int PAGE_COLOR_DEFAULT = WHITE;
    private static int HEADER_COLOR_DEFAULT = LIGHT_BLUE;
    private static int FOCUS_COLOR_DEFAULT = CYAN;
    private static int SELECT_COLOR_DEFAULT = GOLD;
    /**
     * Each palette lists text, border, page, header, focus and select colors in that order, the
     * same order in which onCommand writes them to Settings.
     */
    private static int[] THEME_PALETTE_0 = {TEXT_COLOR_DEFAULT, BORDER_COLOR_DEFAULT, PAGE_COLOR_DEFAULT, HEADER_COLOR_DEFAULT, FOCUS_COLOR_DEFAULT, SELECT_COLOR_DEFAULT};

    private static int[] THEME_PALETTE_1 = {BLACK, GRAY, PAGE_COLOR_DEFAULT, HEADER_COLOR_DEFAULT, FOCUS_COLOR_DEFAULT, SELECT_COLOR_DEFAULT};
    private static int[] THEME_PALETTE_2 = {WHITE, LIGHT_GRAY, BLACK,NAVY, RED, TEAL};
    private static int[] THEME_PALETTE_3 = {WHITE, LIGHT_GRAY, NAVY, DARK_TEAL, RED, TEAL};
    private static int[] THEME_PALETTE_4 = {YELLOW, LIME, BLACK, NAVY, RED, TEAL};
    private static int[] THEME_PALETTE_5 = {BLUE, NAVY, LIGHT_GRAY, GOLD, CYAN, YELLOW_GREEN};
    private static int[] THEME_PALETTE_6 = {YELLOW_GREEN, GRAY, DARK_TEAL, PURPLE, BLUE, TEAL};
    private static int[] THEME_PALETTE_7 = {DARK_GREEN, LIGHT_GRAY, YELLOW_GREEN, OFF_WHITE, GOLD, WHITE};
    private static int[] THEME_PALETTE_8 = {WHITE, GOLD, DARK_TEAL, PURPLE, RED, BLUE};
    private static int[] THEME_PALETTE_9 = {YELLOW, GOLD, DARK_RED, MAROON, RED, TEAL};
    private static int[] THEME_PALETTE_10 = {DARK_TEAL, DARK_TEAL, YELLOW_GREEN, YELLOW, CYAN, WHITE};
    private static int[] THEME_PALETTE_11 = {BLUE, GOLD, WHITE, YELLOW, YELLOW_GREEN, CYAN};
    private static int[] THEME_PALETTE_12 = {PEACH, NAVY, BLUE, DARK_TEAL, RED, VIOLET};
    private static int[] THEME_PALETTE_13 = {RED, LIGHT_GRAY, WHITE, PEACH, YELLOW, LIGHT_BLUE};
    private static int[] THEME_PALETTE_14 = {BLUE, GOLD, WHITE, PEACH, YELLOW_GREEN, CREAM};
    private static int[] THEME_PALETTE_15 = {GOLD, LIME, PURPLE, VIOLET, RED, BLUE};
    private static int[] THEME_PALETTE_16 = {SILVER, PEACH, VIOLET, PURPLE, MAROON, BLACK};

    /**
     * Entries 2 and 3 are THEME_PALETTE_3 then THEME_PALETTE_2, so index 2 (White_on_Blue) gets
     * the NAVY page and index 3 (White_on_Black) gets the BLACK one. The index here, in themeNames
     * and in THEME_ID must line up.
     */
    private static int[][] themePalettes = {THEME_PALETTE_0, THEME_PALETTE_1, THEME_PALETTE_3, THEME_PALETTE_2, THEME_PALETTE_4, THEME_PALETTE_5, THEME_PALETTE_6, THEME_PALETTE_7, THEME_PALETTE_8, THEME_PALETTE_9, THEME_PALETTE_10, THEME_PALETTE_11, THEME_PALETTE_12, THEME_PALETTE_13, THEME_PALETTE_14, THEME_PALETTE_15, THEME_PALETTE_16};

    /**
     * These are locale keys that the constructor overwrites with translations. Because they are
     * instance fields, each ThemeScreen starts again from the keys.
     */
    private String[] themeNames =  {"Blue_on_White", "Black_on_White", "White_on_Blue", "White_on_Black", "Yellow_/_Black", "Beach_Towel", "Eggplant", "Pumpkin", "Midnight", "Autumn", "Lemon_Lime", "Paradise", "Chemistry", "Valentine", "Roses", "Sunset", "Velvet"};
    private String[] sampleLabels = {"Normal_Sample", "Heading_Sample", "Focus_Sample", "Select_Sample"};
    private MainCanvas canvas;
    private PagedGrid preview;
    private int themeIndex;
    private StringBuffer sampleLabel;
    private int sampleIndex;
    private Command backCommand;
    private Command applyCommand;
    /**
     * First and last theme index, 0 to 16, handed to PagedGrid as the selectable range.
     */
    private int[] range;
    private Settings settings;
    public LocaleStrings localizer;

    public ThemeScreen(int screenId) {
        this.localizer = LocaleStrings.getInstance();
        this.canvas = MainCanvas.getInstance();

        int i;
        for(i = 0; i < this.themeNames.length; ++i) {
            this.themeNames[i] = this.localizer.get(this.themeNames[i]);
        }

        for(i = 0; i < this.sampleLabels.length; ++i) {
            this.sampleLabels[i] = this.localizer.get(this.sampleLabels[i]);
        }

        this.backCommand = new Command(this.localizer.get("Back"), Command.BACK, 1);
        this.applyCommand = new Command(this.localizer.get("Apply"), Command.OK, 1);
        this.settings = Settings.getInstance();
        this.range = new int[2];
        this.range[0] = 0;
        this.range[1] = this.themeNames.length - 1;
        // The stored THEME_ID must lie in 0..16, since refreshPreview indexes themePalettes with
        // it straight away.
        this.themeIndex = this.settings.getInt("THEME_ID");
        this.sampleIndex = 0;
        this.sampleLabel = new StringBuffer(20);
        this.sampleLabel.append(this.sampleLabels[this.sampleIndex]);
        // Both commands sit on the shared canvas, so Back must remove them before leaving or they
        // would stay on later screens.
        this.canvas.addCommand(this.backCommand);
        this.canvas.addCommand(this.applyCommand);
        this.refreshPreview();
    }

    /**
     * Replaces the grid with one selected at themeIndex. Its caption colors use slot 2 for the
     * first, fourth and fifth arguments and slots 0 and 1 for the others, which matches
     * updatePreview with sampleIndex 0.
     */
    private void refreshPreview() {
        this.preview = new PagedGrid(3, this.themeNames, this.range, this.sampleLabel, null, null, this.canvas.getHeight(), this.canvas.getWidth(), this.themeIndex);
        this.preview.setCaptionColors(themePalettes[this.themeIndex][2], themePalettes[this.themeIndex][0], themePalettes[this.themeIndex][1], themePalettes[this.themeIndex][2], themePalettes[this.themeIndex][2]);
    }

    public final void onCommand(Command command) {

        // After saving, the grid is rebuilt and the applied theme is marked. updatePreview then
        // reapplies the current sample's colors, which refreshPreview had reset to slot 2.
        if (command == this.applyCommand) {
            this.settings.setInt("TEXTCOLOR", themePalettes[this.themeIndex][0]);
            this.settings.setInt("BORDERCOLOR", themePalettes[this.themeIndex][1]);
            this.settings.setInt("PAGECOLOR", themePalettes[this.themeIndex][2]);
            this.settings.setInt("HEADERCOLOR", themePalettes[this.themeIndex][3]);
            this.settings.setInt("FOCUSCOLOR", themePalettes[this.themeIndex][4]);
            this.settings.setInt("SELECTCOLOR", themePalettes[this.themeIndex][5]);
            this.settings.setInt("THEME_ID", this.themeIndex);
            this.refreshPreview();
            this.preview.markItems(this.themeIndex, this.themeIndex);
            this.updatePreview();
        } else if (command == this.backCommand) {
            this.canvas.removeCommand(this.backCommand);
            this.canvas.removeCommand(this.applyCommand);
            // pause clears the canvas's current screen, so the canvas's next paint pops the
            // navigation stack.
            this.canvas.pause();
        }
    }

    private void updatePreview() {
        // sampleIndex 0..3 picks slots 2..5; for example, sampleIndex 3 uses slot 5, the select
        // color, with the Select_Sample label.
        this.preview.setCaptionColors(themePalettes[this.themeIndex][2 + this.sampleIndex], themePalettes[this.themeIndex][0], themePalettes[this.themeIndex][1], themePalettes[this.themeIndex][2 + this.sampleIndex], themePalettes[this.themeIndex][2 + this.sampleIndex]);
        this.sampleLabel.setLength(0);
        this.sampleLabel.append(this.sampleLabels[this.sampleIndex]);
        this.preview.setCaption(this.sampleLabel);
    }

    public final void onKey(int action) {
        if (action == Canvas.UP || action == Canvas.DOWN) {
            this.preview.moveSelection(action);
            // themeIndex is read from the grid after the move, so the palette shown matches the
            // highlighted name.
            this.themeIndex = this.preview.selectedIndex;
            this.updatePreview();
        } else if (action == Canvas.RIGHT || action == Canvas.LEFT) {
            int step = action == Canvas.RIGHT ? 1 : -1;
            // Adding 4 keeps the sum non-negative: LEFT from 0 gives (0 - 1 + 4) % 4 = 3, and
            // RIGHT from 3 wraps to 0.
            this.sampleIndex = (this.sampleIndex + step + 4) % 4;
            this.updatePreview();
        } else if (action == Canvas.FIRE) {
            // FIRE applies the theme exactly as the Apply command does.
            this.onCommand(this.applyCommand);
        }

    }

    public final void paint(Graphics g) {
        this.preview.paint(g);
    }
}
