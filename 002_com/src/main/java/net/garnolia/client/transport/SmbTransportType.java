/* The kind of link an SmbTransport runs on. */
package net.garnolia.client.transport;

public enum SmbTransportType {
    QUIC
}
