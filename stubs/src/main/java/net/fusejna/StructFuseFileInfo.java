// Stand-in for fuse-jna's net.fusejna.StructFuseFileInfo (fuse-jna is not served): FUSE's per-open
// file info, passed through untouched.
package net.fusejna;

public class StructFuseFileInfo {
	public static class FileInfoWrapper {
	}
}
