/*
 * Turns pending device setting changes into binary command packets. fetchBytes sends magnetic
 * control messages to buildMagneticPacket and heart beats to buildFramePacket, which joins the
 * image, B-mode, vgain, color/power, PW and wifi packets in that order. Each builder reads its
 * settings from the device and disables the ones it sends, so a change is consumed once. Most
 * builders return null when nothing is pending, and per-builder counters let them run only on
 * every second, fourth or fifth call. Fixed-size packets start with a two-byte header, and the
 * 16-byte ones end with a checksum that makes all bytes sum to zero modulo 256. The reversed and
 * depth values set by notifyChange mirror line indices in the color and PW packets.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.probe.Setting.ColorParam;
import app.probe.Setting.ImageFeature;
import app.probe.Setting.ProbeKey;
import app.probe.Setting.PwParam;
import app.probe.Setting.ScanMode;
import app.probe.Setting.SettingKey;

class SettingsPacketBuilder extends BytesHelper {
    /**
     * Last PW values read by buildPwPacket; they stay on this builder between calls.
     */
    static class PwParams {
        int angle;
        int steerValue;
        int volume;
        int level;
        int dynamicRange;
        int extra;
        int gain;
        int prf;
    }
    /**
     * Color/power window and control values. They persist between calls, so mode keeps its earlier
     * value when the scan mode is neither BC nor BP.
     */
    static class ColorParams {
        int first;
        int count;
        int focus;
        int depth;
        int mode;
        int gain;
        int startIndex;
        int endIndex;
        int prf;
        int wallFilter;
    }
    /**
     * B-mode values for buildBModePacket; biopsy keeps its last value when the biopsy setting is
     * absent.
     */
    static class BModeParams {
        boolean harmonic;
        int dynamicRange;
        int focus;
        boolean compound;
        int biopsy;
    }
    /**
     * Image state; liveCount, gainCount and zoomCount count down how many more image packets carry
     * a change flag after that setting changes.
     */
    static class ImageParams {
        int mode;
        boolean live;
        int liveCount;
        int gain;
        int gainCount;
        int zoom;
        int zoomCount;
    }

    ImageParams imageParams = new ImageParams();
    BModeParams bmodeParams = new BModeParams();
    ColorParams colorParams = new ColorParams();
    PwParams pwParams = new PwParams();
    /**
     * Per-builder call counters, with pwCounter below playing the same role for PW. Each builder
     * increments its own on every call and goes on only when the count is a multiple of 2 (B-mode,
     * color, PW), 5 (vgain) or 4 (wifi), so a pending setting stays enabled until its builder's
     * turn.
     */
    int bmodeTick = 0;
    int vgainTick = 0;
    int colorTick = 0;
    int wifiTick = 0;
    int pwCounter;
    /**
     * Set by notifyChange; when reversed is true, color and PW packets mirror their line indices
     * against depth - 1.
     */
    boolean reversed;
    int depth;

    @Override
    byte[] fetchBytes(UltrasoundDevice data, String messageType) {
        byte[] result = null;
        if (messageType.equals(MessageCodec.MessageType.MAGNETIC_PARAMS_CONTROL.toString())) {
            result = buildMagneticPacket(data);
        } else if (messageType.equals(MessageCodec.MessageType.HEART_BEAT.toString())) {
            result = buildFramePacket(data, true);
        }
        return result;
    }

    @Override
    void notifyChange(boolean reversed, int depth) {
        this.reversed = reversed;
        this.depth = depth;
    }

    /**
     * Builds a variable-length packet: bytes 0-1 header, 2-3 total length big-endian, 4 type, 5
     * checksum, then the content. Placeholders are added first and later overwritten by an add
     * followed by a remove at the same index, once the values are known.
     */
    byte[] buildMagneticPacket(Channel data) {
        List<Byte> result = new ArrayList<>();
        result.add((byte) 0xA5);
        result.add((byte) 0x5A);
        result.add((byte) 0); //subpack len
        result.add((byte) 0); //subpack len
        result.add((byte) 0x10); //0x11 when calibration is set
        result.add((byte) 0); //checksum
        List<Byte> content = new ArrayList<>();
        int len = 0;
        // A pending read request sends two content bytes and sets len to 8, six header bytes plus
        // two.
        ToggleSetting2 magneticRead = (ToggleSetting2) data.getSetting(SettingKey.MAGNETIC_READ.toString());
        if (magneticRead != null && magneticRead.isEnabled()) {
            magneticRead.disable();
            content.clear();
            content.add((byte) 0);
            content.add((byte) 0);
            len += 6 + content.size();
            // Inserting at 0 and then removing index 1 replaces the first placeholder, leaving the
            // content as the flag from getValue4 (1 or 0) followed by 0.
            if(magneticRead.getValue4() == false)
                content.add(0, (byte) 0);
            else
                content.add(0, (byte) 1);
            content.remove(1);
        }
        // A pending calibration clears any read content. When both are pending, both settings are
        // disabled but only the calibration content is sent.
        MagneticCalibration magneticCalibration = (MagneticCalibration) data.getSetting(SettingKey.MAGNETIC_CALIBRATION_SET.toString());
        if (magneticCalibration != null && magneticCalibration.isEnabled()) {
            magneticCalibration.disable();
            content.clear();
            if(magneticCalibration.getCalibrationData() != null) {
                for (byte b : magneticCalibration.getCalibrationData()) {
                    content.add(b);
                }
            }
            // five zero bytes ahead of the calibration data
            content.add(0, (byte) 0);
            content.add(0, (byte) 0);
            content.add(0, (byte) 0);
            content.add(0, (byte) 0);
            content.add(0, (byte) 0);
            // With null calibration data the content is just the five zeros, which gives len 11;
            // byte 4 then becomes 0x11.
            len = 6 + content.size();
            result.add(4, (byte) 0x11);
            result.remove(5);
        }
        // Nothing pending means no packet.
        if (content.size() == 0)
            return null;
        result.addAll(content);
        // len counts the whole packet; bytes 2 and 3 take its high and low bytes.
        result.add(2, (byte) ((len & 0xFF00) >> 8));
        result.remove(3);
        result.add(3, (byte) (len & 0xFF));
        result.remove(4);
        // Sums the signed bytes while the checksum is still 0, then stores the negated low byte so
        // that all bytes sum to 0 modulo 256. Example: a read with flag 1 gives A5 5A 00 08 10 00
        // 01 00, a signed sum of -91+90+8+16+1 = 24, so byte 5 becomes -24 (0xE8).
        long c = 0;
        for (Byte b : result) {
            c += b;
        }
        result.add(5, (byte) (0 - (byte) (c & 0xFF)));
        result.remove(6);
        byte[] data1 = new byte[result.size()];
        for (int i = 0; i < result.size(); i++)
            data1[i] = result.get(i);
        return data1;
    }

    /**
     * Runs only on every second call. It returns null when the gain setting is missing or when
     * none of the six settings has a pending change. The other five lookups are used without null
     * checks, so they must exist whenever the gain setting does. Every value is re-read and sent
     * each time, and each enabled setting is disabled so its change is consumed.
     */
    byte[] buildColorPowerPacket(UltrasoundDevice data) {
        byte[] result = null;
        if (++colorTick % 2 != 0)
            return null;
        RangeSetting colorPowerGain = (RangeSetting) data.getSetting(ColorParam.COLOR_POWER_GAIN.toString());
        PowerFocusSetting colorPowerFocus = (PowerFocusSetting) data.getSetting(ColorParam.COLOR_POWER_FOCUS.toString());
        PowerRangeSetting colorPowerPrf = (PowerRangeSetting) data.getSetting(ColorParam.COLOR_POWER_PRF.toString());
        RangedIntSetting wallFilter = (RangedIntSetting) data.getSetting(ColorParam.COLOR_POWER_WF.toString());
        WindowStage colorQuadrangle = (WindowStage) data.getSetting(ColorParam.COLOR_POWER_QUADRANGLE.toString());
        ModeSelectStage modeSelect = (ModeSelectStage) data.getSetting(SettingKey.MODE.toString());
        if (colorPowerGain == null)
            return null;
        if (!(colorPowerGain.isEnabled() || colorPowerFocus.isEnabled()
                || colorPowerPrf.isEnabled() || wallFilter.isEnabled()
                || colorQuadrangle.isEnabled() || modeSelect.isEnabled()))
            return null;
        colorParams.gain = colorPowerGain.getActiveValue();
        if (colorPowerGain.isEnabled())
            colorPowerGain.disable();
        colorParams.focus = colorPowerFocus.getActiveGain();
        if (colorPowerFocus.isEnabled())
            colorPowerFocus.disable();
        colorParams.prf = colorPowerPrf.getValue7();
        if (colorPowerPrf.isEnabled())
            colorPowerPrf.disable();
        colorParams.wallFilter = wallFilter.getCurrentValue();
        if (wallFilter.isEnabled())
            wallFilter.disable();
        colorParams.startIndex = colorQuadrangle.getLeft();
        colorParams.endIndex = colorQuadrangle.getRight();
        colorParams.first = colorQuadrangle.getTop();
        // count is inclusive: top 10 and bottom 49 give 40 rows. Bytes 4 and 5 later carry half of
        // first and half of count, here 5 and 20.
        colorParams.count = colorQuadrangle.getBottom() - colorQuadrangle.getTop() + 1;
        colorParams.depth = colorQuadrangle.getIndex();
        // With a callback, the window index is scaled and then quantized for the selected
        // transducer (index 0 when there is none), and the result replaces the raw index as depth.
        if(callback != null) {
            BeamformerFrontEnd frontEnd = (BeamformerFrontEnd) data.getSetting(SettingKey.TRANSDUCER.toString());
            int transducerIndex = frontEnd != null ? frontEnd.getSelectedIndex() : 0;
            float colorQuadrangleDepth = colorQuadrangle.scaleFor(colorQuadrangle.getIndex());
            int roundedColorDepth = callback.quantize(colorQuadrangleDepth, transducerIndex);
            colorParams.depth = roundedColorDepth;
        }
        if(colorQuadrangle.isEnabled())
            colorQuadrangle.disable();

        // The mode setting is read here but not disabled.
        String mode = modeSelect.getMode();
        if (mode.equals(ScanMode.MODE_BC.toString()))
            colorParams.mode = 0;
        else if (mode.equals(ScanMode.MODE_BP.toString()))
            colorParams.mode = 1;


        // 16-byte packet: two header bytes (the second is the first with its nibbles swapped), two
        // zeros, eight parameter bytes, two line bytes, a zero and the checksum in byte 15.
        byte[] p = new byte[0x10];
        p[0] = 0x58;
        p[1] = (byte) 0x85;
        p[2] = (byte) 0;
        p[3] = (byte) 0;
        p[4] = (byte) (colorParams.first / 2);
        p[5] = (byte) (colorParams.count / 2);
        p[6] = (byte) (colorParams.focus);
        p[7] = (byte) (colorParams.depth);
        p[8] = (byte) (colorParams.mode);
        p[9] = (byte) (colorParams.gain);
        p[10] = (byte) (colorParams.prf);
        p[11] = (byte) (colorParams.wallFilter);
        if(reversed) {
            int ref = depth - 1;
            int first = ref - colorParams.endIndex;
            int last = ref - colorParams.startIndex;
            p[12] = (byte) (first >= 0 ? first : 0);
            p[13] = (byte) (last <= ref? last : ref);
        } else {
            p[12] = (byte) (colorParams.startIndex);
            p[13] = (byte) (colorParams.endIndex);
        }
        p[14] = (byte) 0;
        p[15] = (byte) 0;
        // Byte 15 is zero while summing, so storing the negated sum makes all 16 bytes add to 0
        // modulo 256.
        int s = 0;
        for (int i = 0; i < 0x10; i++)
            s += p[i];
        p[15] = (byte) ((0 - s) & 0xFF);
        result = p;
        return result;
    }

    /**
     * Follows the color packet's pattern: it runs on every second call, returns null without a
     * volume setting or a pending change, and re-reads and consumes every value.
     */
    byte[] buildPwPacket(UltrasoundDevice data) {
        byte[] result = null;
        if (++pwCounter % 2 != 0)
            return null;
        ChannelSetting pwVolume = (ChannelSetting) data.getSetting(PwParam.PW_VOLUME.toString());
        ValueList pwSteer = (ValueList) data.getSetting(PwParam.PW_STEER.toString());
        GainConfig pwGain = (GainConfig) data.getSetting(PwParam.PW_GAIN.toString());
        PwDopplerParam pwPrf = (PwDopplerParam) data.getSetting(PwParam.PW_PRF.toString());
        DynamicRangeSetting pwDynamicRange = (DynamicRangeSetting) data.getSetting(PwParam.PW_DYNAMIC_RANGE.toString());
        if (pwVolume == null)
            return null;
        if (!(pwVolume.isEnabled()
                || pwSteer.isEnabled()
                || pwGain.isEnabled()
                || pwPrf.isEnabled()
                || pwDynamicRange.isEnabled()))
            return null;
        pwParams.angle = pwVolume.getAltValue();
        pwParams.level = pwVolume.getLevel(pwVolume.getRawIndex());
        pwParams.volume = pwVolume.getTarget();
        if (pwVolume.isEnabled())
            pwVolume.disable();
        pwParams.steerValue = pwSteer.getValue2();
        // With a callback, the steer value is looked up, quantized for the selected transducer and
        // used in place of the raw index.
        if(callback != null) {
            BeamformerFrontEnd frontEnd = (BeamformerFrontEnd) data.getSetting(SettingKey.TRANSDUCER.toString());
            int transducerIndex = frontEnd != null ? frontEnd.getSelectedIndex() : 0;
            float pwSteerValue = pwSteer.valueAt(pwSteer.getValue2());
            int roundedColorDepth = callback.quantize(pwSteerValue, transducerIndex);
            pwParams.steerValue = roundedColorDepth;
        }
        if (pwSteer.isEnabled())
            pwSteer.disable();
        pwParams.dynamicRange = pwDynamicRange.getValue8();
        if (pwDynamicRange.isEnabled())
            pwDynamicRange.disable();
        pwParams.gain = pwGain.getGain();
        if (pwGain.isEnabled())
            pwGain.disable();
        pwParams.prf = pwPrf.getCurrentTag();
        if (pwPrf.isEnabled())
            pwPrf.disable();
        byte[] p = new byte[0x10];
        p[0] = 0x59;
        p[1] = (byte) 0x95;
        p[2] = (byte) 0;
        p[3] = (byte) 0;
        // When reversed, the angle is mirrored: depth 128 and angle 30 give 97.
        if(reversed)
            p[4] = (byte) ((depth-1) - pwParams.angle);
        else
            p[4] = (byte) (pwParams.angle);
        p[5] = (byte) (pwParams.steerValue);
        // Volume is halved and then masked to its low byte, so 300 becomes 150.
        p[6] = (byte) ((pwParams.volume / 2) & 0xFF);
        p[7] = (byte) (pwParams.level);
        p[8] = (byte) (pwParams.dynamicRange);
        p[9] = (byte) (pwParams.extra);
        p[10] = (byte)(pwParams.gain);
        p[11] = (byte)(pwParams.prf);
        p[12] = (byte)0;
        p[13] = (byte)0;
        p[14] = (byte)0;
        p[15] = (byte)0;
        // Same zero-sum checksum as the color packet.
        int s = 0;
        for (int i = 0; i < 0x10; i++)
            s += p[i];
        p[15] = (byte) ((0 - s) & 0xFF);
        result = p;
        return result;
    }

    byte[] buildFramePacket(UltrasoundDevice data, boolean sendImage) {
        // Called once per heart beat, so every builder advances its counter on each beat. The
        // builders' outputs are joined with concatBytes in this order.
        byte[] result = concatBytes(buildImagePacket(data, sendImage),
                                    buildBModePacket(data));
        result = concatBytes(result, buildVgainPacket(data));
        result = concatBytes(result, buildColorPowerPacket(data));
        result = concatBytes(result, buildPwPacket(data));
        result = concatBytes(result, buildWifiPacket(data));
        // The mode change is cleared only after all builders have run, and only on a tick the color
        // builder had its turn, so the image and color packets both see the same pending mode change.
        ScanItem modeSelectParam = (ModeSelectStage) data.getSetting(SettingKey.MODE.toString());
        if(modeSelectParam != null && modeSelectParam.isEnabled() && colorTick % 2 == 0)
            modeSelectParam.disable();
        return result;
    }

    /**
     * Runs on every second call. The dynamic range setting must exist, and the focus, compound and
     * harmonic settings are then used without null checks. Every value is read each time, but a
     * packet goes out only if at least one setting had a pending change.
     */
    byte[] buildBModePacket(UltrasoundDevice data) {
        byte[] result = null;
        boolean sending = false;
        if (++bmodeTick % 2 != 0)
            return null;
        BoundedSetting dynamicRange = (BoundedSetting) data.getSetting(ImageFeature.DYNAMIC_RANGE.toString());
        if(dynamicRange == null)
            return null;
        bmodeParams.dynamicRange = dynamicRange.getPrimaryValue();
        if(dynamicRange.isEnabled()) {
            dynamicRange.disable();
            sending = true;
        }
        HarmonicStage focus = (HarmonicStage) data.getSetting(ImageFeature.FOCUS.toString());
        bmodeParams.focus = focus.getIndex();
        if(focus.isEnabled()) {
            focus.disable();
            sending = true;
        }
        CompoundScanItem compounding = (CompoundScanItem) data.getSetting(ImageFeature.COMPOUND.toString());
        bmodeParams.compound = compounding.isStoredFlag();
        if(compounding.isEnabled()) {
            compounding.disable();
            sending = true;
        }
        CompressorStage harmonic = (CompressorStage) data.getSetting(ImageFeature.HARMONIC.toString());
        bmodeParams.harmonic = harmonic.isActive();
        if(harmonic.isEnabled()) {
            harmonic.disable();
            sending = true;
        }
        BeamSteering biopsyEi = (BeamSteering) data.getSetting(ImageFeature.BIOPSY_ENHANCE.toString());
        if (biopsyEi != null) {
            boolean biopsyEiFlipped = biopsyEi.isFlipped();
            int biopsyEiParam = (int) biopsyEi.getSelectedIndex();
            // A flipped biopsy setting sends 0x80 plus the low seven bits of the index, so index 3
            // gives 0x83; otherwise the byte is 0.
            if (!biopsyEiFlipped)
                bmodeParams.biopsy = 0;
            else
                bmodeParams.biopsy = (biopsyEiParam & 0x7F) + 0x80;
            if (biopsyEi.isEnabled()) {
                biopsyEi.disable();
                sending = true;
            }
        }

        if (!sending) {
            return null;
        }

        // Byte 5 holds biopsy, 6 dynamic range, 8 the compound flag, 10 the harmonic flag and 11
        // focus; the rest stay zero until the checksum.
        int s = 0;
        byte p[] = new byte[0x10];
        p[0] = (byte) 0x5F;
        p[1] = (byte) 0xF5;
        p[2] = 0;
        p[3] = 0;
        p[4] = 0;
        p[5] = (byte) bmodeParams.biopsy;
        p[6] = (byte) bmodeParams.dynamicRange;
        p[7] = 0;
        p[8] = 0;
        if (bmodeParams.compound) {
            p[8] = 1;
        }
        p[9] = 0;
        p[10] = 0;
        if (bmodeParams.harmonic) {
            p[10] = 1;
        }
        p[11] = (byte) bmodeParams.focus;
        p[12] = 0;
        p[13] = 0;
        p[14] = 0;
        p[15] = 0;
        for (int i = 0; i < 0x10; i++)
            s += p[i];
        p[15] = (byte) ((0 - s) & 0xFF);
        result = p;
        return result;
    }

    /**
     * Four-byte status packet with no checksum. It is built on every heart beat while a mode
     * setting exists, and unlike the other packets it is returned even when nothing changed. The
     * live, zoom and gain settings are used without null checks.
     */
    byte[] buildImagePacket(UltrasoundDevice data, boolean sendImage) {
        if (!sendImage)
            return null;
        ModeSelectStage modeSelectParam = (ModeSelectStage) data.getSetting(SettingKey.MODE.toString());
        if (modeSelectParam == null)
            return null;
        String mode = modeSelectParam.getMode();
        // Mode code: 2 for BC or BP, 3 for BD, otherwise 0.
        imageParams.mode = 0;
        if (mode.equals(ScanMode.MODE_BC.toString()) || mode.equals(ScanMode.MODE_BP.toString()))
            imageParams.mode = 2;
        else if (mode.equals(ScanMode.MODE_BD.toString()))
            imageParams.mode = 3;
        LiveSwitch liveParam = (LiveSwitch) data.getSetting(SettingKey.LIVE.toString());
        imageParams.live = liveParam.getDefaultState();
        if (liveParam.isEnabled()) {
            liveParam.disable();
            // A change sets its counter to 8, so its flag rides on the next eight image packets,
            // this one included.
            imageParams.liveCount = 8;
        }
        ZoomCurve zoomParam = (ZoomCurve) data.getSetting(SettingKey.ZOOM.toString());
        imageParams.zoom = zoomParam.getDefaultIndex();
        if (zoomParam.isEnabled()) {
            zoomParam.disable();
            imageParams.zoomCount = 8;
        }
        RangeControl gainParam = (RangeControl) data.getSetting(SettingKey.GAIN.toString());
        imageParams.gain = gainParam.getCurrent();
        if (gainParam.isEnabled()) {
            gainParam.disable();
            imageParams.gainCount = 8;
        }


        byte[] p = new byte[0x04];
        p[0] = 0x5A;
        p[1] = (byte) 0xA5;
        p[2] = 0;
        p[3] = 0;

        // general config
        p[2] |= ((imageParams.mode & 0xFF) << 2);
        // Byte 2: bit 7 is the live state, bit 6 the BUILD_IN_PA selection, bit 5 is set only when
        // no live change is counting down, and bit 4 marks a zoom change. The mode code shifted
        // left two bits and zoom's low three bits are ORed in as well.
        if (imageParams.live)
            p[2] |= 0x80;
        // With liveCount at 8, bit 5 stays clear for eight packets while the counter runs down and
        // returns on the ninth.
        if (imageParams.liveCount > 0) {
            imageParams.liveCount--;
        } else
            p[2] |= 0x20;
        p[2] |= (imageParams.zoom & 0x07);
        if (imageParams.zoomCount > 0) {
            p[2] |= 0x10;
            imageParams.zoomCount--;
        }
        // Byte 3 holds gain's low seven bits, plus bit 7 while a gain change counts down; gain 50
        // with a change gives 0xB2.
        p[3] |= (imageParams.gain & 0x7F);
        if (imageParams.gainCount > 0) {
            p[3] |= 0x80;
            imageParams.gainCount--;
        }

        ChainProcessor buildInPaParam = (ChainProcessor) data.getSetting(SettingKey.BUILD_IN_PA.toString());
        // Without this setting, bit 6 is left as built above.
        if(buildInPaParam != null)
            p[2] = (byte) (buildInPaParam.isSelected() ? (p[2] | 0x40) : (p[2] & ~0x40));

            return p;
    }

    /**
     * Runs on every fifth call, and only when the setting has a pending change. getData must hold
     * at least eight values, each truncated to a byte in slots 4 to 11.
     */
    byte[] buildVgainPacket(UltrasoundDevice data) {
        if (++vgainTick % 5 != 0)
            return null;
        SteerChannel vgainParam = (SteerChannel) data.getSetting(ImageFeature.VGAIN.toString());
        if (vgainParam == null)
            return null;
        if (!vgainParam.isEnabled())
            return null;
        vgainParam.disable();
        int[] vgainArr = vgainParam.getData();
        byte p[] = new byte[]{94,    -27,     0,     0,
                (byte) vgainArr[0], (byte) vgainArr[1], (byte) vgainArr[2], (byte) vgainArr[3],
                (byte) vgainArr[4], (byte) vgainArr[5], (byte) vgainArr[6], (byte) vgainArr[7],
                0, 0, 0, 0};
        // Same zero-sum checksum as the color packet, over header 0x5E 0xE5 and the eight gain
        // bytes.
        int s = 0;
        for (int i = 0; i < 0x10; i++)
            s += p[i];
        p[15] = (byte) ((0 - s) & 0xFF);
        return p;
    }

    /**
     * Runs on every fourth call. It sends a four-byte packet with no checksum: header 0x5C 0xC5,
     * the channel's low byte and a zero.
     */
    byte[] buildWifiPacket(UltrasoundDevice data) {
        if (++wifiTick % 4 != 0)
            return null;
        ChannelSet wifiChannelParam = (ChannelSet) data.getSetting(ProbeKey.WIFI_CHANNEL.toString());
        if (wifiChannelParam == null)
            return null;
        if (!wifiChannelParam.isEnabled())
            return null;
        int channel = wifiChannelParam.getValue3();
        wifiChannelParam.disable();
        return new byte[]{92, (byte) 197, (byte) channel, 0};
    }

}
