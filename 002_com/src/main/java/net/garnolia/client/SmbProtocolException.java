/* The peer broke the SMB protocol or its transport framing (bad packet type, oversized PDU). */
package net.garnolia.client;

public class SmbProtocolException extends SmbException {
    public SmbProtocolException(String message) {
        super(message);
    }
}
