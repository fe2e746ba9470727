/*
 * A fixed-capacity int stack over an array sized at construction. top counts the filled slots and
 * is also the next write index. Overflow or underflow logs a message and throws RuntimeException
 * without changing top.
 */
package unnamed;

public final class IntStack {
    private int[] data;
    public int top;

    public IntStack(int n) {
        this.data = new int[n];
    }

    public final void push(int v) {
        if (this.top < this.data.length) {
            this.data[this.top++] = v;
            return;
        }
        GameUtil.log("push");
        throw new RuntimeException();
    }

    public final int pop() {
        if (this.top > 0) {
            return this.data[--this.top];
        }
        GameUtil.log("pop index < 0 ");
        throw new RuntimeException();
    }

    public final int peek() {
        if (this.top > 0) {
            return this.data[this.top - 1];
        }
        GameUtil.log("peek index < 0 ");
        throw new RuntimeException();
    }

    /**
     * Bounds are checked against capacity, not top, so slots at or above top return whatever they
     * last held, or zero if never written.
     */
    public final int get(int i) {
        if (i >= 0 && i < this.data.length) {
            return this.data[i];
        }
        GameUtil.log("at index error ");
        throw new RuntimeException();
    }
}
