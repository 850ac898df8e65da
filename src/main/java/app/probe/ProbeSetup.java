/*
 * Describes a two-transducer wireless probe and builds what a scan session needs from it. The
 * constructor derives identifiers from the serial string, builds one probe node per transducer
 * with A before B, and only then builds the setting graph, because buildGraph reads both probes by
 * position and reads name. Each probe node wraps a one-item selection around a ProbeConfig2 whose
 * settings createTransAConfig or createTransBConfig fill in, and whose profile is an
 * ImageProcessor. ScanState later reads that profile to handle raw frames. createSession pairs a
 * new ScanState with a freshly built graph and a gain function.
 */
package app.probe;

import app.probe.AveragingFilter;
import app.probe.BaseSettings.BandConfig;
import app.probe.BaseSettings.HarmonicConfig;
import app.probe.BaseSettings.ChannelConfig;
import app.probe.BaseSettings.SignalConfig;
import app.probe.ProbeConfig2.ScanMode;
import app.probe.Setting.ImageFeature;
import java.util.ArrayList;
import java.util.List;

class ProbeSetup extends BaseDevice {
  /**
   * The serial is split at its first space. letter is the character right after the space, and
   * code is a fixed prefix plus everything from three characters past the space, upper-cased. For
   * "ab x1y2" the space is at 2, letter is 'x' and code ends in "Y2". With no space, indexOf gives
   * -1, so letter is the first character and code starts from index 2. A serial too short for
   * these indices makes charAt or substring throw.
   */
  ProbeSetup(String deviceSn) {
    int space = deviceSn.indexOf(" ");
    code = ("UXC" + deviceSn.substring(space + 3)).toUpperCase();
    model = "UX-2CS";
    letter = deviceSn.charAt(space + 1);
    name = deviceSn;

    // Each key joins the wireless probe type, the suffix and the slot name with dots; the two keys
    // differ only in slot. Each key becomes the prefix of its transducer's config key.
    String transAkey = ProbeType.PROBE_WIFI
        + "." + getSuffix()
        + "." + ChainSlot.TRANS_A.toString();
    String transBkey = ProbeType.PROBE_WIFI
        + "." + getSuffix()
        + "." + ChainSlot.TRANS_B.toString();
    ProbeNode transA = createTransANode(transAkey);
    ProbeNode transB = createTransBNode(transBkey);
    // A must be added before B, because buildGraph attaches probes.get(0) to TRANS_A and
    // probes.get(1) to TRANS_B.
    probes = new ArrayList<ProbeNode>();
    probes.add(transA);
    probes.add(transB);

    // Runs last because buildGraph reads probes and name, both set above.
    this.pipeline = buildGraph();
  }

  /**
   * Each session gets its own setting graph from a new buildGraph call, so the registry's items
   * are not those held in this device's pipeline field, although both graphs refer to the same
   * probe nodes. The ScanState also receives a profile holder carrying the gain function below,
   * plus a back-reference to this device.
   */
  @Override
  public Channel createSession(MessageCodec gotoGear) {
    ScanState pipeline = new ScanState(gotoGear);
    ItemRegistry itemRegistry = ItemRegistry.forPipeline(buildGraph());
    pipeline.setSettingsManager(itemRegistry);
    ConfigHolder channelContext = ProfileFactory.create();
    channelContext.gainFunction = new DefaultGainFunction();
    pipeline.setDataPipe(channelContext);
    pipeline.device = this;
    return pipeline;
  }

  /**
   * Nonzero only for rx 0: gainAt(0, 1) is 7 and gainAt(0, 2) is -7, while every other pair, such
   * as gainAt(1, 1) or gainAt(0, 0), gives 0.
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

  /**
   * The host comes from the probe.host system property, with a fixed default when the property is
   * unset.
   */
  @Override
  public MessageCodec createStatus() {
    return new CodecDefault(System.getProperty("probe.host", "192.168.1.1"));
  }

  /**
   * Builds new setting nodes on each call. The unit checker gets unit types 0 and 1 together with
   * the probe list. The TransducerResolver observing it has each probe's config graph attached
   * under its slot name, so a change of selected unit can reach that transducer's settings. The
   * channel set is keyed to the wifi module and to the id BaseDevice.extractId takes from name.
   * The graph holds the connection, live, unit-selection and labeled-pool nodes in that order.
   */
  public NodeGraph buildGraph() {
    List<Integer> types = new ArrayList<Integer>();
    types.add(0);
    types.add(1);
    ImageUnitChecker transducerSelection =
        new ImageUnitChecker(true, true,
            probes, types);
    TransducerResolver transducerProfile =
        new TransducerResolver();
    transducerSelection.addObserver(transducerProfile);
    NodeGraph transConfig0 = ((ProbeNode) probes.get(0)).config;
    NodeGraph transConfig1 = ((ProbeNode) probes.get(1)).config;
    transducerProfile.attach(transConfig0, ChainSlot.TRANS_A.toString());
    transducerProfile.attach(transConfig1, ChainSlot.TRANS_B.toString());

    LiveSwitch liveSwitch =
        new LiveSwitch(true, true, false);

    // connection settings
    ChannelSet connectionPost =
        new ChannelSet(true,false,Setting.WifiModule.WIFI_MODUAL_BM23.toString(),BaseDevice.extractId(name));
    LabeledSetting channelPool = LabeledSetting.create(true, false);
    return NodeGraph.fromNodes(connectionPost, liveSwitch, transducerSelection, channelPool);
  }

  /**
   * Wraps transducer A's single config in a selection. The config key is the node key plus
   * ".default", and the ChainLinker observing the selection has the config graph attached under
   * "default". The returned node keeps the bare key, the selection graph and the default config.
   */
  ProbeNode createTransANode(String key) {
    ScanMode.BUILD_IN_PA.toString();
    ProbeConfig2 transConfigDefault = createTransAConfig(key + "." + ScanMode.DEFAULT
        .toString());

    NodeGraph transConfig = transConfigDefault.config;
    List<ProbeConfig2> transferConfigs =
        new ArrayList<ProbeConfig2>();
    transferConfigs.add(transConfigDefault);

    ChainProcessor transferSelection =
        new ChainProcessor(true, false, transferConfigs, false);
    ChainLinker transferProfile = new ChainLinker();
    transferProfile.attach(transConfig, ProbeConfig2.ScanMode.DEFAULT.toString());
    transferSelection.addObserver(transferProfile);
    NodeGraph transfer =
        NodeGraph.fromNodes(transferSelection);

    return new ProbeNode(key, transfer, transConfigDefault);
  }

  /**
   * Wired the same as createTransANode. Concatenation calls toString on ScanMode.DEFAULT, so the
   * key gets the same ".default" suffix. The only other difference is the first ChainProcessor
   * flag, which is false here and true for A.
   */
  ProbeNode createTransBNode(String key) {
    ProbeConfig2 transConfigDefault = createTransBConfig(key + "." + ScanMode.DEFAULT);
    NodeGraph transConfig = transConfigDefault.config;
    List<ProbeConfig2> transferConfigs =
        new ArrayList<ProbeConfig2>();
    transferConfigs.add(transConfigDefault);
    ChainProcessor transferSelection =
        new ChainProcessor(false, false, transferConfigs, false);
    ChainLinker transferProfile = new ChainLinker();
    transferProfile.attach(transConfig, ProbeConfig2.ScanMode.DEFAULT.toString());
    transferSelection.addObserver(transferProfile);
    NodeGraph transfer =
        NodeGraph.fromNodes(transferSelection);

    return new ProbeNode(key, transfer, transConfigDefault);
  }

  /**
   * Fills four setting blocks for transducer A and builds a ProbeConfig2 from them with
   * ProfileBuilder. It then sets the compound item's flag if the built graph has that item, and
   * attaches an ImageProcessor as the config's profile. The four-entry arrays (gains, levels,
   * scales, delays) line up by band index.
   */
  ProbeConfig2 createTransAConfig(String key) {
    SignalConfig transProfile = new SignalConfig();
    // 100 * 1e3f is 100000.
    transProfile.startX = 100 * 1e3f;
    transProfile.startY = GainUtil.convert(64.0f);
    transProfile.enabled = true;
    transProfile.clockMhz = 64;
    transProfile.width = 128;
    transProfile.height = 512;

    // The per-band gains are 10e6, about 6.667e6, 5e6 and 4e6. bandResistances below is derived
    // from these, so changing a gain also changes that band's processor input.
    transProfile.gains[0] = 10 * 1e6f;
    transProfile.gains[1] = 20 / 3.0f * 1e6f;
    transProfile.gains[2] = 5 * 1e6f;
    transProfile.gains[3] = 4 * 1e6f;
    transProfile.levels[0] = 502;
    transProfile.levels[1] = 502;
    transProfile.levels[2] = 502;
    transProfile.levels[3] = 502;
    transProfile.scales[0] = 40;
    transProfile.scales[1] = 60;
    transProfile.scales[2] = 80;
    transProfile.scales[3] = 100;
    transProfile.rate = 40 * 1e6f;
    transProfile.delays[0] = 4;
    transProfile.delays[1] = 6;
    transProfile.delays[2] = 8;
    transProfile.delays[3] = 10;
    transProfile.values = new LookupTableBuilder(5).build();

    ChannelConfig transLvl = new ChannelConfig();
    transLvl.mode = 1;
    transLvl.count = 2;
    transLvl.harmonicOffCurves[0][0] = 10;
    transLvl.harmonicOffCurves[0][1] = 20;
    transLvl.harmonicOffCurves[1][0] = 10;
    transLvl.harmonicOffCurves[1][1] = 30;
    transLvl.harmonicOffCurves[2][0] = 15;
    transLvl.harmonicOffCurves[2][1] = 40;
    transLvl.harmonicOffCurves[3][0] = 15;
    transLvl.harmonicOffCurves[3][1] = 70;
    transLvl.secondaryCount = 2;
    transLvl.harmonicOnCurves[0][0] = 10;
    transLvl.harmonicOnCurves[0][1] = 20;
    transLvl.harmonicOnCurves[1][0] = 10;
    transLvl.harmonicOnCurves[1][1] = 25;
    transLvl.harmonicOnCurves[2][0] = 15;
    transLvl.harmonicOnCurves[2][1] = 30;
    transLvl.harmonicOnCurves[3][0] = 15;
    transLvl.harmonicOnCurves[3][1] = 40;

    transLvl.threshold = 3;
    // The three select values 0, 7 and -7 recur in valueList and pathAngles below, and as the
    // results of DefaultGainFunction.
    transLvl.selectList[0] = 0;
    transLvl.selectList[1] = 7;
    transLvl.selectList[2] = -7;

    transLvl.ratio = 6.5f;
    transLvl.selectMode = 8;

    // Each count equals the number of entries set in its array here: rows and rowCount are 4,
    // binCount and channelCount are 4, valueCount and pathCount are 3, and depthCount is 3 for
    // weights. A count and its array should change together.
    BandConfig trf = new BandConfig();
    trf.focusStart = 1;
    trf.rows = 4;
    trf.points[0] = 10;
    trf.points[1] = 20;
    trf.points[2] = 30;
    trf.points[3] = 50;
    trf.offsetA = 10;
    trf.scaleA = 16;
    // Half the height, so 256 for a height of 512.
    trf.scaleB = transProfile.height / 2;
    trf.scaleC = 16;
    trf.scaleD = 64;
    trf.binCount = 4;
    trf.binTable[0] = 1250;
    trf.binTable[1] = 1600;
    trf.binTable[2] = 3200;
    trf.binTable[3] = 4000;
    trf.speechLevel = 5;
    trf.stageCount = 16;
    trf.valueCount = 3;
    trf.valueList[0] = 0;
    trf.valueList[1] = 7;
    trf.valueList[2] = -7;
    trf.rowCount = 4;
    trf.rowValues[0] = 10;
    trf.rowValues[1] = 20;
    trf.rowValues[2] = 30;
    trf.rowValues[3] = 50;
    trf.channelCount = 4;
    trf.channelRanges[0] = 1250;
    trf.channelRanges[1] = 1600;
    trf.channelRanges[2] = 3200;
    trf.channelRanges[3] = 4000;
    trf.channelScale = 8;
    trf.focusDepth = 5;
    trf.pathCount = 3;
    trf.pathAngles[0] = 0;
    trf.pathAngles[1] = 7;
    trf.pathAngles[2] = -7;
    trf.depthCount = 3;
    trf.weights[0] = 255;
    trf.weights[1] = 128;
    trf.weights[2] = 64;

    trf.enabled = true;
    trf.compressEnabled = true;

    HarmonicConfig transImg = new HarmonicConfig();
    transImg.baseFreq = 256;
    transImg.harmonicFreq = 128;
    transImg.step = 32;
    transImg.pulseFreq = 128;
    transImg.powerStep = 32;

    // build(key) produces the ProbeConfig2 whose config graph is searched for the compound item
    // just below.
    BaseSettings config = new ProfileBuilder();
    config.signal = transProfile;
    config.signalEnabled = true;
    config.channel = transLvl;
    config.extended = true;
    config.band = trf;
    config.main = true;
    config.harmonic = transImg;
    config.noiseFlag = true;
    ProbeConfig2 transConfig = config.build(key);

    // The COMPOUND item is present only if the builder created it. When it is present and
    // resolveVisible returns an item, that item's flag is set true with notification. Transducer
    // B's config skips this step.
    ScanItem compoundImagingComponent = (ScanItem)
        transConfig.config.nodesByKey.get(ImageFeature.COMPOUND.toString());
    if (compoundImagingComponent != null && compoundImagingComponent.resolveVisible() != null) {
      ((CompoundScanItem) compoundImagingComponent.resolveVisible())
          .setFlagAndNotify(true);
    }

    ImageProcessor imageNode = new ImageProcessor();
    // Modes B and BM get the 512 height by 256 with a last value of 0. BC, BP and BD get the
    // height by the 128 width with 32.
    ModeTable2 supportedModes = new ModeTable2();
    supportedModes.addMode(Setting.ScanMode.MODE_B.toString(),
        transProfile.height, 256, 0);
    supportedModes.addMode(Setting.ScanMode.MODE_BM.toString(),
        transProfile.height, 256, 0);
    supportedModes.addMode(Setting.ScanMode.MODE_BC.toString(),
        transProfile.height, transProfile.width, 32);
    supportedModes.addMode(Setting.ScanMode.MODE_BP.toString(),
        transProfile.height, transProfile.width, 32);
    supportedModes.addMode(Setting.ScanMode.MODE_BD.toString(),
        transProfile.height, transProfile.width, 32);
    imageNode.rawDecoder = supportedModes;

    LinkConfig imagingSettings =
        new LinkConfig();
    // The same LinkConfig instance feeds both the band config factory and the stats collector
    // factory.
    imageNode.bandConfig = CompounderFactory.create(imagingSettings);

    imageNode.statsCollector = SignalTransformer.create(imagingSettings);
    imageNode.layoutHelper = new BlockDataBuffer();
    imageNode.displayHelper = new PreviewCommandBuilder();
    // notifyChange receives the harmonic frequency, which is 128.
    imageNode.displayHelper
        .notifyChange(true, transImg.harmonicFreq);
    imageNode.scanConverter =
        new AveragingFilter(0);

    MasterCompounder multiBandConfig =
        new MasterCompounder();
    // Each band's value is 770000 divided by its gain, giving 0.077, 0.1155, 0.154 and 0.1925 for
    // the four gains above.
    float[] bandResistances = new float[4];
    for (int bandIdx = 0; bandIdx < 4; bandIdx++) {
      bandResistances[bandIdx] = (float) (770000.0 / transProfile.gains[bandIdx]);
    }
    // The primary processor spans the 128-line width. Apart from line count, both processors get
    // identical arguments, including the 7 and 1 passed unchanged.
    MultiBandProcessor primaryBandProfile = new MultiBandProcessor(transProfile.width,
        transProfile.height, transProfile.startX, transProfile.startY, 7, bandResistances, 1);

    // Same as the primary profile but with transImg.baseFreq (256) lines, matching modes B and
    // BM.
    MultiBandProcessor secondaryBandProfile = new MultiBandProcessor(transImg.baseFreq,
        transProfile.height, transProfile.startX, transProfile.startY, 7, bandResistances, 1);

    // The 128-line processor is registered as the default, while B and BM map to the 256-line one.
    // This matches the 256 given to those two modes in the mode table.
    multiBandConfig.registerDefault(primaryBandProfile);
    multiBandConfig.register(secondaryBandProfile, Setting.ScanMode.MODE_B.toString());
    multiBandConfig.register(secondaryBandProfile, Setting.ScanMode.MODE_BM.toString());
    imageNode.postFilter = multiBandConfig;
    FrameLayout displayProfile = new FrameLayout();
    // Line layout uses width by height, 128 by 512, and sample layout uses the height alone.
    displayProfile.configureLines(true, transProfile.width, transProfile.height);
    displayProfile.configureSamples(true, transProfile.height);
    imageNode.fallbackConfig = displayProfile;

    // ScanState.sendRawData hands raw frames to this profile, and loadData casts it back to
    // ImageProcessor to reach displayHelper, so the profile must stay an ImageProcessor.
    transConfig.profile = imageNode;
    return transConfig;
  }

  /**
   * Follows the structure of transducer A's config with its own values. The signal block is
   * disabled, clockMhz is not set, levels are 512 and the lookup table has four steps. selectList,
   * valueList and pathAngles get a single entry each, and scaleB is a third of the height instead
   * of half. It also leaves the compound item untouched and sets no postFilter on its
   * ImageProcessor.
   */
  ProbeConfig2 createTransBConfig(String key) {
    SignalConfig transProfile = new SignalConfig();
    transProfile.startX = 10;
    transProfile.startY = 2.6354473f;
    transProfile.enabled = false;
    transProfile.width = 128;
    transProfile.height = 512;

    transProfile.gains[0] = 10 * 1e6f;
    transProfile.gains[1] = 20 / 3.0f * 1e6f;
    transProfile.gains[2] = 5 * 1e6f;
    transProfile.gains[3] = 4 * 1e6f;
    transProfile.levels[0] = 512;
    transProfile.levels[1] = 512;
    transProfile.levels[2] = 512;
    transProfile.levels[3] = 512;
    transProfile.scales[0] = 40;
    transProfile.scales[1] = 60;
    transProfile.scales[2] = 80;
    transProfile.scales[3] = 100;
    transProfile.rate = 40 * 1e6f;
    transProfile.delays[0] = 4;
    transProfile.delays[1] = 6;
    transProfile.delays[2] = 8;
    transProfile.delays[3] = 10;
    transProfile.values = new LookupTableBuilder(4).build();

    ChannelConfig transLvl = new ChannelConfig();
    transLvl.mode = 1;
    transLvl.count = 2;
    transLvl.harmonicOffCurves[0][0] = 6;
    transLvl.harmonicOffCurves[0][1] = 15;
    transLvl.harmonicOffCurves[1][0] = 12;
    transLvl.harmonicOffCurves[1][1] = 25;
    transLvl.harmonicOffCurves[2][0] = 15;
    transLvl.harmonicOffCurves[2][1] = 30;
    transLvl.harmonicOffCurves[3][0] = 20;
    transLvl.harmonicOffCurves[3][1] = 50;
    transLvl.secondaryCount = 2;
    transLvl.harmonicOnCurves[0][0] = 6;
    transLvl.harmonicOnCurves[0][1] = 15;
    transLvl.harmonicOnCurves[1][0] = 12;
    transLvl.harmonicOnCurves[1][1] = 25;
    transLvl.harmonicOnCurves[2][0] = 15;
    transLvl.harmonicOnCurves[2][1] = 30;
    transLvl.harmonicOnCurves[3][0] = 20;
    transLvl.harmonicOnCurves[3][1] = 50;
    transLvl.threshold = 1;
    transLvl.selectList[0] = 0;
    transLvl.ratio = 6.5f;
    transLvl.selectMode = 8;

    BandConfig trf = new BandConfig();
    trf.focusStart = 0;
    trf.rows = 4;
    trf.points[0] = 12;
    trf.points[1] = 20;
    trf.points[2] = 30;
    trf.points[3] = 50;
    trf.offsetA = 10;
    trf.scaleA = 16;
    // A third of the height here, where transducer A uses half.
    trf.scaleB = transProfile.height / 3;
    trf.scaleC = 16;
    trf.scaleD = 64;
    trf.binCount = 4;
    trf.binTable[0] = 1250;
    trf.binTable[1] = 2000;
    trf.binTable[2] = 3200;
    trf.binTable[3] = 4000;
    trf.speechLevel = 8;
    trf.stageCount = 16;
    // valueCount and pathCount are 1, matching the single entry each list receives below.
    trf.valueCount = 1;
    trf.valueList[0] = 0;
    trf.rowCount = 4;
    trf.rowValues[0] = 12;
    trf.rowValues[1] = 20;
    trf.rowValues[2] = 30;
    trf.rowValues[3] = 50;
    trf.channelCount = 4;
    trf.channelRanges[0] = 1250;
    trf.channelRanges[1] = 2000;
    trf.channelRanges[2] = 3200;
    trf.channelRanges[3] = 4000;
    trf.channelScale = 8;
    trf.focusDepth = 8;
    trf.pathCount = 1;
    trf.pathAngles[0] = 0;
    trf.depthCount = 3;
    trf.weights[0] = 255;
    trf.weights[1] = 128;
    trf.weights[2] = 64;

    trf.enabled = true;
    trf.compressEnabled = true;

    HarmonicConfig transImg = new HarmonicConfig();
    transImg.baseFreq = 256;
    transImg.harmonicFreq = 128;
    transImg.step = 32;
    transImg.pulseFreq = 128;
    transImg.powerStep = 32;

    BaseSettings config = new ProfileBuilder();
    config.signal = transProfile;
    config.signalEnabled = true;
    config.channel = transLvl;
    config.extended = true;
    config.band = trf;
    config.main = true;
    config.harmonic = transImg;
    config.noiseFlag = true;
    ProbeConfig2 channelConfig = config.build(key);
    ImageProcessor imageProcessor = new ImageProcessor();
    ModeTable2 renderingOptions = new ModeTable2();
    renderingOptions.addMode(Setting.ScanMode.MODE_B.toString(),
        transProfile.height, 256, 0);
    renderingOptions.addMode(Setting.ScanMode.MODE_BM.toString(),
        transProfile.height, 256, 0);
    renderingOptions.addMode(Setting.ScanMode.MODE_BC.toString(),
        transProfile.height, transProfile.width, 32);
    renderingOptions.addMode(Setting.ScanMode.MODE_BP.toString(),
        transProfile.height, transProfile.width, 32);
    renderingOptions.addMode(Setting.ScanMode.MODE_BD.toString(),
        transProfile.height, transProfile.width, 32);
    imageProcessor.rawDecoder = renderingOptions;

    LinkConfig fftConfig =
        new LinkConfig();
    imageProcessor.bandConfig = CompounderFactory.create(fftConfig);
    imageProcessor.statsCollector = SignalTransformer.create(fftConfig);
    imageProcessor.layoutHelper = new BlockDataBuffer();
    imageProcessor.displayHelper = new PreviewCommandBuilder();
    imageProcessor.displayHelper
        .notifyChange(true, transImg.harmonicFreq);
    imageProcessor.scanConverter =
        new AveragingFilter(0);

    FrameLayout renderingParams = new FrameLayout();
    renderingParams.configureLines(true, transProfile.width, transProfile.height);
    renderingParams.configureSamples(true, transProfile.height);
    imageProcessor.fallbackConfig = renderingParams;

    channelConfig.profile = imageProcessor;
    return channelConfig;
  }
}
