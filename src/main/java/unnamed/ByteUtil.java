/*
 * Static helpers for little-endian int and long packing in byte arrays, exact-length stream reads
 * that report failures as ResourceException tagged with a caller string, a binary digit counter
 * and a picker for '|'-separated text.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ByteUtil {
    private ByteUtil() {
    }

    /**
     * Counts binary digits: for value > 1 the loop doubles power while it stays within value, so 5
     * (101) gives 3 and 8 (1000) gives 4; values below -1 add one sign digit to their magnitude's
     * count, -1 gives 2, and 0 and 1 give 1.
     */
    public static final int ceilLog2(int value) {
        if (value > 1) {
            int count = 1;

            for (int power = 2; power <= value; power *= 2) {
                count++;
            }

            return count;
        }
        if (value < -1) {
            return ceilLog2(-value) + 1;
        }
        if (value != 0 && value != 1) {
            return 2;
        }
        return 1;
    }

    public static int readFully(String ctx, byte[] buf, InputStream is) throws ResourceException {
        return readFully(ctx, buf, is, buf.length);
    }

    public static int readFully(String ctx, byte[] buf, InputStream is, int len) throws ResourceException {
        int n = 0;

        try {
            int r;

            // Loops because one read may return fewer bytes than asked; it stops early only at end
            // of stream, which the length check below turns into an error.
            while (n < len && (r = is.read(buf, n, len - n)) != -1) {
                n += r;
            }
        } catch (IOException e) {
            throw new ResourceException(new StringBuffer().append(ctx).append("fillByteArray: ").append(e.toString()).toString());
        }

        if (n != len) {
            throw new ResourceException(new StringBuffer().append(ctx).append("fillByteArray incomplete read ").append(n).append(" of ").append(len).toString());
        }
        return n;
    }

    /**
     * Stores the lowest byte first, so 0x01020304 becomes 04 03 02 01; the returned count lets
     * callers advance their offset.
     */
    public static int writeInt(byte[] buf, int off, int value) {
        buf[off++] = (byte) (value & 255);
        buf[off++] = (byte) (value >> 8 & 255);
        buf[off++] = (byte) (value >> 16 & 255);
        buf[off] = (byte) (value >> 24 & 255);
        return 4;
    }

    public static int writeLong(byte[] buf, int off, long value) {
        int lo = (int) (value & 4294967295L);
        int hi = (int) (value >> 32 & 4294967295L);

        writeInt(buf, off, lo);
        writeInt(buf, off + 4, hi);
        return 8;
    }

    public static int readInt(byte[] buf, int off) {
        int b0 = buf[off++] & 255;
        int b1 = (buf[off++] & 255) << 8;
        b0 |= b1;
        int b2 = (buf[off++] & 255) << 16;
        b0 |= b2;
        int b3 = (buf[off] & 255) << 24;
        b0 |= b3;
        return b0;
    }

    public static long readLong(byte[] buf, int off) {
        int lo = readInt(buf, off);
        // Masking keeps a negative low word from sign-extending over the high half.
        long loExt = lo & 4294967295L;
        int hi = readInt(buf, off + 4);
        long hiExt = hi & 4294967295L;
        return loExt | hiExt << 32;
    }

    /**
     * Returns the first '|'-separated field no longer than maxLen; if none fits, the text after
     * the last '|' is returned whatever its length, so ("Chapter|Ch", 3) gives "Ch".
     */
    public static String firstField(String src, int maxLen) {
        int start = 0;

        for (int i = 0; i < src.length(); i++) {
            if (src.charAt(i) == '|') {
                int length = i - start;
                if (length <= maxLen) {
                    return src.substring(start, i);
                }
                start = i + 1;
            }
        }

        return src.substring(start, src.length());
    }
}
