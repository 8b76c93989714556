/*
 * Draws a vertical scroll bar for PagedGrid, with arrow SliderWidgets at both ends and a filled
 * thumb whose position follows the selected data row. PagedGrid builds it after its colors and
 * font are set, calls updateThumb whenever the selection row changes, and calls paint after its
 * cells.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollBar
{
    private int x, y, width, height, thumbHeight, thumbY, steps, arrowSize,
        minThumbY, maxThumbY;
    private SliderWidget upArrow, downArrow;
    private final PagedGrid owner;
    
    public ScrollBar( PagedGrid pg, int height, int barWidth, int x, int y, int rows )
    {
        owner = pg;
        this.height = height;
        width = barWidth;
        this.x = x;
        this.y = y;
        steps = rows;
        arrowSize = width - 2;
        // Each row gets an equal share of the space between the arrows, with a minimum of 3
        // pixels; 147 pixels over 20 rows gives 7.
        thumbHeight = ( height - 2 * arrowSize ) / steps;
        
        if ( thumbHeight < 3 ) 
            thumbHeight = 3;
        
        int color = pg.getHeaderColor();
        int textColor = pg.getTextColor();
        int borderColor = pg.getBorderColor();
        int focusColor = pg.getFocusColor();
        int selectColor = pg.getSelectColor();
        Font cellFont = pg.getCellFont();
        
        upArrow = new SliderWidget( x, y, barWidth, arrowSize , color,
                        textColor, borderColor, 7, focusColor, selectColor,
                        cellFont, 0 );
        upArrow.arrowMode = 1;
        
        int arrowY = y + height - arrowSize;
        
        downArrow = new SliderWidget( x, arrowY, barWidth, arrowSize, color,
                        textColor, borderColor, 14, focusColor, selectColor,
                        cellFont, 0 );
        downArrow.arrowMode = 2;
                
        minThumbY = y + arrowSize + 1;
        maxThumbY = y + height - arrowSize - thumbHeight;            
    }
    
    public final void updateThumb( int row )
    {
        // Multiplying before dividing keeps precision; with minimum 31, maximum 170, thumb 7 and
        // 20 steps, row 19 gives 31 + 19 * 146 / 20 = 169.
        thumbY = ( minThumbY + row * ( maxThumbY - minThumbY + thumbHeight ) /
                steps );
    }
    
    public final void paint( Graphics g )
    {
        g.setColor( owner.getHeaderColor() );
        g.fillRect( x, y, width, height );
        upArrow.paint( g );
        downArrow.paint( g );
        g.setColor( owner.getBorderColor() );
        g.drawLine( x, y, x, y + height - 1 );
        g.drawLine( x + width - 1, y, x + width - 1, y + height - 1 );
        g.setColor( owner.getTextColor() );
        // The thumb is painted last, so it lies over the border lines.
        g.fillRect( x, thumbY, width, thumbHeight );
    }
}
