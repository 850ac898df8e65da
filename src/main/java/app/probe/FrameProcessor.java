/*
 * handleResponse drives each frame: it records the device as currentState, resolves the scan mode,
 * and pulls the image and its side data out of the response through imageSource. It can then run
 * the image through processor for compounding or biopsy enhancement, enhance it with
 * scanConverter, and hand the result to buildFrame. buildFrame and the three mode builders read
 * every parameter from currentState, so they rely on handleResponse having set it first. The
 * color, power and PW builders pass their frames to spectrumSource, colorSource and pwSource, and
 * renderer encodes or decodes the image arrays last.
 */
package app.probe;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.data.BModeData;
import app.data.ColorData;
import app.data.DataSet;
import app.data.PowerData;
import app.data.PwData;
import app.data.RawData;
import imaging.ImageEnhancer;

/**
 * Turns each device response into a DataSet for the current scan mode and publishes it to
 * the device's result listener.
 */
class FrameProcessor extends ResponseHandler {

    /**
     * Applied to each color-flow frame in buildColorData together with the PRF index; its return
     * value becomes the ColorData that is published.
     */
    public Stage spectrumSource;
    /**
     * Same role as spectrumSource, but for power-mode frames in buildColorPowerData.
     */
    public FrameFilter colorSource;
    /**
     * Reloaded with each PW frame's suffix bytes in buildPwData before its block lists are read,
     * so it reflects only the latest frame.
     */
    public BlockSource pwSource;
    /**
     * Splits each device response into a map with b_data, suffix_data and miscs entries; a null
     * map means no frame is published.
     */
    public ModeTable2 imageSource;
    /**
     * When set, handleResponse asks it for a new processor on the first frame and whenever the
     * mode string changes; when null, processor is never replaced here.
     */
    AppState processorFactory;
    /**
     * Produces the enhanced image only when the IMAGE_ENHANCE level is above zero; otherwise the
     * frame's enhanced field stays null.
     */
    public ImageEnhancer scanConverter;
    public BytesHelper dopplerOverlay;
    /**
     * Compounding and biopsy-enhancement step; when null, both features count as unavailable and
     * frames pass through unprocessed.
     */
    public ImageSaver processor;

    /**
     * Runs on the image in buildTransferData, before renderer encodes the result in buildFrame.
     */
    public PostProcessor postProcess = PostProcessor.NONE;
    /**
     * Encodes the B-mode data and enhanced arrays and decodes the color and power data arrays as
     * the last step of buildFrame; PW data does not pass through it.
     */
    public ByteCodec renderer = CodecDefaults.IDENTITY;
    /**
     * Mode for which processor was last created, compared by string value.
     */
    String currentMode;
    /**
     * Set from the channel at the top of every handleResponse call, even when that call then
     * returns early; every builder reads its settings from here.
     */
    UltrasoundDevice currentState;
    /**
     * lastEnhanced caches the processor output for reuse by a later PW frame and is cleared
     * whenever neither compounding nor biopsy enhancement applies; lastRaw keeps the raw frame
     * last sent to processor.
     */
    byte[] lastRaw, lastEnhanced;

    /**
     * Parameters are positional: the caller passes the processed image as raw and the enhanced
     * image as sc. Metadata comes from currentState, the image goes through buildTransferData, and
     * the mode string picks which extra frame, if any, is added next to b_data.
     */
    private DataSet buildFrame(byte[] raw, byte[] sc, byte[] suffix,
                                    Map miscs, String mode, float dir) {
        DataSet dataSet = new DataSet();
        dataSet.collectTime = new Date();
        dataSet.probeName = currentState.getProbe().getModel();
        dataSet.deviceId = currentState.getProbe().getSerialNumber();
        dataSet.label = currentState.getActiveGroup().getName();
        dataSet.preset = currentState.selectChannel().getName();

        BModeData transferFrame = buildTransferData(raw, sc);
        transferFrame.steerDegree = dir;

        // Modes are compared as strings against the enum names, so a mode string matching none of
        // the five branches leaves dataSet.data as the DataSet constructor set it.
        if (mode.equals(Setting.ScanMode.MODE_B.toString())) {
            transferFrame.data = renderer.encode(transferFrame.data);
            transferFrame.enhanced = renderer.encode(transferFrame.enhanced);
            Map map = new HashMap();
            map.put("b_data", transferFrame);
            dataSet.data = map;
        } else if (mode.equals(Setting.ScanMode.MODE_BM.toString())) {
            transferFrame.data = renderer.encode(transferFrame.data);
            transferFrame.enhanced = renderer.encode(transferFrame.enhanced);
            Map map = new HashMap();
            map.put("b_data", transferFrame);
            dataSet.data = map;

            // The BM_LINE setting must exist and be a BmLineParam; its line is applied after the B
            // frame is encoded.
            BmLineParam bmLineParam = (BmLineParam) currentState
                    .getSetting(Setting.SettingKey.BM_LINE.toString());
            // withBmLine may return a different DataSet, so the result is reassigned.
            dataSet = RawData.withBmLine(dataSet, bmLineParam.getLine());
        } else if (mode.equals(Setting.ScanMode.MODE_BC.toString())) {
            // Built before the next lines encode the B arrays, so during the spectrumSource call
            // the B frame still holds unencoded data.
            ColorData colorFrame = buildColorData(transferFrame, suffix);
            transferFrame.data = renderer.encode(transferFrame.data);
            transferFrame.enhanced = renderer.encode(transferFrame.enhanced);
            // The color data is decoded, the opposite direction from the B arrays.
            colorFrame.data = renderer.decode(colorFrame.data);
            Map map = new HashMap();
            map.put("b_data", transferFrame);
            map.put("color_data", colorFrame);
            dataSet.data = map;
        } else if (mode.equals(Setting.ScanMode.MODE_BP.toString())) {
            // As in the BC branch, the power frame is built from the unencoded B frame and its
            // data is decoded afterwards.
            PowerData colorFrame = buildColorPowerData(transferFrame, suffix);
            transferFrame.data = renderer.encode(transferFrame.data);
            transferFrame.enhanced = renderer.encode(transferFrame.enhanced);
            colorFrame.data = renderer.decode(colorFrame.data);
            Map map = new HashMap();
            map.put("b_data", transferFrame);
            map.put("power_data", colorFrame);
            dataSet.data = map;
        } else if (mode.equals(Setting.ScanMode.MODE_BD.toString())) {
            // pwSource is loaded with the suffix here, before the B arrays are encoded; the PW
            // data itself is left as built.
            PwData pwData = buildPwData(transferFrame, suffix);
            transferFrame.data = renderer.encode(transferFrame.data);
            transferFrame.enhanced = renderer.encode(transferFrame.enhanced);
            Map map = new HashMap();
            map.put("b_data", transferFrame);
            map.put("pw_data", pwData);
            dataSet.data = map;
        }

        // Added after the mode branch, so in BM mode it goes into the data map of the DataSet
        // returned by withBmLine.
        if (miscs != null) {
            dataSet.data.put("miscs", miscs);
        }

        return dataSet;
    }

    @Override
    void handleResponse(byte[] data, Map miscs, Channel dp) {
        this.currentState = (UltrasoundDevice) dp;

        // Falls back to B mode when the device has no MODE setting.
        String mode = Setting.ScanMode.MODE_B.toString();
        ModeSelectStage modeSelectStage = (ModeSelectStage) currentState
                .getSetting(Setting.SettingKey.MODE.toString());
        if (modeSelectStage != null) {
            mode = modeSelectStage.getMode();
        }

        // This check comes after currentState is set, so even a rejected response updates it.
        if (miscs == null) {
            return;
        }

        CompoundScanItem compoundSetting = (CompoundScanItem) currentState
                .getSetting(Setting.ImageFeature.COMPOUND.toString());
        // The first call and any later mode change both create a fresh processor, and currentMode
        // then follows mode.
        if (processorFactory != null) {
            if (currentMode == null) {
                currentMode = mode;
                processor = processorFactory.createProcessor(mode);
            }

            if (!currentMode.equals(mode)) {
                currentMode = mode;
                processor = processorFactory.createProcessor(mode);
            }
        }

        // A missing key counts as disabled; a present value must be a Boolean for the cast to
        // unbox.
        boolean compoundEnabled = miscs.containsKey("compound_enabled")
                ? (boolean) miscs.get("compound_enabled") : false;
        boolean compoundAvailable = false;
        float compoundSteerDegree = 0;
        // Compounding needs the COMPOUND setting, the per-frame flag, the setting reporting itself
        // effective, and a processor to run it.
        if (compoundSetting != null && compoundEnabled) {
            compoundAvailable = compoundSetting.isEffective();
            if (processor == null) {
                compoundAvailable = false;
            }

            if (compoundAvailable) {
                // Read only when compounding applies; otherwise the degree stays 0 unless biopsy
                // enhancement sets it below. The value must be a Float for the cast to unbox.
                compoundSteerDegree = (float) miscs.get("compound_steer_degree");
            }
        }

        ZoomCurve zoomSetting = (ZoomCurve) currentState.getSetting(
                Setting.SettingKey.ZOOM.toString());
        // ZOOM is read with no null check, so the device must carry that setting.
        int zoomLevel = zoomSetting.effectiveIndex();

        Map results = imageSource.fetchFrame(data, mode);
        if (results != null) {
            byte[] raw = (byte[]) results.get("b_data");
            byte[] sc;

            BeamSteering beamSteeringSetting = (BeamSteering) currentState
                    .getSetting(Setting.ImageFeature.BIOPSY_ENHANCE.toString());
            boolean biopsyEnhanceOn = false;
            float angle = 0, countRate = 0;
            // Biopsy enhancement is considered only when the setting reports inverted and the
            // frame's own flag is set. It then overrides the steer degree from miscs even when
            // compounding is off, and takes both angles from the setting.
            if (beamSteeringSetting != null && beamSteeringSetting.isInverted()) {
                biopsyEnhanceOn = (boolean) (miscs.containsKey("biopsy_enhance_enabled")
                        ? (boolean) miscs.get("biopsy_enhance_enabled") : false);
                if (biopsyEnhanceOn) {
                    compoundSteerDegree = (float) miscs.get("compound_steer_degree");
                    angle = beamSteeringSetting.getSteeredAngle();
                    countRate = beamSteeringSetting.getAngle();
                }
            }

            boolean biopsyAvailable = false;
            if (biopsyEnhanceOn && processor != null) {
                biopsyAvailable = true;
            }

            byte[] enhanced = null;
            // With neither feature on, the raw image is used directly and the cache is cleared, so
            // a later reuse cannot pick up a frame from an earlier enhanced run.
            if (!compoundAvailable && !biopsyAvailable) {
                sc = raw;
                lastEnhanced = null;
            } else {
                // Only BD mode can reuse the cached image; every other mode processes each frame.
                // Trace in BD with a PW_SINGLE_TASK setting that is disabled and compound_invalid
                // false: usingOld becomes false, the frame is processed and the setting is
                // enabled. On the next frame the setting is already enabled, so usingOld stays
                // true and the cached image is reused.
                boolean usingOld = true;
                if (mode.equals(Setting.ScanMode.MODE_BD.toString())) {
                    boolean pwFrameInvalid = miscs.containsKey("compound_invalid")
                            ? (boolean) miscs.get("compound_invalid") : false;
                    //if the pw frame is invalid, reuse the old data
                    BypassStage pwSingleOrCompoundSetting = (BypassStage) currentState.
                            getSetting(Setting.PwParam.PW_SINGLE_TASK.toString());
                    if (null != pwSingleOrCompoundSetting) {
                        if (!pwSingleOrCompoundSetting.isEnabled()) {
                            usingOld = pwFrameInvalid;
                            // Enabling the setting here means the next BD frame skips this branch
                            // and keeps usingOld true.
                            pwSingleOrCompoundSetting.enable();
                        }
                    } else {
                        // Without the setting, each BD frame is reused only if its own
                        // compound_invalid flag is set.
                        usingOld = pwFrameInvalid;
                    }
                } else {
                    usingOld = false;
                }
                if (usingOld) {
                    // With nothing cached yet, the raw image stands in.
                    if (lastEnhanced != null) {
                        sc = lastEnhanced;
                    } else {
                        sc = raw;
                    }
                } else {
                    // Both caches are updated around the processor call; if it returns null,
                    // lastEnhanced becomes null and this frame is not published.
                    lastRaw = raw;
                    sc = processor.processWithFlags(raw, compoundSteerDegree, zoomLevel,
                            mode, compoundAvailable, biopsyAvailable, angle, countRate);
                    lastEnhanced = sc;
                }
            }

            if (sc != null) {
                StartStage enhance = (StartStage) currentState.getSetting(
                        Setting.ImageFeature.IMAGE_ENHANCE.toString());
                int enhanceLevel = 0;
                if (enhance != null) {
                    enhanceLevel = enhance.getActiveValue();
                }

                // Enhancement runs on the chosen image, raw or processed, and needs both a
                // converter and a level above zero; it reads the BASE width and height, so that
                // setting must exist.
                if (scanConverter != null && enhanceLevel > 0) {
                    NoiseStage noiseTegela = (NoiseStage) currentState.
                            getSetting(Setting.SettingKey.BASE.toString());
                    int imageWidth = noiseTegela.getWidth();
                    int imageHeight = noiseTegela.getHeight();
                    enhanced = scanConverter.convert(sc, imageWidth, imageHeight, enhanceLevel);
                }

                // The side data from imageSource, not the miscs argument of this call, is what
                // buildFrame stores in the DataSet.
                Map map2 = (Map) results.get("miscs");
                // The enhanced image is passed as the second argument and ends up in the transfer
                // frame's enhanced field, with the steer degree in its steerDegree field.
                DataSet dataSet = buildFrame(sc, enhanced,
                        (byte[]) results.get("suffix_data"), map2, mode, compoundSteerDegree);

                // The frame is still built when no listener is set, but it is then dropped.
                if (currentState.listener != null) {
                    Map map = new HashMap();
                    map.put("raw_image", dataSet);
                    currentState.listener.onDataReceived(map);
                }
            }
        }

    }

    /**
     * BASE, GRAY_MAP, GAIN and ZOOM are read without null checks, so all four settings must exist.
     * DYNAMIC_RANGE gates a second group: when it is present, HARMONIC, FOCUS, COMPOUND and, if an
     * enhanced image was given, IMAGE_ENHANCE are read too and must exist; when it is absent those
     * fields keep their defaults.
     */
    BModeData buildTransferData(byte[] image, byte[] acAugData) {
        byte[] data = postProcess.process(image);

        BModeData transferFrame = new BModeData();
        transferFrame.data = data;
        transferFrame.enhanced = acAugData;

        NoiseStage baseSetting = (NoiseStage) currentState
                .getSetting(Setting.SettingKey.BASE.toString());
        transferFrame.width = baseSetting.getWidth();
        transferFrame.height = baseSetting.getHeight();
        transferFrame.baseOffset = baseSetting.getOffset();
        transferFrame.baseSpan = baseSetting.getSpan();

        GrayMapSetting grayMapSetting = (GrayMapSetting) currentState.
                getSetting(Setting.SettingKey.GRAY_MAP.toString());
        transferFrame.grayMap = grayMapSetting.getGrayMap();

        RangeControl gainSetting = (RangeControl) currentState
                .getSetting(Setting.SettingKey.GAIN.toString());
        transferFrame.gain = gainSetting.getLevel();

        ZoomCurve zoomSetting = (ZoomCurve) currentState
                .getSetting(Setting.SettingKey.ZOOM.toString());
        // All three zoom values come from the same effective index that handleResponse passes to
        // processor.
        transferFrame.zoomStep = zoomSetting.stepAt(zoomSetting.effectiveIndex());
        transferFrame.zoomWeight = zoomSetting.weightAt(zoomSetting.effectiveIndex());
        transferFrame.zoomLevel = zoomSetting.levelAt(zoomSetting.effectiveIndex());

        BoundedSetting dynamicRangeSetting = (BoundedSetting) currentState
                .getSetting(Setting.ImageFeature.DYNAMIC_RANGE.toString());
        if (dynamicRangeSetting != null) {
            transferFrame.hasDynamicRange = true;
            transferFrame.dynamicRange = dynamicRangeSetting.getActiveValue();

            // enhanceLevel is set only for frames that actually carry an enhanced image.
            if (acAugData != null) {
                StartStage imageEnhanceSetting = (StartStage) currentState
                        .getSetting(Setting.ImageFeature.IMAGE_ENHANCE.toString());
                transferFrame.enhanceLevel = imageEnhanceSetting.getActiveValue();
            }

            CompressorStage harmonicSetting = (CompressorStage) currentState.getSetting(
                    Setting.ImageFeature.HARMONIC.toString());
            transferFrame.harmonicIndex = harmonicSetting.getIndex();
            transferFrame.harmonicValue = harmonicSetting.valueAt(harmonicSetting.getIndex());

            HarmonicStage focusSetting = (HarmonicStage) currentState.getSetting(
                    Setting.ImageFeature.FOCUS.toString());
            transferFrame.hasDynamicRange = true;
            transferFrame.focus = focusSetting.valueAt(focusSetting.getIndex());

            CompoundScanItem compoundSetting = (CompoundScanItem) currentState.getSetting(
                    Setting.ImageFeature.COMPOUND.toString());
            transferFrame.compound = compoundSetting.isEffective();
        }

        return transferFrame;
    }

    /**
     * Copies the color parameters from currentState into a new ColorData, attaches the suffix
     * bytes, and returns whatever spectrumSource.apply makes of it and the B frame.
     */
    ColorData buildColorData(BModeData image, byte[] acAugData) {
        ColorData colorFrame = new ColorData();

        SpeechStage frequencySetting = (SpeechStage) currentState
                .getSetting(Setting.ColorParam.COLOR_F0.toString());
        colorFrame.f0 = frequencySetting.getValue();

        RangeSetting gainSetting = (RangeSetting) currentState
                .getSetting(Setting.ColorParam.COLOR_POWER_GAIN.toString());
        colorFrame.gain = gainSetting.getActiveValue();

        RangedIntSetting lineDensitySetting = (RangedIntSetting) currentState.
                getSetting(Setting.ColorParam.COLOR_POWER_WF.toString());
        colorFrame.wallFilter = lineDensitySetting.getCurrentValue();

        PowerRangeSetting frequencyRangeSetting =
                (PowerRangeSetting) currentState.getSetting
                        (Setting.ColorParam.COLOR_POWER_PRF.toString());

        // The same PRF index picks the prf value here and is passed to spectrumSource.apply below.
        colorFrame.prf = frequencyRangeSetting.valueAt(frequencyRangeSetting.getValue7());

        PowerFocusSetting powerFocusSetting = (PowerFocusSetting) currentState
                .getSetting(Setting.ColorParam.COLOR_POWER_FOCUS.toString());
        // The focus row is chosen by the focus setting's active gain index.
        colorFrame.focus = powerFocusSetting.getRow(powerFocusSetting.getActiveGain());

        WindowStage quadrangleSetting = (WindowStage) currentState
                .getSetting(Setting.ColorParam.COLOR_POWER_QUADRANGLE.toString());
        colorFrame.top = quadrangleSetting.getTop();
        colorFrame.bottom = quadrangleSetting.getBottom();
        colorFrame.left = quadrangleSetting.getLeft();
        colorFrame.right = quadrangleSetting.getRight();
        colorFrame.steer = quadrangleSetting.scaleFor(quadrangleSetting.getIndex());

        //img
        colorFrame.raw = acAugData;
        //raw
        colorFrame.data = acAugData;

        // data and raw both reference acAugData itself, whereas buildColorPowerData gives each
        // its own copy.
        return spectrumSource.apply(colorFrame, image, frequencyRangeSetting.getValue7());
    }

    /**
     * Fills a PwData from the PW settings in currentState and the block lists of pwSource; each PW
     * setting read here has no null check and must exist.
     */
    PwData buildPwData(BModeData image, byte[] acAugData) {
        PwData pwData = new PwData();

        FocusStage frequencySetting = (FocusStage) currentState
                .getSetting(Setting.PwParam.PW_F0.toString());
        pwData.f0 = frequencySetting.getValue();

        PwDopplerParam dopplerSetting = (PwDopplerParam) currentState
                .getSetting(Setting.PwParam.PW_PRF.toString());
        // prf, scale and rate come from three tables read at the same current tag index.
        pwData.prf = dopplerSetting.getTagAt(dopplerSetting.getCurrentTag());

        pwData.scale = dopplerSetting.getStepAt(dopplerSetting.getCurrentTag());
        pwData.rate = dopplerSetting.getGainAt(dopplerSetting.getCurrentTag());

        PwFocusSignal dopplerFocusSetting = (PwFocusSignal) currentState
                .getSetting(Setting.PwParam.PW_FOCUS.toString());
        pwData.focus = dopplerFocusSetting.getRow(dopplerFocusSetting.getCurrent());

        ValueList steerSetting = (ValueList) currentState
                .getSetting(Setting.PwParam.PW_STEER.toString());
        pwData.steer = steerSetting.valueAt(steerSetting.getValue2());

        GainConfig gainSetting = (GainConfig) currentState
                .getSetting(Setting.PwParam.PW_GAIN.toString());
        pwData.gain = gainSetting.getGain();

        DynamicRangeSetting dynamicRangeSetting = (DynamicRangeSetting) currentState
                .getSetting(Setting.PwParam.PW_DYNAMIC_RANGE.toString());
        pwData.dynamicRange = dynamicRangeSetting.getValue8();

        ChannelSetting samplingVolumeSetting = (ChannelSetting) currentState
                .getSetting(Setting.PwParam.PW_VOLUME.toString());
        pwData.volumeTarget = samplingVolumeSetting.getTarget();
        // The cast narrows the total to int.
        pwData.volumeTotal = (int) samplingVolumeSetting.getTotal();
        pwData.volumeGain = samplingVolumeSetting.getGain(samplingVolumeSetting.getRawIndex());

        pwData.volumeAlt = samplingVolumeSetting.getAltValue();

        pwData.data = acAugData;

        AngleParameter angleDialSetting = (AngleParameter) currentState
                .getSetting(Setting.PwParam.PW_ANGLE.toString());
        pwData.angle = (int) angleDialSetting.getAngle();

        BlockSource blockDataBuffer = pwSource;
        // load must run before the two getters, which report on the bytes just loaded; the same
        // buffer object serves every call.
        blockDataBuffer.load(acAugData);
        pwData.compactBlocks = blockDataBuffer.getCompactBlocks();
        pwData.dataBlocks = blockDataBuffer.getDataBlocks();

        return pwData;
    }

    /**
     * Mirrors buildColorData without the f0 field, passing the result through colorSource instead
     * of spectrumSource.
     */
    PowerData buildColorPowerData(BModeData image, byte[] acAugData) {
        PowerData colorFrame = new PowerData();

        RangeSetting gainSetting = (RangeSetting) currentState
                .getSetting(Setting.ColorParam.COLOR_POWER_GAIN.toString());
        colorFrame.gain = gainSetting.getActiveValue();

        RangedIntSetting lineDensitySetting = (RangedIntSetting) currentState.
                getSetting(Setting.ColorParam.COLOR_POWER_WF.toString());
        colorFrame.wallFilter = lineDensitySetting.getCurrentValue();

        PowerRangeSetting frequencyRangeSetting =
                (PowerRangeSetting) currentState.getSetting
                        (Setting.ColorParam.COLOR_POWER_PRF.toString());

        colorFrame.prf = frequencyRangeSetting.valueAt(frequencyRangeSetting.getValue7());

        PowerFocusSetting powerFocusSetting = (PowerFocusSetting) currentState
                .getSetting(Setting.ColorParam.COLOR_POWER_FOCUS.toString());
        colorFrame.focus = powerFocusSetting.getRow(powerFocusSetting.getActiveGain());

        WindowStage quadrangleSetting = (WindowStage) currentState
                .getSetting(Setting.ColorParam.COLOR_POWER_QUADRANGLE.toString());
        colorFrame.top = quadrangleSetting.getTop();
        colorFrame.bottom = quadrangleSetting.getBottom();
        colorFrame.left = quadrangleSetting.getLeft();
        colorFrame.right = quadrangleSetting.getRight();
        colorFrame.steer = quadrangleSetting.scaleFor(quadrangleSetting.getIndex());

        //img
        colorFrame.raw = new byte[acAugData.length];
        //raw
        colorFrame.data = new byte[acAugData.length];

        // raw and data are separate full-length copies of the suffix, so a later in-place change
        // to one array, by colorSource or renderer.decode, does not show in the other or in the
        // caller's buffer. acAugData must be non-null for its length to be read.
        System.arraycopy(acAugData, 0, colorFrame.raw, 0, colorFrame.raw.length);
        System.arraycopy(acAugData, 0, colorFrame.data, 0, colorFrame.data.length);

        return colorSource.apply(colorFrame, image, frequencyRangeSetting.getValue7());
    }
}
