/*
 * Describes a USB probe device with one transducer and one scan configuration. The constructor
 * derives code and letter from the description, createProbe and createConfig build the one
 * ProbeNode, and buildChain builds the settings graph. Each session's data pipe gets an
 * AttenuationTable as its gain function, and createStatus uses an Sl6cDevice socket. createConfig
 * adds a harmonic block and a selection list, then turns on the compound item after the profile is
 * built. It also sets up a per-mode table and a MasterCompounder that gives B and BM frames a
 * processor with 256 rows.
 */
package app.probe;

import app.probe.AveragingFilter;

import java.util.ArrayList;
import java.util.List;

class WlpProbe2 extends BaseDevice {
    WlpProbe2(String description) {
        // For "Probe B 34" code becomes "WLP34" and letter 'B'. At least two characters must
        // follow the first space or substring throws.
        int spaceIndex = description.indexOf(" ");
        this.code = ("WLP" + description.substring(spaceIndex + 3)).toUpperCase();
        this.model = "SL-5HS";
        this.letter = description.charAt(spaceIndex + 1);
        this.name = description;
        ProbeNode probe = this.createProbe(BaseDevice.ProbeType.PROBE_USB.toString() + "." + this.getSuffix() + "." + ChainSlot.TRANS_DEFAULT.toString());
        ArrayList probeList = new ArrayList();
        this.probes = probeList;
        probeList.add(probe);
        // buildChain reads probes.get(0), so probes must be assigned first.
        this.pipeline = this.buildChain();
    }

    @Override
    public Channel createSession(MessageCodec cb) {
        UltrasoundDevice dev = new UltrasoundDevice(cb);
        dev.setSettingsManager(ItemRegistry.forPipeline(this.buildChain()));
        ConfigHolder cfg = UsbResponseFactory.create();
        // A fresh ConfigHolder per session receives a new AttenuationTable before it becomes the
        // data pipe.
        cfg.gainFunction = new WlpProbe2.AttenuationTable();
        dev.setDataPipe(cfg);
        dev.device = this;
        return dev;
    }

    @Override
    protected MessageCodec createStatus() {
        ProbeSession2 session = new ProbeSession2();
        session.attachSocket(new Sl6cDevice());
        return session;
    }

    public NodeGraph buildChain() {
        // The collector is bound to the first probe's config graph under TRANS_DEFAULT. The graph
        // holds channel set, presence toggle and transducer in that order.
        ScanItem transducer = new ControlledSequence(false, false, this.probes, 0);
        ChainCollector collector = new ChainCollector();
        transducer.addObserver(collector);
        collector.attach(((ProbeNode)this.probes.get(0)).config, ChainSlot.TRANS_DEFAULT.toString());
        ToggleSetting presence = new ToggleSetting(true, true, false);
        return NodeGraph.fromNodes(new ChannelSet(true, false, Setting.WifiModule.WIFI_MODUAL_BM23.toString(), BaseDevice.extractId(this.name)), presence, transducer);
    }

    ProbeNode createProbe(String key) {
        ProbeConfig2 config = this.createConfig(key + "." + ProbeConfig2.ScanMode.DEFAULT.toString());
        NodeGraph configChain = config.config;
        List configs = new ArrayList();
        configs.add(config);
        // The linker observing this single-entry switch is bound to the config's own graph under
        // DEFAULT.
        ScanItem pwSourceSwitch = new ChainProcessor(false, false, configs, false);
        ChainLinker linker = new ChainLinker();
        linker.attach(configChain, ProbeConfig2.ScanMode.DEFAULT.toString());
        pwSourceSwitch.addObserver(linker);
        NodeGraph graph = NodeGraph.fromNodes(pwSourceSwitch);
        return new ProbeNode(key, graph, config);
    }

    ProbeConfig2 createConfig(String key) {
        BaseSettings.SignalConfig signal = new BaseSettings.SignalConfig();
        signal.startX = 100000.0F;
        // startY is converted from 38.4, the same figure that clockMhz holds.
        signal.startY = GainUtil.convert(38.4F);
        signal.enabled = true;
        signal.clockMhz = 38.4F;
        signal.width = 128;
        signal.height = 512;
        signal.gains[0] = 20000000.0F;
        signal.gains[1] = 1.0E7F;
        signal.gains[2] = 6666666.5F;
        signal.gains[3] = 4000000.0F;
        signal.levels[0] = 502;
        signal.levels[1] = 502;
        signal.levels[2] = 502;
        signal.levels[3] = 502;
        signal.scales[0] = 20.0F;
        signal.scales[1] = 40.0F;
        signal.scales[2] = 60.0F;
        signal.scales[3] = 100.0F;
        signal.rate = 4.0E7F;
        signal.delays[0] = 2;
        signal.delays[1] = 4;
        signal.delays[2] = 6;
        signal.delays[3] = 8;
        signal.values = new LookupTableBuilder(5).build();
        BaseSettings.ChannelConfig channel = new BaseSettings.ChannelConfig();
        channel.mode = 0;
        channel.count = 2;
        float[] row = channel.harmonicOffCurves[0];
        row[0] = 6.0F;
        row[1] = 15.0F;
        row = channel.harmonicOffCurves[1];
        row[0] = 9.0F;
        row[1] = 20.0F;
        row = channel.harmonicOffCurves[2];
        row[0] = 12.0F;
        row[1] = 25.0F;
        row = channel.harmonicOffCurves[3];
        row[0] = 15.0F;
        row[1] = 30.0F;
        channel.secondaryCount = 2;
        row = channel.harmonicOnCurves[0];
        row[0] = 4.0F;
        row[1] = 9.0F;
        row = channel.harmonicOnCurves[1];
        row[0] = 9.0F;
        row[1] = 15.0F;
        row = channel.harmonicOnCurves[2];
        row[0] = 9.0F;
        row[1] = 20.0F;
        row = channel.harmonicOnCurves[3];
        row[0] = 12.0F;
        row[1] = 25.0F;
        channel.threshold = 7.5F;
        channel.ratio = 10.0F;
        // selectMode 9 matches the nine selectList entries filled below.
        channel.selectMode = 9;
        channel.selectList[0] = 0;
        channel.selectList[1] = 7;
        channel.selectList[2] = 12;
        channel.selectList[3] = -7;
        channel.selectList[4] = -12;
        channel.selectList[5] = 18;
        channel.selectList[6] = -18;
        channel.selectList[7] = 24;
        channel.selectList[8] = -24;
        BaseSettings.BandConfig band = new BaseSettings.BandConfig();
        band.focusStart = 0;
        band.rows = 4;
        band.points[0] = 6.0F;
        band.points[1] = 12.0F;
        band.points[2] = 20.0F;
        band.points[3] = 25.0F;
        band.offsetA = 10;
        band.scaleA = 16;
        // Half the height: 512 / 2 = 256.
        band.scaleB = signal.height / 2;
        band.scaleC = 16;
        band.scaleD = 64;
        band.binCount = 4;
        band.binTable[0] = 1250;
        band.binTable[1] = 2000;
        band.binTable[2] = 3200;
        band.binTable[3] = 4000;
        band.speechLevel = 6.6666665F;
        band.stageCount = 16;
        // valueCount and pathCount are both 5 and cover the same values 0, 7, 12, -7 and -12,
        // which are also the first five selectList entries.
        band.valueCount = 5;
        band.valueList[0] = 0;
        band.valueList[1] = 7;
        band.valueList[2] = 12;
        band.valueList[3] = -7;
        band.valueList[4] = -12;
        band.rowCount = 4;
        band.rowValues[0] = 6.0F;
        band.rowValues[1] = 12.0F;
        band.rowValues[2] = 20.0F;
        band.rowValues[3] = 25.0F;
        // Eight ranges follow, so channelCount is 8.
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
        band.focusDepth = 6.6666665F;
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
        // baseFreq 256 also sets the rows of the second MultiBandProcessor below.
        harmonic.baseFreq = 256;
        harmonic.harmonicFreq = 128;
        harmonic.step = 32;
        harmonic.pulseFreq = 128;
        harmonic.powerStep = 32;
        ProfileBuilder builder = new ProfileBuilder();
        builder.signal = signal;
        builder.signalEnabled = true;
        builder.channel = channel;
        builder.extended = true;
        builder.band = band;
        builder.main = true;
        builder.harmonic = harmonic;
        builder.noiseFlag = true;
        ProbeConfig2 config = builder.build(key);
        // builder.build must run first, because the COMPOUND node is looked up in the built
        // config's nodesByKey.
        ScanItem compound = (ScanItem)config.config.nodesByKey.get(Setting.ImageFeature.COMPOUND.toString());
        // A missing node or no visible item leaves compound untouched. Otherwise the visible item
        // must be a CompoundScanItem or the cast throws.
        if (compound != null && compound.resolveVisible() != null) {
            ((CompoundScanItem)compound.resolveVisible()).setFlagAndNotify(true);
        }

        FrameProcessor frame = new FrameProcessor();
        // The table starts empty and gets one entry per scan mode.
        ModeTable2 modeTable = new ModeTable2();
        // B and BM frames use a fixed 256 with a 0 last argument. The colour and Doppler modes use
        // signal.width (128) and 32.
        modeTable.addMode(Setting.ScanMode.MODE_B.toString(), signal.height, 256, 0);
        modeTable.addMode(Setting.ScanMode.MODE_BM.toString(), signal.height, 256, 0);
        modeTable.addMode(Setting.ScanMode.MODE_BC.toString(), signal.height, signal.width, 32);
        modeTable.addMode(Setting.ScanMode.MODE_BP.toString(), signal.height, signal.width, 32);
        modeTable.addMode(Setting.ScanMode.MODE_BD.toString(), signal.height, signal.width, 32);
        frame.imageSource = modeTable;
        LinkConfig linkConfig = new LinkConfig();
        linkConfig.lanes = 2;
        linkConfig.channels = 2;
        // enabled is assigned after configure, so it ends false whatever configure set.
        linkConfig.configure(false, -1);
        linkConfig.enabled = false;
        frame.spectrumSource = CompounderFactory.create(linkConfig);
        frame.colorSource = SignalTransformer.create(linkConfig);
        frame.pwSource = new BlockDataBuffer();
        frame.dopplerOverlay = new FrameEncoder();
        frame.scanConverter = new AveragingFilter(1);
        MasterCompounder compounder = new MasterCompounder();
        float[] attenuation = new float[4];

        // 7.7E5 over each gain gives 0.0385, 0.077, about 0.1155 and 0.1925.
        for (int i = 0; i < 4; ++i) {
            attenuation[i] = (float)(7.7E5D / (double)signal.gains[i]);
        }

        // There are two processors with the same signal and attenuation. One has signal.width
        // (128) rows and the other has harmonic.baseFreq (256) rows.
        MultiBandProcessor profile = new MultiBandProcessor(signal.width, signal.height, signal.startX, signal.startY, 7.0F, attenuation, 1.0F);
        MultiBandProcessor profile2 = new MultiBandProcessor(harmonic.baseFreq, signal.height, signal.startX, signal.startY, 7.0F, attenuation, 1.0F);
        // profile is the default, and profile2 is registered under MODE_B and MODE_BM. These are
        // the two modes whose table entries use 256, the same as harmonic.baseFreq.
        compounder.registerDefault(profile);
        compounder.register(profile2, Setting.ScanMode.MODE_B.toString());
        compounder.register(profile2, Setting.ScanMode.MODE_BM.toString());
        // The compounder and frame are attached only after all registrations are done.
        frame.processor = compounder;
        config.profile = frame;
        return config;
    }

    static class AttenuationTable implements GainFunction {
        @Override
        public float gainAt(int index, int code) {
            // Only code is read and index is ignored. The first matching branch wins, so 136 gives
            // -7 and 144 gives -12, while 128 and any unlisted code give 0. Codes 152, 160, 168
            // and 176 give -18, 18, -24 and 24.
            if (code == 128) {
                return 0.0F;
            } else if (code == 136) {
                return -7.0F;
            } else if (code == 144) {
                return -12.0F;
            } else if (code == 136) {
                return 7.0F;
            } else if (code == 144) {
                return 12.0F;
            } else if (code == 152) {
                return -18.0F;
            } else if (code == 160) {
                return 18.0F;
            } else if (code == 168) {
                return -24.0F;
            } else {
                return code == 176 ? 24.0F : 0.0F;
            }
        }
    }
}
