package app.probe2;

/**
 * First-in first-out byte queue over a ring of the given capacity; get(i) reads the i-th queued
 * byte without taking it. The ring doubles when an append does not fit.
 */
public class ByteQueue {
    private byte[] ring;
    private int head;
    private int count;

    public ByteQueue(int capacity) {
        ring = new byte[capacity];
    }

    public synchronized int size() {
        return count;
    }

    public synchronized byte get(int index) {
        return ring[(head + index) % ring.length];
    }

    public synchronized void skip(int n) {
        n = Math.min(n, count);
        head = (head + n) % ring.length;
        count -= n;
    }

    public synchronized void append(byte[] data) {
        if (count + data.length > ring.length) {
            byte[] bigger = new byte[Math.max(ring.length * 2, count + data.length)];
            int queued = count;
            read(bigger, 0, queued);
            ring = bigger;
            head = 0;
            count = queued;
        }
        for (byte b : data) {
            ring[(head + count) % ring.length] = b;
            count++;
        }
    }

    /**
     * Takes up to len bytes into out at offset and returns how many were taken.
     */
    public synchronized int read(byte[] out, int offset, int len) {
        len = Math.min(len, count);
        for (int i = 0; i < len; i++) {
            out[offset + i] = ring[(head + i) % ring.length];
        }
        skip(len);
        return len;
    }
}
