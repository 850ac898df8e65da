package app.probe;

import java.util.ArrayList;
import java.util.List;

// UX-8HS probe with two transducer sets (TRANS_A and TRANS_B).
// TRANS_A carries a default and a built-in PA profile, TRANS_B a single default profile.

class ProbeDevice extends BaseDevice {

    // --- Inner Classes ---

    // Gain offset used by the data pipe of this device
    static class ProbeFilter implements GainFunction {
        /**
         * Returns +7 for instruction 1 with op 1, -7 for op 3, and 0 for every other combination.
         */
        @Override
        public float gainAt(int instruction, int mode) {
            // Only the low four bits count, so mode 0x31 and mode 1 both give op 1 and +7.
            int op = mode & 15;
            // Only instruction 1 has offsets, selected by the low four bits of mode
            if (instruction == 1) {
                if (op == 1) {
                    return 7f;
                }
                if (op == 3) {
                    return -7f;
                }
            }
            // Op 0, op 2 and ops 4 to 15 fall through to zero, as does any instruction other than
            // 1.
            return 0f;
        }
    }

    // --- Methods ---

    ProbeDevice(String rawId) {
        // With no space, indexOf gives -1, so the name starts at index 2 and the channel is the
        // first character. An id shorter than spaceIdx + 3 throws StringIndexOutOfBoundsException.
        // Example: "abc W-12x" has its space at 3, so the channel is 'W' and the short name is
        // "UXH12X".
        int spaceIdx = rawId.indexOf(" ");
        // Short name is "UXH" plus the text starting three characters after the space
        shortName = ("UXH" + rawId.substring(spaceIdx + 3)).toUpperCase();
        model = "UX-8HS";
        // Channel character follows the space
        channelChar = rawId.charAt(spaceIdx + 1);
        // Must be set before buildChain at the end, which passes rawId to BaseDevice.extractId.
        this.rawId = rawId;
        // Group keys for the two transducer sets
        String key = BaseDevice.ProbeType.PROBE_WIFI.toString() + "." + channelSuffix() + "." + ChainSlot.TRANS_A.toString();
        String key1 = BaseDevice.ProbeType.PROBE_WIFI.toString() + "." + channelSuffix() + "." + ChainSlot.TRANS_B.toString();
        // The add order below matters: buildChain reads index 0 as TRANS_A and index 1 as TRANS_B.
        ProbeNode tx1 = buildProbeSet(key);
        ProbeNode tx2 = buildTransSet(key1);
        // Raw list; buildChain casts entries 0 and 1 back to ProbeNode, so both must be present.
        probes = new ArrayList();
        probes.add(tx1);
        probes.add(tx2);
        // Runs last because it reads both probes and rawId.
        pipeline = buildChain();
    }

    // --- Interface Implementations ---

    @Override
    public Channel createTask(MessageCodec codec) {
        UltrasoundDevice device = new UltrasoundDevice(codec);
        // A fresh chain per task. The selector, live switch and channel set are new, but the two
        // per-set graphs come from the same ProbeNode objects as pipeline.
        device.setSettingsManager(ItemRegistry.forPipeline(buildChain()));
        ConfigHolder sensorFusion = ProfileFactory.create();
        // The ProbeFilter offsets apply to this task's data pipe only.
        sensorFusion.gainFunction = new ProbeFilter();
        device.setDataPipe(sensorFusion);
        device.owner = this;
        return device;
    }

    // Creates the codec used by this device
    @Override
    public MessageCodec createSettings() {
        return new CodecDefault();
    }

    // Builds the device graph: transducer selector over both sets, a live switch and the channel set
    public NodeGraph buildChain() {
        // Selector over the probes list with default level 0. The list order must match the
        // TRANS_A/TRANS_B roles added below.
        ScanItem compile = new BeamformerFrontEnd(false, true, probes, 0);
        ChainCollector txNode = new ChainCollector();
        compile.addObserver(txNode);
        NodeGraph txPipe1 = ((ProbeNode) probes.get(0)).graph;
        NodeGraph txPipe2 = ((ProbeNode) probes.get(1)).graph;
        // Role tags pair index 0 with TRANS_A and index 1 with TRANS_B, the same order the
        // constructor filled probes.
        txNode.add(txPipe1, ChainSlot.TRANS_A.toString());
        txNode.add(txPipe2, ChainSlot.TRANS_B.toString());
        LiveSwitch exec = new LiveSwitch(true, true, false);
        // Nodes are passed as channel set, then live switch, then selector.
        return NodeGraph.fromNodes(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_3235.toString(), BaseDevice.extractId(this.rawId)), exec, compile);
    }

    // Default profile of the TRANS_A set
    ProfileConfig2 buildWifiProfile(String gk) {
        ImageConfig.RadioParams imgParams = new ImageConfig.RadioParams();
        imgParams.steerAngle = 45f;
        imgParams.ratio = 1.0454522f;
        imgParams.enabled = false;
        imgParams.lines = 192;
        imgParams.samples = 512;
        // Per-band frequencies
        imgParams.freqs[0] = 1.0E7f / 2.25f;
        // Band 0 is 1.0E7 / 2.25 ≈ 4,444,444. The divisor grows per band, so frequencies fall to ≈
        // 1,290,323 at band 3.
        imgParams.freqs[1] = 1.0E7f / 4.0f;
        imgParams.freqs[2] = 1.0E7f / 6.0f;
        imgParams.freqs[3] = 1.0E7f / 7.75f;
        // Per-band sample counts
        imgParams.sampleCounts[0] = 512;
        imgParams.sampleCounts[1] = 512;
        imgParams.sampleCounts[2] = 512;
        imgParams.sampleCounts[3] = 512;
        // Per-band depths
        imgParams.depths[0] = 90f;
        imgParams.depths[1] = 160f;
        imgParams.depths[2] = 240f;
        imgParams.depths[3] = 305f;
        imgParams.sampleRate = 4.0E7f;
        // Per-band depth indices
        imgParams.depthIndices[0] = 9;
        // Each index is its depth divided by 10, rounded: 90 → 9, 160 → 16, 305 → 31. Keep each
        // pair in step when a depth changes.
        imgParams.depthIndices[1] = 16;
        imgParams.depthIndices[2] = 24;
        imgParams.depthIndices[3] = 31;
        LookupTableBuilder tableBuilder = new LookupTableBuilder(5);
        imgParams.table = tableBuilder.build();
        ImageConfig.ExposureSettings pParams = new ImageConfig.ExposureSettings();
        pParams.modeA = 1;
        pParams.modeB = 1;
        // The 40/60/80/100 ladder repeats in levelsB, bandLevels and levelsC, with one row per
        // band.
        pParams.levelsA[0][0] = 40f;
        pParams.levelsA[1][0] = 60f;
        pParams.levelsA[2][0] = 80f;
        pParams.levelsA[3][0] = 100f;
        pParams.modeC = 1;
        pParams.levelsB[0][0] = 40f;
        pParams.levelsB[1][0] = 60f;
        pParams.levelsB[2][0] = 80f;
        pParams.levelsB[3][0] = 100f;
        pParams.modeD = 1;
        // modeD 1 goes with a single indices entry; the compound profile uses modeD 3 with three.
        pParams.indices[0] = 0;
        pParams.gainMin = 3.2f;
        pParams.gainMax = 4.0f;
        ImageConfig.BufferParams bParams = new ImageConfig.BufferParams();
        bParams.bandCount = 1;
        bParams.bandOrder = 4;
        bParams.bandLevels[0] = 40f;
        bParams.bandLevels[1] = 60f;
        bParams.bandLevels[2] = 80f;
        bParams.bandLevels[3] = 100f;
        bParams.blockSize = 20;
        bParams.overlapA = 16;
        // Integer division truncates: 512 * 2 / 5 = 1024 / 5 = 204, not 204.8.
        bParams.lineLength = (imgParams.samples * 2) / 5;
        bParams.stride = 16;
        bParams.width = 64;
        bParams.groups = 4;
        bParams.freqs[0] = 1250;
        bParams.freqs[1] = 1600;
        bParams.freqs[2] = 2500;
        bParams.freqs[3] = 3200;
        bParams.gainScale = 2.5f;
        bParams.overlapB = 16;
        bParams.modeE = 1;
        // modeE 1 pairs with one offsets entry, as modeF 1 does with offsetsB below.
        bParams.offsets[0] = 0;
        bParams.groupsB = 4;
        bParams.levelsC[0] = 40f;
        bParams.levelsC[1] = 60f;
        bParams.levelsC[2] = 80f;
        bParams.levelsC[3] = 100f;
        // countC matches the number of freqsB entries written, four here.
        bParams.countC = 4;
        bParams.freqsB[0] = 1250;
        bParams.freqsB[1] = 1600;
        bParams.freqsB[2] = 2500;
        bParams.freqsB[3] = 3200;
        bParams.strideB = 8;
        bParams.gainB = 2.5f;
        bParams.modeF = 1;
        bParams.offsetsB[0] = 0;
        // bandCountB 3 matches the three weights entries.
        bParams.bandCountB = 3;
        bParams.weights[0] = 255;
        bParams.weights[1] = 128;
        bParams.weights[2] = 64;
        bParams.enabledA = true;
        bParams.enabledB = false;
        ImageConfig imageConfig = new ImageConfig();
        imageConfig.radio = imgParams;
        imageConfig.radioEnabled = true;
        imageConfig.exposure = pParams;
        imageConfig.exposureEnabled = true;
        imageConfig.buffer = bParams;
        imageConfig.bufferEnabled = true;
        // Build only after all three param blocks are filled and attached. gk is the key the
        // caller made from the set prefix and scan mode.
        ProfileConfig2 profileConfig = imageConfig.build(gk);
        FrameProcessor profile = new FrameProcessor();
        // The image source is sized from the same samples (512) and lines (192) as the radio
        // params.
        profile.imageSource = ModeTable2.build(imgParams.samples, imgParams.lines, 32);
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.modeA = 2;
        linkConfig.countA = 2;
        linkConfig.configure(false, -1);
        linkConfig.enabled = false;
        profile.spectrumSource = CompounderFactory.create(linkConfig);
        profile.colorSource = SignalTransformer.create(linkConfig);
        profile.pwSource = new BlockDataBuffer();
        profile.dopplerOverlay = new SettingsPacketBuilder();
        profile.scanConverter = new Buffers.AveragingFilter(1);
        profileConfig.profile = profile;
        return profileConfig;
    }

    // Built-in PA profile of the TRANS_A set
    ProfileConfig2 buildAltProfile(String gk) {
        // Same layout as buildWifiProfile. The differences are steer angle 0, 128 lines, depths 90
        // to 200, paired levels 50/50/80/80, width 48, other frequencies, an enabled three-count
        // link config, and filter 0.
        ImageConfig.RadioParams imgParams = new ImageConfig.RadioParams();
        imgParams.steerAngle = 0f;
        imgParams.ratio = 1.4835298f;
        imgParams.enabled = false;
        imgParams.lines = 128;
        imgParams.samples = 512;
        // Per-band frequencies
        imgParams.freqs[0] = 1.0E7f / 2.25f;
        imgParams.freqs[1] = 1.0E7f / 3.0f;
        imgParams.freqs[2] = 1.0E7f / 4.0f;
        // 1.0E7 / 5.0 = 2,000,000, the lowest of the four bands here.
        imgParams.freqs[3] = 1.0E7f / 5.0f;
        // Per-band sample counts
        imgParams.sampleCounts[0] = 512;
        imgParams.sampleCounts[1] = 512;
        imgParams.sampleCounts[2] = 512;
        imgParams.sampleCounts[3] = 512;
        // Per-band depths
        imgParams.depths[0] = 90f;
        imgParams.depths[1] = 120f;
        imgParams.depths[2] = 160f;
        imgParams.depths[3] = 200f;
        imgParams.sampleRate = 4.0E7f;
        // Per-band depth indices
        imgParams.depthIndices[0] = 9;
        // The index is again the depth over 10: 120 → 12, 200 → 20.
        imgParams.depthIndices[1] = 12;
        imgParams.depthIndices[2] = 16;
        imgParams.depthIndices[3] = 20;
        LookupTableBuilder tableBuilder = new LookupTableBuilder(5);
        imgParams.table = tableBuilder.build();
        ImageConfig.ExposureSettings pParams = new ImageConfig.ExposureSettings();
        pParams.modeA = 1;
        pParams.modeB = 1;
        pParams.levelsA[0][0] = 50f;
        pParams.levelsA[1][0] = 50f;
        pParams.levelsA[2][0] = 80f;
        pParams.levelsA[3][0] = 80f;
        pParams.modeC = 1;
        pParams.levelsB[0][0] = 50f;
        pParams.levelsB[1][0] = 50f;
        pParams.levelsB[2][0] = 80f;
        pParams.levelsB[3][0] = 80f;
        pParams.modeD = 1;
        pParams.indices[0] = 0;
        pParams.gainMin = 3.2f;
        pParams.gainMax = 4.0f;
        ImageConfig.BufferParams bParams = new ImageConfig.BufferParams();
        bParams.bandCount = 1;
        bParams.bandOrder = 4;
        bParams.bandLevels[0] = 50f;
        bParams.bandLevels[1] = 50f;
        bParams.bandLevels[2] = 80f;
        bParams.bandLevels[3] = 80f;
        bParams.blockSize = 20;
        bParams.overlapA = 16;
        // Same truncation as the default profile: 1024 / 5 = 204.
        bParams.lineLength = (imgParams.samples * 2) / 5;
        bParams.stride = 16;
        bParams.width = 48;
        bParams.groups = 4;
        bParams.freqs[0] = 2000;
        bParams.freqs[1] = 3200;
        bParams.freqs[2] = 4000;
        bParams.freqs[3] = 5000;
        bParams.gainScale = 2.5f;
        bParams.overlapB = 16;
        bParams.modeE = 1;
        bParams.offsets[0] = 0;
        bParams.groupsB = 4;
        bParams.levelsC[0] = 50f;
        bParams.levelsC[1] = 50f;
        bParams.levelsC[2] = 80f;
        bParams.levelsC[3] = 80f;
        bParams.countC = 4;
        bParams.freqsB[0] = 2000;
        // Here freqsB departs from freqs from entry 1 on (2500 vs 3200); in the default profile
        // both lists match.
        bParams.freqsB[1] = 2500;
        bParams.freqsB[2] = 3200;
        bParams.freqsB[3] = 4000;
        bParams.strideB = 8;
        bParams.gainB = 2.5f;
        bParams.modeF = 1;
        bParams.offsetsB[0] = 0;
        bParams.bandCountB = 3;
        bParams.weights[0] = 255;
        bParams.weights[1] = 128;
        bParams.weights[2] = 64;
        bParams.enabledA = true;
        bParams.enabledB = false;
        ImageConfig imageConfig = new ImageConfig();
        imageConfig.radio = imgParams;
        imageConfig.radioEnabled = true;
        imageConfig.exposure = pParams;
        imageConfig.exposureEnabled = true;
        imageConfig.buffer = bParams;
        imageConfig.bufferEnabled = true;
        ProfileConfig2 profileConfig = imageConfig.build(gk);
        FrameProcessor profile = new FrameProcessor();
        profile.imageSource = ModeTable2.build(imgParams.samples, imgParams.lines, 32);
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.modeA = 2;
        linkConfig.countA = 3;
        linkConfig.modeB = 1;
        linkConfig.configure(true, 48);
        // The link config is enabled here, unlike the disabled one in the default TRANS_A profile.
        linkConfig.enabled = true;
        profile.spectrumSource = CompounderFactory.create(linkConfig);
        profile.colorSource = SignalTransformer.create(linkConfig);
        profile.pwSource = new BlockDataBuffer();
        profile.dopplerOverlay = new SettingsPacketBuilder();
        profile.scanConverter = new Buffers.AveragingFilter(0);
        profileConfig.profile = profile;
        return profileConfig;
    }

    // Default profile of the TRANS_B set, with compound flag and multi-band processor
    ProfileConfig2 buildCompoundProfile(String gk) {
        ImageConfig.RadioParams imgParams = new ImageConfig.RadioParams();
        imgParams.steerAngle = 100000f;
        // ratio is derived from the same 31.68 stored in dbValue, so change both together.
        imgParams.ratio = GainUtil.convert(31.68f);
        imgParams.enabled = true;
        imgParams.dbValue = 31.68f;
        imgParams.lines = 192;
        imgParams.samples = 512;
        // Per-band frequencies
        imgParams.freqs[0] = 1.0E7f / 0.5f;
        // The bands are 2.0E7, 1.0E7, ≈ 6,666,667 and 4.0E6. The depthsF loop below divides by
        // these.
        imgParams.freqs[1] = 1.0E7f / 1.0f;
        imgParams.freqs[2] = 1.0E7f / 1.5f;
        imgParams.freqs[3] = 1.0E7f / 2.5f;
        imgParams.sampleCounts[0] = 502;
        imgParams.sampleCounts[1] = 502;
        imgParams.sampleCounts[2] = 502;
        imgParams.sampleCounts[3] = 502;
        // Per-band depths
        imgParams.depths[0] = 20f;
        imgParams.depths[1] = 40f;
        imgParams.depths[2] = 60f;
        imgParams.depths[3] = 100f;
        imgParams.sampleRate = 4.0E7f;
        // Per-band depth indices
        imgParams.depthIndices[0] = 2;
        // The index is the depth over 10: 20 → 2, 100 → 10.
        imgParams.depthIndices[1] = 4;
        imgParams.depthIndices[2] = 6;
        imgParams.depthIndices[3] = 10;
        LookupTableBuilder tableBuilder = new LookupTableBuilder(5);
        imgParams.table = tableBuilder.build();
        ImageConfig.ExposureSettings pParams = new ImageConfig.ExposureSettings();
        pParams.modeA = 0;
        pParams.modeB = 1;
        pParams.levelsA[0][0] = 6f;
        pParams.levelsA[1][0] = 10f;
        pParams.levelsA[2][0] = 20f;
        pParams.levelsA[3][0] = 30f;
        pParams.modeC = 2;
        pParams.levelsB[0][0] = 6f;
        pParams.levelsB[1][0] = 10f;
        pParams.levelsB[2][0] = 20f;
        pParams.levelsB[3][0] = 30f;
        pParams.gainMin = 7.5f;
        pParams.gainMax = 10f;
        // modeD 3 pairs with the three indices 0, 7 and -7.
        pParams.modeD = 3;
        pParams.indices[0] = 0;
        pParams.indices[1] = 7;
        pParams.indices[2] = -7;
        ImageConfig.BufferParams bParams = new ImageConfig.BufferParams();
        bParams.bandCount = 0;
        bParams.bandOrder = 4;
        bParams.bandLevels[0] = 10f;
        bParams.bandLevels[1] = 15f;
        bParams.bandLevels[2] = 25f;
        bParams.bandLevels[3] = 35f;
        bParams.blockSize = 10;
        bParams.overlapA = 16;
        // Half the samples: 512 / 2 = 256, instead of the 2/5 used by the TRANS_A profiles.
        bParams.lineLength = imgParams.samples / 2;
        bParams.stride = 16;
        bParams.width = 64;
        bParams.groups = 4;
        bParams.freqs[0] = 1250;
        bParams.freqs[1] = 2000;
        bParams.freqs[2] = 3200;
        bParams.freqs[3] = 4000;
        bParams.gainScale = 5f;
        bParams.overlapB = 16;
        // modeE 5 matches the five offsets; modeF and offsetsB below follow the same rule.
        bParams.modeE = 5;
        bParams.offsets[0] = 0;
        bParams.offsets[1] = 7;
        bParams.offsets[2] = 12;
        bParams.offsets[3] = -7;
        bParams.offsets[4] = -12;
        bParams.groupsB = 4;
        bParams.levelsC[0] = 10f;
        bParams.levelsC[1] = 15f;
        bParams.levelsC[2] = 25f;
        bParams.levelsC[3] = 35f;
        // There are eight freqsB entries, and the last four are the first four doubled: 1250 →
        // 2500, 4000 → 8000.
        bParams.countC = 8;
        bParams.freqsB[0] = 1250;
        bParams.freqsB[1] = 2000;
        bParams.freqsB[2] = 3200;
        bParams.freqsB[3] = 4000;
        bParams.freqsB[4] = 2500;
        bParams.freqsB[5] = 4000;
        bParams.freqsB[6] = 6400;
        bParams.freqsB[7] = 8000;
        bParams.strideB = 8;
        bParams.gainB = 5f;
        bParams.modeF = 5;
        bParams.offsetsB[0] = 0;
        bParams.offsetsB[1] = 7;
        bParams.offsetsB[2] = 12;
        bParams.offsetsB[3] = -7;
        bParams.offsetsB[4] = -12;
        bParams.bandCountB = 3;
        bParams.weights[0] = 255;
        bParams.weights[1] = 128;
        bParams.weights[2] = 64;
        bParams.enabledA = true;
        // enabledB is true only in this profile.
        bParams.enabledB = true;
        ImageConfig imageConfig = new ImageConfig();
        imageConfig.radio = imgParams;
        imageConfig.radioEnabled = true;
        imageConfig.exposure = pParams;
        imageConfig.exposureEnabled = true;
        imageConfig.buffer = bParams;
        imageConfig.bufferEnabled = true;
        ProfileConfig2 profileConfig = imageConfig.build(gk);
        // Switch on the compound item's flag if the profile has one
        ScanItem compound = (ScanItem) profileConfig.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        if (compound != null && compound.resolveVisible() != null) {
            CompoundScanItem compoundItem = (CompoundScanItem) compound.resolveVisible();
            compoundItem.setFlagAndNotify(true);
        }
        FrameProcessor profile = new FrameProcessor();
        profile.imageSource = ModeTable2.build(imgParams.samples, imgParams.lines, 32);
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.countA = 2;
        profile.spectrumSource = CompounderFactory.create(linkConfig);
        profile.colorSource = SignalTransformer.create(linkConfig);
        profile.pwSource = new BlockDataBuffer();
        profile.dopplerOverlay = new SettingsPacketBuilder();
        profile.scanConverter = new Buffers.AveragingFilter(1);
        // One value per band: 770000 divided by the band frequency
        float[] depthsF = new float[4];
        for (int i = 0; i < 4; i++) {
            // Band 0: 770000 / 2.0E7 = 0.0385. Band 3: 770000 / 4.0E6 = 0.1925. The loop bound 4
            // matches freqs indices 0 to 3.
            depthsF[i] = (float) (770000.0d / imgParams.freqs[i]);
        }
        // In the seven-argument form, active stays false, and one BandProcessor is made per
        // depthsF entry, four here.
        profile.processor = new MultiBandProcessor(imgParams.lines, imgParams.samples, imgParams.steerAngle, imgParams.ratio, 7f, depthsF, 1f);
        profileConfig.profile = profile;
        return profileConfig;
    }

    // TRANS_A set: default and built-in PA profiles behind a selector
    ProbeNode buildProbeSet(String prefix) {
        // Keys are the set prefix plus the scan mode, so each profile's group key nests under its
        // set.
        String key = prefix + "." + ProbeConfig2.ScanMode.DEFAULT.toString();
        String key1 = prefix + "." + ProbeConfig2.ScanMode.BUILD_IN_PA.toString();
        ProfileConfig2 probeDefault = buildWifiProfile(key);
        ProfileConfig2 buildInProbe = buildAltProfile(key1);
        NodeGraph buildInSetting = probeDefault.config;
        NodeGraph buildInSetting2 = buildInProbe.config;
        // The list order is DEFAULT then BUILD_IN_PA, and the linker roles below are added in the
        // same order.
        List configs = new ArrayList();
        configs.add(probeDefault);
        configs.add(buildInProbe);
        // The first flag is true here and false for the single-profile TRANS_B selector.
        ScanItem scanItem = new ChainProcessor(true, false, configs, false);
        ChainLinker buildGroup = new ChainLinker();
        buildGroup.add(buildInSetting, ProbeConfig2.ScanMode.DEFAULT.toString());
        buildGroup.add(buildInSetting2, ProbeConfig2.ScanMode.BUILD_IN_PA.toString());
        scanItem.addObserver(buildGroup);
        NodeGraph buildInSettings = NodeGraph.fromNodes(scanItem);
        return new ProbeNode(prefix, buildInSettings, probeDefault, buildInProbe);
    }

    // TRANS_B set: a single default profile
    ProbeNode buildTransSet(String prefix) {
        // String concatenation calls toString on the enum, giving the same key form as the
        // explicit call in buildProbeSet.
        ProfileConfig2 defaultConfig = buildCompoundProfile(prefix + "." + ProbeConfig2.ScanMode.DEFAULT);
        NodeGraph kernel = defaultConfig.config;
        List configs = new ArrayList();
        configs.add(defaultConfig);
        ScanItem scanItem = new ChainProcessor(false, false, configs, false);
        ChainLinker buildGroup = new ChainLinker();
        buildGroup.add(kernel, ProbeConfig2.ScanMode.DEFAULT.toString());
        scanItem.addObserver(buildGroup);
        NodeGraph buildInSettings = NodeGraph.fromNodes(scanItem);
        return new ProbeNode(prefix, buildInSettings, defaultConfig);
    }
}
