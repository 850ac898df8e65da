/*
 * Rebuilds frames from a byte stream: feedData appends bytes to a queue, finds each sync marker,
 * reads the type and index bytes after it and copies the 512-byte payload into the storage slot
 * for that index. currentType and currentCount hold the block expected next, so blocks are kept
 * only while they arrive in order from index 0. feedData's return value tells the caller when a
 * frame's first block was stored or its active or back blocks are complete, after which
 * getActiveData, getBackData or getBackDataRaw copy the storage out, optionally row-reversed or
 * smoothed.
 */
package app.probe2;

import java.util.Date;

/**
 * Assembles 512-byte blocks from an incoming byte stream. Each block follows
 * a sync marker and carries a frame type and a block index.
 *
 * Storage layout, in 512-byte blocks:
 *   storage[0..activeBlocks)   — active blocks
 *   storage[activeBlocks..)    — back blocks
 */
public class FrameBuffer
{
    protected ByteQueue inputBuffer = new ByteQueue(672000);
    /**
     * Sized in the constructors to (activeBlocks + backBlocks) * 512 bytes, so block n lives at
     * offset n * 512.
     */
    protected byte[] storage;

    protected int activeBlocks;
    protected int backBlocks;
    protected int bytesRemaining;

    /**
     * Type byte and block index of the block expected next; a block is stored only when it matches
     * both.
     */
    protected int currentType = 0;
    protected int currentCount = 0;

    protected byte flagByte;
    protected Date timestamp;
    protected int totalSize;

    // Finds the marker 5A A5 FF 00 5A A5 FF 00 and drops the bytes before it
    private boolean findSyncPattern() {
        boolean ok = false;
        final int EOR = 0x5a;
        final int repeat = -1;
        final int term = 00;
        int startIndex = 0;
        if(inputBuffer.size() >= 8) {
            for(int index = 0; index <= inputBuffer.size() - 8; index++) {
                boolean main = inputBuffer.get(index) == 90;
                boolean subset = inputBuffer.get(index + 1) == -91;
                boolean p3 = inputBuffer.get(index + 2) == repeat;
                boolean p4 = inputBuffer.get(index + 3) == term;

                boolean repetition = inputBuffer.get(index + 4) == EOR;
                boolean second = inputBuffer.get(index + 5) == -91;
                boolean third = inputBuffer.get(index + 6) == repeat;
                boolean fourth = inputBuffer.get(index + 7) == term;
                if(main && subset && p3 && p4 && repetition && second && third && fourth){
                    startIndex = index;
                    ok = true;
                    break;
                }
            }
            // Bytes before the marker are dropped only when a marker was found; with no match the
            // queue stays untouched, so a marker split across two calls can still complete later.
            if(startIndex > 0) {
                inputBuffer.skip(0 + startIndex);
            }

            return ok;
        }
        return  ok;
    }

    protected int mode;

    /**
     * Returns 1 when the first block of a new frame was stored, 2 when the
     * active blocks of the previous frame are complete, 3 when the active and
     * back blocks are complete, and 0 otherwise.
     */
    public int feedData(byte[] data) {
        // Incoming data is dropped, not queued, when it would bring the queue to maxBuffered or
        // beyond, and 0 is returned.
        if (data.length + inputBuffer.size() >= this.maxBuffered) {
            return 0;
        }
        inputBuffer.append(data);
        // One pass consumes one 525-byte unit: 8 marker bytes, the type and index bytes, 512
        // payload bytes and 3 trailing bytes, as the skip(10), the 512-byte read and skip(3) below
        // show.
        while (this.findSyncPattern() && inputBuffer.size() >= 525) {
            if (inputBuffer.size() < 0x20d) {
                return 0;
            }
            int index = inputBuffer.get(8) & 0xff;
            int chunk = inputBuffer.get(9) & 0xff;
            // In mode 1 the type byte's low nibble extends the index: type 0x13 and index 0x45
            // give index 0x345 (837) and type 0x10.
            if(this.mode == 1){
                chunk |= (index & 0xf) << 8;
                index = index & 0xF0;
            }

            // An unexpected block ends the current frame once enough blocks were counted; the
            // return comes before the block is consumed, so it stays queued and is examined again
            // by the next call.
            if (this.currentCount != chunk || this.currentType != index) {
                if (this.backBlocks > 0) {
                    if (this.currentCount >= this.activeBlocks + this.backBlocks) {
                        this.currentCount = 0;
                        this.currentType = index;
                        return 3;
                    }
                    // With back blocks, reaching activeBlocks returns 2 and reaching activeBlocks
                    // + backBlocks returns 3; with 128 and 32 blocks, 3 comes after 160 blocks.
                    if (this.currentCount >= this.activeBlocks) {
                        this.currentCount = 0;
                        this.currentType = index;
                        return 2;
                    }
                } else if (this.currentCount >= this.activeBlocks) {
                    this.currentCount = 0;
                    this.currentType = index;
                    return 2;
                }
            }

            // Index 0 always restarts a frame with this block's type, so after a lost block the
            // stream resynchronises at the next frame start; until then mismatched blocks are
            // discarded below.
            if (chunk == 0) {
                this.currentCount = 0;
                this.currentType = index;
            }

            if (this.currentType == index && this.currentCount == chunk) {
                int capacity = this.storage.length / 0x200;
                // Indexes beyond the storage are consumed without being stored, so a stream with
                // more blocks than configured cannot write past the array.
                if (this.currentCount < capacity) {
                    this.inputBuffer.skip(10);
                    this.inputBuffer.read(this.storage, this.currentCount * 0x200, 0x200);
                } else {
                    this.inputBuffer.skip(0x20a);
                }

                this.bytesRemaining -= 0x20d;
                this.inputBuffer.skip(3);
                ++this.currentCount;
                // The first stored block returns 1 at once; blocks still queued are taken by later
                // calls.
                if (this.currentCount == 1) {
                    this.flagByte = ((byte) index);
                    this.timestamp = new Date();
                    if(this.mode == 1)
                        this.flagByte &= 0xF0;
                    return 1;
                }
                continue;
            }

            this.bytesRemaining -= 0x20d;
            this.inputBuffer.skip(0x20d);
        }

        return 0;
    }

    public byte getFlagByte() {
        return this.flagByte;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public void setSmoothed(boolean smoothed) {
        this.smoothed = smoothed;
    }

    /**
     * Enabled reads the type byte's low nibble as the high bits of a 12-bit block index (mode 1).
     */
    public void setEnabled(boolean enabled) {
        this.mode = enabled ? 1 : 0;
    }

    // Reverses the order of the rows
    protected byte[] deinterleave(byte[] data, int rowCount, int rowLen) {
        byte[] result = new byte[rowCount * rowLen];
        for(int i = 0; i < rowCount; ++i) {
            System.arraycopy(data, i * rowLen, result, (rowCount - 1 - i) * rowLen, rowLen);
        }
        return result;
    }

    public byte[] getActiveData() {
        byte[] copy;
        byte[] data = new byte[this.activeBlocks * 0x200];
        System.arraycopy(this.storage, 0, data, 0, data.length);
        if(this.flipped) {
            data = this.deinterleave(data, this.activeBlocks, 0x200);
        }

        if(this.smoothed) {
            // Average each row with the next one
            copy = new byte[this.activeBlocks * 0x200];
            // Averaging reads from this unchanged copy, so every row is averaged with the original
            // next row and the last row stays as is; bytes 100 and 51 give 75.
            System.arraycopy(data, 0, copy, 0, copy.length);
            for(int row = 0; row < this.activeBlocks - 1; ++row) {
                for(int col = 0; col < 0x200; ++col) {
                    int rowLen = 0x200;
                    int pos = col + row * rowLen;
                    int current = copy[pos] & 0xFF;
                    int next = copy[pos + rowLen] & 0xFF;
                    data[pos] = (byte) (((current + next) / 2) & 0xff);
                }
            }
            copy = data;
        }
        else {
            copy = data;
        }
        return copy;
    }




    protected boolean flipped;
    protected boolean smoothed;


    public byte[] getBackData() {
        byte[] flipped = null;
        // Null when there are no back blocks; otherwise a copy of them, row-reversed when flipped
        // is set, while getBackDataRaw never reverses.
        if(this.backBlocks > 0) {
            flipped = new byte[this.backBlocks * 0x200];
            System.arraycopy(this.storage, this.activeBlocks * 0x200, flipped, 0, flipped.length);
            if(this.flipped) {
                flipped = this.deinterleave(flipped, this.backBlocks, 0x200);
            }

            return flipped;
        }
        return flipped;
    }

    public byte[] getBackDataRaw() {
        byte[] raw = null;
        if(this.backBlocks > 0) {
            raw = new byte[this.backBlocks * 0x200];
            System.arraycopy(this.storage, this.activeBlocks * 0x200, raw, 0, raw.length);

            return raw;
        }

        return raw;
    }

    protected FrameBuffer() {
    }

    public FrameBuffer(int activeBlocks, int backBlocks) {
        super();
        int maxBuffered = 0;
        this.activeBlocks = activeBlocks;
        this.backBlocks = backBlocks;
        this.bytesRemaining = 0;
        // Up to five full frames of stream data may be queued: 128 active and 32 back blocks give
        // 160 * 512 * 5 = 409600 bytes.
        maxBuffered = (activeBlocks + backBlocks) * 0x200 * 5;
        this.maxBuffered = maxBuffered;
        this.totalSize = (activeBlocks + backBlocks) * 0x200;
        this.storage = new byte[this.totalSize];
    }

    public FrameBuffer(int activeBlocks, int backBlocks, int mode){
        super();
        int maxBuffered = 0;
        this.activeBlocks = activeBlocks;
        this.backBlocks = backBlocks;
        this.bytesRemaining = 0;
        maxBuffered = (activeBlocks + backBlocks) * 0x200 * 5;
        this.maxBuffered = maxBuffered;
        this.totalSize = (activeBlocks + backBlocks) * 0x200;
        this.storage = new byte[this.totalSize];
        this.mode = mode;
    }
    protected int maxBuffered;
}
