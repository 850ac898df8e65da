package app.probe;

import java.util.ArrayList;
import java.util.List;

// Splits a raw frame into two parts: the occupied 512-byte sections of its first 4096 bytes,
// packed together, and the 128-byte blocks after those 4096 bytes that are not padding.
public class BlockDataBuffer implements BlockSource {
    byte[] dataBlocks;    // retained 128-byte blocks from after the first 4096 bytes
    byte[] compactBlocks; // occupied 512-byte sections from the first 4096 bytes

    @Override
    public byte[] getDataBlocks() {
        return dataBlocks;
    }

    @Override
    public byte[] getCompactBlocks() {
        return compactBlocks;
    }

    // data layout: [4096-byte header][payload blocks...]
    @Override
    public void load(byte[] data) {
        // Null input leaves both fields null.
        compactBlocks = extractActiveSectors(data);
        dataBlocks = extractPayloadBlocks(data);
    }

    // The header holds eight 512-byte sections. A section counts as empty when its bytes 8..23
    // are all 0xFF; the other sections are packed together in their original order.
    byte[] extractActiveSectors(byte[] source) {
        if (source == null) {
            return null;
        }

        byte[] probeMemory = new byte[4096];
        // Input shorter than 4096 bytes makes this copy throw.
        System.arraycopy(source, 0, probeMemory, 0, 4096);

        byte[] compactOutput = new byte[4096];
        int sectorOutIdx = 0;

        for (int slotIdx = 0; slotIdx < 8; slotIdx++) {
            boolean isAbsent = true;
            for (int sub = 8; sub < 24; sub++) {
                if (probeMemory[slotIdx * 512 + sub] != (byte) 0xFF) {
                    isAbsent = false;
                    break;
                }
            }

            if (!isAbsent) {
                int src = slotIdx * 512;
                int dst = sectorOutIdx * 512;
                System.arraycopy(probeMemory, src, compactOutput, dst, 512);
                sectorOutIdx++;
            }
        }

        // Result length is 0 to 4096 in steps of 512; all eight sections empty gives an empty
        // array.
        int payloadLen = sectorOutIdx * 512;
        byte[] result = new byte[payloadLen];
        System.arraycopy(compactOutput, 0, result, 0, payloadLen);

        return result;
    }

    // Walks the bytes after the 4096-byte header in 128-byte blocks. A block with 120 or more
    // 0xFF bytes is padding and dropped; the others are kept in order. The first kept block
    // is added four more times right after itself.
    byte[] extractPayloadBlocks(byte[] source) {
        if (source == null) {
            return null;
        }

        int remainder = source.length - 4096;

        // Input shorter than 4096 bytes makes remainder negative and this allocation throws.
        byte[] payload = new byte[remainder];
        System.arraycopy(source, 4096, payload, 0, remainder);

        List<byte[]> retained = new ArrayList<>();

        // each whole 512-byte unit holds four 128-byte blocks
        int blockCount = payload.length / 512;

        int activeSensorRetained = 0;

        for (int b = 0; b < blockCount * 4; b++) {
            int offset = b * 128;

            boolean isPayload = true;
            int paddingCount = 0;

            for (int i = 0; i < 128; i++) {
                // Counting stops at the 120th 0xFF, so a block with at most 8 other bytes is
                // dropped.
                if (payload[offset + i] == (byte) 0xFF && ++paddingCount >= 120) {
                    isPayload = false;
                    break;
                }
            }

            if (isPayload) {
                byte[] blk = new byte[128];
                System.arraycopy(payload, offset, blk, 0, 128);
                retained.add(blk);
                // activeSensorRetained is set once, so only the first kept block gets the four
                // extra copies.
                if (activeSensorRetained == 0) {
                    for (int gen = 0; gen < 4; gen++) {
                        byte[] blk2 = new byte[128];
                        System.arraycopy(payload, offset, blk2, 0, 128);
                        retained.add(blk2);
                    }
                    activeSensorRetained = 1;
                }
            }
        }

        // When any block is kept, the output holds the kept blocks plus four. For example, 3 kept
        // blocks give 7 blocks, 896 bytes; none kept gives an empty array.
        int outLen = retained.size() * 128;
        byte[] result = new byte[outLen];
        int dst = 0;
        for (int i = 0; i < retained.size(); i++) {
            byte[] blk = retained.get(i);
            System.arraycopy(blk, 0, result, dst, 128);
            dst += 128;
        }

        return result;
    }
}
