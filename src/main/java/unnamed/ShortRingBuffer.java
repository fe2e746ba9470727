/*
 * Queues short arrays first-in first-out in a fixed circular array: enqueue writes at tail,
 * dequeue takes from head, and count tracks the filled slots; adding when full or removing when
 * empty throws RuntimeException.
 */
package unnamed;

public final class ShortRingBuffer {
    public short[][] buffers;
    public int head;
    private int tail;
    private int readOffset;
    public int count;

    public ShortRingBuffer(int capacity) { // allocate empty buffer
        if(capacity < 1) throw new RuntimeException();
        this.buffers = new short[capacity][];
    }

    public ShortRingBuffer(short[][] data) { // wraps the given array as a full buffer
        if(data == null) throw new RuntimeException();
        this.buffers = data;
        // head and tail stay 0, so the wrapped array counts as full, and enqueue throws until
        // something is dequeued.
        this.count = data.length;
    }

    public final void enqueue(short[] data) {
        int newTail = (this.tail + 1) % this.buffers.length;
        if(this.count < this.buffers.length) {
            this.buffers[this.tail] = data;
            this.tail = newTail;
            ++this.count;
        } else {
            throw new RuntimeException();
        }
    }

    public final short[] dequeue() {
        int newHead = (this.head + 1) % this.buffers.length;
        if(this.count <= 0) throw new RuntimeException();
        short[] data = this.buffers[this.head];
        this.buffers[this.head] = null;
        this.head = newHead;
        --this.count;
        return data;
    }

    public final short[] readNext() { // read without removing; advances readOffset cursor
        short[] entry = this.buffers[(this.head + this.readOffset) % this.buffers.length];
        this.readOffset = (this.readOffset + 1) % this.buffers.length;
        // The cursor wraps after count entries, so with count 3 it returns head, head+1, head+2,
        // then head again; an empty buffer returns the null at head.
        if(this.readOffset > this.count - 1) this.readOffset = 0;
        return entry;
    }
}
