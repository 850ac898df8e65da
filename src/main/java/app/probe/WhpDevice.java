/*
 * Describes a probe device whose probe id is built from PROBE_USB and TRANS_DEFAULT. The
 * constructor makes one probe node from its profile, stores it as the only entry in probes, and
 * then builds the settings graph from that list. buildProfile sets up a 128-wide signal with
 * chan.count 1 and a frame pipeline whose B and BM modes are handled separately from the rest.
 * Each session gets a new settings graph and its own response holder carrying SignedTrimProvider.
 * The status codec is a ProbeSession2 attached to a ChannelTable.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class WhpDevice extends BaseDevice {
   WhpDevice(String descriptor) {
      // Parses the descriptor as UxlDevice does but with a WHP prefix, so it again needs at least
      // the space position plus 3 characters.
      int index = descriptor.indexOf(" ");
      this.code = "WHP" + descriptor.substring(index + 3);
      this.code = this.code.toUpperCase();
      this.model = "SH-1C";
      this.letter = descriptor.charAt(index + 1);
      this.name = descriptor;
      // createProbe runs before probes is assigned. That works because buildProfile reads no
      // instance field, but buildChain below needs probes filled.
      ProbeNode node = this.createProbe(ProbeType.PROBE_USB.toString() + "." + this.getSuffix() + "." + ChainSlot.TRANS_DEFAULT.toString());
      this.probes = new ArrayList<>();
      this.probes.add(node);
      this.pipeline = this.buildChain();
   }

   @Override
   public Channel createSession(MessageCodec codec) {
      UltrasoundDevice session = new UltrasoundDevice(codec);
      // Each session gets a fresh registry and a fresh holder, so sessions share neither settings
      // nor a gain function instance.
      ItemRegistry registry = ItemRegistry.forPipeline(this.buildChain());
      session.setSettingsManager(registry);
      ConfigHolder holder = UsbResponseFactory.create();
      holder.gainFunction = new WhpDevice.SignedTrimProvider();
      session.setDataPipe(holder);
      session.device = this;
      return session;
   }

   @Override
   protected MessageCodec createStatus() {
      ProbeSession2 session = new ProbeSession2();
      session.attachSocket(new ChannelTable());
      return session;
   }

   public NodeGraph buildChain() {
      // Reads the probes field directly, so it must already hold the probe added in the
      // constructor.
      ScanItem transmit = new ControlledSequence(false, false, probes, 0);
      ChainCollector collector = new ChainCollector();
      transmit.addObserver(collector);
      collector.attach(((ProbeNode)this.probes.get(0)).config, ChainSlot.TRANS_DEFAULT.toString());
      // The graph holds three nodes: this ToggleSetting in place of a plain LiveSwitch, and no
      // LabeledSetting.
      ToggleSetting imu = new ToggleSetting(true, true, false);
      ChannelSet google = new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), extractId(this.name));
      return NodeGraph.fromNodes(google, imu, transmit);
   }

   ProbeNode createProbe(String nodeId) {
      String key = nodeId + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
      ProbeConfig2.ScanMode.BUILD_IN_PA.toString();
      ProbeConfig2 config = this.buildProfile(key);
      NodeGraph cfgResult = config.config;
      List<ProbeConfig2> configs = new ArrayList();
      configs.add(config);
      ScanItem buildIn = new ChainProcessor(true, false, configs, false);
      ChainLinker linker = new ChainLinker();
      linker.attach(cfgResult, ProbeConfig2.ScanMode.DEFAULT.toString());
      buildIn.addObserver(linker);
      NodeGraph node = NodeGraph.fromNodes(buildIn);
      return new ProbeNode(nodeId, node, config);
   }

   ProbeConfig2 buildProfile(String nodeId) {
      BaseSettings.SignalConfig radio = new BaseSettings.SignalConfig();
      radio.startX = 100000.0F;
      radio.startY = GainUtil.convert(12.8F);
      radio.enabled = true;
      radio.clockMhz = 12.8F;
      radio.width = 128;
      radio.height = 512;
      // These gains set dopplerOffsets below.
      radio.gains[0] = 4.0E7F;
      radio.gains[1] = 2.6666666E7F;
      radio.gains[2] = 2.0E7F;
      radio.gains[3] = 1.6E7F;
      radio.levels[0] = 502;
      radio.levels[1] = 502;
      radio.levels[2] = 502;
      radio.levels[3] = 502;
      radio.scales[0] = 10.0F;
      radio.scales[1] = 15.0F;
      radio.scales[2] = 20.0F;
      radio.scales[3] = 25.0F;
      radio.rate = 8.0E7F;
      radio.delays[0] = 2;
      radio.delays[1] = 3;
      radio.delays[2] = 4;
      radio.delays[3] = 5;
      radio.values = (new LookupTableBuilder(5)).build();
      BaseSettings.ChannelConfig chan = new BaseSettings.ChannelConfig();
      chan.mode = 0;
      // With count and secondaryCount at 1, only column 0 of each curve row is set.
      chan.count = 1;
      chan.harmonicOffCurves[0][0] = 4.0F;
      chan.harmonicOffCurves[1][0] = 6.0F;
      chan.harmonicOffCurves[2][0] = 9.0F;
      chan.harmonicOffCurves[3][0] = 12.0F;
      chan.secondaryCount = 1;
      chan.harmonicOnCurves[0][0] = 4.0F;
      chan.harmonicOnCurves[1][0] = 6.0F;
      chan.harmonicOnCurves[2][0] = 9.0F;
      chan.harmonicOnCurves[3][0] = 12.0F;
      chan.threshold = 16.0F;
      chan.ratio = 20.0F;
      chan.selectMode = 3;
      chan.selectList[0] = 0;
      chan.selectList[1] = 7;
      chan.selectList[2] = -7;
      BaseSettings.BandConfig band = new BaseSettings.BandConfig();
      band.focusStart = 0;
      band.rows = 4;
      band.points[0] = 4.0F;
      band.points[1] = 6.0F;
      band.points[2] = 9.0F;
      band.points[3] = 12.0F;
      band.offsetA = 10;
      band.scaleA = 16;
      // This is derived so it stays half of radio.height: 512 / 2 = 256.
      band.scaleB = radio.height / 2;
      band.scaleC = 16;
      band.scaleD = 64;
      band.binCount = 4;
      band.binTable[0] = 1000;
      band.binTable[1] = 1600;
      band.binTable[2] = 2500;
      band.binTable[3] = 4000;
      band.speechLevel = 16.0F;
      band.stageCount = 16;
      band.valueCount = 5;
      band.valueList[0] = 0;
      band.valueList[1] = 7;
      band.valueList[2] = 12;
      band.valueList[3] = -7;
      band.valueList[4] = -12;
      band.rowCount = 4;
      band.rowValues[0] = 4.0F;
      band.rowValues[1] = 6.0F;
      band.rowValues[2] = 9.0F;
      band.rowValues[3] = 12.0F;
      // All eight channelRanges entries are filled to match channelCount 8.
      band.channelCount = 8;
      band.channelRanges[0] = 1250;
      band.channelRanges[1] = 2000;
      band.channelRanges[2] = 3200;
      band.channelRanges[3] = 4000;
      band.channelRanges[4] = 2500;
      band.channelRanges[5] = 4000;
      band.channelRanges[6] = 6400;
      band.channelRanges[7] = 8000;
      band.channelScale = 8;
      band.focusDepth = 16.0F;
      band.pathCount = 5;
      band.pathAngles[0] = 0;
      band.pathAngles[1] = 7;
      band.pathAngles[2] = 12;
      band.pathAngles[3] = -7;
      band.pathAngles[4] = -12;
      band.depthCount = 3;
      band.weights[0] = 255;
      band.weights[1] = 128;
      band.weights[2] = 64;
      band.enabled = true;
      band.compressEnabled = true;
      BaseSettings.HarmonicConfig harmonic = new BaseSettings.HarmonicConfig();
      harmonic.baseFreq = 256;
      // harmonic goes to ProfileBuilder, and later in this method only baseFreq is read again, to
      // size bHarmonic.
      harmonic.harmonicFreq = 128;
      harmonic.step = 32;
      harmonic.pulseFreq = 128;
      harmonic.powerStep = 32;
      ProfileBuilder builder = new ProfileBuilder();
      builder.signal = radio;
      builder.signalEnabled = true;
      builder.channel = chan;
      builder.extended = true;
      builder.band = band;
      builder.main = true;
      builder.harmonic = harmonic;
      builder.noiseFlag = true;
      ProbeConfig2 cfg = builder.build(nodeId);
      ScanItem compound = (ScanItem)cfg.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
      if (compound != null && compound.resolveVisible() != null) {
         ((CompoundScanItem)compound.resolveVisible()).setFlagAndNotify(true);
      }

      FrameProcessor pipeline = new FrameProcessor();
      ModeTable2 frameGeom = new ModeTable2();
      // B and BM frames are 256 columns wide to match bHarmonic below. The other modes use
      // radio.width (128) and 32.
      frameGeom.addMode(Setting.ScanMode.MODE_B.toString(), radio.height, 256, 0);
      frameGeom.addMode(Setting.ScanMode.MODE_BM.toString(), radio.height, 256, 0);
      frameGeom.addMode(Setting.ScanMode.MODE_BC.toString(), radio.height, radio.width, 32);
      frameGeom.addMode(Setting.ScanMode.MODE_BP.toString(), radio.height, radio.width, 32);
      frameGeom.addMode(Setting.ScanMode.MODE_BD.toString(), radio.height, radio.width, 32);
      pipeline.imageSource = frameGeom;
      LinkConfig linkCfg = new LinkConfig();
      linkCfg.lanes = 2;
      linkCfg.channels = 2;
      linkCfg.configure(false, -1);
      // Assigned after configure, so enabled ends false whatever configure sets.
      linkCfg.enabled = false;
      pipeline.spectrumSource = CompounderFactory.create(linkCfg);
      pipeline.colorSource = SignalTransformer.create(linkCfg);
      pipeline.pwSource = new BlockDataBuffer();
      // The overlay is a FrameRelay, which hands every frame straight to FrameEncoder.
      pipeline.dopplerOverlay = new WhpDevice.FrameRelay();
      pipeline.scanConverter = new app.probe.AveragingFilter(1);
      MasterCompounder master = new MasterCompounder();
      float[] dopplerOffsets = new float[4];

      for(int i = 0; i < 4; ++i) {
         // Example: 770000 / 4.0E7 = 0.01925, and the other gains give 0.028875, 0.0385 and
         // 0.048125.
         dopplerOffsets[i] = (float)(770000.0 / radio.gains[i]);
      }

      // The default processor handles radio.width (128). B and BM get a separate processor sized
      // by harmonic.baseFreq (256), matching their frame geometry.
      MultiBandProcessor bFrontEnd = new MultiBandProcessor(radio.width, radio.height, radio.startX, radio.startY, 7.0F, dopplerOffsets, 1.0F);
      MultiBandProcessor bHarmonic = new MultiBandProcessor(harmonic.baseFreq, radio.height, radio.startX, radio.startY, 7.0F, dopplerOffsets, 1.0F);
      master.registerDefault(bFrontEnd);
      master.register(bHarmonic, Setting.ScanMode.MODE_B.toString());
      master.register(bHarmonic, Setting.ScanMode.MODE_BM.toString());
      pipeline.processor = master;
      cfg.profile = pipeline;
      return cfg;
   }

   /**
    * Matches exact command values and ignores offset: 129 gives 7, 131 gives -7, anything else 0.
    * Unlike the masked check in UxlDevice, 145 gives 0 here.
    */
   static class SignedTrimProvider implements GainFunction {
      @Override
      public float gainAt(int offset, int command) {
         if (command == 129) {
            return 7.0F;
         } else {
            return command == 131 ? -7.0F : 0.0F;
         }
      }
   }

   /**
    * Overrides buildFrame only to delegate to FrameEncoder, returning the same frame for any
    * session and seq.
    */
   static class FrameRelay extends FrameEncoder {
      @Override
      byte[] buildFrame(UltrasoundDevice session, int seq) {
         return super.buildFrame(session, seq);
      }
   }
}
