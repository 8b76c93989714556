/*
 * Bundles a byte array of the given size, an offset starting at 0 and a Selection built from the
 * index descriptor.
 */
package unnamed;

public final class RecordBuffer {

    public RecordBuffer(int size, IndexDescriptor indexDescriptor) {
        this.data = new byte[size];
        this.offset = 0;
        this.selection = new Selection(indexDescriptor);
    }

    public byte[] data;
    public int offset;
    public Selection selection;
}
