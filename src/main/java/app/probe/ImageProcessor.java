package app.probe;

import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import imaging.ImageEnhancer;

/**
 * Turns one raw frame response into a frame.DataSet and passes it to the scan context's callback
 * under "raw_image". Every setting is looked up by the integer "tag" from params, so one processor
 * can serve several tags.
 */
public class ImageProcessor extends ResponseHandler {
	Map tagData = new HashMap<>();
	AppState filterFactory;
	ScanState context;

	public ImageSaver postFilter;
	String lastMode;
	public FrameUnpacker unpacker = FrameUnpacker.DEFAULT;
	public ImageEnhancer scanConverter;
	public FrameFilter statsCollector;
	public BytesHelper displayHelper;
	public Stage bandConfig;
	public ByteCodec fallbackConfig = Codecs.DEFAULT;
	public PwAnalyzer layoutHelper;
	public ListItem rawDecoder;

	ImageProcessor() {
	}

	@Override
	public void handleResponse(byte[] bytes, Map params, Channel channel) {

		String[] array = this.rawDecoder.getParamKeys();
		// The channel must be a ScanState or the cast throws. It is kept in a field because
		// buildResult and the build*Params helpers read it.
		this.context = (ScanState) channel;
		// "tag" must be present and an Integer. Unboxing a missing entry throws before any state
		// is touched.
		int optInt = (Integer) params.get("tag");
		this.tagData = this.context.getTagData(optInt);
		Map paramValuesMap = this.context.paramResolver.resolve(array, this.tagData);

		String mode = (String) paramValuesMap.get(Setting.SettingKey.MODE.toString());
		CompoundScanItem compoundScanItem = (CompoundScanItem) this.context.getSetting(Setting.ImageFeature.COMPOUND.toString(), optInt);
		// The post filter depends on the scan mode, so it is recreated whenever the mode changes
		if (this.filterFactory != null) {
			// On the first call the filter is created here. The equality check below then finds
			// the same mode and does not create it again.
			if (this.lastMode == null) {
				this.lastMode = mode;
				this.postFilter = this.filterFactory.create(mode);
			}
			if (!this.lastMode.equals(mode)) {
				this.lastMode = mode;
				this.postFilter = this.filterFactory.create(mode);
			}
		}
		int level = 0;
		// A missing "compound_enabled" entry counts as false.
		boolean booleanValue = params.containsKey("compound_enabled") ? ((Boolean) params.get("compound_enabled")).booleanValue() : false;
		float floatValue;
		boolean compound;
		// Compound processing needs an effective COMPOUND setting, the request flag and a post
		// filter. Otherwise the steer degree stays 0.
		if (compoundScanItem != null && booleanValue) {
			compound = compoundScanItem.isEffective();
			if (this.postFilter == null) {
				compound = false;
			}
			if (compound) {
				floatValue = (Float) params.get("compound_steer_degree");
			} else {
				floatValue = 0.0f;
			}
		} else {
			floatValue = 0;
			compound = false;
		}
		int zoomIndex = ((ZoomCurve) this.context.getSetting(Setting.SettingKey.ZOOM.toString(), optInt)).effectiveIndex();
		Map decoded = this.rawDecoder.decode(bytes, mode);
		if (decoded != null) {
			byte[] composite = (byte[]) decoded.get("b_data");
			BeamSteering beamSteering = (BeamSteering) this.context.getSetting(Setting.ImageFeature.BIOPSY_ENHANCE.toString(), optInt);
			float biopsyPrimary = 0;
			float biopsySecondary = 0;
			boolean biopsyEnhance = false;
			boolean biopsyEnabled = false;
			if (beamSteering != null) {
				if (beamSteering.isEffective()) {
					boolean booleanValue2 = params.containsKey("biopsy_enhance_enabled") ? ((Boolean) params.get("biopsy_enhance_enabled")).booleanValue() : false;
					if (booleanValue2) {
						biopsyEnabled = true;
						// When biopsy enhance applies, the steer degree is read from params even
						// if compound is off. buildResult records this value.
						floatValue = ((Float) params.get("compound_steer_degree")).floatValue();
						biopsyPrimary = beamSteering.getPrimary();
						biopsySecondary = beamSteering.getSecondary();
					}
				}
			}
			// Requiring postFilter here means process() below is only reached with a filter
			// present.
			biopsyEnhance = (biopsyEnabled && this.postFilter != null);
			if (compound || biopsyEnhance) {
				composite = this.postFilter.process(composite, floatValue, zoomIndex, mode, compound, biopsyEnhance, biopsyPrimary, biopsySecondary);
			}
			// A null result from the filter, or a missing "b_data" entry when no filter ran, drops
			// the frame without a callback.
			if (composite == null) {
				Log.e("TTTT", "processRawData compound error");
				return;
			}
			StartStage cachedFrame = (StartStage) this.context.getSetting(Setting.ImageFeature.IMAGE_ENHANCE.toString(), optInt);
			if (cachedFrame != null) {
				level = cachedFrame.getLevel();
			}
			byte[] aByteArray = null;
			// An enhanced image is produced only with an enhancer and a positive IMAGE_ENHANCE
			// level. Otherwise aByteArray stays null and buildParams leaves enhanceLevel unset.
			if (this.scanConverter != null && level > 0) {
				NoiseStage baseStage = (NoiseStage) this.context.getSetting(Setting.SettingKey.BASE.toString(), optInt);
				int width = baseStage.getWidth();
				int height = baseStage.getHeight();
				aByteArray = this.scanConverter.enhance(composite, width, height, level);
			}
			Map miscs = decoded.containsKey("miscs") ? (Map) decoded.get("miscs") : null;
			byte[] suffix = decoded.containsKey("suffix_data") ? (byte[]) decoded.get("suffix_data") : null;
			// The steer degree passed here is 0 unless compound or biopsy enhance applied.
			frame.DataSet buildResult = this.buildResult(composite, aByteArray, suffix, miscs, optInt, mode, floatValue);

			if (params.containsKey("sensor")) {
				buildResult.data.put("sensor", params.get("sensor"));
			}
			// Without a callback the built frame is discarded.
			if (this.context.callback != null) {
				Map map = new HashMap<>();
				map.put("raw_image", buildResult);
				this.context.callback.onFrame(map);
			}
		}
	}

	/**
	 * Fills the header fields, then a mode-specific data map. "b_data" always holds the ImageData
	 * with both B arrays passed through fallbackConfig.encode. colorBytes becomes the second entry
	 * for BC, BP and BD. "miscs" and "trans_index" are added to whichever map was built.
	 */
	private frame.DataSet buildResult(byte[] bData, byte[] imageData, byte[] colorBytes, Map miscs, int tag, String mode, float steerDegree) {
		frame.DataSet dataSet = new frame.DataSet();
		dataSet.time = new Date();
		dataSet.deviceModel = this.context.getDevice().getModel();
		dataSet.deviceSerial = this.context.getDevice().getSerialNumber();
		dataSet.transducer = this.context.getTransducer(tag).getName();
		dataSet.preset = this.context.getPreset(tag).getName();
		frame.ImageData params = this.buildParams(bData, imageData, tag);
		params.steerDegree = steerDegree;
		if (mode.equals(Setting.ScanMode.MODE_B.toString())) {
			params.bData = this.fallbackConfig.encode(params.bData);
			params.enhancedData = this.fallbackConfig.encode(params.enhancedData);
			Map values = new HashMap<>();
			values.put("b_data", params);
			dataSet.data = values;
		} else if (mode.equals(Setting.ScanMode.MODE_BM.toString())) {
			params.bData = this.fallbackConfig.encode(params.bData);
			params.enhancedData = this.fallbackConfig.encode(params.enhancedData);
			Map values = new HashMap<>();
			values.put("b_data", params);
			dataSet.data = values;
			// The BM line comes from the global setting, not the per-tag one. applyLine replaces
			// dataSet.
			BmLineParam bmLine = (BmLineParam) this.context.getGlobalSetting(Setting.SettingKey.BM_LINE.toString());
			dataSet = frame.RawData.applyLine(dataSet, bmLine.getLine());
		} else if (mode.equals(Setting.ScanMode.MODE_BC.toString())) {
			// Color params are built before the B arrays are encoded, so bandConfig.apply sees the
			// unpacked B data. The power and PW branches follow the same order.
			frame.ColorData colorData = this.buildColorParams(params, colorBytes, tag);
			params.bData = this.fallbackConfig.encode(params.bData);
			params.enhancedData = this.fallbackConfig.encode(params.enhancedData);
			// The color payload goes through decode, while the B arrays go through encode.
			colorData.data = this.fallbackConfig.decode(colorData.data);
			Map bcData = new HashMap<>();
			bcData.put("b_data", params);
			bcData.put("color_data", colorData);
			dataSet.data = bcData;
		} else if (mode.equals(Setting.ScanMode.MODE_BP.toString())) {
			frame.PowerData powerData = this.buildPowerParams(params, colorBytes, tag);
			params.bData = this.fallbackConfig.encode(params.bData);
			params.enhancedData = this.fallbackConfig.encode(params.enhancedData);
			powerData.data = this.fallbackConfig.decode(powerData.data);
			Map bpData = new HashMap<>();
			bpData.put("b_data", params);
			bpData.put("power_data", powerData);
			dataSet.data = bpData;
		} else if (mode.equals(Setting.ScanMode.MODE_BD.toString())) {
			frame.PwData pwParams = this.buildPwParams(params, colorBytes, tag);
			params.bData = this.fallbackConfig.encode(params.bData);
			params.enhancedData = this.fallbackConfig.encode(params.enhancedData);
			Map pwData = new HashMap<>();
			pwData.put("b_data", params);
			pwData.put("pw_data", pwParams);
			dataSet.data = pwData;
		}
		if (miscs != null) {
			dataSet.data.put("miscs", miscs);
		}
		dataSet.data.put("trans_index", tag);
		return dataSet;
	}

	frame.ImageData buildParams(byte[] bData, byte[] imageData, int tag) {
		// B data is stored unpacked. imageData is stored as given and may be null.
		byte[] decompressed = this.unpacker.unpack(bData);
		frame.ImageData dataSet = new frame.ImageData();
		dataSet.bData = decompressed;
		dataSet.enhancedData = imageData;
		NoiseStage baseStage = (NoiseStage) this.context.getSetting(Setting.SettingKey.BASE.toString(), tag);
		ZoomCurve zoomConfig = (ZoomCurve) this.context.getSetting(Setting.SettingKey.ZOOM.toString(), tag);

		dataSet.width = baseStage.getWidth();
		dataSet.height = baseStage.getHeight();
		dataSet.spacing = baseStage.getSpacing();
		dataSet.offset = baseStage.getOffset();
		dataSet.grayMap = ((GrayMapSetting) this.context.getSetting(Setting.SettingKey.GRAY_MAP.toString(), tag)).getGrayMap();
		dataSet.gain = ((RangeControl) context.getSetting(Setting.SettingKey.GAIN.toString(), tag)).getLevel();
		// Step, weight and level are all read at one effective index, the same index
		// handleResponse passes to the post filter.
		dataSet.zoomStep = zoomConfig.stepAt(zoomConfig.effectiveIndex());
		dataSet.zoomWeight = zoomConfig.weightAt(zoomConfig.effectiveIndex());
		dataSet.zoomLevel = zoomConfig.levelAt(zoomConfig.effectiveIndex());

		BoundedSetting highFreq = (BoundedSetting) this.context.getSetting(Setting.ImageFeature.DYNAMIC_RANGE.toString(), tag);
		// Extended fields are filled only when DYNAMIC_RANGE exists for the tag. HARMONIC, FOCUS
		// and COMPOUND are then expected for that tag too.
		if (highFreq != null) {
			dataSet.hasExtendedParams = true;
			dataSet.dynamicRange = highFreq.getValue();
			// enhanceLevel is set only when an enhanced image was produced.
			if (imageData != null) {
				dataSet.enhanceLevel = ((StartStage) this.context.getSetting(Setting.ImageFeature.IMAGE_ENHANCE.toString(), tag)).getLevel();
			}
			// 谐波成像使用
			CompressorStage harmonic = (CompressorStage) this.context.getSetting(Setting.ImageFeature.HARMONIC.toString(), tag);
			dataSet.harmonicIndex = harmonic.getCurrentIndex();
			dataSet.harmonicValue = harmonic.valueAt(harmonic.getCurrentIndex());

			// Focus
			HarmonicStage focus = (HarmonicStage) this.context.getSetting(Setting.ImageFeature.FOCUS.toString(), tag);
			dataSet.hasExtendedParams = true;
			dataSet.focus = focus.valueAt(focus.getCurrentIndex());
			dataSet.compound = ((CompoundScanItem) this.context.getSetting(Setting.ImageFeature.COMPOUND.toString(), tag)).isEffective();
		}
		return dataSet;
	}

	/**
	 * rawData and data both refer to the colorData array itself, so a change made through one
	 * shows in the other. The PRF index picks the prf value and is also passed to
	 * bandConfig.apply.
	 */
	frame.ColorData buildColorParams(frame.ImageData dataSet, byte[] colorData, int tag) {
		frame.ColorData parameter = new frame.ColorData();
		parameter.f0 = ((SpeechStage) this.context.getSetting(Setting.ColorParam.COLOR_F0.toString(), tag)).getValue();
		parameter.gain = ((SlopeStage) context.getSetting(Setting.ColorParam.COLOR_POWER_GAIN.toString(), tag)).getValue();
		parameter.wallFilter = ((RangedIntSetting) this.context.getSetting(Setting.ColorParam.COLOR_POWER_WF.toString(), tag)).getCurrentValue();

		PowerRangeSetting powerPrfCtrl = (PowerRangeSetting) this.context.getSetting(Setting.ColorParam.COLOR_POWER_PRF.toString(), tag);
		parameter.prf = powerPrfCtrl.valueAt(powerPrfCtrl.getCurrentIndex());
		PowerFocusSetting powerFocusCtrl = (PowerFocusSetting) this.context.getSetting(Setting.ColorParam.COLOR_POWER_FOCUS.toString(), tag);
		parameter.focus = powerFocusCtrl.getRow(powerFocusCtrl.getActiveGain());

		WindowStage powerQuadrangleCtrl = (WindowStage) this.context.getSetting(Setting.ColorParam.COLOR_POWER_QUADRANGLE.toString(), tag);
		parameter.top = powerQuadrangleCtrl.getTop();
		parameter.bottom = powerQuadrangleCtrl.getBottom();
		parameter.left = powerQuadrangleCtrl.getLeft();
		parameter.right = powerQuadrangleCtrl.getRight();
		parameter.steer = powerQuadrangleCtrl.steerAt(powerQuadrangleCtrl.getSteerIndex());

		parameter.rawData = colorData;
		parameter.data = colorData;
		return this.bandConfig.apply(parameter, dataSet, powerPrfCtrl.getCurrentIndex());
	}

	frame.PowerData buildPowerParams(frame.ImageData dataSet, byte[] colorData, int tag) {
		frame.PowerData parameter = new frame.PowerData();
		parameter.gain = ((SlopeStage) this.context.getSetting(Setting.ColorParam.COLOR_POWER_GAIN.toString(), tag)).getValue();
		parameter.wallFilter = ((RangedIntSetting) this.context.getSetting(Setting.ColorParam.COLOR_POWER_WF.toString(), tag)).getCurrentValue();
		PowerRangeSetting powerPrfCtrl = (PowerRangeSetting) this.context.getSetting(Setting.ColorParam.COLOR_POWER_PRF.toString(), tag);
		parameter.prf = powerPrfCtrl.valueAt(powerPrfCtrl.getCurrentIndex());
		PowerFocusSetting powerFocusCtrl = (PowerFocusSetting) this.context.getSetting(Setting.ColorParam.COLOR_POWER_FOCUS.toString(), tag);
		parameter.focus = powerFocusCtrl.getRow(powerFocusCtrl.getActiveGain());
		WindowStage powerQuadrangleCtrl = (WindowStage) this.context.getSetting(Setting.ColorParam.COLOR_POWER_QUADRANGLE.toString(), tag);
		parameter.top = powerQuadrangleCtrl.getTop();
		parameter.bottom = powerQuadrangleCtrl.getBottom();
		parameter.left = powerQuadrangleCtrl.getLeft();
		parameter.right = powerQuadrangleCtrl.getRight();
		parameter.steer = powerQuadrangleCtrl.steerAt(powerQuadrangleCtrl.getSteerIndex());
		// Data
		parameter.rawData = new byte[colorData.length];
		System.arraycopy(colorData, 0, parameter.rawData, 0, parameter.rawData.length);
		parameter.data = new byte[colorData.length];
		System.arraycopy(colorData, 0, parameter.data, 0, parameter.data.length);

		return this.statsCollector.apply(parameter, dataSet, powerPrfCtrl.getCurrentIndex());
	}

	frame.PwData buildPwParams(frame.ImageData dataSet, byte[] pwData, int tag) {
		frame.PwData parameter = new frame.PwData();
		// F0
		parameter.f0 = ((FocusStage) this.context.getSetting(Setting.PwParam.PW_F0.toString(), tag)).getValue();
		// PRF
		PwDopplerParam pwPrfCtrl = (PwDopplerParam) this.context.getSetting(Setting.PwParam.PW_PRF.toString(), tag);
		// prf, scale and rate are all taken at the same current tag so they stay consistent.
		parameter.prf = pwPrfCtrl.prfAt(pwPrfCtrl.getCurrentTag());
		parameter.scale = pwPrfCtrl.scaleAt(pwPrfCtrl.getCurrentTag());
		parameter.rate = pwPrfCtrl.rateAt(pwPrfCtrl.getCurrentTag());
		// Focus
		PwFocusStage pwfl = (PwFocusStage) this.context.getSetting(Setting.PwParam.PW_FOCUS.toString(), tag);
		parameter.focus = pwfl.focusAt(pwfl.getCurrentIndex());
		// Steer
		ValueList pwStr = (ValueList) this.context.getSetting(Setting.PwParam.PW_STEER.toString(), tag);
		parameter.steer = pwStr.valueAt(pwStr.getCurrentIndex());
		// Gain
		parameter.gain = ((ConnectTask) this.context.getSetting(Setting.PwParam.PW_GAIN.toString(), tag)).getValue();

		// Dynamic Range
		parameter.dynamicRange = ((DynamicRangeSetting) this.context.getSetting(Setting.PwParam.PW_DYNAMIC_RANGE.toString(), tag)).getValue();

		// Volume
		ChannelSetting volumeCtrl = (ChannelSetting) this.context.getSetting(Setting.PwParam.PW_VOLUME.toString(), tag);
		parameter.target = volumeCtrl.getTarget();
		// The cast truncates any fractional part of the total.
		parameter.total = (int) volumeCtrl.getTotal();
		parameter.volumeGain = volumeCtrl.getGain(volumeCtrl.getRawIndex());
		parameter.altValue = volumeCtrl.getAltValue();

		parameter.data = pwData;
		
		AngleParameter angleParam = (AngleParameter) context.getSetting(Setting.PwParam.PW_ANGLE.toString(), tag);
		parameter.angle = (int) angleParam.getAngle();
		
		// analyze must run before the two results are read.
		this.layoutHelper.analyze(pwData);
		parameter.primaryResult = this.layoutHelper.getPrimaryResult();
		parameter.secondaryResult = this.layoutHelper.getSecondaryResult();
		return parameter;
	}
}
