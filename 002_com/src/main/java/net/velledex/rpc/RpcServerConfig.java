/*
 * Holds the settings for an RpcServer. defaults() builds one with every field at its initial
 * value. Each one-argument method copies all fields into a new instance, changes one field and
 * returns the copy, so calls can be chained. Because the fields are private and only these copies
 * are ever changed, an instance already handed out is never altered through these methods. The
 * no-argument methods read the fields back.
 */
package net.velledex.rpc;

import java.net.InetAddress;
import java.util.concurrent.ThreadFactory;

import net.velledex.rpc.auth.ServerAuth;
import net.velledex.rpc.auth.SysServerAuth;

/**
 * Configuration for an {@link RpcServer}. Obtain via {@link #defaults()} and call
 * the setter-style methods (each returns a new copy, leaving this one unchanged).
 */
public final class RpcServerConfig {
  private InetAddress bindAddress;
  private int port = 2049;
  private int backlog = 128;
  /**
   * 8 * 1024 * 1024 is 8,388,608 bytes.
   */
  private int maxMessageBytes = 8 * 1024 * 1024;
  /**
   * Evaluated once for each instance that defaults() creates, and carried over by copies. With 1
   * processor this gives max(4, 2) = 4 threads; with 8 processors it gives max(4, 16) = 16.
   */
  private int workerThreads = Math.max(4, Runtime.getRuntime().availableProcessors() * 2);
  private int workerQueueDepth = 256;
  private int maxConnections = 256;
  private int idleTimeoutMs = 0;
  private int firstMessageMs = 60_000;
  private int recordDeadlineMs = 120_000;
  private boolean tcpNoDelay = true;
  private boolean requirePrivilegedPort = false;
  private ServerAuth auth = SysServerAuth.defaults();
  /**
   * The default factory marks each thread as a daemon, so these threads alone do not keep the JVM
   * running.
   */
  private java.util.concurrent.ThreadFactory threadFactory =
      r -> { Thread t = new Thread(r); t.setDaemon(true); return t; };

  /**
   * Private, so instances come only from defaults() and copy().
   */
  private RpcServerConfig() {}

  public static RpcServerConfig defaults() {
    return new RpcServerConfig();
  }

  /**
   * A shallow copy that assigns every field by hand. A field added to the class must also be added
   * here, or every setter call will reset it to its initial value. auth and threadFactory are
   * shared by reference between the copies.
   */
  private RpcServerConfig copy() {
    RpcServerConfig c = new RpcServerConfig();
    c.bindAddress = bindAddress; c.port = port; c.backlog = backlog;
    c.maxMessageBytes = maxMessageBytes; c.workerThreads = workerThreads;
    c.workerQueueDepth = workerQueueDepth; c.maxConnections = maxConnections;
    c.idleTimeoutMs = idleTimeoutMs; c.firstMessageMs = firstMessageMs;
    c.recordDeadlineMs = recordDeadlineMs; c.tcpNoDelay = tcpNoDelay;
    c.requirePrivilegedPort = requirePrivilegedPort; c.auth = auth;
    c.threadFactory = threadFactory;
    return c;
  }

  public InetAddress bindAddress() { return bindAddress; }
  /**
   * Every setter follows this same pattern. For example, defaults().port(20049).workerThreads(8)
   * creates two new instances and leaves the result of defaults() with port 2049.
   */
  public RpcServerConfig bindAddress(InetAddress a) { RpcServerConfig c = copy(); c.bindAddress = a; return c; }

  public int port() { return port; }
  public RpcServerConfig port(int p) { RpcServerConfig c = copy(); c.port = p; return c; }

  public int backlog() { return backlog; }
  public RpcServerConfig backlog(int n) { RpcServerConfig c = copy(); c.backlog = n; return c; }

  public int maxMessageBytes() { return maxMessageBytes; }
  public RpcServerConfig maxMessageBytes(int bytes) { RpcServerConfig c = copy(); c.maxMessageBytes = bytes; return c; }

  public int workerThreads() { return workerThreads; }
  public RpcServerConfig workerThreads(int n) { RpcServerConfig c = copy(); c.workerThreads = n; return c; }

  public int workerQueueDepth() { return workerQueueDepth; }
  public RpcServerConfig workerQueueDepth(int n) { RpcServerConfig c = copy(); c.workerQueueDepth = n; return c; }

  public int maxConnections() { return maxConnections; }
  public RpcServerConfig maxConnections(int n) { RpcServerConfig c = copy(); c.maxConnections = n; return c; }

  public int idleTimeoutMs() { return idleTimeoutMs; }
  public RpcServerConfig idleTimeoutMs(int ms) { RpcServerConfig c = copy(); c.idleTimeoutMs = ms; return c; }

  public int firstMessageMs() { return firstMessageMs; }
  public RpcServerConfig firstMessageMs(int ms) { RpcServerConfig c = copy(); c.firstMessageMs = ms; return c; }

  public int recordDeadlineMs() { return recordDeadlineMs; }
  public RpcServerConfig recordDeadlineMs(int ms) { RpcServerConfig c = copy(); c.recordDeadlineMs = ms; return c; }

  public boolean tcpNoDelay() { return tcpNoDelay; }
  public RpcServerConfig tcpNoDelay(boolean on) { RpcServerConfig c = copy(); c.tcpNoDelay = on; return c; }

  public boolean requirePrivilegedPort() { return requirePrivilegedPort; }
  public RpcServerConfig requirePrivilegedPort(boolean on) { RpcServerConfig c = copy(); c.requirePrivilegedPort = on; return c; }

  public ServerAuth auth() { return auth; }
  public RpcServerConfig auth(ServerAuth a) { RpcServerConfig c = copy(); c.auth = a; return c; }

  public java.util.concurrent.ThreadFactory threadFactory() { return threadFactory; }
  public RpcServerConfig threadFactory(java.util.concurrent.ThreadFactory tf) { RpcServerConfig c = copy(); c.threadFactory = tf; return c; }
}
