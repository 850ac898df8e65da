/*
 * Turns one raw device frame into a published DataSet. handleResponse reads the compound, mode and
 * zoom settings from the device and swaps the mode processor when the mode changes. It then splits
 * the frame through imageSource, optionally compounds and enhances the B-mode bytes, and hands
 * them to assembleResult. assembleResult builds the B-mode record with buildTransferData and,
 * depending on the mode, a colour, power or PW record; each builder pulls its parameters from
 * currentState. Because currentState is assigned at the start of handleResponse, the builders read
 * the device of the latest frame, while lastInput and lastOutput carry compound state from one
 * frame to the next.
 */
package app.probe;

import app.data.BModeData;
import app.data.ColorData;
import app.data.DataSet;
import app.data.PowerData;
import app.data.PwData;
import app.data.RawData;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BandData extends FrameProcessor {
    static Object frameLock = new Object();
    static Object steerLock = new Object();
    /**
     * Copy of the last subframe that went into compounding; it is reallocated only when the
     * incoming length changes and is otherwise overwritten in place.
     */
    byte[] lastInput;
    /**
     * Result of the last compounding, held by reference; it stands in for skipped subframes and is
     * cleared whenever compounding does not run, so an image from before a disabled period is
     * never reused after compounding is switched back on.
     */
    byte[] lastOutput;



    /**
     * Processes one frame and publishes nothing in three cases: compounding is on but param lacks
     * a steer degree, imageSource yields no parts, or the B-mode bytes end up null.
     */
    @Override
    public void handleResponse(byte[] data,java.util.Map param,Channel device){
        // Stored before anything else because buildTransferData and the other builders read their
        // settings from currentState, not from the device argument.
        currentState = (UltrasoundDevice) device;
        boolean compoundEnabled = false;
        float steerDegree = 0f;
        // 复合扫描配置
        CompoundScanItem compoundSetting = (CompoundScanItem) ((UltrasoundDevice) device).getSetting(Setting.ImageFeature.COMPOUND.toString());
        if (compoundSetting != null) {
            compoundEnabled = compoundSetting.isEffective();
            if (compoundEnabled) {
                // A compounded frame needs its steer angle, so without it the frame is dropped;
                // the value is parsed from its string form, so a param of 7.5 or "7.5" both give
                // 7.5f.
                if (!param.containsKey("compound_steer_degree")) return;
                steerDegree = Float.parseFloat(param.get("compound_steer_degree").toString());
            }
        }

        // Mode B is assumed when the device has no MODE setting.
        String modType = Setting.ScanMode.MODE_B.toString();
        if (((UltrasoundDevice) device).getSetting(Setting.SettingKey.MODE.toString()) != null) {
            modType = ((ModeSelectStage) ((UltrasoundDevice) device).getSetting(Setting.SettingKey.MODE.toString())).getMode();
        }
        // 模式变化时切换处理器
        if (processorFactory != null) {
            // The processor is created on the first frame and recreated only when the mode string
            // differs from the previous one; for example, frames in modes B, B, BC create it
            // twice, and the second B frame keeps the first instance. With no factory the
            // processor is left as it is.
            if (currentMode == null) {
                currentMode = modType;
                processor = processorFactory.createProcessor(modType);
            }
            if (!currentMode.equals(modType)) {
                currentMode = modType;
                this.processor = processorFactory.createProcessor(modType);
            }
        }

        ZoomCurve zoomCurve = (ZoomCurve) ((UltrasoundDevice) device).getSetting(Setting.SettingKey.ZOOM.toString());
        // Zoom index 0 is used when the device has no ZOOM setting; the index is passed to the
        // processor.
        int levelIndex = 0;
        if (zoomCurve != null) {
            levelIndex = zoomCurve.effectiveIndex();
        }

        byte[] enhanced = null;
        // parts carries the B-mode bytes under "b_data" and the mode's extra payload under
        // "suffix_data", which becomes cdata in assembleResult.
        Map parts = imageSource.fetchFrame(data, modType);
        if (parts != null) {
            byte[] bmode = (byte[]) parts.get("b_data");

            // Compounding runs only when the COMPOUND setting is effective and a processor exists;
            // otherwise lastOutput is dropped below.
            if (compoundEnabled && processor != null) {
                boolean skip = false;
                // Only in BD mode can a subframe be skipped. param may flag it with
                // "compound_invalid", whose value must be a Boolean for the cast, and the
                // single-task stage forces a skip while it is enabled. When that stage is
                // disabled, this subframe is processed and the stage is enabled, so later BD
                // subframes skip while it stays enabled.
                if (modType.equals(Setting.ScanMode.MODE_BD.toString())) {
                    if (param.containsKey("compound_invalid")) {
                        skip = (boolean) param.get("compound_invalid");
                    }
                    BypassStage singleTask = (BypassStage) ((UltrasoundDevice) device).getSetting(Setting.PwParam.PW_SINGLE_TASK.toString());
                    if (singleTask != null) {
                        if (singleTask.isEnabled()) {
                            skip = true;
                        } else {
                            singleTask.enable();
                        }
                    }
                }
                // A skipped subframe with no earlier output keeps its own uncompounded bytes.
                if (skip) {
                    // 无效子帧：使用上次合成输出，不做新的合成
                    if (lastOutput != null) {
                        bmode = lastOutput;
                    }
                    // lastInput 保持不变
                } else {
                    // 有效子帧：合成处理
                    if (lastInput == null || lastInput.length != bmode.length) {
                        lastInput = new byte[bmode.length];
                    }
                    System.arraycopy(bmode, 0, lastInput, 0, bmode.length);
                    bmode = processor.process(bmode, steerDegree, levelIndex, modType);
                    // Holds the processor's returned array itself; no copy is made.
                    lastOutput = bmode;
                }
            } else {
                lastOutput = null;
            }

            if (bmode != null) {
                StartStage enhanceFactor = (StartStage) ((UltrasoundDevice) device).getSetting(Setting.ImageFeature.IMAGE_ENHANCE.toString());
                int enhanceLevel = 0;
                if (enhanceFactor != null) {
                    enhanceLevel = enhanceFactor.getActiveValue();
                }
                // enhanced stays null unless a scan converter exists and the enhance level is
                // above 0; the output size comes from the BASE setting, which this path requires
                // to be present.
                if (scanConverter != null && enhanceLevel > 0) {
                    NoiseStage imageSize = (NoiseStage) ((UltrasoundDevice) device).getSetting(Setting.SettingKey.BASE.toString());
                    int imageWidth = imageSize.getWidth();
                    int imageHeight = imageSize.getHeight();
                    enhanced = scanConverter.convert(bmode, imageWidth, imageHeight,enhanceLevel);
                }
                // steerDegree is 0 unless compounding is on, so non-compound frames are tagged
                // with 0.
                DataSet result = assembleResult(bmode, enhanced, (byte[]) parts.get("suffix_data"), modType, steerDegree);
                // Without a listener, the result is built but not published.
                if (((UltrasoundDevice) device).listener != null) {
                    // A new map is built for each frame, holding the DataSet under "raw_image".
                    Map<String, Object> resultMap = new HashMap<>();
                    resultMap.put("raw_image",result);
                    ((UltrasoundDevice) device).listener.onDataReceived(resultMap);
                }
            }
        }
    }

    /**
     * Builds the B-mode record: dets goes through postProcess while enh is stored as given, and
     * each field is filled only when its setting exists, otherwise keeping the BModeData default.
     */
    @Override
    public BModeData buildTransferData(byte[] dets, byte[] enh){
        byte[] phEcho = postProcess.process(dets);
        BModeData tb = new BModeData();
        tb.data = phEcho;
        tb.enhanced = enh;
        NoiseStage imageSize = (NoiseStage) ((UltrasoundDevice) currentState).getSetting(Setting.SettingKey.BASE.toString());
        if (imageSize !=null) {
            tb.width = imageSize.getWidth();
            tb.height = imageSize.getHeight();
            tb.baseOffset = imageSize.getOffset();
            tb.baseSpan = imageSize.getSpan();
        }
        GrayMapSetting mapSetting = (GrayMapSetting) ((UltrasoundDevice) currentState).getSetting(Setting.SettingKey.GRAY_MAP.toString());
        if(mapSetting != null) {
            tb.grayMap = mapSetting.getGrayMap();
        }
        RangeControl gain = (RangeControl) ((UltrasoundDevice) currentState).getSetting(Setting.SettingKey.GAIN.toString());
        if (gain != null) {
            tb.gain = gain.getLevel();
        }
        // Step, weight and level are all taken at the same effective index, so they describe one
        // zoom entry.
        ZoomCurve zoomCurve = (ZoomCurve) ((UltrasoundDevice) currentState).getSetting(Setting.SettingKey.ZOOM.toString());
        if (zoomCurve!=null) {
            tb.zoomStep = zoomCurve.stepAt( zoomCurve.effectiveIndex());
            tb.zoomWeight = zoomCurve.weightAt(zoomCurve.effectiveIndex());
            tb.zoomLevel = zoomCurve.levelAt(zoomCurve.effectiveIndex());
        }

        // The enhance, harmonic, focus and compound fields are filled only inside this block, so a
        // device without DYNAMIC_RANGE leaves them at their defaults even if those settings exist.
        BoundedSetting kneeSetting = (BoundedSetting) ((UltrasoundDevice) currentState).getSetting(Setting.ImageFeature.DYNAMIC_RANGE.toString());
        if (kneeSetting != null) {
            tb.hasDynamicRange = true;
            tb.dynamicRange = kneeSetting.getActiveValue();
            Setting enhanceGenericSetting =  currentState.getSetting(Setting.ImageFeature.IMAGE_ENHANCE.toString());
            // The instanceof test leaves enhanceLevel at its default when IMAGE_ENHANCE is absent
            // or is not a StartStage.
            if (enhanceGenericSetting instanceof StartStage) {
                StartStage enhanceSetting = (StartStage) enhanceGenericSetting;
                tb.enhanceLevel = enhanceSetting.getActiveValue();
            }
            CompressorStage pSetting = (CompressorStage) ((UltrasoundDevice) currentState).getSetting(Setting.ImageFeature.HARMONIC.toString());
            if (pSetting != null) {
                // The harmonic value is looked up at the current index, so index and value stay
                // paired.
                tb.harmonicIndex = pSetting.getIndex();
                tb.harmonicValue = pSetting.valueAt(pSetting.getIndex());
            }
            HarmonicStage fSetting = (HarmonicStage) ((UltrasoundDevice) currentState).getSetting(Setting.ImageFeature.FOCUS.toString());
            tb.hasDynamicRange = true;
            if (fSetting != null) {
                tb.focus = fSetting.valueAt(fSetting.getIndex());
            }
            CompoundScanItem cSetting = (CompoundScanItem) ((UltrasoundDevice) currentState).getSetting(Setting.ImageFeature.COMPOUND.toString());
            if (cSetting != null) {
                tb.compound = cSetting.isEffective();
            }

        }
        return tb;
    }
    /**
     * Builds the colour record from the COLOR_* settings, each of them optional, and passes it
     * with the B-mode record to spectrumSource, together with the PRF index, or 0 when no PRF
     * setting exists.
     */
    @Override
    public ColorData buildColorData(BModeData tb, byte[] cdata){

        ColorData cb = new ColorData();
        SpeechStage reverseSetting = (SpeechStage) ((UltrasoundDevice) currentState).getSetting(Setting.ColorParam.COLOR_F0.toString());
        if (reverseSetting != null) {
            cb.f0 = reverseSetting.getValue();
        }
        RangeSetting sSetting = (RangeSetting) ((UltrasoundDevice) currentState).getSetting(Setting.ColorParam.COLOR_POWER_GAIN.toString());
        if (sSetting != null) {
            cb.gain = sSetting.getActiveValue();
        }

        RangedIntSetting pSetting = (RangedIntSetting) ((UltrasoundDevice) currentState).getSetting(Setting.ColorParam.COLOR_POWER_WF.toString());
        if (pSetting != null) {
            cb.wallFilter = pSetting.getCurrentValue();
        }
        PowerRangeSetting prfSetting = (PowerRangeSetting) ((UltrasoundDevice) currentState).getSetting(Setting.ColorParam.COLOR_POWER_PRF.toString());
        if (prfSetting != null) {
            // prf is the table value at the index from getValue7(); the same index is passed to
            // spectrumSource below.
            cb.prf = prfSetting.valueAt(prfSetting.getValue7());
        }
        PowerFocusSetting fSetting = (PowerFocusSetting) ((UltrasoundDevice) currentState).getSetting(Setting.ColorParam.COLOR_POWER_FOCUS.toString());
        if (fSetting != null) {
            cb.focus = fSetting.getRow(fSetting.getActiveGain());
        }
        WindowStage qSetting = (WindowStage) ((UltrasoundDevice) currentState).getSetting(Setting.ColorParam.COLOR_POWER_QUADRANGLE.toString());
        if (qSetting != null) {
            cb.top = qSetting.getTop();
            cb.bottom = qSetting.getBottom();
            cb.left = qSetting.getLeft();
            cb.right = qSetting.getRight();
            cb.steer = qSetting.scaleFor(qSetting.getIndex());
        }
        // raw and data reference the same array. assembleResult later replaces data with the
        // shaded result, so raw keeps the unshaded data.
        cb.raw = cdata;
        cb.data = cdata;
        return spectrumSource.apply(cb, tb, prfSetting != null ? prfSetting.getValue7() : 0);
    }

    /**
     * Builds the PW record from the PW_* settings, each of them optional, then loads pwdata into
     * pwSource to fill the block lists.
     */
    @Override
    PwData buildPwData(BModeData tb, byte[] pwdata){
        PwData tbdata = new PwData();
        FocusStage f0 = (FocusStage) ((UltrasoundDevice)currentState).getSetting(Setting.PwParam.PW_F0.toString());
        if (f0 != null) {
            tbdata.f0 = f0.getValue();
        }
        PwDopplerParam prfSetting = (PwDopplerParam) ((UltrasoundDevice)currentState).getSetting(Setting.PwParam.PW_PRF.toString());
        if (prfSetting != null) {
            // prf, scale and rate are read at one shared tag index, so they always describe the
            // same entry.
            tbdata.prf = prfSetting.getTagAt(prfSetting.getCurrentTag());
            tbdata.scale = prfSetting.getStepAt(prfSetting.getCurrentTag());
            tbdata.rate = prfSetting.getGainAt(prfSetting.getCurrentTag());
        }
        PwFocusSignal focusSetting = (PwFocusSignal) ((UltrasoundDevice)currentState).getSetting(Setting.PwParam.PW_FOCUS.toString());
        if (focusSetting != null) {
            tbdata.focus = focusSetting.getRow(focusSetting.getCurrent());
        }
        ValueList cSetting = (ValueList) ((UltrasoundDevice)currentState).getSetting(Setting.PwParam.PW_STEER.toString());
        if (cSetting != null) {
            tbdata.steer = cSetting.valueAt(cSetting.getValue2());
        }

        GainConfig gainControl = (GainConfig) ((UltrasoundDevice)currentState).getSetting(Setting.PwParam.PW_GAIN.toString());
        if (gainControl != null) {
            tbdata.gain = gainControl.getGain();
        }
        DynamicRangeSetting levelSetting = (DynamicRangeSetting) ((UltrasoundDevice)currentState).getSetting(Setting.PwParam.PW_DYNAMIC_RANGE.toString());
        if (levelSetting != null) {
            tbdata.dynamicRange = levelSetting.getValue8();
        }
        ChannelSetting fluxAdjust = (ChannelSetting) ((UltrasoundDevice)currentState).getSetting(Setting.PwParam.PW_VOLUME.toString());
        if (fluxAdjust != null) {
            tbdata.volumeTarget = fluxAdjust.getTarget();
            tbdata.volumeTotal = (int)fluxAdjust.getTotal();
            tbdata.volumeGain = fluxAdjust.getGain(fluxAdjust.getRawIndex());
            tbdata.volumeAlt = fluxAdjust.getAltValue();
        }
        AngleParameter speedSetting = (AngleParameter) ((UltrasoundDevice)currentState).getSetting(Setting.PwParam.PW_ANGLE.toString());
        if (speedSetting != null) {
            // The cast truncates toward zero, so 59.9f becomes 59 and -2.7f becomes -2.
            tbdata.angle = (int)speedSetting.getAngle();
        }
        tbdata.data = pwdata;
        // load() runs before the blocks are read, so both come from this frame.
        // data holds the same array that was passed to load().
        pwSource.load(pwdata);
        tbdata.compactBlocks = pwSource.getCompactBlocks();
        tbdata.dataBlocks = pwSource.getDataBlocks();
        return tbdata;
    }

    /**
     * Builds the power record; unlike buildColorData, it reads gain, wall filter, PRF, focus and
     * quadrangle without null checks, so all five settings must be present on the device.
     */
    @Override
    PowerData buildColorPowerData(BModeData tb, byte[] dets){
        PowerData cb = new PowerData();
        RangeSetting sSetting = (RangeSetting) ((UltrasoundDevice) currentState).getSetting(Setting.ColorParam.COLOR_POWER_GAIN.toString());
        cb.gain = sSetting.getActiveValue();
        RangedIntSetting pSetting = (RangedIntSetting) ((UltrasoundDevice) currentState).getSetting(Setting.ColorParam.COLOR_POWER_WF.toString());
        cb.wallFilter = pSetting.getCurrentValue();
        PowerRangeSetting prfSetting = (PowerRangeSetting) ((UltrasoundDevice) currentState).getSetting(Setting.ColorParam.COLOR_POWER_PRF.toString());
        cb.prf = prfSetting.valueAt(prfSetting.getValue7());
        PowerFocusSetting fSetting = (PowerFocusSetting) ((UltrasoundDevice) currentState).getSetting(Setting.ColorParam.COLOR_POWER_FOCUS.toString());
        cb.focus = fSetting.getRow(fSetting.getActiveGain());
        WindowStage qSetting = (WindowStage) ((UltrasoundDevice) currentState).getSetting(Setting.ColorParam.COLOR_POWER_QUADRANGLE.toString());
        cb.top = qSetting.getTop();
        cb.bottom = qSetting.getBottom();
        cb.left = qSetting.getLeft();
        cb.right = qSetting.getRight();
        cb.steer = qSetting.scaleFor(qSetting.getIndex());

        // raw and data each get their own copy, so neither shares an array with dets or with each
        // other.
        cb.raw = new byte[dets.length];
        System.arraycopy(dets, 0, cb.raw, 0, cb.raw.length);
        cb.data = new byte[dets.length];
        System.arraycopy(dets, 0, cb.data, 0, cb.data.length);
        // The PRF index passed to colorSource is the same one used to look up cb.prf.
        return colorSource.apply(cb, tb, prfSetting.getValue7());
    }

    /**
     * Fills the shared metadata, builds the B-mode record once, then adds the records for the
     * current mode; a mode other than B, BM, BC, BP or BD returns only the metadata.
     */
    public DataSet assembleResult(byte[] dets, byte[] enh, byte[] cdata,String mod, float steerDegree){
        DataSet imageData = new DataSet();
        // collectTime is the moment of assembly, not of acquisition.
        imageData.collectTime = new Date();
        imageData.probeName = currentState.getProbe().getModel();
        imageData.deviceId = currentState.getProbe().getSerialNumber();
        imageData.label = currentState.getActiveGroup().getName();
        imageData.preset = currentState.selectChannel().getName();


        BModeData tb = buildTransferData(dets, enh);
        // Set after building because buildTransferData takes no steer input.
        tb.steerDegree = steerDegree;
        if (mod.equals(Setting.ScanMode.MODE_B.toString())){
            // A null image leaves the DataSet without "b_data".
            if (tb.data != null) {
                tb.data = renderer.encode(tb.data);
                tb.enhanced = renderer.encode(tb.enhanced);
                imageData.data.put("b_data", tb);
            }
        }
        else if (mod.equals(Setting.ScanMode.MODE_BM.toString())){
            if (tb.data != null) {
                tb.data = renderer.encode(tb.data);
                tb.enhanced = renderer.encode(tb.enhanced);
                imageData.data.put("b_data", tb);
                // withBmLine returns the DataSet kept from here on, and the BM_LINE setting must
                // exist for this call.
                imageData = RawData.withBmLine(imageData, ((BmLineParam) ((UltrasoundDevice)currentState).getSetting(Setting.SettingKey.BM_LINE.toString())).getLine());
            }
        }
        else if (mod.equals(Setting.ScanMode.MODE_BC.toString())){
            // Without cdata, BC, BP and BD return metadata only, with no "b_data" even though the
            // B-mode record was built.
            if (cdata == null) {
                return imageData;
            }
            else {
                // Colour data is assembled before shading, so the overlay sees the unshaded B-mode
                // image.
                ColorData cb = buildColorData(tb, cdata);
                tb.data = renderer.encode(tb.data);
                tb.enhanced = renderer.encode(tb.enhanced);
                // Colour and power data pass through decode while the B-mode data is encoded; BD
                // below leaves the PW data as built.
                cb.data = renderer.decode(cb.data);
                imageData.data.put("b_data", tb);
                imageData.data.put("color_data", cb);
            }
        }
        else if(mod.equals(Setting.ScanMode.MODE_BP.toString())) {
            if (cdata == null) {
                return imageData;
            }
            else {
                PowerData cb = buildColorPowerData(tb, cdata);
                tb.data = renderer.encode(tb.data);
                tb.enhanced = renderer.encode(tb.enhanced);
                cb.data = renderer.decode(cb.data);
                imageData.data.put("b_data", tb);
                imageData.data.put("power_data", cb);
            }
        }
        else if(mod.equals(Setting.ScanMode.MODE_BD.toString())) {
            if (cdata == null) {
                return imageData;
            }
            else {
                PwData tbdata = buildPwData(tb, cdata);
                tb.data = renderer.encode(tb.data);
                tb.enhanced = renderer.encode(tb.enhanced);
                imageData.data.put("b_data", tb);
                imageData.data.put("pw_data", tbdata);
            }
        }
        return imageData;
    }

}
