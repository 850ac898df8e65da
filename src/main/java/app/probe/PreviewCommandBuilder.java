/*
 * Builds the outgoing probe command stream from the device's setting objects. buildFrame first
 * calls readMode to pick the settings map and sequence byte, then joins a handshake packet and one
 * packet per parameter group in a fixed order. Most builders return null unless their setting is
 * enabled; otherwise they copy values into a state object and disable the setting, so each change
 * is sent once. Live and mode changes are instead repeated over several calls through hold
 * counters. Each packet is an int array with marker bytes 0-2, a big-endian length at 4-5, a
 * checksum slot at 6 and a command code at 7, finished by appendChecksum.
 */
package app.probe;

import java.util.Map;
import java.util.Objects;

// ── Probe protocol command builder.
// Each protocol parameter is an independent stage in a serial pipeline;
// a pending flag gates whether fetchBytes actually needs to emit anything.
public class PreviewCommandBuilder extends BytesHelper {

    /**
     * Set by notifyChange; together with flipped it mirrors column positions in colorPacket and
     * pwPacket.
     */
    int imageHeight;
    /**
     * Active map chosen by readMode. Every packet builder reads from it, so readMode must run
     * before them.
     */
    Map settings;
    /**
     * Keeps the last gain, zoom, mode and live values and the live and mode hold counters between
     * calls.
     */
    ProbePacketBuilder.BuildInState commandState;
    ProbePacketBuilder.ColorModeState dynamicState;
    boolean flipped;
    /**
     * settingsA and settingsB keep the last map fetched for tag 0 and tag 1.
     */
    Map settingsA;
    Map settingsB;
    ProbePacketBuilder.VgainCurveState spareState;
    ProbePacketBuilder.ColorPowerState colorState;
    ProbePacketBuilder.PowerWaveState pwState;

    public PreviewCommandBuilder() {
        commandState = new ProbePacketBuilder.BuildInState();
        dynamicState = new ProbePacketBuilder.ColorModeState();
        spareState = new ProbePacketBuilder.VgainCurveState();
        colorState = new ProbePacketBuilder.ColorPowerState();
        pwState = new ProbePacketBuilder.PowerWaveState();
    }

    @Override
    public byte[] fetchBytes(UltrasoundDevice device, String type) {
        return buildFrame(device, Objects.equals(type, MessageCodec.MessageType.HEART_BEAT.toString()));
    }

    @Override
    void notifyChange(boolean flip, int height) {
        flipped = flip;
        imageHeight = height;
    }

    // Writes the two's-complement checksum of the first len entries at sumIndex.
    byte[] appendChecksum(int[] frame, int len, int sumIndex) {
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum += frame[i];
        }
        // Every caller leaves the checksum slot at 0, so afterwards the entries sum to 0 mod 256.
        // For the handshake, 90 - 91 - 1 + 8 - 1 = 5, and -5 & 255 = 251. Negative entries from
        // byte casts give the same result as their unsigned forms.
        frame[sumIndex] = (-sum) & 255;
        return FrameCodec.encode(frame);
    }

    // Selects the active settings map; the returned value is the packet sequence byte.
    byte readMode(UltrasoundDevice device) {
        // Tag 0 selects beam settings 0 with sequence 0, and tag 1 selects beam settings 1 with
        // sequence 1. Any other tag leaves settings null.
        int tag = ((ScanState) device).getDefaultTag();
        Map beamSettings;
        if (tag == 0) {
            beamSettings = device.getBeamSettings(0);
            settingsA = beamSettings;
        } else {
            if (tag == 1) {
                settings = settingsB = device.getBeamSettings(1);
                return 1;
            }
            beamSettings = null;
        }
        settings = beamSettings;
        return 0;
    }

    byte[] colorPacket(byte sendSn) {
        RangeSetting gain = (RangeSetting) settings.get(Setting.ColorParam.COLOR_POWER_GAIN.toString());
        PowerFocusSetting focus = (PowerFocusSetting) settings.get(Setting.ColorParam.COLOR_POWER_FOCUS.toString());
        PowerRangeSetting prf = (PowerRangeSetting) settings.get(Setting.ColorParam.COLOR_POWER_PRF.toString());
        RangedIntSetting wallFilter = (RangedIntSetting) settings.get(Setting.ColorParam.COLOR_POWER_WF.toString());
        WindowStage quadrangle = (WindowStage) settings.get(Setting.ColorParam.COLOR_POWER_QUADRANGLE.toString());
        // Returns null when no colour setting is enabled. Otherwise values are read from all five
        // settings, enabled or not, and only the enabled ones are disabled.
        if (!gain.isEnabled() && !focus.isEnabled() && !prf.isEnabled() && !wallFilter.isEnabled() && !quadrangle.isEnabled()) {
            return null;
        }
        int gainPower = gain.getActiveValue();
        colorState.gainPower = gainPower;
        if (gain.isEnabled()) {
            gain.disable();
        }
        int focusPower = focus.getActiveGain();
        colorState.focusPower = focusPower;
        if (focus.isEnabled()) {
            focus.disable();
        }
        int prfPower = prf.getValue7();
        colorState.prfPower = prfPower;
        if (prf.isEnabled()) {
            prf.disable();
        }
        int wfPower = wallFilter.getCurrentValue();
        colorState.wfPower = wfPower;
        if (wallFilter.isEnabled()) {
            wallFilter.disable();
        }
        int hStart = quadrangle.getLeft();
        colorState.hStart = hStart;
        int hEnd = quadrangle.getRight();
        colorState.hEnd = hEnd;
        int rowStart = quadrangle.getTop();
        colorState.rowStart = rowStart;
        // Row bounds are inclusive: top 20 and bottom 59 give 40 rows.
        int rowCount = (quadrangle.getBottom() - quadrangle.getTop()) + 1;
        colorState.rowCount = rowCount;
        int sampleCount = quadrangle.getIndex();
        colorState.sampleCount = sampleCount;
        if (quadrangle.isEnabled()) {
            quadrangle.disable();
        }
        ModeSelectStage modeSelectStage = (ModeSelectStage) settings.get(Setting.SettingKey.MODE.toString());
        String s = modeSelectStage.getMode();
        // Any mode other than BC or BP keeps the previous modeIndex.
        if (Objects.equals(s, Setting.ScanMode.MODE_BC.toString())) {
            colorState.modeIndex = 0;
        } else if (Objects.equals(s, Setting.ScanMode.MODE_BP.toString())) {
            colorState.modeIndex = 1;
        }
        // Command 48 sends single bytes for focus, gain, mode, PRF, sample count and wall filter
        // at 9 to 14, followed by 16-bit fields from index 16.
        int[] k = new int[]{90, 165, 255, 0, 0, 24, 0, 48, sendSn, (byte) colorState.focusPower, (byte) colorState.gainPower, (byte) colorState.modeIndex, (byte) colorState.prfPower, (byte) colorState.sampleCount, (byte) colorState.wfPower, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // When flipped, both ends are mirrored and swapped so the start stays below the end. With
        // imageHeight 128, hStart 10 and hEnd 50, the packet sends 77 then 117.
        if (flipped) {
            k[16] = (byte) ((((imageHeight - 1) - colorState.hEnd) & 65280) >> 8);
            k[17] = (byte) (((imageHeight - 1) - colorState.hEnd) & 255);
            k[18] = (byte) ((((imageHeight - 1) - colorState.hStart) & 65280) >> 8);
            k[19] = (byte) (((imageHeight - 1) - colorState.hStart) & 255);
        } else {
            k[16] = (byte) ((colorState.hStart & 65280) >> 8);
            k[17] = (byte) (colorState.hStart & 255);
            k[18] = (byte) ((colorState.hEnd & 65280) >> 8);
            k[19] = (byte) (colorState.hEnd & 255);
        }
        k[20] = (byte) ((colorState.rowStart & 65280) >> 8);
        k[21] = (byte) (colorState.rowStart & 255);
        k[22] = (byte) ((colorState.rowCount & 65280) >> 8);
        k[23] = (byte) (colorState.rowCount & 255);
        return appendChecksum(k, 24, 6);
    }

    byte[] pwPacket(byte sn) {
        ChannelSetting volume = (ChannelSetting) settings.get(Setting.PwParam.PW_VOLUME.toString());
        ValueList steer = (ValueList) settings.get(Setting.PwParam.PW_STEER.toString());
        GainConfig gain = (GainConfig) settings.get(Setting.PwParam.PW_GAIN.toString());
        PwDopplerParam prf = (PwDopplerParam) settings.get(Setting.PwParam.PW_PRF.toString());
        DynamicRangeSetting dynamicRange = (DynamicRangeSetting) settings.get(Setting.PwParam.PW_DYNAMIC_RANGE.toString());
        PwFocusSignal focus = (PwFocusSignal) settings.get(Setting.PwParam.PW_FOCUS.toString());
        if (!volume.isEnabled() && !steer.isEnabled() && !gain.isEnabled() && !prf.isEnabled() && !dynamicRange.isEnabled() && !focus.isEnabled()) {
            return null;
        }
        // The start line is mirrored when flipped, so imageHeight 128 and 30 give 97. The result
        // is kept whole until it is split into two bytes.
        if (flipped) {
            pwState.startLine = (imageHeight - 1) - volume.getAltValue();
        } else {
            pwState.startLine = volume.getAltValue();
        }
        pwState.sampleCount = volume.getLevel(volume.getRawIndex());
        int target = volume.getTarget();
        pwState.volume = target;
        if (volume.isEnabled()) {
            volume.disable();
        }
        pwState.steer = (byte) steer.getValue2();
        if (steer.isEnabled()) {
            steer.disable();
        }
        pwState.dynamicRange = (byte) dynamicRange.getValue8();
        if (dynamicRange.isEnabled()) {
            dynamicRange.disable();
        }
        pwState.gain = (byte) gain.getGain();
        if (gain.isEnabled()) {
            gain.disable();
        }
        pwState.prf = (byte) prf.getCurrentTag();
        if (prf.isEnabled()) {
            prf.disable();
        }
        pwState.pwGain = (byte) focus.getCurrent();
        if (focus.isEnabled()) {
            focus.disable();
        }
        // Command 64 puts single-byte fields at 9 to 13, then the start line, volume and sample
        // count as big-endian pairs at 14 to 19.
        int[] k = new int[]{90, 165, 255, 0, 0, 24, 0, 64, sn, (byte) pwState.dynamicRange, (byte) pwState.pwGain, (byte) pwState.gain, (byte) pwState.prf, (byte) pwState.steer,
                (byte) ((pwState.startLine & 65280) >> 8), (byte) (pwState.startLine & 255),
                (byte) ((pwState.volume & 65280) >> 8), (byte) (pwState.volume & 255),
                (byte) ((pwState.sampleCount & 65280) >> 8), (byte) (pwState.sampleCount & 255),
                0, 0, 0, 0};
        return appendChecksum(k, 24, 6);
    }

    byte[] buildFrame(UltrasoundDevice device, boolean heartBeat) {
        byte sn = readMode(device);
        // Order on the wire is handshake, live, image units, gain, zoom, mode, image parameters,
        // vgain, colour, PW, Wi-Fi channel and probe serial. Only the handshake is built on every
        // call.
        return concatBytes(concatBytes(concatBytes(concatBytes(concatBytes(concatBytes(concatBytes(concatBytes(concatBytes(concatBytes(concatBytes(handshakePacket(), livePacket()), imageUnitPacket()), gainPacket(sn)), zoomPacket(sn)), modePacket(sn)), imageParamsPacket(sn)), vgainPacket(sn)), colorPacket(sn)), pwPacket(sn)), wifiChannelPacket(device)), probeSnPacket(device));
    }

    byte[] imageParamsPacket(byte sn) {
        BoundedSetting dynamicRange = (BoundedSetting) settings.get(Setting.ImageFeature.DYNAMIC_RANGE.toString());
        CompressorStage harmonic = (CompressorStage) settings.get(Setting.ImageFeature.HARMONIC.toString());
        HarmonicStage focus = (HarmonicStage) settings.get(Setting.ImageFeature.FOCUS.toString());
        CompoundScanItem compound = (CompoundScanItem) settings.get(Setting.ImageFeature.COMPOUND.toString());
        if (!dynamicRange.isEnabled() && !harmonic.isEnabled() && !focus.isEnabled() && !compound.isEnabled()) {
            return null;
        }
        int rangeValue = dynamicRange.getPrimaryValue();
        dynamicState.dynamicRange = rangeValue;
        if (dynamicRange.isEnabled()) {
            dynamicRange.disable();
        }
        boolean harmonicOn = harmonic.isActive();
        dynamicState.harmonic = harmonicOn;
        if (harmonic.isEnabled()) {
            harmonic.disable();
        }
        int currentFocus = focus.getIndex();
        dynamicState.focus = currentFocus;
        if (focus.isEnabled()) {
            focus.disable();
        }
        boolean compoundOn = compound.isEffective();
        dynamicState.compound = compoundOn;
        if (compound.isEnabled()) {
            compound.disable();
        }
        // Command 40 sends compound and harmonic as 0 or 1, with dynamic range and focus index as
        // single bytes.
        int[] k = new int[]{90, 165, 255, 0, 0, 16, 0, 40, sn, (byte) (dynamicState.compound ? 1 : 0), (byte) dynamicState.dynamicRange, (byte) dynamicState.focus, (byte) (dynamicState.harmonic ? 1 : 0), 0, 0, 0};
        return appendChecksum(k, 16, 6);
    }

    byte[] gainPacket(byte sn) {
        RangeControl gainControl = (RangeControl) settings.get(Setting.SettingKey.GAIN.toString());
        if (!gainControl.isEnabled()) {
            return null;
        }
        int gain = gainControl.getCurrent();
        commandState.gain = gain;
        gainControl.disable();
        // Command 33 carries only the low 8 bits of the gain.
        int[] k = new int[]{90, 165, 255, 0, 0, 10, 0, 33, sn, (byte) commandState.gain};
        return appendChecksum(k, 10, 6);
    }

    byte[] handshakePacket() {
        // Heads every stream with command byte -1 and no sequence or payload. Here -91 and -1
        // stand for 165 and 255, which are equal mod 256, so the checksum matches the unsigned
        // form.
        int[] k = new int[]{90, -91, -1, 0, 0, 8, 0, -1};
        return appendChecksum(k, 8, 6);
    }

    byte[] imageUnitPacket() {
        ImageUnitChecker checker = (ImageUnitChecker) settings.get(Setting.SettingKey.IMAGEUNITCHECKER.toString());
        if (!checker.isEnabled()) {
            return null;
        }
        checker.disable();
        byte[] bytes = null;
        // Builds one 10-byte command-17 packet per unit, with the unit id at 8 and its on flag at
        // 9. An empty unit list returns null.
        for (int i = 0; i < checker.getUnits().size(); i++) {
            int x = ((Integer) checker.getUnits().get(i)).intValue();
            int[] k = new int[]{90, 165, 255, 0, 0, 10, 0, 17, (byte) x, (byte) (checker.isUnitEnabled(x) ? 1 : 0)};
            byte[] packet = appendChecksum(k, 10, 6);
            if (packet != null) {
                bytes = bytes == null ? packet : concatBytes(bytes, packet);
            }
        }
        return bytes;
    }

    byte[] livePacket() {
        LiveSwitch liveSwitch = (LiveSwitch) settings.get(Setting.SettingKey.LIVE.toString());
        // The live state is read on every call, even when the switch is not enabled, so pending
        // repeats carry the current state.
        boolean live = liveSwitch.getDefaultState();
        commandState.live = live;
        if (liveSwitch.isEnabled()) {
            liveSwitch.disable();
            // Enabling sets 8, which the next step lowers to 7, so the packet is sent on this call
            // and the six after it. Byte 8 holds the live flag, not a sequence.
            commandState.liveHoldCount = 8;
        }
        if (commandState.liveHoldCount > 0) {
            commandState.liveHoldCount--;
        }
        if (commandState.liveHoldCount > 0) {
            int[] k = new int[]{90, 165, 255, 0, 0, 10, 0, 16, (byte) (commandState.live ? 1 : 0), 0};
            return appendChecksum(k, 10, 6);
        }
        return null;
    }

    byte[] modePacket(byte sn) {
        ModeSelectStage modeStage = (ModeSelectStage) settings.get(Setting.SettingKey.MODE.toString());
        if (modeStage.isEnabled()) {
            modeStage.disable();
            // Uses the same hold scheme as livePacket: seven sends per enable.
            commandState.modeHoldCount = 8;
        }
        if (commandState.modeHoldCount > 0) {
            commandState.modeHoldCount--;
        }
        if (commandState.modeHoldCount > 0) {
            String selected = modeStage.getMode();
            // B, BC, BP and BD map to 0 through 3. Any other mode resends the previous value.
            if (Objects.equals(selected, Setting.ScanMode.MODE_B.toString())) {
                commandState.mode = 0;
            } else if (Objects.equals(selected, Setting.ScanMode.MODE_BC.toString())) {
                commandState.mode = 1;
            } else if (Objects.equals(selected, Setting.ScanMode.MODE_BP.toString())) {
                commandState.mode = 2;
            } else if (Objects.equals(selected, Setting.ScanMode.MODE_BD.toString())) {
                commandState.mode = 3;
            }
            int[] k = new int[]{90, 165, 255, 0, 0, 10, 0, 18, sn, (byte) commandState.mode};
            return appendChecksum(k, 10, 6);
        }
        return null;
    }

    byte[] probeSnPacket(UltrasoundDevice device) {
        LabeledSetting probeSnSetting = (LabeledSetting) settings.get(Setting.ProbeKey.PROBE_SN.toString());
        if (!probeSnSetting.isEnabled()) {
            return null;
        }
        // Byte 8 comes from the setting's level2 field, not from the sequence chosen by readMode.
        byte sn = probeSnSetting.level2;
        String serial = probeSnSetting.getLabel();
        // The setting is disabled before the serial check, so an empty serial uses up the change
        // without producing a packet.
        probeSnSetting.disable();
        if (serial == null || serial.isEmpty()) {
            return null;
        }
        int[] k = new int[42];
        k[0] = 90;
        k[1] = 165;
        k[2] = 255;
        k[3] = 0;
        k[4] = 0;
        k[5] = 42;
        k[6] = 0;
        k[7] = 97;
        k[8] = sn;
        k[9] = 0;
        char[] chars = serial.trim().toUpperCase().toCharArray();
        // Slots 10 to 41 hold up to 32 characters, keeping only the low byte of each. Unused slots
        // stay 0.
        for (int i = 0; i < chars.length; i++) {
            k[i + 10] = (byte) (chars[i] & 255);
        }
        return appendChecksum(k, 42, 6);
    }

    byte[] vgainPacket(byte sn) {
        SteerChannel vgain = (SteerChannel) settings.get(Setting.ImageFeature.VGAIN.toString());
        if (!vgain.isEnabled()) {
            return null;
        }
        vgain.disable();
        int[] data = vgain.getData();
        // Command 41 carries the first eight vgain values as given at 9 to 16, so data needs at
        // least eight entries.
        int[] k = new int[]{90, 165, 255, 0, 0, 24, 0, 41, sn, data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7], 0, 0, 0, 0, 0, 0, 0};
        return appendChecksum(k, 24, 6);
    }

    byte[] wifiChannelPacket(UltrasoundDevice device) {
        ChannelSet channelSetting = (ChannelSet) settings.get(Setting.ProbeKey.WIFI_CHANNEL.toString());
        if (!channelSetting.isEnabled()) {
            return null;
        }
        int value = channelSetting.getValue3();
        channelSetting.disable();
        // Command 96 puts the channel at byte 8 in place of a sequence byte.
        int[] k = new int[]{90, 165, 255, 0, 0, 10, 0, 96, (byte) value, 0};
        return appendChecksum(k, 10, 6);
    }

    byte[] zoomPacket(byte sn) {
        ZoomCurve zoom = (ZoomCurve) settings.get(Setting.SettingKey.ZOOM.toString());
        if (!zoom.isEnabled()) {
            return null;
        }
        int defaultIndex = zoom.getDefaultIndex();
        commandState.zoom = defaultIndex;
        zoom.disable();
        // Command 34 sends the default zoom index as one byte.
        int[] k = new int[]{90, 165, 255, 0, 0, 10, 0, 34, sn, (byte) commandState.zoom};
        return appendChecksum(k, 10, 6);
    }
}
