package net.velledex.rpc;

import java.io.IOException;

import net.velledex.xdr.Xdr;

/**
 * An RPC program served by {@link RpcServer}, implemented by the library's caller. The server
 * answers procedure 0 and version checks itself and hands every other call to dispatch.
 */
public interface RpcProgram {
  int program();

  int lowVersion();

  int highVersion();

  /**
   * Decodes the call's arguments and writes its results. Throw {@link RpcException.Accept} for a
   * failed call (such as PROC_UNAVAIL); an XdrException is answered GARBAGE_ARGS, any other failure
   * SYSTEM_ERR.
   */
  void dispatch(RpcRequest request, Xdr results) throws IOException;

  /** Called once when the server closes. */
  void shutdown();
}
