/*
 * Draws a rectangular labelled control on an LCDUI Graphics: an optional partial border, then one
 * of three fill styles, then either a text label or stacked arrow chevrons on top. setText
 * measures, truncates and places the label once, caching textX, textY and textWidth relative to
 * the widget's corner. paint and the style painters read those cached values, so setText or
 * copyTextFrom must run before a label or a style 1/2 highlight comes out right. The public
 * pressed, highlighted, percent, arrowMode and visible fields are read on each paint, so callers
 * set them directly and repaint.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SliderWidget
{	
	private int x;
	
	private int y;
	private int width;
	private int height;
	private int textColor;
	private int backColor;
	
	private int borderColor;
	private int fillColor;	
	private int altFillColor;

	private String text;

	// Style flags...
	public boolean pressed;
	public boolean highlighted;

	/**
	 * Any value other than 100 turns style 0 into a bar whose filled share is width*percent/100.
	 */
	public int percent; // For percent fill...
	/**
	 * Bit 1 top, 2 left, 4 right, 8 bottom; a clear bit paints that side in backColor, 0 skips the
	 * border, and paintArrows insets by one pixel per set bit.
	 */
	private int borderMask;
	public int arrowMode; // 1 or 2 draws arrows instead of the text, 2 flips them vertically...
	private int textAlign; // For use in drawing the text...	
	private Font font;
	private int textX;
	private int textY; // Draw text at the right location..
	private int textWidth; // Computed width of text, which may have been truncated...
	public int marker;
	/**
	 * 0 flat fill, 1 rounded highlight, 2 pill highlight; any other value paints no fill.
	 */
	private int style;	
	public boolean visible = true;
	
	
			

	public SliderWidget(int x, int y, int width, int height, int backColor, int textColor, int borderColor, int borderMask, int fillColor, int altFillColor, Font font,int style)
	{	
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.backColor = backColor;
		this.borderColor = borderColor;
		this.textColor = textColor;
		this.borderMask = borderMask;
		this.fillColor = fillColor;
		this.altFillColor =altFillColor;
		this.font = font;
		this.style = style;
		this.highlighted = false;
		this.pressed = false;
		this.percent = 100;
		this.arrowMode = 0;
		this.visible = true;		
	}
	
	
	
	public final void paint(Graphics intoMe)
	{
		if(!visible)
		{
			return;
		}
		// Draw with solid lines
		intoMe.setStrokeStyle( Graphics.SOLID );
		// Border goes first and the label last, so fills never cover the text.
		paintBorder( intoMe );
		// The fill...		
		if(style == 0)
		{			
			paintFill( intoMe );	
		}else if(style == 1){
			paintRounded( intoMe );	
		}else if(style == 2){
			paintPill( intoMe );	
		}
		
		intoMe.setColor( textColor );
		intoMe.setFont(font);
		// The text...
		if(arrowMode == 1 || arrowMode == 2)
		{
			paintArrows( intoMe );
		}
		else if(text != null)
		{
			intoMe.drawString( text, x + textX, y + textY, Graphics.LEFT|Graphics.TOP);
		}
	}	
	
	
	
	private void paintBorder(Graphics intoMe)
	{
		if(borderMask == 0)
		{
			return;
		}
		int color;
		// Draw the top....
		color = ((borderMask & 1) != 0 ? borderColor : backColor);
		// Top and bottom span the full width; left and right stop one pixel short at each end so
		// the corners are drawn once.
		drawLine( x, y, x + width - 1, y, intoMe, color );
		// Draw the left...
		color = ((borderMask & 2) != 0 ? borderColor : backColor);
		drawLine( x, y + 1, x, y + height - 2, intoMe, color );
		// Draw the right...
		color = ((borderMask & 4) != 0 ? borderColor : backColor);
		drawLine( x + width - 1, y + 1, x + width - 1, y + height - 2, intoMe, color );
		// Draw the bot...
		color = ((borderMask & 8) != 0 ? borderColor : backColor);
		drawLine( x, y + height - 1, x + width - 1, y + height - 1, intoMe, color );
	}
	

	private static void drawLine( int x1, int y1, int x2, int y2, Graphics intoMe, int color )
	{
		intoMe.setColor( color );
		intoMe.drawLine( x1, y1, x2, y2 );
	}
	
	private void paintFill(Graphics intoMe)
	{
		if(percent != 100)
		{
			// Example: width 50, percent 30 gives nFill 15, so 15 pixels take fillColor and the 35
			// to their right take backColor.
			int nFill = width * percent / 100;
			intoMe.setColor( fillColor );
			intoMe.fillRect( x, y + 1, nFill, height - 2 );
			intoMe.setColor( backColor );
			intoMe.fillRect( x + nFill, y + 1, width - nFill, height - 2 );
		}
		else
		{
			if(pressed)
			{				
				intoMe.setColor( fillColor );
			}
			else if(highlighted)
			{				
				intoMe.setColor( altFillColor );
			}
			else
			{
				intoMe.setColor( backColor );
			}
			// Inset by one pixel on every side so the border survives.
			intoMe.fillRect( x + 1, y + 1, width - 2, height - 2 );
		}
	}

	private void paintRounded(final Graphics intoMe)
	{
		// The interior is always cleared to backColor first; without pressed or highlighted the
		// method stops there, leaving no highlight.
		int ax = x + 1;
		int w = width - 2;
		int y2 = y + 1;
		int h2 = height - 2;
		
		intoMe.setColor( backColor );
		intoMe.fillRect( ax, y2, w, h2 );
		
		if(pressed)				
			intoMe.setColor( fillColor );		
		else if(highlighted)				
			intoMe.setColor( altFillColor );		
		else		
			return;
		
		// Little exception to pad the highlight to be bigger if is a		
		//  reasonable length...		
		if (textAlign == 1 && textX >= h2 && textX + textWidth + h2 <= width)
		{
			// Centered text with at least h2 free on each side gets a highlight spanning the text
			// plus h2 per side; width 100, height 20, textX 30, textWidth 40 gives ax = x+12, w =
			// 76.
			ax = x + textX - h2;
			w = textWidth + 2*h2;
		}
		
		// Arc width and height equal the box height, so both ends are semicircles.
		intoMe.fillRoundRect( ax, y2, w, h2, h2, h2 );	
	}	
		
	private void paintPill(final Graphics intoMe)
	{
		int ax = x ;
		int w = width ;
		int y2 = y + 1;
		int h2 = height - 2;
		
		intoMe.setColor( backColor );
		intoMe.fillRect( ax, y2, w, h2 );
		
		if(pressed)				
			intoMe.setColor( fillColor );		
		else if(highlighted)				
			intoMe.setColor( altFillColor );		
		else		
			return;
		
		// Pad the highlight out to the end of the text, with a rounded cap...		
		w = textX + textWidth;
		// The square rect keeps the left end flat; the rounded rect, 1+h2/2 wider, leaves only a
		// rounded cap past the text (10 extra pixels when h2 is 18).
		intoMe.fillRect( ax, y2, w, h2 );
		intoMe.fillRoundRect( ax, y2, w+ 1 + h2/2, h2, h2, h2 );	
	}	
	
	
	
	private void paintArrows(Graphics intoMe)
	{
		int dir = 1; // Default to tips at the top...
		if(arrowMode == 2)
		{
			dir = -1; // Tips at the bottom...
		}

		// Shrinks the drawing area past any border side that is set, so arrows never overwrite it.
		int top = y;
		int bot = y + height - 1;
		int left = x;
		int right = x + width - 1;
		if((borderMask & 1) != 0)
		{
			top++;
		}
		if((borderMask & 2) != 0)
		{
			left++;
		}
		if((borderMask & 4) != 0)
		{
			right--;
		}
		if((borderMask & 8) != 0)
		{
			bot--;
		}
		int halfWidth;
		int pos = (right - left + 1);
		// halfWidth is the inner width divided by two, rounded up: inner width 9 gives 5, putting
		// the tip at left+4.
		if((halfWidth = (pos / 2)) * 2 < pos)
		{
			halfWidth++; // Round up...
		}
		int cursor = top + 1;
		int delta = 1;
		if(dir < 0)
		{
			cursor = bot - 1;
			delta = -1;			
		}
				
		// Three chevrons one row apart, moving away from the tip, give a three-pixel-thick arrow.
		drawArrow( intoMe, left + halfWidth - 1, cursor, halfWidth - 1, delta );
		drawArrow( intoMe, left + halfWidth - 1, cursor + delta, halfWidth - 1, delta );
		drawArrow( intoMe, left + halfWidth - 1, cursor + delta + delta, halfWidth - 1, delta );
	}
	
	private static void drawArrow(Graphics intoMe, int xTip, int yTip, int height, int delta)
	{
		// Plots the tip, then each further row moves one step along delta and one pixel outward on
		// both sides, for max(height, 1) rows.
		intoMe.fillRect( xTip, yTip, 1, 1 );
		int xOffset = 0;
		for(int j = 1; j < height; j++)
		{
			xOffset++;
			yTip += delta;
			intoMe.fillRect( xTip + xOffset, yTip, 1, 1 );
			intoMe.fillRect( xTip - xOffset, yTip, 1, 1 );
		}
	}
	
	public final boolean copyTextFrom(SliderWidget otherMe)
	{
		// Only the cached text layout is copied, not textAlign or font, so the source should share
		// this widget's width, height and font.
		text = otherMe.text;
		textX = otherMe.textX;
		textY = otherMe.textY;
		textWidth = otherMe.textWidth;		
		return true;
	}
	
	
	// alignInBox: 1 = centered, 2 = right-aligned, anything else = left-aligned
	public final boolean setText(String text, int alignInBox)
	{
		// Chops trailing characters until the text fits width-3 pixels, then derives textX from
		// alignInBox and textY by centring inside a two-pixel margin.
		this.text = text;
		this.textAlign = alignInBox;
		int space = width - 3; // Total space for the text (+2 on left plus 1 on right)...
		textWidth = font.stringWidth( this.text );
		while(textWidth > space)
		{			
			this.text =this.text.substring( 0, this.text.length() - 1 );
			textWidth = font.stringWidth( this.text );
		}
		if(alignInBox == 1)
		{
			// Example: width 60 leaves space 57; textWidth 31 gives textX = 2 + 26/2 = 15.
			this.textX = 2 + (space - textWidth) / 2;
		}
		else if(alignInBox == 2)
		{
			this.textX = width - 1 - textWidth;
		}
		else
		{
			this.textX = 2;
		}
		int space2;
		int half;
		// Leftover height split in two, the odd pixel going above: height 20, font height 11 gives
		// 5, so textY is 5; none left gives textY 2.
		space2 = (height - 4) - font.getHeight();
		half = space2 / 2;
		if(space2 > 0)
		{
			if(half + half != space2)
			{
				this.textY = 2 + half + 1;
			}
			else
			{
				this.textY = 2 + half;
			}
		}
		else
		{
			this.textY = 2;
		}		
		return true;
	}
	
	
	public final void setColors(int background, int text, int border, int fill, int altfill)
	{
		this.backColor = background;
		this.textColor = text;
		this.borderColor = border;
		this.fillColor = fill;
		this.altFillColor = altfill;
	}	
	
	public final void setFont(Font font)
	{
		this.font = font;
		// Layout depends on font metrics, so it is recomputed for the new font.
		setText(text,textAlign);
	}
}
