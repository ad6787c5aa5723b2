/*
 * Serves a FUSE mount by forwarding each file system call to a remote GenericClient built from
 * url, while paths ending in .DS_Store go to an in-memory client instead. Most calls borrow a
 * client with getClient, check paths through the shared statCache via stat, act, and hand the
 * client back with releaseClient in a finally block. Reads and writes instead keep one client and
 * one stream per path in transferCache across calls, until release closes them and returns the
 * client to the pool. Results follow FUSE's convention: 0 or a byte count on success, a negated
 * errno otherwise, and an exception is printed while the preset code is returned.
 */
package com.branevik.client.smb;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.MemoryClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import net.fusejna.DirectoryFiller;
import net.fusejna.ErrorCodes;
import net.fusejna.StructFuseFileInfo;
import net.fusejna.StructStat;
import net.fusejna.StructStatvfs;
import net.fusejna.StructTimeBuffer;
import net.fusejna.types.TypeMode;
import net.fusejna.util.FuseFilesystemAdapterAssumeImplemented;

public class CrushFuse extends FuseFilesystemAdapterAssumeImplemented {
	String url = null;
	String volname = null;
	String ofsname = null;
	/**
	 * Shared by every client built in getClient: each new client is handed this same object,
	 * refreshed with the credentials HTTPAuthenticator holds at that moment.
	 */
	Properties config = new Properties();
	
	public CrushFuse(boolean debug, String url, String volname, String ofsname){
		super();
		this.volname = volname;
		this.url = url;
		this.ofsname = ofsname;
		log(debug);
	}
	/**
	 * Idle remote clients; getClient takes from the front and releaseClient appends at the end, so
	 * reuse is first in, first out.
	 */
	Vector pool = new Vector();
	/**
	 * Stat results keyed by the FUSE path, not the remote path; only non-null results are stored,
	 * and calls that change a path remove its entry.
	 */
	Properties statCache = new Properties();
	/**
	 * Per-path transfer state under the keys "read:"+path and "write:"+path, each a Properties
	 * holding the client ("c"), the open stream ("in" or "out") and the next expected offset
	 * ("pos") as a string.
	 */
	Properties transferCache = new Properties();
	/**
	 * Holds the pool lock while choosing, so two callers never take the same pooled client. A
	 * .DS_Store path never uses the pool. A new remote client is built only when the pool is
	 * empty, and null is returned if configuring it throws.
	 */
	private GenericClient getClient(String path){
		synchronized(pool){
			if(path.endsWith(".DS_Store")){
				return Common.getClient("memory:///", "ds_store_memory", null);
			}
			if(pool.size()>0){
				return (GenericClient)pool.remove(0);
			}else{
				GenericClient c = Common.getClient(url, "CrushFuse", (Vector)com.branevik.client.Common.System2.get("com.branevik.client.smb.BraneVikDrive.session_log"));
				try{
					config.put("username", HTTPAuthenticator.userName);
					config.put("password", HTTPAuthenticator.userPass);
					config.put("crushAuth", HTTPAuthenticator.crushAuth);
					c.setConfigObj(config);
					return c;
				}catch(Exception e){
					e.printStackTrace();
					return null;
				}
			}
		}
	}
	protected String getName() {
		return volname;
	}
    /**
     * Passed to FUSE as mount options, naming the volume and the file system source.
     */
    protected String[] getOptions() {
        return new String[] {"-ovolname=" + getName(), "-ofsname=" + this.ofsname};
    }
    /**
     * Closes the client before pooling it; if close throws, the client is dropped rather than
     * pooled. Memory clients are never pooled.
     */
    private void releaseClient(GenericClient c){
		try{
			c.close();
			if(!(c instanceof MemoryClient))
				pool.addElement(c);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/** FUSE hands paths below the mount, which is the base URL's folder; .DS_Store paths stay in memory as they are. */
	private String remote(String path){
		return path.endsWith(".DS_Store") ? path : HTTPDriver.remotePath(url, path);
	}
	/**
	 * A cache hit returns the stored object itself, so changes a caller makes to it (as write does
	 * to size) are seen by later getattr calls. A path that does not exist is asked of the remote
	 * again every time.
	 */
	private Properties stat(GenericClient c, String path) throws Exception{
		if(statCache.containsKey(path)){
			return (Properties)statCache.get(path);
		}
		Properties stat = c.stat(remote(path));
		if(stat!=null){
			statCache.put(path, stat);
		}
		return stat;
	}
	/**
	 * Grants every access check without asking the remote.
	 */
	public int access(final String path, final int access) {
		return 0;
	}

	@Override
	public int create(final String path, final TypeMode.ModeWrapper mode, final StructFuseFileInfo.FileInfoWrapper info) {
		msg("create:"+path);
		// Stays ENOENT when the parent folder is missing or an exception is thrown.
		int create_rc = -ErrorCodes.ENOENT();
		GenericClient c = getClient(path);
		try{
			Properties stat = stat(c, path);
			if(stat != null){
				create_rc = -ErrorCodes.EEXIST();
			}else{
				// The memory client starts empty, so the parent chain is built first; otherwise
				// the parent stat below would fail and the create would return ENOENT.
				if(c instanceof MemoryClient)
					c.makedirs(Common.all_but_last(remote(path)));
				stat = stat(c, Common.all_but_last(path));
				if(stat!=null){
					if(c.upload_0_byte(remote(path))){
						// Dropped on either outcome so the next getattr fetches the new file's
						// stat from the remote.
						statCache.remove(path);
						create_rc = 0;
					}else{
						statCache.remove(path);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			releaseClient(c);
		}
		return create_rc;
	}
	@Override
	public int utimens(final String path, final StructTimeBuffer.TimeBufferWrapper wrapper){
		msg("utimens:"+path+":"+wrapper);
		return 0;
	}
	@Override
	public int setxattr(final String path, final String xattr, final ByteBuffer buf, final long size, final int flags, final int position){
		msg("setxattr:"+path+":"+xattr);
		return 0;
	}
	@Override
	public int getattr(final String path, final StructStat.StatWrapper stat) { 
		int getattr_rc = -ErrorCodes.ENOENT();
		GenericClient c = getClient(path);
		try{
			Properties s = stat(c, path);
			if(s!=null){
				// A missing type counts as a file; any type other than FILE, in any letter case,
				// is shown as a directory.
				stat.setMode(s.getProperty("type", "FILE").equalsIgnoreCase("FILE")?TypeMode.NodeType.FILE:TypeMode.NodeType.DIRECTORY);
				stat.size(Long.parseLong(s.getProperty("size", "0")));
				// The remote time is in milliseconds and FUSE wants seconds, so 1500 becomes 1;
				// with no modified value the current time is used.
				stat.mtime(Long.parseLong(s.getProperty("modified", System.currentTimeMillis()+""))/1000L);
				getattr_rc = 0;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			releaseClient(c);
		}
		return getattr_rc;
	}
	@Override
	public int mkdir(final String path, final TypeMode.ModeWrapper mode) {
		msg("mkdir:"+path);
		// Stays ENOENT when the parent is missing; success is reported once makedir returns
		// without throwing.
		int mkdir_rc = -ErrorCodes.ENOENT();
		GenericClient c = getClient(path);
		try{
			Properties stat = stat(c, path);
			if(stat != null){
				mkdir_rc = -ErrorCodes.EEXIST();
			}else{
				stat = stat(c, Common.all_but_last(path));
				if(stat!=null){
					c.makedir(remote(path));
					mkdir_rc = 0;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			releaseClient(c);
		}
		return mkdir_rc;
	}

	@Override
	public int open(final String path, final StructFuseFileInfo.FileInfoWrapper info) {
		msg("open:"+path);
		return 0;
	}
	
	@Override
	public int read(final String path, final ByteBuffer buffer, final long size, final long offset, final StructFuseFileInfo.FileInfoWrapper info) {
		GenericClient c = null;
		// Keyed by path, so every open of the same file shares one client and one download stream,
		// used by one read at a time. The client is returned to the pool only in release.
		Properties cache = null;
		synchronized(transferCache){
			cache = (Properties)transferCache.get("read:"+path);
			if(cache == null){
				cache = new Properties();
				c = getClient(path);
				cache.put("c", c);
				transferCache.put("read:"+path, cache);
			}else{
				c = (GenericClient)cache.get("c");
			}
		}
		int read_rc = -ErrorCodes.ENOENT();
		synchronized(cache){
			try{
				Properties stat = stat(c, path);
				if(stat==null){
					read_rc = -ErrorCodes.ENOENT();
				}else{
					// Here a missing type counts as a directory, unlike getattr, so such an entry
					// gives EISDIR.
					if(stat.getProperty("type", "DIR").equalsIgnoreCase("FILE")){
						InputStream in = (InputStream)cache.get("in");
						// a non-sequential read restarts the download at the requested offset
						if(Long.parseLong(cache.getProperty("pos", "0"))!=offset){
							msg("read:"+path+":"+cache.getProperty("pos", "0")+":"+offset);
							if(in != null){
								in.close();
							}
							// The client itself is closed as well, so the download below starts on
							// a reset connection at the new offset.
							c.close();
							in = null;
						}
						if(in == null){
							in = c.download(remote(path), offset, -1L, true);
							cache.put("in", in);
						}
						// Fills the array until it is full or the stream reports end (-1). For
						// example, a 4096-byte read at offset 8192 from a stream with 1000 bytes
						// left returns 1000 and stores pos 9192, so a following read at 9192
						// continues without reopening.
						byte b[] = new byte[(int)size];
						int bytes_read = 0;
						int pos = 0;
						while(bytes_read>=0 && b.length-pos>0){
							bytes_read = in.read(b, pos, b.length-pos);
							if(bytes_read>0)
								pos += bytes_read;
						}
						cache.put("pos", (offset+pos)+"");
						// Data always goes to the start of the FUSE buffer.
						buffer.rewind();
						buffer.put(b, 0, pos);
						read_rc = pos;
					}else{
						read_rc = -ErrorCodes.EISDIR();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return read_rc;
	}

	@Override
	public int readdir(final String path, final DirectoryFiller filler) {
		msg("readdir:"+path);
		int readdir_rc = -ErrorCodes.ENOENT();
		GenericClient c = getClient(path);
		try{
			Properties stat = stat(c, path);
			if(stat == null){
				readdir_rc = -ErrorCodes.ENOENT();
			}else if(!stat.getProperty("type", "DIR").equalsIgnoreCase("DIR")){
				readdir_rc = -ErrorCodes.ENOTDIR();
			}else{
				Vector list = new Vector();
				c.list(remote(path), list);
				for(int x=0; x<list.size(); x++){
					// Only names are filled; FUSE gets each entry's attributes through later
					// getattr calls.
					filler.add(new String[]{ ((Properties)list.elementAt(x)).getProperty("name")});
				}
				readdir_rc = 0;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			releaseClient(c);
		}
		return readdir_rc;
	}
	@Override
	public int rename(final String path1, final String path2){
		msg("rename:"+path1+":"+path2);
		int rename_rc = -ErrorCodes.ENOENT();
		GenericClient c = getClient(path1);
		try{
			Properties stat = stat(c, path1);
			if(stat==null){
				rename_rc = -ErrorCodes.ENOENT();
			}else{
				Properties newParent = stat(c, Common.all_but_last(path2));
				if(newParent == null){
					rename_rc = -ErrorCodes.ENOENT();
				}else if(!newParent.getProperty("type", "DIR").equals("DIR")){
					rename_rc = -ErrorCodes.ENOTDIR();
				}else{
					stat = stat(c, path2);
					if(stat != null){
						rename_rc = -ErrorCodes.EEXIST();
					}else{
						if(c.rename(remote(path1), remote(path2))){
							statCache.remove(path1);
							statCache.remove(path2);
							// what lay below a renamed folder has moved too
							Object keys[] = statCache.keySet().toArray();
							for(int x=0; x<keys.length; x++){
								// The trailing slash keeps a rename of /a from dropping cached
								// entries for a sibling such as /ab.
								if(keys[x].toString().startsWith(path1 + "/"))
									statCache.remove(keys[x]);
							}
							rename_rc = 0;
						}else{
							// A failed remote rename is reported as EEXIST.
							rename_rc = -ErrorCodes.EEXIST();
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			releaseClient(c);
		}
		return rename_rc;
	}
	@Override
	public int rmdir(final String path) {
		msg("rmdir:"+path);
		int rmdir_rc = -ErrorCodes.ENOENT();
		GenericClient c = getClient(path);
		try{
			Properties stat = stat(c, path);
			if(stat == null){
				rmdir_rc = -ErrorCodes.ENOENT();
			}else if(!stat.getProperty("type", "DIR").equalsIgnoreCase("DIR")){
				rmdir_rc = -ErrorCodes.ENOTDIR();
			}else{
				// The same delete call serves folders and files; a false result is reported as
				// ENOENT.
				if(c.delete(remote(path))){
					statCache.remove(path);
					rmdir_rc = 0;
				}else{
					rmdir_rc = -ErrorCodes.ENOENT();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			releaseClient(c);
		}
		return rmdir_rc;
	}
	@Override
	public int truncate(final String path, final long offset) {
		msg("truncate:"+path+":"+offset);
		int truncate_rc = -ErrorCodes.ENOENT();
		GenericClient c = getClient(path);
		OutputStream out = null;
		try{
			Properties stat = stat(c, path);
			if(stat==null){
				truncate_rc = -ErrorCodes.ENOENT();
			}else{
				if(stat.getProperty("type", "DIR").equalsIgnoreCase("FILE")){
					// Opens an upload at the requested offset and closes it at once, writing no
					// bytes, then drops the cached stat so the new size is fetched next time.
					out = c.upload(remote(path), offset, true, true);
					out.close();
					out = null;
					truncate_rc = 0;
					statCache.remove(path);
				}else{
					truncate_rc = -ErrorCodes.EISDIR();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			releaseClient(c);
		}
		return truncate_rc;
	}
	@Override
	public int unlink(final String path) {
		msg("unlink:"+path);

		int unlink_rc = -ErrorCodes.ENOENT();
		GenericClient c = getClient(path);
		try{
			Properties stat = stat(c, path);
			if(stat == null){
				unlink_rc = -ErrorCodes.ENOENT();
			}else{
				if(c.delete(remote(path))){
					statCache.remove(path);
					unlink_rc = 0;
				}else{
					unlink_rc = -ErrorCodes.ENOENT();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			releaseClient(c);
		}
		return unlink_rc;
	}
	@Override
	public int write(final String path, final ByteBuffer buf, final long bufSize, final long offset, final StructFuseFileInfo.FileInfoWrapper info) {
		GenericClient c = null;
		Properties cache = null;
		synchronized(transferCache){
			cache = (Properties)transferCache.get("write:"+path);
			if(cache == null){
				cache = new Properties();
				c = getClient(path);
				cache.put("c", c);
				transferCache.put("write:"+path, cache);
			}else{
				c = (GenericClient)cache.get("c");
			}
		}
		int write_rc = -ErrorCodes.ENOENT();
		synchronized(cache){
			try{
				Properties stat = stat(c, path);
				if(stat==null){
					write_rc = -ErrorCodes.ENOENT();
				}else{
					if(stat.getProperty("type", "DIR").equalsIgnoreCase("FILE")){
						OutputStream out = (OutputStream)cache.get("out");
						// a non-sequential write restarts the upload at the requested offset
						if(Long.parseLong(cache.getProperty("pos", "0"))!=offset){
							msg("write:"+path+":"+cache.getProperty("pos", "0")+":"+offset+" bufSize="+bufSize);
							c.close();
							out = null;
						}
						// An upload is opened on the first write of a handle or after a jump in
						// offset, starting at that offset.
						if(out == null){
							out = c.upload(remote(path), offset, false, true);
							cache.put("out", out);
						}
						byte b[] = new byte[(int)bufSize];
						// Reads bufSize bytes from the buffer's current position; the return value
						// below counts all of them as written.
						buf.get(b);
						out.write(b);
						// Updates the cached stat so getattr during the write reports the growing
						// size. For example, offset 0 with bufSize 65536 gives size 65536; a write
						// inside the file leaves its size as it is.
						stat.put("size", Math.max(offset+bufSize, Long.parseLong(stat.getProperty("size", "0")))+"");
						// The next write continues the same upload only if it starts at this
						// offset.
						cache.put("pos", (offset+bufSize)+"");
						write_rc = (int)bufSize;
					}else{
						write_rc = -ErrorCodes.EISDIR();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return write_rc;
	}
	@Override
	public int release(final String path, final StructFuseFileInfo.FileInfoWrapper info) {
		msg("release:"+path);
		// Both entries are removed first so a later open of the path starts fresh; streams are
		// closed before their clients go back to the pool.
		Properties cache_read = (Properties)transferCache.remove("read:"+path);
		try {
			if(cache_read != null && cache_read.containsKey("in"))
				((InputStream)cache_read.remove("in")).close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Properties cache_write = (Properties)transferCache.remove("write:"+path);
		try {
			if(cache_write != null && cache_write.containsKey("out"))
				((OutputStream)cache_write.remove("out")).close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(cache_read != null){
			releaseClient((GenericClient)cache_read.remove("c"));
		}
		if(cache_write != null){
			releaseClient((GenericClient)cache_write.remove("c"));
		}
		return 0;
	}

	@Override
	public int flush(final String path, final StructFuseFileInfo.FileInfoWrapper info) {
		msg("flush:"+path);
		// Only a write stream is flushed; the entry stays so later writes keep using it.
		Properties cache_write = (Properties)transferCache.get("write:"+path);
		try {
			if(cache_write != null && cache_write.containsKey("out"))
				((OutputStream)cache_write.get("out")).flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
	@Override
	public int statfs(final String path, final StructStatvfs.StatvfsWrapper wrapper) {
		// Fixed values are reported, whatever the path or remote: tb1 blocks of 1 KiB in total, all
		// free and available (fuse's order: block and fragment size, free, available, total blocks,
		// then free, available and total files).
		final long tb1 = 1000000000L;
		wrapper.set(1024L, 1024L, tb1, tb1, tb1, 0L, 0L, 0L);

		return 0;
	}	
	/**
	 * Prints a timestamped line to standard output.
	 */
	public void msg(String s){
		System.out.println(new Date()+":"+s);
	}
}
