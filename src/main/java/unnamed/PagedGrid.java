/*
 * Shows a contiguous range of database indices as a grid of SliderWidget cells under a caption,
 * adding a ScrollBar when the rows exceed one page. The constructor sets layout flags from the
 * mode, then calls layout, which runs computeMetrics, createCells, fillItems and getCellForIndex
 * in that order because each step reads arrays the one before it built. The full data lives in
 * itemTexts, itemIndexes and marked, indexed by data row. cellGrid holds only the visible window
 * of rows, tracked by firstRow and lastRow. moveSelection and selectIndex move the selection and
 * slide or refill that window, and paint draws the window with marks applied.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PagedGrid
{
    /**
     * Layout state shared by every method: rowCount counts data rows, rowsPerPage and visibleRows
     * count grid rows on screen, and firstRow and lastRow name the data rows shown below any
     * pinned header row.
     */
    private int titleHeight, rowHeight, selectColor, lastRow,
                rowsPerPage, columns, itemCount, captionWidth,
                width, height, alignment, borderColor,
                headerColor, textColor, focusColor, pageColor, visibleCellCount,
                cellAlignment, visibleRows, firstRow, lastRowColumns, mode,
                rowCount, itemAlign;
    
    /**
     * Absolute database index of the selected item, not an offset from indexBounds[0]; selectIndex
     * resets it from the chosen cell's marker.
     */
    public int selectedIndex;
    
    /**
     * columnX holds columns + 1 left edges, so its last entry is the right edge of the cells,
     * where the scroll bar is placed; indexBounds holds the lowest and highest index shown.
     */
    private int[] columnX, indexBounds, columnWidths;
    private String[] items;
    /**
     * Full data table with one entry per data row and column; trailing blank cells hold null text.
     */
    private String[][] itemTexts;
    /**
     * Database index of each data cell, or Integer.MIN_VALUE for a blank, which fillRows relies on
     * to hide blanks.
     */
    private int[][] itemIndexes;
    private Font cellFont, titleFont;
    
    private SliderWidget[] cells;
    /**
     * Visible window by grid row and column; when everything fits one page, the short last row
     * leaves trailing positions null, which is why fillRows and paint check for null.
     */
    private SliderWidget[][] cellGrid;
    
    private SliderWidget caption, selectedCell;
    
    private StringBuffer captionText; 
    
    private boolean scrollable, wrapAround, hasHeader, useFullStyle,
                    selectable;
    
    /**
     * Marks are kept per data cell rather than per grid cell, so they stay with their items while
     * rows scroll; paint copies them into each cell's highlighted flag.
     */
    private boolean[][] marked;
    
    private ScrollBar scrollBar;
    
    /**
     * 
     * @param mode -- 0 justified multi-column
     *             -- 1 bordered multi-column with header for caption
     *             -- 2 bordered multi-column with no caption, header for caption
     *              needs to be added artificially to page 
     *             -- 3 bordered single column justified center
     *             -- 4 bordered multi-row centered align
     * @param items dababase items, if they are not contiguously increasing
     * @param indexBounds offset and max index from db
     * @param captionText text of the caption
     * @param titleFont caption font, the cell font if null
     * @param cellFont cell font, the settings font if null
     * @param height height of the grid
     * @param width width of the grid
     * @param selectedIndex initially selected index
     */
    
    public PagedGrid(int mode, String[] items, int[] indexBounds, StringBuffer
            captionText, Font titleFont, Font cellFont, int height,
            int width, int selectedIndex)
    {
        this.mode = mode;
        this.items = items;
        this.indexBounds = indexBounds;
        this.captionText = captionText;        
        this.height = height;
        this.width = width;
        this.selectedIndex = selectedIndex;
        
        // derived layout parameters for grid
        
        switch ( mode )
        {
            case 0: 
                columns = 0;
                wrapAround = true;
                alignment = 0;
                cellAlignment = 0;
                itemAlign = Graphics.HCENTER;
                useFullStyle = true;
                break;
            case 1: 
                columns = 3;        
                wrapAround = false;
                alignment = 0;
                cellAlignment = 0;
                itemAlign = Graphics.HCENTER;
                useFullStyle = true;        
                break;
            case 2: 
                columns = 3;        
                wrapAround = false;
                alignment = 0;
                cellAlignment = 0;
                itemAlign = Graphics.HCENTER;
                useFullStyle = true;
                break;
            case 3: 
                columns = 1;
                wrapAround = false;
                alignment = 0;
                itemAlign = Graphics.HCENTER;
                cellAlignment = Graphics.HCENTER;
                useFullStyle = false;
                break;
            case 4:
                columns = 1;
                wrapAround = false;
                alignment = 0;
                cellAlignment = 2;
                itemAlign = 0;
                useFullStyle = false;
                break;
            default:
                break;
        }        
               
        captionWidth = 100;
        // Both bounds are inclusive, so bounds {10, 16} give 7 items.
        itemCount = this.indexBounds[1] - this.indexBounds[0] + 1;              
        
        // get from settings object

        Settings settings = Settings.getInstance();
    
        selectColor = settings.getInt( "SELECTCOLOR" );
        headerColor = settings.getInt( "HEADERCOLOR" );
        borderColor = settings.getInt( "BORDERCOLOR" );
        pageColor = settings.getInt( "PAGECOLOR" );
        textColor = settings.getInt( "TEXTCOLOR" );
        focusColor = settings.getInt( "FOCUSCOLOR" );
        
        // A null cell font falls back to the settings font, and a null title font then follows the
        // cell font, so this order matters.
        if ( cellFont == null )
            this.cellFont = settings.getFont();
        else
            this.cellFont = cellFont;
        
        if ( titleFont == null )
            this.titleFont = this.cellFont;
        else
            this.titleFont = titleFont;
                    
        selectable = true;
        
        // Generated labels are the index numbers themselves; bounds starting at 10 give "10", "11"
        // and so on.
        if ( this.items == null )
        {
            // assume entire db is to be displayed, generate items
            // from indices
            
            this.items = new String[ itemCount ];
            for ( int i = 0; i < itemCount; i++ )
                this.items[ i ] = "" + ( this.indexBounds[ 0 ] + i );
        }
        
        // Integer.MIN_VALUE marks the window as unset, so the first scrollable getCellForIndex
        // call takes the new-window path.
        firstRow = Integer.MIN_VALUE;
        lastRow = Integer.MIN_VALUE;
        // In modes 1 and 2 the first data row stays pinned in grid row 0 as a header while the
        // other rows scroll beneath it.
        hasHeader = ( mode == 1 || mode == 2 );
        
        layout();
    }
    
    /** 
	 * Computes the metrics, builds the cells and selects the initial cell.
	 */
    
    private void layout()
    {
        computeMetrics();
        
        if ( scrollable )
        {
            // The bar sits at columnX[columns], just right of the cells, and starts one pixel
            // above the title's bottom like the first row. Its height rowsPerPage * (rowHeight -
            // 1) + 1 matches the rows' total height with shared borders, and it has one step per
            // data row.
            scrollBar = new ScrollBar( this, ( rowsPerPage * ( rowHeight - 1 )
                        + 1 ), 9, columnX[ columns ],
                        titleHeight - 1, rowCount );    
        }
        
        createCells();
        fillItems();
        
        // This call also fills the visible rows and sets firstRow and lastRow, so it must follow
        // fillItems.
        selectedCell = getCellForIndex( selectedIndex );
        
        if ( selectable )
            selectedCell.pressed = true;
        
        // The thumb position is the selected item's data row, e.g. index 17 with lower bound 10
        // and 3 columns gives row 2.
        if ( scrollable  )
            scrollBar.updateThumb( ( selectedIndex - indexBounds[ 0 ] ) /
                                   columns );
    }
        
    private void createCells()
    {
        int style = 9;
        if ( useFullStyle )
            style = 15;
        
        caption = new SliderWidget( 0, 0, width, titleHeight, headerColor,
                            textColor, borderColor, style, focusColor,
                            selectColor, titleFont, alignment );
        
        caption.highlighted = false;
        caption.pressed = false;
        caption.setText( captionText.toString(),
                    Graphics.HCENTER );
        // The caption's marker is one past the highest index, so it never equals any cell's index.
        caption.marker = ( indexBounds[ 1 ] + 1 ); // high limit +1
        caption.visible = true;
        visibleCellCount = itemCount;
        visibleRows = rowCount;
        
        // When rows overflow, only one page of cells is built and later reused by shifting text
        // between them; otherwise there is one cell per item.
        if ( rowCount > rowsPerPage )
        {            
            visibleCellCount = rowsPerPage * columns;
            visibleRows = rowsPerPage;
        }
        cells = new SliderWidget[ visibleCellCount ];
        cellGrid = new SliderWidget[ visibleRows ][ columns ];
        
        // Rows start one pixel above the title's bottom and step rowHeight - 1, so adjacent
        // borders share a single line.
        int pointY = titleHeight - 1;
        int index = 0;
        
        for ( int row = 0; row < visibleRows; row++ )
        {
            int color = pageColor;
            if ( hasHeader )
            {
                if ( row == 0 )
                    color = headerColor;
            }
            
            // Without the full style, the top row gets style 1 and every other row style 0.
            int cellStyle = ( useFullStyle ) ? 15 : ( row == 0 ) ? 1 : 0;
            
            for ( int column = 0; column < columns && index < visibleCellCount;
                  column++ , index++ )
            {
                cells[ index ] = new SliderWidget( columnX[ column ], pointY,
                                       columnWidths[ column ], 
                                       rowHeight, color, textColor,
                                       borderColor, cellStyle, focusColor,
                                       selectColor, cellFont, cellAlignment );
                
                cells[ index ].pressed = false;
                cells[ index ].highlighted = false;              
                cellGrid[ row ][ column ] = cells[ index ];                
            }
            
            pointY += rowHeight - 1;
        }        
    }
    
    private void fillItems()
    {
        // Items are laid out row by row across the columns; positions past itemCount become
        // blanks.
        itemTexts = new String[ rowCount ][ columns ];
        itemIndexes = new int[ rowCount ][ columns ];
        marked = new boolean[ rowCount ][ columns ];
        int index = 0;
        int emptyCells = 0;
        
        for ( int row = 0; row < rowCount; row++ )
        {             
            for ( int column = 0; column < columns ; column++ )
            {
                if ( index < itemCount )
                {
                    itemTexts[ row ][ column ] = items[ index ];
                    itemIndexes[ row ][ column ] = index + indexBounds[ 0 ];
                    marked[ row ][ column ] = false;
                }
                else
                {
                    // blank cell
                    itemTexts[ row ][ column ] = null;
                    itemIndexes[ row ][ column ] = Integer.MIN_VALUE;
                    emptyCells++;
                }
                index++;
            }
        }
        // lastRowColumns counts the filled cells in the last row; 7 items in 3 columns leave 2
        // blanks, giving 1.
        lastRowColumns = columns - emptyCells;
    }
    
    private SliderWidget getCellForIndex( int n )
    {
        // Row and column come from the offset within the range; offset 7 with 3 columns gives row
        // 2, column 1.
        int row = ( n - indexBounds[ 0 ] ) / columns;
        int column = n - indexBounds[ 0 ]  - row * columns;
        // find by row and column, get row where desired index is or
        // will be, set cells accordingly
        
        if ( !scrollable )
        {
            // all items fit on one page
            fillRows( 0, 0, rowCount );
            // With everything on one page, the window is fixed to all rows, and grid rows equal
            // data rows.
            firstRow = ( hasHeader ) ? 1 : 0;
            lastRow = visibleRows;
            return cellGrid[ row ][ column ];
        }
        
        boolean firstTime = ( firstRow < 0 );
        // A fresh window is needed the first time, or when the target row is more than one row
        // outside the current window; a neighbouring row is handled by shifting one row.
        boolean newCellSet = !( ( !firstTime ) && ( row >= ( firstRow - 1 ) )
                        && ( row <= ( lastRow + 1 ) ) );
        int excludedRows = ( hasHeader ) ? 1 : 0;
        // poolRows counts the grid rows that scroll, leaving out the pinned header row.
        int poolRows = rowsPerPage - excludedRows;
        
        if ( newCellSet )
        {
            // set a new set of rows where selectedIndex goes at the middle
            int upperRows = poolRows / 2;
            // The target row goes near the middle; with 5 pool rows, upperRows and lowerRows are
            // both 2, so row 10 shows rows 8 to 12.
            int lowerRows = poolRows - upperRows - 1;
            
            if ( row - upperRows < excludedRows )
            {
                // top range, set to begin from top of list or under
                // a header
                firstRow = excludedRows;
                lastRow = firstRow + poolRows - 1;
            }
            else if ( row + lowerRows > rowCount - 1 )
            {
                // bottom range, set to final row, or the maximum number of 
                // rows
                lastRow = rowCount - 1;
                // Near the end the window is pinned to the final poolRows rows, so no grid row
                // goes past the data.
                firstRow = rowCount -  poolRows;
            }
            else // mid-range
            {
                // Mid-range keeps the target row exactly upperRows below firstRow.
                firstRow = row - upperRows;
                lastRow = row + lowerRows;                
            }
            
            // The header row is refilled from data row 0 whenever a new window is built.
            if ( hasHeader )
                fillRows( 0, 0, 1 );
            
            fillRows( firstRow, excludedRows, poolRows );
        }
        else
        {
            // last row, first row
            
            if ( row == lastRow + 1 ) // scroll down by one row
            {
                // Scrolling down moves each pool row's text and marker up one grid row, then fills
                // the freed bottom row from the new data row.
                for ( int r = excludedRows; r < rowsPerPage - 1; r++ )
                {
                    for ( int c = 0; c < columns ; c++ )
                    {
                        cellGrid[ r ][ c ].copyTextFrom( cellGrid[ r + 1 ][ c ] ); 
                        cellGrid[ r ][ c ].marker = cellGrid[ r + 1 ][ c ].marker;
                    }
                }
                fillRows( lastRow + 1, rowsPerPage - 1, 1 ); // fill new cells row
                firstRow++;
                lastRow++;
            }
            else if ( row == firstRow - 1 )
            {
                // Only the bottom grid row is forced visible, because it may hold hidden blanks
                // from the short last data row and is now taking a full row from above.
                boolean first = true;
                
                for ( int r = rowsPerPage - 1; r > excludedRows; r-- )
                {
                    for ( int c = 0; c < columns ; c++ )
                    {
                        cellGrid[ r ][ c ].copyTextFrom( cellGrid[ r - 1 ][ c ] );
                        cellGrid[ r ][ c ].marker = cellGrid[ r - 1 ][ c ].marker;
                        
                        if ( first )
                            cellGrid[ r ][ c ].visible = true;
                    }
                    first = false;
                }
                fillRows( firstRow - 1, excludedRows, 1 );
                firstRow--;
                lastRow--;
            }
        }
        
        // The grid row is the data row's offset from firstRow, plus the header; with firstRow 8
        // and a header, row 10 maps to grid row 3.
        return cellGrid[ row + excludedRows - firstRow ][ column ];
    }
    
    private void fillRows( int firstDataRow, int firstGridRow, int fillRows )
    {
        int row = firstDataRow;
        // The fill is clamped to the last grid row, so asking for more rows than fit stops at the
        // page end.
        int lastGridRow = Math.min( firstGridRow + fillRows - 1, rowsPerPage - 1);
        
        for ( int r = firstGridRow; r <= lastGridRow; r++ )
        {
            for ( int c = 0; c < columns; c++ )
            {
                // Blank cells carry Integer.MIN_VALUE, which always fails this test, so they take
                // the hide branch.
                if ( itemIndexes[ row ][ c ] >= indexBounds[ 0 ] )
                {
                    cellGrid[ r ][ c ].setText( itemTexts[ row ][ c ],
                                                itemAlign );
                    cellGrid[ r ][ c ].marker = itemIndexes[ row ][ c ];
                    cellGrid[ r ][ c ].visible = true;
                }
                else if ( cellGrid[ r ][ c ] != null )
                {
                    cellGrid[ r ][ c ].visible = false; // hide blank cells
                }
            }
            
            row++;
        }        
    }
    
    private void computeMetrics()
    {        
        // number of visible rows for the list, set rowHeight        
        rowHeight = cellFont.getHeight() + 4;
        
        // modes 3 and 4 use an even row height
        
        if ( ( mode == 4 ) || ( mode == 3 ) )
        {
            // Odd heights are rounded up, e.g. 17 becomes 18.
            if ( ( ( rowHeight / 2 ) * 2 ) != rowHeight )
            rowHeight += 1;   
        }
        
        titleHeight = titleFont.getHeight() + 4;        
        // Rows overlap by one pixel, so each adds rowHeight - 1; height 200 with title 18 and row
        // height 17 gives 182 / 16 = 11 rows.
        rowsPerPage = ( height - titleHeight ) / ( rowHeight - 1 );
        // The title grows to absorb the leftover pixels so the title and rows fill the height
        // exactly; the example above gives 200 - 16 * 11 = 24.
        titleHeight = height - ( rowHeight - 1 ) * rowsPerPage; 
        
        // number of columns and column positions        
        boolean colSet = ( columns > 0 );
        int widestCell = 0;   
        
        if ( !colSet )
        {   
            // Mode 0 has no fixed column count, so the columns come from the widest label plus 2
            // pixels, plus 4 between cells.
            for ( int i = 0; i < itemCount; i++ ) 
            {
                int cellWidth = cellFont.stringWidth( items[ i ] ) + 2;                
                widestCell = ( widestCell > cellWidth ) ? widestCell : cellWidth; 
            }
                    
            // Width 176 with widest cell 20 gives 176 / 24 = 7 columns, and never fewer than 1.
            columns = width / ( widestCell + 4 ); // breathing room
            columns = ( columns <= 0 ) ? 1 : columns; // at least one column
        }  
        
        // This is the ceiling of itemCount / columns; 7 items in 3 columns give 3 rows.
        rowCount = 1 + ( itemCount - 1 ) / columns;                
        scrollable = ( rowCount > rowsPerPage );        
        int gridWidth = width;
        
        // The 9-pixel bar overlaps the grid by one pixel, so the cells get width - 8 and mode 0
        // recounts columns and rows for the narrower area.
        if ( scrollable )
        {
            // leave room for the scroll bar
            gridWidth = width - 9 + 1;
            
            if ( !colSet )
            {                 
                columns = gridWidth / ( widestCell + 4 ); // breathing room
                columns = ( columns <= 0 ) ? 1 : columns;
            }
            
            rowCount = 1 + ( itemCount - 1 ) / columns;            
        }
        
        // distribute width for columns
        
        columnWidths = new int[ columns ];
        // The columns share borders, so their widths total gridWidth + columns - 1, and any
        // remainder adds one pixel to leading columns; width 101 over 3 columns gives 35, 34 and
        // 34.
        int averageWidth = ( gridWidth + columns - 1 ) / columns;
        int remWidth = ( gridWidth + columns - 1 ) - averageWidth * columns;        
        
        for ( int i = 0; i < columns; i++ )
        {
            columnWidths[ i ] = averageWidth;   
            
            if ( remWidth > 0 )
            {
                columnWidths[ i ] += 1;
                remWidth--;    
            }
        }
        
        columnX = new int[ columns + 1 ]; 
        columnX[ 0 ] = 0;
        // Each edge is one pixel left of the previous column's end; widths 35, 34 and 34 give 0,
        // 34, 67 and 100, and the last equals gridWidth - 1.
        for ( int i = 1; i < columns + 1; i++ )
            columnX[ i ] = columnX[ i - 1 ] + columnWidths[ i - 1 ] - 1;                                
    }
    
    public final void moveSelection( int direction )
    {
        selectedCell.pressed = false;
        
        // cell position as row and column        
        
        int marker = selectedCell.marker;
        
        // The position is taken from the selected cell's marker, not from selectedIndex.
        int row = ( marker - indexBounds[ 0 ] ) / columns;
        int column = ( marker - indexBounds[ 0 ] ) % columns;
        
        switch ( direction )
        {
            case Canvas.UP: 
                
                // Up wraps from the first row to the last; mode 2 never lands on the header row 0
                // this way.
                row = ( row + rowCount - 1 ) % rowCount;
                
                if ( ( mode == 2 ) && ( row == 0 ) )
                    row = rowCount - 1;
                
                // On reaching the last row, wrap-around moves one column left, and a blank cell
                // there sends the selection one more row up.
                if ( row == rowCount - 1 ) // last row
                {
                    if ( wrapAround )
                        column = ( column + columns - 1 ) % columns;
                    
                    if ( column >= lastRowColumns )
                        row = ( row + rowCount - 1 ) % rowCount;                        
                        
                }
                
                break;                
                
            case Canvas.DOWN:
                
                // Down wraps to row 0, or to row 1 in mode 2, and a blank target in the last row
                // wraps to the top as well.
                row = ( row + 1 ) % rowCount;    
                
                if ( ( mode == 2 ) && ( row == 0 ) )
                    row = 1;  
                
                if ( row == rowCount - 1 && column >= lastRowColumns )
                    row = ( mode == 2 ) ? 1 : 0;
                
                // With wrap-around, passing the bottom also steps to the next column.
                if ( row == 0 && wrapAround )
                    column = ( column + 1 ) % columns;
                
                break;
                
            case Canvas.LEFT:
                
                // Left wraps from the first column to the last; with wrap-around that also moves
                // one row up.
                column = ( column + columns - 1 ) % columns;
                
                if ( column == columns - 1 && wrapAround )
                    row = ( row + rowCount - 1 ) % rowCount;
                
                // A blank target in the last row is clamped to its last filled cell.
                if ( row == rowCount - 1 && column >= lastRowColumns )
                    column = lastRowColumns - 1;
                
                break;
                
            case Canvas.RIGHT:
                
                column = ( column + 1 ) % columns;
                
                // Moving right past the last filled cell of the last row goes back to the first
                // item; with 7 items in 3 columns, moving right from offset 6 lands on offset 0.
                if ( row == rowCount - 1 && column >= lastRowColumns )
                {
                    row = 0;
                    column = 0;                    
                }
                else
                {
                    if ( column == 0 && wrapAround )
                        row = ( row + 1 ) % rowCount;
                }
                
                break;
                
            default:
                break;
        }
        
        // The new row and column are turned back into an absolute index, and selectIndex
        // repositions the window.
        int i = indexBounds[ 0 ] + row * columns + column;
        selectIndex( i );
    }
    
    private void selectIndex( int n )
    {
        selectedIndex = n;
        int row = ( selectedIndex - indexBounds[ 0 ] ) / columns;
        int column = ( selectedIndex - indexBounds[ 0 ] ) % columns;
        
        // A header cell is always in grid row 0. If the window is not at the top, getCellForIndex
        // builds a fresh top window, because row 0 is never within one row of a scrolled window.
        if ( hasHeader && row == 0 )
        {
            if ( firstRow != 1 )
                selectedCell = getCellForIndex( indexBounds[ 0 ] + column );
            else
                selectedCell = cellGrid[ 0 ][ column ];
        }
        else if ( row < firstRow || row > lastRow )
        {
            // A row outside the window makes getCellForIndex shift by one row or rebuild the
            // window before returning the cell.
            int i = indexBounds[ 0 ] + row * columns + column;
            selectedCell = getCellForIndex( i );
        }
        else // current row set
        {
            int header = ( hasHeader ) ? 1 : 0;
            // A row inside the window maps directly to its grid row, with no refill.
            selectedCell = cellGrid[ row + header - firstRow ][ column ];
        }
        
        // The cell's marker is taken as the true index, so the field matches what is shown.
        selectedIndex = selectedCell.marker;
        
        if ( selectable ) // highliter will track selection
            selectedCell.pressed = true;
        
        if ( scrollable  )
            scrollBar.updateThumb( row );        
    }
    
    public final void paint( Graphics g )
    {        
        g.setColor( pageColor );
        g.fillRect( 0, 0, width, height );
        
        int header = ( hasHeader ) ? 1 : 0;
        
        for ( int row = 0; row < visibleRows; row++ )
        {
            for ( int column = 0; column < columns; column++ )
            {
                if ( cellGrid[ row ][ column ] != null )
                {
                    // Grid rows map to data rows for marks: a header row is data row 0, and any
                    // other grid row is offset by firstRow.
                    cellGrid[ row ][ column ].highlighted =
                        marked[ ( row < header ) ? 0 : row + firstRow - header ][ column ];
                    cellGrid[ row ][ column ].paint( g );
                }
            }
        }
                        
        if ( scrollable )
            scrollBar.paint( g );
        
        // The caption is drawn last, so it covers the one-pixel overlap with the first row.
        caption.percent = captionWidth;
        caption.paint( g );
    }
    
    public final void setCaption( StringBuffer text )
    {
        captionText = text;
        caption.setText( captionText.toString(), Graphics.HCENTER );  
    }
    
    public final void setCaptionFont( Font newFont )
    {
        caption.setFont( newFont );
    }
    
    public final void setCaptionColors( int background, int text, int border, int fill, int altFill )
    {
        caption.setColors( background, text, border, fill, altFill );        
    }
    
    public final void markItems( int first, int last )
    {
        // mark/highlight all items in range (first, last)
        
        if ( first == last )
        {                                
            // A single index sets one flag directly from its row and column.
            int row = ( first - indexBounds[ 0 ] ) / columns;
            int column = ( first - indexBounds[ 0 ] ) % columns;            
            marked[ row ][ column ] = true;
            return;
        }
        
        // For a range, the bounds become offsets and each cell is tested by its running position,
        // marking offsets in the inclusive range [first, last].
        first -= indexBounds[ 0 ];
        last -= indexBounds[ 0 ];
        int i = 0;
        
        for ( int row = 0; row < rowCount; row++ )
        {                                     
            for ( int column = 0; column < columns; column++, i++ )
            {
                if ( i >= first && i <= last )
                    marked[ row ][ column ] = true;
            }
        }
    }
    
    public final void clearMarks()
    {
        for ( int row = 0; row < rowCount; row++ )
        {
            for ( int column = 0; column < columns; column++ )
                marked[ row ][ column ] = false;
        }
    }
    
    /**
     * These getters let ScrollBar take its colors and font from the grid.
     */
    public final int getHeaderColor()
    {
        return headerColor;
    }
    
    public final int getTextColor()
    {
        return textColor;
    }
    
    public final int getBorderColor()
    {
        return borderColor;
    }
    
    public final int getFocusColor()
    {
        return focusColor;
    }
    
    public final int getSelectColor()
    {
        return selectColor;
    }
    
    public final Font getCellFont()
    {
        return cellFont;
    }
}
