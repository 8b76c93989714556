package unnamed;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Test helper: runs TalraRio_2 in MicroEmulator inside the test JVM and drives it through the
 * host's own key and command paths.
 */
final class Phone {

    private Phone() {
    }

    /** Starts the MIDlet with the JAD's properties and waits for its canvas to show. */
    static void start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                "TalraRio.TalraRio_2", "--propertiesjad", "src/main/jad/TalraRio.jad"});
        await("the canvas to show", () -> MainCanvas.getInstance().isShown());
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Screen screen() {
        return MainCanvas.getInstance().currentScreen;
    }

    /** Presses and releases the key of a game action (Canvas.UP, Canvas.FIRE, ...). */
    static void press(int gameAction) {
        int code = MainCanvas.getInstance().getKeyCode(gameAction);
        display().keyPressed(code);
        display().keyReleased(code);
        settle();
    }

    /** The soft-key commands the current screen offers. */
    static List<Command> softKeyCommands() {
        List<Command> commands = new ArrayList<>();
        Enumeration shown = display().getCurrentUI().getCommandsUI().elements();
        while (shown.hasMoreElements()) {
            commands.add(((CommandUI) shown.nextElement()).getCommand());
        }
        return commands;
    }

    /**
     * Chooses the soft-key command with this label, as the phone's soft key does; the host calls
     * the listener at once, so the command is handled when this returns.
     */
    static void command(String label) {
        for (Command command : softKeyCommands()) {
            if (command.getLabel().equals(label)) {
                display().commandAction(command, display().getCurrent());
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Waits until the event thread has handled what was sent and the repaints it asked for. */
    static void settle() {
        for (int round = 0; round < 3; round++) {
            CountDownLatch handled = new CountDownLatch(1);
            display().getDisplay().callSerially(handled::countDown);
            try {
                handled.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            sleep(50);
        }
    }

    /** Paints the current screen, as the canvas does, into a recording Graphics. */
    static RecordingGraphics paint() {
        RecordingGraphics g = new RecordingGraphics();
        screen().paint(g);
        return g;
    }

    /** A key on the splash screen brings the main menu. */
    static void toMainMenu() {
        press(Canvas.FIRE);
        awaitScreen(MenuItem.class);
    }

    /** From the main menu, its selection on the Viewer, into the reader. */
    static void openViewer() {
        choose(0);
        awaitScreen(PageReader.class);
    }

    /** From the main menu, its selection on the Viewer, to the Settings menu item at this row. */
    static void openSetting(int row, Class<? extends Screen> type) {
        choose(2);
        choose(row);
        awaitScreen(type);
    }

    /** From a screen of the Settings menu back to the main menu and on to the Viewer. */
    static void backFromSettingToTheReader() {
        command("Back");
        awaitScreen(MenuItem.class);
        command("Back");
        awaitScreen(MenuItem.class);
        choose(-2);
        awaitScreen(PageReader.class);
    }

    /**
     * Moves the list's selection by this many rows, down or (negative) up, and chooses with FIRE.
     * A menu shows again with its last choice selected.
     */
    static void choose(int rows) {
        for (int i = 0; i < Math.abs(rows); i++) {
            press(rows > 0 ? Canvas.DOWN : Canvas.UP);
        }
        press(Canvas.FIRE);
    }

    /** Waits for a screen of this type, then for the canvas to finish painting it. */
    static void awaitScreen(Class<? extends Screen> type) {
        await(type.getSimpleName(), () -> type.isInstance(screen()));
        settle();
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(50);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
