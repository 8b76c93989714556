/*
 * Lets the user narrow a selection level by level through the book's index and then open the
 * matching record. position[0] holds a record number and position[1] the current level. Selection
 * keeps the chosen value for each level, and every change asks the BookLoader for a record number,
 * which is stored in Selection's last slot. Arrow keys move within a level; FIRE descends until
 * lastIndex, and then openView pushes screen ids and pauses the shared canvas. Any screen id other
 * than 103 runs in help mode, which lists only the '#' lines of level 0 and opens the record on
 * FIRE.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Renders a page of selectable text items.
 * Steps through the levels of a selection;
 * in help mode shows the lines starting with '#'.
 */
public final class PageViewer implements Screen {

    public LocaleStrings messages;

    public PageViewer(
        BookLoader loader, 
        int screenId) {

        this.screenId = screenId;
        this.owner = loader;

        this.messages = LocaleStrings.getInstance();

        this.backCommand = new Command(
            this.messages.get("Back"),
            Command.BACK,
            0x1);

        this.viewCommand = new Command(
            this.messages.get("View"),
            Command.OK,
            0x1);

        this.canvas = MainCanvas.getInstance();
        this.canvas.addCommand(this.backCommand);
        this.canvas.addCommand(this.viewCommand);
        this.canvasHeight = this.canvas.getHeight();
        this.canvasWidth = this.canvas.getWidth();
        this.settings = Settings.getInstance();

        // Only screen id 103 is the normal index view; every other id turns help mode on.
        this.helpMode = this.screenId != 103;

        this.initialize();
        return;
    }

    /** 
     * Initialize system settings
     */
    private void initialize() {

        this.position = this.settings.getStartRecords();
        int[] cachedRecords = this.settings.getStartRecordsCache();

        if (this.helpMode) {

            // Help mode keeps the cached record if it lies at or past startPage; otherwise a
            // position before startPage moves to startPage + 1. With startPage 50, a cached 60
            // gives 60, while a cached 10 with position 20 gives 51. In help mode the level always
            // restarts at 0.
            if (cachedRecords[0] >= this.owner.header.startPage) {

                this.position[0] = cachedRecords[0];
            } else if (this.position[0] < this.owner.header.startPage) {

                this.position[0] = this.owner.header.startPage + 1;
            }

            this.position[1] = 0;
        } else {

            // replay the help screen book record 
            this.position[0] = cachedRecords[0];

            // With startPage 50, a cached 60 falls back to START_RECORD, while a cached 40 is
            // kept.
            if (this.position[0] > this.owner.header.startPage) {

                // otherwise start from the configured start record
                this.position[0] =
                    this.settings.getInt("START_RECORD");
            }
        }

        this.font = this.settings.getFont();
        this.font.getHeight();

        this.descriptor = this.owner.header.index.descriptor;

        this.selection = new Selection(this.descriptor);
        // The last slot of a Selection carries the record number (see setLastValue), so the levels
        // run from 0 to valueCount - 2; with valueCount 4 the levels are 0, 1 and 2.
        this.lastIndex = this.descriptor.valueCount - 2;

        try {

            // seekRecord supplies the Selection for the start record; if it throws, the empty
            // Selection built above is used instead.
            this.selection = this.owner.seekRecord(
                this.selection,
                this.position[0]);
        } catch (ResourceException re) {

            re.printStackTrace();
        }

        this.text = new StringBuffer(32);
        this.startCount = this.settings.getInt("START_COUNT");

        // The first five normal openings at level 0 show the FIRE prompt instead of the record
        // text. The counter is saved, so once START_COUNT reaches 5 the formatted text appears.
        if (this.startCount < 5 && this.position[1] == 0 && !this.helpMode) {

            this.startCount += 1;
            this.settings.setInt("START_COUNT", this.startCount);

            this.text.setLength(0);
            this.text.append(this.messages.get("Press_FIRE_key"));
        } else {

            this.text = this.formatText(
                this.selection, 
                this.position[1],
                this.text);
        }

        this.range = new int[2];
        this.view = this.buildView(this.selection, this.position[1]);

        return;
    }

    /**
     * Forward paint to contained PagedGrid
     */
    public final void paint(Graphics g) {

        view.paint(g);

        return;
    }

    private StringBuffer formatText(
        Selection headword,
        int valueIndex,
        StringBuffer text) {

        text.setLength(0);

        if (this.helpMode) {

            text.append(this.messages.get("Help"));
        } else {

            text = BookLoader.wrapText(
                headword,
                valueIndex,
                text,
                this.canvasWidth - 4,
                this.font,
                true);
        }

        return text;
    }

    private PagedGrid buildView(
        Selection queryKey,
        int level) {

        String[] resultList = null;

        try {

            // mapRange writes this level's item range into the reused range array. If it or
            // getStrings throws, resultList stays null and the grid is built without items.
            this.range = this.owner.recordSet.mapRange(queryKey, level, range);
            resultList = this.owner.recordSet.getStrings(level);

        } catch (ResourceException re) {

            re.printStackTrace();
        }

        if (level == 0 && resultList != null) {

            resultList = this.filterLines(
                this.range, resultList);
        }

        // The range is inclusive, so 10..19 gives 10 items.
        int pagedSize = this.range[1] - this.range[0] + 1;

        // fewer fields on narrow screens or long lists
        String[] items = null;
        if (resultList != null) {

            int fields = this.canvasWidth > 140 && pagedSize <= 80 ? 4 : 3;
            items = wrapLines(resultList, fields, pagedSize);
        }

        // The grid opens on the value already chosen at this level.
        return new PagedGrid(
                this.helpMode ? 4 : 0,
                items,
                this.range,
                this.text,
                null,
                null,
                this.canvasHeight,
                this.canvasWidth,
                queryKey.values[level]);
    }

    private static String[] wrapLines(
        String[] resultList,
        int fields,
        int pagedSize) {

        if (resultList == null) {

            return null;
        }

        // resultList must have at least pagedSize entries; null entries stay null in the result.
        String[] items = new String[pagedSize];

        for (int i = 0; i < pagedSize; i++) {

            if (resultList[i] != null) {

                items[i] = ByteUtil.firstField(
                    resultList[i],
                    fields);
            }
        }

        return items;
    }

    /**
     * Back goes up one level or leaves the screen;
     * View opens the selected record
     */
    public final void onCommand(Command com) {

        if (com == this.backCommand) {

            // if on level 0, return to the previous screen
            if (this.position[1] > 0) {

                // Going up keeps the deeper values in the Selection; they are reset only when a
                // value is committed at a shallower level.
                this.position[1] -= 1;
                this.text = this.formatText(this.selection, this.position[1], this.text);
                this.view = this.buildView(this.selection, this.position[1]);
            } else {

                this.canvas.removeCommand(this.backCommand);
                this.canvas.removeCommand(this.viewCommand);

                this.position[0] = this.selection.getLastValue();
                this.position[1] = 0;

                this.canvas.pause();
            }
        } else if (com == this.viewCommand) {

            this.openView();
        }

        return;
    }

    /**
     * Update the internal index selection
     * inputCode : selected value on the current level
     * markPresent : true = reset the following levels
     *               even if the value is unchanged
     */
    private void updatePage(
        int inputCode,
        boolean markPresent) {
        
        try {
            // A new value at this level, or a forced mark, resets every deeper level up to
            // lastIndex to baseValue, so stale choices below cannot steer the lookup. Example:
            // with lastIndex 2, setting level 0 to 5 leaves the values 5, base, base. The record
            // number is recomputed either way.
            if (this.selection.values[this.position[1]] != inputCode || markPresent) {

                this.selection.values[this.position[1]] = inputCode;
                for (int p = this.position[1] + 1; p <= this.lastIndex; p++) {

                    this.selection.values[p] = this.descriptor.baseValue;
                }
            }
            this.position[0] = this.owner.getRecordNumber(this.selection);
            this.selection.setLastValue(this.position[0]);

            // Only the record number is kept here, so the record is freed once the number has been
            // taken.
            this.owner.freeRecord(this.selection);
        } catch (ResourceException re) {

            re.printStackTrace();
        }
        return;
    }
    
    private void openView() {
    
        this.canvas.removeCommand(this.backCommand);
        this.canvas.removeCommand(this.viewCommand);

        // markPresent true resets the levels below the current one even when the highlighted value
        // is unchanged, so the record opened matches what is shown.
        this.updatePage(this.view.selectedIndex, true);

        this.position[0] = this.selection.getLastValue();
        int[] lastCachedPosition = this.settings.getStartRecordsCache();
        // Writes the record number into element 0 of the array from getStartRecordsCache;
        // initialize reads element 0 from the same call when choosing where to start.
        lastCachedPosition[0] = this.position[0];

        // push the return screen and the record screen
        this.canvas.pushScreen(new Integer(this.screenId));
        // The record screen id 102 is pushed after this screen's own id.
        this.canvas.pushScreen(new Integer(102));

        this.canvas.pause();
    }

    /**
     * Arrow keys move the selection; FIRE steps to the
     * next level, or opens the view on the last level
     * or in help mode
     */
    public final void onKey(int keyCode) {

        if (keyCode == Canvas.RIGHT
            || keyCode == Canvas.DOWN
            || keyCode == Canvas.LEFT
            || keyCode == Canvas.UP) {

            this.view.moveSelection(keyCode);

            // Moving does not force a reset, so deeper values survive when the highlighted value
            // is unchanged; the caption is then rebuilt for the resulting record.
            this.updatePage(this.view.selectedIndex, false);

            this.text = this.formatText(
                this.selection, 
                this.position[1],
                this.text);
            this.view.setCaption(this.text);
        } else if (keyCode == Canvas.FIRE) {

            // is on last page or in help mode
            // then open view
            if (this.position[1] != this.lastIndex && !this.helpMode) {

                // The highlighted value is committed before descending, so buildView maps the next
                // level's range from it.
                this.updatePage(this.view.selectedIndex, false);

                this.position[1] += 1;
                this.text = this.formatText(this.selection, this.position[1], this.text);
                this.view = this.buildView(this.selection, this.position[1]);
            } else {

                this.openView();
            }
        }
        return;
    }

    /**
     * Splits the level-0 lines at the first one that starts with '#'; lineIndex equals
     * lines.length when there is none. Help mode keeps that line and everything after it, while
     * normal mode cuts the range to the lines before it. Both modes change range in place, which
     * is this.range.
     */
    private String[] filterLines(
        int[] range,
        String[] lines) {

        int lineIndex = 0;
        for (; lineIndex < lines.length; lineIndex++) {

            // match tokens at the beginning of the line
            if (lines[lineIndex].startsWith("#")) {

                break;
            }
        }

        if (this.helpMode) {
            // Example: lines "a", "b", "#Intro|x" with range 0..2 give lineIndex 2, range 2..2 and
            // the single item "Intro". The leading '#' is dropped, and text is cut at a '|' found
            // after the first character.
            range[0] = range[0] + lineIndex;

            String[] transformed = new String[range[1] - range[0] + 1];

            for (int src = lineIndex, dest = 0; src < lines.length; src++, dest++) {

                transformed[dest] = lines[src].substring(1);
                int cropIndex = transformed[dest].indexOf('|');
                if (cropIndex > 0) {

                    transformed[dest] = transformed[dest]
                        .substring(0, cropIndex);
                }
            }
            lines = transformed;
        } else {

            // With the same lines and range 0..2, normal mode gets range 0..1, so the grid shows
            // "a" and "b" and never reaches the '#' lines.
            range[1] = range[0] + lineIndex - 1;
        }

        return lines;
    }

    // Canvas parent group; for popping
    private int screenId;

    private MainCanvas canvas;

    private Command backCommand;
    private Command viewCommand;

    private int canvasHeight;
    private int canvasWidth;
    private PagedGrid view;

    private Font font;
    /**
     * [0] is a record number and [1] is the current index level.
     */
    private int[] position;
    private Settings settings;
    private StringBuffer text;
    private boolean helpMode;
    private int startCount;

    // loader of the book being read
    private BookLoader owner;

    private IndexDescriptor descriptor;
    private Selection selection;
    private int lastIndex;
    /**
     * Inclusive first and last item index of the current level, reused across buildView calls.
     */
    private int[] range;
}
