package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a data block: a header array, a length-prefixed data
 * buffer and an optional string map.
 */
public final class DataBlockReader {

    public DataBlockReader() { }

    public DataBlockReader(
        InputStream istr,
        int dataBufferSize)
        throws ResourceException {

        buffer = new byte[dataBufferSize];
        read(istr);
    }

    public VblArray header;

    /** Data buffer, reused and only grown when a block needs more room */
    public byte[] buffer;

    /** Reads the next block into this reader.
     * Do not hold on to the buffer array, because it
     * is reused by the next read.
     */
    public final DataBlockReader read(
        InputStream istr)
        throws ResourceException {

        try {
            // read the main header array.
            byte[] intBuf = new byte[4];

            ByteUtil.readFully("VOa", intBuf, istr);
            this.header = new VblArray(istr);

            // read the data block length
            ByteUtil.readFully("VOb", intBuf, istr);
            int dataBlockLength = ByteUtil.readInt(intBuf, 0);

            if (dataBlockLength < 0) {
                throw new ResourceException(
                    "DataBlockReader : invalid data block length "
                    + dataBlockLength);
            }

            if (this.buffer == null || this.buffer.length < dataBlockLength) {
                this.buffer = new byte[dataBlockLength];
            }

            ByteUtil.readFully(
                "VOc",
                this.buffer,
                istr,
                dataBlockLength);

            // check if there is data for a stringmap.
            int mapPresent = istr.read();

            if (mapPresent != 0) {
                new StringMap(istr);
            }
        } catch (IOException ioe) {
            // IOException is ignored; the block is returned as read so far
        }
        return this;
    }
}
