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
    this.shortName = ("WBP" + deviceId.substring(spacePos + 3)).toUpperCase();
    this.displayName = "WB-2";
    this.variant = deviceId.charAt(spacePos + 1);
    this.rawId = deviceId;

    ProbeType probeType = ProbeType.PROBE_WIFI;

    // The single transport uses TRANS_DEFAULT. buildChain registers its graph under the matching
    // TransportKey.
    String sessionId = probeType.toString() + "." + this.probeSuffix() + "." + ChainSlot.TRANS_DEFAULT.toString();
    ProbeNode probeNode = createTransport(sessionId);

    this.probes = new ArrayList<>();
    this.probes.add(probeNode);

    // probes must already hold the transport node, because buildChain reads probes.get(0).
    this.graph = buildChain();
  }

  /**
   * Creates a channel for WBP probe communication, with a ProbePacketBuilder
   * display and an enabled PipeConfig data pipe.
   *
   * @param codec the encoding protocol to use
   * @return a Channel configured for WBP probe data
   */
  @Override
  public Channel createChannel(MessageCodec codec) {
    UltrasoundDevice channel = new UltrasoundDevice(codec);
    // Each call builds a new chain rather than reusing this.graph.
    channel.setSettingsManager(ItemRegistry.forPipeline(buildChain()));
    channel.display = new ProbePacketBuilder();

    PipeConfig bufferPipe = new PipeConfig();
    bufferPipe.enabled = true;
    channel.setDataPipe(bufferPipe);

    channel.attachTo(this);

    return channel;
  }

  /**
   * Creates the message codec for WBP wireless probes: an IpCodec for the
   * probe's fixed address.
   *
   * @return the IP encoding protocol
   */
  @Override
  protected MessageCodec createCodec() {
    return new IpCodec("203.0.113.1");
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
    NodeGraph graphDefault = ((ProbeNode) this.probes.get(0)).graph;
    // Only index 0 is read, so the constructor must have added exactly one ProbeNode first.
    chainResolver.addChain(graphDefault, ChainSlot.TRANS_DEFAULT.toString());

    LiveSwitch realtimeSwitch = new LiveSwitch(true, true, false);

    ChannelSet channelSet = new ChannelSet(
        true, false, Setting.WifiModule.WIFI_MODUAL_3235.toString(), resolveDeviceId(this.rawId));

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
    linker.addLink(defz, ProbeConfig2.ScanMode.DEFAULT.toString());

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
    ImageConfig.RadioParams modeA = new ImageConfig.RadioParams();
    modeA.startAngle = 20.0f;
    modeA.sweepAngle = 1.9198622F;
    modeA.steered = false;
    modeA.lineCount = 128;
    modeA.sampleCount = 512;
    modeA.frequencies[0] = 2.5E06F; modeA.frequencies[1] = 2.2222222E06F; modeA.frequencies[2] = 2E06F; modeA.frequencies[3] = 1.8181819E06F;
    modeA.sampleRates[0] = 512; modeA.sampleRates[1] = 512; modeA.sampleRates[2] = 512; modeA.sampleRates[3] = 512;
    modeA.depths[0] = 160.0f; modeA.depths[1] = 180.0f; modeA.depths[2] = 200.0f; modeA.depths[3] = 220.0f;
    modeA.maxFrequency = 40000000.0f;
    // Decimation is depth / 10, and frequency is 40e6 / decimation: 40e6 / 16 = 2.5e6 and 40e6 /
    // 22 = 1.818e6.
    modeA.decimations[0] = 16; modeA.decimations[1] = 18; modeA.decimations[2] = 20; modeA.decimations[3] = 22;
    modeA.lookup = new LookupTableBuilder(0).build();

    ImageConfig.ExposureSettings modeD = new ImageConfig.ExposureSettings();
    modeD.gainMode = 1;
    modeD.channelCount = 1;
    modeD.txPoints[0][0] = 30.0f; modeD.txPoints[1][0] = 50.0f; modeD.txPoints[2][0] = 70.0f; modeD.txPoints[3][0] = 100.0f;
    modeD.rxMode = 1;
    modeD.rxPoints[0][0] = 30.0f; modeD.rxPoints[1][0] = 50.0f; modeD.rxPoints[2][0] = 70.0f; modeD.rxPoints[3][0] = 100.0f;
    modeD.lowGain = 3.2f;
    modeD.highGain = 5.0f;
    modeD.filterMode = 1;
    modeD.offsets[0] = 0;

    // Only the radio and exposure sections are supplied. Unlike the WXP profiles, no buffer
    // section is set.
    ImageConfig builder = new ImageConfig();
    builder.radio = modeA;
    builder.hasRadio = true;
    builder.exposure = modeD;
    builder.hasExposure = true;
    ProbeConfig2 profile = builder.build(sessionId);

    FrameProcessor post = new FrameProcessor();
    post.imageSource = ModeTable2.create(modeA.sampleCount, modeA.lineCount, 32);
    post.dopplerOverlay = new ProbePacketBuilder();
    post.scanConverter = new AveragingFilter(0);
    profile.profile = post;

    return profile;
  }

}
