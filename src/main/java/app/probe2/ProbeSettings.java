/*
 * Mirrors a probe's reported state and builds its outgoing four-byte state packets. parseFrame
 * decodes the newest frame in incoming bytes into the reported fields and tells the listener what
 * changed. Requests such as startTimer, setZoom and resetFlags set active and load level, pending
 * and flags. buildPacket then emits one packet per call until counter runs out, and returns null
 * after that. A harmonic or dynamic-range write that repeats the cached value is split in two, and
 * readPacket sends the second half once a packet arrives.
 */
package app.probe2;

import org.json.JSONException;
import org.json.JSONObject;

public class ProbeSettings extends BaseSettings {
    protected boolean enabled;
    protected int depth;
    protected int mode;
    protected boolean pending;
    protected int counter;
    protected int flags;
    protected int level;
    protected boolean active;
    protected boolean harmonic;
    protected int pitch;
    protected int frameCount;
    protected boolean harmonicState;
    protected boolean harmonicPending;
    protected boolean harmonicDirty;
    protected int drValue;
    protected int drPending;
    protected boolean drDirty;

    /**
     * True when the probe reports itself disabled, or when a request countdown is still running
     * with pending clear.
     */
    @Override
    public boolean isEnabled() {
        return !this.enabled || !this.pending && this.counter > 0;
    }

    /**
     * Byte 2 carries pending in bit 7 and level in bits 0-1, and byte 3 carries the low 7 bits of
     * flags. Example after startTimer(true): calls one to eight count counter down from 8 to 0
     * with bit 7 set. The ninth call clears active and copies enabled into pending, and the tenth
     * returns null.
     */
    @Override
    public byte[] buildPacket(int mode) {
        if (!this.active) {
            return null;
        }
        byte[] packet;
        int count = counter;
        // The test uses the value read before the decrement, so the packet built when counter is
        // already 0 is the last of the run.
        if (count <= 0) {
            active = false;
        }
        packet = new byte[]{(byte) 90, (byte) -91, (byte) 0, (byte) 0};
        if (count > 0) {
            count--;
            counter = count;
        } else {
            pending = enabled;
        }
        if (pending) {
            packet[2] = (byte) (packet[2] | 128);
        }
        packet[2] = (byte) (packet[2] | (level & 3) & 255);
        packet[3] = (byte) (packet[3] | (flags & 127) & 255);
        // Flags go out in one packet only, and later packets in the same run carry 0 in byte 3.
        if (flags != 0) {
            flags = 0;
        }
        return packet;
    }

    /**
     * Holds the requested enabled state for eight packets. A fresh run also clears flags and
     * starts from the mode the probe last reported. toggleEnabled uses this to ask for the
     * opposite of the reported state.
     */
    @Override
    public void startTimer(boolean enable) {
        pending = enable;
        counter = 8;
        if (!this.active) {
            flags = 0;
            level = mode;
            active = true;
        }
    }

    /**
     * Rounds the reported pitch down to a multiple of 10, then narrows it to a signed byte, so 137
     * gives 130, which is returned as -126.
     */
    @Override
    public int getPitch() {
        return (byte) ((this.pitch / 10) * 10 & 255);
    }

    @Override
    public boolean isHarmonic() {
        return this.harmonic;
    }

    /**
     * Values deferred by setHarmonic and setDynamicRange are sent only after a packet was actually
     * read, and then their dirty marks are cleared.
     */
    @Override
    protected byte[] readPacket(int mode) {
        byte[] packet;
        packet = super.readPacket(mode);
        if (packet != null) {
            if (harmonicDirty) {
                setHarmonic(harmonicPending);
                harmonicDirty = false;
            }
            if (drDirty) {
                setDynamicRange(drPending);
                drDirty = false;
            }
        }
        return packet;
    }

    /**
     * Queues flag value 85 for the next packet, and resetFlagsAlt does the same with 90. Neither
     * resets counter, so with counter at 0 only one packet goes out before active drops.
     */
    @Override
    public void resetFlags() {
        flags = 85;
        if (!active) {
            pending = enabled;
            level = mode;
        }
        this.active = true;
    }

    /**
     * Example: with drValue 2, a call with 2 sends 3 and stores 2 as pending. The next read packet
     * calls this again with 2, which now differs from 3 and goes straight through.
     */
    @Override
    public void setDynamicRange(int mode) {
        int cur = drValue;
        if (mode != cur) {
            super.setDynamicRange(mode);
            drValue = mode;
            return;
        }
        // Same value as before: send another one now and the requested one after the next packet
        drDirty = true;
        drPending = mode;
        drValue = cur + 1;
        super.setDynamicRange(drValue);
    }

    /**
     * Applies each key that is present and not null, in the order gain, harmonic, dr, enhance,
     * focus, zoom, parsing its string as an int. A JSONException stops at the failing key and
     * leaves the earlier keys applied. A non-numeric value throws NumberFormatException, which is
     * not caught here.
     */
    @Override
    public void applySettings(JSONObject json) {
        try {
            this.getDepth();
            boolean isnull = json.isNull("gain");
            if (!isnull) {
                this.setGain(Integer.parseInt(json.getString("gain")));
            }
            isnull = json.isNull("harmonic");
            if (!isnull) {
                // Only 1 means on. The value is compared with the probe's last reported harmonic,
                // so an unchanged setting sends nothing.
                boolean temp_harmonic = Integer.parseInt(json.getString("harmonic")) == 1;
                if (this.isHarmonic() != temp_harmonic) {
                    this.setHarmonic(temp_harmonic);
                }
            }
            isnull = json.isNull("dr");
            if (!isnull) {
                this.setDynamicRange(Integer.parseInt(json.getString("dr")));
            }
            isnull = json.isNull("enhance");
            if (!isnull) {
                this.setEnhance(Integer.parseInt(json.getString("enhance")));
            }
            isnull = json.isNull("focus");
            if (!isnull) {
                setFocus(Integer.parseInt(json.getString("focus")));
            }
            isnull = json.isNull("zoom");
            if (!isnull) {
                this.setZoom((Integer.parseInt(json.getString("zoom"))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setGain(int mode) {
    }

    @Override
    public int getDepth() {
        return this.depth;
    }

    /**
     * Compares with harmonicState, the last value written, not with harmonic, which parseFrame
     * fills from the probe.
     */
    @Override
    public void setHarmonic(boolean mode) {
        boolean cur = harmonicState;
        if (mode != cur) {
            super.setHarmonic(mode);
            harmonicState = mode;
            return;
        }
        // Same value as before: send the opposite now and the requested one after the next packet
        harmonicDirty = true;
        harmonicPending = mode;
        harmonicState = !cur;
        super.setHarmonic(harmonicState);
    }

    @Override
    public int getMode() {
        return this.mode;
    }

    @Override
    public void resetFlagsAlt() {
        flags = 90;
        if (!active) {
            pending = enabled;
            level = mode;
        }
        this.active = true;
    }

    @Override
    public boolean getEnabled() {
        return this.enabled;
    }

    /**
     * Decodes the last 0xAB 0xBA frame in the buffer, then fires callbacks for a changed enabled
     * state or frame count. With no header, or fewer than 12 bytes, the fields keep their values
     * and no callback fires.
     */
    @Override
    public void parseFrame(byte[] mode) {
        boolean current = this.enabled;
        int pos = frameCount;
        boolean found = false;
        if (mode.length >= 12) {
            // Starting 12 bytes from the end leaves at least 12 bytes after any header found, so
            // indexes 2 through 7 are in range.
            int i = mode.length - 12;

            // Search backwards for the frame header 0xAB 0xBA
            while (i >= 0) {
                if (mode[i] != -85 || mode[i + 1] != -70) {
                    --i;
                } else {
                    int size = mode.length - i;
                    byte[] sub = new byte[size];

                    for (int j = 0; j < size; ++j) {
                        sub[j] = mode[i + j];
                    }

                    mode = sub;
                    found = true;
                    break;
                }
            }
        }

        if (found) {
            if ((mode[2] & 128) != 0) {
                this.enabled = true;
            } else {
                this.enabled = false;
            }

            int levelIndex = (byte) ((mode[4] & 63));
            // Maps the 6-bit index 0..63 linearly onto 30..105 with rounding. For example, 21
            // gives 21/63*75 + 30 = 55.
            this.depth = (int) ((float) levelIndex / 63.0 * 75.0 + 30.0 + 0.5);
            this.mode = mode[5] & 3;
            if (mode[6] != 0) {
                this.harmonic = true;
            } else {
                this.harmonic = false;
            }

            this.pitch = mode[7] & 255;
            this.frameCount = mode[3] & 255;
        }
        boolean newEnabled = this.enabled;
        if (current != newEnabled) {
            this.applyEnabled(newEnabled);
            ProbeListener listener = this.listener;
            if (listener != null) {
                listener.onEnabledChanged(this.enabled);
            }
        }

        int newFrameCount = this.frameCount;
        if (pos != newFrameCount) {
            ProbeListener frameListener = this.listener;
            if (frameListener != null) {
                frameListener.onFrameCountChanged(newFrameCount);
            }
        }
    }

    /**
     * Values outside 0..3 are ignored. A fresh run keeps pending at the reported enabled state and
     * sends no flags, so the packets change only the level.
     */
    @Override
    public void setZoom(int zoom) {
        if (zoom >= 0 && zoom <= 3) {
            this.level = zoom;
            if (!active) {
                pending = enabled;
                flags = 0;
            }
            this.active = true;
        }
    }

    /**
     * The zoom level the probe scans at: the level its state packets send.
     */
    @Override
    public int getRate() {
        return level;
    }

    @Override
    public void toggleEnabled() {
        startTimer(!enabled);
    }
}
