/*
 * Carries SMB2 PDUs over a single stream of an accepted QUIC connection, adding the 4-byte frame
 * header on the way out and stripping it on the way in. Senders on any thread enqueue framed
 * copies under sendLock and wake the loop, and pumpOutbound() then writes the queue onto the
 * stream. onReadable and drain run on the loop thread, rebuild frames in a growable accumulator
 * and queue whole bodies for the delivery thread, which passes them to the listener. Byte counters
 * on both queues drive backpressure, and readPaused hands the job of restarting reads between the
 * loop thread and the delivery thread. stop() tears down only once, and onDisconnect fires only
 * once, whichever path gets there first.
 */
package net.garnolia.client.transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.quic.conn.QuicConnection;
import net.quic.conn.QuicServer;
import net.quic.stream.QuicStream;
import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbProtocolException;
import net.garnolia.client.util.SmbLog;

/**
 * An {@link SmbTransport} for a <em>server-accepted</em> QUIC connection (SMB over QUIC).
 *
 * <p>It wraps the accepted {@link QuicConnection}, the {@link QuicServer} loop it runs on, and
 * the stream that carries every PDU, each framed by a 4-byte header (a zero type byte and a
 * 24-bit length).</p>
 *
 * <h3>Threading</h3>
 * {@link #send} only enqueues and wakes the loop; {@link #pumpOutbound()} writes the queue onto
 * the stream. Reads are drained on the loop by {@link #onReadable}, and a dedicated
 * <em>delivery</em> thread hands reassembled PDUs to the listener.
 *
 * <h3>Backpressure</h3>
 * A send waits while too many outbound bytes are queued, and reading pauses while too many
 * reassembled bytes await delivery; it resumes once the consumer drains below half of that.
 */
public final class QuicServerTransport implements SmbTransport {

    private static final SmbLog LOG = SmbLog.of(QuicServerTransport.class);

    /** The ALPN token for SMB over QUIC. */
    public static final String ALPN = "smb";

    /** Lower bound of the send high-water mark: a send waits while more than that many bytes
     *  are queued, and the pump stops while the stream holds that many unsent. */
    private static final long SEND_WATER_MARK = 4L << 20;

    /** Lower bound of the inbound high-water mark: the receive loop reads only while fewer
     *  reassembled PDU bytes sit in the inbound queue, so a stalled consumer backpressures the
     *  stream instead of growing the queue without bound. */
    private static final long INBOUND_WATER_MARK = 4L << 20;

    private static final int DEFAULT_MAX_INBOUND_PDU = 1 << 20;

    /** Largest length the 24-bit transport length prefix can carry. */
    private static final int MAX_PDU_LEN = 0xFFFFFF;

    /** Delivery-queue terminator placed by {@link #stop}. */
    private static final byte[] POISON = new byte[0];

    private final QuicServer loop;
    private final QuicConnection connection;
    private final QuicStream stream;
    private final String host;
    private final int port;
    /**
     * Largest body length accepted from the peer; a larger announced length fails the transport
     * before any of its body is buffered.
     */
    private final int maxInboundPdu;

    /** Outbound 4-byte PDU headers and bodies, written whole and in order onto the stream. */
    private final Object sendLock = new Object();
    private final ArrayDeque<byte[]> outbound = new ArrayDeque<>();
    /**
     * Sum of header and body lengths in outbound, guarded by sendLock; senders block on it and the
     * pump decrements it.
     */
    private long outboundBytes;

    /** Reassembled inbound PDUs awaiting the delivery thread. */
    private final LinkedBlockingQueue<byte[]> inbound = new LinkedBlockingQueue<>();
    /**
     * Sum of body lengths waiting in inbound; the delivery thread subtracts each body as it takes
     * it, before the listener runs.
     */
    private final AtomicLong inboundBytes = new AtomicLong();
    /**
     * Set by drain when it stops reading for backpressure; whichever thread clears it by
     * compareAndSet is the one that restarts reading, so only one restart happens.
     */
    private final AtomicBoolean readPaused = new AtomicBoolean();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Guards notifyDisconnect so onDisconnect fires only once, even when stop runs again.
     */
    private final AtomicBoolean disconnected = new AtomicBoolean();

    private volatile Listener listener;
    private volatile Thread delivery;
    /**
     * First failure cause only; later failures do not replace it, and failIfDead reports it in
     * preference to a plain close.
     */
    private volatile Throwable failure;

    // Loop-thread-only reassembly state (no synchronization needed).
    private byte[] accumulator = new byte[64 << 10];
    /**
     * Number of valid bytes at the front of accumulator, which after each extractPdus is at most
     * one partial frame.
     */
    private int accumulated;
    // Bytes needed before the next step can make progress: 4 while reading a header, 4 + L
    // once a body length is known but the body is still short; sizes the accumulator when full.
    private int pduNeeds = 4;

    /**
     * @param loop           the QUIC event loop the connection lives on
     * @param connection     the accepted connection
     * @param stream         the stream carrying SMB2's PDUs
     * @param remoteAddress  the peer's address - a {@link java.net.InetSocketAddress} or
     *                       anything with a sensible {@code toString}
     * @param config         tunables - the inbound PDU cap derives from the largest read/write/
     *                       transact we accept on this server
     */
    public QuicServerTransport(QuicServer loop, QuicConnection connection, QuicStream stream,
                               Object remoteAddress, SmbConfig config) {
        if (loop == null) {
            throw new IllegalArgumentException("loop == null");
        }
        if (connection == null) {
            throw new IllegalArgumentException("connection == null");
        }
        if (stream == null) {
            throw new IllegalArgumentException("stream == null");
        }
        if (config == null) {
            throw new IllegalArgumentException("config == null");
        }
        this.loop = loop;
        this.connection = connection;
        this.stream = stream;
        if (remoteAddress instanceof InetSocketAddress isa) {
            InetAddress a = isa.getAddress();
            // Uses the numeric address when the socket address is resolved, otherwise the
            // unresolved host string.
            this.host = a == null ? isa.getHostString() : a.getHostAddress();
            this.port = isa.getPort();
        } else {
            this.host = remoteAddress == null ? "unknown" : remoteAddress.toString();
            this.port = 0;
        }
        // Example: read 8 MiB, write 1 MiB, transact 64 KiB gives cap = 8 MiB + 64 KiB = 8454144,
        // maxInboundPdu = max(1 MiB, min(8454144, 16777215)) = 8454144, and both watermarks =
        // max(4 MiB, 16908288) = 16908288.
        long cap = Math.max(config.maxReadSize(), config.maxWriteSize());
        // A PDU is header + one body's worth of data + structure slack.
        cap = Math.max(cap, (long) config.transactBufferSize()) + (64 << 10);
        // The cap is clamped to 0xFFFFFF because the 24-bit prefix cannot announce anything
        // longer, and it is never set below 1 MiB.
        this.maxInboundPdu = (int) Math.max(
                DEFAULT_MAX_INBOUND_PDU, Math.min(cap, MAX_PDU_LEN));
        this.sendWatermark = Math.max(SEND_WATER_MARK, 2 * cap);
        this.inboundWatermark = Math.max(INBOUND_WATER_MARK, 2 * cap);
    }

    private final long sendWatermark;
    private final long inboundWatermark;

    @Override
    public void connect(Listener l) throws IOException {
        if (l == null) {
            throw new IllegalArgumentException("listener == null");
        }
        if (listener != null) {
            throw new IOException("transport from " + host + ":" + port + " is already connected");
        }
        failIfDead();
        // The listener is set before the delivery thread starts, because deliveryLoop exits as
        // soon as it sees a null listener.
        this.listener = l;
        Thread t = new Thread(this::deliveryLoop, "smb3-quic-recv-" + host + ":" + port);
        t.setDaemon(true);
        this.delivery = t;
        t.start();
        // Drain anything that already arrived, on the loop thread.
        loop.execute(() -> onReadable(stream));
        LOG.debug("SMB over QUIC accepted from {0}:{1} (ALPN {2})",
                host, port, String.valueOf(connection.negotiatedAlpn()));
    }

    @Override
    public void send(byte[] pdu) throws IOException {
        send(pdu, 0, pdu.length);
    }

    @Override
    public void send(byte[] pdu, int off, int len) throws IOException {
        if (pdu == null) {
            throw new IllegalArgumentException("pdu == null");
        }
        if (off < 0 || len < 0 || off + len > pdu.length) {
            throw new IndexOutOfBoundsException(
                    "off=" + off + " len=" + len + " cap=" + pdu.length);
        }
        if (len > MAX_PDU_LEN) {
            throw new SmbProtocolException("PDU of " + len
                    + " bytes exceeds the 24-bit transport length prefix; split the response");
        }
        if (closed.get()) {
            throw new IOException("transport from " + host + ":" + port + " is not connected");
        }

        // The length is stored big-endian in the three bytes after the zero type byte: len 70000
        // (0x011170) gives 00 01 11 70.
        byte[] header = new byte[4];
        header[0] = 0; // session message
        header[1] = (byte) (len >>> 16);
        header[2] = (byte) (len >>> 8);
        header[3] = (byte) len;
        // The body is copied, so the caller may reuse pdu as soon as send returns.
        byte[] body = new byte[len];
        System.arraycopy(pdu, off, body, 0, len);

        // Header and body go into the queue under one lock, so frames from concurrent senders
        // never interleave.
        synchronized (sendLock) {
            // Wait while too much is queued, until the pump drains it or the transport dies.
            while (outboundBytes > sendWatermark && !closed.get() && failure == null) {
                try {
                    // The timed wait re-checks closed and failure at least every 250 ms, even
                    // without a notifyAll from the pump or from stop.
                    sendLock.wait(250);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted while sending to " + host + ":" + port);
                }
            }
            // Checked again after waiting, so nothing is queued once stop has cleared the queue.
            failIfDead();
            outbound.addLast(header);
            outbound.addLast(body);
            outboundBytes += header.length + body.length;
        }
        // Wake the loop to write the queued bytes with pumpOutbound().
        loop.execute(this::pumpOutbound);
    }

    private void failIfDead() throws IOException {
        Throwable f = failure;
        if (f != null) {
            // An IOException cause is rethrown as it is, and any other cause is wrapped with the
            // peer's address.
            if (f instanceof IOException io) {
                throw io;
            }
            throw new IOException("the QUIC connection from " + host + ":" + port + " failed", f);
        }
        if (closed.get()) {
            throw new IOException("transport from " + host + ":" + port + " is closed");
        }
    }

    /**
     * Drain queued outbound bytes onto the stream while fewer than the high-water mark are
     * queued on it. Runs on the loop thread.
     */
    public void pumpOutbound() {
        if (closed.get()) {
            return;
        }
        try {
            // Stops once the stream itself holds the watermark's worth of unsent bytes, leaving
            // the rest in outbound, which also means a header and its body can be written on
            // separate pumps.
            while (stream.bytesQueuedToSend() < sendWatermark) {
                byte[] chunk;
                synchronized (sendLock) {
                    chunk = outbound.pollFirst();
                    if (chunk == null) {
                        return;
                    }
                    outboundBytes -= chunk.length;
                    // Wakes senders blocked in send, because outboundBytes has just dropped.
                    sendLock.notifyAll();
                }
                // The write happens outside sendLock, so senders can enqueue while it runs; a
                // failed write fails the whole transport.
                stream.write(chunk);
            }
        } catch (Exception e) {
            fail(e);
        }
    }

    /**
     * Invoked on the loop thread when the peer writes to the stream; drains it.
     *
     * @param s the stream that became available (ignored unless it is this transport's stream)
     */
    public void onReadable(QuicStream s) {
        // Other streams on the connection are ignored, and so is any read after close.
        if (s != stream || closed.get()) {
            return;
        }
        try {
            drain();
        } catch (Exception e) {
            fail(e);
        }
    }

    /**
     * Drain the stream to exhaustion (or until backpressured). Loop-thread only.
     */
    private void drain() throws Exception {
        while (true) {
            int avail;
            if (inboundBytes.get() < inboundWatermark && (avail = stream.available()) > 0) {
                // The buffer grows only when it is completely full, and then to pduNeeds, which is
                // the header size or header plus the announced body.
                if (accumulated == accumulator.length) {
                    ensureCapacity(pduNeeds);
                }
                int room = accumulator.length - accumulated;
                // If growing left no free space, reading cannot go on, so the transport fails.
                if (room <= 0) {
                    throw new SmbProtocolException("no room to reassemble a PDU from " + host + ":" + port);
                }
                int n = stream.read(accumulator, accumulated, Math.min(avail, room));
                // A read of zero or fewer bytes drops through to the pause check below.
                if (n > 0) {
                    accumulated += n;
                    extractPdus();
                    continue;
                }
            }
            // Leaves the loop when reads stopped because the stream is empty; it pauses only when
            // the inbound queue is full and bytes are still waiting.
            if (inboundBytes.get() < inboundWatermark || stream.available() <= 0) {
                break;
            }
            // A stalled consumer: pause and leave re-arming to resumeReading(). If the consumer
            // drained in between, take the pause back and keep reading.
            readPaused.set(true);
            // If the consumer has already dropped below half the watermark and this thread wins
            // back readPaused, the loop continues; otherwise resumeReading will schedule the next
            // drain.
            if (inboundBytes.get() >= inboundWatermark / 2
                    || !readPaused.compareAndSet(true, false)) {
                return;
            }
        }
        // FIN from the peer with nothing left to deliver: the stream is done -> disconnect.
        if (stream.isFinReceived() && accumulated == 0 && stream.available() <= 0) {
            stop(null);
        }
    }

    /**
     * Resume reading once the consumer has drained below the low mark. Called from the
     * delivery thread after each packet; if the loop had paused the stream, schedule a drain.
     */
    private void resumeReading() {
        // Reading restarts only below half the watermark: with a 16 MiB watermark, drain pauses at
        // 16 MiB and this schedules a drain only once fewer than 8 MiB remain queued.
        if (inboundBytes.get() >= inboundWatermark / 2 || !readPaused.compareAndSet(true, false)) {
            return;
        }
        if (closed.get()) {
            return;
        }
        loop.execute(() -> onReadable(stream));
    }

    /**
     * Grow (doubling) so the accumulator can hold at least {@code needed} bytes.
     */
    private void ensureCapacity(int needed) {
        if (needed <= accumulator.length) {
            return;
        }
        int size = accumulator.length;
        // Doubling from the current size: a 64 KiB buffer that must hold 4 + 200000 bytes grows
        // 65536, 131072, 262144. needed is at most 4 + maxInboundPdu, so size cannot overflow.
        while (size < needed) {
            size <<= 1;
        }
        byte[] bigger = new byte[size];
        // Only the accumulated prefix is copied, because nothing beyond it is valid.
        System.arraycopy(accumulator, 0, bigger, 0, accumulated);
        accumulator = bigger;
    }

    /**
     * Parse every complete PDU out of the accumulator and queue it for delivery, then compact
     * the buffer to hold any trailing partial PDU.
     */
    private void extractPdus() throws IOException {
        int offset = 0;
        while (accumulated - offset >= 4) {
            int type = accumulator[offset] & 0xFF;
            if (type != 0) {
                throw new SmbProtocolException(
                        String.format("unexpected transport packet type 0x%02X from %s:%d", type, host, port));
            }
            // The length is read big-endian from the three bytes after the type byte, the reverse
            // of the encoding in send.
            int length = ((accumulator[offset + 1] & 0xFF) << 16)
                    | ((accumulator[offset + 2] & 0xFF) << 8)
                    | (accumulator[offset + 3] & 0xFF);
            // Checked on the header alone, before the body arrives, so an oversized announcement
            // never makes the accumulator grow.
            if (length > maxInboundPdu) {
                throw new SmbProtocolException(String.format(
                        "%s:%d announced a %d-byte PDU, above the %d-byte inbound limit",
                        host, port, length, maxInboundPdu));
            }
            pduNeeds = 4 + length;
            if (accumulated - offset - 4 < length) {
                break; // body still partial - pduNeeds tells the next drain what to wait for
            }
            offset += 4;
            // A zero-length frame has its header consumed but is not queued, so the delivery
            // thread never sees an empty body.
            if (length > 0) {
                byte[] pdu = new byte[length];
                System.arraycopy(accumulator, offset, pdu, 0, length);
                inboundBytes.addAndGet(length);
                inbound.add(pdu);
                offset += length;
            }
            // Back to waiting for a header.
            pduNeeds = 4;
        }
        if (offset > 0) {
            // Moves any trailing partial frame to the front: with 10 bytes holding one 3-byte PDU,
            // offset ends at 7 and the last 3 bytes are moved to index 0.
            System.arraycopy(accumulator, offset, accumulator, 0, accumulated - offset);
            accumulated -= offset;
        }
    }

    private void deliveryLoop() {
        try {
            while (true) {
                byte[] pdu = inbound.take();
                // Compared by identity with the sentinel; it is queued after any pending PDUs, so
                // those are taken first.
                if (pdu == POISON) {
                    return;
                }
                // The count drops before the listener runs, so resumeReading can restart the loop
                // while this packet is still being handled.
                inboundBytes.addAndGet(-pdu.length);
                resumeReading();
                Listener l = listener;
                if (l == null) {
                    return;
                }
                try {
                    l.onPacket(pdu);
                } catch (RuntimeException e) {
                    LOG.warn("listener threw while handling a packet from " + host + ":" + port, e);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean isConnected() {
        // Also reports false when the QUIC connection was closed under this transport, before any
        // close callback has arrived.
        return !closed.get() && failure == null && !connection.isClosed();
    }

    @Override
    public SmbTransportType transportType() {
        return SmbTransportType.QUIC;
    }

    @Override
    public String host() {
        return host;
    }

    @Override
    public int port() {
        return port;
    }

    @Override
    public void close() {
        stop(null);
    }

    private void fail(Throwable cause) {
        if (failure == null) {
            failure = cause;
        }
        LOG.debug("QUIC transport from {0}:{1} failing: {2}", host, port, String.valueOf(cause));
        stop(cause);
    }

    /**
     * Tear down: close the underlying connection on the loop thread and release a delivery
     * thread blocked on the queue.
     *
     * @param cause the disconnect cause, or {@code null} for an orderly close
     */
    private void stop(Throwable cause) {
        // Only the first caller closes the connection and poisons the queue, but every call clears
        // outbound and wakes senders so they fail in failIfDead.
        boolean first = closed.compareAndSet(false, true);
        synchronized (sendLock) {
            outbound.clear();
            outboundBytes = 0;
            sendLock.notifyAll();
        }
        if (first) {
            // The connection is closed on the loop thread, either directly or by scheduling it
            // there.
            if (loop.inEventLoop()) {
                connection.close();
            } else {
                loop.execute(connection::close);
            }
            inbound.add(POISON);
            Thread d = delivery;
            // The join is skipped on the delivery thread, which would wait on itself, and on the
            // loop thread, which must not block; elsewhere it waits at most 2 seconds.
            if (d != null && d != Thread.currentThread() && !loop.inEventLoop()) {
                try {
                    d.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        // Runs on every stop, but the disconnected flag means only the first cause reaches the
        // listener.
        notifyDisconnect(cause);
    }

    /**
     * Fire {@link Listener#onDisconnect} exactly once, whichever path stops the transport first.
     */
    private void notifyDisconnect(Throwable cause) {
        if (!disconnected.compareAndSet(false, true)) {
            return;
        }
        Listener l = listener;
        if (l == null) {
            return;
        }
        try {
            l.onDisconnect(cause);
        } catch (RuntimeException e) {
            LOG.warn("listener threw while handling the disconnect of " + host + ":" + port, e);
        }
    }

    /**
     * Invoked when the QUIC connection closes.
     *
     * @param errorCode   the transport/application error code ({@code 0} = orderly)
     * @param errorPhrase the close reason - may be {@code null}
     */
    public void onConnectionClosed(long errorCode, String errorPhrase) {
        // A nonzero code on a transport that is already closing is treated as orderly, because
        // stop has already run.
        if (errorCode == 0 || closed.get()) {
            stop(null);
        } else {
            fail(new IOException("the QUIC connection from " + host + ":" + port
                    + " closed with error " + errorCode
                    + (errorPhrase == null || errorPhrase.isEmpty() ? "" : ": " + errorPhrase)));
        }
    }

    @Override
    public String toString() {
        return "QuicServerTransport[" + host + ":" + port + (isConnected() ? " connected]" : " closed]");
    }
}
