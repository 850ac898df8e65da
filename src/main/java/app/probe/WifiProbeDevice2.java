package app.probe;

import filters.SmoothingFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * A single-probe device whose one probe channel is built from the fixed configuration in
 * createProbeConfig.
 */
class WifiProbeDevice2 extends BaseDevice {
   WifiProbeDevice2(String name) {
      // The name must contain a space followed by at least two characters. For "Probe K1234" the
      // space is at index 5, channelCode is 'K' and hostName is "WHP234".
      int spaceIndex = name.indexOf(" ");
      this.hostName = ("WHP" + name.substring(spaceIndex + 3)).toUpperCase();
      this.model = "SH-2C";
      this.channelCode = name.charAt(spaceIndex + 1);
      this.deviceId = name;
      ProbeNode probe = this.buildProbeChannel(ProbeType.PROBE_USB.toString() + "." + getChannelSuffix() + "." + ChainSlot.TRANS_DEFAULT.toString());
      (this.probes = new ArrayList<>()).add(probe);
      this.pipeline = this.buildPipeline();
   }

   @Override
   public Channel openChannel(MessageCodec codec) {
      // Each channel gets its own settings, built from a new pipeline rather than the one kept in
      // this.pipeline.
      UltrasoundDevice device = new UltrasoundDevice(codec);
      DeviceState state = ItemRegistry.forPipeline(this.buildPipeline());
      device.setSettingsManager(state);
      ConfigHolder holder = ResponseFactory.create();
      ModeGainCurve gainCurve = new ModeGainCurve();
      holder.gainFunction = gainCurve;
      device.setDataPipe(holder);
      device.device = this;
      return device;
   }

   @Override
   protected MessageCodec createProtocol() {
      ProbeSession2 session = new ProbeSession2();
      ModeTable modeTable = new ModeTable();
      session.attachSocket(modeTable);
      return session;
   }

   public NodeGraph buildPipeline() {
      ControlledSequence sequence = new ControlledSequence(false, false, this.probes, 0);
      ChainCollector collector = new ChainCollector();
      sequence.addObserver(collector);
      NodeGraph firstGraph = ((ProbeNode)this.probes.get(0)).graph;
      collector.register(firstGraph, ChainSlot.TRANS_DEFAULT.toString());
      ToggleSetting toggle = new ToggleSetting(true, true, false);
      String moduleName = Setting.WifiModule.WIFI_MODUAL_BM23.toString();
      String deviceHost = hostNameOf(this.deviceId);
      ChannelSet channelSet = new ChannelSet(true, false, moduleName, deviceHost);
      return NodeGraph.fromNodes(channelSet, toggle, sequence);
   }

   ProbeNode buildProbeChannel(String key) {
      String configKey = key + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
      ProbeConfig2.ScanMode.BUILD_IN_PA.toString();
      ProbeConfig2 probeConfig = this.createProbeConfig(configKey);
      NodeGraph configGraph = probeConfig.config;
      List list = new ArrayList<>();
      list.add(probeConfig);
      ChainProcessor processor = new ChainProcessor(true, false, list, false);
      ChainLinker linker = new ChainLinker();
      linker.attach(configGraph, ProbeConfig2.ScanMode.DEFAULT.toString());
      processor.addObserver(linker);
      NodeGraph graph = NodeGraph.fromNodes(processor);
      return new ProbeNode(key, graph, probeConfig);
   }

   ProbeConfig2 createProbeConfig(String key) {
      ProbeParams.ImagingParams imaging = new ProbeParams.ImagingParams();
      imaging.radius = 100000.0F;
      imaging.angle = ApertureMath.angleOf(19.2F);
      imaging.linear = true;
      imaging.width = 19.2F;
      imaging.lineCount = 128;
      imaging.sampleCount = 512;
      float[] sampleRates = imaging.sampleRates;
      // Each rate equals clockRate divided by the decimation at the same index: 8.0E7 / 2 = 4.0E7,
      // down to 8.0E7 / 8 = 1.0E7. The rate, decimation, delay and depth tables all hold four
      // entries.
      sampleRates[0] = 4.0E7F;
      sampleRates[1] = 2.0E7F;
      sampleRates[2] = 1.3333333E7F;
      sampleRates[3] = 1.0E7F;
      int[] delays = imaging.delays;
      delays[0] = 502;
      delays[1] = 502;
      delays[2] = 502;
      delays[3] = 502;
      float[] depths = imaging.depths;
      depths[0] = 10.0F;
      depths[1] = 20.0F;
      depths[2] = 30.0F;
      depths[3] = 40.0F;
      imaging.clockRate = 8.0E7F;
      int[] decimations = imaging.decimations;
      decimations[0] = 2;
      decimations[1] = 4;
      decimations[2] = 6;
      decimations[3] = 8;
      imaging.curve = new CurveGenerator(5).generate();

      ProbeParams.BModeParams bMode = new ProbeParams.BModeParams();
      bMode.focusIndex = 0;
      bMode.focusZoneCount = 1;
      float[][] focusDepths = bMode.focusDepths;
      focusDepths[0][0] = 3.0F;
      focusDepths[1][0] = 6.0F;
      focusDepths[2][0] = 12.0F;
      focusDepths[3][0] = 20.0F;
      bMode.compoundFocusZoneCount = 1;
      float[][] compoundFocusDepths = bMode.compoundFocusDepths;
      compoundFocusDepths[0][0] = 3.0F;
      compoundFocusDepths[1][0] = 6.0F;
      compoundFocusDepths[2][0] = 12.0F;
      compoundFocusDepths[3][0] = 20.0F;
      bMode.defaultDepth = 16.0F;
      bMode.maxDepth = 20.0F;
      bMode.steerCount = 3;
      int[] steerAngles = bMode.steerAngles;
      steerAngles[0] = 0;
      steerAngles[1] = 7;
      steerAngles[2] = -7;

      ProbeParams.DopplerParams doppler = new ProbeParams.DopplerParams();
      doppler.colorFocusIndex = 0;
      doppler.colorFocusCount = 4;
      float[] colorFocusDepths = doppler.colorFocusDepths;
      colorFocusDepths[0] = 3.0F;
      colorFocusDepths[1] = 6.0F;
      colorFocusDepths[2] = 12.0F;
      colorFocusDepths[3] = 20.0F;
      doppler.colorEnsembleSize = 10;
      doppler.colorBoxMinLines = 16;
      // Half the imaging samples: 512 / 2 = 256.
      doppler.colorSampleCount = imaging.sampleCount / 2;
      doppler.colorBoxMinSamples = 16;
      doppler.colorBoxMaxLines = 64;
      doppler.colorPrfCount = 4;
      int[] colorPrfs = doppler.colorPrfs;
      colorPrfs[0] = 1000;
      colorPrfs[1] = 1600;
      colorPrfs[2] = 2500;
      colorPrfs[3] = 4000;
      doppler.colorGainStep = 10.0F;
      doppler.colorBoxStep = 16;
      doppler.colorSteerCount = 5;
      int[] colorSteerAngles = doppler.colorSteerAngles;
      colorSteerAngles[0] = 0;
      colorSteerAngles[1] = 7;
      colorSteerAngles[2] = 12;
      colorSteerAngles[3] = -7;
      colorSteerAngles[4] = -12;
      doppler.pwFocusCount = 4;
      float[] pwFocusDepths = doppler.pwFocusDepths;
      pwFocusDepths[0] = 3.0F;
      pwFocusDepths[1] = 6.0F;
      pwFocusDepths[2] = 12.0F;
      pwFocusDepths[3] = 20.0F;
      doppler.pwPrfCount = 8;
      int[] pwPrfs = doppler.pwPrfs;
      pwPrfs[0] = 1250;
      pwPrfs[1] = 2000;
      pwPrfs[2] = 3200;
      pwPrfs[3] = 4000;
      pwPrfs[4] = 2500;
      pwPrfs[5] = 4000;
      pwPrfs[6] = 6400;
      pwPrfs[7] = 8000;
      doppler.pwGateSize = 8;
      doppler.pwGainStep = 10.0F;
      doppler.pwSteerCount = 5;
      int[] pwSteerAngles = doppler.pwSteerAngles;
      pwSteerAngles[0] = 0;
      pwSteerAngles[1] = 7;
      pwSteerAngles[2] = 12;
      pwSteerAngles[3] = -7;
      pwSteerAngles[4] = -12;
      doppler.wallFilterCount = 3;
      int[] wallFilters = doppler.wallFilters;
      wallFilters[0] = 255;
      wallFilters[1] = 128;
      wallFilters[2] = 64;
      doppler.colorEnabled = true;
      doppler.pwEnabled = true;

      ProbeParams.DisplayParams display = new ProbeParams.DisplayParams();
      display.bModeLines = 256;
      display.colorLines = 128;
      display.colorSamples = 32;
      display.pwLines = 128;
      display.pwSamples = 32;

      ProbeConfigBuilder builder = new ProbeConfigBuilder();
      builder.imaging = imaging;
      builder.imagingEnabled = true;
      builder.bMode = bMode;
      builder.bModeEnabled = true;
      builder.doppler = doppler;
      builder.dopplerEnabled = true;
      builder.display = display;
      builder.displayEnabled = true;
      ProbeConfig2 probeConfig = builder.build(key);

      // Compound imaging starts engaged. If the node or its selection is absent, the built default
      // is left unchanged.
      SettingNode compoundNode = (SettingNode) probeConfig.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
      if (compoundNode != null && compoundNode.getSelected() != null) {
         ((ToneStage) compoundNode.getSelected()).setEngaged(true);
      }

      ImagingChain chain = new StandardImagingChain();
      ModeSizeTable modeSizes = new ModeSizeTable();
      // B and BM use 256 lines and 0 in the last column. The other modes use the probe's 128 lines
      // and 32.
      modeSizes.add(Setting.ScanMode.MODE_B.toString(), imaging.sampleCount, 256, 0);
      modeSizes.add(Setting.ScanMode.MODE_BM.toString(), imaging.sampleCount, 256, 0);
      modeSizes.add(Setting.ScanMode.MODE_BC.toString(), imaging.sampleCount, imaging.lineCount, 32);
      modeSizes.add(Setting.ScanMode.MODE_BP.toString(), imaging.sampleCount, imaging.lineCount, 32);
      modeSizes.add(Setting.ScanMode.MODE_BD.toString(), imaging.sampleCount, imaging.lineCount, 32);
      chain.modeSizes = modeSizes;
      FilterConfig filterConfig = new FilterConfig();
      filterConfig.columns = 2;
      filterConfig.rows = 2;
      filterConfig.setSmoothing(false, -1);
      filterConfig.enabled = false;
      chain.imageFilter = ImageFilter.create(filterConfig);
      chain.colorFilter = ColorFilter.create(filterConfig);
      chain.buffer = new DataBuffer();
      chain.encoder = new PacketEncoder();
      chain.smoothing = new SmoothingFilter(1);
      GeometryTable geometries = new GeometryTable();
      // axial spacing per sample for each sampling rate
      float[] sampleSpacings = new float[4];
      for (int index = 0; index < 4; index++) {
         // For the first rate this gives 770000 / 4.0E7 = 0.01925. Halving the rate doubles the
         // spacing.
         sampleSpacings[index] = (float) (770000.0 / imaging.sampleRates[index]);
      }
      ScanGeometry geometry = new ScanGeometry(imaging.lineCount, imaging.sampleCount, imaging.radius, imaging.angle, 7.0F, sampleSpacings, 0.4F);
      // B and BM get a geometry with the 256 display lines. Every other mode falls back to the
      // 128-line default.
      ScanGeometry bModeGeometry = new ScanGeometry(display.bModeLines, imaging.sampleCount, imaging.radius, imaging.angle, 7.0F, sampleSpacings, 0.4F);
      geometries.setDefault(geometry);
      geometries.put(bModeGeometry, Setting.ScanMode.MODE_B.toString());
      geometries.put(bModeGeometry, Setting.ScanMode.MODE_BM.toString());
      chain.geometries = geometries;
      probeConfig.imagingChain = chain;
      return probeConfig;
   }

   static class ModeGainCurve implements GainFunction {
      @Override
      public float gainAt(int position, int code) {
         float gain;
         // Only codes 129 and 131 change the gain, to +7 and -7. Position is ignored, and every
         // other code gives 0.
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

   static class PacketEncoder extends FrameEncoder {
      @Override
      byte[] buildFrame(UltrasoundDevice device, int frameIndex) {
         return super.buildFrame(device, frameIndex);
      }
   }
}
