/*
 * Tracks a peer announced over a WifiSession and turns it into a RouteInfo when asked for a link.
 * Incoming packets must pass a fixed header and checksum. A code byte then decides which offsets
 * update the stored uuid, peer name and channel, and the session state is refreshed afterwards.
 * selectLink restarts listening on port 52012 and builds a route from the stored name, or from the
 * current Wi-Fi SSID when none has arrived.
 */
package app.probe;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Date;
import java.util.List;

public class WifiConnector implements ConnectionCallback, WifiSession.SessionListener {

    private Context context;
    private String peerId = "";
    private String uuid = "";
    private String mac = "";
    private int channel;
    private java.util.Date lastUpdate = new Date();
    private RouteInfo link = RouteInfo.NONE;
    private WifiSession session;
    private boolean ready = false;

    public WifiConnector(Context context) {
        this.context = context;
    }

    /**
     * On first use, getSession already calls listen(52012) while creating the session, so listen
     * runs twice then.
     */
    private void connect() {
        getSession().listen(52012);
        getSession().startSession();
    }

    /**
     * Drops every zero byte, not just trailing padding. Each remaining byte is cast straight to
     * char, so a byte above 0x7F becomes a char in U+FF80..U+FFFF.
     */
    private String bytesToString(byte[] data) {

        StringBuilder ret = new StringBuilder();

        for (int loop = 0; loop < data.length; loop++) {
            if (data[loop] != 0) {
                ret.append((char)data[loop]);
            }
        }

        return ret.toString();
    }

    /**
     * Needs at least 8 bytes, the header 0x55 0xAA 0xFF 0x00, and a sum of 0 mod 256 over all
     * bytes except the last. The header alone sums to 0xFE, so bytes 4 to length-2 must sum to
     * 0x02 mod 256.
     */
    private boolean isValidPacket(byte[] packet) {
        boolean ret = false;
        if (packet != null && packet.length >= 8) {
            if (packet[0] == 0x55 && packet[1] == -86 && packet[2] == -1 && packet[3] == 0) {
                byte check = 0;
                for(int loop = 0; loop < packet.length - 1;loop++) {
                    check += packet[loop] & 0xff;
                }
                if (((byte)(check) & 0xff) == 0) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Strips the quotes Android puts around the SSID; without a context it returns an empty
     * string.
     */
    private synchronized String getSsid() {
        String ssid = "";
        if (this.context != null) {

            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String ssidClean = wifiInfo.getSSID().toString().replace("\"", "");
            ssid = ssidClean;
        }
        return ssid;
    }

    private String parseMac(byte[] input) {
        return "";
    }

    /**
     * Here the local uuid holds the peerId field, or the SSID when that field is empty, and the
     * local peerId is its text before the first space. For example, "Probe 1234" gives "Probe".
     * With no space, or a leading space, the prefix is empty. The route list must contain the
     * prefix, or NONE is returned. Channel 2 selects WIFI_DIRECT.
     */
    private RouteInfo chooseRoute(List routes) {
        String uuid = this.peerId;
        String type = RouteInfo.Transport.UDP.toString();
        String mac = this.mac;
        if (uuid.length() == 0) {
            uuid = getSsid();
            type = RouteInfo.Transport.SSID.toString();
        }
        String peerId = "";
        int cut = uuid.indexOf(" ");
        if (cut > 0) {
            peerId = uuid.substring(0,cut);
        }
        if (!routes.contains(peerId)) {
            return RouteInfo.NONE;
        }
        String netType = RouteInfo.NetType.WIFI_AP.toString();
        if (channel == 2) {
            netType = RouteInfo.NetType.WIFI_DIRECT.toString();
        }
        RouteInfo route = RouteInfo.NONE;
        if (mac != null && mac.length() > 0) {
            route = RouteInfo.createWithMac(uuid,type,netType,peerId,mac);
        } else if (uuid.length() > 0) {
            route = RouteInfo.create(uuid, type, netType, peerId);
        }

        return route;
    }

    private void refresh() {
        connect();
    }

    @Override
    public void clearIds() {
        peerId = "";
        uuid = "";
        mac = "";
    }

    private WifiSession getSession() {
        if (session == null) {
            session = WifiSession.create(this);
            session.listen(52012);
        }
        return session;
    }

    /**
     * Codes 0x80 and 0x81 read uuid from bytes 16..31 and the name from 32..55. Code 0 reads the
     * channel from byte 11, uuid from 48..63 and the name from 64..95. Every valid packet
     * refreshes the session, even one with an unknown code.
     */
    @Override
    public void onPacket(byte[] packet) {
        if (isValidPacket(packet)) {
            int code = packet[7] & 0xff;
            if (code == 0x80 && packet.length >= 56) {
                byte[] uuidByte = new byte[16];
                System.arraycopy(packet,16,uuidByte,0,16);
                uuid = bytesToString(uuidByte);
                byte[] ssidByte = new byte[24];
                System.arraycopy(packet,32,ssidByte,0,24);
                peerId = bytesToString(ssidByte);

                lastUpdate = new Date();
            } else if (code == 0 && packet.length >= 96) {
                channel = (packet[11] & 0xff);
                byte[] uuidByte = new byte[16];
                System.arraycopy(packet,48,uuidByte,0,16);
                uuid = bytesToString(uuidByte);
                byte[] ssidByte = new byte[32];
                System.arraycopy(packet,64,ssidByte,0,32);
                peerId = bytesToString(ssidByte);

                lastUpdate = new Date();
            } else if (code == 0x81 && packet.length >= 56) {
                byte[] uuidByte = new byte[16];
                System.arraycopy(packet,16,uuidByte,0,16);
                uuid = bytesToString(uuidByte);
                byte[] ssidByte = new byte[24];
                System.arraycopy(packet,32,ssidByte,0,24);
                peerId = bytesToString(ssidByte);
                byte[] macByte = new byte[6];
                System.arraycopy(packet,8,macByte,0,6);
                mac = parseMac(macByte);

                lastUpdate = new Date();
            }
            this.session.refreshState();
        }
    }

    @Override
    public void onDisconnect() {
        if (this.session != null) {
            this.session.refreshState();
        }
    }

    @Override
    public RouteInfo selectLink(List connInfo, RouteInfo route, boolean protect, boolean fast) {
        // The session is restarted on every call, whichever branch follows.
        refresh();

        // A NONE route, or fast false, leads to chooseRoute; a given route with fast true returns
        // NONE.
        return ((route == RouteInfo.NONE) || !fast) ? chooseRoute(connInfo) : RouteInfo.NONE;
    }
}
