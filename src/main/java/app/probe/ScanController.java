/*
 * Bridges a UsbDevice scanner to the codec interface. attachScanner installs a callback that
 * reports connection changes to the lifecycle listener, forwards results and socket state to the
 * data sink, and answers device queries from the sink's settings. running tracks the connected
 * state, while a USB event or a disconnect goes through notifyStateChanged, which closes the
 * scanner and stops the listener at most once. attachScanner must run before open, setTimeout or
 * close, since they call the scanner directly.
 */
package app.probe;

import java.util.HashMap;
import java.util.Map;

import app.usb.UsbAccess;

public class ScanController extends MessageCodec {

    /**
     * Registered with the UsbAccess singleton in the constructor and removed in close.
     */
    public RefreshHandler callback = new RefreshHandler();

    public boolean running = false;
    public UsbDevice scanner;
    public MessageCodec.Listener listener;
    public MessageCodec.Handler dataSink;

    /**
     * Once set, by close or by the first notifyStateChanged, nothing in this class clears it, so
     * the stop sequence runs at most once per instance.
     */
    private boolean paused = false;

    public ScanController() {
        UsbAccess.getInstance(null).addListener(callback);
    }

    @Override
    public void addListener(MessageCodec.Listener callback) {
        // Replaces any earlier listener; only one is held.
        this.listener = callback;
    }

    @Override
    public void setListener(MessageCodec.Handler sink) {
        this.dataSink = sink;
    }

    @Override
    public boolean isOpen() {
        return running;
    }

    @Override
    public void open() {
        scanner.startThreads();
    }

    /**
     * Connects: the value is ignored; the device is reset and then reports itself ready.
     */
    @Override
    public void setTimeout(int flag) {
        scanner.resetDevice();
    }

    @Override
    public void close() {
        scanner.close();
        UsbAccess.getInstance(null).removeListener(callback);

        // Setting paused after closing keeps a later USB event or disconnect from closing the
        // scanner again or calling listener.stop.
        paused = true;
    }

    public void attachScanner(UsbDevice scanner) {
        this.scanner = scanner;
        scanner.setListener(new ScanCallback() {

            @Override
            public boolean isLive() {
                // Each query in this callback answers from the sink's settings only when the sink
                // is an UltrasoundDevice holding a setting of the expected type; otherwise it
                // falls back to false, 0 or doing nothing.
                if (dataSink instanceof UltrasoundDevice) {
                    Setting setting = ((UltrasoundDevice) dataSink)
                            .getSetting(Setting.SettingKey.LIVE.toString());
                    if (setting instanceof ToggleSetting) {
                        return ((ToggleSetting) setting).isReady();
                    }
                }

                return false;
            }

            @Override
            public boolean hasBuiltInPa() {
                if (dataSink instanceof UltrasoundDevice) {
                    Setting setting = ((UltrasoundDevice) dataSink)
                            .getSetting(Setting.SettingKey.BUILD_IN_PA.toString());
                    if (setting instanceof ChainProcessor) {
                        return ((ChainProcessor) setting).isSelected();
                    }
                }

                return false;
            }

            @Override
            public void onData(byte[] data) {
            }

            @Override
            public void onPacket(byte[] data) {
            }

            @Override
            public byte[] readData() {
                // Returns null when no sink is set.
                return (dataSink != null ? dataSink.loadData("") : null);
            }

            @Override
            public void onDisconnected() {
                // running is cleared before the listener hears of the stop, so isOpen already
                // reads false inside its callback.
                running = false;
                notifyStateChanged();
            }


            @Override
            public void onIdle() {
            }

            @Override
            public void onConnected() {
                running = true;

                if (listener != null) {
                    listener.start();
                }
            }

            @Override
            public void onResult(Map values) {
                if (dataSink != null && values != null) {
                    dataSink.applyParams(values);
                }
            }

            @Override
            public void onPair(byte transducerId, byte signalLevel) {
            }

            @Override
            public void onSocketState(byte[] data) {
                // Socket state is forwarded only while a command buffer is pending, and the buffer
                // is cleared afterwards, so each pending command yields one socket_state delivery;
                // dataSink must already be set by then.
                if (scanner.cmdBuf != null) {
                    Map map = new HashMap();
                    map.put("socket_state", data);
                    dataSink.applyParams(map);
                    scanner.cmdBuf = null;
                }
            }

            @Override
            public int getCount() {
                if (dataSink instanceof UltrasoundDevice) {
                    Setting setting = ((UltrasoundDevice) dataSink)
                            .getSetting(Setting.SettingKey.TRANSDUCER.toString());
                    if (setting instanceof ControlledSequence) {
                        return ((ControlledSequence) setting).getCount();
                    }
                }

                return 0;
            }

            @Override
            public void applyLevel(int level) {
                if (dataSink instanceof UltrasoundDevice) {
                    Setting setting = ((UltrasoundDevice) dataSink)
                            .getSetting(Setting.SettingKey.TRANSDUCER.toString());
                    if (setting instanceof ControlledSequence) {
                        ((ControlledSequence) setting).applyLevel(level);
                    }
                }
            }
        });
    }

    public void notifyStateChanged() {
        // The check and the set happen under the lock, so of two concurrent callers only one goes
        // on to close; the close and stop calls run outside it. listener must be set, since it is
        // called without a null check.
        synchronized (this) {
            if (paused)
                return;
            paused = true;
        }
        scanner.close();

        listener.stop();
    }

    private class RefreshHandler implements UsbAccess.Listener {
        @Override
        public void onUsbEvent() {
            notifyStateChanged();
        }

        @Override
        public void onUsbIdle() {
        }
    }
}
