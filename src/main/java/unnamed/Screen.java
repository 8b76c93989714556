/*
 * Callbacks that MainCanvas makes on its current screen: game-action keys, commands and painting.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface Screen 
{
	void onKey (int action);
	
	void onCommand (Command cmd);
	
	void paint (Graphics g);
}
