/*
 * Serves ONC RPC calls over TCP, either from its own listener (start) or from sockets handed in by
 * a host (startWithoutListener with serveSocket). Programs must be registered before either start
 * method. Both entry paths go through admit, which checks the connection limit and the
 * privileged-port rule, then creates a Conn whose reader thread reads records and submits each one
 * to the shared worker pool. On a worker, handle reads the XID and process decodes the call
 * header, asks the per-connection auth context for a verdict, dispatches to the program, and wraps
 * the results; failures become RPC reply codes. close stops the listener, connections, workers,
 * programs and auth, in that order.
 */
package net.velledex.rpc;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.velledex.rpc.auth.ServerAuth;
import net.velledex.util.NfsLog;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * ONC RPC service over TCP.
 *
 * <p>One reader thread drives each connection: it blocks in read, reassembles
 * the record, and submits the dispatch to a bounded worker pool. A given
 * connection's calls are dispatched in arrival order, though they may complete
 * out of order; the client matches replies to calls by XID.
 *
 * <p>Replies are written under a per connection lock since completions arrive
 * from worker threads. If the worker pool saturates, the caller-runs policy
 * runs the call on the reader thread itself, which throttles a client that is
 * flooding the connection instead of queueing without bound.
 */
public final class RpcServer implements Closeable {

  private final RpcServerConfig config;
  /**
   * Keyed by RPC program number and read by worker threads during dispatch.
   */
  private final Map<Integer, RpcProgram> programs = new ConcurrentHashMap<>();
  /**
   * Holds live connections, both for the admission limit and so that close can reach every
   * connection. Each Conn removes itself when it closes.
   */
  private final Set<Conn> connections = ConcurrentHashMap.newKeySet();
  /**
   * Incremented before use, so connection ids start at 1.
   */
  private final AtomicLong connectionIds = new AtomicLong();
  private final AtomicBoolean running = new AtomicBoolean();

  /**
   * Stays null for a hosted server. boundPort, boundAddress and hasListener rely on that.
   */
  private ServerSocket listener;
  /** whether a host owns the port and hands connections in itself */
  private volatile boolean hosted;
  private Thread acceptThread;
  private ThreadPoolExecutor workers;

  public RpcServer(RpcServerConfig config) {
    this.config = config;
  }

  /** Registers a program. Must be called before {@link #start()}. */
  public void register(RpcProgram program) {
    if (running.get()) {
      throw new IllegalStateException("cannot register after start()");
    }
    // Registering a second program with the same number replaces the first one.
    programs.put(program.program(), program);
  }

  /** Opens the listener and starts accepting. Returns immediately. */
  public void start() throws IOException {
    if (!running.compareAndSet(false, true)) {
      throw new IllegalStateException("already started");
    }
    if (programs.isEmpty()) {
      running.set(false);
      throw new IllegalStateException("no programs registered");
    }

    listener = new ServerSocket();
    listener.setReuseAddress(true);
    // Address reuse has to be enabled before bind to take effect.
    try {
      listener.bind(new InetSocketAddress(config.bindAddress(), config.port()), config.backlog());
    } catch (IOException e) {
      // a failed bind leaves the server stopped, so start can be tried again
      listener.close();
      listener = null;
      running.set(false);
      throw e;
    }

    // The pool is created before the accept thread starts, because a reader thread submits to
    // workers as soon as its connection is admitted.
    startWorkers();
    acceptThread = namedFactory("nfs4-rpc-accept").newThread(this::acceptLoop);
    acceptThread.start();
    NfsLog.info("RPC server listening on %s", listener.getLocalSocketAddress());
  }

  /**
   * Starts the engine without a listener of its own. A host that brings its own listener hands each
   * admitted connection to {@link #serveSocket}; {@link #boundPort} and {@link #boundAddress} address
   * the listener, so they are rejected here rather than left silently unbound.
   */
  public void startWithoutListener() {
    if (!running.compareAndSet(false, true)) {
      throw new IllegalStateException("already started");
    }
    if (programs.isEmpty()) {
      running.set(false);
      throw new IllegalStateException("no programs registered");
    }
    hosted = true;
    startWorkers();
    NfsLog.info("RPC server started; connections are handed in by the host");
  }

  private void startWorkers() {
    // Core size equals maximum size, so the pool is fixed. The 60-second keep-alive would only
    // apply to threads above the core size, and allowCoreThreadTimeOut(false) keeps the core
    // threads alive.
    workers = new ThreadPoolExecutor(config.workerThreads(), config.workerThreads(),
        60, TimeUnit.SECONDS, new ArrayBlockingQueue<>(config.workerQueueDepth()),
        namedFactory("nfs4-rpc-worker"), new ThreadPoolExecutor.CallerRunsPolicy());
    workers.allowCoreThreadTimeOut(false);
  }

  /**
   * Serves a connection that this engine did not accept itself, applying the same admission
   * limits and read deadlines a self-accepted connection gets; a refusal throws the {@link IOException}
   * whose message {@link #admit} produced, and the caller closes the socket. For {@link #startWithoutListener}
   * hosts only.
   */
  public RpcConnection serveSocket(java.net.Socket accepted) throws IOException {
    // Only the running flag is checked. Calls are refused before a start method and after close.
    if (!running.get()) {
      throw new IllegalStateException("not running");
    }
    return admit(accepted);
  }

  private ThreadFactory namedFactory(String name) {
    return r -> {
      // Threads come from the configured factory and get a role name with their thread id as a
      // suffix.
      Thread t = config.threadFactory().newThread(r);
      t.setName(name + "-" + t.threadId());
      return t;
    };
  }

  /** the port actually bound; differs from the configured port when that was 0 */
  public int boundPort() {
    // The field is read once into a local variable, so the null check and the use see the same
    // value.
    ServerSocket s = listener;
    if (s == null) {
      throw new IllegalStateException(noListener());
    }
    return s.getLocalPort();
  }

  public SocketAddress boundAddress() {
    ServerSocket s = listener;
    if (s == null) {
      throw new IllegalStateException(noListener());
    }
    return s.getLocalSocketAddress();
  }

  /**
   * Whether the server is up. For a {@linkplain #startWithoutListener hosted} server there is no
   * listener to be closed, so started-and-not-stopped is the whole answer.
   */
  public boolean isRunning() {
    if (hosted) {
      return running.get();
    }
    return running.get() && listener != null && !listener.isClosed();
  }

  private String noListener() {
    return hosted ? "started without a listener: the host owns the port" : "not started";
  }

  /** Whether this server owns a listener of its own. */
  public boolean hasListener() {
    return listener != null;
  }

  public int connectionCount() {
    return connections.size();
  }

  // ---- accept ---------------------------------------------------------------

  private void acceptLoop() {
    // close makes accept throw by closing the listener. isRunning is then false, so no warning is
    // logged and the loop returns.
    while (isRunning()) {
      Socket socket;
      try {
        socket = listener.accept();
      } catch (IOException e) {
        if (isRunning()) {
          NfsLog.warn("accept failed: %s", e);
        }
        return;
      }
      try {
        admit(socket);
      } catch (IOException | RuntimeException e) {
        // refused for capacity or privilege, or failed to set up: our side of a conversation that never starts
        NfsLog.warn("rejecting %s: %s", socket.getRemoteSocketAddress(), e.getMessage());
        closeQuietly(socket);
      }
    }
  }

  /**
   * Admission control, shared by the listener loop and {@link #serveSocket}: the same limits apply to a
   * connection this server accepted and to one a host handed in.
   *
   * @throws IOException if the connection is refused for capacity or privilege
   */
  private Conn admit(Socket socket) throws IOException {
    // A full server refuses the next socket. For example, with a limit of 100 and 100 live
    // connections, connection 101 is refused until one closes.
    if (connections.size() >= config.maxConnections()) {
      throw new IOException("connection limit of " + config.maxConnections() + " reached");
    }
    // Only source ports below 1024 pass. Port 1023 is admitted and port 1024 is refused.
    if (config.requirePrivilegedPort() && socket.getPort() >= 1024) {
      // the export requires the client to source from a privileged port
      throw new IOException("source port " + socket.getPort()
          + " is not privileged and this export requires it");
    }

    socket.setTcpNoDelay(config.tcpNoDelay());
    // With an idle timeout of zero, the socket keeps whatever timeout it already had.
    // RecordChannel reads this timeout back as its idle timeout on every read.
    if (config.idleTimeoutMs() > 0) {
      socket.setSoTimeout(config.idleTimeoutMs());
    }

    Conn conn = new Conn(connectionIds.incrementAndGet(), socket);
    // The connection is added before its reader starts, so a reader that fails at once still finds
    // itself in the set when it removes itself.
    connections.add(conn);
    conn.start();
    NfsLog.debug("connection %d accepted from %s", conn.id(), conn.remoteAddress());
    return conn;
  }

  @Override
  public void close() {
    // Only the call that changes running from true to false does the shutdown; repeated calls
    // return at once.
    if (!running.compareAndSet(true, false)) {
      return;
    }
    try {
      if (listener != null) {
        // The listener is closed first so that no new connection is admitted while existing ones
        // are being torn down.
        listener.close();
      }
    } catch (IOException e) {
      NfsLog.warn("closing the listener failed: %s", e);
    }
    for (Conn c : connections) {
      c.close();
    }
    connections.clear();
    if (workers != null) {
      // shutdownNow interrupts running workers and discards calls still queued, so those calls are
      // never answered.
      workers.shutdownNow();
    }
    for (RpcProgram p : programs.values()) {
      // Each program is shut down on its own, so one failure is logged without skipping the
      // programs after it.
      try {
        p.shutdown();
      } catch (RuntimeException e) {
        NfsLog.error(e, "program %d failed to shut down", p.program());
      }
    }
    try {
      config.auth().close();
    } catch (RuntimeException e) {
      NfsLog.warn("closing the auth policy failed: %s", e);
    }
    NfsLog.info("RPC server stopped");
  }

  private static void closeQuietly(Socket s) {
    try {
      s.close();
    } catch (IOException ignore) {
    }
  }

  // ---- connection -----------------------------------------------------------

  private final class Conn implements RpcConnection {
    private final long id;
    private final RecordChannel channel;
    /**
     * One auth context per connection, created for the peer's address and closed together with the
     * connection.
     */
    private final ServerAuth.Context authContext;
    private final Thread readerThread;
    /**
     * State a program keeps for the connection through attach. It is closed with the connection if
     * it is AutoCloseable.
     */
    private volatile Object attachment;
    private volatile boolean open = true;

    Conn(long id, Socket socket) throws IOException {
      this.id = id;
      this.channel = new RecordChannel(socket, config.maxMessageBytes());
      channel.deadlines(config.firstMessageMs(), config.recordDeadlineMs());
      // The reader thread is created here but not started. admit calls start only after the
      // connection is in the set.
      this.authContext = config.auth().newContext(socket.getRemoteSocketAddress());
      this.readerThread = namedFactory("nfs4-rpc-conn").newThread(this::readLoop);
    }

    void start() {
      readerThread.start();
    }

    private void readLoop() {
      try {
        // open is checked between messages. close also closes the channel, which makes a blocked
        // read throw.
        while (open) {
          byte[] message = channel.readMessage();
          // If the pool's queue is full, the caller-runs policy runs handle right here. This
          // reader then stops reading until that call finishes.
          workers.execute(() -> handle(message));
        }
      } catch (EOFException e) {
        NfsLog.debug("connection %d closed by peer", id);
      } catch (SocketTimeoutException e) {
        NfsLog.debug("connection %d idle for %d ms, dropping", id, config.idleTimeoutMs());
      } catch (IOException e) {
        // A read that fails because close already ran is expected and is not logged.
        if (open) {
          NfsLog.debug("connection %d read failed: %s", id, e.getMessage());
        }
      } catch (RuntimeException e) {
        NfsLog.error(e, "connection %d reader failed", id);
      } finally {
        close();
      }
    }

    /** Dispatches one message and writes the reply. Runs on a worker thread. */
    private void handle(byte[] message) {
      Xdr x = new Xdr(message);
      int xid;
      try {
        // The XID is read first so that every later failure can be answered with it.
        xid = x.getInt();
      } catch (XdrException e) {
        // not even an XID: nothing to reply to, the stream is not RPC
        NfsLog.warn("connection %d sent a %d byte message with no xid; dropping", id, message.length);
        // A message too short for an XID closes the whole connection, not just this call.
        close();
        return;
      }
      try {
        byte[] reply = process(xid, x);
        if (reply != null) {
          channel.writeMessage(reply);
        }
      } catch (RpcException.Denied d) {
        // Denied reaches this catch either from the auth context or rethrown from dispatch in
        // process. It gets a MSG_DENIED reply, which has no verifier.
        writeQuietly(deniedReply(xid, d.rejectStat(), d.authStat()));
      } catch (RpcException.Accept a) {
        // an accepted-but-failed call may carry a verifier of its own to return to the client
        OpaqueAuth verifier = a.replyVerifier() != null ? a.replyVerifier() : OpaqueAuth.NONE;
        writeQuietly(acceptedReply(xid, verifier, a.acceptStat(),
            a.acceptStat() == 2 ? versions(a.lowVersion(), a.highVersion()) : null));   // 2 = PROG_MISMATCH
      } catch (XdrException e) {
        NfsLog.debug("connection %d sent undecodable arguments: %s", id, e.getMessage());
        // These outer catches have no auth verdict available, so they always answer with the NONE
        // verifier.
        writeQuietly(acceptedReply(xid, OpaqueAuth.NONE, 4, null));   // GARBAGE_ARGS
      } catch (IOException e) {
        NfsLog.debug("connection %d failed on xid %08x: %s", id, xid, e.getMessage());
        writeQuietly(acceptedReply(xid, OpaqueAuth.NONE, 5, null));   // SYSTEM_ERR
      } catch (RuntimeException e) {
        // a defensive catch around an unsolicited boundary: answer SYSTEM_ERR, log with the stack
        NfsLog.error(e, "connection %d: unhandled failure on xid %08x", id, xid);
        writeQuietly(acceptedReply(xid, OpaqueAuth.NONE, 5, null));
      }
    }

    /**
     * @return the encoded reply, or null when the call must be dropped unanswered
     */
    private byte[] process(int xid, Xdr x) throws IOException {
      int mtype = x.getInt();
      // Anything that is not a CALL, such as a stray REPLY, is dropped with no answer.
      if (mtype != 0) {   // CALL
        NfsLog.debug("connection %d sent message type %d, not a CALL", id, mtype);
        return null;
      }
      int rpcvers = x.getInt();
      if (rpcvers != 2) {   // RPC version 2
        // A call of any RPC version other than 2 is refused with RPC_MISMATCH before the rest of
        // the header is read.
        return mismatchReply(xid);
      }

      int prog = x.getInt();
      int vers = x.getInt();
      int proc = x.getInt();
      OpaqueAuth cred = OpaqueAuth.decode(x);
      // the call header up to and including the credential, for verifiers that checksum it
      byte[] callHeader = x.toByteArray(0, x.position());
      OpaqueAuth verf = OpaqueAuth.decode(x);
      // Everything after the verifier is handed to the auth context as arguments, which may then
      // be unwrapped into go.args().
      Xdr args = x.sliceRemaining();

      // The credential is verified for every call, procedure 0 included.
      ServerAuth.AuthVerdict verdict = authContext.verify(new ServerAuth.CallInfo(
          prog, vers, proc, cred, verf, callHeader, args, remoteAddress()));
      if (verdict instanceof ServerAuth.AuthVerdict.Drop) {
        return null;
      }
      // The auth layer answered the call itself. The program is never invoked and no result
      // wrapper is applied.
      if (verdict instanceof ServerAuth.AuthVerdict.Handled handled) {
        return acceptedReply(xid, handled.replyVerifier(), 0, handled.replyBody());   // SUCCESS
      }
      // Any other verdict type fails this cast. handle catches the resulting RuntimeException and
      // answers SYSTEM_ERR.
      ServerAuth.AuthVerdict.Proceed go = (ServerAuth.AuthVerdict.Proceed) verdict;

      RpcProgram program = programs.get(prog);
      if (program == null) {
        return acceptedReply(xid, go.replyVerifier(), 1, null);   // PROG_UNAVAIL
      }
      // With a program supporting versions 4 to 4, a call for version 3 gets PROG_MISMATCH with
      // the body 4, 4.
      if (vers < program.lowVersion() || vers > program.highVersion()) {
        return acceptedReply(xid, go.replyVerifier(), 2,   // PROG_MISMATCH
            versions(program.lowVersion(), program.highVersion()));
      }

      byte[] body;
      if (proc == 0) {
        // Procedure 0 still goes through auth above and through the result wrapper below.
        body = new byte[0];   // procedure 0 is the null procedure: empty results
      } else {
        Xdr results = new Xdr(1024);
        RpcRequest request = new RpcRequest(prog, vers, proc, xid, go.args(), go.principal(), this);
        try {
          program.dispatch(request, results);
        } catch (RpcException.Denied d) {
          throw d;
        } catch (RpcException.Accept a) {
          return acceptedReply(xid, go.replyVerifier(), a.acceptStat(),
              a.acceptStat() == 2 ? versions(a.lowVersion(), a.highVersion()) : null);
        } catch (XdrException e) {
          NfsLog.debug("connection %d sent undecodable arguments: %s", id, e.getMessage());
          return acceptedReply(xid, go.replyVerifier(), 4, null);
        } catch (IOException e) {
          NfsLog.debug("connection %d failed on xid %08x: %s", id, xid, e.getMessage());
          return acceptedReply(xid, go.replyVerifier(), 5, null);
        } catch (RuntimeException e) {
          NfsLog.error(e, "connection %d: unhandled failure on xid %08x", id, xid);
          return acceptedReply(xid, go.replyVerifier(), 5, null);
        }
        // Results are encoded only when dispatch returned normally. A partly filled Xdr is never
        // sent.
        body = results.toByteArray();
      }

      // The results are wrapped only after the dispatch ran to completion.
      try {
        body = go.resultWrapper().wrap(body);
      } catch (IOException | RuntimeException e) {
        // sending the result unprotected would expose it, so the call goes unanswered
        NfsLog.warn("connection %d: the results of xid %08x could not be protected, so no reply is sent: %s",
            id, xid, e.getMessage());
        return null;
      }
      return acceptedReply(xid, go.replyVerifier(), 0, body);
    }

    private void writeQuietly(byte[] reply) {
      try {
        channel.writeMessage(reply);
      } catch (IOException e) {
        // the peer is gone; tear the connection down
        NfsLog.debug("connection %d could not send an error reply: %s", id, e.getMessage());
        // A failed write closes the connection, which also stops its reader.
        close();
      }
    }

    @Override public long id() {
      return id;
    }

    @Override public SocketAddress remoteAddress() {
      return channel.remoteAddress();
    }

    @Override public SocketAddress localAddress() {
      return channel.localAddress();
    }

    @Override public Object attachment() {
      return attachment;
    }

    @Override public void attach(Object state) {
      attachment = state;
    }

    @Override public boolean isOpen() {
      return open && channel.isOpen();
    }

    @Override
    public synchronized void close() {
      // Makes repeated close calls, from the reader and from workers, do nothing after the first;
      // synchronized, so two calls at once cannot both pass the check.
      if (!open) {
        return;
      }
      open = false;
      // Removed before the channel closes, so the connection stops counting against the admission
      // limit at once.
      connections.remove(this);
      // Closing the socket makes a reader blocked in readMessage throw. Because open is already
      // false, the reader does not log that failure.
      channel.close();
      // the per connection auth context is closed once, together with its connection
      try {
        authContext.close();
      } catch (RuntimeException e) {
        NfsLog.debug("connection %d auth context close failed: %s", id, e.getMessage());
      }
      Object a = attachment;
      if (a instanceof AutoCloseable c) {
        try {
          c.close();
        } catch (Exception e) {
          NfsLog.debug("connection %d attachment close failed: %s", id, e.getMessage());
        }
      }
    }

    @Override public String toString() {
      return "Conn[" + id + " " + remoteAddress() + "]";
    }
  }

  // ---- reply encoding -------------------------------------------------------
  //
  // Replies are assembled by value, not by reserving four bytes and seeking back.
  // Every reply is small and built once.

  private static byte[] acceptedReply(int xid, OpaqueAuth verf, int acceptStat, byte[] body) {
    // The layout is: XID, REPLY (1), MSG_ACCEPTED (0), verifier, accept status, then the body
    // bytes appended raw. The 64 extra bytes only size the buffer up front.
    Xdr x = new Xdr(64 + (body == null ? 0 : body.length));
    x.putInt(xid);
    x.putInt(1);   // REPLY
    x.putInt(0);   // MSG_ACCEPTED
    verf.encode(x);
    x.putInt(acceptStat);
    if (body != null) {
      x.putRaw(body, 0, body.length);
    }
    return x.toByteArray();
  }

  private static byte[] deniedReply(int xid, int rejectStat, int authStat) {
    Xdr x = new Xdr(32);
    x.putInt(xid);
    x.putInt(1);   // REPLY
    x.putInt(1);   // MSG_DENIED
    x.putInt(rejectStat);
    // Any other reject status is followed by the auth status, so callers use 0 for version
    // mismatch and the auth status for auth errors.
    if (rejectStat == 0) {   // RPC_MISMATCH: the supported range is version 2 only
      x.putInt(2);
      x.putInt(2);
    } else {
      x.putInt(authStat);
    }
    return x.toByteArray();
  }

  private static byte[] mismatchReply(int xid) {
    return deniedReply(xid, 0, 0);
  }

  /**
   * Encodes the low and high version as two XDR ints (8 bytes), appended raw after a PROG_MISMATCH
   * status.
   */
  private static byte[] versions(int low, int high) {
    Xdr x = new Xdr(8);
    x.putInt(low);
    x.putInt(high);
    return x.toByteArray();
  }
}
