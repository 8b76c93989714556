/*
 * Fills the whole screen black and centres a logo that the constructor loads once from the
 * application's resources; if loading throws, logo stays null and hasLogo returns false.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {
	
    private Image logo;

    public SplashCanvas()
    {
        try 
        {
            logo = Image.createImage("/TalraRio/TalraRio.png");
        }
        catch (Throwable ignore) 
        {
            logo = null;
        }
    }

    public final boolean hasLogo() 
    {

		return logo != null;
    }

    public final void paint(Graphics g) 
    {
		// Full-screen mode is set before the size is read, so the black fill covers the whole
		// display.
		setFullScreenMode(true);

		int h = getHeight();
		int w = getWidth();

		g.setColor(0x000000);
		g.fillRect(0, 0, w, h);
		g.drawImage(logo, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
        
    }
}
