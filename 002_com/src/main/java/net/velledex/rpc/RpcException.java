package net.velledex.rpc;

import java.io.IOException;

/**
 * A failure of the RPC layer. Its nested kinds are answered to the caller: Denied as MSG_DENIED,
 * Accept as MSG_ACCEPTED with a status other than SUCCESS.
 */
public class RpcException extends IOException {
  public RpcException(String message) {
    super(message);
  }

  /** MSG_DENIED: reject status 0 (RPC_MISMATCH) or 1 (AUTH_ERROR with an auth status). */
  public static class Denied extends RpcException {
    private final int rejectStat;
    private final int authStat;

    public Denied(int rejectStat, int authStat) {
      super("call denied: reject status " + rejectStat + ", auth status " + authStat);
      this.rejectStat = rejectStat;
      this.authStat = authStat;
    }

    public int rejectStat() { return rejectStat; }
    public int authStat() { return authStat; }
  }

  /**
   * An accepted call that failed: PROG_UNAVAIL (1), PROG_MISMATCH (2, with the version range),
   * PROC_UNAVAIL (3), GARBAGE_ARGS (4), SYSTEM_ERR (5). The reply verifier may be null for AUTH_NONE.
   */
  public static class Accept extends RpcException {
    private final int acceptStat;
    private final int lowVersion;
    private final int highVersion;
    private final OpaqueAuth replyVerifier;

    public Accept(int acceptStat) {
      this(acceptStat, 0, 0, null);
    }

    public Accept(int acceptStat, int lowVersion, int highVersion, OpaqueAuth replyVerifier) {
      super("call failed: accept status " + acceptStat);
      this.acceptStat = acceptStat;
      this.lowVersion = lowVersion;
      this.highVersion = highVersion;
      this.replyVerifier = replyVerifier;
    }

    public int acceptStat() { return acceptStat; }
    public int lowVersion() { return lowVersion; }
    public int highVersion() { return highVersion; }
    public OpaqueAuth replyVerifier() { return replyVerifier; }
  }
}
