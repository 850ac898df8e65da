package app.probe;

import java.util.ArrayList;
import java.util.List;

class WhpDevice extends BaseDevice {
   WhpDevice(String descriptor) {
      // The letter is the character right after the first space, and the name skips two more
      // characters. For example, "X A-12" gives letter 'A' and name "WHP12". With no space, index
      // is -1, so both are read from the start of the descriptor.
      int index = descriptor.indexOf(" ");
      this.name = "WHP" + descriptor.substring(index + 3);
      this.name = this.name.toUpperCase();
      this.model = "SH-1C";
      this.letter = descriptor.charAt(index + 1);
      this.identifier = descriptor;
      ProbeNode node = this.createProbe(ProbeType.PROBE_USB.toString() + "." + this.getSuffix() + "." + ChainSlot.TRANS_DEFAULT.toString());
      // probes must be filled before buildChain runs, because buildChain reads probes.get(0).
      this.probes = new ArrayList<>();
      this.probes.add(node);
      this.pipeline = this.buildChain();
   }

   @Override
   public Channel createSession(MessageCodec codec) {
      UltrasoundDevice session = new UltrasoundDevice(codec);
      // A new chain is built for each session, so sessions share setting nodes neither with
      // this.pipeline nor with each other.
      ItemRegistry registry = ItemRegistry.forPipeline(this.buildChain());
      session.setSettingsManager(registry);
      ConfigHolder holder = ResponseFactory.createHolder();
      holder.gainFunction = new WhpDevice.SignedTrimProvider();
      session.setDataPipe(holder);
      session.owner = this;
      return session;
   }

   @Override
   protected MessageCodec createPolicy() {
      ProbeSession2 session = new ProbeSession2();
      session.attachSocket(new SocketChannelAdapter());
      return session;
   }

   public NodeGraph buildChain() {
      ScanItem transmit = new ControlledSequence(false, false, probes, 0);
      ChainCollector collector = new ChainCollector();
      transmit.addObserver(collector);
      // This collects the first probe's config, so buildChain fails if probes is empty.
      collector.collect(((ProbeNode)this.probes.get(0)).config, ChainSlot.TRANS_DEFAULT.toString());
      ToggleSetting imu = new ToggleSetting(true, true, false);
      ChannelSet google = new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), parseCode(this.identifier));
      return NodeGraph.fromNodes(google, imu, transmit);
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

   ProbeConfig2 buildProfile(String nodeId) {
      BaseSettings.RadioParams radio = new BaseSettings.RadioParams();
      radio.frequency = 100000.0F;
      radio.wavelength = GainUtil.wavelengthOf(12.8F);
      radio.enabled = true;
      radio.range = 12.8F;
      radio.lines = 128;
      radio.samples = 512;
      // Each gain equals baseGain divided by the matching order (8.0E7 / 2 = 4.0E7 up to 8.0E7 / 5
      // = 1.6E7). Each delay is five times its order. Keep gains, orders and delays in step when
      // changing one of them.
      radio.gains[0] = 4.0E7F;
      radio.gains[1] = 2.6666666E7F;
      radio.gains[2] = 2.0E7F;
      radio.gains[3] = 1.6E7F;
      radio.frequencies[0] = 502;
      radio.frequencies[1] = 502;
      radio.frequencies[2] = 502;
      radio.frequencies[3] = 502;
      radio.delays[0] = 10.0F;
      radio.delays[1] = 15.0F;
      radio.delays[2] = 20.0F;
      radio.delays[3] = 25.0F;
      radio.baseGain = 8.0E7F;
      radio.orders[0] = 2;
      radio.orders[1] = 3;
      radio.orders[2] = 4;
      radio.orders[3] = 5;
      radio.table = (new LookupTableBuilder(5)).build();
      BaseSettings.ChannelConfig chan = new BaseSettings.ChannelConfig();
      chan.mode = 0;
      chan.index = 1;
      chan.points[0][0] = 4.0F;
      chan.points[1][0] = 6.0F;
      chan.points[2][0] = 9.0F;
      chan.points[3][0] = 12.0F;
      chan.count = 1;
      chan.pointsB[0][0] = 4.0F;
      chan.pointsB[1][0] = 6.0F;
      chan.pointsB[2][0] = 9.0F;
      chan.pointsB[3][0] = 12.0F;
      chan.gainLimit = 16.0F;
      chan.maxGain = 20.0F;
      chan.depth = 3;
      chan.offsets[0] = 0;
      chan.offsets[1] = 7;
      chan.offsets[2] = -7;
      BaseSettings.BandConfig band = new BaseSettings.BandConfig();
      band.mode = 0;
      band.index = 4;
      band.levels[0] = 4.0F;
      band.levels[1] = 6.0F;
      band.levels[2] = 9.0F;
      band.levels[3] = 12.0F;
      band.count = 10;
      band.size = 16;
      // This is derived so it stays half of radio.samples: 512 / 2 = 256.
      band.halfSamples = radio.samples / 2;
      band.window = 16;
      band.blockSize = 64;
      // Each count matches the entries filled after it: stages has 4 freqs, order has 5 offsets,
      // passes has 8 freqs2, rank has 5 offsets3 and steps has 3 weights.
      band.stages = 4;
      band.freqs[0] = 1000;
      band.freqs[1] = 1600;
      band.freqs[2] = 2500;
      band.freqs[3] = 4000;
      band.gain = 16.0F;
      band.taps = 16;
      band.order = 5;
      band.offsets[0] = 0;
      band.offsets[1] = 7;
      band.offsets[2] = 12;
      band.offsets[3] = -7;
      band.offsets[4] = -12;
      band.stride = 4;
      band.levels2[0] = 4.0F;
      band.levels2[1] = 6.0F;
      band.levels2[2] = 9.0F;
      band.levels2[3] = 12.0F;
      band.passes = 8;
      band.freqs2[0] = 1250;
      band.freqs2[1] = 2000;
      band.freqs2[2] = 3200;
      band.freqs2[3] = 4000;
      band.freqs2[4] = 2500;
      band.freqs2[5] = 4000;
      band.freqs2[6] = 6400;
      band.freqs2[7] = 8000;
      band.width = 8;
      band.scale = 16.0F;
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
      harmonic.depth = 128;
      harmonic.step = 32;
      harmonic.limit = 128;
      harmonic.span = 32;
      ProfileBuilder builder = new ProfileBuilder();
      builder.radio = radio;
      builder.radioEnabled = true;
      builder.channel = chan;
      builder.channelEnabled = true;
      builder.band = band;
      builder.bandEnabled = true;
      builder.harmonic = harmonic;
      builder.harmonicEnabled = true;
      ProbeConfig2 cfg = builder.buildNamed(nodeId);
      // The compound item may be absent or may resolve to nothing, so the flag is set only when
      // both exist.
      ScanItem compound = (ScanItem)cfg.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
      if (compound != null && compound.resolveVisible() != null) {
         ((CompoundScanItem)compound.resolveVisible()).setFlagAndNotify(true);
      }

      FrameProcessor pipeline = new FrameBuilder2();
      ModeTable2 frameGeom = new ModeTable2();
      // B and BM frames are 256 columns wide to match bHarmonic below. The other modes use
      // radio.lines (128) and 32.
      frameGeom.put(Setting.ScanMode.MODE_B.toString(), radio.samples, 256, 0);
      frameGeom.put(Setting.ScanMode.MODE_BM.toString(), radio.samples, 256, 0);
      frameGeom.put(Setting.ScanMode.MODE_BC.toString(), radio.samples, radio.lines, 32);
      frameGeom.put(Setting.ScanMode.MODE_BP.toString(), radio.samples, radio.lines, 32);
      frameGeom.put(Setting.ScanMode.MODE_BD.toString(), radio.samples, radio.lines, 32);
      pipeline.imageSource = frameGeom;
      LinkConfig linkCfg = new LinkConfig();
      linkCfg.lanes = 2;
      linkCfg.channels = 2;
      // enabled is cleared after configure, so it stays false whatever configure sets.
      linkCfg.configure(false, -1);
      linkCfg.enabled = false;
      pipeline.spectrumSource = CompounderFactory.create(linkCfg);
      pipeline.colorSource = SignalTransformer.create(linkCfg);
      pipeline.pwSource = new BlockDataBuffer();
      pipeline.dopplerOverlay = new WhpDevice.FrameRelay();
      pipeline.scanConverter = new app.probe.AveragingFilter(1);
      MasterCompounder master = new MasterCompounder();
      float[] dopplerOffsets = new float[4];

      // This is computed in double and then narrowed to float. 770000 / 4.0E7 = 0.01925 for the
      // first gain, and 770000 / 1.6E7 = 0.048125 for the last.
      for(int i = 0; i < 4; ++i) {
         dopplerOffsets[i] = (float)(770000.0 / radio.gains[i]);
      }

      // The default processor handles radio.lines (128). B and BM get a separate processor sized
      // by harmonic.size (256), matching their frame geometry.
      MultiBandProcessor bFrontEnd = new MultiBandProcessor(radio.lines, radio.samples, radio.frequency, radio.wavelength, 7.0F, dopplerOffsets, 1.0F);
      MultiBandProcessor bHarmonic = new MultiBandProcessor(harmonic.size, radio.samples, radio.frequency, radio.wavelength, 7.0F, dopplerOffsets, 1.0F);
      master.registerDefault(bFrontEnd);
      master.register(bHarmonic, Setting.ScanMode.MODE_B.toString());
      master.register(bHarmonic, Setting.ScanMode.MODE_BM.toString());
      pipeline.processor = master;
      cfg.profile = pipeline;
      return cfg;
   }

   /**
    * The offset is ignored. Command 129 gives +7, command 131 gives -7, and any other command
    * gives 0.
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
    * This adds no behaviour; buildFrame only delegates to FrameEncoder.
    */
   static class FrameRelay extends FrameEncoder {
      @Override
      byte[] buildFrame(UltrasoundDevice session, int seq) {
         return super.buildFrame(session, seq);
      }
   }
}
