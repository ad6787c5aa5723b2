package net.velledex.rpc;

import java.net.SocketAddress;

/** The connection a call came on, as a program sees it. */
public interface RpcConnection {
  long id();

  SocketAddress remoteAddress();

  SocketAddress localAddress();

  /** State a program keeps for this connection; closed with it when it is AutoCloseable. */
  Object attachment();

  void attach(Object state);

  boolean isOpen();

  void close();
}
