/*
 * Describes one wireless probe model. The constructor derives an identity from the given name,
 * builds a single probe channel, and builds a settings pipeline from that channel.
 * createProbeConfig fills four BaseSettings blocks (signal, channel, band, harmonic) and builds a
 * ProbeConfig2 through ProfileBuilder. It then attaches a frame-processing chain whose per-mode
 * sizes and geometries reuse the same height, width and base values. createSession wires a new
 * UltrasoundDevice to a freshly built pipeline, a response holder and a gain curve, while
 * createStatus supplies the message codec.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

class WifiProbeDevice2 extends BaseDevice {
   WifiProbeDevice2(String name) {
      // The name must contain a space followed by at least two characters. For "Probe A-7",
      // spaceIndex is 5, letter becomes 'A' and substring(8) gives "7", so code is "WHP7". With no
      // space, indexOf returns -1, and the letter and suffix come from the start of the name.
      int spaceIndex = name.indexOf(" ");
      this.code = ("WHP" + name.substring(spaceIndex + 3)).toUpperCase();
      this.model = "SH-2C";
      this.letter = name.charAt(spaceIndex + 1);
      this.name = name;
      // The probe key joins the USB probe type, getSuffix() and the default slot with dots. The
      // single probe goes into a new list that buildPipeline reads.
      ProbeNode probe = this.buildProbeChannel(ProbeType.PROBE_USB.toString() + "." + getSuffix() + "." + ChainSlot.TRANS_DEFAULT.toString());
      (this.probes = new ArrayList<>()).add(probe);
      // Must run after probes and name are set, because buildPipeline reads probes.get(0) and
      // passes name to extractId.
      this.pipeline = this.buildPipeline();
   }

   @Override
   public Channel createSession(MessageCodec codec) {
      UltrasoundDevice device = new UltrasoundDevice(codec);
      // Each session builds a new graph instead of reusing this.pipeline, though that graph still
      // wraps the same probe list.
      ItemRegistry state = ItemRegistry.forPipeline(this.buildPipeline());
      device.setSettingsManager(state);
      ConfigHolder holder = UsbResponseFactory.create();
      ModeGainCurve gainCurve = new ModeGainCurve();
      // The gain curve returns +7, -7 or 0 depending on the code passed in.
      holder.gainFunction = gainCurve;
      device.setDataPipe(holder);
      device.device = this;
      return device;
   }

   @Override
   protected MessageCodec createStatus() {
      ProbeSession2 session = new ProbeSession2();
      ModeTable modeTable = new ModeTable();
      session.attachSocket(modeTable);
      return session;
   }

   public NodeGraph buildPipeline() {
      // The sequence covers every entry in this.probes and starts at index 0.
      ControlledSequence sequence = new ControlledSequence(false, false, this.probes, 0);
      ChainCollector collector = new ChainCollector();
      sequence.addObserver(collector);
      NodeGraph firstGraph = ((ProbeNode)this.probes.get(0)).config;
      // The collector observes the sequence and is bound to the first probe's config graph under
      // the default slot, so probes must not be empty.
      collector.attach(firstGraph, ChainSlot.TRANS_DEFAULT.toString());
      ToggleSetting toggle = new ToggleSetting(true, true, false);
      String moduleName = Setting.WifiModule.WIFI_MODUAL_BM23.toString();
      // The id passed to the channel set comes from the full device name, alongside the fixed
      // module name.
      int deviceHost = extractId(this.name);
      ChannelSet channelSet = new ChannelSet(true, false, moduleName, deviceHost);
      return NodeGraph.fromNodes(channelSet, toggle, sequence);
   }

   ProbeNode buildProbeChannel(String key) {
      String configKey = key + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
      ProbeConfig2.ScanMode.BUILD_IN_PA.toString();
      // The config is built under the key plus the DEFAULT suffix, while the returned ProbeNode
      // keeps the unsuffixed key.
      ProbeConfig2 probeConfig = this.createProbeConfig(configKey);
      NodeGraph configGraph = probeConfig.config;
      List list = new ArrayList<>();
      list.add(probeConfig);
      // The processor wraps a one-item list holding this config. The linker binds the config graph
      // under DEFAULT and observes the processor.
      ChainProcessor processor = new ChainProcessor(true, false, list, false);
      ChainLinker linker = new ChainLinker();
      linker.attach(configGraph, ProbeConfig2.ScanMode.DEFAULT.toString());
      processor.addObserver(linker);
      NodeGraph graph = NodeGraph.fromNodes(processor);
      return new ProbeNode(key, graph, probeConfig);
   }

   ProbeConfig2 createProbeConfig(String key) {
      BaseSettings.SignalConfig imaging = new BaseSettings.SignalConfig();
      imaging.startX = 100000.0F;
      // startY is derived from the same 19.2 value that is stored in clockMhz.
      imaging.startY = GainUtil.convert(19.2F);
      imaging.enabled = true;
      imaging.clockMhz = 19.2F;
      imaging.width = 128;
      imaging.height = 512;
      float[] sampleRates = imaging.gains;
      sampleRates[0] = 4.0E7F;
      sampleRates[1] = 2.0E7F;
      sampleRates[2] = 1.3333333E7F;
      sampleRates[3] = 1.0E7F;
      int[] delays = imaging.levels;
      delays[0] = 502;
      delays[1] = 502;
      delays[2] = 502;
      delays[3] = 502;
      float[] depths = imaging.scales;
      depths[0] = 10.0F;
      depths[1] = 20.0F;
      depths[2] = 30.0F;
      depths[3] = 40.0F;
      imaging.rate = 8.0E7F;
      int[] decimations = imaging.delays;
      decimations[0] = 2;
      decimations[1] = 4;
      decimations[2] = 6;
      decimations[3] = 8;
      imaging.values = new LookupTableBuilder(5).build();

      BaseSettings.ChannelConfig bMode = new BaseSettings.ChannelConfig();
      bMode.mode = 0;
      bMode.count = 1;
      float[][] focusDepths = bMode.harmonicOffCurves;
      focusDepths[0][0] = 3.0F;
      focusDepths[1][0] = 6.0F;
      focusDepths[2][0] = 12.0F;
      focusDepths[3][0] = 20.0F;
      bMode.secondaryCount = 1;
      float[][] compoundFocusDepths = bMode.harmonicOnCurves;
      compoundFocusDepths[0][0] = 3.0F;
      compoundFocusDepths[1][0] = 6.0F;
      compoundFocusDepths[2][0] = 12.0F;
      compoundFocusDepths[3][0] = 20.0F;
      bMode.threshold = 16.0F;
      bMode.ratio = 20.0F;
      bMode.selectMode = 3;
      int[] steerAngles = bMode.selectList;
      steerAngles[0] = 0;
      steerAngles[1] = 7;
      steerAngles[2] = -7;

      BaseSettings.BandConfig doppler = new BaseSettings.BandConfig();
      doppler.focusStart = 0;
      doppler.rows = 4;
      float[] colorFocusDepths = doppler.points;
      colorFocusDepths[0] = 3.0F;
      colorFocusDepths[1] = 6.0F;
      colorFocusDepths[2] = 12.0F;
      colorFocusDepths[3] = 20.0F;
      doppler.offsetA = 10;
      doppler.scaleA = 16;
      // Derived from the height: 512 / 2 = 256.
      doppler.scaleB = imaging.height / 2;
      doppler.scaleC = 16;
      doppler.scaleD = 64;
      doppler.binCount = 4;
      int[] colorPrfs = doppler.binTable;
      colorPrfs[0] = 1000;
      colorPrfs[1] = 1600;
      colorPrfs[2] = 2500;
      colorPrfs[3] = 4000;
      doppler.speechLevel = 10.0F;
      doppler.stageCount = 16;
      doppler.valueCount = 5;
      int[] colorSteerAngles = doppler.valueList;
      colorSteerAngles[0] = 0;
      colorSteerAngles[1] = 7;
      colorSteerAngles[2] = 12;
      colorSteerAngles[3] = -7;
      colorSteerAngles[4] = -12;
      doppler.rowCount = 4;
      float[] pwFocusDepths = doppler.rowValues;
      pwFocusDepths[0] = 3.0F;
      pwFocusDepths[1] = 6.0F;
      pwFocusDepths[2] = 12.0F;
      pwFocusDepths[3] = 20.0F;
      doppler.channelCount = 8;
      int[] pwPrfs = doppler.channelRanges;
      pwPrfs[0] = 1250;
      pwPrfs[1] = 2000;
      pwPrfs[2] = 3200;
      pwPrfs[3] = 4000;
      pwPrfs[4] = 2500;
      pwPrfs[5] = 4000;
      pwPrfs[6] = 6400;
      pwPrfs[7] = 8000;
      doppler.channelScale = 8;
      doppler.focusDepth = 10.0F;
      doppler.pathCount = 5;
      int[] pwSteerAngles = doppler.pathAngles;
      pwSteerAngles[0] = 0;
      pwSteerAngles[1] = 7;
      pwSteerAngles[2] = 12;
      pwSteerAngles[3] = -7;
      pwSteerAngles[4] = -12;
      doppler.depthCount = 3;
      int[] wallFilters = doppler.weights;
      wallFilters[0] = 255;
      wallFilters[1] = 128;
      wallFilters[2] = 64;
      doppler.enabled = true;
      doppler.compressEnabled = true;

      BaseSettings.HarmonicConfig display = new BaseSettings.HarmonicConfig();
      display.baseFreq = 256;
      display.harmonicFreq = 128;
      display.step = 32;
      display.pulseFreq = 128;
      display.powerStep = 32;

      BaseSettings builder = new ProfileBuilder();
      builder.signal = imaging;
      builder.signalEnabled = true;
      builder.channel = bMode;
      builder.extended = true;
      builder.band = doppler;
      builder.main = true;
      builder.harmonic = display;
      builder.noiseFlag = true;
      ProbeConfig2 probeConfig = builder.build(key);

      // After build, the compound node's visible item, if both exist, has its flag set to true
      // with notification, so the returned config already carries it.
      CompoundScanItem compoundNode = (CompoundScanItem) probeConfig.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
      if (compoundNode != null && compoundNode.resolveVisible() != null) {
         ((CompoundScanItem) compoundNode.resolveVisible()).setFlagAndNotify(true);
      }

      FrameProcessor chain = new FrameProcessor();
      ModeTable2 modeSizes = new ModeTable2();
      // B and BM use 256 columns with a last argument of 0, matching display.baseFreq. BC, BP and
      // BD use the imaging width of 128 with 32.
      modeSizes.addMode(Setting.ScanMode.MODE_B.toString(), imaging.height, 256, 0);
      modeSizes.addMode(Setting.ScanMode.MODE_BM.toString(), imaging.height, 256, 0);
      modeSizes.addMode(Setting.ScanMode.MODE_BC.toString(), imaging.height, imaging.width, 32);
      modeSizes.addMode(Setting.ScanMode.MODE_BP.toString(), imaging.height, imaging.width, 32);
      modeSizes.addMode(Setting.ScanMode.MODE_BD.toString(), imaging.height, imaging.width, 32);
      chain.imageSource = modeSizes;
      LinkConfig filterConfig = new LinkConfig();
      filterConfig.lanes = 2;
      filterConfig.channels = 2;
      // enabled is assigned after configure, so whatever configure does, the one config object
      // handed to both factories below has enabled false.
      filterConfig.configure(false, -1);
      filterConfig.enabled = false;
      chain.spectrumSource = CompounderFactory.create(filterConfig);
      chain.colorSource = SignalTransformer.create(filterConfig);
      chain.pwSource = new BlockDataBuffer();
      chain.dopplerOverlay = new PacketEncoder();
      chain.scanConverter = new AveragingFilter(1);
      MasterCompounder geometries = new MasterCompounder();
      // axial spacing per sample for each sampling rate
      float[] sampleSpacings = new float[4];
      // Each spacing is 770000 divided by one of the four values in imaging.gains: 770000 / 4.0E7
      // = 0.01925, then 0.0385, 0.05775 and 0.077.
      for (int index = 0; index < 4; index++) {
         sampleSpacings[index] = (float) (770000.0 / imaging.gains[index]);
      }
      MultiBandProcessor geometry = new MultiBandProcessor(imaging.width, imaging.height, imaging.startX, imaging.startY, 7.0F, sampleSpacings, 0.4F);
      // The 256-wide geometry is registered only for B and BM; every other mode falls back to the
      // 128-wide default, which matches the mode table above.
      MultiBandProcessor bModeGeometry = new MultiBandProcessor(display.baseFreq, imaging.height, imaging.startX, imaging.startY, 7.0F, sampleSpacings, 0.4F);
      geometries.registerDefault(geometry);
      geometries.register(bModeGeometry, Setting.ScanMode.MODE_B.toString());
      geometries.register(bModeGeometry, Setting.ScanMode.MODE_BM.toString());
      chain.processor = geometries;
      probeConfig.profile = chain;
      return probeConfig;
   }

   /**
    * Ignores position. Code 129 gives +7, code 131 gives -7, and any other code gives 0.
    */
   static class ModeGainCurve implements GainFunction {
      @Override
      public float gainAt(int position, int code) {
         float gain;
         if (code == 129) {
            gain = 7.0F;
         } else if (code == 131) {
            gain = -7.0F;
         } else {
            gain = 0.0F;
         }

         return gain;
      }
   }

   /**
    * Overrides buildFrame only to delegate unchanged to FrameEncoder.
    */
   static class PacketEncoder extends FrameEncoder {
      @Override
      byte[] buildFrame(UltrasoundDevice device, int frameIndex) {
         return super.buildFrame(device, frameIndex);
      }
   }
}
