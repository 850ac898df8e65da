package app.probe;

import app.probe.AveragingFilter;
import app.probe.BaseSettings.BufferParams;
import app.probe.BaseSettings.ColorSettings;
import app.probe.BaseSettings.ExposureSettings;
import app.probe.BaseSettings.RadioParams;
import app.probe.ProbeConfig2.ScanMode;
import app.probe.Setting.ImageFeature;
import java.util.ArrayList;
import java.util.List;

/**
 * Device setup for a two-transducer wireless probe. It builds one node per transducer slot and a
 * shared settings graph from those nodes.
 */
class ProbeSetup extends BaseDevice {
  ProbeSetup(String deviceSn) {
    // The serial is read as a prefix, a space, a type character, one more character, then the
    // code. For "AB X-123", space is 2, typeChar is 'X' and deviceCode is "UXC123". With no space,
    // indexOf gives -1, so the type comes from index 0 and the code from index 2. A serial shorter
    // than space+3 characters throws.
    int space = deviceSn.indexOf(" ");
    deviceCode = ("UXC" + deviceSn.substring(space + 3)).toUpperCase();
    modelName = "UX-2CS";
    typeChar = deviceSn.charAt(space + 1);
    fullName = deviceSn;

    // The two keys differ only in the session-kind suffix, so each transducer node gets a distinct
    // key.
    String transAkey = ProbeType.PROBE_WIFI
        + "." + getModelKey()
        + "." + ChainSlot.TRANS_A.toString();
    String transBkey = ProbeType.PROBE_WIFI
        + "." + getModelKey()
        + "." + ChainSlot.TRANS_B.toString();
    ProbeNode transA = createTransANode(transAkey);
    ProbeNode transB = createTransBNode(transBkey);
    // nodes must be filled before buildGraph runs, because buildGraph reads positions 0 and 1 of
    // this list.
    nodes = new ArrayList<ProbeNode>();
    nodes.add(transA);
    nodes.add(transB);

    graph = buildGraph();
  }

  @Override
  public Channel createChannel(MessageCodec gotoGear) {
    ScanState pipeline = new ScanState(gotoGear);
    ItemRegistry itemRegistry = ItemRegistry.forPipeline(buildGraph());
    pipeline.setSettingsManager(itemRegistry);
    ConfigHolder channelContext = new DefaultConfigHolder();
    channelContext.gainFunction = new DefaultGainFunction();
    pipeline.setDataPipe(channelContext);
    pipeline.device = this;
    return pipeline;
  }

  /**
   * Gain per receive/transmit pair. Only rx 0 has nonzero values: +7 for tx 1 and -7 for tx 2, the
   * same order as the 0, 7, -7 angle tables of transducer A.
   */
  static class DefaultGainFunction implements GainFunction {
    @Override
    public float gainAt(int rx, int tx) {
      if (rx == 0) {
        if (tx == 1) {
          return 7;
        } else if (tx == 2) {
          return -7;
        }
      }
      return 0;
    }
  }

  @Override
  public MessageCodec createCodec() {
    return new HostMessageCodec("192.168.1.1");
  }

  /**
   * Types 0 and 1 line up with node positions 0 and 1, so the list of nodes needs at least two
   * entries.
   */
  public NodeGraph buildGraph() {
    List<Integer> types = new ArrayList<Integer>();
    types.add(0);
    types.add(1);
    ImageUnitChecker transducerSelection =
        new ImageUnitChecker(true, true,
            nodes, types);
    TransducerResolver transducerProfile =
        new TransducerResolver();
    // The resolver observes the selection and holds each transducer's graph under its slot name.
    transducerSelection.addObserver(transducerProfile);
    NodeGraph transConfig0 = ((ProbeNode) nodes.get(0)).graph;
    NodeGraph transConfig1 = ((ProbeNode) nodes.get(1)).graph;
    transducerProfile.register(transConfig0, ChainSlot.TRANS_A.toString());
    transducerProfile.register(transConfig1, ChainSlot.TRANS_B.toString());

    LiveSwitch liveSwitch =
        new LiveSwitch(true, true, false);

    // connection settings
    ChannelSet connectionPost =
        new ChannelSet(true,false,Setting.WifiModule.WIFI_MODUAL_BM23.toString(),BaseDevice.serialOf(fullName));
    LabeledSetting channelPool = LabeledSetting.create(true, false);
    return NodeGraph.fromNodes(connectionPost, liveSwitch, transducerSelection, channelPool);
  }

  /**
   * Transducer A node: a single default config wrapped in a chain selector. With one config in the
   * list, ScanState.getChannelFor always takes the default config for this node.
   */
  ProbeNode createTransANode(String key) {
    ScanMode.BUILD_IN_PA.toString();
    // The config key is the node key plus ".default".
    ProbeConfig2 transConfigDefault = createTransAConfig(key + "." + ScanMode.DEFAULT
        .toString());

    NodeGraph transConfig = transConfigDefault.config;
    List<ProbeConfig2> transferConfigs =
        new ArrayList<ProbeConfig2>();
    transferConfigs.add(transConfigDefault);

    ChainProcessor transferSelection =
        new ChainProcessor(true, false, transferConfigs, false);
    ChainLinker transferProfile = new ChainLinker();
    transferProfile.register(transConfig, ProbeConfig2.ScanMode.DEFAULT.toString());
    transferSelection.addObserver(transferProfile);
    NodeGraph transfer =
        NodeGraph.fromNodes(transferSelection);

    return new ProbeNode(key, transfer, transConfigDefault);
  }

  ProbeNode createTransBNode(String key) {
    // String concatenation calls toString, so this yields the same ".default" suffix as transducer
    // A.
    ProbeConfig2 transConfigDefault = createTransBConfig(key + "." + ScanMode.DEFAULT);
    NodeGraph transConfig = transConfigDefault.config;
    List<ProbeConfig2> transferConfigs =
        new ArrayList<ProbeConfig2>();
    transferConfigs.add(transConfigDefault);
    ChainProcessor transferSelection =
        new ChainProcessor(false, false, transferConfigs, false);
    ChainLinker transferProfile = new ChainLinker();
    transferProfile.register(transConfig, ProbeConfig2.ScanMode.DEFAULT.toString());
    transferSelection.addObserver(transferProfile);
    NodeGraph transfer =
        NodeGraph.fromNodes(transferSelection);

    return new ProbeNode(key, transfer, transConfigDefault);
  }

  /**
   * Builds the full parameter set for transducer A and attaches its image processor. Arrays are
   * filled by index, so each count field must match the number of entries set.
   */
  ProbeConfig2 createTransAConfig(String key) {
    RadioParams transProfile = new RadioParams();
    // 100 * 1e3 = 100000.
    transProfile.gainLimit = 100 * 1e3f;
    transProfile.gainFactor = GainUtil.toFactor(64.0f);
    transProfile.adjustableGain = true;
    transProfile.gainLevel = 64;
    transProfile.lineCount = 128;
    transProfile.sampleCount = 512;

    // Four bands, indexed 0..3 throughout: 10 MHz, about 6.67 MHz, 5 MHz and 4 MHz. Depths 40 to
    // 100 and cycle counts 4 to 10 sit at the same index.
    transProfile.frequencies[0] = 10 * 1e6f;
    transProfile.frequencies[1] = 20 / 3.0f * 1e6f;
    transProfile.frequencies[2] = 5 * 1e6f;
    transProfile.frequencies[3] = 4 * 1e6f;
    transProfile.sampleLimits[0] = 502;
    transProfile.sampleLimits[1] = 502;
    transProfile.sampleLimits[2] = 502;
    transProfile.sampleLimits[3] = 502;
    transProfile.depths[0] = 40;
    transProfile.depths[1] = 60;
    transProfile.depths[2] = 80;
    transProfile.depths[3] = 100;
    transProfile.sampleRate = 40 * 1e6f;
    transProfile.cycleCounts[0] = 4;
    transProfile.cycleCounts[1] = 6;
    transProfile.cycleCounts[2] = 8;
    transProfile.cycleCounts[3] = 10;
    transProfile.lookupTable = new LookupTableBuilder(5).build();

    ExposureSettings transLvl = new ExposureSettings();
    transLvl.mode = 1;
    transLvl.primaryColumns = 2;
    transLvl.primaryRanges[0][0] = 10;
    transLvl.primaryRanges[0][1] = 20;
    transLvl.primaryRanges[1][0] = 10;
    transLvl.primaryRanges[1][1] = 30;
    transLvl.primaryRanges[2][0] = 15;
    transLvl.primaryRanges[2][1] = 40;
    transLvl.primaryRanges[3][0] = 15;
    transLvl.primaryRanges[3][1] = 70;
    transLvl.secondaryColumns = 2;
    transLvl.secondaryRanges[0][0] = 10;
    transLvl.secondaryRanges[0][2] = 20;
    transLvl.secondaryRanges[1][0] = 10;
    transLvl.secondaryRanges[1][1] = 25;
    transLvl.secondaryRanges[2][0] = 15;
    transLvl.secondaryRanges[2][1] = 30;
    transLvl.secondaryRanges[3][0] = 15;
    transLvl.secondaryRanges[3][1] = 40;

    // angleCount must match the entries set below: 0, +7 and -7, the same values as the color and
    // pw angle tables.
    transLvl.angleCount = 3;
    transLvl.angles[0] = 0;
    transLvl.angles[1] = 7;
    transLvl.angles[2] = -7;

    transLvl.minLevel = 6.5f;
    transLvl.maxLevel = 8;

    BufferParams trf = new BufferParams();
    trf.colorMode = 1;
    trf.colorLevelCount = 4;
    trf.colorLevels[0] = 10;
    trf.colorLevels[1] = 20;
    trf.colorLevels[2] = 30;
    trf.colorLevels[3] = 50;
    trf.colorSpacing = 10;
    trf.colorLineCount = 16;
    // Half of 512 samples: 256.
    trf.colorSampleCount = transProfile.sampleCount / 2;
    trf.colorMinLines = 16;
    trf.colorMaxLines = 64;
    trf.colorPrfCount = 4;
    trf.colorPrfs[0] = 1250;
    trf.colorPrfs[1] = 1600;
    trf.colorPrfs[2] = 3200;
    trf.colorPrfs[3] = 4000;
    trf.colorScale = 5;
    trf.colorBlockSize = 16;
    trf.colorAngleCount = 3;
    trf.colorAngles[0] = 0;
    trf.colorAngles[1] = 7;
    trf.colorAngles[2] = -7;
    trf.pwLevelCount = 4;
    trf.pwLevels[0] = 10;
    trf.pwLevels[1] = 20;
    trf.pwLevels[2] = 30;
    trf.pwLevels[3] = 50;
    trf.pwPrfCount = 4;
    trf.pwPrfs[0] = 1250;
    trf.pwPrfs[1] = 1600;
    trf.pwPrfs[2] = 3200;
    trf.pwPrfs[3] = 4000;
    trf.pwBlockSize = 8;
    trf.pwScale = 5;
    trf.pwAngleCount = 3;
    trf.pwAngles[0] = 0;
    trf.pwAngles[1] = 7;
    trf.pwAngles[2] = -7;
    trf.pwVolumeCount = 3;
    trf.pwVolumes[0] = 255;
    trf.pwVolumes[1] = 128;
    trf.pwVolumes[2] = 64;

    trf.colorEnabled = true;
    trf.pwEnabled = true;

    ColorSettings transImg = new ColorSettings();
    transImg.lineCount = 256;
    transImg.frameSize = 128;
    transImg.frameMargin = 32;
    transImg.blockSize = 128;
    transImg.blockMargin = 32;

    BaseSettings config = new BaseSettings ();
    config.radioParams = transProfile;
    config.hasRadioParams = true;
    config.exposureSettings = transLvl;
    config.hasExposureSettings = true;
    config.bufferParams = trf;
    config.hasBufferParams = true;
    config.colorSettings = transImg;
    config.hasColorSettings = true;
    // build creates the node graph, so the compound item can only be looked up after this call.
    ProbeConfig2 transConfig = config.build(key);

    ScanItem compoundImagingComponent = (ScanItem)
        transConfig.config.nodesByKey.get(ImageFeature.COMPOUND.toString());
    // The item and its visible form may each be absent; the flag is set only when both exist.
    if (compoundImagingComponent != null && compoundImagingComponent.resolveVisible() != null) {
      ((CompoundScanItem) compoundImagingComponent.resolveVisible())
          .setFlagAndNotify(true);
    }

    ImageProcessor imageNode = new ImageProcessor();
    ModeTable supportedModes = new ModeTable();
    // B and BM use 256 lines, the same as the secondary band processor registered for those modes.
    // The other modes use lineCount, 128.
    supportedModes.addMode(Setting.ScanMode.MODE_B.toString(),
        transProfile.sampleCount, 256, 0);
    supportedModes.addMode(Setting.ScanMode.MODE_BM.toString(),
        transProfile.sampleCount, 256, 0);
    supportedModes.addMode(Setting.ScanMode.MODE_BC.toString(),
        transProfile.sampleCount, transProfile.lineCount, 32);
    supportedModes.addMode(Setting.ScanMode.MODE_BP.toString(),
        transProfile.sampleCount, transProfile.lineCount, 32);
    supportedModes.addMode(Setting.ScanMode.MODE_BD.toString(),
        transProfile.sampleCount, transProfile.lineCount, 32);
    imageNode.rawDecoder = supportedModes;

    LinkConfig imagingSettings =
        new LinkConfig();
    imageNode.bandConfig = CompounderFactory.create(imagingSettings);

    imageNode.statsCollector = SignalTransformer.create(imagingSettings);
    imageNode.layoutHelper = new BlockDataBuffer();
    imageNode.displayHelper = new PreviewCommandBuilder();
    imageNode.displayHelper
        .notifyChange(true, transImg.frameSize);
    imageNode.scanConverter =
        new AveragingFilter(0);

    MasterCompounder multiBandConfig =
        new MasterCompounder();
    float[] bandResistances = new float[4];
    // One value per band, 770000 / frequency: 0.077 at 10 MHz, 0.1155 at about 6.67 MHz, 0.154 at
    // 5 MHz, 0.1925 at 4 MHz. The fixed bound of 4 must match the frequency table.
    for (int bandIdx = 0; bandIdx < 4; bandIdx++) {
      bandResistances[bandIdx] = (float) (770000.0 / transProfile.frequencies[bandIdx]);
    }
    MultiBandProcessor primaryBandProfile = new MultiBandProcessor(transProfile.lineCount,
        transProfile.sampleCount, transProfile.gainLimit, transProfile.gainFactor, 7, bandResistances, 1);

    // Same as the primary profile but with transImg.lineCount (256) lines, matching modes B and
    // BM.
    MultiBandProcessor secondaryBandProfile = new MultiBandProcessor(transImg.lineCount,
        transProfile.sampleCount, transProfile.gainLimit, transProfile.gainFactor, 7, bandResistances, 1);

    multiBandConfig.registerDefault(primaryBandProfile);
    multiBandConfig.register(secondaryBandProfile, Setting.ScanMode.MODE_B.toString());
    multiBandConfig.register(secondaryBandProfile, Setting.ScanMode.MODE_BM.toString());
    imageNode.postFilter = multiBandConfig;
    DisplayProfile displayProfile = new DisplayProfile();
    displayProfile.configureFrame(true, transProfile.lineCount, transProfile.sampleCount);
    displayProfile.configureDepth(true, transProfile.sampleCount);
    imageNode.fallbackConfig = displayProfile;

    transConfig.profile = imageNode;
    return transConfig;
  }

  /**
   * Transducer B: fixed gain, a single steering angle of 0, and no compound flag or multi-band
   * post filter, unlike transducer A.
   */
  ProbeConfig2 createTransBConfig(String key) {
    RadioParams transProfile = new RadioParams();
    // Gain is fixed: adjustableGain is false and gainLevel is not set.
    transProfile.gainLimit = 10;
    transProfile.gainFactor = 2.6354473f;
    transProfile.adjustableGain = false;
    transProfile.lineCount = 128;
    transProfile.sampleCount = 512;

    transProfile.frequencies[0] = 10 * 1e6f;
    transProfile.frequencies[1] = 20 / 3.0f * 1e6f;
    transProfile.frequencies[2] = 5 * 1e6f;
    transProfile.frequencies[3] = 4 * 1e6f;
    transProfile.sampleLimits[0] = 512;
    transProfile.sampleLimits[1] = 512;
    transProfile.sampleLimits[2] = 512;
    transProfile.sampleLimits[3] = 512;
    transProfile.depths[0] = 40;
    transProfile.depths[1] = 60;
    transProfile.depths[2] = 80;
    transProfile.depths[3] = 100;
    transProfile.sampleRate = 40 * 1e6f;
    transProfile.cycleCounts[0] = 4;
    transProfile.cycleCounts[1] = 6;
    transProfile.cycleCounts[2] = 8;
    transProfile.cycleCounts[3] = 10;
    transProfile.lookupTable = new LookupTableBuilder(4).build();

    ExposureSettings transLvl = new ExposureSettings();
    transLvl.mode = 1;
    transLvl.primaryColumns = 2;
    transLvl.primaryRanges[0][0] = 6;
    transLvl.primaryRanges[0][1] = 15;
    transLvl.primaryRanges[1][0] = 12;
    transLvl.primaryRanges[1][1] = 25;
    transLvl.primaryRanges[2][0] = 15;
    transLvl.primaryRanges[2][1] = 30;
    transLvl.primaryRanges[3][0] = 20;
    transLvl.primaryRanges[3][1] = 50;
    transLvl.secondaryColumns = 2;
    transLvl.secondaryRanges[0][0] = 6;
    transLvl.secondaryRanges[0][1] = 15;
    transLvl.secondaryRanges[1][0] = 12;
    transLvl.secondaryRanges[1][1] = 25;
    transLvl.secondaryRanges[2][0] = 15;
    transLvl.secondaryRanges[2][1] = 30;
    transLvl.secondaryRanges[3][0] = 20;
    transLvl.secondaryRanges[3][1] = 50;
    // Single angle; the color and pw angle counts below are also 1.
    transLvl.angleCount = 1;
    transLvl.angles[0] = 0;
    transLvl.minLevel = 6.5f;
    transLvl.maxLevel = 8;

    BufferParams trf = new BufferParams();
    trf.colorMode = 0;
    trf.colorLevelCount = 4;
    trf.colorLevels[0] = 12;
    trf.colorLevels[1] = 20;
    trf.colorLevels[2] = 30;
    trf.colorLevels[3] = 50;
    trf.colorSpacing = 10;
    trf.colorLineCount = 16;
    // Integer division: 512 / 3 = 170.
    trf.colorSampleCount = transProfile.sampleCount / 3;
    trf.colorMinLines = 16;
    trf.colorMaxLines = 64;
    trf.colorPrfCount = 4;
    trf.colorPrfs[0] = 1250;
    trf.colorPrfs[1] = 2000;
    trf.colorPrfs[2] = 3200;
    trf.colorPrfs[3] = 4000;
    trf.colorScale = 8;
    trf.colorBlockSize = 16;
    trf.colorAngleCount = 1;
    trf.colorAngles[0] = 0;
    trf.pwLevelCount = 4;
    trf.pwLevels[0] = 12;
    trf.pwLevels[1] = 20;
    trf.pwLevels[2] = 30;
    trf.pwLevels[3] = 50;
    trf.pwPrfCount = 4;
    trf.pwPrfs[0] = 1250;
    trf.pwPrfs[1] = 2000;
    trf.pwPrfs[2] = 3200;
    trf.pwPrfs[3] = 4000;
    trf.pwBlockSize = 8;
    trf.pwScale = 8;
    trf.pwAngleCount = 1;
    trf.pwAngles[0] = 0;
    trf.pwVolumeCount = 3;
    trf.pwVolumes[0] = 255;
    trf.pwVolumes[1] = 128;
    trf.pwVolumes[2] = 64;

    trf.colorEnabled = true;
    trf.pwEnabled = true;

    ColorSettings transImg = new ColorSettings();
    transImg.lineCount = 256;
    transImg.frameSize = 128;
    transImg.frameMargin = 32;
    transImg.blockSize = 128;
    transImg.blockMargin = 32;

    BaseSettings config = new BaseSettings ();
    config.radioParams = transProfile;
    config.hasRadioParams = true;
    config.exposureSettings = transLvl;
    config.hasExposureSettings = true;
    config.bufferParams = trf;
    config.hasBufferParams = true;
    config.colorSettings = transImg;
    config.hasColorSettings = true;
    ProbeConfig2 channelConfig = config.build(key);
    ImageProcessor imageProcessor = new ImageProcessor();
    ModeTable renderingOptions = new ModeTable();
    renderingOptions.addMode(Setting.ScanMode.MODE_B.toString(),
        transProfile.sampleCount, 256, 0);
    renderingOptions.addMode(Setting.ScanMode.MODE_BM.toString(),
        transProfile.sampleCount, 256, 0);
    renderingOptions.addMode(Setting.ScanMode.MODE_BC.toString(),
        transProfile.sampleCount, transProfile.lineCount, 32);
    renderingOptions.addMode(Setting.ScanMode.MODE_BP.toString(),
        transProfile.sampleCount, transProfile.lineCount, 32);
    renderingOptions.addMode(Setting.ScanMode.MODE_BD.toString(),
        transProfile.sampleCount, transProfile.lineCount, 32);
    imageProcessor.rawDecoder = renderingOptions;

    LinkConfig fftConfig =
        new LinkConfig();
    imageProcessor.bandConfig = CompounderFactory.create(fftConfig);
    imageProcessor.statsCollector = SignalTransformer.create(fftConfig);
    imageProcessor.layoutHelper = new BlockDataBuffer();
    imageProcessor.displayHelper = new PreviewCommandBuilder();
    imageProcessor.displayHelper
        .notifyChange(true, transImg.frameSize);
    imageProcessor.scanConverter =
        new AveragingFilter(0);

    DisplayProfile renderingParams = new DisplayProfile();
    renderingParams.configureFrame(true, transProfile.lineCount, transProfile.sampleCount);
    renderingParams.configureDepth(true, transProfile.sampleCount);
    imageProcessor.fallbackConfig = renderingParams;

    channelConfig.profile = imageProcessor;
    return channelConfig;
  }
}
