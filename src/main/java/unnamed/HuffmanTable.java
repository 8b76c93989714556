package unnamed;

/**
 * Represents a Huffman table to decompress information
 */
public final class HuffmanTable {

    public short[][] symbols;

    // Longest and shortest code length
    public int maxLength;
    public int minLength;
    private int maxSymbol;

    public int[] offsets;
    public int[] codes;
    public int[] masks;

    public HuffmanTable(
        byte[] bitLengths,
        int maxSymbol,
        boolean buildCodes)
    {

        this.maxSymbol = maxSymbol;

        // MASK convenience lookup table for number of bits
        int[] maskTable = this.masks = new int[32];
        for (int i = 0, bits = 1; i < 32; i++) {

            maskTable[i] = bits;
            bits = (bits << 1) | 1;
        }

        // LOCAL VARIABLES 
        
        int[] bitCounts = new int[34]; // symbols per code length
        
        int maxDepth; // Maximum length of any code
        int minDepth; // Minimum depth
        int totalShift; // position in dictionary for building
        int codeLength; // the code-length of the current symbol being processed
        int lengthIndex; // The current symbol-code-length being processed
        int sym; // for loop handle
        
        // BUILD BIT SIZE MAP
        for (int i = 0; i < bitCounts.length; i++) {
            
            bitCounts[i] = 0;
        }
        maxDepth = 0;
        minDepth = 32; // maxDepth for a 32 bit integer 
        for (sym = 0; sym <= this.maxSymbol; sym++) {

            maxDepth = maxDepth < bitLengths[sym] ? bitLengths[sym] : maxDepth;
            minDepth = minDepth > bitLengths[sym] ? bitLengths[sym] : minDepth;
            bitCounts[bitLengths[sym]]++;   
        }
        this.maxLength = maxDepth;
        this.minLength = minDepth;
        
        
        // ALLOCATE DICTIONARIES
        this.symbols = new short[maxDepth + 1][];
        for (int i = 0; i <= maxDepth; i++) {
            
            this.symbols[i] = new short[bitCounts[i]];
        }

        // INITIALIZE DECODING TABLE
        this.offsets = new int[maxDepth + 1];
        this.offsets[maxDepth] = 0;
        if (buildCodes) {
            this.codes = new int[this.maxSymbol + 1];
        }
        
        // INITIALIZE LOCAL COUNTERS/FIELDS
        int[] fillTable = new int[maxDepth + 1];
        int[] growFactor = new int[maxDepth + 1];
        int[] shiftTable = new int[maxDepth + 1];

        totalShift = 0;
        // offsets and shifts per code length, longest first
        for (lengthIndex = maxDepth; lengthIndex >= minDepth; lengthIndex--) {
            
            this.offsets[lengthIndex] = totalShift;
            fillTable[lengthIndex] = 0;
            shiftTable[lengthIndex] = maxDepth - lengthIndex;
            growFactor[lengthIndex] = (1 << shiftTable[lengthIndex]);
            totalShift += bitCounts[lengthIndex] * growFactor[lengthIndex];
        }

        // BUILD DICTIONARIES AND CALCULATE CODES
        for (sym = this.maxSymbol; sym >= 0; sym--) {
            codeLength = bitLengths[sym];
            this.symbols[codeLength][fillTable[codeLength]] = (short)sym;

            if (buildCodes) {
                this.codes[sym] = (this.offsets[codeLength] + fillTable[codeLength] * growFactor[codeLength]) >> shiftTable[codeLength];
            }
            fillTable[codeLength] += 1;
        }

        return;
    }

    public final void release() {

        this.masks = null;
        this.offsets = null;
        this.codes = null;
        this.symbols = null;

        return;
    }
}
