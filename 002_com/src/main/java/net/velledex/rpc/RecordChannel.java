/*
 * Frames RPC messages on a TCP socket using the record-marking format: readMessage reassembles one
 * inbound record from its fragments, and writeMessage splits one outbound message into fragments.
 * Reads go through readFully and readFragment into read. read applies the record deadline, which
 * starts when a message's first byte arrives, and readMessage then restores the socket's idle
 * timeout. Before the first message on a connection, readOneMessage waits for the first byte under
 * the shorter first-message deadline. Writes from many threads are serialised by writeLock, and
 * close sets a volatile flag that later writes check.
 */
package net.velledex.rpc;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Record marking for RPC over TCP.
 *
 * <p>A record is one or more fragments. Each fragment is prefixed by a 4 byte
 * big endian value whose high bit means "last fragment" and whose low 31 bits
 * give the fragment length. A record is the complete framed message.
 *
 * <p>Bodies up to 64 KiB are read straight into a single buffer of exactly
 * their length.
 *
 * <p>A message split across fragments is the exception and is assembled by copy.
 */
public final class RecordChannel implements Closeable {

  /** largest fragment written by this channel */
  private static final int MAX_FRAGMENT = 1024 * 1024;

  /** upper bound on the fragments of one inbound message */
  static final int MAX_FRAGMENTS = 1024;

  /**
   * Used three ways: as the BufferedInputStream size, as the largest body read into one
   * exact-length buffer, and as the starting size of the growing buffer for larger bodies.
   */
  private static final int UNEARNED = 64 * 1024;

  private final Socket socket;
  private final InputStream in;
  private final OutputStream out;
  /**
   * Limit on a whole message, checked against every inbound fragment total and every outbound
   * length.
   */
  private final int maxMessageBytes;
  private final ReentrantLock writeLock = new ReentrantLock();

  /**
   * Volatile because close may run on another thread while writeMessage checks it under writeLock.
   */
  private volatile boolean closed;

  /** read deadlines in ms; 0 disables the deadline */
  private int firstMessageMs;
  /**
   * Zero means no record deadline is started, so read never changes the socket timeout.
   */
  private int recordDeadlineMs;
  /**
   * Set after the first byte of the first message, so the first-message deadline applies once per
   * connection.
   */
  private boolean firstMessageSeen;
  /**
   * nanoTime instant by which the current record must be complete; zero means no deadline is in
   * force.
   */
  private long deadline;
  /**
   * The socket timeout found at the start of each readMessage call, which is restored after each
   * call.
   */
  private int idleTimeoutMs;

  public RecordChannel(Socket socket, int maxMessageBytes) throws IOException {
    this.socket = socket;
    this.in = new BufferedInputStream(socket.getInputStream(), UNEARNED);
    this.out = socket.getOutputStream();
    this.maxMessageBytes = maxMessageBytes;
  }

  /** how long a newly accepted connection may sit before sending anything, and how long one record may take */
  public void deadlines(int firstMessageMs, int recordDeadlineMs) {
    // Negative values are clamped to zero, which disables that deadline.
    this.firstMessageMs = Math.max(0, firstMessageMs);
    this.recordDeadlineMs = Math.max(0, recordDeadlineMs);
  }

  public SocketAddress remoteAddress() {
    return socket.getRemoteSocketAddress();
  }

  public SocketAddress localAddress() {
    return socket.getLocalSocketAddress();
  }

  public Socket socket() {
    return socket;
  }

  /**
   * Reads one complete record and returns the reassembled message.
   *
   * @throws EOFException if the peer closes the connection cleanly between records
   * @throws EOFException if the peer closes the connection mid record
   * @throws RpcException if the record exceeds the configured size limit or a read deadline
   * @throws SocketTimeoutException on read timeout
   */
  public byte[] readMessage() throws IOException {
    // This is read before readOneMessage changes the timeout, so a value the owner set on the
    // socket is what gets restored.
    idleTimeoutMs = socket.getSoTimeout();
    try {
      return readOneMessage();
    } finally {
      // A timeout is only restored when a record deadline was started, because read changes the
      // socket timeout only in that case.
      if (deadline != 0) {
        deadline = 0;
        if (!socket.isClosed()) {
          socket.setSoTimeout(idleTimeoutMs);
        }
      }
    }
  }

  private byte[] readOneMessage() throws IOException {
    byte[] header = new byte[4];
    if (!firstMessageSeen && firstMessageMs > 0) {
      /* the first byte rides the deadline alone, so a peer that never speaks does not get the
         idle timeout's latitude. A configured idle timeout shorter than the deadline owns the
         contract instead. */
      socket.setSoTimeout(idleTimeoutMs > 0 ? Math.min(idleTimeoutMs, firstMessageMs) : firstMessageMs);
      try {
        readFully(header, 0, 1, true);
      } catch (SocketTimeoutException expired) {
        // When the idle timeout is the shorter limit, the idle timeout is what expired. For
        // example, with an idle timeout of 5000 and a first-message deadline of 10000, the expiry
        // is reported as a plain SocketTimeoutException, not as an RpcException.
        if (idleTimeoutMs > 0 && idleTimeoutMs <= firstMessageMs) {
          throw expired;
        }
        throw new RpcException("no message within " + (firstMessageMs / 1000)
            + " s of connecting; dropping the connection");
      } finally {
        if (!socket.isClosed()) {
          socket.setSoTimeout(idleTimeoutMs);
        }
      }
    } else {
      readFully(header, 0, 1, true);   // a clean close before any byte arrives is end of connection
    }
    firstMessageSeen = true;
    if (recordDeadlineMs > 0) {
      // The deadline counts from the first header byte, so time spent waiting between records is
      // never charged to a record.
      deadline = System.nanoTime() + recordDeadlineMs * 1_000_000L;
    }
    readFully(header, 1, 3, false);    // the rest of the header
    int h = beInt(header, 0);
    boolean last = (h & 0x80000000) != 0;
    int len = h & 0x7fffffff;
    // Checked before the body is read, so a huge declared length fails without any allocation.
    checkFragment(len, 0);
    if (last) {
      return readFragment(len);        // the common case: the whole message arrived in one fragment
    }

    // multi fragment: the rare case, assembled across fragments
    ByteArrayOutputStream acc = new ByteArrayOutputStream(Math.max(Math.min(len, UNEARNED), 8192));
    // readFragment returns a buffer of exactly len bytes, so the whole chunk is appended.
    byte[] chunk = readFragment(len);
    acc.write(chunk, 0, len);
    int fragments = 1;
    while (!last) {
      // The first fragment has already been counted, so with a limit of 1024 the 1025th header is
      // refused before it is read.
      if (++fragments > MAX_FRAGMENTS) {
        throw new RpcException("message of more than " + MAX_FRAGMENTS + " fragments; dropping the connection");
      }
      readFully(header, 0, 4, false);
      h = beInt(header, 0);
      last = (h & 0x80000000) != 0;
      len = h & 0x7fffffff;
      // The running total is checked, not the single fragment. With a 1 MiB limit, 900000 bytes
      // already held and a 200000-byte fragment give 1100000, and the message is refused.
      checkFragment(len, acc.size());
      // A zero-length fragment adds nothing but may still carry the last-fragment bit.
      if (len > 0) {
        chunk = readFragment(len);
        acc.write(chunk, 0, len);
      }
    }
    return acc.toByteArray();
  }

  /**
   * Returns a fragment body. Bodies up to 64 KiB fill a single buffer of exactly
   * their length.
   *
   * <p>Larger bodies fill a buffer that grows by doubling, capped at the fragment
   * length, so the buffer returned is exactly the body.
   */
  private byte[] readFragment(int len) throws IOException {
    if (len <= UNEARNED) {
      byte[] body = new byte[len];
      readFully(body, 0, len, false);
      return body;
    }
    // Memory grows only as bytes actually arrive, so a header that declares a large length does
    // not by itself allocate that length.
    byte[] buf = new byte[UNEARNED];
    int at = 0;
    while (at < len) {
      if (at == buf.length) {
        // once an eighth of the target is in hand: grow straight to it instead of doubling
        int next = ((long) at) * 8 >= len ? len : (int) Math.min((long) at * 2, len);
        buf = Arrays.copyOf(buf, next);
      }
      int n = read(buf, at, buf.length - at);
      if (n < 0) {
        throw new EOFException("connection closed with " + (len - at) + " bytes of a " + len + " byte read outstanding");
      }
      at += n;
    }
    return buf;
  }

  /**
   * One timed read. Bounded by the record deadline rather than the idle timeout,
   * so a peer dribbling one byte a second cannot keep a connection slot forever.
   */
  private int read(byte[] dst, int off, int len) throws IOException {
    if (deadline == 0) {
      return in.read(dst, off, len);
    }
    // Bytes already in the BufferedInputStream are returned without checking the clock, so a
    // record that is fully buffered finishes even after its deadline.
    if (in.available() > 0) {          // already buffered: cannot block, meter nothing
      return in.read(dst, off, len);
    }
    long left = (deadline - System.nanoTime()) / 1_000_000L;
    if (left <= 0) {
      throw unfinished();
    }
    int wait = (int) Math.min(left, Integer.MAX_VALUE);
    // The socket timeout is set to the smaller of the idle timeout and the time left. For example,
    // with 25000 ms left and an idle timeout of 10000, the read waits at most 10000 ms.
    socket.setSoTimeout(idleTimeoutMs > 0 ? Math.min(idleTimeoutMs, wait) : wait);
    try {
      return in.read(dst, off, len);
    } catch (SocketTimeoutException expired) {
      if (deadline - System.nanoTime() <= 0) {
        throw unfinished();          // the socket timeout fired because the record ran out: say why
      }
      throw expired;                 // the idle timeout fired first
    }
  }

  private RpcException unfinished() {
    return new RpcException("message not finished within " + (recordDeadlineMs / 1000)
        + " s of its first byte; dropping the connection");
  }

  /**
   * Writes one message as a single record. The message is emitted as as many
   * fragments as needed to stay within the per fragment limit. Safe for concurrent
   * callers; writes are serialised internally.
   */
  public void writeMessage(byte[] msg, int off, int len) throws IOException {
    // Checked before taking the lock, so an oversized reply fails without blocking other writers.
    if (len > maxMessageBytes) {
      throw new RpcException("outbound message of " + len + " bytes exceeds the " + maxMessageBytes + " byte limit");
    }
    byte[] header = new byte[4];
    writeLock.lock();
    try {
      if (closed) {
        throw new IOException("channel closed");
      }
      int at = 0;
      // The len == 0 condition lets an empty message enter the loop once. The loop is left only
      // through the break.
      while (at < len || len == 0) {
        // A 2.5 MiB message goes out as fragments of 1 MiB, 1 MiB and 0.5 MiB. Only the last has
        // the high bit set.
        int n = Math.min(MAX_FRAGMENT, len - at);
        boolean last = at + n >= len;
        putBeInt(header, 0, (last ? Integer.MIN_VALUE : 0) | n);   // high bit marks the last fragment
        out.write(header, 0, 4);
        if (n > 0) {
          out.write(msg, off + at, n);
        }
        at += n;
        if (last) {
          break;   // an empty message still needs one (empty, last) fragment
        }
      }
      // One flush per message, after all its fragments, while the lock is still held, so messages
      // from different callers never interleave.
      out.flush();
    } finally {
      writeLock.unlock();
    }
  }

  public void writeMessage(byte[] msg) throws IOException {
    writeMessage(msg, 0, msg.length);
  }

  @Override
  public void close() {
    // Set before closing the socket, so a writer waiting for the lock sees the channel as closed.
    closed = true;
    try {
      socket.close();
    } catch (IOException ignore) {
    }
  }

  public boolean isOpen() {
    return !closed && !socket.isClosed();
  }

  private void checkFragment(int len, int alreadyRead) throws IOException {
    if (len < 0) {
      throw new RpcException("fragment header declares a negative length");
    }
    // Added as a long, so a length near Integer.MAX_VALUE plus bytes already read cannot wrap to a
    // negative total.
    long total = (long) alreadyRead + len;
    if (total > maxMessageBytes) {
      throw new RpcException("message of at least " + total + " bytes exceeds the "
          + maxMessageBytes + " byte limit; dropping the connection");
    }
  }

  private void readFully(byte[] dst, int off, int len, boolean atMessageStart) throws IOException {
    int at = 0;
    while (at < len) {
      int n = read(dst, off + at, len - at);
      if (n < 0) {
        // EOF at the very start of a message is a clean close; anywhere else it is a torn record
        if (at == 0 && atMessageStart) {
          throw new EOFException("peer closed");
        }
        throw new EOFException("connection closed with " + (len - at) + " bytes of a " + len + " byte read outstanding");
      }
      at += n;
    }
  }

  /**
   * Bytes are masked to 0..255 before shifting so that sign extension does not leak into the
   * higher bytes.
   */
  private static int beInt(byte[] b, int off) {
    return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
  }

  private static void putBeInt(byte[] b, int off, int v) {
    b[off] = (byte) (v >>> 24);
    b[off + 1] = (byte) (v >>> 16);
    b[off + 2] = (byte) (v >>> 8);
    b[off + 3] = (byte) v;
  }
}
