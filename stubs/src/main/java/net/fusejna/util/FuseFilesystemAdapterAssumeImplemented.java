// Stand-in for fuse-jna's net.fusejna.util.FuseFilesystemAdapterAssumeImplemented (fuse-jna is not
// served): the base of a filesystem whose callbacks FUSE calls; each answers 0 until overridden. It
// does not reach the kernel: mount checks its folder and returns, and callers drive the callbacks
// as FUSE would.
package net.fusejna.util;

import java.io.File;
import java.nio.ByteBuffer;

import net.fusejna.DirectoryFiller;
import net.fusejna.FuseException;
import net.fusejna.StructFuseFileInfo.FileInfoWrapper;
import net.fusejna.StructStat.StatWrapper;
import net.fusejna.StructStatvfs.StatvfsWrapper;
import net.fusejna.StructTimeBuffer.TimeBufferWrapper;
import net.fusejna.types.TypeMode.ModeWrapper;

public abstract class FuseFilesystemAdapterAssumeImplemented {
	boolean debug = false;

	/**
	 * Only stores the flag, and nothing in this stub reads it, whereas fuse-jna's log(true)
	 * installs a logger that traces each callback.
	 */
	public FuseFilesystemAdapterAssumeImplemented log(boolean debug) {
		this.debug = debug;
		return this;
	}

	protected abstract String getName();

	protected abstract String[] getOptions();

	public void mount(String mountPoint) throws FuseException {
		if (!new File(mountPoint).isDirectory())
			throw new FuseException("Mount point is not a folder: " + mountPoint);
	}

	public int access(String path, int access) {
		return 0;
	}

	public int create(String path, ModeWrapper mode, FileInfoWrapper info) {
		return 0;
	}

	public int getattr(String path, StatWrapper stat) {
		return 0;
	}

	public int mkdir(String path, ModeWrapper mode) {
		return 0;
	}

	public int open(String path, FileInfoWrapper info) {
		return 0;
	}

	public int read(String path, ByteBuffer buffer, long size, long offset, FileInfoWrapper info) {
		return 0;
	}

	public int readdir(String path, DirectoryFiller filler) {
		return 0;
	}

	public int rename(String path, String newName) {
		return 0;
	}

	public int rmdir(String path) {
		return 0;
	}

	public int truncate(String path, long offset) {
		return 0;
	}

	public int unlink(String path) {
		return 0;
	}

	public int utimens(String path, TimeBufferWrapper wrapper) {
		return 0;
	}

	public int setxattr(String path, String xattr, ByteBuffer buf, long size, int flags, int position) {
		return 0;
	}

	public int write(String path, ByteBuffer buf, long bufSize, long writeOffset, FileInfoWrapper info) {
		return 0;
	}

	public int flush(String path, FileInfoWrapper info) {
		return 0;
	}

	public int release(String path, FileInfoWrapper info) {
		return 0;
	}

	public int statfs(String path, StatvfsWrapper wrapper) {
		return 0;
	}
}
