/*
 * Reads a level count, a base value and then that many further values, each as a single unsigned
 * byte from the stream; IndexFile takes its level count and base value from here.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class IndexDescriptor {
    public int valueCount;
    public int baseValue;
    public int[] values;

    public IndexDescriptor(InputStream stream) throws ResourceException {
        try {
            this.valueCount = stream.read();
            this.baseValue = stream.read();
            this.values = new int[this.valueCount];
            for (int index = 0; index < this.valueCount; index++) {
                this.values[index] = stream.read();
            }
        } catch (IOException e) {
            throw new ResourceException(
                    new StringBuffer()
                            .append(" IndexValueDescriptor Stream constructor IO Exception \r\n error message is ")
                            .append(e.getMessage()).toString());
        }
    }
}
