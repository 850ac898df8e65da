/*
 * Unpacks packets made of 525-byte blocks into an active buffer and an optional back buffer of
 * 512-byte rows. The getters then hand out copies, which can be deinterleaved and, for active data
 * only, row-smoothed. feedData must run first, because it fills the buffers and the flag byte that
 * the getters read.
 */
package app.probe2;

import java.util.Date;

class SectorBuffer extends FrameBuffer {

    byte status = 0;
    byte [] primaryBuffer;
    byte [] secondaryBuffer;

    public SectorBuffer(int activeBlocks, int backBlocks) {
        this.activeBlocks = activeBlocks;
        this.backBlocks = backBlocks;
        // The primary buffer holds five times the row space, but feedData fills only its first
        // activeBlocks * 512 bytes.
        this.maxBuffered=(activeBlocks + backBlocks)*512*5 ;
        this.primaryBuffer = new byte[maxBuffered];
        this.totalSize = (activeBlocks + backBlocks)*512;
        this.secondaryBuffer = new byte[totalSize];
    }
    
    public SectorBuffer(int activeBlocks, int backBlocks, int mode) {
        this.activeBlocks = activeBlocks;
        this.backBlocks = backBlocks;
        this.maxBuffered=(activeBlocks + backBlocks)*512*5 ;
        this.primaryBuffer = new byte[maxBuffered];
        this.totalSize = (activeBlocks + backBlocks)*512;
        this.secondaryBuffer = new byte[totalSize];
        this.mode = mode;
    }

    @Override
    public int feedData(byte[] data) {
        int i;
        // A packet is accepted when it holds one leading block plus either all blocks or only the
        // active ones; with 4 active and 2 back blocks, lengths 3675 to 4199 or 2625 to 3149 pass,
        // and a packet of any other length returns 0.
        if(data.length / (525) == activeBlocks + backBlocks + 1  ||
                data.length / (525) == activeBlocks  + 1 ) {
            timestamp = new Date();

            // The flag byte sits inside the leading block, whose payload is otherwise skipped.
            status = data[56];
            for (i = 1; i <= activeBlocks; i++) {
                // Each block's 512-byte payload starts 12 bytes into the block, so block 1 copies
                // data[537..1048] to primary[0..511].
                System.arraycopy(data, i * 525 + 12, primaryBuffer, (i - 1) * 512, 512);
            }
            // Back rows are updated only by the full-length form, so a short packet leaves the
            // previous back data in place.
            if (backBlocks > 0 && data.length / (525) == activeBlocks + backBlocks +1) {
                for (i = activeBlocks + 1; i <= activeBlocks + backBlocks; i++) {
                    System.arraycopy(data, i * 525 + 12, secondaryBuffer, (i - activeBlocks - 1) * 512, 512);
                }
                return 2;
            }

            return 2;
        }
        return 0;
    }

    @Override
    public byte getFlagByte() {
        return status;
    }

    @Override
    public byte[] getActiveData() {
        byte [] result = new byte[activeBlocks * 512];

        System.arraycopy(this.primaryBuffer, 0, result, 0, activeBlocks * 512);
        if (flipped) result = deinterleave(result,activeBlocks,512);
        if (smoothed)  result = smoothRows(result,activeBlocks,512);

        return result;
    }

    @Override
    public byte[] getBackData() {
        if (backBlocks <= 0) return null;
        byte [] result = new byte[backBlocks * 512];
        System.arraycopy(this.secondaryBuffer, 0, result, 0, backBlocks * 512);
        if (flipped) result = deinterleave(result,backBlocks,512);
        return result;
    }

    /**
     * Each row except the last becomes the rounded-down mean of itself and the next row. The loop
     * works downward, so row y+1 is still unchanged when row y is written: bytes 100 and 201
     * become 150.
     */
    byte[] smoothRows(byte[] rows, int rowCount, int rowSize) {
        int sampleCount = 512;
        byte[] smoothed = new byte[rowCount * sampleCount];
        System.arraycopy(rows, 0, smoothed, 0, rowCount * rowSize);

        for (int y = 0; y < rowCount - 1; y++) {
            for (int x = 0; x < rowSize; x++) {
                int val1 = smoothed[y * rowSize + x] & 0xFF;
                int val2 = smoothed[(y + 1) * rowSize + x] & 0xFF;
                int blended = (val1 + val2) / 2;
                smoothed[y * sampleCount + x] = (byte) (blended & 0xFF);
            }
        }
        return smoothed;
    }
}
