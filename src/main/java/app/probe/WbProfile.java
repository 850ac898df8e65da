package app.probe;

import java.util.ArrayList;
import java.util.List;
import app.probe.AveragingFilter;

/**
 * Device profile for the WBP probe family ("WB-2").
 * <p>
 * WBP devices have a single DEFAULT transport with a single DEFAULT profile.
 *
 * @see BaseDevice
 */
class WbProfile extends BaseDevice {

  /**
   * Constructs a WBP device profile.
   * <p>
   * Parses the identifier string for the short name and the variant code,
   * creates the DEFAULT transport node and builds the processing chain.
   *
   * @param deviceId the raw device identifier string
   */
  WbProfile(String deviceId) {
    // The parsing is the same as in WxpSxProfile. With no space, the variant is the first
    // character and the suffix starts at index 2. Fewer than three characters after the space
    // makes substring throw.
    int spacePos = deviceId.indexOf(" ");
    // Model suffix starts two characters after the variant code
    this.code = ("WBP" + deviceId.substring(spacePos + 3)).toUpperCase();
    this.model = "WB-2";
    this.letter = deviceId.charAt(spacePos + 1);
    this.name = deviceId;

    ProbeType probeType = ProbeType.PROBE_WIFI;

    // The single transport uses TRANS_DEFAULT. buildChain registers its graph under the matching
    // TransportKey.
    String sessionId = probeType.toString() + "." + this.getSuffix() + "." + ChainSlot.TRANS_DEFAULT.toString();
    ProbeNode probeNode = createTransport(sessionId);

    this.probes = new ArrayList<>();
    this.probes.add(probeNode);

    // probes must already hold the transport node, because buildChain reads probes.get(0).
    this.pipeline = buildChain();
  }

  /**
   * Creates a channel for WBP probe communication, with a ProbePacketBuilder
   * display and an enabled ConfigHolder data pipe.
   *
   * @param codec the encoding protocol to use
   * @return a Channel configured for WBP probe data
   */
  @Override
  public Channel createSession(MessageCodec codec) {
    UltrasoundDevice channel = new UltrasoundDevice(codec);
    // Each call builds a new chain rather than reusing this.graph.
    channel.setSettingsManager(ItemRegistry.forPipeline(buildChain()));
    channel.display = new ProbePacketBuilder();

    ConfigHolder bufferPipe = new ConfigHolder();
    bufferPipe.enabled = true;
    channel.setDataPipe(bufferPipe);

    channel.device = this;

    return channel;
  }

  /**
   * Creates the message codec for WBP wireless probes: the Wi-Fi codec for the
   * probe's address (the setting probe.host, by default its fixed one).
   *
   * @return the IP encoding protocol
   */
  @Override
  protected MessageCodec createStatus() {
    return new CodecDefault(System.getProperty("probe.host", "203.0.113.1"));
  }

  /**
   * Builds the device processing chain for WBP probes.
   * Order: ChannelSet → LiveSwitch (Realtime) → BeamformerFrontEnd.
   *
   * @return the device definition graph for the WBP probe
   */
  public NodeGraph buildChain() {
    boolean isMultiProbe = false;
    boolean hasWxpCascade = false;

    BeamformerFrontEnd beamformer = new BeamformerFrontEnd(
        isMultiProbe, hasWxpCascade, this.probes, 0);

    ChainCollector chainResolver = new ChainCollector();
    beamformer.addObserver(chainResolver);

    // Register the graph of the single transport under its transport key
    NodeGraph graphDefault = ((ProbeNode) this.probes.get(0)).config;
    // Only index 0 is read, so the constructor must have added exactly one ProbeNode first.
    chainResolver.attach(graphDefault, ChainSlot.TRANS_DEFAULT.toString());

    LiveSwitch realtimeSwitch = new LiveSwitch(true, true, false);

    ChannelSet channelSet = new ChannelSet(
        true, false, Setting.WifiModule.WIFI_MODUAL_3235.toString(), extractId(this.name));

    return NodeGraph.fromNodes(
        channelSet,      // 1. Device set
        realtimeSwitch,  // 2. Real-time mode switch
        beamformer       // 3. Beamformer front end
    );
  }

  /**
   * Creates the single DEFAULT transport node for WBP probes.
   *
   * @param nodeId the unique node identifier
   * @return a ProbeNode wrapping the default probe profile
   */
  ProbeNode createTransport(String nodeId) {
    String defaultModeId = nodeId + "." + ProbeConfig2.ScanMode.DEFAULT.toString();

    ProbeConfig2 defaultMode = createProfile(defaultModeId);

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
   * Creates the WBP default-mode probe profile.
   * Uses LookupTableBuilder(0), depths 160/180/200/220 and
   * decimations 16/18/20/22.
   *
   * @param sessionId the full session ID for the profile
   * @return a new ProbeConfig2 configured for WBP default mode
   */
  ProbeConfig2 createProfile(String sessionId) {
    BaseSettings.SignalConfig modeA = new BaseSettings.SignalConfig();
    modeA.startX = 20.0f;
    modeA.startY = 1.9198622F;
    modeA.enabled = false;
    modeA.width = 128;
    modeA.height = 512;
    modeA.gains[0] = 2.5E06F; modeA.gains[1] = 2.2222222E06F; modeA.gains[2] = 2E06F; modeA.gains[3] = 1.8181819E06F;
    modeA.levels[0] = 512; modeA.levels[1] = 512; modeA.levels[2] = 512; modeA.levels[3] = 512;
    modeA.scales[0] = 160.0f; modeA.scales[1] = 180.0f; modeA.scales[2] = 200.0f; modeA.scales[3] = 220.0f;
    modeA.rate = 40000000.0f;
    // Decimation is depth / 10, and frequency is 40e6 / decimation: 40e6 / 16 = 2.5e6 and 40e6 /
    // 22 = 1.818e6.
    modeA.delays[0] = 16; modeA.delays[1] = 18; modeA.delays[2] = 20; modeA.delays[3] = 22;
    modeA.values = new LookupTableBuilder(0).build();

    BaseSettings.ChannelConfig modeD = new BaseSettings.ChannelConfig();
    modeD.mode = 1;
    modeD.count = 1;
    modeD.harmonicOffCurves[0][0] = 30.0f; modeD.harmonicOffCurves[1][0] = 50.0f; modeD.harmonicOffCurves[2][0] = 70.0f; modeD.harmonicOffCurves[3][0] = 100.0f;
    modeD.secondaryCount = 1;
    modeD.harmonicOnCurves[0][0] = 30.0f; modeD.harmonicOnCurves[1][0] = 50.0f; modeD.harmonicOnCurves[2][0] = 70.0f; modeD.harmonicOnCurves[3][0] = 100.0f;
    modeD.threshold = 3.2f;
    modeD.ratio = 5.0f;
    modeD.selectMode = 1;
    modeD.selectList[0] = 0;

    // Only the radio and exposure sections are supplied. Unlike the WXP profiles, no buffer
    // section is set.
    BaseSettings builder = new ProfileBuilder();
    builder.signal = modeA;
    builder.signalEnabled = true;
    builder.channel = modeD;
    builder.extended = true;
    ProbeConfig2 profile = builder.build(sessionId);

    FrameProcessor post = new FrameProcessor();
    post.imageSource = ModeTable2.create(modeA.height, modeA.width, 32);
    post.dopplerOverlay = new ProbePacketBuilder();
    post.scanConverter = new AveragingFilter(0);
    profile.profile = post;

    return profile;
  }

}
