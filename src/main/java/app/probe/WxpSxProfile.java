package app.probe;

import java.util.ArrayList;
import java.util.List;
import app.probe.AveragingFilter;

/**
 * Device profile for the WXP probe family ("SX-1PL").
 * <p>
 * The profile has two transports: transport A with a DEFAULT and a
 * BUILD_IN_PA profile, and transport B with a single DEFAULT profile.
 *
 * @see BaseDevice
 */
class WxpSxProfile extends BaseDevice {

  /**
   * Constructs a WXP device profile.
   * <p>
   * Parses the identifier string for the short name and the variant code,
   * creates the transport A and B nodes and builds the processing graph.
   *
   * @param deviceId the raw device identifier string
   */
  WxpSxProfile(String deviceId) {
    // If there is no space, indexOf gives -1, so the variant becomes the first character and the
    // suffix starts at index 2. The identifier needs at least three characters after the first
    // space, or substring throws. Example: "ABC D1X" gives variant 'D' and short name "WXPX".
    int spacePos = deviceId.indexOf(" ");
    // Model suffix starts two characters after the variant code
    this.shortName = ("WXP" + deviceId.substring(spacePos + 3)).toUpperCase();
    this.displayName = "SX-1PL";
    this.variant = deviceId.charAt(spacePos + 1);
    this.rawId = deviceId;

    ProbeType probeType = ProbeType.PROBE_WIFI;

    // Session IDs have the form "<probe type>.<probe suffix>.<transport>". Each transport then
    // appends ".<config kind>" for its profiles.
    String sessionIdA = probeType.toString() + "." + this.probeSuffix() + "." + ChainSlot.TRANS_A.toString();
    String sessionIdB = probeType.toString() + "." + this.probeSuffix() + "." + ChainSlot.TRANS_B.toString();

    ProbeNode probeNodeA = createTransportA(sessionIdA);
    ProbeNode probeNodeB = createTransportB(sessionIdB);

    // The list must hold A at index 0 and B at index 1, because buildChain reads them by those
    // positions.
    this.probes = new ArrayList<>();
    this.probes.add(probeNodeA);
    this.probes.add(probeNodeB);

    // This must come after this.probes is filled, since buildChain dereferences probes.get(0) and
    // probes.get(1).
    this.graph = buildChain();
  }

  /**
   * Creates a channel for WXP probe communication, with a data pipe whose
   * gain function is {@link ChannelGain}.
   *
   * @param codec the encoding protocol to use
   * @return a Channel configured for WXP probe data
   */
  @Override
  public Channel createChannel(MessageCodec codec) {
    UltrasoundDevice channel = new UltrasoundDevice(codec);
    // This builds a new chain instead of reusing this.graph, so the settings manager gets new
    // front-end, switch and set nodes. The transport graphs in this.probes are still shared.
    channel.setSettingsManager(ItemRegistry.forPipeline(buildChain()));

    ConfigHolder bufferPipe = ProfileFactory.createConfigHolder();
    bufferPipe.gainFunction = new ChannelGain();
    channel.setDataPipe(bufferPipe);
    channel.owner = this;

    return channel;
  }

  /**
   * Creates the message codec for WXP probes.
   *
   * @return the default encoding protocol
   */
  @Override
  public MessageCodec createCodec() {
    return new CodecDefault();
  }

  /**
   * Builds the device processing chain for WXP probes.
   * Order: ChannelSet → LiveSwitch (Realtime) → BeamformerFrontEnd (2 chains).
   *
   * @return the device definition graph for the WXP probe
   */
  public NodeGraph buildChain() {
    boolean isMultiProbe = false;
    boolean hasWxpCascade = true;

    BeamformerFrontEnd beamformer = new BeamformerFrontEnd(
        isMultiProbe, hasWxpCascade, this.probes, 0);

    ChainCollector chainResolver = new ChainCollector();
    beamformer.addObserver(chainResolver);

    // Register the graph of each transport under its transport key
    NodeGraph graphA = ((ProbeNode) this.probes.get(0)).graph;
    // The cast and index assume the constructor stored exactly two ProbeNodes, A first.
    NodeGraph graphB = ((ProbeNode) this.probes.get(1)).graph;
    // These keys are what ChainCollector.channelFor(mode) and graphFor select from in
    // NodeGraph.applyMode and collectNodesFor.
    chainResolver.addChain(graphA, ChainSlot.TRANS_A.toString());
    chainResolver.addChain(graphB, ChainSlot.TRANS_B.toString());

    LiveSwitch realtimeSwitch = new LiveSwitch(true, true, false);

    ChannelSet channelSet = new ChannelSet(
        true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), resolveDeviceId(this.rawId));

    // fromNodes keys the nodes by name. A null or already-present node is skipped.
    return NodeGraph.fromNodes(
        channelSet,      // 1. Device set
        realtimeSwitch,  // 2. Real-time mode switch
        beamformer       // 3. Beamformer front end
    );
  }

  /**
   * Creates the DEFAULT profile of transport A.
   * Uses LookupTableBuilder(5) and depths [90,160,200,240].
   *
   * @param sessionId the full session ID for the profile
   * @return a new ProbeConfig2 configured for DEFAULT mode
   */
  ProbeConfig2 createDefaultProfile(String sessionId) {
    ImageConfig.RadioParams modeA = new ImageConfig.RadioParams();
    modeA.startAngle = 0.0f;
    modeA.sweepAngle = 1.3962634F;
    modeA.steered = false;
    modeA.lineCount = 128;
    modeA.sampleCount = 512;
    // Each frequency is maxFrequency / decimations[i], for example 40e6 / 9 = 4.444e6 and 40e6 /
    // 24 = 1.667e6. Each decimation is depths[i] / 10. Keep the three arrays in step by index.
    modeA.frequencies[0] = 4.4444445E06F; modeA.frequencies[1] = 2.5E06F; modeA.frequencies[2] = 2E06F; modeA.frequencies[3] = 1.6666666E06F;
    modeA.sampleRates[0] = 512; modeA.sampleRates[1] = 512; modeA.sampleRates[2] = 512; modeA.sampleRates[3] = 512;
    modeA.depths[0] = 90.0f; modeA.depths[1] = 160.0f; modeA.depths[2] = 200.0f; modeA.depths[3] = 240.0f;
    modeA.maxFrequency = 40000000.0f;
    modeA.decimations[0] = 9; modeA.decimations[1] = 16; modeA.decimations[2] = 20; modeA.decimations[3] = 24;
    modeA.lookup = new LookupTableBuilder(5).build();

    ImageConfig.ExposureSettings modeD = new ImageConfig.ExposureSettings();
    modeD.gainMode = 1;
    modeD.channelCount = 1;
    // Only column 0 of each row is set. The other entries keep whatever ExposureSettings starts
    // with.
    modeD.txPoints[0][0] = 40.0f; modeD.txPoints[1][0] = 40.0f; modeD.txPoints[2][0] = 80.0f; modeD.txPoints[3][0] = 120.0f;
    modeD.rxMode = 1;
    modeD.rxPoints[0][0] = 40.0f; modeD.rxPoints[1][0] = 40.0f; modeD.rxPoints[2][0] = 80.0f; modeD.rxPoints[3][0] = 120.0f;
    modeD.filterMode = 1;
    modeD.offsets[0] = 0;
    modeD.lowGain = 3.3f;
    modeD.highGain = 3.6f;

    ImageConfig.BufferParams modeI = new ImageConfig.BufferParams();
    modeI.mode = 1;
    modeI.depth = 4;
    modeI.thresholds[0] = 40.0f; modeI.thresholds[1] = 40.0f; modeI.thresholds[2] = 80.0f; modeI.thresholds[3] = 120.0f;
    modeI.averageCount = 20;
    modeI.sampleStep = 16;
    // Integer division truncates: 512 * 2 / 5 = 1024 / 5 = 204, not 204.8.
    modeI.sampleCount = modeA.sampleCount * 2 / 5;
    modeI.shift = 16;
    modeI.pulseWidth = 54;
    modeI.stride = 4;
    modeI.frequencies[0] = 1250; modeI.frequencies[1] = 1600; modeI.frequencies[2] = 2000; modeI.frequencies[3] = 2500;
    modeI.smoothing = 2.5f;
    modeI.windowSize = 16;
    modeI.filterMode = 1;
    modeI.offsets[0] = 0;
    modeI.passCount = 4;
    modeI.gainLevels[0] = 40.0f; modeI.gainLevels[1] = 40.0f; modeI.gainLevels[2] = 80.0f; modeI.gainLevels[3] = 120.0f;
    modeI.levelCount = 4;
    modeI.bandFrequencies[0] = 1250; modeI.bandFrequencies[1] = 1600; modeI.bandFrequencies[2] = 2000; modeI.bandFrequencies[3] = 2500;
    modeI.bandCount = 8;
    modeI.ratio = 2.5f;
    modeI.mixMode = 1;
    modeI.mixOffsets[0] = 0;
    modeI.mixCount = 3;
    // mixCount matches the three weights filled in here.
    modeI.mixWeights[0] = 255; modeI.mixWeights[1] = 128; modeI.mixWeights[2] = 64;
    modeI.enabled = true;
    modeI.active = true;

    ImageConfig builder = new ImageConfig();
    builder.radio = modeA;
    builder.hasRadio = true;
    builder.exposure = modeD;
    builder.hasExposure = true;
    builder.buffer = modeI;
    builder.hasBuffer = true;
    ProbeConfig2 profile = builder.build(sessionId);

    FrameProcessor post = new FrameProcessor();
    // The image table is sized from modeA, so changing lineCount or sampleCount also changes this
    // table.
    post.imageSource = ModeTable2.create(modeA.sampleCount, modeA.lineCount, 32);
    LinkConfig modeB = new LinkConfig();
    modeB.width = 2;
    modeB.rate = 2;
    // In DEFAULT the link is configured off and left inactive. BUILD_IN_PA instead uses
    // configure(true, 24) with the link active.
    modeB.configure(false, -1);
    modeB.active = false;
    post.spectrumSource = CompounderFactory.create(modeB);
    post.colorSource = SignalTransformer.create(modeB);
    post.pwSource = new BlockDataBuffer();
    post.dopplerOverlay = new SettingsPacketBuilder();
    post.scanConverter = new AveragingFilter(1);
    profile.profile = post;

    return profile;
  }

  /**
   * Creates the BUILD_IN_PA profile of transport A.
   * Uses LookupTableBuilder(5) and depths [90,130,160,200].
   *
   * @param sessionId the full session ID for the profile
   * @return a new ProbeConfig2 configured for BUILD_IN_PA mode
   */
  ProbeConfig2 createAltProfile(String sessionId) {
    ImageConfig.RadioParams modeA = new ImageConfig.RadioParams();
    modeA.startAngle = 0.0f;
    modeA.sweepAngle = 1.3962634F;
    modeA.steered = false;
    modeA.lineCount = 128;
    modeA.sampleCount = 512;
    // As in DEFAULT, frequency = 40e6 / decimation. For example 40e6 / 13 = 3.077e6, with
    // decimation 13 taken from depth 130.
    modeA.frequencies[0] = 4.4444445E06F; modeA.frequencies[1] = 3.076923E06F; modeA.frequencies[2] = 2.5E06F; modeA.frequencies[3] = 2E06F;
    modeA.sampleRates[0] = 512; modeA.sampleRates[1] = 512; modeA.sampleRates[2] = 512; modeA.sampleRates[3] = 512;
    modeA.depths[0] = 90.0f; modeA.depths[1] = 130.0f; modeA.depths[2] = 160.0f; modeA.depths[3] = 200.0f;
    modeA.maxFrequency = 40000000.0f;
    modeA.decimations[0] = 9; modeA.decimations[1] = 13; modeA.decimations[2] = 16; modeA.decimations[3] = 20;
    modeA.lookup = new LookupTableBuilder(5).build();

    ImageConfig.ExposureSettings modeD = new ImageConfig.ExposureSettings();
    modeD.gainMode = 1;
    modeD.channelCount = 1;
    modeD.txPoints[0][0] = 40.0f; modeD.txPoints[1][0] = 40.0f; modeD.txPoints[2][0] = 80.0f; modeD.txPoints[3][0] = 120.0f;
    modeD.rxMode = 1;
    modeD.rxPoints[0][0] = 40.0f; modeD.rxPoints[1][0] = 40.0f; modeD.rxPoints[2][0] = 80.0f; modeD.rxPoints[3][0] = 120.0f;
    modeD.filterMode = 1;
    modeD.offsets[0] = 0;
    modeD.lowGain = 3.3f;
    modeD.highGain = 3.6f;

    ImageConfig.BufferParams modeI = new ImageConfig.BufferParams();
    modeI.mode = 1;
    modeI.depth = 4;
    modeI.thresholds[0] = 40.0f; modeI.thresholds[1] = 60.0f; modeI.thresholds[2] = 80.0f; modeI.thresholds[3] = 120.0f;
    modeI.averageCount = 20;
    modeI.sampleStep = 16;
    // This gives 204, the same as DEFAULT.
    modeI.sampleCount = modeA.sampleCount * 2 / 5;
    modeI.shift = 16;
    modeI.pulseWidth = 48;
    modeI.stride = 4;
    modeI.frequencies[0] = 1600; modeI.frequencies[1] = 2500; modeI.frequencies[2] = 3200; modeI.frequencies[3] = 4000;

    modeI.smoothing = 2.5f;
    modeI.windowSize = 16;
    modeI.filterMode = 1;
    modeI.offsets[0] = 0;
    modeI.passCount = 4;
    modeI.gainLevels[0] = 40.0f; modeI.gainLevels[1] = 40.0f; modeI.gainLevels[2] = 80.0f; modeI.gainLevels[3] = 120.0f;
    modeI.levelCount = 4;
    modeI.bandFrequencies[0] = 2000; modeI.bandFrequencies[1] = 3200; modeI.bandFrequencies[2] = 4000; modeI.bandFrequencies[3] = 5000;
    modeI.bandCount = 8;
    modeI.ratio = 2.5f;
    modeI.mixMode = 1;
    modeI.mixOffsets[0] = 0;
    modeI.mixCount = 3;
    modeI.mixWeights[0] = 255; modeI.mixWeights[1] = 128; modeI.mixWeights[2] = 64;
    modeI.enabled = true;
    modeI.active = true;

    ImageConfig builder = new ImageConfig();
    builder.radio = modeA;
    builder.hasRadio = true;
    builder.exposure = modeD;
    builder.hasExposure = true;
    builder.buffer = modeI;
    builder.hasBuffer = true;
    ProbeConfig2 profile = builder.build(sessionId);

    FrameProcessor post = new FrameProcessor();
    post.imageSource = ModeTable2.create(modeA.sampleCount, modeA.lineCount, 32);
    LinkConfig modeB = new LinkConfig();
    modeB.width = 2;
    modeB.rate = 3;
    modeB.lanes = 1;
    modeB.configure(true, 24);
    modeB.active = true;
    post.spectrumSource = CompounderFactory.create(modeB);
    post.colorSource = SignalTransformer.create(modeB);
    post.pwSource = new BlockDataBuffer();
    post.dopplerOverlay = new SettingsPacketBuilder();
    post.scanConverter = new AveragingFilter(0);
    profile.profile = post;

    return profile;
  }

  /**
   * Creates the DEFAULT profile of transport B, with color settings
   * and a compound processor.
   *
   * @param sessionId the full session ID for the profile
   * @return a new ProbeConfig2 for transport B
   */
  ProbeConfig2 createCompoundProfile(String sessionId) {
    ImageConfig.RadioParams modeA = new ImageConfig.RadioParams();
    modeA.startAngle = 100000.0F;
    modeA.sweepAngle = Geometry.toLinear(38.4f);
    modeA.steered = true;
    modeA.referenceFrequency = 38.4f;
    modeA.lineCount = 128;
    modeA.sampleCount = 512;
    // Frequency = 40e6 / decimation: 40e6 / 2 = 2e7 and 40e6 / 10 = 4e6. Decimations are depths /
    // 10: 20 gives 2 and 100 gives 10.
    modeA.frequencies[0] = 2E07F; modeA.frequencies[1] = 1E07F;
    modeA.frequencies[2] = 6.6666665E06F; modeA.frequencies[3] = 4E06F;
    modeA.sampleRates[0] = 502; modeA.sampleRates[1] = 502; modeA.sampleRates[2] = 502; modeA.sampleRates[3] = 502;
    modeA.depths[0] = 20.0f; modeA.depths[1] = 40.0f; modeA.depths[2] = 60.0f; modeA.depths[3] = 100.0f;
    modeA.maxFrequency = 40000000.0f;
    modeA.decimations[0] = 2; modeA.decimations[1] = 4; modeA.decimations[2] = 6; modeA.decimations[3] = 10;
    modeA.lookup = new LookupTableBuilder(5).build();

    ImageConfig.ExposureSettings modeD = new ImageConfig.ExposureSettings();
    modeD.gainMode = 0;
    modeD.channelCount = 1;
    modeD.txPoints[0][0] = 6.0f; modeD.txPoints[1][0] = 12.0f; modeD.txPoints[2][0] = 20.0f; modeD.txPoints[3][0] = 25.0f;
    modeD.rxMode = 1;
    modeD.rxPoints[0][0] = 6.0f; modeD.rxPoints[1][0] = 12.0f; modeD.rxPoints[2][0] = 20.0f; modeD.rxPoints[3][0] = 25.0f;
    modeD.lowGain = 7.5f;
    modeD.highGain = 10.0f;
    modeD.filterMode = 3;
    // In every profile here, the mode value equals the number of offsets filled in. Mode 3 goes
    // with 0, 7 and -7.
    modeD.offsets[0] = 0; modeD.offsets[1] = 7; modeD.offsets[2] = -7;

    ImageConfig.BufferParams modeI = new ImageConfig.BufferParams();
    modeI.mode = 0;
    modeI.depth = 4;
    modeI.thresholds[0] = 6.0f; modeI.thresholds[1] = 12.0f; modeI.thresholds[2] = 20.0f; modeI.thresholds[3] = 25.0f;
    modeI.averageCount = 10;
    modeI.sampleStep = 16;
    // This is 512 / 2 = 256, compared with 204 on transport A.
    modeI.sampleCount = modeA.sampleCount / 2;
    modeI.shift = 16;
    modeI.pulseWidth = 64;
    modeI.stride = 4;
    modeI.frequencies[0] = 1250; modeI.frequencies[1] = 1600; modeI.frequencies[2] = 3200; modeI.frequencies[3] = 4000;
    modeI.smoothing = 5.0f;
    // order matches the four smoothLimits set below. Likewise rank matches the four ratioLimits,
    // and levelCount matches the eight bandFrequencies.
    modeI.order = 4;
    modeI.smoothLimits[0] = 5.0f; modeI.smoothLimits[1] = 5.0f; modeI.smoothLimits[2] = 5.0f; modeI.smoothLimits[3] = 4.4444447F;
    modeI.windowSize = 16;
    modeI.filterMode = 5;
    modeI.offsets[0] = 0; modeI.offsets[1] = 7; modeI.offsets[2] = 12; modeI.offsets[3] = -7; modeI.offsets[4] = -12;
    modeI.passCount = 4;
    modeI.gainLevels[0] = 6.0f; modeI.gainLevels[1] = 12.0f; modeI.gainLevels[2] = 20.0f; modeI.gainLevels[3] = 25.0f;
    modeI.levelCount = 8;
    modeI.bandFrequencies[0] = 1250; modeI.bandFrequencies[1] = 2000; modeI.bandFrequencies[2] = 3200; modeI.bandFrequencies[3] = 4000;
    modeI.bandFrequencies[4] = 2500; modeI.bandFrequencies[5] = 4000; modeI.bandFrequencies[6] = 6400; modeI.bandFrequencies[7] = 8000;
    modeI.bandCount = 8;
    modeI.ratio = 6.6666665F;
    modeI.rank = 4;
    modeI.ratioLimits[0] = 5.0f; modeI.ratioLimits[1] = 5.0f; modeI.ratioLimits[2] = 5.0f; modeI.ratioLimits[3] = 4.4444447F;
    modeI.mixMode = 5;
    modeI.mixOffsets[0] = 0; modeI.mixOffsets[1] = 7; modeI.mixOffsets[2] = 12; modeI.mixOffsets[3] = -7; modeI.mixOffsets[4] = -12;
    modeI.mixCount = 3;
    modeI.mixWeights[0] = 255; modeI.mixWeights[1] = 128; modeI.mixWeights[2] = 64;
    modeI.enabled = true;
    modeI.active = true;

    ImageConfig.ColorSettings modeG = new ImageConfig.ColorSettings();
    modeG.width = 256;
    modeG.height = 128;
    modeG.lines = 32;
    modeG.rowCount = 128;
    modeG.lineStep = 32;

    ImageConfig builder = new ImageConfig();
    builder.radio = modeA;
    builder.hasRadio = true;
    builder.exposure = modeD;
    builder.hasExposure = true;
    builder.buffer = modeI;
    builder.hasBuffer = true;
    builder.color = modeG;
    builder.hasColor = true;
    ProbeConfig2 profile = builder.build(sessionId);

    // Switch on the flag of the compound item's visible entry
    ScanItem compoundItem = (ScanItem) profile.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
    if (compoundItem != null && compoundItem.resolveVisible() != null) {
      ((CompoundScanItem) compoundItem.resolveVisible()).setFlagAndNotify(true);
    }

    FrameProcessor post = new FrameProcessor();
    ModeTable2 imageSource = new ModeTable2();
    // MODE_B and MODE_BM get 256 lines with last argument 0. The colour-capable modes below use
    // lineCount (128) with 32.
    imageSource.addMode(Setting.ScanMode.MODE_B.toString(), modeA.sampleCount, 256, 0);
    imageSource.addMode(Setting.ScanMode.MODE_BM.toString(), modeA.sampleCount, 256, 0);
    imageSource.addMode(Setting.ScanMode.MODE_BC.toString(), modeA.sampleCount, modeA.lineCount, 32);
    imageSource.addMode(Setting.ScanMode.MODE_BP.toString(), modeA.sampleCount, modeA.lineCount, 32);
    imageSource.addMode(Setting.ScanMode.MODE_BD.toString(), modeA.sampleCount, modeA.lineCount, 32);
    post.imageSource = imageSource;
    LinkConfig modeB = new LinkConfig();
    modeB.width = 2;
    modeB.rate = 2;
    modeB.configure(false, -1);
    modeB.active = false;
    post.spectrumSource = CompounderFactory.create(modeB);
    post.colorSource = SignalTransformer.create(modeB);
    post.pwSource = new BlockDataBuffer();
    post.dopplerOverlay = new SettingsPacketBuilder();
    post.scanConverter = new AveragingFilter(1);
    MasterCompounder beamformer = new MasterCompounder();
    float compoundBaseExtract = 7.0f;
    float[] compoundExtractDiv = new float[4];
    for (int i = 0; i < 4; i++) {
      // The division runs in double and is then narrowed to float. The values are 770000 / 2e7 =
      // 0.0385, 0.077, about 0.1155 and 0.1925. The loop bound 4 relies on frequencies[0..3] being
      // set above.
      compoundExtractDiv[i] = (float) (770000.0 / modeA.frequencies[i]);
    }
    float compoundBandRes = 1.0f;
    MultiBandProcessor compo_b = new MultiBandProcessor(
        modeA.lineCount, modeA.sampleCount, modeA.startAngle, modeA.sweepAngle,
        compoundBaseExtract, compoundExtractDiv, compoundBandRes);
    // This processor is built with modeG.width (256) lines, matching the 256-line MODE_B and
    // MODE_BM entries it is registered for.
    MultiBandProcessor compo_bc = new MultiBandProcessor(
        modeG.width, modeA.sampleCount, modeA.startAngle, modeA.sweepAngle,
        compoundBaseExtract, compoundExtractDiv, compoundBandRes);
    // compo_b, built with lineCount (128) lines, serves every mode not registered explicitly,
    // which here means BC, BP and BD.
    beamformer.registerDefault(compo_b);
    beamformer.register(compo_bc, Setting.ScanMode.MODE_B.toString());
    beamformer.register(compo_bc, Setting.ScanMode.MODE_BM.toString());
    post.processor = beamformer;
    profile.profile = post;

    return profile;
  }


  /**
   * Creates the transport A node.
   * Chains two profiles: DEFAULT and BUILD_IN_PA.
   *
   * @param nodeId the unique node identifier
   * @return a configured ProbeNode for transport A
   */
  ProbeNode createTransportA(String nodeId) {
    // The resulting IDs are "<nodeId>.DEFAULT" and "<nodeId>.BUILD_IN_PA".
    String defaultModeId = nodeId + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
    String buildInModeId = nodeId + "." + ProbeConfig2.ScanMode.BUILD_IN_PA.toString();

    ProbeConfig2 defaultMode = createDefaultProfile(defaultModeId);
    ProbeConfig2 buildInMode = createAltProfile(buildInModeId);

    NodeGraph defz = defaultMode.config;
    NodeGraph buildInz = buildInMode.config;

    List<ProbeConfig2> chainedCfgs = new ArrayList<>();
    chainedCfgs.add(defaultMode);
    chainedCfgs.add(buildInMode);

    ChainProcessor chain = new ChainProcessor(true, false, chainedCfgs, false);

    ChainLinker linker = new ChainLinker();
    // Each link role matches the ConfigKind used to build that profile's session ID.
    linker.addLink(defz, ProbeConfig2.ScanMode.DEFAULT.toString());
    linker.addLink(buildInz, ProbeConfig2.ScanMode.BUILD_IN_PA.toString());

    chain.addObserver(linker);

    NodeGraph defz2 = NodeGraph.fromNodes(chain);
    ProbeNode transportNode = new ProbeNode(nodeId, defz2, defaultMode, buildInMode);

    return transportNode;
  }

  /**
   * Creates the transport B node.
   * Only the DEFAULT profile is used.
   *
   * @param nodeId the unique node identifier
   * @return a configured ProbeNode for transport B
   */
  ProbeNode createTransportB(String nodeId) {
    // String concatenation calls toString() on the enum, so this ID has the same form as on
    // transport A.
    String defaultModeId = nodeId + "." + ProbeConfig2.ScanMode.DEFAULT;

    ProbeConfig2 defaultMode = createCompoundProfile(defaultModeId);

    NodeGraph defz = defaultMode.config;

    List<ProbeConfig2> chainedCfgs = new ArrayList<>();
    chainedCfgs.add(defaultMode);

    ChainProcessor chain = new ChainProcessor(false, false, chainedCfgs, false);

    ChainLinker linker = new ChainLinker();
    linker.addLink(defz, ProbeConfig2.ScanMode.DEFAULT.toString());

    chain.addObserver(linker);

    NodeGraph defz2 = NodeGraph.fromNodes(chain);
    ProbeNode transportNode = new ProbeNode(nodeId, defz2, defaultMode);

    return transportNode;
  }

  /**
   * Gain function of the WXP data pipe: 7.0 at index 129 and -7.0 at
   * index 131 for tgcIdx 1, 0.0 everywhere else.
   */
  static class ChannelGain implements GainFunction {

    @Override
    public float gainAt(int tgcIdx, int index) {
      // Gain is non-zero only for tgcIdx 1, at indices 129 (+7) and 131 (-7). Index 130 and every
      // other index return 0.
      if (tgcIdx == 1) {
        switch (index) {
          case 129:
            return 7.0f;
          case 131:
            return -7.0f;
          default:
            return 0.0f;
        }
      }
      return 0.0f;
    }
  }
}
