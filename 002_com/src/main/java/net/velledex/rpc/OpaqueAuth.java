package net.velledex.rpc;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** An RPC credential or verifier (RFC 5531 opaque_auth): a flavor and a body of at most 400 bytes. */
public record OpaqueAuth(int flavor, byte[] body) {
  public static final int MAX_BODY = 400;
  /** AUTH_NONE with an empty body. */
  public static final OpaqueAuth NONE = new OpaqueAuth(0, new byte[0]);

  public static OpaqueAuth decode(Xdr x) throws XdrException {
    int flavor = x.getInt();
    return new OpaqueAuth(flavor, x.getOpaque(MAX_BODY));
  }

  public void encode(Xdr x) {
    x.putInt(flavor);
    x.putOpaque(body);
  }
}
