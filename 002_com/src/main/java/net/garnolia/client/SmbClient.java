/*
 * Opens SMB connections for callers and keeps a list of them under a lock, so that close() can
 * shut down whatever is still open. connect() returns a bare connection. openShare() opens a
 * connection, authenticates a session and connects a tree, then registers a callback so that
 * closing the share closes the session and connection and drops the list entry. Before every new
 * connection, reap() removes and closes entries whose connection or share is no longer connected.
 * hostPart and portPart split a "host[:port]" string, including the bracketed IPv6 form.
 */
package net.garnolia.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.util.SmbLog;
import net.garnolia.client.util.SmbPaths;

/**
 * A convenience client that <b>owns</b> the SMB2/3 connections opened through it
 * and closes them for you: {@link #close()} closes every connection the client
 * handed out.
 *
 * <p>A share opened via {@link #openShare} lives on its own dedicated
 * {@link SmbConnection}, so closing that share frees the whole stack (share,
 * session, connection) immediately. A connection or share that dropped on its own
 * is evicted from the client's bookkeeping the next time a connection is opened,
 * rather than accumulating for the client's lifetime.
 *
 * <pre>{@code
 * try (SmbClient client = new SmbClient()) {
 *   SmbDiskShare share = client.openShare("server", "share", creds);
 *   // use the share
 * }                                 // everything closed here
 * }</pre>
 */
public final class SmbClient implements Closeable {
  private static final SmbLog LOG = SmbLog.of(SmbClient.class);

  /** The standard [MS-SMB2] server TCP port, used when a bare host name is given. */
  public static final int DEFAULT_PORT = 445;

  private final SmbConfig config;

  /**
   * Guarded by lock, as is closed. Holds one entry per connection handed out and not yet released,
   * reaped or closed.
   */
  private final List<Owned> owned = new ArrayList<>();
  private final Object lock = new Object();
  private boolean closed;

  /** A client using {@link SmbConfig#defaults()}. */
  public SmbClient() {
    this(SmbConfig.defaults());
  }

  public SmbClient(SmbConfig config) {
    // A null config falls back to the defaults; otherwise the client keeps config.copy() rather
    // than the caller's object.
    this.config = config == null ? SmbConfig.defaults() : config.copy();
  }

  /** The configuration used for the connections this client opens. */
  public SmbConfig config() {
    return config;
  }

  /**
   * Connects to a server given either as a bare name/address (port
   * {@value #DEFAULT_PORT}) or with an explicit port by attaching ":port"
   * (an IPv6 host with a port must be given in brackets, as in "[::1]:1445").
   * The caller closes the returned connection.
   */
  public SmbConnection connect(String host) throws IOException {
    return connect(hostPart(host), portPart(host, DEFAULT_PORT));
  }

  /** The host of a name that may carry an optional ":port". */
  static String hostPart(String host) {
    if (host == null) return null;
    String h = host.trim();
    // An opening bracket with no closing one yields the trimmed string unchanged, bracket
    // included.
    if (h.startsWith("[")) {                     // an IPv6 host is bracketed: [::1]:445
      int end = h.indexOf(']');
      return end > 0 ? h.substring(1, end) : h;
    }
    int colon = h.indexOf(':');
    // exactly one colon means host:port (a bare IPv6 address has several, and keeps them)
    if (colon > 0 && colon == h.lastIndexOf(':')
        && h.substring(colon + 1).matches("[0-9]{1,5}")) {
      return h.substring(0, colon);
    }
    return h;
  }

  /** The port of a name that may carry an optional ":port", or the default. */
  static int portPart(String host, int dflt) {
    if (host == null) return dflt;
    String h = host.trim();
    String p = null;
    if (h.startsWith("[")) {
      int end = h.indexOf(']');
      // For "[::1]:1445" the bracket closes at index 4 and a colon follows at index 5, so p is
      // "1445". "[::1]" alone leaves p null and yields the default.
      if (end > 0 && h.startsWith(":", end + 1)) p = h.substring(end + 2);
    } else {
      int colon = h.indexOf(':');
      if (colon > 0 && colon == h.lastIndexOf(':')) p = h.substring(colon + 1);
    }
    // Any one to five digits pass the pattern, so "server:99999" and "server:0" reach the range
    // check and throw IllegalArgumentException rather than falling back to the default.
    if (p == null || !p.matches("[0-9]{1,5}")) return dflt;
    int port = Integer.parseInt(p);
    if (port < 1 || port > 65535) throw new IllegalArgumentException(
        "the port of " + host + " is not 1 to 65535");
    return port;
  }

  /** Connects to {@code host}:{@code port}. The caller closes the returned connection. */
  public SmbConnection connect(String host, int port) throws IOException {
    checkOpen();
    // Reaping first keeps the list from growing with dropped connections between explicit closes.
    reap();                                      // drop connections that have since disconnected
    SmbConnection connection = SmbConnection.open(host, port, config);
    // If close() ran while the connection was opening, register closes the new connection and
    // throws.
    register(connection, null);
    return connection;
  }

  /**
   * Connects to {@code host}, authenticates with {@code credentials},
   * and connects the {@code shareName} tree.
   *
   * <p>Each share opened through this client gets its <b>own</b> connection (and the
   * session authenticated on it), so closing the share closes the session and the
   * connection as well.
   *
   * <p>{@code host} may carry an optional ":port" (use brackets for IPv6, as in
   * "[::1]:1445"); the default port is {@value #DEFAULT_PORT}.
   */
  public SmbDiskShare openShare(String host, String shareName, SmbCredentials credentials) throws IOException {
    checkOpen();
    reap();                                      // drop connections that have since disconnected
    SmbConnection connection = SmbConnection.open(hostPart(host), portPart(host, DEFAULT_PORT), config);
    SmbDiskShare share = null;
    SmbSession session = null;
    try {
      session = connection.authenticate(credentials);
      share = session.connectShare(shareName);
    } finally {
      // on failure nothing else will ever close the connection, so close it here
      if (share == null) connection.close();
    }
    register(connection, share);
    // closing the share releases its session and connection too,
    // so a share closed by hand releases the whole stack rather than leaking it
    SmbSession owner = session;
    share.onClosed(() -> release(connection, owner));
    return share;
  }

  /** Closes the session and connection behind a closed share and forgets the connection. */
  private void release(SmbConnection connection, SmbSession session) {
    // The connection is closed and deregistered even when session.close() throws, and that
    // exception still reaches whoever invoked the callback.
    try { session.close(); }
    finally {
      closeQuietly(connection);
      deregister(connection);
    }
  }

  /** Forgets a released connection so the bookkeeping does not grow with each share opened. */
  private void deregister(SmbConnection connection) {
    synchronized (lock) {
      // Walking backwards lets remove(i) run without shifting entries not yet visited. Entries are
      // matched by identity.
      for (int i = owned.size() - 1; i >= 0; i--) {
        if (owned.get(i).connection == connection) owned.remove(i);
      }
    }
  }

  /** Opens a share given by its UNC name; see {@link #openShare(String, String, SmbCredentials)}. */
  public SmbDiskShare openShare(String unc, SmbCredentials credentials) throws IOException {
    String[] parts = SmbPaths.parseUnc(unc);
    return openShare(parts[0], parts[1], credentials);
  }

  /** Closes every connection this client still owns. Idempotent. */
  @Override
  public void close() {
    List<Owned> snapshot;
    synchronized (lock) {
      if (closed) return;
      closed = true;
      // The list is copied and cleared under the lock, and the connections are closed only after
      // the lock is released. Slow closes therefore do not hold the lock, and a later deregister
      // finds nothing to remove.
      snapshot = new ArrayList<>(owned);
      owned.clear();
    }
    for (Owned o : snapshot) closeQuietly(o.connection);
  }

  /** True until {@link #close()} is called. */
  public boolean isOpen() {
    synchronized (lock) { return !closed; }
  }

  /** The number of connections this client currently owns. */
  public int openConnections() {
    synchronized (lock) { return owned.size(); }
  }

  /** Takes ownership of {@code connection}, or closes it if the client is already closed. */
  private void register(SmbConnection connection, SmbDiskShare share) throws IOException {
    // Checking closed and adding the entry under one lock means either close() sees this entry in
    // its snapshot, or register sees closed and cleans up itself.
    synchronized (lock) {
      if (!closed) {
        owned.add(new Owned(connection, share));
        return;
      }
    }
    connection.close();
    throw new SmbException("the client was closed while connecting to " + connection.host());
  }

  /** Evicts (and closes) owned connections whose link or share has since dropped. */
  private void reap() {
    List<SmbConnection> dead = new ArrayList<>();
    synchronized (lock) {
      for (int i = owned.size() - 1; i >= 0; i--) {
        Owned o = owned.get(i);
        // An entry is dropped when its share reports disconnected even if its connection does not,
        // since that connection was opened only for the share.
        boolean shareGone = o.share != null && !o.share.isConnected();
        if (shareGone || !o.connection.isConnected()) {
          owned.remove(i);
          dead.add(o.connection);
        }
      }
    }
    // Dead connections are closed outside the lock, for the same reason as in close().
    for (SmbConnection c : dead) closeQuietly(c);
  }

  private static void closeQuietly(SmbConnection connection) {
    // Only runtime exceptions are caught and logged, so close() and reap() go on to close the
    // remaining connections.
    try { connection.close(); } catch (RuntimeException e) {
      // a failed close must not abort closing the rest, but it must not vanish either
      LOG.warn("closing the connection to " + connection.host() + " failed", e);
    }
  }

  private void checkOpen() throws IOException {
    synchronized (lock) {
      if (closed) throw new SmbException("this SmbClient is closed");
    }
  }

  @Override public String toString() {
    synchronized (lock) {
      return "SmbClient[" + owned.size() + " connection(s)" + (closed ? ", closed" : "") + "]";
    }
  }

  /** An owned connection and, when it carries one, the share that owns the connection. */
  private static final class Owned {
    final SmbConnection connection;
    final SmbDiskShare share; // null for a bare connect()

    Owned(SmbConnection connection, SmbDiskShare share) {
      this.connection = connection;
      this.share = share;
    }
  }
}
