/*
 * Hosts the application's screens on one shared Canvas and routes key, command and paint events to
 * whichever Screen is current. A stack of Integer ids drives navigation. When a screen calls
 * pause, currentScreen becomes null and the next paint pops the stack, building a screen for an id
 * of 100 or more or reusing a MenuItem for a smaller id. init must run before start, which builds
 * the menu, shows a splash screen over the root menu id and makes the canvas current. An empty
 * stack or a non-Integer entry exits the MIDlet.
 */
package unnamed;

import TalraRio.TalraRio_2;

import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas implements CommandListener
{

	/**
	 * The single instance is created when the class loads, and screens reach the canvas through
	 * getInstance.
	 */
	private static final MainCanvas INSTANCE = new MainCanvas ();
	public Screen currentScreen;
        
    private Display display;
	private String appName;
	private boolean fullScreen;
	private BookLoader storage;
	private TalraRio_2 midlet;
	private String mainMenuTitle;
	private boolean licensed;
	private int keyRepeatCount;
	private boolean keyRepeatAllowed;
	private long startTime;
	private int errorCount;
	private int maxErrors;
	private boolean active;
	private LocaleStrings localizer;
	private Stack screenStack;
	private MenuItem[] menuItems;


	public MainCanvas()
	{
		this.screenStack = new Stack ();
		this.maxErrors = 4;
		this.licensed = false;
		hasRepeatEvents();
	}

	

	public final void pushScreen(Object target) 
	{
		screenStack.push(target);
	}

	public final boolean isStackEmpty() 
	{
		return screenStack.empty();
	}

	

	public final void start() 
	{
		localizer = LocaleStrings.getInstance();
		mainMenuTitle = localizer.get("MainMenu");
		buildMenu();
		setCommandListener(this);
		pushScreen(new Integer(0));
		currentScreen = new SplashScreen(appName, 101);

		errorCount = 0;
		active = false;

		// For a startTime of 1000 and a clock of 2500, remaining is 500 and the call sleeps 500
		// ms; a remaining time of 50 ms or less skips the sleep.
		long remaining = startTime + 2000L - System.currentTimeMillis();// wait until 2 seconds have passed since startTime

		if (remaining > 50L) 
		{
			System.gc();
			try 
			{
				Thread.sleep(remaining);
			} catch (final InterruptedException ignore) { /* ignore */
			}
		}

		display.setCurrent(this);
	}

	/**
	 * Needs localizer and mainMenuTitle set first, as start does. Each item's third argument
	 * equals its slot, and the actionIds match createScreen's cases. Slots 3, 4 and 10 stay null,
	 * so a stack id naming one of them leaves currentScreen null and paint exits.
	 */
	private void buildMenu() 
	{

        MenuItem menuTree, branch;

        this.menuItems = new MenuItem[11];
        menuTree = new MenuItem(mainMenuTitle, 4, 0);
        this.menuItems[0] = menuTree; 

        branch = new MenuItem(localizer.get("_Viewer"), 1, 1);
        menuTree.addChild(branch);
        this.menuItems[1] = branch;
        branch.actionId = 102;

        branch = new MenuItem(localizer.get("_Navigator"), 1, 2);
        menuTree.addChild(branch);
        this.menuItems[2] = branch;
        branch.actionId = 103;

        branch = new MenuItem(localizer.get("_Settings"), 3, 5);
        menuTree.addChild(branch);
        this.menuItems[5] = branch;

		branch = new MenuItem(localizer.get("_Viewer_Settings"), 1, 6);
        this.menuItems[5].addChild(branch);
        this.menuItems[6] = branch;
        branch.actionId = 106;

		branch = new MenuItem(localizer.get("_Font"), 1, 7);
        this.menuItems[5].addChild(branch);
        this.menuItems[7] = branch;
        branch.actionId = 107;

        branch = new MenuItem(localizer.get("_Colors"), 1, 8);
        this.menuItems[5].addChild(branch);
        this.menuItems[8] = branch;
        branch.actionId = 108;

        branch = new MenuItem(localizer.get("_Help"), 1, 9);
        menuTree.addChild(branch);
        this.menuItems[9] = branch;
        branch.actionId = 110;

    }

	/**
	 * Clearing currentScreen makes the next paint pop the stack. active stays false until that
	 * paint finishes, so keys and commands arriving in between are dropped.
	 */
	public final void pause() 
	{
		currentScreen = null;
		active = false;
	}

	private void popScreen() 
	{
		Object next = null;
		
		int screenId;

		if (!screenStack.empty()) 
		{
			next = screenStack.pop();
			if (next instanceof Integer) 
			{
				if ((screenId = ((Integer) next).intValue()) >= 100) 
				{
					keyRepeatAllowed = false;
					// keyRepeatAllowed is cleared before createScreen runs, so ids 103 and 108,
					// which set it to true there, keep it true.
					currentScreen = createScreen(screenId);
				} else 
				{
					currentScreen = menuItems[screenId];
					keyRepeatAllowed = true;
				}
			} else 
			{
				midlet.exit();
			}
		}
	}

	public final void init(Display display, String name, boolean full, BookLoader store, TalraRio_2 midlet, MIDlet app,
			   long stime) 
	{
		this.display = display;
		this.appName = name;
		this.fullScreen = full;
		this.storage = store;
		this.midlet = midlet;
		this.startTime = stime;
	}

	public static MainCanvas getInstance() 
	{
		return INSTANCE;
	}

	public final void paint(Graphics g) 
	{
		Object target = null;

		if (currentScreen == null) 
		{
			setFullScreenMode(false);
			if (screenStack.empty()) 
			{
				midlet.exit();
				return;
			}

			// The top id is kept before popping, so a throw while building the screen can push it
			// back and retry on the next repaint.
			target = screenStack.peek();
			ensureMemory(1024 * 100);
				
			try 
			{
				popScreen();
			}
			catch (Throwable caught) 
			{
				errorCount++;
				// errorCount resets after each painted screen, so with maxErrors at 4 the fifth
				// failure in a row exits.
				if (errorCount > maxErrors) 
				{
					midlet.exit();
					return;
				}

				currentScreen = null;

				if (target != null) 
				{
					screenStack.push(target);
				}

				System.gc();

				try 
				{
					Thread.sleep(200L);
				} 
				catch (InterruptedException ignore) { /* ignore */ }

				repaint();
				return;
			}
		}

		// Still null here when popScreen found no screen, for example an id that createScreen does
		// not handle.
		if (currentScreen == null) 
		{
			midlet.exit();
			return;
		}

		errorCount = 0;

		try 
		{
			currentScreen.paint(g);
		} catch (Throwable ignore) { /* ignore */ }
		active = true;
	}

	public final void keyPressed(int keyCode) 
	{
		if (!active || currentScreen == null) 
		{
			return;
		}

		int action = 0;
		try 
		{
			action = getGameAction(keyCode);
		} 
		catch (Throwable ignore) 
		{
			return;
		}

		try 
		{
			currentScreen.onKey(action);
			repaint();
		}
		catch (Throwable ignore) { /* ignore */ }
	}

	public final void keyReleased(int keyCode) 
	{
		keyRepeatCount = 0;
	}

	public final void keyRepeated(int keyCode) 
	{
		if (active && currentScreen != null) 
		{
			int action = getGameAction(keyCode);

			// Only arrow actions repeat, and only while keyRepeatAllowed is set; keyRepeatCount
			// counts every repeat event and keyReleased sets it back to zero.
			boolean repeat = action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT;

			if (repeat && keyRepeatAllowed) 
			{
				keyPressed(keyCode);
			}

			keyRepeatCount++;
		}
	}

	public final void pointerDragged(int x, int y) { /* ignore */ }

	public final void pointerPressed(int x, int y) { /* ignore */ }

	public final void pointerReleased(int x, int y) { /* ignore */ }

	public final void commandAction(Command cmd, Displayable pane) 
	{
		if (active && currentScreen != null) 
		{
			try 
			{
				currentScreen.onCommand(cmd);
				repaint();
			}
			catch (Throwable ignore) 
			{
				// ignore
			}
		}
	}

	/**
	 * Once BookLoader reports finished, licensed stays true and later calls skip the check.
	 * Otherwise the method checks, waits one second and checks again. Ids 107 and 108 open either
	 * way.
	 */
	private Screen createScreen(int screenId) 
	{
		if (!licensed) 
		{
			licensed = BookLoader.isFinished();

			if (!licensed) 
			{
				try 
				{
					Thread.sleep(1000L);
				} 
				catch (InterruptedException ignore) { /* ignore */ }
			}
			
			licensed = BookLoader.isFinished();
		}

		switch (screenId) 
		{
			case 102:
				if (!licensed) 
				{
					return showLoadingThen(screenId);
				}
				return new PageReader(storage, midlet, fullScreen, 102);
			case 103:
				if (!licensed) 
				{
					return showLoadingThen(screenId);
				}
				keyRepeatAllowed = true;
				return new PageViewer(storage, 103);
			case 106:
				if (!licensed) 
				{
					return showLoadingThen(screenId);
				}
				return new SettingsScreen(storage, 106);
			case 107:
				return new FontChooser(107);
			case 108:
				keyRepeatAllowed = true;
				return new ThemeScreen(108);
				case 110:
					if (!licensed) 
					{
						return showLoadingThen(screenId);
					}
					return new PageViewer(storage, 110);
			}
			return null;
	}

	/**
	 * The requested id goes back on the stack under a LoadingScreen. When that screen pauses the
	 * canvas, paint pops the id and createScreen tries again.
	 */
	private Screen showLoadingThen(int screenId) 
	{
		screenStack.push(new Integer(screenId));
		return new LoadingScreen(storage, 100);
	}

	private static void ensureMemory(int minimum) 
	{
		if (Runtime.getRuntime().freeMemory() < minimum) 
		{
			System.gc();
			try 
			{
				Thread.sleep(200L);
			} 
			catch (InterruptedException ignore) { /* ignore */ }
		}
	}
}
