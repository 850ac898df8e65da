package app.probe;

/**
 * The FrameSplitter's byte queue: bytes are appended at the end and read or discarded from the front. Appending
 * past the capacity drops the oldest bytes.
 */
class RingBuffer {
    private final byte[] buffer;
    private int start;
    private int count;

    RingBuffer(int capacity) {
        buffer = new byte[capacity];
    }

    void append(byte[] data) {
        for (byte b : data) {
            if (count == buffer.length) {
                discard(1);
            }
            buffer[(start + count) % buffer.length] = b;
            count++;
        }
    }

    int available() {
        return count;
    }

    /**
     * The byte at offset from the front, as a signed byte.
     */
    int byteAt(int offset) {
        return buffer[(start + offset) % buffer.length];
    }

    void discard(int n) {
        n = Math.min(n, count);
        start = (start + n) % buffer.length;
        count -= n;
    }

    /**
     * Moves n bytes from the front into target at offset.
     */
    void readInto(byte[] target, int offset, int n) {
        for (int i = 0; i < n; i++) {
            target[offset + i] = buffer[(start + i) % buffer.length];
        }
        discard(n);
    }
}
