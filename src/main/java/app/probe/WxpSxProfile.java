/*
 * Builds the two-transport WXP device definition and the sessions that use it. The constructor
 * derives code, letter and name from the id string. It builds transport A from two chained
 * profiles (DEFAULT and BUILD_IN_PA) and transport B from one compound profile, and stores both in
 * probes. Only then does it call buildChain, which reads probes by index. buildChain hangs both
 * transport graphs under a ChainCollector on a BeamformerFrontEnd. createSession calls buildChain
 * again for each session, so every session gets new front-end nodes that share the same transport
 * graphs, plus a data pipe whose gain comes from ChannelGain.
 */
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
    // With an id such as "Probe A-12x", spacePos is 5, letter becomes 'A' and code becomes
    // "WXP12X" from substring(8). With no space, indexOf gives -1, so letter is the first
    // character and code takes the text from index 2. An id shorter than spacePos + 3 characters
    // makes substring or charAt throw StringIndexOutOfBoundsException.
    int spacePos = deviceId.indexOf(" ");
    // Model suffix starts two characters after the variant code
    this.code = ("WXP" + deviceId.substring(spacePos + 3)).toUpperCase();
    this.model = "SX-1PL";
    this.letter = deviceId.charAt(spacePos + 1);
    this.name = deviceId;

    ProbeType probeType = ProbeType.PROBE_WIFI;

    // Both ids take the form type.suffix.transport and differ only in the ChainSlot key. Each
    // becomes the prefix of that transport's profile ids: a "." and the ScanMode name are appended
    // in createTransportA and createTransportB.
    String sessionIdA = probeType.toString() + "." + this.getSuffix() + "." + ChainSlot.TRANS_A.toString();
    String sessionIdB = probeType.toString() + "." + this.getSuffix() + "." + ChainSlot.TRANS_B.toString();

    ProbeNode probeNodeA = createTransportA(sessionIdA);
    ProbeNode probeNodeB = createTransportB(sessionIdB);

    // The list is filled in A, B order before buildChain runs. buildChain treats index 0 as
    // transport A and index 1 as transport B, so swapping these adds swaps the keys the graphs are
    // attached under, and buildChain must not run before both adds.
    this.probes = new ArrayList<>();
    this.probes.add(probeNodeA);
    this.probes.add(probeNodeB);

    this.pipeline = buildChain();
  }

  /**
   * Creates a channel for WXP probe communication, with a data pipe whose
   * gain function is {@link ChannelGain}.
   *
   * @param codec the encoding protocol to use
   * @return a Channel configured for WXP probe data
   */
  @Override
  public Channel createSession(MessageCodec codec) {
    UltrasoundDevice channel = new UltrasoundDevice(codec);
    // buildChain is called afresh here rather than reusing pipeline. Every session therefore gets
    // its own BeamformerFrontEnd, ChainCollector, LiveSwitch and ChannelSet, while the transport
    // graphs it attaches come from the same probes list and are shared with pipeline and every
    // other session.
    channel.setSettingsManager(ItemRegistry.forPipeline(buildChain()));

    // Only gainFunction is overwritten on the pipe returned by ProfileFactory.create(); every
    // other field keeps the value the factory gave it.
    ConfigHolder bufferPipe = ProfileFactory.create();
    bufferPipe.gainFunction = new ChannelGain();
    channel.setDataPipe(bufferPipe);
    channel.device = this;

    return channel;
  }

  /**
   * Creates the message codec for WXP probes.
   *
   * @return the default encoding protocol
   */
  @Override
  public MessageCodec createStatus() {
    // Built with no host argument, whereas the WBP profile passes the probe.host setting to its
    // codec.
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

    // hasWxpCascade is true and isMultiProbe false for this family. The front end receives the
    // probes list itself, as filled by the constructor, and a final argument of 0.
    BeamformerFrontEnd beamformer = new BeamformerFrontEnd(
        isMultiProbe, hasWxpCascade, this.probes, 0);

    // NodeGraph.applyMode and collectNodesFor treat a ChainCollector observer specially. Instead
    // of walking every nested graph, they descend only into
    // graphFor(ChainCollector.channelFor(mode)). For a given mode, only the transport graph
    // attached under the matching key is cleared and collected.
    ChainCollector chainResolver = new ChainCollector();
    beamformer.addObserver(chainResolver);

    // Register the graph of each transport under its transport key
    NodeGraph graphA = ((ProbeNode) this.probes.get(0)).config;
    NodeGraph graphB = ((ProbeNode) this.probes.get(1)).config;
    // Each transport graph is keyed by its ChainSlot string, the same string that appears inside
    // the session ids built in the constructor.
    chainResolver.attach(graphA, ChainSlot.TRANS_A.toString());
    chainResolver.attach(graphB, ChainSlot.TRANS_B.toString());

    LiveSwitch realtimeSwitch = new LiveSwitch(true, true, false);

    ChannelSet channelSet = new ChannelSet(
        true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), extractId(this.name));

    // fromNodes skips nulls and nodes already present, and stores nodes in a HashMap keyed by
    // getName(). The numbered order below is therefore not the iteration order of nodesByKey, and
    // a later node with an existing name would replace the earlier one.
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
    BaseSettings.SignalConfig modeA = new BaseSettings.SignalConfig();
    modeA.startX = 0.0f;
    modeA.startY = 1.3962634F;
    modeA.enabled = false;
    modeA.width = 128;
    modeA.height = 512;
    // Each gain equals rate divided by the delay at the same index (40000000 / 9 ≈ 4.4444445E06,
    // 40000000 / 24 ≈ 1.6666666E06). Each delay is the matching scale divided by 10 (90 → 9, 240 →
    // 24). Nothing computes these relations, so editing one array leaves the others unchanged.
    modeA.gains[0] = 4.4444445E06F; modeA.gains[1] = 2.5E06F; modeA.gains[2] = 2E06F; modeA.gains[3] = 1.6666666E06F;
    modeA.levels[0] = 512; modeA.levels[1] = 512; modeA.levels[2] = 512; modeA.levels[3] = 512;
    modeA.scales[0] = 90.0f; modeA.scales[1] = 160.0f; modeA.scales[2] = 200.0f; modeA.scales[3] = 240.0f;
    modeA.rate = 40000000.0f;
    modeA.delays[0] = 9; modeA.delays[1] = 16; modeA.delays[2] = 20; modeA.delays[3] = 24;
    modeA.values = new LookupTableBuilder(5).build();

    BaseSettings.ChannelConfig modeD = new BaseSettings.ChannelConfig();
    modeD.mode = 1;
    modeD.count = 1;
    modeD.harmonicOffCurves[0][0] = 40.0f; modeD.harmonicOffCurves[1][0] = 40.0f; modeD.harmonicOffCurves[2][0] = 80.0f; modeD.harmonicOffCurves[3][0] = 120.0f;
    modeD.secondaryCount = 1;
    modeD.harmonicOnCurves[0][0] = 40.0f; modeD.harmonicOnCurves[1][0] = 40.0f; modeD.harmonicOnCurves[2][0] = 80.0f; modeD.harmonicOnCurves[3][0] = 120.0f;
    // selectMode equals the number of selectList entries written (one, value 0); the compound
    // profile pairs selectMode 3 with three entries.
    modeD.selectMode = 1;
    modeD.selectList[0] = 0;
    modeD.threshold = 3.3f;
    modeD.ratio = 3.6f;

    BaseSettings.BandConfig modeI = new BaseSettings.BandConfig();
    modeI.focusStart = 1;
    modeI.rows = 4;
    modeI.points[0] = 40.0f; modeI.points[1] = 40.0f; modeI.points[2] = 80.0f; modeI.points[3] = 120.0f;
    modeI.offsetA = 20;
    modeI.scaleA = 16;
    // Integer arithmetic: 512 * 2 / 5 = 1024 / 5 = 204, with the fraction dropped.
    modeI.scaleB = modeA.height * 2 / 5;
    modeI.scaleC = 16;
    modeI.scaleD = 54;
    modeI.binCount = 4;
    // In this profile binTable and channelRanges hold the same four values (1250 to 2500), and
    // points equals rowValues and both harmonic curves (40, 40, 80, 120).
    modeI.binTable[0] = 1250; modeI.binTable[1] = 1600; modeI.binTable[2] = 2000; modeI.binTable[3] = 2500;
    modeI.speechLevel = 2.5f;
    modeI.stageCount = 16;
    modeI.valueCount = 1;
    modeI.valueList[0] = 0;
    modeI.rowCount = 4;
    modeI.rowValues[0] = 40.0f; modeI.rowValues[1] = 40.0f; modeI.rowValues[2] = 80.0f; modeI.rowValues[3] = 120.0f;
    modeI.channelCount = 4;
    modeI.channelRanges[0] = 1250; modeI.channelRanges[1] = 1600; modeI.channelRanges[2] = 2000; modeI.channelRanges[3] = 2500;
    modeI.channelScale = 8;
    modeI.focusDepth = 2.5f;
    modeI.pathCount = 1;
    modeI.pathAngles[0] = 0;
    modeI.depthCount = 3;
    // depthCount 3 matches the three weights written, as pathCount 1 matches the single path
    // angle.
    modeI.weights[0] = 255; modeI.weights[1] = 128; modeI.weights[2] = 64;
    modeI.enabled = true;
    modeI.compressEnabled = true;

    BaseSettings builder = new ProfileBuilder();
    builder.signal = modeA;
    builder.signalEnabled = true;
    builder.channel = modeD;
    builder.extended = true;
    builder.band = modeI;
    builder.main = true;
    // build is called only after signal, channel and band are all assigned; the FrameProcessor is
    // attached afterwards through profile.profile.
    ProbeConfig2 profile = builder.build(sessionId);

    FrameProcessor post = new FrameProcessor();
    post.imageSource = ModeTable2.create(modeA.height, modeA.width, 32);
    LinkConfig modeB = new LinkConfig();
    modeB.lanes = 2;
    modeB.channels = 2;
    modeB.configure(false, -1);
    // enabled is assigned after configure, so it is false when modeB is handed to the two
    // factories below, whatever configure set. Both sources are created from this one LinkConfig
    // instance.
    modeB.enabled = false;
    post.spectrumSource = CompounderFactory.create(modeB);
    post.colorSource = SignalTransformer.create(modeB);
    post.pwSource = new BlockDataBuffer();
    post.dopplerOverlay = new SettingsPacketBuilder();
    // DEFAULT uses AveragingFilter(1), while BUILD_IN_PA uses AveragingFilter(0).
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
    BaseSettings.SignalConfig modeA = new BaseSettings.SignalConfig();
    modeA.startX = 0.0f;
    modeA.startY = 1.3962634F;
    modeA.enabled = false;
    modeA.width = 128;
    modeA.height = 512;
    // Same relations as DEFAULT. For example, scale 130 pairs with delay 13, and 40000000 / 13 ≈
    // 3.076923E06.
    modeA.gains[0] = 4.4444445E06F; modeA.gains[1] = 3.076923E06F; modeA.gains[2] = 2.5E06F; modeA.gains[3] = 2E06F;
    modeA.levels[0] = 512; modeA.levels[1] = 512; modeA.levels[2] = 512; modeA.levels[3] = 512;
    modeA.scales[0] = 90.0f; modeA.scales[1] = 130.0f; modeA.scales[2] = 160.0f; modeA.scales[3] = 200.0f;
    modeA.rate = 40000000.0f;
    modeA.delays[0] = 9; modeA.delays[1] = 13; modeA.delays[2] = 16; modeA.delays[3] = 20;
    modeA.values = new LookupTableBuilder(5).build();

    BaseSettings.ChannelConfig modeD = new BaseSettings.ChannelConfig();
    modeD.mode = 1;
    modeD.count = 1;
    modeD.harmonicOffCurves[0][0] = 40.0f; modeD.harmonicOffCurves[1][0] = 40.0f; modeD.harmonicOffCurves[2][0] = 80.0f; modeD.harmonicOffCurves[3][0] = 120.0f;
    modeD.secondaryCount = 1;
    modeD.harmonicOnCurves[0][0] = 40.0f; modeD.harmonicOnCurves[1][0] = 40.0f; modeD.harmonicOnCurves[2][0] = 80.0f; modeD.harmonicOnCurves[3][0] = 120.0f;
    modeD.selectMode = 1;
    modeD.selectList[0] = 0;
    modeD.threshold = 3.3f;
    modeD.ratio = 3.6f;

    BaseSettings.BandConfig modeI = new BaseSettings.BandConfig();
    modeI.focusStart = 1;
    modeI.rows = 4;
    // Unlike DEFAULT, points (40, 60, 80, 120) no longer equal rowValues (40, 40, 80, 120).
    modeI.points[0] = 40.0f; modeI.points[1] = 60.0f; modeI.points[2] = 80.0f; modeI.points[3] = 120.0f;
    modeI.offsetA = 20;
    modeI.scaleA = 16;
    modeI.scaleB = modeA.height * 2 / 5;
    modeI.scaleC = 16;
    modeI.scaleD = 48;
    modeI.binCount = 4;
    modeI.binTable[0] = 1600; modeI.binTable[1] = 2500; modeI.binTable[2] = 3200; modeI.binTable[3] = 4000;

    modeI.speechLevel = 2.5f;
    modeI.stageCount = 16;
    modeI.valueCount = 1;
    modeI.valueList[0] = 0;
    modeI.rowCount = 4;
    modeI.rowValues[0] = 40.0f; modeI.rowValues[1] = 40.0f; modeI.rowValues[2] = 80.0f; modeI.rowValues[3] = 120.0f;
    modeI.channelCount = 4;
    // Here channelRanges (2000 to 5000) differ from binTable (1600 to 4000), while DEFAULT keeps
    // the two equal.
    modeI.channelRanges[0] = 2000; modeI.channelRanges[1] = 3200; modeI.channelRanges[2] = 4000; modeI.channelRanges[3] = 5000;
    modeI.channelScale = 8;
    modeI.focusDepth = 2.5f;
    modeI.pathCount = 1;
    modeI.pathAngles[0] = 0;
    modeI.depthCount = 3;
    modeI.weights[0] = 255; modeI.weights[1] = 128; modeI.weights[2] = 64;
    modeI.enabled = true;
    modeI.compressEnabled = true;

    BaseSettings builder = new ProfileBuilder();
    builder.signal = modeA;
    builder.signalEnabled = true;
    builder.channel = modeD;
    builder.extended = true;
    builder.band = modeI;
    builder.main = true;
    ProbeConfig2 profile = builder.build(sessionId);

    FrameProcessor post = new FrameProcessor();
    post.imageSource = ModeTable2.create(modeA.height, modeA.width, 32);
    LinkConfig modeB = new LinkConfig();
    modeB.lanes = 2;
    modeB.channels = 3;
    modeB.mode = 1;
    // Compared with DEFAULT, this link config uses three channels, sets mode 1, calls
    // configure(true, 24) and ends with enabled true.
    modeB.configure(true, 24);
    modeB.enabled = true;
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
    BaseSettings.SignalConfig modeA = new BaseSettings.SignalConfig();
    modeA.startX = 100000.0F;
    // startY is derived from 38.4 through GainUtil.convert, the same figure stored in clockMhz,
    // while the transport A profiles assign startY directly.
    modeA.startY = GainUtil.convert(38.4f);
    modeA.enabled = true;
    modeA.clockMhz = 38.4f;
    modeA.width = 128;
    modeA.height = 512;
    // Gains again equal rate over delay: 40000000 / 2 = 2E07, / 4 = 1E07, / 6 ≈ 6.6666665E06 and /
    // 10 = 4E06. These four values also feed compoundExtractDiv below.
    modeA.gains[0] = 2E07F; modeA.gains[1] = 1E07F;
    modeA.gains[2] = 6.6666665E06F; modeA.gains[3] = 4E06F;
    // levels are 502 here, where the transport A profiles use 512.
    modeA.levels[0] = 502; modeA.levels[1] = 502; modeA.levels[2] = 502; modeA.levels[3] = 502;
    modeA.scales[0] = 20.0f; modeA.scales[1] = 40.0f; modeA.scales[2] = 60.0f; modeA.scales[3] = 100.0f;
    modeA.rate = 40000000.0f;
    modeA.delays[0] = 2; modeA.delays[1] = 4; modeA.delays[2] = 6; modeA.delays[3] = 10;
    modeA.values = new LookupTableBuilder(5).build();

    BaseSettings.ChannelConfig modeD = new BaseSettings.ChannelConfig();
    modeD.mode = 0;
    modeD.count = 1;
    modeD.harmonicOffCurves[0][0] = 6.0f; modeD.harmonicOffCurves[1][0] = 12.0f; modeD.harmonicOffCurves[2][0] = 20.0f; modeD.harmonicOffCurves[3][0] = 25.0f;
    modeD.secondaryCount = 1;
    modeD.harmonicOnCurves[0][0] = 6.0f; modeD.harmonicOnCurves[1][0] = 12.0f; modeD.harmonicOnCurves[2][0] = 20.0f; modeD.harmonicOnCurves[3][0] = 25.0f;
    modeD.threshold = 7.5f;
    modeD.ratio = 10.0f;
    modeD.selectMode = 3;
    // selectMode 3 matches the three selectList entries written.
    modeD.selectList[0] = 0; modeD.selectList[1] = 7; modeD.selectList[2] = -7;

    BaseSettings.BandConfig modeI = new BaseSettings.BandConfig();
    modeI.focusStart = 0;
    modeI.rows = 4;
    modeI.points[0] = 6.0f; modeI.points[1] = 12.0f; modeI.points[2] = 20.0f; modeI.points[3] = 25.0f;
    modeI.offsetA = 10;
    modeI.scaleA = 16;
    // 512 / 2 gives 256, the same value as modeG.baseFreq set further down.
    modeI.scaleB = modeA.height / 2;
    modeI.scaleC = 16;
    modeI.scaleD = 64;
    modeI.binCount = 4;
    modeI.binTable[0] = 1250; modeI.binTable[1] = 1600; modeI.binTable[2] = 3200; modeI.binTable[3] = 4000;
    modeI.speechLevel = 5.0f;
    modeI.sampleCount = 4;
    modeI.samples[0] = 5.0f; modeI.samples[1] = 5.0f; modeI.samples[2] = 5.0f; modeI.samples[3] = 4.4444447F;
    modeI.stageCount = 16;
    // valueCount 5 and pathCount 5 each match their five entries (0, 7, 12, -7, -12). sampleCount
    // and filterOrder each match their four entries.
    modeI.valueCount = 5;
    modeI.valueList[0] = 0; modeI.valueList[1] = 7; modeI.valueList[2] = 12; modeI.valueList[3] = -7; modeI.valueList[4] = -12;
    modeI.rowCount = 4;
    modeI.rowValues[0] = 6.0f; modeI.rowValues[1] = 12.0f; modeI.rowValues[2] = 20.0f; modeI.rowValues[3] = 25.0f;
    // channelCount 8 covers two groups of four ranges. Each of the last four is double the entry
    // four places earlier (1250 → 2500, 2000 → 4000, 3200 → 6400, 4000 → 8000).
    modeI.channelCount = 8;
    modeI.channelRanges[0] = 1250; modeI.channelRanges[1] = 2000; modeI.channelRanges[2] = 3200; modeI.channelRanges[3] = 4000;
    modeI.channelRanges[4] = 2500; modeI.channelRanges[5] = 4000; modeI.channelRanges[6] = 6400; modeI.channelRanges[7] = 8000;
    modeI.channelScale = 8;
    modeI.focusDepth = 6.6666665F;
    modeI.filterOrder = 4;
    modeI.filterWeights[0] = 5.0f; modeI.filterWeights[1] = 5.0f; modeI.filterWeights[2] = 5.0f; modeI.filterWeights[3] = 4.4444447F;
    modeI.pathCount = 5;
    modeI.pathAngles[0] = 0; modeI.pathAngles[1] = 7; modeI.pathAngles[2] = 12; modeI.pathAngles[3] = -7; modeI.pathAngles[4] = -12;
    modeI.depthCount = 3;
    modeI.weights[0] = 255; modeI.weights[1] = 128; modeI.weights[2] = 64;
    modeI.enabled = true;
    modeI.compressEnabled = true;

    BaseSettings.HarmonicConfig modeG = new BaseSettings.HarmonicConfig();
    modeG.baseFreq = 256;
    modeG.harmonicFreq = 128;
    modeG.step = 32;
    modeG.pulseFreq = 128;
    modeG.powerStep = 32;

    BaseSettings builder = new ProfileBuilder();
    builder.signal = modeA;
    builder.signalEnabled = true;
    builder.channel = modeD;
    builder.extended = true;
    builder.band = modeI;
    builder.main = true;
    builder.harmonic = modeG;
    builder.noiseFlag = true;
    // Of the three profiles, only this one sets harmonic and noiseFlag on the builder.
    ProbeConfig2 profile = builder.build(sessionId);

    // Switch on the flag of the compound item's visible entry
    ScanItem compoundItem = (ScanItem) profile.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
    // The lookup runs on the graph produced by build, so it must follow build. If there is no
    // COMPOUND item, or it has no visible entry, setFlagAndNotify is not called.
    if (compoundItem != null && compoundItem.resolveVisible() != null) {
      ((CompoundScanItem) compoundItem.resolveVisible()).setFlagAndNotify(true);
    }

    FrameProcessor post = new FrameProcessor();
    ModeTable2 imageSource = new ModeTable2();
    // MODE_B and MODE_BM use 256 lines and 0 as the last argument. The other three modes use
    // modeA.width (128) and 32, the same arguments ModeTable2.create receives in the transport A
    // profiles.
    imageSource.addMode(Setting.ScanMode.MODE_B.toString(), modeA.height, 256, 0);
    imageSource.addMode(Setting.ScanMode.MODE_BM.toString(), modeA.height, 256, 0);
    imageSource.addMode(Setting.ScanMode.MODE_BC.toString(), modeA.height, modeA.width, 32);
    imageSource.addMode(Setting.ScanMode.MODE_BP.toString(), modeA.height, modeA.width, 32);
    imageSource.addMode(Setting.ScanMode.MODE_BD.toString(), modeA.height, modeA.width, 32);
    post.imageSource = imageSource;
    LinkConfig modeB = new LinkConfig();
    modeB.lanes = 2;
    modeB.channels = 2;
    modeB.configure(false, -1);
    modeB.enabled = false;
    post.spectrumSource = CompounderFactory.create(modeB);
    post.colorSource = SignalTransformer.create(modeB);
    post.pwSource = new BlockDataBuffer();
    post.dopplerOverlay = new SettingsPacketBuilder();
    post.scanConverter = new AveragingFilter(1);
    // This beamformer is a MasterCompounder holding the two MultiBandProcessors registered below,
    // not the BeamformerFrontEnd of buildChain.
    MasterCompounder beamformer = new MasterCompounder();
    float compoundBaseExtract = 7.0f;
    float[] compoundExtractDiv = new float[4];
    for (int i = 0; i < 4; i++) {
      // Worked values: 770000 / 2E07 = 0.0385, / 1E07 = 0.077, / 6.6666665E06 ≈ 0.1155 and / 4E06
      // = 0.1925. The same array object is passed to both processors.
      compoundExtractDiv[i] = (float) (770000.0 / modeA.gains[i]);
    }
    float compoundBandRes = 1.0f;
    MultiBandProcessor compo_b = new MultiBandProcessor(
        modeA.width, modeA.height, modeA.startX, modeA.startY,
        compoundBaseExtract, compoundExtractDiv, compoundBandRes);
    // This processor is built with modeG.baseFreq (256) lines, matching the 256-line MODE_B and
    // MODE_BM entries it is registered for.
    MultiBandProcessor compo_bc = new MultiBandProcessor(
        modeG.baseFreq, modeA.height, modeA.startX, modeA.startY,
        compoundBaseExtract, compoundExtractDiv, compoundBandRes);
    // compo_b (modeA.width, 128) goes in through registerDefault. The one compo_bc instance is
    // registered under both the MODE_B and MODE_BM keys, so those two modes share a single
    // processor.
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
    String defaultModeId = nodeId + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
    String buildInModeId = nodeId + "." + ProbeConfig2.ScanMode.BUILD_IN_PA.toString();

    ProbeConfig2 defaultMode = createDefaultProfile(defaultModeId);
    ProbeConfig2 buildInMode = createAltProfile(buildInModeId);

    NodeGraph defz = defaultMode.config;
    NodeGraph buildInz = buildInMode.config;

    List<ProbeConfig2> chainedCfgs = new ArrayList<>();
    chainedCfgs.add(defaultMode);
    chainedCfgs.add(buildInMode);

    // Transport A's ChainProcessor gets true as its first argument, where both single-profile
    // transports pass false. The list order, DEFAULT then BUILD_IN_PA, matches the order handed to
    // ProbeNode below.
    ChainProcessor chain = new ChainProcessor(true, false, chainedCfgs, false);

    ChainLinker linker = new ChainLinker();
    linker.attach(defz, ProbeConfig2.ScanMode.DEFAULT.toString());
    // Each profile graph is keyed by its ScanMode name, the same name appended to that profile's
    // id above.
    linker.attach(buildInz, ProbeConfig2.ScanMode.BUILD_IN_PA.toString());

    chain.addObserver(linker);

    // The returned graph holds only the ChainProcessor; the two profile graphs hang off it solely
    // through the ChainLinker observer.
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
    // ScanMode.DEFAULT is concatenated without toString(). String concatenation calls toString()
    // anyway, so the id has the same form as in transport A.
    String defaultModeId = nodeId + "." + ProbeConfig2.ScanMode.DEFAULT;

    ProbeConfig2 defaultMode = createCompoundProfile(defaultModeId);

    NodeGraph defz = defaultMode.config;

    List<ProbeConfig2> chainedCfgs = new ArrayList<>();
    chainedCfgs.add(defaultMode);

    ChainProcessor chain = new ChainProcessor(false, false, chainedCfgs, false);

    ChainLinker linker = new ChainLinker();
    linker.attach(defz, ProbeConfig2.ScanMode.DEFAULT.toString());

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
      // Worked cases: gainAt(1, 129) is 7.0 and gainAt(1, 131) is -7.0, while gainAt(1, 130) and
      // gainAt(0, 129) are both 0.0.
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
