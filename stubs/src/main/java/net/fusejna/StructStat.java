// Stand-in for fuse-jna's net.fusejna.StructStat (fuse-jna is not served): the stat getattr fills in.
package net.fusejna;

import net.fusejna.types.TypeMode.NodeType;

public class StructStat {
	public static class StatWrapper {
		public NodeType type;
		public long size, mtime;

		public StatWrapper setMode(NodeType type) {
			this.type = type;
			return this;
		}

		public StatWrapper size(long size) {
			this.size = size;
			return this;
		}

		public StatWrapper mtime(long sec) {
			mtime = sec;
			return this;
		}
	}
}
