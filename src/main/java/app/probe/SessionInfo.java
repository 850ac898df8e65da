/*
 * Pairs a session's packet sink with a public connected flag.
 */
package app.probe;

class SessionInfo {
    PacketSink session;
    public boolean connected;
}
