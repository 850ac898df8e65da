/*
 * Reassembles packets from a byte stream. Incoming bytes go into a ring buffer, and each 525-byte
 * chunk starting at the sync pattern is appended to packetBuffer. A chunk whose ninth byte is 255
 * closes the packet in progress and starts a new one, so a finished packet reaches listener only
 * when the next such chunk arrives.
 */
package app.probe;

class FrameSplitter {
    public PacketSink listener;
    private RingBuffer ring = new RingBuffer(672000);
    private int pendingCount = 0;
    private byte[] packetBuffer = new byte[672000];
    private int packetLength = 0;

    // Looks for the sync pattern 5A A5 FF 00 5A A5 FF 00 and drops the bytes before it.
    private boolean findSyncWord() {
        int offset = 0;
        if (this.ring.available() >= 8) {
            int found = 0;
            while (true) {
                // When no full pattern is found, offset is reset so that nothing is discarded and
                // the next call scans again from the start.
                if (offset <= this.ring.available() - 8) {
                    if (this.ring.byteAt(offset) != 90 || this.ring.byteAt(offset + 1) != -91 || this.ring.byteAt(offset + 2) != -1 || this.ring.byteAt(offset + 3) != 0 || this.ring.byteAt(offset + 4) != 90 || this.ring.byteAt(offset + 5) != -91 || this.ring.byteAt(offset + 6) != -1 || this.ring.byteAt(offset + 7) != 0) {
                        offset++;
                    } else {
                        found = 1;
                        break;
                    }
                } else {
                    offset = 0;
                    break;
                }
            }
            if (offset > 0) {
                this.ring.discard(offset);
            }
            return found != 0;
        }
        return false;
    }

    private void emitPacket(byte[] packet) {
        PacketSink packetSink = this.listener;
        if (packetSink != null) {
            packetSink.send(packet, 0);
        }
    }

    public void feed(byte[] data) {
        this.ring.append(data);
        // A chunk is taken only once 525 bytes from the sync onward are buffered; packetBuffer
        // holds at most 672000 / 525 = 1280 chunks.
        while (findSyncWord() && this.ring.available() >= 525) {
            if ((this.ring.byteAt(8) & 255) == 255) {
                if (this.packetLength > 0) {
                    // The listener receives a copy, so packetBuffer can be refilled for the next
                    // packet.
                    byte[] dispatch = new byte[this.packetLength];
                    System.arraycopy(this.packetBuffer, 0, dispatch, 0, this.packetLength);
                    emitPacket(dispatch);
                }
                this.packetLength = 0;
            }
            this.ring.readInto(this.packetBuffer, this.packetLength, 525);
            this.packetLength += 525;
        }
    }
}
