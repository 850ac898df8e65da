/*
 * Describes a probe device. The constructor derives its code and letter from a descriptor string,
 * then builds the single probe node with its scan profile, and finally the settings graph.
 * buildProfile fills signal, channel, band and harmonic configs and has ProfileBuilder turn them
 * into a ProbeConfig2. It then attaches an image pipeline whose frame geometry and compounders
 * follow those configs. createSession gives each session a fresh settings graph from buildChain,
 * but every session shares the one tone holder. The two nested classes map float offsets to
 * indices and command codes to gain offsets.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class UxlDevice extends BaseDevice {
   PreviewCommandBuilder preview;
   ConfigHolder tone;

   UxlDevice(String descriptor) {
      // Example: for the descriptor "probe A-12" the first space is at 5, so code becomes UXL12
      // and letter is 'A'. A descriptor shorter than the space position plus 3 makes substring
      // throw.
      int index = descriptor.indexOf(" ");
      this.code = "UXL" + descriptor.substring(index + 3);
      this.code = this.code.toUpperCase();
      this.model = "UX-2L";
      this.letter = descriptor.charAt(index + 1);
      this.name = descriptor;
      // preview and tone must exist before createAddresses, because buildProfile, reached through
      // createProbe, hands this.preview to the pipeline.
      this.preview = new PreviewCommandBuilder();
      this.preview.callback = new UxlDevice.RangeIndexer();
      this.tone = ProfileFactory.create();
      this.tone.gainFunction = new UxlDevice.ModeOffsetProvider();
      // probes must be set before buildChain, which reads probes.get(0).
      this.probes = this.createAddresses();
      this.pipeline = this.buildChain();
   }

   @Override
   public Channel createSession(MessageCodec codec) {
      ScanState session = new ScanState(codec);
      // Each session gets its own registry from a new buildChain rather than this.pipeline, so a
      // session's setting changes stay out of the device's graph. The tone holder, by contrast, is
      // the same object for every session.
      ItemRegistry registry = ItemRegistry.forPipeline(this.buildChain());
      session.setSettingsManager(registry);
      session.setDataPipe(this.tone);
      session.device = this;
      return session;
   }

   @Override
   public MessageCodec createStatus() {
      // The host comes from the probe.host system property, with a fixed fallback when that
      // property is unset.
      return new CodecDefault(System.getProperty("probe.host", "192.168.1.1"));
   }

   public NodeGraph buildChain() {
      List<Integer> slots = new ArrayList();
      slots.add(0);
      ScanItem transmit = new ImageUnitChecker(true, false, this.probes, slots);
      ChainCollector collector = new ChainCollector();
      // The collector observes transmit and is tied to the first probe's config under TRANS_A, the
      // same slot name that createAddresses puts in the probe id.
      transmit.addObserver(collector);
      collector.attach(((ProbeNode)this.probes.get(0)).config, ChainSlot.TRANS_A.toString());
      LiveSwitch imu = new LiveSwitch(true, true, false);
      ChannelSet google = new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_3235.toString(), extractId(this.name));
      LabeledSetting input = LabeledSetting.create(true, false);
      return NodeGraph.fromNodes(google, imu, transmit, input);
   }

   /**
    * Builds one probe whose id joins PROBE_WIFI, the suffix and TRANS_A with dots. buildChain
    * depends on this list having an element at 0.
    */
   List createAddresses() {
      String id = ProbeType.PROBE_WIFI + "." + this.getSuffix() + "." + ChainSlot.TRANS_A.toString();
      List<ProbeNode> connections = new ArrayList();
      connections.add(this.createProbe(id));
      return connections;
   }

   ProbeConfig2 buildProfile(String nodeId) {
      BaseSettings.SignalConfig radio = new BaseSettings.SignalConfig();
      radio.startX = 100000.0F;
      radio.startY = GainUtil.convert(51.2F);
      radio.enabled = true;
      radio.clockMhz = 51.2F;
      radio.width = 256;
      radio.height = 512;
      // Each of the four gains feeds dopplerOffsets below, so changing one changes the matching
      // offset.
      radio.gains[0] = 2.0E7F;
      radio.gains[1] = 1.3333333E7F;
      radio.gains[2] = 1.0E7F;
      radio.gains[3] = 6666666.5F;
      radio.levels[0] = 502;
      radio.levels[1] = 502;
      radio.levels[2] = 502;
      radio.levels[3] = 502;
      radio.scales[0] = 20.0F;
      radio.scales[1] = 30.0F;
      radio.scales[2] = 40.0F;
      radio.scales[3] = 60.0F;
      radio.rate = 4.0E7F;
      radio.delays[0] = 2;
      radio.delays[1] = 3;
      radio.delays[2] = 4;
      radio.delays[3] = 6;
      radio.values = (new LookupTableBuilder(5)).build();
      BaseSettings.ChannelConfig chan = new BaseSettings.ChannelConfig();
      chan.mode = 1;
      chan.count = 2;
      chan.harmonicOffCurves[0][0] = 10.0F;
      chan.harmonicOffCurves[0][1] = 20.0F;
      chan.harmonicOffCurves[1][0] = 10.0F;
      chan.harmonicOffCurves[1][1] = 30.0F;
      chan.harmonicOffCurves[2][0] = 15.0F;
      chan.harmonicOffCurves[2][1] = 40.0F;
      chan.harmonicOffCurves[3][0] = 15.0F;
      chan.harmonicOffCurves[3][1] = 70.0F;
      chan.secondaryCount = 2;
      chan.harmonicOnCurves[0][0] = 10.0F;
      chan.harmonicOnCurves[0][1] = 20.0F;
      chan.harmonicOnCurves[1][0] = 10.0F;
      chan.harmonicOnCurves[1][1] = 25.0F;
      chan.harmonicOnCurves[2][0] = 15.0F;
      chan.harmonicOnCurves[2][1] = 30.0F;
      chan.harmonicOnCurves[3][0] = 15.0F;
      chan.harmonicOnCurves[3][1] = 40.0F;
      chan.threshold = 6.5F;
      chan.ratio = 8.0F;
      chan.selectMode = 3;
      chan.selectList[0] = 0;
      chan.selectList[1] = 7;
      chan.selectList[2] = -7;
      BaseSettings.BandConfig band = new BaseSettings.BandConfig();
      band.focusStart = 1;
      band.rows = 4;
      band.points[0] = 10.0F;
      band.points[1] = 20.0F;
      band.points[2] = 30.0F;
      band.points[3] = 50.0F;
      band.offsetA = 10;
      band.scaleA = 16;
      // 512 / 2 = 256; deriving it from radio.height keeps the two in step.
      band.scaleB = radio.height / 2;
      band.scaleC = 16;
      band.scaleD = 64;
      band.binCount = 4;
      band.binTable[0] = 1250;
      band.binTable[1] = 2000;
      band.binTable[2] = 3200;
      band.binTable[3] = 4000;
      band.speechLevel = 5.0F;
      band.stageCount = 16;
      band.valueCount = 5;
      band.valueList[0] = 0;
      band.valueList[1] = 7;
      band.valueList[2] = 12;
      band.valueList[3] = -7;
      band.valueList[4] = -12;
      band.rowCount = 4;
      band.rowValues[0] = 10.0F;
      band.rowValues[1] = 20.0F;
      band.rowValues[2] = 30.0F;
      band.rowValues[3] = 50.0F;
      band.channelCount = 4;
      band.channelRanges[0] = 1250;
      band.channelRanges[1] = 2000;
      band.channelRanges[2] = 3200;
      band.channelRanges[3] = 4000;
      band.channelScale = 8;
      band.focusDepth = 8.0F;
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
      harmonic.harmonicFreq = 256;
      harmonic.step = 32;
      harmonic.pulseFreq = 256;
      harmonic.powerStep = 32;
      BaseSettings rawSchedule = new ProfileBuilder();
      rawSchedule.signal = radio;
      rawSchedule.signalEnabled = true;
      rawSchedule.channel = chan;
      rawSchedule.extended = true;
      rawSchedule.band = band;
      rawSchedule.main = true;
      rawSchedule.harmonic = harmonic;
      rawSchedule.noiseFlag = true;
      ProbeConfig2 cfg = rawSchedule.build(nodeId);
      // If the built graph has a visible COMPOUND item, its flag is set and its observers told.
      // resolveVisible must return a CompoundScanItem or the cast throws.
      ScanItem compound = (ScanItem)cfg.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
      if (compound != null && compound.resolveVisible() != null) {
         ((CompoundScanItem)compound.resolveVisible()).setFlagAndNotify(true);
      }

      ImageProcessor pipeline = new ImageProcessor();
      ModeTable2 frameGeom = new ModeTable2();
      // B and BM use baseFreq with 0, BC and BP use harmonicFreq with 32, and BD uses pulseFreq
      // with 32. All three are 256 here, so every mode gets the same width.
      frameGeom.addMode(Setting.ScanMode.MODE_B.toString(), radio.height, harmonic.baseFreq, 0);
      frameGeom.addMode(Setting.ScanMode.MODE_BM.toString(), radio.height, harmonic.baseFreq, 0);
      frameGeom.addMode(Setting.ScanMode.MODE_BC.toString(), radio.height, harmonic.harmonicFreq, 32);
      frameGeom.addMode(Setting.ScanMode.MODE_BP.toString(), radio.height, harmonic.harmonicFreq, 32);
      frameGeom.addMode(Setting.ScanMode.MODE_BD.toString(), radio.height, harmonic.pulseFreq, 32);
      pipeline.rawDecoder = frameGeom;
      LinkConfig linkCfg = new LinkConfig();
      pipeline.bandConfig = CompounderFactory.create(linkCfg);
      pipeline.statsCollector = SignalTransformer.create(linkCfg);
      pipeline.layoutHelper = new BlockDataBuffer();
      pipeline.displayHelper = this.preview;
      pipeline.scanConverter = new app.probe.AveragingFilter(0);
      MasterCompounder master = new MasterCompounder();
      float[] dopplerOffsets = new float[4];

      for(int i = 0; i < 4; ++i) {
         // Example: 770000 / 2.0E7 = 0.0385, and the other three gains give 0.05775, 0.077 and
         // 0.1155.
         dopplerOffsets[i] = (float)(770000.0 / radio.gains[i]);
      }

      // Both processors are 256 wide because radio.width equals harmonic.baseFreq. The harmonic
      // one serves B and BM, and the default one serves every other mode.
      MultiBandProcessor bFrontEnd = new MultiBandProcessor(radio.width, radio.height, radio.startX, radio.startY, 7.0F, dopplerOffsets, 1.0F);
      MultiBandProcessor bHarmonic = new MultiBandProcessor(harmonic.baseFreq, radio.height, radio.startX, radio.startY, 7.0F, dopplerOffsets, 1.0F);
      master.registerDefault(bFrontEnd);
      master.register(bHarmonic, Setting.ScanMode.MODE_B.toString());
      master.register(bHarmonic, Setting.ScanMode.MODE_BM.toString());
      pipeline.postFilter = master;
      cfg.profile = pipeline;
      return cfg;
   }

   ProbeNode createProbe(String nodeId) {
      // The profile is built under nodeId plus .DEFAULT, while the returned ProbeNode keeps the
      // plain nodeId.
      String key = nodeId + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
      ProbeConfig2.ScanMode.BUILD_IN_PA.toString();
      ProbeConfig2 config = this.buildProfile(key);
      NodeGraph cfgResult = config.config;
      List<ProbeConfig2> configs = new ArrayList();
      configs.add(config);
      // A chain processor over this single config. The linker observes it and is attached to that
      // config's graph under DEFAULT.
      ScanItem buildIn = new ChainProcessor(true, false, configs, false);
      ChainLinker linker = new ChainLinker();
      linker.attach(cfgResult, ProbeConfig2.ScanMode.DEFAULT.toString());
      buildIn.addObserver(linker);
      NodeGraph node = NodeGraph.fromNodes(buildIn);
      return new ProbeNode(nodeId, node, config);
   }

   // Maps an offset of 7, 12, -7 or -12 (within 0.1) to the indices 1 to 4; anything else gives 0.
   static class RangeIndexer implements FloatIntMapper {
      @Override
      public int quantize(float offset2, int codeLen) {
         // Indices 1 to 4 are the positions of 7, 12, -7 and -12 in band.valueList and offsets3, and
         // 0 is the position of 0. Reordering those arrays means changing these returns. codeLen
         // is not used.
         if (Math.abs(offset2 - 7.0F) <= 0.1) {
            return 1;
         } else if (Math.abs(offset2 - 12.0F) <= 0.1) {
            return 2;
         } else if (Math.abs(offset2 + 7.0F) <= 0.1) {
            return 3;
         } else {
            return Math.abs(offset2 + 12.0F) <= 0.1 ? 4 : 0;
         }
      }
   }

   /**
    * Only offset 0 gives a nonzero gain, chosen by the low four bits of command: 1 gives 7 and 2
    * gives -7. Example: command 129 has low bits 1 and yields 7 at offset 0, while 131 has low
    * bits 3 and yields 0.
    */
   static class ModeOffsetProvider implements GainFunction {
      @Override
      public float gainAt(int offset, int command) {
         int limit = command & 15;
         if (offset == 0) {
            if (limit == 1) {
               return 7.0F;
            }

            if (limit == 2) {
               return -7.0F;
            }
         }

         return 0.0F;
      }
   }
}
