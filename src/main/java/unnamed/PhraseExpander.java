/*
 * Turns a node of a binary phrase tree, held as parallel prefix and suffix child arrays in which
 * -1 means no child, into its run of leaf symbols, using an explicit stack sized by the table.
 */
package unnamed;

public final class PhraseExpander {
    public short[] prefix;
    public short[] suffix;
    public short[] stack;

    public PhraseExpander(short[] pre, short[] suf, int size, int unused) {
        this.prefix = pre;
        this.suffix = suf;
        this.stack = new short[size];
    }

    // Walks the phrase tree depth-first, writing leaf symbols to buffer; returns how many were written.
    public final int expand(int node, short[] buffer, int offset) {
        int written = 0;
        int stackTop = -1;
        int current = node;

        while (true) {
            if (current != -1) {
                stackTop++;
                this.stack[stackTop] = (short) current;
                // A node without a prefix child is emitted as soon as it is reached; its suffix
                // child is followed once it is popped.
                if (this.prefix[current] == -1) {
                    buffer[offset++] = (short) current;
                    written++;
                }
                current = this.prefix[current];
                continue;
            } else if (stackTop == -1) {
                break;
            } else {
                short top = this.stack[stackTop];
                stackTop--;
                current = this.suffix[top];
            }
        }
        return written;
    }
}
