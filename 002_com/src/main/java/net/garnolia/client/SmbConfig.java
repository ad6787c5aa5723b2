/*
 * The tunables of the connections an SmbClient opens: the largest read, write and transact
 * (ioctl / query) payloads, handed to the SMB2 negotiation and used to size the SMB-over-QUIC
 * transport's PDU limit. defaults() gives 1 MiB each; copy() gives an independent copy.
 */
package net.garnolia.client;

public final class SmbConfig {
    private final int maxReadSize;
    private final int maxWriteSize;
    private final int transactBufferSize;

    private SmbConfig(int maxReadSize, int maxWriteSize, int transactBufferSize) {
        this.maxReadSize = maxReadSize;
        this.maxWriteSize = maxWriteSize;
        this.transactBufferSize = transactBufferSize;
    }

    public static SmbConfig defaults() {
        return new SmbConfig(1 << 20, 1 << 20, 1 << 20);
    }

    public SmbConfig copy() {
        return new SmbConfig(maxReadSize, maxWriteSize, transactBufferSize);
    }

    public int maxReadSize() {
        return maxReadSize;
    }

    public int maxWriteSize() {
        return maxWriteSize;
    }

    public int transactBufferSize() {
        return transactBufferSize;
    }
}
