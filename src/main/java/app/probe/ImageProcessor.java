/*
 * Converts one probe frame into a per-mode DataSet for the scan context's listener. handleResponse
 * resolves the tag's settings and splits the bytes with rawDecoder. It may run the mode-specific
 * postFilter for compound or biopsy steering and the scanConverter for enhancement. buildResult
 * then assembles the payload through buildParams and one of buildColorParams, buildPowerParams or
 * buildPwParams. context is replaced at the start of every handleResponse and read by all the
 * builder methods, so they depend on that call having run first. postFilter and lastMode carry
 * over between frames.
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
import imaging.ImageEnhancer;

/**
 * Turns one raw frame response into a DataSet and passes it to the scan context's callback
 * under "raw_image". Every setting is looked up by the integer "tag" from params, so one processor
 * can serve several tags.
 */
public class ImageProcessor extends ResponseHandler {
	/**
	 * Beam settings of the current tag, replaced on every frame and passed to collectValues to
	 * resolve setting values.
	 */
	Map tagData = new HashMap<>();
	/**
	 * Source of mode-specific post filters; while it is null, handleResponse never creates or
	 * replaces postFilter.
	 */
	AppState filterFactory;
	ScanState context;

	public ImageSaver postFilter;
	/**
	 * Mode string the current postFilter was created for, compared on each frame to decide whether
	 * to rebuild it.
	 */
	String lastMode;
	/**
	 * Applied to the B data in buildParams before it is stored; it starts as PostProcessor.NONE
	 * rather than null, so that unconditional call has an object to use.
	 */
	public PostProcessor unpacker = PostProcessor.NONE;
	/**
	 * Optional; when null, scan conversion is skipped and BModeData.enhanced stays null.
	 */
	public ImageEnhancer scanConverter;
	/**
	 * Finishes PowerData in buildPowerParams; its return value, not the object passed in, is what
	 * reaches the DataSet.
	 */
	public FrameFilter statsCollector;
	public PreviewCommandBuilder displayHelper;
	/**
	 * Finishes ColorData in buildColorParams; its return value is what reaches the DataSet.
	 */
	public Stage bandConfig;
	/**
	 * Encodes the B-mode arrays and decodes the color and power arrays in buildResult; starts as
	 * CodecDefaults.IDENTITY.
	 */
	public ByteCodec fallbackConfig = CodecDefaults.IDENTITY;
	/**
	 * Loaded with the PW bytes in buildPwParams before its compact and data blocks are read, so
	 * load must come first.
	 */
	public BlockSource layoutHelper;
	/**
	 * Splits a response by mode into a map that handleResponse reads for "b_data" and the optional
	 * "miscs" and "suffix_data"; a null result drops the frame without logging.
	 */
	public ModeTable2 rawDecoder;

	/**
	 * Package-private; every collaborator field keeps its initializer until assigned.
	 */
	ImageProcessor() {
	}

	@Override
	public void handleResponse(byte[] bytes, Map params, Channel channel) {

		// The cast means only ScanState channels are accepted; any other channel type throws
		// ClassCastException.
		this.context = (ScanState) channel;
		String[] array = this.context.getSettingKeys();
		// The "tag" entry is required, since it is unboxed straight to int.
		int optInt = (Integer) params.get("tag");
		this.tagData = this.context.getBeamSettings(optInt);
		// Of the collected values only MODE is read here; everything else is fetched per tag
		// through getIndexedSetting.
		Map paramValuesMap = this.context.settingsManager.collectValues(array, this.tagData);

		String mode = (String) paramValuesMap.get(Setting.SettingKey.MODE.toString());
		// May be null, in which case compound stays off for this frame.
		CompoundScanItem compoundScanItem = (CompoundScanItem) this.context.getIndexedSetting(Setting.ImageFeature.COMPOUND.toString(), optInt);
		// The post filter depends on the scan mode, so it is recreated whenever the mode changes
		if (this.filterFactory != null) {
			// On the first frame the filter is built for the current mode; the check after it then
			// finds equal strings and does not rebuild it a second time.
			if (this.lastMode == null) {
				this.lastMode = mode;
				this.postFilter = this.filterFactory.createProcessor(mode);
			}
			if (!this.lastMode.equals(mode)) {
				this.lastMode = mode;
				this.postFilter = this.filterFactory.createProcessor(mode);
			}
		}
		// Stays 0, which skips scan conversion, when the tag has no IMAGE_ENHANCE setting.
		int level = 0;
		// A missing "compound_enabled" entry counts as false.
		boolean booleanValue = params.containsKey("compound_enabled") ? ((Boolean) params.get("compound_enabled")).booleanValue() : false;
		float floatValue;
		boolean compound;
		// Compound needs the setting, the params flag and isEffective; a null postFilter then
		// forces it off. Example: setting present, flag true, effective true, postFilter null
		// gives compound false and a steer of 0.
		if (compoundScanItem != null && booleanValue) {
			compound = compoundScanItem.isEffective();
			if (this.postFilter == null) {
				compound = false;
			}
			if (compound) {
				// The steer degree comes from params only when compound stays on; otherwise 0 is
				// passed on as the DataSet steer.
				floatValue = (Float) params.get("compound_steer_degree");
			} else {
				floatValue = 0.0f;
			}
		} else {
			floatValue = 0;
			compound = false;
		}
		// The zoom index is only handed to the post filter here; buildParams reads the zoom values
		// again itself.
		int zoomIndex = ((ZoomCurve) this.context.getIndexedSetting(Setting.SettingKey.ZOOM.toString(), optInt)).effectiveIndex();
		Map decoded = this.rawDecoder.fetchFrame(bytes, mode);
		if (decoded != null) {
			// composite starts as the raw B data and is replaced by the filter output when a post
			// filter runs.
			byte[] composite = (byte[]) decoded.get("b_data");
			BeamSteering beamSteering = (BeamSteering) this.context.getIndexedSetting(Setting.ImageFeature.BIOPSY_ENHANCE.toString(), optInt);
			float biopsyPrimary = 0;
			float biopsySecondary = 0;
			boolean biopsyEnhance = false;
			boolean biopsyEnabled = false;
			if (beamSteering != null) {
				// Biopsy enhancement needs the setting to exist, report inverted and be enabled in
				// params; it then overrides floatValue with the params steer degree even when
				// compound is off.
				if (beamSteering.isInverted()) {
					boolean booleanValue2 = params.containsKey("biopsy_enhance_enabled") ? ((Boolean) params.get("biopsy_enhance_enabled")).booleanValue() : false;
					if (booleanValue2) {
						biopsyEnabled = true;
						floatValue = ((Float) params.get("compound_steer_degree")).floatValue();
						// Primary is the steered angle and secondary the plain angle, passed in
						// that order to the filter.
						biopsyPrimary = beamSteering.getSteeredAngle();
						biopsySecondary = beamSteering.getAngle();
					}
				}
			}
			// Like compound, biopsy enhancement is dropped when there is no post filter.
			biopsyEnhance = (biopsyEnabled && this.postFilter != null);
			// One filter call serves either or both features through the two flags; for example
			// compound false with biopsyEnhance true still runs it with the biopsy angles.
			if (compound || biopsyEnhance) {
				composite = this.postFilter.processWithFlags(composite, floatValue, zoomIndex, mode, compound, biopsyEnhance, biopsyPrimary, biopsySecondary);
			}
			// A null from the filter ends the frame: it is logged and nothing reaches the
			// listener.
			if (composite == null) {
				Log.e("TTTT", "processRawData compound error");
				return;
			}
			StartStage cachedFrame = (StartStage) this.context.getIndexedSetting(Setting.ImageFeature.IMAGE_ENHANCE.toString(), optInt);
			if (cachedFrame != null) {
				level = cachedFrame.getActiveValue();
			}
			byte[] aByteArray = null;
			// Enhancement needs both a converter and a positive level and is sized by the BASE
			// setting's width and height; otherwise aByteArray stays null.
			if (this.scanConverter != null && level > 0) {
				NoiseStage baseStage = (NoiseStage) this.context.getIndexedSetting(Setting.SettingKey.BASE.toString(), optInt);
				int width = baseStage.getWidth();
				int height = baseStage.getHeight();
				aByteArray = this.scanConverter.convert(composite, width, height, level);
			}
			Map miscs = decoded.containsKey("miscs") ? (Map) decoded.get("miscs") : null;
			// suffix_data is the second-channel payload (color, power or PW bytes) and reaches
			// buildResult as colorBytes.
			byte[] suffix = decoded.containsKey("suffix_data") ? (byte[]) decoded.get("suffix_data") : null;
			// floatValue becomes the DataSet's steerDegree, so it records whichever steer was
			// applied, or 0.
			DataSet buildResult = this.buildResult(composite, aByteArray, suffix, miscs, optInt, mode, floatValue);

			if (params.containsKey("sensor")) {
				buildResult.data.put("sensor", params.get("sensor"));
			}
			// Without a listener the DataSet is built and then discarded.
			if (this.context.listener != null) {
				Map map = new HashMap<>();
				map.put("raw_image", buildResult);
				this.context.listener.onDataReceived(map);
			}
		}
	}

	/**
	 * Fills probe metadata and the B-mode block, then picks the payload by comparing mode to the
	 * ScanMode names: B and BM carry only "b_data", while BC adds "color_data", BP adds
	 * "power_data" and BD adds "pw_data". "miscs" and "trans_index" are added after the mode
	 * branch.
	 */
	private DataSet buildResult(byte[] bData, byte[] imageData, byte[] colorBytes, Map miscs, int tag, String mode, float steerDegree) {
		DataSet dataSet = new DataSet();
		// Stamped with the time the DataSet is built.
		dataSet.collectTime = new Date();
		dataSet.probeName = this.context.getProbe().getModel();
		dataSet.deviceId = this.context.getProbe().getSerialNumber();
		dataSet.label = this.context.getProbe().getNode(tag).getName();
		dataSet.preset = this.context.getChannelFor(tag).getName();
		BModeData params = this.buildParams(bData, imageData, tag);
		params.steerDegree = steerDegree;
		if (mode.equals(Setting.ScanMode.MODE_B.toString())) {
			params.data = this.fallbackConfig.encode(params.data);
			params.enhanced = this.fallbackConfig.encode(params.enhanced);
			Map values = new HashMap<>();
			values.put("b_data", params);
			dataSet.data = values;
		} else if (mode.equals(Setting.ScanMode.MODE_BM.toString())) {
			params.data = this.fallbackConfig.encode(params.data);
			params.enhanced = this.fallbackConfig.encode(params.enhanced);
			Map values = new HashMap<>();
			values.put("b_data", params);
			dataSet.data = values;
			BmLineParam bmLine = (BmLineParam) this.context.settingsManager.getItem(Setting.SettingKey.BM_LINE.toString());
			// dataSet is replaced by what withBmLine returns, so the later miscs and trans_index
			// entries go into that object.
			dataSet = RawData.withBmLine(dataSet, bmLine.getLine());
		} else if (mode.equals(Setting.ScanMode.MODE_BC.toString())) {
			// Built before the B arrays are encoded, so bandConfig receives the B-mode params with
			// their unencoded data.
			ColorData colorData = this.buildColorParams(params, colorBytes, tag);
			params.data = this.fallbackConfig.encode(params.data);
			params.enhanced = this.fallbackConfig.encode(params.enhanced);
			colorData.data = this.fallbackConfig.decode(colorData.data);
			Map bcData = new HashMap<>();
			bcData.put("b_data", params);
			bcData.put("color_data", colorData);
			dataSet.data = bcData;
		} else if (mode.equals(Setting.ScanMode.MODE_BP.toString())) {
			// Also built before encoding, so statsCollector receives the unencoded B arrays.
			PowerData powerData = this.buildPowerParams(params, colorBytes, tag);
			params.data = this.fallbackConfig.encode(params.data);
			params.enhanced = this.fallbackConfig.encode(params.enhanced);
			powerData.data = this.fallbackConfig.decode(powerData.data);
			Map bpData = new HashMap<>();
			bpData.put("b_data", params);
			bpData.put("power_data", powerData);
			dataSet.data = bpData;
		} else if (mode.equals(Setting.ScanMode.MODE_BD.toString())) {
			// Built before the B arrays are encoded.
			PwData pwParams = this.buildPwParams(params, colorBytes, tag);
			params.data = this.fallbackConfig.encode(params.data);
			params.enhanced = this.fallbackConfig.encode(params.enhanced);
			Map pwData = new HashMap<>();
			pwData.put("b_data", params);
			pwData.put("pw_data", pwParams);
			dataSet.data = pwData;
		}
		if (miscs != null) {
			dataSet.data.put("miscs", miscs);
		}
		// Records which tag produced the frame.
		dataSet.data.put("trans_index", tag);
		return dataSet;
	}

	/**
	 * Builds the B-mode block from the unpacked data, the optional enhanced image and this tag's
	 * BASE, GRAY_MAP, GAIN and ZOOM settings. The further imaging fields are filled only when a
	 * DYNAMIC_RANGE setting exists; HARMONIC, FOCUS and COMPOUND are then dereferenced without
	 * null checks.
	 */
	BModeData buildParams(byte[] bData, byte[] imageData, int tag) {
		byte[] decompressed = this.unpacker.process(bData);
		BModeData dataSet = new BModeData();
		dataSet.data = decompressed;
		dataSet.enhanced = imageData;
		NoiseStage baseStage = (NoiseStage) this.context.getIndexedSetting(Setting.SettingKey.BASE.toString(), tag);
		ZoomCurve zoomConfig = (ZoomCurve) this.context.getIndexedSetting(Setting.SettingKey.ZOOM.toString(), tag);

		// Taken from the same BASE setting handleResponse used to size the scan conversion.
		dataSet.width = baseStage.getWidth();
		dataSet.height = baseStage.getHeight();
		dataSet.baseOffset = baseStage.getOffset();
		dataSet.baseSpan = baseStage.getSpan();
		dataSet.grayMap = ((GrayMapSetting) this.context.getIndexedSetting(Setting.SettingKey.GRAY_MAP.toString(), tag)).getGrayMap();
		dataSet.gain = ((RangeControl) context.getIndexedSetting(Setting.SettingKey.GAIN.toString(), tag)).getLevel();
		// Step, weight and level are all read at the one effective zoom index.
		dataSet.zoomStep = zoomConfig.stepAt(zoomConfig.effectiveIndex());
		dataSet.zoomWeight = zoomConfig.weightAt(zoomConfig.effectiveIndex());
		dataSet.zoomLevel = zoomConfig.levelAt(zoomConfig.effectiveIndex());

		BoundedSetting highFreq = (BoundedSetting) this.context.getIndexedSetting(Setting.ImageFeature.DYNAMIC_RANGE.toString(), tag);
		if (highFreq != null) {
			dataSet.hasDynamicRange = true;
			dataSet.dynamicRange = highFreq.getActiveValue();
			// enhanceLevel is set only when an enhanced image exists; otherwise it keeps its
			// default.
			if (imageData != null) {
				dataSet.enhanceLevel = ((StartStage) this.context.getIndexedSetting(Setting.ImageFeature.IMAGE_ENHANCE.toString(), tag)).getActiveValue();
			}
			// 谐波成像使用
			CompressorStage harmonic = (CompressorStage) this.context.getIndexedSetting(Setting.ImageFeature.HARMONIC.toString(), tag);
			// Stores both the index and the value at that index.
			dataSet.harmonicIndex = harmonic.getIndex();
			dataSet.harmonicValue = harmonic.valueAt(harmonic.getIndex());

			// Focus
			HarmonicStage focus = (HarmonicStage) this.context.getIndexedSetting(Setting.ImageFeature.FOCUS.toString(), tag);
			dataSet.hasDynamicRange = true;
			dataSet.focus = focus.valueAt(focus.getIndex());
			// Taken from the setting's effective state alone, so it can be true even when
			// handleResponse skipped compound for lack of the params flag or a post filter.
			dataSet.compound = ((CompoundScanItem) this.context.getIndexedSetting(Setting.ImageFeature.COMPOUND.toString(), tag)).isEffective();
		}
		return dataSet;
	}

	/**
	 * raw and data both refer to the colorData array itself, so a change made through one
	 * shows in the other. The PRF index picks the prf value and is also passed to
	 * bandConfig.apply.
	 */
	ColorData buildColorParams(BModeData dataSet, byte[] colorData, int tag) {
		ColorData parameter = new ColorData();
		parameter.f0 = ((SpeechStage) this.context.getIndexedSetting(Setting.ColorParam.COLOR_F0.toString(), tag)).getValue();
		parameter.gain = ((RangeSetting) context.getIndexedSetting(Setting.ColorParam.COLOR_POWER_GAIN.toString(), tag)).getActiveValue();
		parameter.wallFilter = ((RangedIntSetting) this.context.getIndexedSetting(Setting.ColorParam.COLOR_POWER_WF.toString(), tag)).getCurrentValue();

		PowerRangeSetting powerPrfCtrl = (PowerRangeSetting) this.context.getIndexedSetting(Setting.ColorParam.COLOR_POWER_PRF.toString(), tag);
		parameter.prf = powerPrfCtrl.valueAt(powerPrfCtrl.getValue7());
		PowerFocusSetting powerFocusCtrl = (PowerFocusSetting) this.context.getIndexedSetting(Setting.ColorParam.COLOR_POWER_FOCUS.toString(), tag);
		// The focus row is chosen by the active gain index.
		parameter.focus = powerFocusCtrl.getRow(powerFocusCtrl.getActiveGain());

		WindowStage powerQuadrangleCtrl = (WindowStage) this.context.getIndexedSetting(Setting.ColorParam.COLOR_POWER_QUADRANGLE.toString(), tag);
		parameter.top = powerQuadrangleCtrl.getTop();
		parameter.bottom = powerQuadrangleCtrl.getBottom();
		parameter.left = powerQuadrangleCtrl.getLeft();
		parameter.right = powerQuadrangleCtrl.getRight();
		// The steer is the quadrangle scale at its current index.
		parameter.steer = powerQuadrangleCtrl.scaleFor(powerQuadrangleCtrl.getIndex());

		parameter.raw = colorData;
		parameter.data = colorData;
		return this.bandConfig.apply(parameter, dataSet, powerPrfCtrl.getValue7());
	}

	/**
	 * Reads the same gain, wall filter, PRF, focus and quadrangle settings as buildColorParams,
	 * but no F0. raw and data get separate copies of the bytes, so a change to one leaves the
	 * other and colorData unchanged.
	 */
	PowerData buildPowerParams(BModeData dataSet, byte[] colorData, int tag) {
		PowerData parameter = new PowerData();
		parameter.gain = ((RangeSetting) this.context.getIndexedSetting(Setting.ColorParam.COLOR_POWER_GAIN.toString(), tag)).getActiveValue();
		parameter.wallFilter = ((RangedIntSetting) this.context.getIndexedSetting(Setting.ColorParam.COLOR_POWER_WF.toString(), tag)).getCurrentValue();
		PowerRangeSetting powerPrfCtrl = (PowerRangeSetting) this.context.getIndexedSetting(Setting.ColorParam.COLOR_POWER_PRF.toString(), tag);
		parameter.prf = powerPrfCtrl.valueAt(powerPrfCtrl.getValue7());
		PowerFocusSetting powerFocusCtrl = (PowerFocusSetting) this.context.getIndexedSetting(Setting.ColorParam.COLOR_POWER_FOCUS.toString(), tag);
		parameter.focus = powerFocusCtrl.getRow(powerFocusCtrl.getActiveGain());
		WindowStage powerQuadrangleCtrl = (WindowStage) this.context.getIndexedSetting(Setting.ColorParam.COLOR_POWER_QUADRANGLE.toString(), tag);
		parameter.top = powerQuadrangleCtrl.getTop();
		parameter.bottom = powerQuadrangleCtrl.getBottom();
		parameter.left = powerQuadrangleCtrl.getLeft();
		parameter.right = powerQuadrangleCtrl.getRight();
		parameter.steer = powerQuadrangleCtrl.scaleFor(powerQuadrangleCtrl.getIndex());
		// Data
		parameter.raw = new byte[colorData.length];
		System.arraycopy(colorData, 0, parameter.raw, 0, parameter.raw.length);
		parameter.data = new byte[colorData.length];
		System.arraycopy(colorData, 0, parameter.data, 0, parameter.data.length);

		return this.statsCollector.apply(parameter, dataSet, powerPrfCtrl.getValue7());
	}

	PwData buildPwParams(BModeData dataSet, byte[] pwData, int tag) {
		PwData parameter = new PwData();
		// F0
		parameter.f0 = ((FocusStage) this.context.getIndexedSetting(Setting.PwParam.PW_F0.toString(), tag)).getValue();
		// PRF
		PwDopplerParam pwPrfCtrl = (PwDopplerParam) this.context.getIndexedSetting(Setting.PwParam.PW_PRF.toString(), tag);
		// prf, scale and rate are three lookups at the one current PRF tag.
		parameter.prf = pwPrfCtrl.getTagAt(pwPrfCtrl.getCurrentTag());
		parameter.scale = pwPrfCtrl.getStepAt(pwPrfCtrl.getCurrentTag());
		parameter.rate = pwPrfCtrl.getGainAt(pwPrfCtrl.getCurrentTag());
		// Focus
		PwFocusSignal pwfl = (PwFocusSignal) this.context.getIndexedSetting(Setting.PwParam.PW_FOCUS.toString(), tag);
		parameter.focus = pwfl.getRow(pwfl.getCurrent());
		// Steer
		ValueList pwStr = (ValueList) this.context.getIndexedSetting(Setting.PwParam.PW_STEER.toString(), tag);
		parameter.steer = pwStr.valueAt(pwStr.getValue2());
		// Gain
		parameter.gain = ((GainConfig) this.context.getIndexedSetting(Setting.PwParam.PW_GAIN.toString(), tag)).getGain();

		// Dynamic Range
		parameter.dynamicRange = ((DynamicRangeSetting) this.context.getIndexedSetting(Setting.PwParam.PW_DYNAMIC_RANGE.toString(), tag)).getValue8();

		// Volume
		ChannelSetting volumeCtrl = (ChannelSetting) this.context.getIndexedSetting(Setting.PwParam.PW_VOLUME.toString(), tag);
		// All four volume fields come from a single ChannelSetting; the gain is read at its raw
		// index.
		parameter.volumeTarget = volumeCtrl.getTarget();
		parameter.volumeTotal = (int) volumeCtrl.getTotal();
		parameter.volumeGain = volumeCtrl.getGain(volumeCtrl.getRawIndex());
		parameter.volumeAlt = volumeCtrl.getAltValue();

		// data refers to the pwData array itself, not a copy.
		parameter.data = pwData;
		
		AngleParameter angleParam = (AngleParameter) context.getIndexedSetting(Setting.PwParam.PW_ANGLE.toString(), tag);
		// The cast truncates toward zero, for example 59.7 becomes 59.
		parameter.angle = (int) angleParam.getAngle();
		
		// load must run before the two getters, which read what it loaded from pwData.
		this.layoutHelper.load(pwData);
		parameter.compactBlocks = this.layoutHelper.getCompactBlocks();
		parameter.dataBlocks = this.layoutHelper.getDataBlocks();
		return parameter;
	}
}
