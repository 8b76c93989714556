/*
 * Settings screen for four reader options: header visibility, indentation width, what RIGHT does
 * when paging, and a QuoteMaster switch. The values are copied from Settings into fields at
 * construction, changed in memory by key and command events, and written back only when Back is
 * chosen. Each change rebuilds the caption through updateLabel and hands it to PagedGrid, which
 * draws the list and tracks the selected row.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SettingsScreen implements Screen {
    private MainCanvas canvas;
    private Command backCommand;
    private Command changeCommand;
    private LocaleStrings strings;
    private boolean indentEditing;
    private boolean showHeader;
    private boolean rightPage;
    private boolean quoteMasterOn;
    private int selectedItem;
    private int maxIndent;
    private int indentSize;
    private Font font;
    private int maxLabelWidth;
    private StringBuffer label;
    private PagedGrid listView;
    private Settings settings;

    public SettingsScreen(BookLoader source, int index) {
        strings = LocaleStrings.getInstance();

        // Row titles come from LocaleStrings; the state text of the selected row lives in label,
        // which is given to the grid as its caption.
        String[] labels = {
                this.strings.get("Header"),
                this.strings.get("Indentation"),
                this.strings.get("Page_Movement"),
                this.strings.get("QuoteMaster")
        };

        int[] range = {0, 2};

        settings = Settings.getInstance();
        this.showHeader = this.settings.getBoolean("SHOWHEADER");
        this.indentSize = this.settings.getInt("INDENT_SIZE");
        this.rightPage = this.settings.getBoolean("RIGHT_PAGE");
        this.quoteMasterOn = this.settings.getBoolean("QUOTE_MASTER_ON");
        this.font = this.settings.getFont();
        this.label = new StringBuffer(20);
        this.selectedItem = 0;
        updateLabel();
        this.canvas = MainCanvas.getInstance();
        this.backCommand = new Command(this.strings.get("Back"), Command.BACK, 1);

        this.changeCommand = new Command(this.strings.get("Change"), Command.OK, 1);
        this.canvas.addCommand(this.backCommand);
        this.canvas.addCommand(this.changeCommand);

        int width = this.canvas.getWidth();
        int height = this.canvas.getHeight();

        listView = new PagedGrid(
                3,
                labels,
                range,
                this.label,
                null,
                null,
                height,
                width,
                this.selectedItem);

        indentEditing = false;

        // Caps indentation at half the screen width measured in the first break character, so a
        // 176-pixel screen with a 6-pixel character gives 176 / 12 = 14.
        char firstChar = source.header.index.breakChars.charAt(0);

        maxIndent = width / (2 * this.font.charWidth(firstChar));
        // Leaves a 4-pixel margin; captions wider than this switch to their shorter strings.
        maxLabelWidth = width - 4;
    }

    /**
     * Builds the caption for selectedItem: on or off for the header, the current size or a
     * LEFT/RIGHT hint for indentation, and the RIGHT behaviour for paging, each falling back to a
     * shorter string when too wide. Item 3 matches no case, so its caption stays empty.
     */
    private void updateLabel() {
        this.label.setLength(0);

        if (this.selectedItem == 0) {
            if (this.showHeader) {
                this.label.append(this.strings.get("Header_On"));
            } else {
                this.label.append(this.strings.get("Header_Off"));
            }
        } else if (this.selectedItem == 1) {
            if (this.indentEditing) {
                String indent = new StringBuffer()
                        .append(this.strings.get("Indent_"))
                        .append(this.indentSize).append(this.strings.get("_spaces"))
                        .toString();

                if (this.font.stringWidth(indent) > this.maxLabelWidth) {
                    indent = new StringBuffer()
                            .append(this.strings.get("Indent_"))
                            .append(this.indentSize)
                            .toString();
                }
                this.label.append(indent);
            } else {
                String indent = this.strings.get("LEFT/RIGHT_to_Change");

                if (this.font.stringWidth(indent) > this.maxLabelWidth) {
                    indent = this.strings.get("L/R_to_Change");
                }
                this.label.append(indent);
            }
        } else if (this.selectedItem == 2) {
            if (this.rightPage) {
                String page = this.strings.get("RIGHT_moves_one_page");

                if (this.font.stringWidth(page) > this.maxLabelWidth) {
                    page = this.strings.get("RIGHT_one_page");
                }
                this.label.append(page);
            } else {
                String page = this.strings.get("RIGHT_moves_a_paragraph");

                if (this.font.stringWidth(page) > this.maxLabelWidth) {
                    page = this.strings.get("RIGHT_paragraph");
                }
                this.label.append(page);
            }
        }
    }

    @Override
    public final void onCommand(Command command) {
        // Back removes both commands, stores all four values in Settings and pauses the canvas;
        // nothing is saved before this point.
        if (command == this.backCommand) {
            this.canvas.removeCommand(this.backCommand);
            this.canvas.removeCommand(this.changeCommand);
            this.settings.setBoolean("SHOWHEADER", this.showHeader);
            this.settings.setInt("INDENT_SIZE", this.indentSize);
            this.settings.setBoolean("RIGHT_PAGE", this.rightPage);
            this.settings.setBoolean("QUOTE_MASTER_ON", this.quoteMasterOn);
            this.canvas.pause();

            return;
        }

        if (this.selectedItem == 0) {
            this.showHeader = !this.showHeader;
        } else if (this.selectedItem == 1) {
            // Change on the indentation row only leaves editing mode, which brings the LEFT/RIGHT
            // hint back.
            this.indentEditing = false;
        } else if (this.selectedItem == 2) {
            this.rightPage = !this.rightPage;
        } else if (this.selectedItem == 3) {
            this.quoteMasterOn = !this.quoteMasterOn;
        }

        updateLabel();
        this.listView.setCaption(this.label);
    }

    @Override
    public final void onKey(int keyCode) {
        // UP and DOWN move the grid's selection and copy its index back, so selectedItem follows
        // the grid.
        if (keyCode == Canvas.UP || keyCode == Canvas.DOWN) {
            this.listView.moveSelection(keyCode);
            this.selectedItem = this.listView.selectedIndex;
            updateLabel();
            this.listView.setCaption(this.label);
            this.indentEditing = false;
        } else if (this.selectedItem == 1) {
            this.indentEditing = true;

            if (keyCode == Canvas.RIGHT) {
                if (this.indentSize < this.maxIndent) {
                    this.indentSize++;
                }
            } else if (keyCode == Canvas.LEFT && this.indentSize > 0) {
                this.indentSize--;
            }

            updateLabel();
            this.listView.setCaption(this.label);

            return;
        }
        // On the other rows RIGHT, LEFT and FIRE act like the Change command.
        if (keyCode == Canvas.RIGHT || keyCode == Canvas.LEFT || keyCode == Canvas.FIRE) {
            onCommand(this.changeCommand);
        }
    }

    @Override
    public final void paint(Graphics g) {
        this.listView.paint(g);
    }
}
