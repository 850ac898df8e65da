/*
 * Reassembles fixed-size chunks from a byte stream. feed appends incoming bytes to inputBuffer and
 * calls parseBuffered after each copy. parseBuffered calls syncToHeader to drop bytes before the
 * 90, -91, -1, 0 marker, then reads a big-endian length from bytes 4-5 and a type from byte 7.
 * Each chunk of type frameTypeA, B or C goes to the listener through dispatchFrame, and then
 * length bytes are discarded. inputBuffer and inputLength form the shared sliding window.
 */
package app.probe;

import java.util.Arrays;

// ── Frame parser. Sliding-window buffer; syncs on fixed header bytes,
// collects 525-byte chunks, and delivers them via callback.
public class FrameParser {

    /**
     * Left at the Java default of 0, so a chunk whose type byte is 0 is dispatched as well as
     * types 16 and 17.
     */
    public static byte frameTypeA;
    public static byte frameTypeB = (byte) 16;
    public static byte frameTypeC = (byte) 17;
    private byte[] inputBuffer = new byte[672000];
    private int inputLength = 0;
    private byte[] frameBuffer = new byte[672000];
    private int frameLength = 0;
    public PacketSink listener;
    int maxValue = 255;
    int offset = 0;

    void syncToHeader() {
        if (inputBuffer.length <= 525) {
            return;
        }
        int index = 0;
        int i = 0;
        // Only starts with at least 525 bytes from them are scanned. Every scanned start before
        // the header is dropped, or every scanned start if no header is found.
        while (i <= inputLength - 525) {
            if (inputBuffer[i + 0] != 90 || inputBuffer[i + 1] != -91 || inputBuffer[i + 2] != -1 || inputBuffer[i + 3] != 0) {
                i++;
            } else {
                index = i;
                break;
            }
        }
        index = i;
        if (index > 0) {
            byte[] buffer = inputBuffer;
            System.arraycopy(buffer, index, buffer, 0, inputLength - index);
            inputLength -= index;
        }
    }

    void dispatchFrame(byte[] data) {
        // Locks on this, so listener sends from separate feed calls do not overlap.
        synchronized (this) {
            PacketSink sink = listener;
            if (sink != null) {
                sink.send(data, 0);
            }
        }
    }

    public void feed(byte[] data) {
        byte[] buffer = inputBuffer;
        if (buffer == null) {
            buffer = new byte[672000];
        }
        inputBuffer = buffer;
        int pos = 0;
        while (pos < data.length) {
            // Copies only what fits in the free tail, then parses to free space before the rest of
            // data is copied.
            int count = Math.min(data.length - pos, inputBuffer.length - inputLength);
            System.arraycopy(data, pos, inputBuffer, inputLength, count);
            inputLength += count;
            pos += count;
            parseBuffered();
        }
    }

    private void parseBuffered() {
        while (true) {
            syncToHeader();
            if (inputLength >= 525) {
                // A full 525-byte chunk is copied even when the declared length is smaller, which
                // is why parsing waits for at least 525 buffered bytes.
                byte[] header = Arrays.copyOf(inputBuffer, 525);
                byte b = header[7];
                // Bytes 4 and 5 are a big-endian length: 0x02, 0x0D gives 512 + 13 = 525.
                int headerLen = ((header[4] & 255) << 8) | (header[5] & 255);
                // A zero length could never advance the window, so one byte is dropped and the
                // next pass resyncs past this marker.
                if (headerLen == 0) {
                    System.arraycopy(inputBuffer, 1, inputBuffer, 0, inputLength - 1);
                    inputLength -= 1;
                    continue;
                }
                // The partial chunk stays at the front of the buffer until feed supplies more
                // data.
                if (headerLen > inputLength) {
                    return;
                }
                if (headerLen > 0) {
                    if (b == frameTypeA || b == frameTypeB || b == frameTypeC) {
                        byte[] existing = frameBuffer;
                        byte[] target = existing != null ? existing : new byte[672000];
                        frameBuffer = target;
                        System.arraycopy(header, 0, target, frameLength, header.length);
                        frameLength += header.length;
                    }
                }
                // The chunk was appended just above and frameLength is reset here, so each
                // dispatched array is exactly one 525-byte chunk. Chunks of other types are
                // skipped without dispatch.
                if (b == frameTypeA) {
                    byte[] frame = frameBuffer;
                    if (frame != null) {
                        dispatchFrame(Arrays.copyOf(frame, frameLength));
                    }
                    frameLength = 0;
                } else if (b == frameTypeB) {
                    byte[] frame = frameBuffer;
                    if (frame != null) {
                        dispatchFrame(Arrays.copyOf(frame, frameLength));
                    }
                    frameLength = 0;
                } else if (b == frameTypeC) {
                    byte[] frame = frameBuffer;
                    if (frame != null) {
                        dispatchFrame(Arrays.copyOf(frame, frameLength));
                    }
                    frameLength = 0;
                }
                // Drops the declared headerLen bytes and loops to find the next marker.
                byte[] remaining = inputBuffer;
                System.arraycopy(remaining, headerLen, remaining, 0, inputLength - headerLen);
                inputLength -= headerLen;
            } else {
                return;
            }
        }
    }

    public void setListener(PacketSink sink) {
        listener = sink;
    }
}
