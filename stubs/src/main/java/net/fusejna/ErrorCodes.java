// Stand-in for fuse-jna's net.fusejna.ErrorCodes (fuse-jna is not served): the errno values a
// filesystem callback returns negated (Linux numbers).
package net.fusejna;

public class ErrorCodes {
	public static int ENOENT() {
		return 2;
	}

	public static int EEXIST() {
		return 17;
	}

	public static int ENOTDIR() {
		return 20;
	}

	public static int EISDIR() {
		return 21;
	}
}
