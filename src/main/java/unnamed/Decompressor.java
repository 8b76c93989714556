/*
 * Expands a compressed symbol stream into bytes using a binary phrase grammar. Each decoded symbol
 * goes to PhraseExpander, and the resulting leaf symbols are written out as bytes, optionally
 * cached per symbol so repeats are copied instead of re-expanded. Symbols arrive either as
 * fixed-width codes or, in extended mode, as prefix codes that readSymbols pulls through
 * PrefixDecoder from a 64-bit window.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

public final class Decompressor {
    private short[] buffer;
    private int[] bufferStarts;
    private int[] bufferLengths;
    private int bufferPos;
    private boolean useBuffer;
    private PhraseExpander expander;
    private int bytesWritten;
    private int recordEndSymbol;
    private int endSymbol;
    private boolean extended;
    private PrefixDecoder bitModel;
    private int initialBits;
    private int[] header;
    private int[] codeWindow;
    private int windowBits;
    private boolean eofSeen;
    private int[] pending;
    private int maxSymbols;

    public Decompressor(GrammarReader grammar, boolean hasSymbolTable) throws ResourceException {
        this.useBuffer = hasSymbolTable;
        this.expander = new PhraseExpander(grammar.leftChild, grammar.rightChild,
                grammar.tableSize, grammar.terminalCount);
        // The symbol value leafCount ends decoding; symbolLimit, when non-negative, ends it after
        // a phrase whose last leaf equals it.
        this.endSymbol = grammar.leafCount;
        this.recordEndSymbol = grammar.symbolLimit;

        if (hasSymbolTable) {
            this.buffer = new short[grammar.lookupSize + 1];
            this.bufferStarts = new int[grammar.symbolCount];
            this.bufferLengths = new int[grammar.symbolCount];

            // -1 marks a symbol whose expansion is not cached yet; writeSymbol treats any length
            // of 0 or less that way.
            for (int i = 0; i < this.bufferLengths.length; i++) {
                this.bufferLengths[i] = -1;
            }
        } else {
            this.buffer = new short[grammar.tableSize];
        }

        this.bufferPos = 0;
        this.initialBits = grammar.nodeCount;
        // Length-table modes 1 and 3 switch to prefix-coded symbols; every other mode reads
        // fixed-width codes of nodeCount bits.
        this.extended = grammar.hasLengthTable == 1 || grammar.hasLengthTable == 3;
        this.maxSymbols = 128;

        if (this.extended) {
            this.header = new int[8];
            this.codeWindow = new int[2];
            this.pending = new int[this.maxSymbols];

            HuffmanTable table = new HuffmanTable(grammar.codeLengths, this.endSymbol, false);

            this.bitModel = new PrefixDecoder(table);
            table.release();
        }
    }

    public final int decode(BitInputStream input, OutputStream output) {
        this.bytesWritten = 0;

        int bytesRead = 0;
        this.eofSeen = false;

        int lastTerminal = 0;
        int nextSymbol = Integer.MAX_VALUE;

        // In plain mode any IOException, end of stream included, just ends the loop, and bytes
        // already written still count.
        if (!this.extended) {
            try {
                while (true) {
                    int symbol = input.readBits(this.initialBits);

                    // Because && binds tighter than ||, the record-end test runs only for a symbol
                    // other than the end symbol, and only after its phrase has been written.
                    if (symbol == this.endSymbol
                            || (lastTerminal = writeSymbol(output, symbol)) == this.recordEndSymbol
                            && this.recordEndSymbol >= 0) {
                        break;
                    }
                }
            } catch (IOException ioe) {
            }
        } else {
            try {
                // Primes the window with 8 bytes; a stream that ends after at least one byte is
                // padded with zeros, while one that yields none returns 0.
                for (bytesRead = 0; bytesRead < 8; bytesRead++) {
                    this.header[bytesRead] = input.readBits(8);
                }
            } catch (EOFException eof) {
                if (bytesRead == 0) {
                    return 0;
                }

                while (bytesRead < 8) {
                    this.header[bytesRead++] = 0;
                }
            } catch (IOException ioe) {
                return 0;
            }

            // Packs the bytes big-endian into two words, so codeWindow[0] holds the next 32 bits
            // and windowBits is the bit offset into it.
            this.codeWindow[0] = (this.header[0] << 24 | this.header[1] << 16 | this.header[2] << 8 | this.header[3]);
            this.codeWindow[1] = (this.header[4] << 24 | this.header[5] << 16 | this.header[6] << 8 | this.header[7]);
            this.windowBits = 0;

            try {
                int symbolCount;

                OUTER:
                while (nextSymbol != this.endSymbol && (symbolCount = readSymbols(input, this.pending)) > 0) {

                    for (int i = 0; i < symbolCount; i++) {
                        if (this.pending[i] == this.endSymbol) {
                            break OUTER;
                        }

                        nextSymbol = this.pending[i];
                        if ((lastTerminal = writeSymbol(output, nextSymbol)) == this.recordEndSymbol
                                && this.recordEndSymbol >= 0) {
                            break OUTER;
                        }
                    }
                }
            } catch (IOException ioe) {
            }
        }

        try {
            output.flush();
        } catch (IOException ioe) {
        }

        return this.bytesWritten;
    }

    // Expands a symbol and writes it; with useBuffer the expansion is cached per symbol.
    private int writeSymbol(OutputStream output, int symbol) throws IOException {
        if (this.useBuffer) {
            int pos;

            // The first use of a symbol expands it at bufferPos and records its place; later uses
            // copy the stored values. bufferPos is never rewound, so cached expansions accumulate
            // across decode calls.
            if (this.bufferLengths[symbol] <= 0) {
                this.bufferLengths[symbol] = this.expander.expand(symbol, this.buffer, this.bufferPos);
                this.bufferStarts[symbol] = this.bufferPos;
                this.bufferPos += this.bufferLengths[symbol];
            }

            for (pos = this.bufferStarts[symbol]; pos < this.bufferStarts[symbol] + this.bufferLengths[symbol]; pos++) {
                output.write((byte) this.buffer[pos]);
            }

            this.bytesWritten += this.bufferLengths[symbol];

            // Returns the phrase's last leaf, which decode compares with recordEndSymbol.
            return this.buffer[this.bufferStarts[symbol] + this.bufferLengths[symbol] - 1];
        } else {
            int length = this.expander.expand(symbol, this.buffer, 0);

            for (int pos = 0; pos < length; pos++) {
                output.write((byte) this.buffer[pos]);
            }

            this.bytesWritten += length;

            return this.buffer[length - 1];
        }
    }

    // Decodes up to maxSymbols symbols from the 64-bit code window, refilling it 32 bits at a time.
    private int readSymbols(BitInputStream bitInput, int[] results) {
        int index = 0;

        try {
            while (index < this.maxSymbols) {
                // The code treats the return as the number of bits used for the symbol stored at
                // results[index], and adds it to the window offset.
                this.windowBits += this.bitModel.decode(this.codeWindow, 0, this.windowBits, results, index);
                index++;

                if (results[index - 1] == this.endSymbol) {
                    return index;
                }

                // Once a whole word is used up, the second word slides down and 32 fresh bits fill
                // its place, so more than 32 unread bits stay ahead of the offset.
                if (this.windowBits >= 32) {
                    this.codeWindow[0] = this.codeWindow[1];
                    this.windowBits -= 32;

                    this.codeWindow[1] = bitInput.readBits(32);
                }
            }
        } catch (EOFException eof) {
            // The first end of stream only returns the batch and sets eofSeen, so the next call
            // can decode bits still in the window; a later one appends endSymbol so decode stops.
            if (this.eofSeen && index < this.maxSymbols) {
                results[index++] = this.endSymbol;
            }

            this.eofSeen = true;
        } catch (IOException ioe) {
        }

        return index;
    }
}
