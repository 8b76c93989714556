/*
 * Reads unsigned values up to 32 bits wide, most significant bit first. Values come one after
 * another from a byte array held by the instance, or, through the static readBitsFrom, from any
 * bit offset of a given array. The instance keeps a byte position plus the partly used current
 * byte, and both seek and setBuffer discard the partial byte.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class BitInputStream {

    public BitInputStream(byte[] bytes) {
        this.input = null;
        this.buffer = bytes;
        this.pos = 0;
        this.bitsLeft = 0;
        this.clearState();
    }

    private void clearState() {
        this.currentByte = 0;
        this.bytesRead = 0;
    }

    public final void seek(long pos) throws IOException {
        this.pos = (int) pos;
        this.currentByte = 0;
        this.bitsLeft = 0;
        this.bytesRead = 0;
    }

    public final void setBuffer(byte[] bytes) {
        this.buffer = bytes;
        this.pos = 0;
        this.currentByte = 0;
        this.bitsLeft = 0;
        this.bytesRead = 0;
    }

    /**
     * Bits are taken from the high end of the current byte and joined into the value by shifts.
     * Running out of bytes before any bit is read throws EOFException; once a byte boundary has
     * been crossed, the bits gathered so far are returned instead. Example: with buffer {0xB4},
     * readBits(3) gives 5 and leaves 5 bits; readBits(7) then takes those as 20 << 2 = 80, finds
     * no next byte and returns 80.
     */
    public final int readBits(int bitCount) throws IOException, EOFException {
        int value = 0;
        int eof = 0;

        while (bitCount > 0) {
            if (this.bitsLeft == 0) {
                int inputByte = this.readByte();
                this.currentByte = inputByte;
                if (inputByte == -1) {
                    if (eof != 0) {
                        return value;
                    }

                    throw new EOFException(" BitIO.read() : End of Stream Detected");
                }

                ++this.bytesRead;
                bitsLeft = 8;
            }

            this.currentByte &= BitInputStream.MASKS[bitsLeft - 1];
            if (bitsLeft >= bitCount) {
                bitsLeft -= bitCount;
                value |= this.currentByte >>> bitsLeft;
                bitCount = 0;
            } else {
                bitCount -= this.bitsLeft;
                value |= this.currentByte << bitCount;
                bitsLeft = 0;
                eof = 1;
            }
        }

        return value;
    }

    public static int readBitsFrom(byte[] data, int position, int bitCount) {
        int value = 0;
        // position counts bits from the start of data, so position 10 starts at data[1] with 6
        // bits left, skipping its top two. position must lie inside the array, and a read past the
        // last byte stops there and returns what it has.
        int byteIndex = position / 8;
        int bitsLeft = 8 - (position - byteIndex * 8);
        int currentByte = data[byteIndex++];

        while (bitCount > 0) {
            if (bitsLeft == 0) {
                if (byteIndex == data.length) {
                    return value;
                }

                currentByte = data[byteIndex++];
                bitsLeft = 8;
            }

            currentByte &= BitInputStream.MASKS[bitsLeft - 1];
            if (bitsLeft >= bitCount) {
                bitsLeft -= bitCount;
                value |= currentByte >>> bitsLeft;
                bitCount = 0;
            } else {
                bitCount -= bitsLeft;
                value |= currentByte << bitCount;
                bitsLeft = 0;
            }
        }

        return value;
    }

    private int readByte() throws IOException {
        if (this.input != null) {
            return this.input.read();
        } else {
            if (this.pos < this.buffer.length) {
                int value = 0xFF & this.buffer[this.pos];
                ++this.pos;
                return value;
            } else {
                return -1;
            }
        }
    }

    private InputStream input;
    private byte[] buffer;
    private int pos;
    private int bitsLeft;
    private int currentByte;
    private int bytesRead;
    /**
     * Entry k keeps the lowest k + 1 bits; the last entry, -1, keeps all 32.
     */
    private static int[] MASKS = new int[]{1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, 32767, 65535, 131071, 262143, 524287, 1048575, 2097151, 4194303, 8388607, 16777215, 33554431, 67108863, 134217727, 268435455, 536870911, 1073741823, 2147483647, -1};
}
