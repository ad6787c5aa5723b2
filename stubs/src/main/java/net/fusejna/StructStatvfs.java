// Stand-in for fuse-jna's net.fusejna.StructStatvfs (fuse-jna is not served): the volume sizes statfs
// fills in.
package net.fusejna;

/**
 * Only stores the values in fields, whereas fuse-jna writes them into the native statvfs
 * structure.
 */
public class StructStatvfs {
	public static class StatvfsWrapper {
		public long blockSize, fragmentSize, freeBlocks, availBlocks, totalBlocks, freeFiles, availFiles, totalFiles;

		public StatvfsWrapper set(long blockSize, long fragmentSize, long freeBlocks, long availBlocks, long totalBlocks, long freeFiles, long availFiles, long totalFiles) {
			this.blockSize = blockSize;
			this.fragmentSize = fragmentSize;
			this.freeBlocks = freeBlocks;
			this.availBlocks = availBlocks;
			this.totalBlocks = totalBlocks;
			this.freeFiles = freeFiles;
			this.availFiles = availFiles;
			this.totalFiles = totalFiles;
			return this;
		}
	}
}
