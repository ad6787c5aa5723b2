// Stand-in for fuse-jna's net.fusejna.StructTimeBuffer (fuse-jna is not served): the times utimens
// gets, passed through untouched.
package net.fusejna;

public class StructTimeBuffer {
	public static class TimeBufferWrapper {
	}
}
