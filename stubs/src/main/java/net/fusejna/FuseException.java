// Stand-in for fuse-jna's net.fusejna.FuseException (fuse-jna is not served): a mount that failed.
package net.fusejna;

public class FuseException extends Exception {
	public FuseException(String message) {
		super(message);
	}
}
