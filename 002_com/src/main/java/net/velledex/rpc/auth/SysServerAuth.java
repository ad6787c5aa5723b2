package net.velledex.rpc.auth;

import java.nio.charset.StandardCharsets;

import net.velledex.rpc.OpaqueAuth;
import net.velledex.rpc.RpcException;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * Accepts AUTH_NONE (no principal) and AUTH_SYS (RFC 5531 authsys_parms, giving a {@link Unix}
 * principal); any other flavor, or an AUTH_SYS body that does not decode, is denied AUTH_BADCRED.
 * It holds no state, so every connection shares one context.
 */
public final class SysServerAuth implements ServerAuth {
  /** The AUTH_SYS caller: uid, gid, supplementary gids and the machine name it sent. */
  public record Unix(int uid, int gid, int[] gids, String machine) {
  }

  private SysServerAuth() {}

  public static ServerAuth defaults() {
    return new SysServerAuth();
  }

  @Override public Context newContext(java.net.SocketAddress peer) {
    return this::verify;
  }

  private AuthVerdict verify(CallInfo call) throws RpcException {
    Object principal = null;
    if (call.cred().flavor() == 1) {   // AUTH_SYS
      try {
        Xdr x = new Xdr(call.cred().body());
        x.getInt();   // stamp
        String machine = new String(x.getOpaque(255), StandardCharsets.UTF_8);
        int uid = x.getInt();
        int gid = x.getInt();
        int n = x.getInt();
        if (n < 0 || n > 16) {
          throw new XdrException(n + " gids");
        }
        int[] gids = new int[n];
        for (int i = 0; i < n; i++) {
          gids[i] = x.getInt();
        }
        principal = new Unix(uid, gid, gids, machine);
      } catch (XdrException e) {
        throw new RpcException.Denied(1, 1);   // AUTH_ERROR, AUTH_BADCRED
      }
    } else if (call.cred().flavor() != 0) {   // not AUTH_NONE
      throw new RpcException.Denied(1, 1);
    }
    return new AuthVerdict.Proceed(OpaqueAuth.NONE, call.args(), principal, ResultWrapper.IDENTITY);
  }
}
