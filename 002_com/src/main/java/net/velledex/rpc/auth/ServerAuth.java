package net.velledex.rpc.auth;

import java.io.IOException;
import java.net.SocketAddress;

import net.velledex.rpc.OpaqueAuth;
import net.velledex.xdr.Xdr;

/**
 * The server's auth policy. Each connection gets its own {@link Context}, which gives a verdict on
 * every call: drop it, answer it itself, or let it proceed to the program as a principal. A
 * context may throw {@link net.velledex.rpc.RpcException.Denied} to refuse the call.
 */
public interface ServerAuth {
  Context newContext(SocketAddress peer);

  default void close() {
  }

  interface Context {
    AuthVerdict verify(CallInfo call) throws IOException;

    default void close() {
    }
  }

  /** A call as far as auth needs it; callHeader is the call up to and including the credential. */
  record CallInfo(int prog, int vers, int proc, OpaqueAuth cred, OpaqueAuth verf, byte[] callHeader,
      Xdr args, SocketAddress peer) {
  }

  /** Protects the encoded results before they are sent. */
  interface ResultWrapper {
    ResultWrapper IDENTITY = body -> body;

    byte[] wrap(byte[] body) throws IOException;
  }

  interface AuthVerdict {
    /** No reply at all. */
    record Drop() implements AuthVerdict {
    }

    /** Answered SUCCESS with this body, without the program. */
    record Handled(OpaqueAuth replyVerifier, byte[] replyBody) implements AuthVerdict {
    }

    /** Dispatched to the program with these (possibly unwrapped) arguments. */
    record Proceed(OpaqueAuth replyVerifier, Xdr args, Object principal, ResultWrapper resultWrapper)
        implements AuthVerdict {
    }
  }
}
