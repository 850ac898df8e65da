// Stand-in for a USB probe (a device): plays one in Robolectric's UsbManager for the tests; see the class comment.
package standin;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import app.usb.UsbAccess;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a USB probe (a device, not rebuilt) under Robolectric: Robolectric's UsbManager with a
 * device of the given vendor and product ids (interface 0: bulk OUT endpoint 0, bulk IN endpoint 2)
 * whose connection answers the probe's control requests, which Robolectric's own connection does not:
 * 0xC1 resets (streaming off), 0xC2 switches streaming on (wValue 1) or off, 0xC3 reads the status byte
 * (1 while the probe's freeze button holds it). Each 512-byte request (55 AA ...) written to the OUT
 * endpoint queues one frame computed from it, as many blocks of 512 samples as the mode it asks for
 * in byte 0x3C holds: 0 (B, M) the probe's image lines, 128 (256 for a device named as an app.probe
 * model, or the model's own), else (colour, power, PW) 128 (or the model's own) image and 32 data lines. Sample s of a line is
 * ((s + frame) % 64) / 64 of a brightness twice the request's gain byte (4), with an AA 55 filler
 * block after every 16 blocks and filler up to whole 16384-byte reads. A request with no 55 AA (a command header) queues nothing.
 * Tests: {@code @Config(shadows = UsbStandIn.Manager.class)}, then {@code UsbStandIn.attach(context,
 * vendorId, productId)}.
 */
public class UsbStandIn {
    static final Map<String, Connection> CONNECTIONS = new HashMap<>();
    static int count;

    /** UsbManager whose openDevice gives a stand-in probe's connection. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            Connection connection = CONNECTIONS.get(device.getDeviceName());
            return connection != null ? connection : super.openDevice(device);
        }
    }

    /**
     * Plugs a stand-in probe in (with permission) and returns its connection. A test's application is
     * new, so the UsbAccess made for an earlier one is dropped first.
     */
    public static Connection attach(Context context, int vendorId, int productId) {
        return attach(context, vendorId, productId, "probe", 128, 128);
    }

    /** The same, the device naming itself product (an app.probe probe's name, e.g. "SH-2C A-1234"). */
    public static Connection attach(Context context, int vendorId, int productId, String product) {
        return attach(context, vendorId, productId, product, 256, 128);
    }

    /** The same, the model's frames holding lines image lines in B and M, colourLines (and 32 data lines) else. */
    public static Connection attach(Context context, int vendorId, int productId, String product, int lines, int colourLines) {
        try {
            java.lang.reflect.Field instance = UsbAccess.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        UsbEndpoint[] endpoints = {
            new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
            new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
            new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)};
        UsbInterface probe = new UsbInterface(0, 0, "probe", 0xFF, 0, 0);
        probe.setEndpoints(new Parcelable[] {endpoints[0], endpoints[1], endpoints[2]});
        UsbConfiguration configuration = new UsbConfiguration(1, "probe", 0, 0);
        configuration.setInterfaces(new Parcelable[] {probe});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + (++count), vendorId, productId, 0xFF, 0, 0,
                "stand-in", product, "1.0", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "stand-in " + productId;
                    }
                });
        Connection connection = new Connection(device, lines, colourLines);
        CONNECTIONS.put(device.getDeviceName(), connection);
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ((ShadowUsbManager) Shadow.extract(manager)).addOrUpdateUsbDevice(device, true);
        return connection;
    }

    /** Unplugs the probe: it leaves the device list and the detach broadcast goes out. */
    public static void detach(Context context, Connection connection) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ((ShadowUsbManager) Shadow.extract(manager)).removeUsbDevice(connection.device);
        CONNECTIONS.remove(connection.device.getDeviceName());
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, connection.device));
    }

    public static class Connection extends UsbDeviceConnection {
        final UsbDevice device;
        final ArrayDeque<byte[]> reads = new ArrayDeque<>();
        volatile boolean on;
        volatile boolean frozen;
        final int imageLines, colourLines;
        int frames;

        Connection(UsbDevice device, int imageLines, int colourLines) {
            super(device);
            this.device = device;
            this.imageLines = imageLines;
            this.colourLines = colourLines;
        }

        /** Whether the probe streams (switched on by 0xC2 with wValue 1, off by 0xC1 or 0xC2 with 0). */
        public boolean isOn() {
            return on;
        }

        /** Holds the probe's freeze button down (status 1) or lets it go. */
        public void setFrozen(boolean frozen) {
            this.frozen = frozen;
        }

        @Override
        public synchronized int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
            if (request == 0xC1) {
                on = false;
                reads.clear();
                return 0;
            }
            if (request == 0xC2) {
                on = value != 0;
                return 0;
            }
            if (request == 0xC3 && buffer != null && length > 0) {
                buffer[0] = (byte) (frozen ? 1 : 0);
                return 1;
            }
            return -1;
        }

        @Override
        public synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                if (on && !frozen && length >= 512 && buffer[0] == 0x55 && buffer[1] == (byte) 0xAA) {
                    reads.clear();
                    queueFrame(buffer);
                }
                return length;
            }
            byte[] read = reads.poll();
            if (read == null) {
                return -1;
            }
            int n = Math.min(length, read.length);
            System.arraycopy(read, 0, buffer, 0, n);
            return n;
        }

        void queueFrame(byte[] request) {
            int count = request[0x3C] == 0 ? imageLines : colourLines + 32;
            int peak = Math.min(254, (request[4] & 127) * 2);
            int total = count + count / 16;
            total = (total + 31) / 32 * 32;
            byte[] stream = new byte[total * 512];
            int block = 0;
            for (int line = 0; line < count; line++) {
                if (line > 0 && line % 16 == 0) {
                    filler(stream, block++);
                }
                for (int s = 0; s < 512; s++) {
                    stream[block * 512 + s] = (byte) (peak * ((s + frames) % 64) / 64);
                }
                block++;
            }
            while (block < total) {
                filler(stream, block++);
            }
            frames++;
            for (int at = 0; at < stream.length; at += 16384) {
                reads.add(java.util.Arrays.copyOfRange(stream, at, at + 16384));
            }
        }

        static void filler(byte[] stream, int block) {
            for (int k = 0; k < 512; k += 2) {
                stream[block * 512 + k] = (byte) 0xAA;
                stream[block * 512 + k + 1] = 0x55;
            }
        }
    }
}
