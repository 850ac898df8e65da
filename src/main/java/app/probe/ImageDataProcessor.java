package app.probe;

import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import t0.ColorData;
import t0.ColorPowerData;
import t0.DataSet;
import t0.ImageData;
import t0.PwData;
import t0.RawData;

/**
 * Turns one raw frame response into a DataSet for the active scan mode, compounding the frame
 * first when the compound feature is on, and passes it to the session listener.
 */
public class ImageDataProcessor extends FrameProcessor {
    static Object lockRaw = new Object();
    static Object lockImage = new Object();

    int transTag = 0;
    byte[] rawCopy;
    byte[] processedCache;

    @Override
    public void handleResponse(byte[] data, Map ctx, Channel transmitter) {
        // The transmitter must be a SessionContext and ctx must hold an Integer under "trans_tag";
        // every setting lookup below is keyed by that tag.
        currentState = (SessionContext) transmitter;
        transTag = (Integer) ctx.get("trans_tag");

        CompoundScanItem rgbMode = (CompoundScanItem) currentState.lookupItem(Setting.ImageFeature.COMPOUND.toString(), transTag);
        boolean rgb = false;
        float rgbParam = 0;
        if (rgbMode != null) {
            rgb = rgbMode.isEffective();
            if (rgb) {
                // With compounding effective but no steer degree in ctx, the whole frame is
                // dropped and the listener is not called.
                if (!ctx.containsKey("compound_steer_degree")) {
                    return;
                }
                String paramStr = ctx.get("compound_steer_degree").toString();
                rgbParam = Float.parseFloat(paramStr);
            }
        }

        // Falls back to B mode when no mode setting is registered for this tag.
        String mode = Setting.ScanMode.MODE_B.toString();
        ModeSelectStage modeSetting = (ModeSelectStage) currentState.lookupItem(Setting.SettingKey.MODE.toString(), transTag);
        if (modeSetting != null) {
            mode = modeSetting.getMode();
        }

        // Recreate the compound processor whenever the scan mode changes
        if (processorFactory != null) {
            // The first frame sets the mode and builds the processor, so the check below then
            // finds the modes equal and does not rebuild it.
            if (currentMode == null) {
                currentMode = mode;
                processor = processorFactory.createProcessor(mode);
            }
            if (!currentMode.equals(mode)) {
                currentMode = mode;
                processor = processorFactory.createProcessor(mode);
            }
        }

        int zoomIndex = 0;
        ZoomCurve zoomCurve = (ZoomCurve) currentState.lookupItem(Setting.SettingKey.ZOOM.toString(), transTag);
        if (zoomCurve != null) {
            zoomIndex = zoomCurve.effectiveIndex();
        }

        // A frame the image source rejects for this mode produces no result at all.
        boolean valid = imageSource.accepts(data, mode);
        if (!valid) {
            return;
        }

        byte[] frame = imageSource.getImage();

        // Compounding needs both the compound feature being effective and a processor; otherwise
        // the raw frame is used as it is.
        if (rgb && processor != null) {
            boolean muted = false;
            ModeSelectStage modeSelect = (ModeSelectStage) currentState.lookupItem(Setting.SettingKey.MODE.toString(), transTag);
            // Muting applies only in BD mode. It happens when ctx flags the compound as invalid or
            // the PW switch is bypassed; a switch that is not bypassed is reset instead.
            if (modeSelect.getMode().equals(Setting.ScanMode.MODE_BD.toString())) {
                if (ctx.containsKey("compound_invalid")) {
                    muted = (Boolean) ctx.get("compound_invalid");
                }
                BypassStage pwSwitch = (BypassStage) currentState.findIdentifiedItem(Setting.PwParam.PW_SINGLE_TASK.toString());
                if (pwSwitch != null) {
                    if (pwSwitch.isBypassed()) {
                        muted = true;
                    } else {
                        pwSwitch.reset();
                    }
                }
            }

            // If nothing has been compounded yet, a muted frame goes through uncompounded.
            if (muted) {
                // Reuse the last compounded frame instead of compounding this one
                if (processedCache != null) {
                    frame = processedCache;
                }
            } else {
                // The buffer is reused across frames and reallocated only when the frame length
                // changes. It keeps the frame as it was before compounding.
                if (rawCopy == null || rawCopy.length != frame.length) {
                    rawCopy = new byte[frame.length];
                }
                System.arraycopy(frame, 0, rawCopy, 0, frame.length);
                frame = processor.process(frame, rgbParam, zoomIndex, mode);
                // This keeps a reference to the processor's output, which is replayed on later
                // muted frames.
                processedCache = frame;
            }
        } else {
            // Clearing the cache whenever compounding is off means a muted frame after compounding
            // is turned back on cannot replay an older frame.
            processedCache = null;
        }

        if (frame != null) {
            int image_feature = 0;
            StartStage imageFeature = (StartStage) currentState.lookupItem(Setting.ImageFeature.IMAGE_ENHANCE.toString(), transTag);
            if (imageFeature != null) {
                image_feature = imageFeature.getValue();
            }

            byte[] scanned = null;
            // Scan conversion runs only when a converter exists and image enhancement is above 0.
            // Otherwise the converted data passed on is null.
            if (scanConverter != null && image_feature > 0) {
                BDataParam bDataParam = (BDataParam) currentState.lookupItem(Setting.SettingKey.BASE.toString(), transTag);
                int width = bDataParam.getWidth();
                int depthImage = bDataParam.getHeight();
                scanned = scanConverter.convert(frame, width, depthImage, image_feature);
            }

            // The power data from the image source becomes the mode data. In BC, BP and BD modes a
            // null value yields a DataSet with no entries.
            DataSet result = assembleResult(frame, scanned, imageSource.getPower(), mode, rgbParam);
            if (currentState.listener != null) {
                Map payload = new HashMap();
                payload.put("raw_image", result);
                currentState.listener.notifyResult(payload);
            }
        } else {
            // A null frame here comes from the compound processor.
            Log.e("TTTT", "processRawData compound error");
        }
    }

    @Override
    public ImageData buildTransferData(byte[] imageData, byte[] modeData) {
        ImageData data = new ImageData();
        // The post-processed image is what gets stored and later encoded.
        imageData = postProcess.apply(imageData);
        data.rawData = imageData;
        data.transData = modeData;

        BDataParam setting = (BDataParam) currentState.lookupItem(Setting.SettingKey.BASE.toString(), transTag);
        if (setting != null) {
            data.width = setting.getWidth();
            data.height = setting.getHeight();
            data.depth = setting.getDepth();
            data.stride = setting.getStride();
        }

        GrayMapSetting grayMap = (GrayMapSetting) currentState.lookupItem(Setting.SettingKey.GRAY_MAP.toString(), transTag);
        if (grayMap != null) {
            data.grayMap = grayMap.getGrayMap();
        }

        RangeControl gain = (RangeControl) currentState.lookupItem(Setting.SettingKey.GAIN.toString(), transTag);
        if (gain != null) {
            data.gain = gain.getLevel();
        }

        ZoomCurve zoom = (ZoomCurve) currentState.lookupItem(Setting.SettingKey.ZOOM.toString(), transTag);
        if (zoom != null) {
            // All three zoom values are read at the same effective index.
            data.zoomLevel = zoom.stepAt(zoom.effectiveIndex());
            data.zoomWeight = zoom.weightAt(zoom.effectiveIndex());
            data.zoomDepth = zoom.levelAt(zoom.effectiveIndex());
        }

        // Enhancement, harmonic, focus and compound are filled only when a dynamic-range setting
        // exists for this tag.
        BoundedSetting dynamicRange = (BoundedSetting) currentState.lookupItem(Setting.ImageFeature.DYNAMIC_RANGE.toString(), transTag);
        if (dynamicRange != null) {
            data.hasDynamicRange = true;
            data.dynamicRangeValue = dynamicRange.getValue5();

            Setting enhancementConfig = currentState.lookupItem(Setting.ImageFeature.IMAGE_ENHANCE.toString(), transTag);
            // The instanceof check skips both a missing setting and one of another type.
            if (enhancementConfig instanceof StartStage) {
                data.imageEnhance = ((StartStage) enhancementConfig).getValue();
            }

            CompressorStage harmonic = (CompressorStage) currentState.lookupItem(Setting.ImageFeature.HARMONIC.toString(), transTag);
            if (harmonic != null) {
                data.harmonic = harmonic.getIndex();
                data.harmonicValue = harmonic.getValueAt(harmonic.getIndex());
            }

            HarmonicStage focus = (HarmonicStage) currentState.lookupItem(Setting.ImageFeature.FOCUS.toString(), transTag);
            data.hasDynamicRange = true;
            if (focus != null) {
                data.focus = focus.getValueAt(focus.getIndex());
            }
            CompoundScanItem rgb = (CompoundScanItem) currentState.lookupItem(Setting.ImageFeature.COMPOUND.toString(), transTag);
            if (rgb != null) {
                data.compound = rgb.isEffective();
            }
        }

        return data;
    }

    @Override
    public ColorData buildColorData(ImageData imageData, byte[] rgbRaw) {
        ColorData data = new ColorData();

        SpeechStage f0 = (SpeechStage) currentState.lookupItem(Setting.ColorParam.COLOR_F0.toString(), transTag);
        if (f0 != null) {
            data.f0 = f0.getValue();
        }

        RangeSetting gain = (RangeSetting) currentState.lookupItem(Setting.ColorParam.COLOR_POWER_GAIN.toString(), transTag);
        if (gain != null) {
            data.powerGain = gain.getValue6();
        }

        RangedIntSetting wallFilter = (RangedIntSetting) currentState.lookupItem(Setting.ColorParam.COLOR_POWER_WF.toString(), transTag);
        if (wallFilter != null) {
            data.wallFilter = wallFilter.getCurrentValue();
        }

        PowerRangeSetting prf = (PowerRangeSetting) currentState.lookupItem(Setting.ColorParam.COLOR_POWER_PRF.toString(), transTag);
        if (prf != null) {
            data.prf = prf.valueAt(prf.getValue7());
        }

        PowerFocusSetting focus = (PowerFocusSetting) currentState.lookupItem(Setting.ColorParam.COLOR_POWER_FOCUS.toString(), transTag);
        if (focus != null) {
            data.focus = focus.getRow(focus.getActiveGain());
        }

        WindowStage windowStage = (WindowStage) currentState.lookupItem(Setting.ColorParam.COLOR_POWER_QUADRANGLE.toString(), transTag);
        if (windowStage != null) {
            data.left = windowStage.getLeft();
            data.top = windowStage.getTop();
            data.width = windowStage.getWidth();
            data.height = windowStage.getHeight();
            data.window = windowStage.getWindowAt(windowStage.getWindowIndex());
        }

        // Both fields point at the same array. buildColorPowerData copies the bytes instead.
        data.raw = rgbRaw;
        data.transData = rgbRaw;

        return spectrumSource.combine(data, imageData, prf.getValue7());
    }

    @Override
    PwData buildPwData(ImageData imageData, byte[] pwRaw) {
        PwData data = new PwData();

        FocusStage f0 = (FocusStage) currentState.lookupItem(Setting.PwParam.PW_F0.toString(), transTag);
        if (f0 != null) {
            data.f0 = f0.getValue();
        }

        PwDopplerParam prf = (PwDopplerParam) currentState.lookupItem(Setting.PwParam.PW_PRF.toString(), transTag);
        if (prf != null) {
            data.prf = prf.getPrfAt(prf.getCurrentTag());
            data.prfTag = prf.getPrfTagAt(prf.getCurrentTag());
            data.prfAlt = prf.getPrfAltAt(prf.getCurrentTag());
        }

        PwFocusStage focus = (PwFocusStage) currentState.lookupItem(Setting.PwParam.PW_FOCUS.toString(), transTag);
        if (focus != null) {
            data.focus = focus.getFocusAt(focus.getFocusIndex());
        }

        ValueList steer = (ValueList) currentState.lookupItem(Setting.PwParam.PW_STEER.toString(), transTag);
        if (steer != null) {
            data.steer = steer.valueAt(steer.getValue2());
        }

        GainConfig gain = (GainConfig) currentState.lookupItem(Setting.PwParam.PW_GAIN.toString(), transTag);
        if (gain != null) {
            data.gain = gain.getValue9();
        }

        DynamicRangeSetting dynamicRange = (DynamicRangeSetting) currentState.lookupItem(Setting.PwParam.PW_DYNAMIC_RANGE.toString(), transTag);
        if (dynamicRange != null) {
            data.dynamicRange = dynamicRange.getValue8();
        }

        ChannelSetting volume = (ChannelSetting) currentState.lookupItem(Setting.PwParam.PW_VOLUME.toString(), transTag);
        if (volume != null) {
            data.targetVolume = volume.getTarget();
            // The fractional part of the total is dropped.
            data.volumeValue = (int) volume.getTotal();
            data.volumeGain = volume.getGain(volume.getRawIndex());
            data.volumeAlt = volume.getAltValue();
        }

        AngleParameter angle = (AngleParameter) currentState.lookupItem(Setting.PwParam.PW_ANGLE.toString(), transTag);
        if (angle != null) {
            data.angle = (int) angle.getAngle();
        }

        data.raw = pwRaw;
        // The source has to be updated with this frame before its data and aux are read.
        pwSource.update(pwRaw);
        data.processedData = pwSource.getData();
        data.auxData = pwSource.getAux();

        return data;
    }

    @Override
    ColorPowerData buildColorPowerData(ImageData imageData, byte[] powerRaw) {
        ColorPowerData data = new ColorPowerData();

        // No null checks here: every color power setting must be registered for this tag.
        RangeSetting gain = (RangeSetting) currentState.lookupItem(Setting.ColorParam.COLOR_POWER_GAIN.toString(), transTag);
        data.powerGain = gain.getValue6();

        RangedIntSetting wallFilter = (RangedIntSetting) currentState.lookupItem(Setting.ColorParam.COLOR_POWER_WF.toString(), transTag);
        data.wallFilter = wallFilter.getCurrentValue();

        PowerRangeSetting prf = (PowerRangeSetting) currentState.lookupItem(Setting.ColorParam.COLOR_POWER_PRF.toString(), transTag);
        data.prf = prf.valueAt(prf.getValue7());

        PowerFocusSetting focus = (PowerFocusSetting) currentState.lookupItem(Setting.ColorParam.COLOR_POWER_FOCUS.toString(), transTag);
        data.focus = focus.getRow(focus.getActiveGain());

        WindowStage windowStage = (WindowStage) currentState.lookupItem(Setting.ColorParam.COLOR_POWER_QUADRANGLE.toString(), transTag);
        data.left = windowStage.getLeft();
        data.top = windowStage.getTop();
        data.width = windowStage.getWidth();
        data.height = windowStage.getHeight();
        data.window = windowStage.getWindowAt(windowStage.getWindowIndex());

        // Separate copies let transData be re-encoded later without touching raw.
        data.raw = new byte[powerRaw.length];
        data.transData = new byte[powerRaw.length];
        System.arraycopy(powerRaw, 0, data.raw, 0, data.raw.length);
        System.arraycopy(powerRaw, 0, data.transData, 0, data.transData.length);

        return colorSource.combine(data, imageData, prf.getValue7());
    }

    /**
     * Stamps time and session, probe, mode and device info, then fills entries by mode. For a mode
     * not listed here the DataSet comes back without entries.
     */
    public DataSet assembleResult(byte[] imageData, byte[] processed, byte[] modeData, String mode, float rgbParam) {
        DataSet ret = new DataSet();
        ret.time = new Date();
        ret.sessionId = currentState.getInfo().getSessionId();
        ret.probeInfo = currentState.getInfo().getProbeInfo();
        ret.modeInfo = currentState.getInfo().getModeAt(transTag).describe();
        ret.deviceInfo = currentState.getChannelAt(transTag).describe();

        // Post-processing happens inside buildTransferData, before any encoding.
        ImageData imageData2 = buildTransferData(imageData, processed);
        imageData2.steerDegree = rgbParam;

        if (mode.equals(Setting.ScanMode.MODE_B.toString())) {
            // In B and BM modes no image entry is added when the post-processed data is null.
            if (imageData2.rawData != null) {
                imageData2.rawData = renderer.encode(imageData2.rawData);
                imageData2.transData = renderer.encode(imageData2.transData);
                ret.entries.put("b_data", imageData2);
            }
        } else if (mode.equals(Setting.ScanMode.MODE_BM.toString())) {
            if (imageData2.rawData != null) {
                imageData2.rawData = renderer.encode(imageData2.rawData);
                imageData2.transData = renderer.encode(imageData2.transData);
                ret.entries.put("b_data", imageData2);

                BmLineParam bmLineParam=(BmLineParam)(currentState.lookupItem(Setting.SettingKey.BM_LINE.toString(), transTag));
                // attachLine returns the DataSet that replaces ret.
                ret=RawData.attachLine(ret,bmLineParam.getLine());
            }
        } else if (mode.equals(Setting.ScanMode.MODE_BC.toString())) {
            // Without mode data the DataSet is returned without entries but still goes to the
            // listener.
            if (modeData == null) return ret;
            // Color data is combined with the image data before that image data is encoded.
            Object data = buildColorData(imageData2, modeData);

            imageData2.rawData = renderer.encode(imageData2.rawData);
            imageData2.transData = renderer.encode(imageData2.transData);
            ((ColorData) data).transData = (renderer.encodeAlt(((ColorData) data).transData));
            ret.entries.put("b_data", imageData2);
            ret.entries.put("color_data", data);
        } else if (mode.equals(Setting.ScanMode.MODE_BP.toString())) {
            if (modeData == null) return ret;
            Object data = buildColorPowerData(imageData2, modeData);

            imageData2.rawData = renderer.encode(imageData2.rawData);
            imageData2.transData = renderer.encode(imageData2.transData);
            ((ColorPowerData) data).transData = renderer.encodeAlt(((ColorPowerData) data).transData);
            ret.entries.put("b_data", imageData2);
            ret.entries.put("power_data", data);
        } else if (mode.equals(Setting.ScanMode.MODE_BD.toString())) {
            if (modeData == null) return ret;

            // Unlike the color paths, the PW data's transData is not passed through encodeAlt.
            Object data = buildPwData(imageData2, modeData);

            imageData2.rawData = renderer.encode(imageData2.rawData);
            imageData2.transData = renderer.encode(imageData2.transData);

            ret.entries.put("b_data", imageData2);
            ret.entries.put("pw_data", data);
        }
        return ret;
    }
}
