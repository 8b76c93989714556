/*
 * A menu node that is either a list of child items or a leaf action, both shown as a Screen on
 * MainCanvas. A node built with more than one child slot draws its children in a PagedGrid and,
 * the first time it paints, adds Exit or Back plus Select commands. Selecting a child pushes this
 * node's index and then the child's index onto the canvas stack, removes the commands and pauses.
 * A leaf, when painted, pushes its actionId, pauses and repaints.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A menu item that can display child items or trigger actions.
 * Implements Screen to support nested submenus.
 */
public final class MenuItem
        implements Screen {

    /**
     * Text label shown for the menu item
     */
    public String label;
    /**
     * Fixed capacity, created only for items with more than one slot.
     */
    private MenuItem[] children;
    private int maxChildren;
    private int childCount;
    /**
     * Identifier pushed to the canvas when this item is shown
     */
    public int actionId;
    private int index;
    private PagedGrid view;
    /**
     * False when the capacity is 0 or 1, so such items act as leaves.
     */
    private boolean hasChildren;
    /**
     * Grid index of the last chosen child, reused as the initial selection when the view is
     * rebuilt.
     */
    private int selected;
    private Command backCommand;
    private Command exitCommand;
    private Command selectCommand;
    private MainCanvas canvas;
    /**
     * Commands are added once per showing; removeCommands clears this flag so the next paint adds
     * them again.
     */
    private boolean commandsAdded;

    /**
     * Constructs a menu item with a label and child capacity.
     *
     * @param newLabel text label for display
     * @param newMaxChildren maximum number of child menu items
     * @param newIndex index used as identifier for action handling
     */
    public MenuItem(String newLabel,
            int newMaxChildren,
            int newIndex) {
        label = newLabel;
        maxChildren = newMaxChildren;
        hasChildren = maxChildren > 1;
        if (hasChildren) {
            children = new MenuItem[maxChildren];
            LocaleStrings textManager = LocaleStrings.getInstance();
            backCommand = new Command(textManager.get("Back"),
                    Command.BACK, 1);
            exitCommand = new Command(textManager.get("Exit"),
                    Command.EXIT, 1);
            selectCommand = new Command(textManager.get("Select"),
                    Command.ITEM, 1);
        }
        index = newIndex;
        commandsAdded = false;
    }

    /**
     * Adds a child menu item beneath this item.
     *
     * @param newChild the menu item to add as a child
     */
    public final void addChild(MenuItem newChild) {
        // Leaf items have no array, and adding past the capacity throws
        // ArrayIndexOutOfBoundsException.
        children[childCount++] = newChild;
    }

    /**
     * Renders the menu item or displays it as a single screen.
     *
     * @param graphics graphics context to draw on
     */
    public final void paint(Graphics graphics) {
        if (hasChildren) {
            if (!commandsAdded) {
                // Stored for onCommand and removeCommands, which therefore need paint to have run
                // first.
                canvas = MainCanvas.getInstance();
                // An empty screen stack means this is the top menu, so it offers Exit instead of
                // Back.
                if (canvas.isStackEmpty()) {
                    canvas.addCommand(exitCommand);
                } else {
                    canvas.addCommand(backCommand);
                }
                canvas.addCommand(selectCommand);
                commandsAdded = true;
            }
            paintList(graphics);
        } else {
            MainCanvas canvas;
            canvas = MainCanvas.getInstance();
            // Painting a leaf performs its action: the actionId set by the caller is pushed and
            // the canvas is paused.
            canvas.pushScreen(new Integer(actionId));
            canvas.pause();
            canvas.repaint();
        }
    }

    /**
     * Draws the list of child menu items.
     *
     * @param graphics graphics context to draw on
     */
    private void paintList(Graphics graphics) {
        // The grid is built once and kept until clearView. Labels are read from every slot, so all
        // children must be added before the first paint.
        if (view == null) {
            MainCanvas canvas = MainCanvas.getInstance();
            int[] indices;
            indices = new int[2];
            indices[0] = 0;
            indices[1] = (children.length - 1);
            StringBuffer selectedText
                    = new StringBuffer(label);
            String[] itemTexts = new String[children.length];
            for (int i = 0; i < itemTexts.length; i++) {
                itemTexts[i] = children[i].label;
            }
            view = new PagedGrid(4,
                    itemTexts,
                    indices,
                    selectedText,
                    null,
                    null,
                    canvas.getHeight(),
                    canvas.getWidth(),
                    (selected + indices[0]));
        }
        view.paint(graphics);
    }

    /**
     * Handles soft key commands from the canvas.
     *
     * @param command the command to process
     */
    public final void onCommand(Command command) {
        // Exit keeps the cached view; Back also drops it, so the list is rebuilt the next time it
        // paints.
        if (command == exitCommand) {
            removeCommands();
            canvas.pause();
        } else if (command == backCommand) {
            removeCommands();
            canvas.pause();
            clearView();
        } else if (command == selectCommand) {
            // Select behaves exactly like the fire key.
            onKey(Canvas.FIRE);
        }
    }

    /**
     * Removes all active commands from the canvas.
     */
    private void removeCommands() {
        canvas.removeCommand(backCommand);
        canvas.removeCommand(exitCommand);
        canvas.removeCommand(selectCommand);
        commandsAdded = false;
    }

    /**
     * Processes key presses for navigation or selection.
     *
     * @param keyCode the game action of the key that was pressed
     */
    public final void onKey(int keyCode) {
        MainCanvas canvas = MainCanvas.getInstance();
        if ((keyCode == Canvas.DOWN)
                || (keyCode == Canvas.UP)
                || (keyCode == Canvas.LEFT)
                || (keyCode == Canvas.RIGHT)) {
            // Arrow keys only move the grid selection, which needs the view built by paint.
            view.moveSelection(keyCode);
        } else if (keyCode == Canvas.FIRE) {
            // Pushes this item's index and then the chosen child's index, in that order, before
            // releasing the commands and the view.
            selected = view.selectedIndex;
            int action = children[selected].index;
            canvas.pushScreen(new Integer(index));
            canvas.pushScreen(new Integer(action));
            removeCommands();
            canvas.pause();
            clearView();
        }

    }

    /**
     * Releases the list view resources.
     */
    private void clearView() {
        view = null;
    }

}
