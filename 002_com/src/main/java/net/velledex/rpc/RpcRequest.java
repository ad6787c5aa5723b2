package net.velledex.rpc;

import net.velledex.xdr.Xdr;

/**
 * One call handed to {@link RpcProgram#dispatch}: its header numbers, its arguments, the principal
 * the auth layer found (for AUTH_SYS a {@code SysServerAuth.Unix}, null for AUTH_NONE) and the
 * connection it came on.
 */
public record RpcRequest(int program, int version, int procedure, int xid, Xdr args, Object principal,
    RpcConnection connection) {
}
