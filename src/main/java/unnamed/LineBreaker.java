package unnamed;

public final class LineBreaker 
{
    private IntHashMap charIndex;
    private char[] text;    
    private short[][] ranges;
    private int textLength;
    private char skipChar, repeatChar;
    
    /* valid word characters stored in a hash map for efficient lookup,
    each char mapped to its index in the valid word chars array; the
    first char is the skip char, the second the repeat char
    */
    
    public LineBreaker( String wordChars )
    {
        char[] validChars = wordChars.toCharArray();
        charIndex = new IntHashMap( validChars.length, -1 );
        
        for ( int i = 0; i < validChars.length; i++ )
        {
            charIndex.put( validChars[ i ], i );
        }
        
        skipChar = validChars[ 0 ];
        repeatChar = validChars[ 1 ];
    }
    
    // split a text into words, store start and end indices in ranges
    // and return the number of words
    
    public final int split( short[][] ranges, char[] text, int startPoint, int textLength )
    {
        this.text = text;
        this.textLength = textLength;
        this.ranges = ranges; // prepare for child method calls
        short n, lineLength;
                            
        lineLength = (short) startPoint;
        int wordCount = 0;
        
        // skip leading skip chars
                        
        if ( ( lineLength = skipIgnored( lineLength ) ) >= textLength )
        {                                
            // empty text.
            ranges[ 0 ][ 0 ] = (short) startPoint;
            ranges[ 1 ][ 0 ] = (short) ( textLength - 1 );            
            return 1;
        }
        else
        {
            ranges[ 0 ][ 0 ] = lineLength;
        }
        
        for ( ; lineLength < textLength; lineLength++ )
        {	            
            char c = text[ lineLength ];
                        
            if ( isWordChar( c ) ) // valid character
            {                            
                if ( wordCount >= ranges[ 1 ].length - 1 )
                    growRanges( 2 * ranges[ 1 ].length );
                
                // skip char ends the current word
	        
                if ( isSkipChar( c ) )
                {                                                          
                    ranges[ 1 ][ wordCount++ ] = (short)( lineLength - 1 ); // word end                    
                    
                    if ( ( lineLength = skipIgnored( lineLength ) ) < textLength  )
                        ranges[ 0 ][ wordCount ] = lineLength;                    
                    else
                        ranges[ 0 ][ wordCount ] = -1;                     
                }
                else // word ends here if followed by skip chars or text end
                {                                    
                    n = (short)( lineLength + 1 ); // next char by default                    
                    
                    if ( lineLength + 1 >= textLength || lineLength + 1 != ( n = skipIgnored( n ) ) )
                    {	             
                        ranges[ 1 ][ wordCount++ ] = lineLength; // word end                        
                        lineLength = n;
                        
                        if ( n < textLength ) // not done yet
                            ranges[ 0 ][ wordCount ] = lineLength;
                        else 
                            ranges[ 0 ][ wordCount ] = -1;
                    }
                    else // the repeat char breaks a word without skip chars
                    {
                        if ( text[ lineLength ] == repeatChar )
                        {
                            ranges[ 1 ][ wordCount++ ] = (short) lineLength;
                            lineLength = n;
                            ranges[ 0 ][ wordCount ] = lineLength;
                        }
                    }
                }
            }            
        }
                
        if ( ranges[ 0 ][ wordCount ] >= 0 )
        {                
            // add addnl word on incomplete final
            
            ranges[ 1 ][ wordCount ] = (short)( lineLength - 1 );
            wordCount++;
        }
        
        return wordCount;
    }
    
    private boolean isWordChar( char c )
    {   
        if ( charIndex.get( c ) == -1 )
            return false;
        return true;
    }
    
    private boolean isSkipChar( char c )
    {
        if ( c == skipChar )
            return true;
        return false;
    }
    
    private short skipIgnored( short from )
    {
        // skip over skip chars
        
        while ( from < textLength && isSkipChar( text[ from ] ) )
            from++;
        
        return from;
    }
     
    private void growRanges( int newSize ) 
    {  
        short[] starts = new short[ newSize ];
        short[] ends = new short[ newSize ];
        
        for ( int i = 0; i < ranges[ 0 ].length; i++ )
        {                
            starts[ i ] = ranges[ 0 ][ i ];
            ends[ i ] = ranges[ 1 ][ i ];
        }
        
        ranges[ 0 ] = starts;
        ranges[ 1 ] = ends;
    }
}
