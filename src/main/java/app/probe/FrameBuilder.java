/*
 * Builds a 512-byte settings frame for one image unit (channel) of the probe on each fetchBytes
 * call. fetchBytes chooses the channel from the session's image unit checker, advances that
 * channel's frame number and hands both to buildFrame, then stamps the channel into byte 24.
 * buildFrame reads that channel's indexed settings through the SessionContext and copies them into
 * inherited state objects (modeState, featureState, colorPowerState, pwState). It packs them at
 * fixed offsets in blocks that start at bytes 0, 8, 32 and 64, with a 128-byte gain curve at bytes
 * 128 to 255. Many settings are disabled once read, so a pending change is taken up by a single
 * frame.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

public class FrameBuilder extends FrameEncoder {

    /**
     * Static, so every FrameBuilder shares one count; it rises once per fetchBytes call, including
     * calls whose frame ends up null, and drives the alternation between units.
     */
    static int frameCount = 0;
    int channel = 0;
    /**
     * Per-channel frame numbers, one slot each for channels 0 and 1; a slot is incremented before
     * buildFrame, so the first frame of a channel gets number 1.
     */
    int[] frameSeq = new int[2];
    List buffers = new ArrayList();
    int sequence = 0;

    /**
     * Resolves the target channel, then builds the frame; returns null when buildFrame does,
     * otherwise the frame with its channel in byte 24.
     */
    @Override
    byte[] fetchBytes(UltrasoundDevice ultrasoundDevice, String str) {
        if (buffers.size() < 2) {
            for (int i = 0; i < 2; i++) {
                buffers.add(new byte[0]);
            }
        }
        ImageUnitChecker imageUnitChecker = (ImageUnitChecker) ((SessionContext) ultrasoundDevice).getSetting(Setting.SettingKey.IMAGEUNITCHECKER.toString());
        if (imageUnitChecker != null) {
            List selectedUnits = imageUnitChecker.getSelectedUnits();
            int size = selectedUnits.size();
            // With exactly one unit selected the channel is that unit's value; with every unit
            // selected it cycles by frameCount, so two units give 0, 1, 0, 1 over successive
            // calls; any other selection count, or no checker, leaves channel as it was on the
            // previous call.
            if (size == 1) {
                channel = ((Integer) selectedUnits.get(0)).intValue();
            } else if (size == imageUnitChecker.getUnits().size()) {
                // alternate between all units frame by frame
                channel = (byte) (frameCount % size);
            }
        }
        frameCount++;
        frameSeq[channel] = frameSeq[channel] + 1;
        byte[] frame = buildFrame(ultrasoundDevice, frameSeq[channel]);
        if (frame == null) {
            return null;
        }
        // Written after buildFrame, so byte 24 reports the channel this frame was built for;
        // buildFrame itself leaves it zero.
        frame[24] = (byte) channel;
        return frame;
    }

    /**
     * Reads this.channel once so every lookup in a frame uses the same channel; returns null only
     * when the zoom setting is missing, and leaves unset bytes at zero because a new Java array is
     * zero-filled.
     */
    @Override
    byte[] buildFrame(UltrasoundDevice ultrasoundDevice, int frameNumber) {
        int currentChannel = this.channel;
        SessionContext sessionContext = (SessionContext) ultrasoundDevice;
        String scanModename = ((ModeSelectStage) sessionContext.getIndexedSetting(Setting.SettingKey.MODE.toString(), currentChannel)).getMode();
        byte[] frame = new byte[512];
        // each block of the frame starts with the sync bytes 0x55 0xAA
        frame[0] = 85;
        frame[1] = -86;
        // The live byte takes the switch's default state; a pending live change is consumed by
        // disabling the switch and starting liveCount at 8.
        LiveSwitch liveSwitch = (LiveSwitch) sessionContext.getIndexedSetting(Setting.SettingKey.LIVE.toString(), currentChannel);
        modeState.live = liveSwitch.getDefaultState();
        if (liveSwitch.isEnabled()) {
            liveSwitch.disable();
            modeState.liveCount = 8;
        }
        if (modeState.live) {
            frame[2] = 1;
        } else {
            frame[2] = 0;
        }
        // Without a zoom setting the whole frame is abandoned; with one, zoomCount is reset to 8
        // on every frame, whether or not the setting was pending.
        ZoomCurve zoomCurve = (ZoomCurve) sessionContext.getIndexedSetting(Setting.SettingKey.ZOOM.toString(), currentChannel);
        if (zoomCurve != null) {
            modeState.zoom = zoomCurve.getDefaultIndex();
            if (zoomCurve.isEnabled()) {
                zoomCurve.disable();
            }
            modeState.zoomCount = 8;
        } else {
            return null;
        }
        frame[3] = (byte) (modeState.zoom & 255);
        // If the gain setting is missing, the previous frame's modeState.gain is reused for byte
        // 4.
        RangeControl rangeControl = (RangeControl) sessionContext.getIndexedSetting(Setting.SettingKey.GAIN.toString(), currentChannel);
        if (rangeControl != null) {
            modeState.gain = rangeControl.getCurrent();
            if (rangeControl.isEnabled()) {
                rangeControl.disable();
                modeState.gainCount = 8;
            }
        }
        // gain 30..105 is scaled to 0..127
        frame[4] = (byte) (Math.max(Math.min((int) ((Math.max(Math.min(modeState.gain, 105), 30) - 30) / 75.0f * 127.0f + 0.5f), 127), 0) & 255);
        // Byte 5 is 3 only when the first transducer entry is selected and the chain processor is
        // selected; otherwise it stays 0.
        ChainProcessor chainProcessor = (ChainProcessor) sessionContext.getIndexedSetting(Setting.SettingKey.BUILD_IN_PA.toString(), currentChannel);
        BeamformerFrontEnd beamformerFrontEnd = (BeamformerFrontEnd) sessionContext.getIndexedSetting(Setting.SettingKey.TRANSDUCER.toString(), currentChannel);
        if (chainProcessor != null && beamformerFrontEnd != null) {
            if (beamformerFrontEnd.getSelectedIndex() == 0 && chainProcessor.isSelected()) {
                frame[5] = 3;
            }
        }
        frame[6] = 0;
        frame[7] = 0;
        frame[8] = 85;
        frame[9] = -86;
        frame[10] = 0;
        frame[11] = 0;
        // Each feature byte is written only when its setting exists; the featureState field keeps
        // its last value either way, and the compound flag then steers the phase bytes below.
        BoundedSetting boundedSetting = (BoundedSetting) sessionContext.getIndexedSetting(Setting.ImageFeature.DYNAMIC_RANGE.toString(), currentChannel);
        if (boundedSetting != null) {
            featureState.dynamicRange = boundedSetting.getPrimaryValue();
            frame[12] = (byte) (featureState.dynamicRange & 255);
        }
        frame[13] = 0;
        CompoundScanItem compoundScanItem = (CompoundScanItem) sessionContext.getIndexedSetting(Setting.ImageFeature.COMPOUND.toString(), currentChannel);
        if (compoundScanItem != null) {
            featureState.compound = compoundScanItem.isStoredFlag();
            frame[14] = (byte) (featureState.compound ? 1 : 0);
        }
        frame[15] = 0;
        CompressorStage compressorStage = (CompressorStage) sessionContext.getIndexedSetting(Setting.ImageFeature.HARMONIC.toString(), currentChannel);
        if (compressorStage != null) {
            featureState.harmonic = compressorStage.isActive();
            frame[16] = (byte) (featureState.harmonic ? 1 : 0);
        }
        HarmonicStage harmonicStage = (HarmonicStage) sessionContext.getIndexedSetting(Setting.ImageFeature.FOCUS.toString(), currentChannel);
        if (harmonicStage != null) {
            featureState.focus = harmonicStage.getIndex();
            frame[17] = (byte) featureState.focus;
            frame[18] = (byte) (focusCount(harmonicStage) - 1);
        }
        // Phase cycles with the channel's own frame number, so frames 1, 2, 3 use phase indices 1,
        // 2, 0; the previous frame's phase is saved in the static lastPhase before dynamicPhase is
        // replaced.
        if (featureState.compound) {
            FrameEncoder.lastPhase = dynamicPhase;
            int phaseIndex = frameNumber % 3;
            frame[19] = phaseAt(phaseIndex);
            dynamicPhase = phaseAt(phaseIndex);
            ImageUnitChecker unitChecker = (ImageUnitChecker) sessionContext.getSetting(Setting.SettingKey.IMAGEUNITCHECKER.toString());
            int outputChannels = unitChecker != null ? unitChecker.getSelectedUnits().size() : 0;
            // With more than one selected unit byte 20 repeats the new phase; with one or none it
            // carries the previous frame's phase, and byte 21 flags compound as on in both cases.
            if (outputChannels > 1) {
                frame[20] = (byte) dynamicPhase;
                frame[21] = 1;
            } else {
                frame[20] = (byte) FrameEncoder.lastPhase;
                frame[21] = 1;
            }
        } else {
            frame[19] = 0;
            frame[20] = 0;
            FrameEncoder.lastPhase = 0;
            frame[21] = 0;
        }
        frame[22] = 0;
        frame[23] = 0;
        // B and BM map to 0, BD and CW to 2, every other mode to 1; the same value fills bytes 60
        // to 63.
        byte mmode = scanModename.equals(Setting.ScanMode.MODE_B.toString()) | scanModename.equals(Setting.ScanMode.MODE_BM.toString()) ? (byte) 0 : (scanModename.equals(Setting.ScanMode.MODE_BD.toString()) | scanModename.equals(Setting.ScanMode.MODE_CW.toString())) ? (byte) 2 : (byte) 1;
        frame[60] = mmode;
        frame[61] = mmode;
        frame[62] = mmode;
        frame[63] = mmode;
        frame[32] = 85;
        frame[33] = -86;
        // Unlike most lookups here, the colour box, noise base and wall filter settings are used
        // without a null check, so they must exist for the channel.
        WindowStage windowStage = (WindowStage) sessionContext.getIndexedSetting(Setting.ColorParam.COLOR_POWER_QUADRANGLE.toString(), currentChannel);
        colorPowerState.hStart = windowStage.getLeft();
        colorPowerState.hEnd = windowStage.getRight();
        colorPowerState.rowStart = windowStage.getTop();
        colorPowerState.rowCount = (windowStage.getBottom() - windowStage.getTop()) + 1;
        colorPowerState.sampleCount = windowStage.getIndex();
        // Top is moved up 4 rows, floored at 0, then halved: rowStart 10 gives 3, rowStart 3 gives
        // 0. Height adds 32 rows, caps at 255 and halves: rowCount 100 gives 66, rowCount 300
        // gives 127.
        int boxTop = (colorPowerState.rowStart - 4 > 0 ? colorPowerState.rowStart - 4 : 0) / 2;
        int boxHeight = Math.min(colorPowerState.rowCount + 32, 255) / 2;
        frame[34] = (byte) boxTop;
        frame[35] = (byte) boxHeight;
        PowerFocusSetting powerFocusSetting = (PowerFocusSetting) sessionContext.getIndexedSetting(Setting.ColorParam.COLOR_POWER_FOCUS.toString(), currentChannel);
        if (powerFocusSetting != null) {
            colorPowerState.focusPower = powerFocusSetting.getActiveGain();
            frame[36] = (byte) powerFocusSetting.getActiveGain();
        }
        frame[37] = (byte) colorPowerState.sampleCount;
        // Modes other than BC and BP keep the modeIndex from an earlier frame.
        if (scanModename.equals(Setting.ScanMode.MODE_BC.toString())) {
            colorPowerState.modeIndex = 0;
        } else if (scanModename.equals(Setting.ScanMode.MODE_BP.toString())) {
            colorPowerState.modeIndex = 1;
        }
        frame[38] = (byte) colorPowerState.modeIndex;
        // Bytes 39, 42 and 43 come from colorPowerState, so a missing gain or PRF setting repeats
        // its last value.
        RangeSetting rangeSetting = (RangeSetting) sessionContext.getIndexedSetting(Setting.ColorParam.COLOR_POWER_GAIN.toString(), currentChannel);
        if (rangeSetting != null) {
            colorPowerState.gainPower = rangeSetting.getActiveValue();
            if (rangeSetting.isEnabled()) {
                rangeSetting.disable();
            }
        }
        frame[39] = (byte) colorPowerState.gainPower;
        int noiseBase = ((NoiseStage) sessionContext.getIndexedSetting(Setting.SettingKey.BASE.toString(), currentChannel)).getWidth();
        // Start and end swap so byte 40 still holds the lower line. The final byte cast keeps only
        // the low 8 bits, so the result equals noiseBase - 1 - hEnd modulo 256: with noiseBase 128
        // and hEnd 20, (byte) 128 is -128, -128 - 1 - 20 is -149, which casts to 107.
        if (inverted) {
            // mirrored image: lines are counted from the other side
            frame[40] = (byte) ((((byte) (noiseBase & 255)) - 1) - (colorPowerState.hEnd & 255));
            frame[41] = (byte) ((((byte) (noiseBase & 255)) - 1) - (colorPowerState.hStart & 255));
        } else {
            frame[40] = (byte) colorPowerState.hStart;
            frame[41] = (byte) colorPowerState.hEnd;
        }
        PowerRangeSetting powerRangeSetting = (PowerRangeSetting) sessionContext.getIndexedSetting(Setting.ColorParam.COLOR_POWER_PRF.toString(), currentChannel);
        if (powerRangeSetting != null) {
            colorPowerState.prfPower = powerRangeSetting.getValue7();
            if (powerRangeSetting.isEnabled()) {
                powerRangeSetting.disable();
            }
        }
        frame[42] = (byte) colorPowerState.prfPower;
        RangedIntSetting rangedIntSetting = (RangedIntSetting) sessionContext.getIndexedSetting(Setting.ColorParam.COLOR_POWER_WF.toString(), currentChannel);
        colorPowerState.wfPower = rangedIntSetting.getCurrentValue();
        if (rangedIntSetting.isEnabled()) {
            rangedIntSetting.disable();
        }
        frame[43] = (byte) colorPowerState.wfPower;
        frame[64] = 85;
        frame[65] = -86;
        // Each pulsed-wave block below writes its byte from pwState, so a missing setting repeats
        // the value from an earlier frame.
        ChannelSetting channelSetting = (ChannelSetting) sessionContext.getIndexedSetting(Setting.PwParam.PW_VOLUME.toString(), currentChannel);
        PwFocusSignal pwFocusStage = (PwFocusSignal) sessionContext.getIndexedSetting(Setting.PwParam.PW_FOCUS.toString(), currentChannel);
        ValueList valueList = (ValueList) sessionContext.getIndexedSetting(Setting.PwParam.PW_STEER.toString(), currentChannel);
        GainConfig gainConfig = (GainConfig) sessionContext.getIndexedSetting(Setting.PwParam.PW_GAIN.toString(), currentChannel);
        PwDopplerParam pwDopplerParam = (PwDopplerParam) sessionContext.getIndexedSetting(Setting.PwParam.PW_PRF.toString(), currentChannel);
        DynamicRangeSetting dynamicRangeSetting = (DynamicRangeSetting) sessionContext.getIndexedSetting(Setting.PwParam.PW_DYNAMIC_RANGE.toString(), currentChannel);
        // When mirrored, the start line counts from the far side: with scanLength 128 and altValue
        // 20 it is 107.
        if (channelSetting != null) {
            if (inverted) {
                pwState.startLine = (scanLength - 1) - channelSetting.getAltValue();
            } else {
                pwState.startLine = channelSetting.getAltValue();
            }
            pwState.sampleCount = channelSetting.getLevel(channelSetting.getRawIndex());
            pwState.volume = channelSetting.getTarget();
            if (channelSetting.isEnabled()) {
                channelSetting.disable();
            }
            if (inverted) {
                pwState.startLine = (scanLength - 1) - channelSetting.getAltValue();
                frame[66] = (byte) pwState.startLine;
            } else {
                frame[66] = (byte) channelSetting.getAltValue();
            }
            if (channelSetting.isEnabled()) {
                channelSetting.disable();
            }
        }
        if (valueList != null) {
            pwState.steer = valueList.getValue2();
            if (valueList.isEnabled()) {
                valueList.disable();
            }
        }
        frame[67] = (byte) pwState.steer;
        // Byte 68 halves the volume, so 10 becomes 5; byte 69 holds the sample count looked up
        // from the level table at the raw index.
        frame[68] = (byte) (pwState.volume / 2);
        frame[69] = (byte) pwState.sampleCount;
        if (dynamicRangeSetting != null) {
            pwState.dynamicRange = dynamicRangeSetting.getValue8();
            if (dynamicRangeSetting.isEnabled()) {
                dynamicRangeSetting.disable();
            }
        }
        frame[70] = (byte) pwState.dynamicRange;
        if (pwFocusStage != null) {
            pwState.pwGain = pwFocusStage.getCurrent();
            if (pwFocusStage.isEnabled()) {
                pwFocusStage.disable();
            }
        }
        frame[71] = (byte) pwState.pwGain;
        if (gainConfig != null) {
            pwState.gain = gainConfig.getGain();
            if (gainConfig.isEnabled()) {
                gainConfig.disable();
            }
        }
        frame[72] = (byte) pwState.gain;
        if (pwDopplerParam != null) {
            pwState.prf = pwDopplerParam.getCurrentTag();
            if (pwDopplerParam.isEnabled()) {
                pwDopplerParam.disable();
            }
        }
        frame[73] = (byte) pwState.prf;
        // A missing gain-curve setting leaves all 8 control points at zero, giving a flat zero
        // curve.
        SteerChannel steerChannel = (SteerChannel) sessionContext.getIndexedSetting(Setting.ImageFeature.VGAIN.toString(), currentChannel);
        int[] gainPoints = new int[8];
        if (steerChannel != null) {
            gainPoints = steerChannel.getData();
        }
        // expand the 8 control points into a 128-entry curve, 18 steps per segment, clamped to 0..255
        float[] curve = new float[128];
        float[] previous = new float[128];
        int point = 0;
        int index = 0;
        // Points 0 to 6 each start a segment of 18 entries that steps toward the next point
        // without reaching it, filling indices 0 to 125; points 0 and 36 give 0, 2, ..., 34. Point
        // 7 then fills indices 126 and 127.
        while (point < 7) {
            float start = gainPoints[point];
            point++;
            float step = (gainPoints[point] - start) / 18.0f;
            for (int j = 0; j < 18; j++) {
                float value = (j * step) + start;
                if (value > 255.0f) {
                    value = 255.0f;
                } else if (value < 0.0f) {
                    value = 0.0f;
                }
                curve[index] = value;
                index++;
            }
        }
        while (index < 128) {
            curve[index] = gainPoints[7];
            index++;
        }
        // two passes of a three-point moving average
        for (int pass = 0; pass < 2; pass++) {
            // Copying first makes each pass average the previous pass's values rather than ones
            // just updated; entries 0 and 127 are never averaged.
            for (int j = 0; j < 128; j++) {
                previous[j] = curve[j];
            }
            for (int j = 1; j < 127; j++) {
                curve[j] = ((previous[j - 1] + previous[j]) + previous[j + 1]) / 3.0f;
            }
        }
        // The truncated values go to the inherited curveBytes buffer first and are then copied
        // into bytes 128 to 255.
        for (int j = 0; j < 128; j++) {
            curveBytes[j] = (byte) (((int) curve[j]) & 255);
        }
        for (int j = 0; j < 128; j++) {
            frame[j + 128] = curveBytes[j];
        }
        return frame;
    }
}
