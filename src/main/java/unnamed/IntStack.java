/*
 * A synchronized stack of ints that grows to twice its length plus one when full, so even a size-0
 * start works. pop on an empty stack returns Integer.MIN_VALUE instead of throwing, so check
 * isEmpty to tell the two apart.
 */
package unnamed;

public final class IntStack {

    public IntStack(int size) {
        this.top = -1;
        this.stack = new int[size];
    }

    public final synchronized void push(int value) {
        if (this.top == this.stack.length - 1) {
            int[] newStack = new int[this.stack.length * 2 + 1];

            for (int i = 0; i < this.stack.length; ++i) {
                newStack[i] = this.stack[i];
            }

            this.stack = newStack;
        }

        this.stack[++this.top] = value;
    }

    public final synchronized int pop() {
        return this.top >= 0 ? this.stack[this.top--] : Integer.MIN_VALUE;
    }

    public final synchronized boolean isEmpty() {
        return this.top == -1;
    }

    private int[] stack;
    private int top;
}
