/*
 * Turns one raw page record into the cached form PageLayout reads: a header array in the page
 * cache and one array per wrapped line in the line cache. Both kinds start with 3 characters: the
 * text length, then the low and high 16 bits of a key, which is page << shift for the header and
 * (page << shift) | line for lines. Arrays come from bufferPool, and PageLayout later frees them
 * back to it. buildPage runs encodePage before storeLines, and both take the page number from the
 * record's selection.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Builds and formats page content into lines of text for display.
 * Uses line buffers to store both page headers and content lines.
 */
public final class PageBuilder {

    private Font font;
    private int width;
    public int charsPerLine;
    private IntCharCache charStore;
    private IntCharCache pageStore;
    public LinePool bufferPool;
    private char[] chars;
    private short charCount;
    private int lineLimit;
    private String encoding;
    private int shift;
    private LineWrapper wrapper;
    public StringBuffer buffer;
    private boolean asciiOnly;

    /**
     * Creates a new page builder.
     *
     * @param newFont   font for measuring text
     * @param newWidth  width of display area in pixels
     * @param newText   characters used for indentation, hyphenation and line breaking
     * @param newDescriptor page metadata and layout settings
     * @param newPageCache cache for storing page headers
     * @param newTextCache cache for storing page lines
     * @param newPoolSize number of line buffers to allocate
     * @param newMaxLineLen maximum line length in characters
     * @param newCharset  character set name
     * @param newPageShift bit shift for page offsets
     * @param newIndentSize indentation size in characters
     */
    public PageBuilder(Font newFont,
            int newWidth,
            String newText,
            IndexDescriptor newDescriptor,
            IntCharCache newPageCache,
            IntCharCache newTextCache,
            int newPoolSize,
            int newMaxLineLen,
            String newCharset,
            int newPageShift,
            int newIndentSize) {
        font = newFont;
        width = newWidth;
        charStore = newTextCache;
        pageStore = newPageCache;
        encoding = newCharset;
        // Limit derived from the descriptor's value count and passed on to BookLoader.wrapText.
        lineLimit = newDescriptor.valueCount - 1;
        // Decoded paragraph buffer, one character longer than the maximum line length.
        chars = new char[newMaxLineLen + 1];
        shift = newPageShift;
        // Charset names containing ASCII or 8859 take the direct byte-to-char path in decodeText,
        // with no decoder.
        asciiOnly = (encoding.indexOf("ASCII") >= 0)
                || (encoding.indexOf("8859") >= 0);
        wrapper = new LineWrapper(newWidth,
                newFont,
                newText,
                newMaxLineLen,
                newIndentSize);
        charsPerLine = wrapper.charsPerLine;
        // Pool arrays hold the average characters per line plus the 3-character header.
        bufferPool = new LinePool(newPoolSize, charsPerLine + 3);
        buffer = new StringBuffer(32);
    }

    /**
     * Builds a page by encoding and storing its lines.
     *
     * @param record raw page data to process
     * @return number of lines stored
     */
    public final int buildPage(RecordBuffer record) {
        encodePage(record);
        return storeLines(record);
    }

    /**
     * Encodes the page header and content into a buffer.
     *
     * @param record raw page data to process
     */
    private void encodePage(RecordBuffer record) {
        // The first three characters are reserved for the header and filled in after the text is
        // appended.
        buffer.setLength(3);
        Selection selection = record.selection;
        buffer = BookLoader.wrapText(selection,
                lineLimit - 1,
                buffer,
                width,
                font,
                true);
        int pageId = selection.getLastValue();
        int pageKey = (pageId << shift);
        // The length excludes the header, and the key is split into two 16-bit halves. For
        // example, page 5 with shift 11 gives key 10240, stored as 10240 and 0.
        buffer.setCharAt(0, (char) (buffer.length() - 3));
        buffer.setCharAt(1, (char) (pageKey & 0xFFFF));
        buffer.setCharAt(2, (char) ((pageKey >> 16) & 0xFFFF));
        char[] pageLine = null;
        try {
            pageLine = bufferPool.allocate(buffer.length());
        } catch (ResourceException error) {
            error.printStackTrace();
        }
        buffer.getChars(0, buffer.length(), pageLine, 0);
        // Stored under the page number, which is how PageLayout looks headers up.
        pageStore.put(pageId, pageLine);
    }

    /**
     * Decodes page text and stores each line in the cache.
     *
     * @param record raw page data to process
     * @return number of lines stored
     */
    private int storeLines(RecordBuffer record) {
        decodeText(record);
        int pageId;
        pageId = record.selection.getLastValue();
        // charCount limits the wrap to the characters decodeText produced.
        int lineCount = wrapper.wrap(chars, charCount);
        for (int i = 0; i < lineCount; i++) {
            int lineLen = wrapper.lineWidth(i);
            char[] currentLine = null;
            try {
                // Each line is allocated at its full character count plus 3 header characters and
                // is filled from index 3.
                currentLine = bufferPool.allocate(lineLen + 3);
            } catch (ResourceException error) {
                error.printStackTrace();
            }
            currentLine = wrapper.copyLine(currentLine, i, 3);
            currentLine[0] = (char) (lineLen);
            int lineId = (pageId << shift) | i;
            currentLine[1] = (char) (lineId & 0xFFFF);
            currentLine[2] = (char) (lineId >> 16);
            charStore.put(lineId, currentLine);
        }
        return lineCount;
    }

    /**
     * Decodes raw bytes into characters.
     * Uses fast byte copy for ASCII data or the configured charset otherwise.
     *
     * @param record raw page data to process
     */
    private void decodeText(RecordBuffer record) {
        if (asciiOnly) {
            charCount = 0;
            // record.offset is the byte count, and each byte becomes a char from 0 to 255.
            for (int i = 0; i < record.offset; i++) {
                chars[charCount++] = (char) (record.data[i] & 0xFF);
            }
        } else {
            java.io.ByteArrayInputStream inStream = new
                    java.io.ByteArrayInputStream(
                            record.data, 0, record.offset);
            java.io.InputStreamReader utfReader = null;
            try {
                utfReader = new java.io.InputStreamReader(inStream, encoding);
            } catch (java.io.UnsupportedEncodingException error) {
                error.printStackTrace();
            }
            charCount = 0;
            int character;
            try {
                // Reads the record's record.offset bytes through the charset, which give at most
                // record.offset characters.
                while (((character = utfReader.read()) != -1)
                        && (charCount < record.offset)) {
                    chars[charCount++] = (char) character;
                }
            } catch (java.io.IOException error) {
                error.printStackTrace();
            }
        }
    }

}
