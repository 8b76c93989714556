/*
 * Byte sink that writes into a RecordBuffer's array and republishes its current array and byte
 * count there after flush, reset, removeLastByte and getSharedBuffer, since growth may replace the
 * array. bindBuffer must be called first, and writing then starts at position 0.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class SharedBufferStream extends ByteArrayOutputStream {
    private RecordBuffer sharedBuffer;

    public SharedBufferStream(int capacity) {
        super(capacity);
    }

    @Override
    public final void flush() throws IOException {
        super.flush();
        this.sharedBuffer.data = this.buf;
        this.sharedBuffer.offset = this.count;
    }

    public final RecordBuffer getSharedBuffer() {
        this.sharedBuffer.data = this.buf;
        this.sharedBuffer.offset = this.count;

        return this.sharedBuffer;
    }

    @Override
    public final void reset() {
        super.reset();
        this.sharedBuffer.data = this.buf;
        this.sharedBuffer.offset = this.count;
    }

    public final void removeLastByte() {
        this.count--;
        this.sharedBuffer.offset = this.count;
    }

    public final void bindBuffer(RecordBuffer buffer) {
        this.sharedBuffer = buffer;
        this.buf = this.sharedBuffer.data;
        this.count = 0;
    }
}
