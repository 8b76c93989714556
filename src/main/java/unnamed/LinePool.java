package unnamed;

public final class LinePool {
    
    private char[][] lines;     // pool of lines for allocation    
    private int lineLength;     // length of each line to be allocated
    private int allocatedLines; // number of currently allocated lines
    private int freeTop;        // current top of stack
    private int growthStep;     // number of lines to allocate when expanding
    private Runtime runtime;
    
    public LinePool( int number, int size ) // number and size of lines to allocate
    {
        lineLength = size;
        allocatedLines = number;
        growthStep = allocatedLines;
        runtime = Runtime.getRuntime(); // get handle to run time
        lines = new char[ 2 * allocatedLines ][]; // lines pointer array
        freeTop = allocatedLines - 1;
        for ( int i = 0; i <= freeTop; i++ )
            lines[ i ] = new char[ lineLength ];  // actual allocation
    }
    
    public synchronized final char[] allocate( int size ) throws ResourceException
    {
        char[] freeLine;
        if ( freeTop == -1 ) grow( size );
        
        // check for lines that are not too large
        
        if ( lines[ freeTop ].length >= size )
            return lines[ freeTop-- ];
        
        for ( int i = freeTop - 1; i >= 0; i-- )
        {
            if ( lines[ i ].length >= size )
            {
                // found a line to reuse
                freeLine = lines[ i ];
                
                // ensure list remains valid
                
                for ( int j = i; j < freeTop; j++ )
                    lines[ j ] = lines[ j + 1 ];
                
                freeTop--; 
                
                return freeLine;
            }
        }
        
        lines[ freeTop-- ] = null; 
        allocatedLines--;
        grow( size );
        return lines[ freeTop-- ];
    }
    
    private void grow( int size ) throws ResourceException 
    {
        size = ( size < lineLength ) ? lineLength : size;    
        long freeMem = runtime.freeMemory();
                
        if ( freeMem < 2 * size + 16  )
        {
            // just try
            System.gc();
            
            try
            {
                // sleep 1/2 of a second
                Thread.sleep( 500 );
            }
            catch ( InterruptedException ie )
            {
                ie.printStackTrace();
            }
        }
        
        if ( allocatedLines < lines.length - 1 )
        {
            // just use free slot
            lines[ ++freeTop ] = new char[ size ];
            allocatedLines++;
            return;
        }
                
        // expand lines collection, reference pointer copy
                
        char[][] newLines = new char[ allocatedLines + growthStep ][]; 
        
        for ( int i = 0; i < allocatedLines; i++ )
            newLines[ i ] = lines[ i ];
        
        newLines[ ++freeTop ] = new char[ size ];
        allocatedLines++;       
        lines = newLines;
    }
    
    public synchronized final void free( char[] line ) throws ResourceException
    {
        if ( freeTop >= allocatedLines - 1 )
            throw new ResourceException( " LinePool.free() : attempt to free" +
                                     " too many lines : number " + ( freeTop
                                     + 1 ) );
            
        lines[ ++freeTop ] = line;
    }
}
