/*
 * Breaks one paragraph at a time into lines that fit a pixel width, cutting a word that is too
 * wide on its own and marking the cut with a hyphen. wrap fills three parallel arrays with each
 * line's start, length and hyphen flag, and lineWidth and copyLine then read them by line index.
 * copyLine reads from the paragraph last passed to wrap, so both must be used before the next
 * wrap. Character 0 of the constructor text fills the first-line indent, character 1 is the
 * hyphen, and the whole text goes to LineBreaker.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Measures and wraps lines of text to fit a given pixel width.
 */
public final class LineWrapper {

    /**
     * Word bounds from LineBreaker: breaks[0][k] is the first index and breaks[1][k] the last
     * index, inclusive, of word k.
     */
    private short[][] breaks;
    private LineBreaker breaker;
    private int maxWidth;
    private Font font;
    private int maxLineLen;
    public int charsPerLine;
    /**
     * Per-line start, length and hyphen flag, indexed by line number and doubled in size as
     * needed.
     */
    private short[] lineStarts;
    private short[] lineLengths;
    private boolean[] hyphenated;
    private char hyphenChar;
    private char[] text;
    /**
     * Indent size in characters; its pixel width, prefixWidth, is added only to a paragraph's
     * first line.
     */
    private int prefixLen;
    private char[] prefix;
    private int prefixWidth;

    public LineWrapper(int newWidth, Font newFont, String newText, int newMaxLineLen,
            int newIndentSize) {
        prefixLen = newIndentSize;
        maxWidth = newWidth;
        font = newFont;
        maxLineLen = newMaxLineLen;
        // Word capacity comes from the line length, with at least 2; line capacity is a sixth of
        // that, also at least 2.
        int maxWords = maxLineLen / 7;
        maxWords = maxWords < 2 ? 2 : maxWords;
        breaks = new short[2][maxWords];
        breaker = new LineBreaker(newText);
        computeCharsPerLine();
        hyphenChar = newText.charAt(1);
        int maxLines = maxWords / 6;
        maxLines = maxLines < 2 ? 2 : maxLines;
        lineStarts = new short[maxLines];
        lineLengths = new short[maxLines];
        hyphenated = new boolean[maxLines];
        // The indent is newIndentSize copies of the text's first character, measured once here.
        if (newIndentSize > 0) {
            prefix = new char[newIndentSize];
            for (int i = 0; i < prefix.length; i++) {
                prefix[i] = newText.charAt(0);
            }
            prefixWidth = font.charsWidth(prefix, 0, prefix.length);
        } else {
            prefixWidth = 0;
        }
    }

    /**
     * Splits a paragraph into lines that fit the width.
     *
     * @param paragraph text to wrap
     * @param length paragraph length
     * @return number of lines created
     */
    public final int wrap(char[] paragraph, short length) {
        return breakLines(paragraph, (short) 0, length);
    }

    /**
     * Breaks paragraph text and wraps lines to fit the width.
     *
     * @param paragraph text to process
     * @param start start index
     * @param end end index
     * @return number of lines created
     */
    private int breakLines(char[] paragraph, short start, short end) {
        text = paragraph;
        int i = 0;
        int j = 0;
        int lineCount = 0;
        // j is the first word of the line being built and i the last word tried.
        int wordCount = breaker.split(breaks, text, start, end);
        short newLineLen;
        int lineWidth;
        boolean breakWord = false;
        short newOffset;
        char oldChar;
        short hyphenLen;
        int startWidth;
        // With no words, the whole range becomes one unhyphenated line starting at 0.
        if (wordCount == 0) {
            addLine(0, (short) 0, end, false);
            return 1;
        }
        while (i < wordCount) {
            breakWord = (i == wordCount - 1);
            // Measures from the start of word j to the end of word i, adding the indent on the
            // paragraph's first line.
            newLineLen = (short) (breaks[1][i] - breaks[0][j] + 1);
            lineWidth = font.charsWidth(text, breaks[0][j], newLineLen);
            lineWidth += ((((j == 0) && (prefixLen > 0)) && (lineCount == 0))
                    ? prefixWidth : 0);
            if (lineWidth > maxWidth) {
                // With several words, the last word tried is dropped, the rest become a line, and
                // the next line starts with the dropped word.
                if (i > j) {
                    i--;
                    newLineLen = (short) (breaks[1][i] - breaks[0][j] + 1);
                    addLine(lineCount, breaks[0][j], newLineLen, false);
                    lineCount++;
                    j = i + 1;
                    i = j;
                    continue;
                }
                // A single word is too wide: cut it and mark the cut with a hyphen
                newOffset = breaks[1][j];
                // The hyphen is written into the text in place of the character at the cut, so the
                // measured width includes it. The cut moves left one character at a time until it
                // fits or reaches the word start, and each replaced character is restored.
                oldChar = text[newOffset];
                text[newOffset] = hyphenChar;
                startWidth = ((((j == 0) && (prefixLen > 0)) && (lineCount == 0))
                        ? prefixWidth : 0);
                while (newOffset > breaks[0][j] && startWidth + font.charsWidth(text, breaks[0][j],
                        (short) (newOffset - breaks[0][j] + 1)) > maxWidth) {
                    text[newOffset] = oldChar;
                    newOffset--;
                    oldChar = text[newOffset];
                    text[newOffset] = hyphenChar;
                }
                text[newOffset] = oldChar;
                // The line holds only the characters before the cut, and the cut character starts
                // the rest of the word, which the loop measures again. For example, a word at
                // 100..119 cut at 108 gives an 8-character line plus the hyphen, and the word now
                // starts at 108. A line keeps at least one character even where that and the hyphen
                // are wider than the line.
                hyphenLen = (short) (newOffset - breaks[0][j]);
                if (hyphenLen < 1) {
                    hyphenLen = 1;
                }
                addLine(lineCount, breaks[0][j], hyphenLen, true);
                lineCount++;
                breaks[0][j] += hyphenLen;
                i = j;
            } else {
                // The last word fits, so the remaining words form the final line.
                if (breakWord) {
                    newLineLen = (short) (breaks[1][i] - breaks[0][j] + 1);
                    addLine(lineCount, breaks[0][j], newLineLen, false);
                    lineCount++;
                    break;
                } else {
                    i++;
                }
            }
        }
        return lineCount;
    }

    private void addLine(int index,
            short start,
            short length,
            boolean hyphenatedFlag) {
        // The arrays double when full, so the line count is not limited by the initial capacity.
        if (index == (lineStarts.length)) {
            growArrays(lineStarts.length * 2);
        }
        lineStarts[index] = start;
        lineLengths[index] = length;
        hyphenated[index] = hyphenatedFlag;
    }

    /**
     * Returns the number of characters in a line,
     * including the prefix and the hyphen.
     *
     * @param line line index
     * @return line length in characters
     */
    public final int lineWidth(int line) {
        // Counts characters, not pixels. For example, a hyphenated first line of 10 characters
        // with a 2-character indent gives 13.
        int length = lineLengths[line];
        if (hyphenated[line]) {
            length++;
        }
        if ((line == 0) && (prefixLen > 0)) {
            length += prefix.length;
        }
        return length;
    }

    /**
     * Copies line characters into the given array.
     *
     * @param parent destination array
     * @param srcLine line index
     * @param destOffset offset in destination array
     * @return char array with line copied
     */
    public final char[] copyLine(char[] parent, int srcLine, int destOffset) {
        // parent must have room for lineWidth(srcLine) characters starting at destOffset.
        int i = destOffset;
        int j = lineStarts[srcLine];
        if ((srcLine == 0) && (prefixLen > 0)) {
            for (int k = 0; k < prefix.length; k++) {
                parent[i++] = prefix[k];
            }
        }
        while (j < lineStarts[srcLine] + lineLengths[srcLine]) {
            parent[i++] = text[j++];
        }
        if (hyphenated[srcLine]) {
            parent[i] = hyphenChar;
        }
        return parent;
    }

    /**
     * Computes the average number of characters per line.
     */
    private void computeCharsPerLine() {
        // Averages the width of the 96 printable ASCII characters, 0x20 to 0x7F, in integer
        // pixels; the line width divided by that average estimates characters per line. For
        // example, maxWidth 240 and a total width of 576 give an average of 6 and 40 characters.
        char[] widthTester = new char[96];
        char i = 0x20;
        while (i < 0x80) {
            widthTester[i - 0x20] = i;
            i++;
        }
        charsPerLine = maxWidth
                / ((font.charsWidth(widthTester, 0, widthTester.length))
                / widthTester.length);
    }

    /**
     * Resizes the internal line arrays.
     *
     * @param newSize new array size
     */
    private void growArrays(int newSize) {
        short[] newLineStarts = new short[newSize];
        short[] newLineLengths = new short[newSize];
        boolean[] newHyphenated = new boolean[newSize];
        // Existing entries are copied; the new slots stay zero until addLine fills them.
        for (int i = 0; i < lineStarts.length; i++) {
            newLineStarts[i] = lineStarts[i];
            newLineLengths[i] = lineLengths[i];
            newHyphenated[i] = hyphenated[i];
        }
        lineStarts = newLineStarts;
        lineLengths = newLineLengths;
        hyphenated = newHyphenated;
    }

}
