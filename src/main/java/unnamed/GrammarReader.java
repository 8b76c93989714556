/*
 * Loads a binary grammar from a stream. A 48-byte header gives the counts and the payload size,
 * then the whole payload is read into memory and decoded bit by bit. The payload holds an optional
 * table of code lengths, a list of extra 32-bit values, then the left child and then the right
 * child index of each symbol from terminalCount up. readBits and the inline loops share one cursor
 * (bytePos, bitsLeft, bitBuffer), so these sections must be read in exactly this order. EOF, I/O
 * errors and unrecognized header values all surface as ResourceException.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class GrammarReader {

    public GrammarReader(InputStream inputStream) throws ResourceException {
        this.readGrammar(inputStream);
    }

    private void readGrammar(InputStream inputStream) throws ResourceException {

        try {
            this.readHeader(inputStream);

            // Flag 1 is recognized here but rejected by both later compression checks, so only 0
            // yields a loaded grammar; any other value fails at once.
            int compression = (compressedFlagValue == 1) ? 1 : (compressedFlagValue == 0) ? 0 : -1;
            
            if (compression == -1) {
                throw new ResourceException(new StringBuffer()
                        .append(" Grammar4.readBinaryGrammmar() : compressed flag value unrecognized : ")
                        .append(compressedFlagValue)
                        .toString());
            }

            // Terminal indices come first, and rule indices follow from terminalCount up to
            // symbolCount.
            symbolCount = terminalCount + ruleCount;

            this.payload = new byte[payloadLength];
            // Reads the payloadLength bytes computed from the header; closing the stream here
            // means everything below decodes from memory.
            ByteUtil.readFully("G4c", this.payload, inputStream);
            inputStream.close();

            // G4c
            // containing
            // (the length table)*
            // (the extra nodes table)*
            // (the node tables)*

            if (hasLengthTable == 1) {
                // Needs one code length per index from 0 to symbolCount.
                if (this.codeLengths == null || this.codeLengths.length < symbolCount + 1) {
                    this.codeLengths = new byte[symbolCount + 1];
                }

                // Two 32-bit words: the number of entries, which must equal symbolCount + 1, and
                // the bit width of each entry.
                int lengthTableLength = this.readBits(32);
                int requiredBits = this.readBits(32);

                if (compression != 0) {
                    throw new ResourceException(
                            " Grammar4.readBinaryGrammar : deflated grammars are not supported ");
                }

                if (lengthTableLength != symbolCount + 1) {
                    throw new ResourceException(new StringBuffer()
                            .append(" Grammar4.readBinaryGrammar() Length mismatch for code length array\n grammar file says ")
                            .append(lengthTableLength)
                            .append(" but header  says ")
                            .append(symbolCount + 1)
                            .toString());
                }

                int remaining;
                for (int i = 0; i <= symbolCount; i++) {
                    int byteValue;
                    // Each length is requiredBits wide and read most significant bit first. If it
                    // fits in the bits left of the current byte, it is cut out directly. Otherwise
                    // the leftover bits form its high part and the top of the next byte its low
                    // part, so a field here may cross one byte boundary. Example: with 3 bits left
                    // and width 5, those 3 bits shift left by 2, the next byte's top 2 bits fill
                    // the rest, and 6 bits remain.
                    if ((remaining = this.bitsLeft - requiredBits) >= 0) {
                        byteValue = (this.bitBuffer & MASKS[this.bitsLeft]) >> remaining;
                        this.bitsLeft = remaining;
                    } else {
                        // Take the rest of the current byte and continue in the next one
                        int shift = -remaining;
                        int highBits = (this.bitBuffer & MASKS[this.bitsLeft]) << shift;
                        this.bitBuffer = this.payload[this.bytePos++] & 255;
                        this.bitsLeft = 8 - shift;
                        byteValue = highBits | this.bitBuffer >> this.bitsLeft;
                    }

                    this.codeLengths[i] = (byte) byteValue;
                }
            }

            // A 32-bit count followed by that many 32-bit values. With a count of zero or less
            // nothing more is read and extraValues stays null.
            this.extraCount = this.readBits(32);
            if (this.extraCount > 0) {
                this.extraValues = new int[extraCount];
                for (int j = 0; j < this.extraCount; j++) {
                    this.extraValues[j] = this.readBits(32);
                }
            }
            this.leftChild = new short[symbolCount];
            this.rightChild = new short[symbolCount];
            // Terminals get -1 as both children; only indices from terminalCount on are read from
            // the payload.
            for (int i = 0; i < terminalCount; i++) {
                this.leftChild[i] = -1;
                this.rightChild[i] = -1;
            }

            if (compression != 0) {
                throw new ResourceException(" Grammar4.readBinaryGrammar : deflated grammars are not supported ");
            }

            // byteMasks[k] keeps the low k bits of a byte, indexed by bitsLeft from 0 to 8.
            int[] byteMasks = {0, 1, 3, 7, 15, 31, 63, 127, 255};

            // Child indices start at the width ByteUtil.ceilLog2 gives for terminalCount, and mask
            // holds that width's all-ones value.
            int requiredBits = ByteUtil.ceilLog2(terminalCount);
            int mask = MASKS[requiredBits];
            
            int j = terminalCount;
            while(j < symbolCount){
                int value = 0;
                int bitsToRead = requiredBits;
                // Assembles one index across as many bytes as it spans. A byte that runs short
                // adds its remaining bits, shifted up by the number still needed, and the loop
                // moves to the next byte until the rest fits.
                while(true){
                    if (this.bitsLeft == 0) {
                        bitBuffer = this.payload[this.bytePos++] & 255;
                        this.bitsLeft = 8;
                    } else {
                        bitBuffer &= byteMasks[bitsLeft];
                    }
                    int remaining;
                    if ((remaining = this.bitsLeft - bitsToRead) >= 0) {
                      this.bitsLeft = remaining;
                      value |= bitBuffer >> this.bitsLeft;
                      this.leftChild[j] = (short) value;

                      // Indices get one bit wider once the current width is used up
                      if(j == mask){
                          // Once node j equals mask, later nodes read one more bit. With a width
                          // of 3, node 7 is read in 3 bits and nodes 8 to 15 in 4.
                          requiredBits++;
                          mask = MASKS[requiredBits];
                      }
                      j++;
                      break;
                    }
                    bitsToRead = -remaining;
                    value |= bitBuffer << bitsToRead;
                    this.bitsLeft = 0;
                }
            }

            //now again for the right child
            requiredBits = ByteUtil.ceilLog2(terminalCount);
            mask = MASKS[requiredBits];

            // The right children use the same widening scheme from the starting width and continue
            // from the bit where the left children ended.
            j = terminalCount;
            while(j < symbolCount){
                int value = 0;
                int bitsToRead = requiredBits;
                while(true){
                    if (this.bitsLeft == 0) {
                        bitBuffer = this.payload[this.bytePos++] & 255;
                        this.bitsLeft = 8;
                    } else {
                        bitBuffer &= byteMasks[bitsLeft];
                    }
                    int remaining;
                    if ((remaining = this.bitsLeft - bitsToRead) >= 0) {
                      this.bitsLeft = remaining;
                      value |= bitBuffer >> this.bitsLeft;
                      this.rightChild[j] = (short) value;

                      if(j == mask){
                          requiredBits++;
                          mask = MASKS[requiredBits];
                      }
                      j++;
                      break;
                    }
                    bitsToRead = -remaining;
                    value |= bitBuffer << bitsToRead;
                    this.bitsLeft = 0;
                }
            }

        } catch (EOFException ex) {
            throw new ResourceException(" Unexpected EOF reading grammar file ");
        } catch (IOException e) {
            throw new ResourceException(new StringBuffer()
                    .append(" IOException reading grammar file ")
                    .append(e.getMessage())
                    .toString());
        }

        // The raw payload is needed only while decoding, so the array is dropped once all tables
        // are built.
        this.payload = null;
    }

    /**
     * The first word is the total input size and the second the header size, which must divide by
     * 4 to give 10 (40 to 43 bytes). The payload length is the total minus the header size minus
     * 4. The counts and flags sit at fixed offsets from 8 to 44.
     */
    private void readHeader(InputStream inputStream) throws ResourceException {
        byte[] bs = new byte[48];
        ByteUtil.readFully("G4a", bs, inputStream);
        int inputSize = ByteUtil.readInt(bs, 0);
        int headerSize = ByteUtil.readInt(bs, 4);
        this.payloadLength = inputSize - headerSize - 4;

        if (headerSize / 4 != 10) {
            throw new ResourceException(new StringBuffer()
                    .append("G4 Header length ")
                    .append(headerSize)
                    .toString());
        }

        this.ruleCount = ByteUtil.readInt(bs, 8);
        this.terminalCount = ByteUtil.readInt(bs, 12);
        this.leafCount = ByteUtil.readInt(bs, 16);
        this.symbolLimit = ByteUtil.readInt(bs, 20);
        this.nodeCount = ByteUtil.readInt(bs, 24);
        this.tableSize = ByteUtil.readInt(bs, 32);
        this.lookupSize = ByteUtil.readInt(bs, 36);
        this.hasLengthTable = ByteUtil.readInt(bs, 40);
        this.compressedFlagValue = ByteUtil.readInt(bs, 44);
    }

    private int ruleCount;
    public int terminalCount;
    public int leafCount;
    public int symbolCount;
    public int symbolLimit;
    public int nodeCount;
    public int tableSize;
    public int lookupSize;
    public int hasLengthTable;
    private int compressedFlagValue;

    private byte[] payload;
    private int payloadLength;
    private int bitsLeft;
    private int bitBuffer;
    private int bytePos;

    /**
     * Entry k keeps the lowest k bits; entry 0 keeps none and the last keeps 31.
     */
    private static int[] MASKS = new int[]{0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, 32767, 65535, 131071, 262143, 524287, 1048575, 2097151, 4194303, 8388607, 16777215, 33554431, 67108863, 134217727, 268435455, 536870911, 1073741823, Integer.MAX_VALUE};

    // Reads bitCount bits, most significant first; stops early at the end of the payload
    private int readBits(int bitCount) {
        int value = 0;
        while (bitCount > 0) {
            if (this.bitsLeft == 0) {
                if (this.bytePos == this.payload.length) {
                    return value;
                }

                this.bitBuffer = this.payload[this.bytePos++];
                this.bitsLeft = 8;
            }

            // Payload bytes are signed, so this mask is what brings a freshly loaded value into
            // 0..255 before shifting.
            this.bitBuffer &= MASKS[this.bitsLeft];
            // Example: with 3 bits left, reading 12 takes those 3 shifted up by 9, then 8 from the
            // next byte shifted up by 1, then the top bit of the byte after that.
            if (this.bitsLeft >= bitCount) {
                this.bitsLeft -= bitCount;
                value |= this.bitBuffer >>> this.bitsLeft;
                bitCount = 0;
            } else {
                bitCount -= this.bitsLeft;
                value |= this.bitBuffer << bitCount;
                this.bitsLeft = 0;
            }
        }

        return value;
    }

    private int[] extraValues;
    private int extraCount;
    public short[] leftChild;
    public short[] rightChild;
    public byte[] codeLengths;
}
