/*
 * Bridges a USB scan socket to the session's dataSink. attachSocket installs one anonymous
 * callback that forwards results, data and packets into dataSink. It also reads transducer, live
 * and built-in PA settings back from dataSink for the socket, reapplies settings on pairing and
 * idle, and shuts the session down on disconnect. Most callbacks first check dataSink's concrete
 * type, and do nothing or return a default when it does not match.
 */
package app.probe;

import java.util.HashMap;
import java.util.Map;

public class ProbeCallbackHolder extends ProbeSession2 {
    String statusText = "";
    String detailText = "";

    @Override
    public void attachSocket(UsbDevice socket) {
        // Only a UsbScanDevice is accepted; any other UsbDevice throws ClassCastException before a
        // listener is set.
        this.socket = (UsbScanDevice) socket;
        this.socket.setListener(new ScanCallback() {
            byte pendingCommand = (byte) -1;
            String pendingArgument = "";
            String pendingTarget = "";

            @Override
            public void onResult(Map payload) {
                // A null payload or a missing sink is ignored.
                if (payload != null && dataSink != null) {
                    dataSink.applyParams(payload);
                }
            }

            @Override
            public void applyLevel(int level) {
                Setting seq;
                if (dataSink instanceof UltrasoundDevice
                        && (seq = ((UltrasoundDevice) dataSink).getSetting(Setting.SettingKey.TRANSDUCER.toString())) instanceof ControlledSequence) {
                    // A count of -1 goes through setLevelNotify, and any other count uses the
                    // plain setLevel.
                    if (((ControlledSequence) seq).getCount() == -1) {
                        ((ControlledSequence) seq).setLevelNotify(level);
                    } else {
                        ((ControlledSequence) seq).setLevel(level);
                    }
                }
            }

            @Override
            public void onConnected() {
                if (connectListener != null) {
                    connectListener.start();
                }
            }

            @Override
            public void onPair(byte flags0, byte flags1) {
                // Sinks that are not a SettingsDevice skip everything; for the rest, applySettings
                // runs at the end even when the transducer is not a BeamformerFrontEnd.
                if (!(dataSink instanceof SettingsDevice)) {
                    return;
                }
                Setting seq = ((SettingsDevice) dataSink).getSetting(Setting.SettingKey.TRANSDUCER.toString());
                if (seq instanceof BeamformerFrontEnd) {
                    ((BeamformerFrontEnd) seq).setPortState(0, flags0);
                    ((BeamformerFrontEnd) seq).setPortState(1, flags1);
                    // Switch to the port that is the only one reporting a non-zero state
                    if (flags0 == 0 && flags1 != 0 && ((BeamformerFrontEnd) seq).getActivePort() != 1) {
                        ((BeamformerFrontEnd) seq).selectPort(1);
                    }
                    // Mirror case: flags0 5 and flags1 0 with port 1 active selects port 0. When
                    // both flags are zero or both are non-zero, the active port is left alone.
                    if (flags0 != 0 && flags1 == 0 && ((BeamformerFrontEnd) seq).getActivePort() != 0) {
                        ((BeamformerFrontEnd) seq).selectPort(0);
                    }
                }
                ((SettingsDevice) dataSink).applySettings();
            }

            @Override
            public int getCount() {
                // Without a ControlledSequence transducer the count is 0, not the -1 that
                // applyLevel treats specially.
                if (dataSink instanceof UltrasoundDevice) {
                    Setting seq = ((UltrasoundDevice) dataSink).getSetting(Setting.SettingKey.TRANSDUCER.toString());
                    if (seq instanceof ControlledSequence) {
                        return ((ControlledSequence) seq).getCount();
                    }
                }
                return 0;
            }

            @Override
            public boolean isLive() {
                // Reports the LIVE toggle's readiness, or false when the sink or setting type does
                // not match.
                if (dataSink instanceof UltrasoundDevice) {
                    Setting s = ((UltrasoundDevice) dataSink).getSetting(Setting.SettingKey.LIVE.toString());
                    if (s instanceof ToggleSetting) {
                        return ((ToggleSetting) s).isReady();
                    }
                }
                return false;
            }

            @Override
            public boolean hasBuiltInPa() {
                Setting setting;
                // The built-in PA state is the selection of a ChainProcessor setting, and false
                // otherwise.
                if (dataSink instanceof UltrasoundDevice
                        && (setting = ((UltrasoundDevice) dataSink).getSetting(Setting.SettingKey.BUILD_IN_PA.toString())) instanceof ChainProcessor) {
                    return ((ChainProcessor) setting).isSelected();
                }
                return false;
            }

            @Override
            public byte[] readData() {
                // The sink is read once into a local so the null check and the call see the same
                // reference.
                MessageCodec.Handler sink = ProbeCallbackHolder.this.dataSink;
                return sink != null ? sink.loadData("") : null;
            }

            @Override
            public void onData(byte[] data) {
                MessageCodec.Handler sink = ProbeCallbackHolder.this.dataSink;
                // Sinks that are not a StreamDevice drop the data silently.
                if (sink instanceof StreamDevice) {
                    ((StreamDevice) sink).writeData(data);
                }
            }

            @Override
            public void onPacket(byte[] data) {
                MessageCodec.Handler sink = ProbeCallbackHolder.this.dataSink;
                // Packets go to writeRaw instead of writeData.
                if (sink instanceof StreamDevice) {
                    ((StreamDevice) sink).writeRaw(data);
                }
            }

            @Override
            public void onDisconnected() {
                ProbeCallbackHolder.this.shutdown();
            }

            @Override
            public void onSocketState(byte[] bytes) {
                // Only a pending cmdBuf lets the state through. The bytes are passed under the
                // socket_state key, and clearing cmdBuf afterwards makes later reports ignored
                // until it is set again.
                if (socket.cmdBuf != null) {
                    Map state = new HashMap();
                    state.put("socket_state", bytes);
                    dataSink.applyParams(state);
                    socket.cmdBuf = null;
                }
            }

            @Override
            public void onIdle() {
                // Idle ticks re-apply settings on SettingsDevice sinks only.
                if (dataSink instanceof SettingsDevice) {
                    ((SettingsDevice) dataSink).applySettings();
                }
            }
        });
    }
}
