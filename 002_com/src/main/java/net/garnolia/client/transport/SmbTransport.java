/*
 * A link that carries whole SMB2 PDUs to and from a peer: the transport frames and unframes them,
 * and hands each received PDU, and finally the disconnect, to its Listener.
 */
package net.garnolia.client.transport;

import java.io.IOException;

public interface SmbTransport {
    /** Starts delivering to the listener; a transport is connected once. */
    void connect(Listener listener) throws IOException;

    void send(byte[] pdu) throws IOException;

    void send(byte[] pdu, int off, int len) throws IOException;

    boolean isConnected();

    SmbTransportType transportType();

    String host();

    int port();

    void close();

    interface Listener {
        /** A whole received PDU, without its framing. */
        void onPacket(byte[] pdu);

        /** The link went down: null for an orderly close, else the cause. Called once. */
        void onDisconnect(Throwable cause);
    }
}
