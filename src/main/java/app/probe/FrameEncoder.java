/*
 * Builds the 512-byte control frame returned by each fetch by reading the device's current
 * settings and packing them into fixed byte positions. fetchBytes passes a running frame counter
 * to buildFrame. buildFrame writes marker bytes 85, -86 at offsets 0, 8, 32 and 64, fills B-mode,
 * colour/power and PW blocks after them, and puts a 128-byte gain curve at offsets 128 to 255. The
 * state objects in the fields keep the last value read from each setting. Several positions, such
 * as every PW byte, are written from those fields even when their setting is absent, so they
 * repeat the last value read. notifyChange supplies the inverted flag and line count that the
 * colour box and PW start line are mirrored with.
 */
package app.probe;

public class FrameEncoder extends BytesHelper {
    /**
     * Line count used to mirror the PW start line as scanLength - 1 - line; set by notifyChange.
     */
    int scanLength;
    SettingsPacketBuilder.ImageParams modeState = new SettingsPacketBuilder.ImageParams();
    ProbePacketBuilder.ColorModeState featureState = new ProbePacketBuilder.ColorModeState();
    ProbePacketBuilder.ColorPowerState colorPowerState = new ProbePacketBuilder.ColorPowerState();
    ProbePacketBuilder.PowerWaveState pwState = new ProbePacketBuilder.PowerWaveState();
    /**
     * Holds the last smoothed gain curve, one byte per point, rewritten in full by every frame
     * that reaches the curve step and then copied into frame bytes 128 to 255.
     */
    final byte[] curveBytes = new byte[128];
    /**
     * Counts fetchBytes calls, including calls whose frame comes back null; its value modulo 3
     * selects the compound phase.
     */
    int frameCounter = 0;
    /**
     * Compound phase values in cycle order: frames with index % 3 equal to 0, 1 and 2 send 0, 1
     * and 3.
     */
    byte[] phaseTable = {0, 1, 3};
    int dynamicPhase = 0;
    /**
     * Static, so one value is shared by every encoder; it holds what dynamicPhase was before the
     * most recent compound frame.
     */
    public static int lastPhase = 0;
    boolean inverted;

    /**
     * A mirrored image (the line positions of the colour box and PW gate counted from the other side) of
     * scanLength lines.
     */
    @Override
    void notifyChange(boolean inverted, int scanLength) {
        this.inverted = inverted;
        this.scanLength = scanLength;
    }

    @Override
    byte[] fetchBytes(UltrasoundDevice device, String address) {
        byte[] frame = buildFrame(device, frameCounter);
        frameCounter++;
        return frame;
    }

    /**
     * The focal zones of the selected focus: the depths its curve row gives (0 marks no zone).
     */
    static int focusCount(HarmonicStage focus) {
        // valueAt of the current index gives that focus's depth row; a null row counts as zero
        // zones.
        float[] depths = focus.valueAt(focus.getIndex());
        int count = 0;
        for (int i = 0; depths != null && i < depths.length; i++) {
            if (depths[i] > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Indexes outside 0 to 2 return 0. This includes the negative remainders that index % 3 gives
     * once the counter has wrapped past Integer.MAX_VALUE.
     */
    public byte phaseAt(int index) {
        return index >= 0 && index <= 2 ? this.phaseTable[index] : (byte) 0;
    }

    /**
     * Returns null when there is no MODE setting or no ZOOM setting, because everything after the
     * header bytes depends on ZOOM. Positions no branch writes keep the array's initial zero,
     * which covers all of bytes 256 to 511.
     */
    byte[] buildFrame(UltrasoundDevice device, int index) {
        ModeSelectStage modeSelect = (ModeSelectStage) device.getSetting(Setting.SettingKey.MODE.toString());
        if (modeSelect == null) return null;
        String mode = modeSelect.getMode();
        byte[] frame = new byte[512];
        frame[0] = 85;
        frame[1] = -86;

        LiveSwitch live = (LiveSwitch) device.getSetting(Setting.SettingKey.LIVE.toString());
        // Byte 2 follows the switch's default state, not its enabled flag; an enabled switch is
        // only disabled here, with liveCount set to 8.
        modeState.live = live.getDefaultState();
        if (live.isEnabled()) {
            live.disable();
            modeState.liveCount = 8;
        }
        if (modeState.live) {
            frame[2] = 1;
        } else {
            frame[2] = 0;
        }

        ZoomCurve zoom = (ZoomCurve) device.getSetting(Setting.SettingKey.ZOOM.toString());
        if (zoom != null) {
            modeState.zoom = zoom.getDefaultIndex();
            if (zoom.isEnabled()) {
                zoom.disable();
            }
            // zoomCount is set to 8 on every frame, whether or not the zoom setting was enabled.
            modeState.zoomCount = 8;
            frame[3] = (byte) (modeState.zoom & 255);

            RangeControl gain = (RangeControl) device.getSetting(Setting.SettingKey.GAIN.toString());
            if (gain != null) {
                modeState.gain = gain.getCurrent();
                if (gain.isEnabled()) {
                    gain.disable();
                    modeState.gainCount = 8;
                }
            }
            // Gain is clamped to 30..105 and scaled linearly onto 0..127 with rounding. A gain of
            // 67 gives (37 / 75) * 127 + 0.5 = 63.15, sent as 63; 20 is raised to 30 and sent as
            // 0, and 105 is sent as 127. With no GAIN setting, the previous modeState.gain is
            // used.
            int clamped = Math.max(Math.min(modeState.gain, 105), 30);
            frame[4] = (byte) (Math.max(Math.min((int) ((((clamped - 30) / 75.0f) * 127.0f) + 0.5f), 127), 0) & 255);
            frame[5] = 0;
            frame[6] = 0;
            frame[7] = 0;
            frame[8] = 85;
            frame[9] = -86;
            frame[10] = 0;
            frame[11] = 0;

            // Bytes 12, 14, 16, 17 and 18 are written only when their setting exists; otherwise
            // they stay 0 in this frame.
            BoundedSetting knee = (BoundedSetting) device.getSetting(Setting.ImageFeature.DYNAMIC_RANGE.toString());
            if (knee != null) {
                featureState.dynamicRange = knee.getPrimaryValue();
                frame[12] = (byte) (featureState.dynamicRange & 255);
            }
            frame[13] = 0;
            CompoundScanItem compound = (CompoundScanItem) device.getSetting(Setting.ImageFeature.COMPOUND.toString());
            if (compound != null) {
                featureState.compound = compound.isStoredFlag();
                frame[14] = (byte) (featureState.compound ? 1 : 0);
            }
            frame[15] = 0;
            CompressorStage compressor = (CompressorStage) device.getSetting(Setting.ImageFeature.HARMONIC.toString());
            if (compressor != null) {
                featureState.harmonic = compressor.isActive();
                frame[16] = (byte) (featureState.harmonic ? 1 : 0);
            }
            HarmonicStage focus = (HarmonicStage) device.getSetting(Setting.ImageFeature.FOCUS.toString());
            if (focus != null) {
                featureState.focus = focus.getIndex();
                frame[17] = (byte) featureState.focus;
                // The number of focal zones is sent one lower, so one zone goes out as 0.
                frame[18] = (byte) (focusCount(focus) - 1);
            }
            // featureState.compound keeps its last value when COMPOUND is absent. When it is on,
            // frames cycle through phases 0, 1, 3 by index % 3, and lastPhase receives the phase
            // of the previous compound frame. When it is off, byte 19 is 0 and both phase fields
            // are left unchanged.
            if (featureState.compound) {
                int phase = index % 3;
                frame[19] = phaseAt(phase);
                lastPhase = this.dynamicPhase;
                this.dynamicPhase = phaseAt(phase);
            } else {
                frame[19] = 0;
            }
            frame[20] = 0;
            frame[21] = 0;
            frame[22] = 0;
            frame[23] = 0;

            // B and BM map to 0, BD and CW to 2, and every other mode to 1; the same value goes
            // into bytes 60 to 63. getMode() must not return null, or equals throws here.
            int modeIndex = (mode.equals(Setting.ScanMode.MODE_B.toString()) | mode.equals(Setting.ScanMode.MODE_BM.toString())) ? 0 : (mode.equals(Setting.ScanMode.MODE_BD.toString()) | mode.equals(Setting.ScanMode.MODE_CW.toString())) ? 2 : 1;
            frame[60] = (byte) modeIndex;
            frame[61] = (byte) modeIndex;
            frame[62] = (byte) modeIndex;
            frame[63] = (byte) modeIndex;

            // --- Color/Power params ---
            frame[32] = 85;
            frame[33] = -86;
            // COLOR_POWER_QUADRANGLE is cast and used without a null check, so it must exist
            // whenever ZOOM does.
            WindowStage quadrangle = (WindowStage) device.getSetting(Setting.ColorParam.COLOR_POWER_QUADRANGLE.toString());
            colorPowerState.hStart = quadrangle.getLeft();
            colorPowerState.hEnd = quadrangle.getRight();
            colorPowerState.rowStart = quadrangle.getTop();
            // The count includes both the top and bottom rows: top 10 and bottom 40 give 31.
            colorPowerState.rowCount = (quadrangle.getBottom() - quadrangle.getTop()) + 1;
            colorPowerState.sampleCount = quadrangle.getIndex();
            int rowStart = colorPowerState.rowStart;
            int rowCount = colorPowerState.rowCount;
            // The window starts 4 rows above rowStart (not below 0) and ends at rowCount + 32
            // (capped at 255), and each end is halved into one byte. rowStart 10 and rowCount 100
            // give 6 and 132, sent as 3 and 66.
            int startRow = rowStart - 4 > 0 ? rowStart - 4 : 0;
            int endRow = (rowCount + 32) >= 255 ? 255 : rowCount + 32;
            frame[34] = (byte) (startRow / 2);
            frame[35] = (byte) (endRow / 2);
            PowerFocusSetting colorFocus = (PowerFocusSetting) device.getSetting(Setting.ColorParam.COLOR_POWER_FOCUS.toString());
            if (colorFocus != null) {
                colorPowerState.focusPower = colorFocus.getActiveGain();
                frame[36] = (byte) colorFocus.getActiveGain();
            }
            frame[37] = (byte) colorPowerState.sampleCount;

            // modeIndex changes only in BC and BP; in any other mode, byte 38 repeats the value
            // left by the last BC or BP frame.
            if (mode.equals(Setting.ScanMode.MODE_BC.toString())) {
                colorPowerState.modeIndex = 0;
            } else if (mode.equals(Setting.ScanMode.MODE_BP.toString())) {
                colorPowerState.modeIndex = 1;
            }
            frame[38] = (byte) colorPowerState.modeIndex;
            RangeSetting colorGain = (RangeSetting) device.getSetting(Setting.ColorParam.COLOR_POWER_GAIN.toString());
            if (colorGain != null) {
                colorPowerState.gainPower = colorGain.getActiveValue();
                if (colorGain.isEnabled()) {
                    colorGain.disable();
                }
            }
            frame[39] = (byte) colorPowerState.gainPower;
            // BASE is read without a null check; its width is used only when the image is
            // inverted.
            int noise = ((NoiseStage) device.getSetting(Setting.SettingKey.BASE.toString())).getWidth();
            if (inverted) {
                // Mirror the horizontal window against the last index
                byte invG = (byte) (((noise & 255) & 255) - 1);
                // Both ends are reflected and swapped so the start stays below the end. Width 128
                // gives invG 127, so hStart 10 and hEnd 40 are sent as 87 and 117. With width 256
                // the low byte is 0, invG is -1, and the & 255 turns the result into 255 - hEnd.
                int i = colorPowerState.hEnd;
                frame[40] = (byte) ((invG - (i & 255)) & 255);
                frame[41] = (byte) ((invG - (colorPowerState.hStart & 255)) & 255);
            } else {
                frame[40] = (byte) colorPowerState.hStart;
                frame[41] = (byte) colorPowerState.hEnd;
            }
            PowerRangeSetting colorPrf = (PowerRangeSetting) device.getSetting(Setting.ColorParam.COLOR_POWER_PRF.toString());
            if (colorPrf != null) {
                colorPowerState.prfPower = colorPrf.getValue7();
                if (colorPrf.isEnabled()) {
                    colorPrf.disable();
                }
            }
            frame[42] = (byte) colorPowerState.prfPower;
            RangedIntSetting colorWf = (RangedIntSetting) device.getSetting(Setting.ColorParam.COLOR_POWER_WF.toString());
            colorPowerState.wfPower = colorWf.getCurrentValue();
            if (colorWf.isEnabled()) {
                colorWf.disable();
            }
            frame[43] = (byte) colorPowerState.wfPower;
            frame[64] = 85;
            frame[65] = -86;
            ChannelSetting pwVolume = (ChannelSetting) device.getSetting(Setting.PwParam.PW_VOLUME.toString());
            PwFocusSignal pwFocus = (PwFocusSignal) device.getSetting(Setting.PwParam.PW_FOCUS.toString());
            ValueList pwSteer = (ValueList) device.getSetting(Setting.PwParam.PW_STEER.toString());
            GainConfig pwGain = (GainConfig) device.getSetting(Setting.PwParam.PW_GAIN.toString());
            PwDopplerParam pwPrf = (PwDopplerParam) device.getSetting(Setting.PwParam.PW_PRF.toString());
            DynamicRangeSetting pwRange = (DynamicRangeSetting) device.getSetting(Setting.PwParam.PW_DYNAMIC_RANGE.toString());

            if (pwVolume != null) {
                if (inverted) {
                    // scanLength 128 and a line of 20 give a mirrored start line of 107.
                    pwState.startLine = (this.scanLength - 1) - pwVolume.getAltValue();
                } else {
                    pwState.startLine = pwVolume.getAltValue();
                }
                pwState.sampleCount = pwVolume.getLevel(pwVolume.getRawIndex());
                pwState.volume = pwVolume.getTarget();
                if (pwVolume.isEnabled()) {
                    pwVolume.disable();
                }
                // Byte 66 is taken again from the volume setting after disable(), not from the
                // value stored above; in the inverted case pwState.startLine is refreshed as well.
                if (inverted) {
                    pwState.startLine = (this.scanLength - 1) - pwVolume.getAltValue();
                    frame[66] = (byte) pwState.startLine;
                } else {
                    frame[66] = (byte) pwVolume.getAltValue();
                }
                if (pwVolume.isEnabled()) {
                    pwVolume.disable();
                }
            }
            if (pwSteer != null) {
                pwState.steer = pwSteer.getValue2();
                if (pwSteer.isEnabled()) {
                    pwSteer.disable();
                }
            }
            frame[67] = (byte) pwState.steer;
            // Volume is sent halved with integer division, so 35 goes out as 17.
            frame[68] = (byte) (pwState.volume / 2);
            frame[69] = (byte) pwState.sampleCount;
            if (pwRange != null) {
                pwState.dynamicRange = pwRange.getValue8();
                if (pwRange.isEnabled()) {
                    pwRange.disable();
                }
            }
            frame[70] = (byte) pwState.dynamicRange;
            if (pwFocus != null) {
                // pwState.pwGain comes from the PW_FOCUS setting and feeds byte 71, while
                // pwState.gain comes from PW_GAIN and feeds byte 72.
                pwState.pwGain = pwFocus.getCurrent();
                if (pwFocus.isEnabled()) {
                    pwFocus.disable();
                }
            }
            frame[71] = (byte) pwState.pwGain;
            if (pwGain != null) {
                pwState.gain = pwGain.getGain();
                if (pwGain.isEnabled()) {
                    pwGain.disable();
                }
            }
            frame[72] = (byte) pwState.gain;
            if (pwPrf != null) {
                pwState.prf = pwPrf.getCurrentTag();
                if (pwPrf.isEnabled()) {
                    pwPrf.disable();
                }
            }
            frame[73] = (byte) pwState.prf;

            // --- VGAIN curve ---
            SteerChannel vgain = (SteerChannel) device.getSetting(Setting.ImageFeature.VGAIN.toString());
            // With no VGAIN setting, all eight control points are 0 and the curve is all zeros. A
            // getData array shorter than 8 makes the interpolation below throw.
            int[] points = new int[8];
            if (vgain != null) {
                points = vgain.getData();
            }
            float[] curve = new float[128];
            int seg = 0;
            int out = 0;
            // Seven segments of 18 steps fill entries 0 to 125. Each segment starts at its own
            // point and stops one step short of the next, so points 0 and 90 give 0, 5, ..., 85.
            // Values are clamped to 0..255 before they are stored.
            while (seg < 7) {
                float from = points[seg];
                float to = points[seg + 1];
                float inc = (to - from) / 18.0f;
                int t = 0;
                while (t < 18) {
                    float v = (t * inc) + from;
                    if (v > 255.0f) v = 255.0f;
                    else if (v < 0.0f) v = 0.0f;
                    curve[out] = v;
                    out++;
                    t++;
                }
                seg++;
            }
            float last = points[7];
            // Entries 126 and 127 take the last control point, which the interpolation never
            // reaches.
            while (out < 128) {
                curve[out] = last;
                out++;
            }
            float[] smoothed = new float[128];
            // Runs two passes of a three-point moving average. Each pass reads from a copy, so
            // neighbours smoothed earlier in the same pass do not feed into it. Entries 0 and 127
            // are never changed.
            for (int pass = 0; pass < 2; pass++) {
                for (int j = 0; j < 128; j++) smoothed[j] = curve[j];
                for (int idx = 1; idx < 127; idx++) {
                    curve[idx] = (smoothed[idx - 1] + smoothed[idx] + smoothed[idx + 1]) / 3.0f;
                }
            }
            for (int q = 0; q < 128; q++) {
                // Values are truncated toward zero, not rounded; since averages of 0..255 stay in
                // that range, & 255 just keeps the low byte.
                this.curveBytes[q] = (byte) ((int) curve[q] & 255);
            }
            for (int q = 0; q < 128; q++) {
                frame[q + 128] = this.curveBytes[q];
            }
            return frame;
        }
        return null;
    }
}
