/*
 * Reads the opening of a book from one InputStream in stream order: a length-prefixed title, an
 * encoding name with a one-byte length, a block of six 4-byte integers, then a TOC descriptor and
 * an index, each read by its own class from the same stream. The title bytes are kept until the
 * encoding is known. Only four of the six integers are stored in fields.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Reads the book header, followed by the TOC
 * descriptor and the index.
 */
public final class BookHeader {

    // Header ///////////////////////////////////////////////////////

    // length-prefixed title in the file encoding
    public String title;

    // number of records before the help records
    public int startPage;

    // number of help records
    public int pageCount;

    // File encoding
    public String encoding;

    // decoded-record buffer size, and longest record in characters
    public int capacity;
    public int lineLimit;

    public VolumeDescriptor toc;
    public IndexFile index;

    /////////////////////////////////////////////////////////////////

    public BookHeader(
        InputStream br) 
        throws ResourceException {

        // The header has to be read first: the stream is consumed in sequence, so VolumeDescriptor
        // and then IndexFile each start reading where the previous step stopped.
        this.readHeader(br);

        // Read TOC descriptor
        this.toc = new VolumeDescriptor(br);

        // read index
        this.index = new IndexFile();
        this.index.load(br);
    }

    private void readHeader(
        InputStream br) 
        throws ResourceException {

        byte[] integers = new byte[6 * 4];

        byte[] titleBuf = null;
        byte[] encodingBuf = null;

        try {

            byte[] intBuf = new byte[4];

            // read title
            ByteUtil.readFully("BHa", intBuf, br);
            int titleSize = (ByteUtil.readInt(intBuf, 0));

            if (titleSize < 0) {

                throw new IOException("invalid title length " + titleSize);
            }

            titleBuf = new byte[titleSize];
            ByteUtil.readFully("BHb", titleBuf, br);

            // read encoding
            int encodingSize = br.read();

            // InputStream.read() returns -1 at end of stream and 0–255 otherwise, so the encoding
            // name can be at most 255 bytes long.
            if (encodingSize < 0) {

                throw new IOException("missing encoding length");
            }

            encodingBuf = new byte[encodingSize];
            ByteUtil.readFully("BHc", encodingBuf, br);
            // The encoding name is decoded as ISO-8859-1, which maps every byte value to one
            // character, so any name bytes give a string.
            this.encoding = new String(encodingBuf, "ISO8859_1");

            // read 6 integers
            ByteUtil.readFully("BHd", integers, br);

        } catch (IOException ioe) {

            throw new ResourceException(
                " BookHeader InputStream constructor : "
                + "IOException reading header : "
                + ioe.getMessage());
        }

        try {

            // The title is decoded only here because its encoding name comes after it in the
            // stream; an encoding name the platform does not know becomes a ResourceException.
            this.title = new String(titleBuf, this.encoding);
        } catch (UnsupportedEncodingException uee) {

            throw new ResourceException(uee.getMessage());
        }

        int ix = 0;

        // ix is incremented before each read, so the fields come from offsets 4, 8, 12 and 16 of
        // the block; bytes 0–3 and 20–23 are read from the stream but not stored.
        this.startPage = ByteUtil.readInt(integers, ix += 4);
        this.pageCount = ByteUtil.readInt(integers, ix += 4);
        this.capacity = ByteUtil.readInt(integers, ix += 4);
        this.lineLimit = ByteUtil.readInt(integers, ix += 4);

        return;
    }

}
