package app.probe;

import java.util.ArrayList;
import java.util.List;

class UxlDevice extends BaseDevice {
   PreviewCommandBuilder preview;
   ToneBuilder tone;

   UxlDevice(String descriptor) {
      int index = descriptor.indexOf(" ");
      // The name and letter are parsed the same way as in WhpDevice. With no space, both are read
      // from the start of the descriptor.
      this.name = "UXL" + descriptor.substring(index + 3);
      this.name = this.name.toUpperCase();
      this.model = "UX-2L";
      this.letter = descriptor.charAt(index + 1);
      this.identifier = descriptor;
      // preview and tone are built once and shared: every profile uses this preview and every
      // session gets this tone. preview must exist before createAddresses, because the profile
      // built there reads it.
      this.preview = new PreviewCommandBuilder();
      this.preview.rangeIndexer = new UxlDevice.RangeIndexer();
      this.tone = new ToneBuilder();
      this.tone.gainFunction = new UxlDevice.ModeOffsetProvider();
      // probes must be set before buildChain, which reads probes.get(0).
      this.probes = this.createAddresses();
      this.pipeline = this.buildChain();
   }

   @Override
   public Channel createSession(MessageCodec codec) {
      ScanState session = new ScanState(codec);
      ItemRegistry registry = ItemRegistry.forPipeline(this.buildChain());
      session.setSettingsManager(registry);
      // Unlike in WhpDevice, all sessions receive the same ToneBuilder instance.
      session.setDataPipe(this.tone);
      session.owner = this;
      return session;
   }

   @Override
   public MessageCodec createPolicy() {
      // This connects over TCP to a fixed host address rather than one taken from the descriptor.
      return new TcpMessageCodec("192.168.1.1");
   }

   public NodeGraph buildChain() {
      // There is a single slot 0, so the checker holds exactly one unit.
      List<Integer> slots = new ArrayList();
      slots.add(0);
      ScanItem transmit = new ImageUnitChecker(true, false, this.probes, slots);
      UnitCollector collector = new UnitCollector();
      transmit.addObserver(collector);
      collector.collect(((ProbeNode)this.probes.get(0)).config, ChainSlot.TRANS_A.toString());
      LiveSwitch imu = new LiveSwitch(true, true, false);
      ChannelSet google = new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_3235.toString(), parseCode(this.identifier));
      LabeledSetting input = LabeledSetting.create(true, false);
      return NodeGraph.fromNodes(google, imu, transmit, input);
   }

   List createAddresses() {
      String id = ProbeType.PROBE_WIFI + "." + this.getSuffix() + "." + ChainSlot.TRANS_A.toString();
      List<ProbeNode> connections = new ArrayList();
      connections.add(this.createProbe(id));
      return connections;
   }

   ProbeConfig2 buildProfile(String nodeId) {
      BaseSettings.RadioParams radio = new BaseSettings.RadioParams();
      radio.frequency = 100000.0F;
      // range and the wavelength argument are the same 51.2, so change them together.
      radio.wavelength = GainUtil.wavelengthOf(51.2F);
      radio.enabled = true;
      radio.range = 51.2F;
      radio.lines = 256;
      radio.samples = 512;
      // Each gain is baseGain / order: 4.0E7 divided by 2, 3, 4 and 6. Each delay is ten times its
      // order.
      radio.gains[0] = 2.0E7F;
      radio.gains[1] = 1.3333333E7F;
      radio.gains[2] = 1.0E7F;
      radio.gains[3] = 6666666.5F;
      radio.frequencies[0] = 502;
      radio.frequencies[1] = 502;
      radio.frequencies[2] = 502;
      radio.frequencies[3] = 502;
      radio.delays[0] = 20.0F;
      radio.delays[1] = 30.0F;
      radio.delays[2] = 40.0F;
      radio.delays[3] = 60.0F;
      radio.baseGain = 4.0E7F;
      radio.orders[0] = 2;
      radio.orders[1] = 3;
      radio.orders[2] = 4;
      radio.orders[3] = 6;
      radio.table = (new LookupTableBuilder(5)).build();
      BaseSettings.ChannelConfig chan = new BaseSettings.ChannelConfig();
      chan.mode = 1;
      chan.index = 2;
      chan.points[0][0] = 10.0F;
      chan.points[0][1] = 20.0F;
      chan.points[1][0] = 10.0F;
      chan.points[1][1] = 30.0F;
      chan.points[2][0] = 15.0F;
      chan.points[2][1] = 40.0F;
      chan.points[3][0] = 15.0F;
      chan.points[3][1] = 70.0F;
      // count matches the columns filled in points and pointsB: two columns here, one in
      // WhpDevice.
      chan.count = 2;
      chan.pointsB[0][0] = 10.0F;
      chan.pointsB[0][1] = 20.0F;
      chan.pointsB[1][0] = 10.0F;
      chan.pointsB[1][1] = 25.0F;
      chan.pointsB[2][0] = 15.0F;
      chan.pointsB[2][1] = 30.0F;
      chan.pointsB[3][0] = 15.0F;
      chan.pointsB[3][1] = 40.0F;
      chan.gainLimit = 6.5F;
      chan.maxGain = 8.0F;
      chan.depth = 3;
      chan.offsets[0] = 0;
      chan.offsets[1] = 7;
      chan.offsets[2] = -7;
      BaseSettings.BandConfig band = new BaseSettings.BandConfig();
      band.mode = 1;
      band.index = 4;
      band.levels[0] = 10.0F;
      band.levels[1] = 20.0F;
      band.levels[2] = 30.0F;
      band.levels[3] = 50.0F;
      band.count = 10;
      band.size = 16;
      band.halfSamples = radio.samples / 2;
      band.window = 16;
      band.blockSize = 64;
      band.stages = 4;
      band.freqs[0] = 1250;
      band.freqs[1] = 2000;
      band.freqs[2] = 3200;
      band.freqs[3] = 4000;
      band.gain = 5.0F;
      band.taps = 16;
      band.order = 5;
      band.offsets[0] = 0;
      band.offsets[1] = 7;
      band.offsets[2] = 12;
      band.offsets[3] = -7;
      band.offsets[4] = -12;
      band.stride = 4;
      band.levels2[0] = 10.0F;
      band.levels2[1] = 20.0F;
      band.levels2[2] = 30.0F;
      band.levels2[3] = 50.0F;
      band.passes = 4;
      band.freqs2[0] = 1250;
      band.freqs2[1] = 2000;
      band.freqs2[2] = 3200;
      band.freqs2[3] = 4000;
      band.width = 8;
      band.scale = 8.0F;
      band.rank = 5;
      band.offsets3[0] = 0;
      band.offsets3[1] = 7;
      band.offsets3[2] = 12;
      band.offsets3[3] = -7;
      band.offsets3[4] = -12;
      band.steps = 3;
      band.weights[0] = 255;
      band.weights[1] = 128;
      band.weights[2] = 64;
      band.useFilter = true;
      band.useSmoothing = true;
      BaseSettings.HarmonicConfig harmonic = new BaseSettings.HarmonicConfig();
      harmonic.size = 256;
      harmonic.depth = 256;
      harmonic.step = 32;
      harmonic.limit = 256;
      harmonic.span = 32;
      BaseSettings rawSchedule = new BaseSettings();
      rawSchedule.radio = radio;
      rawSchedule.radioEnabled = true;
      rawSchedule.channel = chan;
      rawSchedule.channelEnabled = true;
      rawSchedule.band = band;
      rawSchedule.bandEnabled = true;
      rawSchedule.harmonic = harmonic;
      rawSchedule.harmonicEnabled = true;
      ProbeConfig2 cfg = rawSchedule.buildNamed(nodeId);
      ScanItem compound = (ScanItem)cfg.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
      if (compound != null && compound.resolveVisible() != null) {
         ((CompoundScanItem)compound.resolveVisible()).setFlagAndNotify(true);
      }

      ImageProcessor pipeline = new ImageProcessor();
      ModeTable2 frameGeom = new ModeTable2();
      // Frame widths come from harmonic: size for B and BM, depth for BC and BP, and limit for BD.
      // All three are 256 here.
      frameGeom.put(Setting.ScanMode.MODE_B.toString(), radio.samples, harmonic.size, 0);
      frameGeom.put(Setting.ScanMode.MODE_BM.toString(), radio.samples, harmonic.size, 0);
      frameGeom.put(Setting.ScanMode.MODE_BC.toString(), radio.samples, harmonic.depth, 32);
      frameGeom.put(Setting.ScanMode.MODE_BP.toString(), radio.samples, harmonic.depth, 32);
      frameGeom.put(Setting.ScanMode.MODE_BD.toString(), radio.samples, harmonic.limit, 32);
      pipeline.imageSource = frameGeom;
      // This is left at its defaults, unlike in WhpDevice, which sets lanes and channels and
      // disables it.
      LinkConfig linkCfg = new LinkConfig();
      pipeline.spectrumSource = CompounderFactory.create(linkCfg);
      pipeline.colorSource = SignalTransformer.create(linkCfg);
      pipeline.pwSource = new BlockDataBuffer();
      pipeline.dopplerOverlay = this.preview;
      pipeline.scanConverter = new app.probe.AveragingFilter(0);
      MasterCompounder master = new MasterCompounder();
      float[] dopplerOffsets = new float[4];

      // 770000 / 2.0E7 = 0.0385 for the first gain, and about 0.1155 for the last.
      for(int i = 0; i < 4; ++i) {
         dopplerOffsets[i] = (float)(770000.0 / radio.gains[i]);
      }

      MultiBandProcessor bFrontEnd = new MultiBandProcessor(radio.lines, radio.samples, radio.frequency, radio.wavelength, 7.0F, dopplerOffsets, 1.0F);
      MultiBandProcessor bHarmonic = new MultiBandProcessor(harmonic.size, radio.samples, radio.frequency, radio.wavelength, 7.0F, dopplerOffsets, 1.0F);
      master.registerDefault(bFrontEnd);
      master.register(bHarmonic, Setting.ScanMode.MODE_B.toString());
      master.register(bHarmonic, Setting.ScanMode.MODE_BM.toString());
      pipeline.processor = master;
      cfg.profile = pipeline;
      return cfg;
   }

   ProbeNode createProbe(String nodeId) {
      String key = nodeId + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
      ProbeConfig2.ScanMode.BUILD_IN_PA.toString();
      ProbeConfig2 config = this.buildProfile(key);
      NodeGraph cfgResult = config.config;
      List<ProbeConfig2> configs = new ArrayList();
      configs.add(config);
      ScanItem buildIn = new PwData(true, false, configs, false);
      ChainLinker linker = new ChainLinker();
      linker.link(cfgResult, ProbeConfig2.ScanMode.DEFAULT.toString());
      buildIn.addObserver(linker);
      NodeGraph node = NodeGraph.fromNodes(buildIn);
      return new ProbeNode(nodeId, node, config);
   }

   // Maps an offset of 7, 12, -7 or -12 (within 0.1) to the indices 1 to 4; anything else gives 0.
   static class RangeIndexer implements FloatIntMapper {
      @Override
      public int quantize(float offset2, int codeLen) {
         // Indices 1 to 4 are the positions of 7, 12, -7 and -12 in band.offsets and offsets3, and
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

   static class ModeOffsetProvider implements GainFunction {
      @Override
      public float gainAt(int offset, int command) {
         // Only the low four bits of command count, and only at offset 0. For example, command
         // 0x21 gives +7, 0x12 gives -7, and every other case gives 0.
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
