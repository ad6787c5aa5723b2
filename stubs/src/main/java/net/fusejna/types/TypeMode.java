// Stand-in for fuse-jna's net.fusejna.types.TypeMode (fuse-jna is not served): file types and the
// mode create and mkdir get.
package net.fusejna.types;

public class TypeMode {
	public enum NodeType {
		DIRECTORY, FILE
	}

	public static class ModeWrapper {
	}
}
