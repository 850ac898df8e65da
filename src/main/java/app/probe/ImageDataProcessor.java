/*
 * Turns one received frame into a DataSet and hands it to the session listener. handleResponse
 * reads per-transducer settings keyed by the trans_tag in ctx, rebuilds the compound processor on
 * a mode change, fetches the frame parts, then compounds the frame or reuses the last compounded
 * one. It optionally scan-converts the frame and calls assembleResult. That method builds the
 * B-mode payload through buildTransferData and adds color, power or PW data from the matching
 * builder. currentState and transTag are set at the top of handleResponse and read by every
 * builder, so the builders depend on a prior handleResponse call.
 */
package app.probe;

import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.data.BModeData;
import app.data.ColorData;
import app.data.DataSet;
import app.data.PowerData;
import app.data.PwData;
import app.data.RawData;

public class ImageDataProcessor extends FrameProcessor {
    static Object lockRaw = new Object();
    static Object lockImage = new Object();

    /**
     * Transducer index taken from ctx on each frame; every settings lookup in this class passes
     * it.
     */
    int transTag = 0;
    /**
     * Copy of the last uncompounded frame, reallocated only when the frame length changes.
     */
    byte[] rawCopy;
    /**
     * Last compounded frame, reused while compounding is muted and cleared whenever compounding is
     * off.
     */
    byte[] processedCache;

    /**
     * transmitter must be a SessionContext and ctx must map trans_tag to an Integer; a missing tag
     * makes the unboxing throw NullPointerException.
     */
    @Override
    public void handleResponse(byte[] data, Map ctx, Channel transmitter) {
        currentState = (SessionContext) transmitter;
        transTag = (Integer) ctx.get("trans_tag");

        CompoundScanItem rgbMode = (CompoundScanItem) currentState.getIndexedSetting(Setting.ImageFeature.COMPOUND.toString(), transTag);
        boolean rgb = false;
        float rgbParam = 0;
        if (rgbMode != null) {
            rgb = rgbMode.isEffective();
            if (rgb) {
                // With compounding on, a frame that lacks a steer degree is dropped before the
                // mode, zoom or frame data are read.
                if (!ctx.containsKey("compound_steer_degree")) {
                    return;
                }
                String paramStr = ctx.get("compound_steer_degree").toString();
                // The value's toString is parsed, so a String or a boxed number both work;
                // non-numeric text throws NumberFormatException.
                rgbParam = Float.parseFloat(paramStr);
            }
        }

        // Mode defaults to B when this transducer has no mode setting.
        String mode = Setting.ScanMode.MODE_B.toString();
        ModeSelectStage modeSetting = (ModeSelectStage) currentState.getIndexedSetting(Setting.SettingKey.MODE.toString(), transTag);
        if (modeSetting != null) {
            mode = modeSetting.getMode();
        }

        // Recreate the compound processor whenever the scan mode changes
        if (processorFactory != null) {
            // On the first frame the processor is created for the starting mode. On later frames
            // it is replaced only when the mode string differs, so the check below is false right
            // after the first branch runs.
            if (currentMode == null) {
                currentMode = mode;
                processor = processorFactory.createProcessor(mode);
            }
            if (!currentMode.equals(mode)) {
                currentMode = mode;
                processor = processorFactory.createProcessor(mode);
            }
        }

        // Zoom index 0 is used when no zoom curve is configured; the same index feeds compounding.
        int zoomIndex = 0;
        ZoomCurve zoomCurve = (ZoomCurve) currentState.getIndexedSetting(Setting.SettingKey.ZOOM.toString(), transTag);
        if (zoomCurve != null) {
            zoomIndex = zoomCurve.effectiveIndex();
        }

        // fetchFrame splits the raw bytes by mode; a null result drops the frame without notifying
        // the listener.
        Map parts = imageSource.fetchFrame(data, mode);
        if (parts == null) {
            return;
        }

        byte[] frame = (byte[]) parts.get("b_data");

        if (rgb && processor != null) {
            boolean muted = false;
            ModeSelectStage modeSelect = (ModeSelectStage) currentState.getIndexedSetting(Setting.SettingKey.MODE.toString(), transTag);
            // Muting applies only in BD mode. An explicit compound_invalid flag mutes, and so does
            // a PW single-task switch that is already enabled. Otherwise this call enables the
            // switch, and a later frame that still finds it enabled is muted.
            if (modeSelect != null && modeSelect.getMode().equals(Setting.ScanMode.MODE_BD.toString())) {
                if (ctx.containsKey("compound_invalid")) {
                    muted = (Boolean) ctx.get("compound_invalid");
                }
                BypassStage pwSwitch = (BypassStage) currentState.getSetting(Setting.PwParam.PW_SINGLE_TASK.toString());
                if (pwSwitch != null) {
                    if (pwSwitch.isEnabled()) {
                        muted = true;
                    } else {
                        pwSwitch.enable();
                    }
                }
            }

            if (muted) {
                // Reuse the last compounded frame instead of compounding this one
                if (processedCache != null) {
                    // With no cached result yet, the uncompounded frame goes on unchanged.
                    frame = processedCache;
                }
            } else {
                // A 256x512 frame keeps reusing the same 131072-byte buffer until the size
                // changes.
                if (rawCopy == null || rawCopy.length != frame.length) {
                    rawCopy = new byte[frame.length];
                }
                System.arraycopy(frame, 0, rawCopy, 0, frame.length);
                frame = processor.process(frame, rgbParam, zoomIndex, mode);
                // Cached so that muted frames can reuse this result.
                processedCache = frame;
            }
        } else {
            // Dropping the cache when compounding is off keeps an old compounded frame from being
            // reused once compounding is switched back on.
            processedCache = null;
        }

        // A null frame, from missing b_data or a null compounding result, is logged and nothing is
        // delivered.
        if (frame != null) {
            int image_feature = 0;
            StartStage imageFeature = (StartStage) currentState.getIndexedSetting(Setting.ImageFeature.IMAGE_ENHANCE.toString(), transTag);
            if (imageFeature != null) {
                image_feature = imageFeature.getActiveValue();
            }

            byte[] scanned = null;
            // Scan conversion runs only for a positive enhance value and needs the BASE setting,
            // whose width and height describe the frame; without that setting this block throws.
            if (scanConverter != null && image_feature > 0) {
                NoiseStage bDataParam = (NoiseStage) currentState.getIndexedSetting(Setting.SettingKey.BASE.toString(), transTag);
                int width = bDataParam.getWidth();
                int depthImage = bDataParam.getHeight();
                scanned = scanConverter.convert(frame, width, depthImage, image_feature);
            }

            // suffix_data supplies the color, power or PW bytes that the combined modes use as
            // modeData.
            DataSet result = assembleResult(frame, scanned, (byte[]) parts.get("suffix_data"), mode, rgbParam);
            // Without a listener the assembled result is discarded.
            if (currentState.listener != null) {
                Map payload = new HashMap();
                payload.put("raw_image", result);
                currentState.listener.onDataReceived(payload);
            }
        } else {
            Log.e("TTTT", "processRawData compound error");
        }
    }

    /**
     * Runs postProcess on the image bytes, then copies this transducer's settings into the B-mode
     * data; each missing setting leaves its fields unset. modeData is stored as enhanced without
     * post-processing.
     */
    @Override
    public BModeData buildTransferData(byte[] imageData, byte[] modeData) {
        BModeData data = new BModeData();
        imageData = postProcess.process(imageData);
        data.data = imageData;
        data.enhanced = modeData;

        NoiseStage setting = (NoiseStage) currentState.getIndexedSetting(Setting.SettingKey.BASE.toString(), transTag);
        if (setting != null) {
            data.width = setting.getWidth();
            data.height = setting.getHeight();
            data.baseOffset = setting.getOffset();
            data.baseSpan = setting.getSpan();
        }

        GrayMapSetting grayMap = (GrayMapSetting) currentState.getIndexedSetting(Setting.SettingKey.GRAY_MAP.toString(), transTag);
        if (grayMap != null) {
            data.grayMap = grayMap.getGrayMap();
        }

        RangeControl gain = (RangeControl) currentState.getIndexedSetting(Setting.SettingKey.GAIN.toString(), transTag);
        if (gain != null) {
            data.gain = gain.getLevel();
        }

        ZoomCurve zoom = (ZoomCurve) currentState.getIndexedSetting(Setting.SettingKey.ZOOM.toString(), transTag);
        if (zoom != null) {
            // Step, weight and level are all read at the one effective zoom index.
            data.zoomStep = zoom.stepAt(zoom.effectiveIndex());
            data.zoomWeight = zoom.weightAt(zoom.effectiveIndex());
            data.zoomLevel = zoom.levelAt(zoom.effectiveIndex());
        }

        // Enhance level, harmonic, focus and compound are filled only when a dynamic range setting
        // exists.
        BoundedSetting dynamicRange = (BoundedSetting) currentState.getIndexedSetting(Setting.ImageFeature.DYNAMIC_RANGE.toString(), transTag);
        if (dynamicRange != null) {
            data.hasDynamicRange = true;
            data.dynamicRange = dynamicRange.getActiveValue();

            Setting enhancementConfig = currentState.getIndexedSetting(Setting.ImageFeature.IMAGE_ENHANCE.toString(), transTag);
            // instanceof also rejects a null setting, so no separate null check is needed.
            if (enhancementConfig instanceof StartStage) {
                data.enhanceLevel = ((StartStage) enhancementConfig).getActiveValue();
            }

            CompressorStage harmonic = (CompressorStage) currentState.getIndexedSetting(Setting.ImageFeature.HARMONIC.toString(), transTag);
            if (harmonic != null) {
                data.harmonicIndex = harmonic.getIndex();
                data.harmonicValue = harmonic.valueAt(harmonic.getIndex());
            }

            HarmonicStage focus = (HarmonicStage) currentState.getIndexedSetting(Setting.ImageFeature.FOCUS.toString(), transTag);
            data.hasDynamicRange = true;
            if (focus != null) {
                data.focus = focus.valueAt(focus.getIndex());
            }
            CompoundScanItem rgb = (CompoundScanItem) currentState.getIndexedSetting(Setting.ImageFeature.COMPOUND.toString(), transTag);
            if (rgb != null) {
                data.compound = rgb.isEffective();
            }
        }

        return data;
    }

    /**
     * Collects the color settings, then lets spectrumSource finish the result. PRF index 0 is
     * passed when no PRF setting exists.
     */
    @Override
    public ColorData buildColorData(BModeData imageData, byte[] rgbRaw) {
        ColorData data = new ColorData();

        SpeechStage f0 = (SpeechStage) currentState.getIndexedSetting(Setting.ColorParam.COLOR_F0.toString(), transTag);
        if (f0 != null) {
            data.f0 = f0.getValue();
        }

        RangeSetting gain = (RangeSetting) currentState.getIndexedSetting(Setting.ColorParam.COLOR_POWER_GAIN.toString(), transTag);
        if (gain != null) {
            data.gain = gain.getActiveValue();
        }

        RangedIntSetting wallFilter = (RangedIntSetting) currentState.getIndexedSetting(Setting.ColorParam.COLOR_POWER_WF.toString(), transTag);
        if (wallFilter != null) {
            data.wallFilter = wallFilter.getCurrentValue();
        }

        PowerRangeSetting prf = (PowerRangeSetting) currentState.getIndexedSetting(Setting.ColorParam.COLOR_POWER_PRF.toString(), transTag);
        if (prf != null) {
            // valueAt maps the PRF index to its value; the raw index is also passed on to
            // spectrumSource.
            data.prf = prf.valueAt(prf.getValue7());
        }

        PowerFocusSetting focus = (PowerFocusSetting) currentState.getIndexedSetting(Setting.ColorParam.COLOR_POWER_FOCUS.toString(), transTag);
        if (focus != null) {
            data.focus = focus.getRow(focus.getActiveGain());
        }

        WindowStage windowStage = (WindowStage) currentState.getIndexedSetting(Setting.ColorParam.COLOR_POWER_QUADRANGLE.toString(), transTag);
        if (windowStage != null) {
            data.left = windowStage.getLeft();
            data.top = windowStage.getTop();
            data.right = windowStage.getRight();
            data.bottom = windowStage.getBottom();
            data.steer = windowStage.scaleFor(windowStage.getIndex());
        }

        // raw and data share one array, unlike the power path, which copies. Replacing data later
        // leaves raw intact, but changing the array in place affects both.
        data.raw = rgbRaw;
        data.data = rgbRaw;

        return spectrumSource.apply(data, imageData, prf != null ? prf.getValue7() : 0);
    }

    /**
     * Collects the PW settings for this transducer and loads pwRaw into pwSource to obtain its
     * compact and data blocks.
     */
    @Override
    PwData buildPwData(BModeData imageData, byte[] pwRaw) {
        PwData data = new PwData();

        FocusStage f0 = (FocusStage) currentState.getIndexedSetting(Setting.PwParam.PW_F0.toString(), transTag);
        if (f0 != null) {
            data.f0 = f0.getValue();
        }

        PwDopplerParam prf = (PwDopplerParam) currentState.getIndexedSetting(Setting.PwParam.PW_PRF.toString(), transTag);
        if (prf != null) {
            // Tag, step and gain are all read at the same current tag index.
            data.prf = prf.getTagAt(prf.getCurrentTag());
            data.scale = prf.getStepAt(prf.getCurrentTag());
            data.rate = prf.getGainAt(prf.getCurrentTag());
        }

        PwFocusSignal focus = (PwFocusSignal) currentState.getIndexedSetting(Setting.PwParam.PW_FOCUS.toString(), transTag);
        if (focus != null) {
            data.focus = focus.getRow(focus.getCurrent());
        }

        ValueList steer = (ValueList) currentState.getIndexedSetting(Setting.PwParam.PW_STEER.toString(), transTag);
        if (steer != null) {
            data.steer = steer.valueAt(steer.getValue2());
        }

        GainConfig gain = (GainConfig) currentState.getIndexedSetting(Setting.PwParam.PW_GAIN.toString(), transTag);
        if (gain != null) {
            data.gain = gain.getGain();
        }

        DynamicRangeSetting dynamicRange = (DynamicRangeSetting) currentState.getIndexedSetting(Setting.PwParam.PW_DYNAMIC_RANGE.toString(), transTag);
        if (dynamicRange != null) {
            // getValue8 gives the committed value while the setting is locked, else the pending
            // one.
            data.dynamicRange = dynamicRange.getValue8();
        }

        ChannelSetting volume = (ChannelSetting) currentState.getIndexedSetting(Setting.PwParam.PW_VOLUME.toString(), transTag);
        if (volume != null) {
            data.volumeTarget = volume.getTarget();
            // The total is truncated toward zero when cast to int.
            data.volumeTotal = (int) volume.getTotal();
            data.volumeGain = volume.getGain(volume.getRawIndex());
            data.volumeAlt = volume.getAltValue();
        }

        AngleParameter angle = (AngleParameter) currentState.getIndexedSetting(Setting.PwParam.PW_ANGLE.toString(), transTag);
        if (angle != null) {
            data.angle = (int) angle.getAngle();
        }

        data.data = pwRaw;
        // The source has to be updated with this frame before its blocks are read.
        pwSource.load(pwRaw);
        data.compactBlocks = pwSource.getCompactBlocks();
        data.dataBlocks = pwSource.getDataBlocks();

        return data;
    }

    /**
     * Unlike buildColorData, every setting here is required: a missing gain, wall filter, PRF,
     * focus or window setting throws NullPointerException.
     */
    @Override
    PowerData buildColorPowerData(BModeData imageData, byte[] powerRaw) {
        PowerData data = new PowerData();

        RangeSetting gain = (RangeSetting) currentState.getIndexedSetting(Setting.ColorParam.COLOR_POWER_GAIN.toString(), transTag);
        data.gain = gain.getActiveValue();

        RangedIntSetting wallFilter = (RangedIntSetting) currentState.getIndexedSetting(Setting.ColorParam.COLOR_POWER_WF.toString(), transTag);
        data.wallFilter = wallFilter.getCurrentValue();

        PowerRangeSetting prf = (PowerRangeSetting) currentState.getIndexedSetting(Setting.ColorParam.COLOR_POWER_PRF.toString(), transTag);
        data.prf = prf.valueAt(prf.getValue7());

        PowerFocusSetting focus = (PowerFocusSetting) currentState.getIndexedSetting(Setting.ColorParam.COLOR_POWER_FOCUS.toString(), transTag);
        data.focus = focus.getRow(focus.getActiveGain());

        WindowStage windowStage = (WindowStage) currentState.getIndexedSetting(Setting.ColorParam.COLOR_POWER_QUADRANGLE.toString(), transTag);
        data.left = windowStage.getLeft();
        data.top = windowStage.getTop();
        data.right = windowStage.getRight();
        data.bottom = windowStage.getBottom();
        data.steer = windowStage.scaleFor(windowStage.getIndex());

        // Separate copies let data be re-encoded later without touching raw.
        data.raw = new byte[powerRaw.length];
        data.data = new byte[powerRaw.length];
        System.arraycopy(powerRaw, 0, data.raw, 0, data.raw.length);
        System.arraycopy(powerRaw, 0, data.data, 0, data.data.length);

        // The PRF index, not its mapped value, is what colorSource receives as its last argument.
        return colorSource.apply(data, imageData, prf.getValue7());
    }

    /**
     * Stamps the time, probe, serial, transducer and preset, then fills entries by mode. For a mode
     * not listed here the DataSet comes back without entries.
     */
    public DataSet assembleResult(byte[] imageData, byte[] processed, byte[] modeData, String mode, float rgbParam) {
        DataSet ret = new DataSet();
        ret.collectTime = new Date();
        // Probe, node and channel lookups must all succeed for this transducer, since their
        // results are dereferenced directly.
        ret.probeName = currentState.getProbe().getModel();
        ret.deviceId = currentState.getProbe().getSerialNumber();
        ret.label = currentState.getProbe().getNode(transTag).getName();
        ret.preset = currentState.getChannelFor(transTag).getName();

        // The B-mode data is built before any mode branch, so it is post-processed even when a
        // combined mode returns early for missing modeData; in that case it is not added to ret.
        BModeData imageData2 = buildTransferData(imageData, processed);
        imageData2.steerDegree = rgbParam;

        if (mode.equals(Setting.ScanMode.MODE_B.toString())) {
            if (imageData2.data != null) {
                // data and enhanced are encoded separately; a null data skips the b_data entry
                // entirely.
                imageData2.data = renderer.encode(imageData2.data);
                imageData2.enhanced = renderer.encode(imageData2.enhanced);
                ret.data.put("b_data", imageData2);
            }
        } else if (mode.equals(Setting.ScanMode.MODE_BM.toString())) {
            if (imageData2.data != null) {
                imageData2.data = renderer.encode(imageData2.data);
                imageData2.enhanced = renderer.encode(imageData2.enhanced);
                ret.data.put("b_data", imageData2);

                BmLineParam bmLineParam=(BmLineParam)(currentState.getIndexedSetting(Setting.SettingKey.BM_LINE.toString(), transTag));
                // withBmLine returns the DataSet kept from here on; a missing BM_LINE setting
                // throws.
                ret=RawData.withBmLine(ret,bmLineParam.getLine());
            }
        } else if (mode.equals(Setting.ScanMode.MODE_BC.toString())) {
            // Without mode-specific bytes the result goes back with no entries, not even b_data.
            if (modeData == null) return ret;
            // Color data is built before imageData2 is encoded, so spectrumSource sees the
            // post-processed but unencoded B-mode bytes.
            Object data = buildColorData(imageData2, modeData);

            imageData2.data = renderer.encode(imageData2.data);
            imageData2.enhanced = renderer.encode(imageData2.enhanced);
            ((ColorData) data).data = (renderer.decode(((ColorData) data).data));
            ret.data.put("b_data", imageData2);
            ret.data.put("color_data", data);
        } else if (mode.equals(Setting.ScanMode.MODE_BP.toString())) {
            if (modeData == null) return ret;
            // Power data is built from the unencoded B-mode bytes; its data copy is then replaced
            // by the decoded form while raw keeps the received bytes.
            Object data = buildColorPowerData(imageData2, modeData);

            imageData2.data = renderer.encode(imageData2.data);
            imageData2.enhanced = renderer.encode(imageData2.enhanced);
            ((PowerData) data).data = renderer.decode(((PowerData) data).data);
            ret.data.put("b_data", imageData2);
            ret.data.put("power_data", data);
        } else if (mode.equals(Setting.ScanMode.MODE_BD.toString())) {
            if (modeData == null) return ret;

            // Unlike the color paths, the PW data is not passed through decode.
            Object data = buildPwData(imageData2, modeData);

            imageData2.data = renderer.encode(imageData2.data);
            imageData2.enhanced = renderer.encode(imageData2.enhanced);

            // Both entries are stored only after encoding, so listeners get encoded B-mode bytes
            // alongside undecoded PW data.
            ret.data.put("b_data", imageData2);
            ret.data.put("pw_data", data);
        }
        return ret;
    }
}
