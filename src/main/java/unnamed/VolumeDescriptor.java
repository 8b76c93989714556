package unnamed;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class VolumeDescriptor {
    
    // this class handles the volume level descriptor for the archive
    
    public byte[] buffer; // I/O buffer for entry data
    public byte[] header; // I/O buffer for entry header
    public int count; // number of entries
    public int dataLength; // dataLength of file catalogue area
    public int maxLength; // largest entry length
    
    public int[] offsets, sizes, lengths; // node entry values
    public String[] names; // names of data streams.
    
    public VolumeDescriptor( InputStream in ) throws ResourceException
    {
        // read the volume header and its entries
        
        int size = 8;
        byte[] buffer = new byte[ size ];
        
        // initialise volume defaults   
        
        ByteUtil.readFully( "VSa", buffer, in );
        
        count = ByteUtil.readInt( buffer, 0 ); 
        dataLength = ByteUtil.readInt( buffer, 4 );
        
        if ( count < 0 )
            throw new ResourceException( " VolumeDescriptor InputStream constructor : " +
                                     "invalid entry count " + count );
        
        names = new String[ count ];
        offsets = new int[ count ];
        sizes = new int[ count ];
        lengths = new int[ count ];
        maxLength = 0;
       
        header = new byte[ 4 ];
          
        for ( int i = 0; i < count; i++ )
        {
            readEntry( i, in );
            maxLength = ( maxLength < lengths[ i ] ) ? lengths[ i ] : maxLength;
        }          
          
        header = null;
    }     
    
    private void readEntry( int i, InputStream in ) throws ResourceException
    {
        ByteUtil.readFully( "VSb", header, in );
                                 
        // get length of the remaining entry data
        
        int size = ByteUtil.readInt( header, 0 ) - 4;
        
        // entry data holds at least the name length, offset, size and length
        
        if ( size < 16 )
            throw new ResourceException( " VolumeDescriptor InputStream constructor : " +
                                     "invalid entry size " + size );
        
        if ( buffer == null || buffer.length < size )
            buffer = new byte[ size ];

        // read entry data: name length, name, offset, size and length
        
        ByteUtil.readFully( "VSc", buffer, in, size );
        
        int nameLength = ByteUtil.readInt( buffer, 0 );
        
        if ( nameLength < 0 || nameLength > size - 16 )
            throw new ResourceException( " VolumeDescriptor InputStream constructor : " +
                                     "invalid name length " + nameLength );
        
        try
        {
            names[ i ] = new String( buffer, 4, nameLength, "ISO8859_1" );
        }
        catch ( UnsupportedEncodingException ue ) // should never happen
        {
            throw new ResourceException( " VolumeDescriptor InputStream constructor : " +
                                     "UnsupportedEncodingException " + ue.getMessage() );
        }
        
        offsets[ i ] = ByteUtil.readInt( buffer, 4 + nameLength );
        sizes[ i ] = ByteUtil.readInt( buffer, 8 + nameLength );
        lengths[ i ] = ByteUtil.readInt( buffer, 12 + nameLength );
    }
        
    public final int findEntry( int offset )
    {
        // find the entry whose range contains offset
        
        for ( int i = 0; i < count; i++ )
        {
            if (  offset < offsets[ i ] || 
                  offsets[ i ] + sizes[ i ] <= offset  )
                continue;
            
            return i;
        }
        
        return -1; // not found
    }    
}
