package com.branevik.client.smb;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;
import com.branevik.tunnel2.Tunnel2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Properties;

import org.alfresco.jlan.server.SrvSession;
import org.alfresco.jlan.server.filesys.NetworkFile;

/**
 * An implementation of the NetworkFile class for HTTP access.
 */
public class HTTPFile  extends NetworkFile { 
	/**
	 * Sizes as text, keyed by url. An entry is added on open and on each size change, and removed
	 * on close.
	 */
	public static Properties fileSizeCache = new Properties(); 
	// File details
	protected Properties stat; 
	protected GenericClient c; 
	SrvSession sess = null;
	int bufferSize = 1024*1024*10;
	RandomAccessFile raf = null; 
	String localPath = "";
	// Set by the transfer threads and polled by the callers' threads.
	volatile boolean uploading = false;
	volatile boolean downloading = false;
	volatile boolean downloaded = false;
	volatile long download_pos = 0;
	long upload_start_time=0;
	// The end of the highest range the upload has sent.
	long upload_end = 0;
	// What stopped the upload; the writes it had taken are lost, so flush and close report it.
	volatile Exception upload_error = null;
	
	Properties pendingWrites = new Properties();
	
	public static Properties recentFiles = new Properties();
	// Deletes cached local copies that have not been reopened within ten seconds
	static {
		new Thread(new Runnable(){
			public void run(){
				while (true){
					Thread.currentThread().setName(new StringBuffer("Recent File Cache Cleaner:").append(recentFiles.size()).toString());
					try{
						Enumeration keys  = recentFiles.keys();
						while (keys.hasMoreElements()){
							String key = keys.nextElement().toString();
							Properties entry = (Properties)recentFiles.get(key);
							if (System.currentTimeMillis()-Long.parseLong(entry.getProperty("time"))>10000){
								// The entry is removed before its file is deleted. A null result
								// means a constructor has already claimed it, so the file is kept.
								entry = (Properties)recentFiles.remove(key);
								if (entry!=null){
									new File(entry.getProperty("filename")).delete();
								}
							}
						}
					}catch(Exception e){
						
					}
					try{Thread.sleep(10000);}catch(Exception e){}
				}
			}
		}).start();
	}

	/**
	 * Class constructor.
	 *
	 * @param p       File details.
	 * @param netPath Network path of the file.
	 * @param sess    Server session.
	 */
	public HTTPFile( Properties p, String netPath, SrvSession sess) {
		super( p.getProperty("name")); 
		this.sess = sess;
		this.stat = p;
		try{
			c = HTTPDriver.getClient(sess);
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		this.setFileSize(Long.parseLong(p.getProperty("size")));

		fileSizeCache.put(stat.getProperty("url"), ""+this.getFileSize());
		this.setModifyDate(Long.parseLong(p.getProperty("modified", ""+System.currentTimeMillis())));
		this.setCreationDate(Long.parseLong(p.getProperty("modified", ""+System.currentTimeMillis())));
		// Set the file Id
		this.setFileId( netPath.hashCode());
		try{
			// Reuse the local copy left by a recent close of the same url. It counts as downloaded
			// only when its length equals the reported size; otherwise it is emptied and
			// downloaded again.
			Properties entry = (Properties)recentFiles.remove(stat.getProperty("url"));
		
			if (entry!=null){
				localPath = entry.getProperty("filename");
				raf = new RandomAccessFile(localPath, "rw");
				if (raf.length()==this.getFileSize()){
					Tunnel2.msg("Using cached local file: "+stat);
					downloaded=true;
				}else{
					raf.setLength(0);
				}
				// download_pos is either 0 or the full size here, so reads on a complete copy
				// never wait.
				download_pos = raf.length();
			}
			if (raf==null){
				// The new temp file name is the crushftpdrive.tmp property (or java.io.tmpdir), a
				// separator, then the file name, an underscore, a 5-character boundary and ".tmp".
				localPath = System.getProperty("crushftpdrive.tmp", System.getProperty("java.io.tmpdir")) + File.separator + stat.getProperty("name") + "_" + Common.makeBoundary(5) + ".tmp";
				raf = new RandomAccessFile(localPath, "rw");
				raf.setLength(0);
			}
		}catch(Exception e){
			e.printStackTrace();
			try{if (raf!=null) raf.close();}catch(Exception e2){}
			HTTPDriver.releaseClient(sess, c);
			throw new RuntimeException(e);
		}
		this.setClosed(false);
	}  
	

	/**
	 * Close the file.
	 *
	 * @exception IOException If an error occurs.
	 */
	public void closeFile()
		throws java.io.IOException { 
		Tunnel2.msg("Closing file... "+stat); 
		// The modified time changes only if this handle wrote data.
		if (this.getWriteCount()>0){ 
			stat.put("modified", ""+System.currentTimeMillis());
		}
		
  		// Marking the file closed first lets the download stop and the upload drain the remaining
  		// bytes before the file is released.
  		this.setClosed(true);
  		// The two waits are repeated so that a thread starting while the other is being waited on
  		// is also waited for.
  		for (int x=0;x<4;x++){
			while (uploading){
				try{Thread.sleep(100);}catch(Exception e){}
			}
			while (downloading){
				try{Thread.sleep(100);}catch(Exception e){}
			}
		} 
		raf.close();
		try{
			HTTPDriver.releaseClient(sess, c);
		}catch(Exception e){ throw new IOException(e); }
		c.setConfig(new VRL(stat.getProperty("url")).getPath(), null);
		Properties entry = new Properties();
		entry.put("time", ""+System.currentTimeMillis());
		entry.put("filename", localPath);
		// Only a complete download whose writes reached the remote is kept for reuse. The cleaner
		// deletes it after ten seconds unless a new HTTPFile for the same url claims it first.
		if (downloaded && upload_error==null){
			recentFiles.put(stat.getProperty("url"), entry);
			new File(localPath).deleteOnExit();
		}else{
			new File(localPath).delete();
		}
		fileSizeCache.remove(stat.getProperty("url"));
		Tunnel2.msg("Closed file:"+stat); 
		if (upload_error!=null){
			throw new IOException("Upload failed: "+stat.getProperty("name"), upload_error);
		}
		return;
	}

	/**
	 * Wait until all pending writes have been picked up by the upload.
	 *
	 * @exception IOException If an error occurs.
	 */
	public void flushFile()
		throws java.io.IOException { 
		// Returns only once the upload thread has taken every pending write, or fails once the
		// upload has failed; there is no time limit.
		while (pendingWrites.size()>0 && upload_error==null){
			Tunnel2.msg("Flush file:"+stat); 
			try { 
				Thread.sleep(500);
		        }
		        catch ( InterruptedException ex) {
		            ex.printStackTrace();
		        }
		}
		if (upload_error!=null){
			throw new IOException("Upload failed: "+stat.getProperty("name"), upload_error);
		}
		return;
	}

	/**
	 * Check if an EOF has occurred while reading from the file.
	 *
	 * @return boolean true if there is no more data to be returned from the file, or false if there is more data to be returned.
	 */
	public boolean isEndOfFile()
		throws java.io.IOException { 

		return false;
	}

	/**
	 * Open the file.
	 *
	 * @param createFlag boolean
	 * @exception IOException If an error occurs.
	 */
	public void openFile(boolean createFlag)
		throws java.io.IOException {
		
		this.setClosed(false);
	}

  

	/**
	 * Seek to the specified file position.
	 *
	 * @param pos  Position to seek to.
	 * @param type Seek type.
	 * @return New file position.
	 * @exception IOException If an error occurs.
	 */
	public long seekFile( long pos, int type)
		throws java.io.IOException { 
		// The position is not moved; reads and writes position the local file themselves from
		// fileOff.
		return pos;
	}

	/**
	 * Truncate the file to the specified size.
	 *
	 * @param siz long New file size.
	 * @exception IOException If an error occurs.
	 */
	public void truncateFile( long siz)
		throws java.io.IOException { 
		raf.setLength( siz);
		this.setFileSize(siz);
		fileSizeCache.put(stat.getProperty("url"), ""+this.getFileSize());
		return;
	}

  
	public int readFile(byte[] buf,int len,int pos,long fileOff)
	throws java.io.IOException{
		startDownload();
		// Reads block until the background download has written past the requested range, e.g.
		// fileOff 4096 and len 4096 wait until download_pos reaches 8192. A download that stopped
		// short of the range fails the read; the next read starts it again.
		while (downloading && fileOff + len > download_pos){
			try{Thread.sleep(10);}catch(Exception e){}
		}
		if (!downloaded && fileOff + len > download_pos){
			throw new IOException("Download failed: "+stat.getProperty("name"));
		}
		synchronized (raf) {
			raf.seek(fileOff);
			return raf.read(buf, pos, len);
		}
	}

	public void writeFile(byte[] buf, int len, int pos, long fileOff) throws java.io.IOException { 
		startUpload();
		int intervals = 0;
		
		// Back-pressure: with more than 20 writes pending, wait at most 20 x 10 ms, then write
		// anyway.
		while (pendingWrites.size()>20 && intervals++ < 20){ 
			try{Thread.sleep(10);}catch(InterruptedException e){}
		}
		synchronized (raf) {
			raf.seek(fileOff);
			raf.write(buf, pos, len);
			this.setFileSize(raf.length());
			fileSizeCache.put(stat.getProperty("url"), ""+this.getFileSize());
			// Each write is keyed by its offset as text, with its length as the value. The upload
			// thread removes entries as it sends them.
			pendingWrites.put(""+fileOff, ""+len);
		}
		this.incrementWriteCount();
		
		stat.put("size", ""+this.getFileSize());
		c.setConfig(new VRL(stat.getProperty("url")).getPath(), ""+this.getFileSize());
		return;
	}
	private void startDownload(){
		if (downloading){
			return;
		}
		if (downloaded){ 
			return;
		}
		
		downloading = true;
		download_pos=0;
		Tunnel2.msg("Opening download: "+stat); 
		Thread t = new Thread(new Runnable(){
			public void run(){
				BufferedInputStream in=null;
				try{
					
					int loops = 0;
					while (uploading && loops ++ < 300){
						Thread.sleep(1000);
						System.out.println("Waiting for upload to end...:"+loops);
					}
					if (loops > 300){
						throw new IOException("Timeout waiting for upload to finish...:"+loops);
					}
					synchronized (raf) {
						// Presizing to the remote size keeps raf.length() at the full size while
						// data is still arriving.
						raf.setLength(Long.parseLong(stat.getProperty("size")));
					}
					in = new BufferedInputStream(c.download(new VRL(stat.getProperty("url")).getPath(), 0, -1, true), bufferSize);
					int bytesRead = 0;
					byte b[] = new byte[1024*32];
					long pos = 0;
					while( bytesRead >= 0 && !isClosed()){
						bytesRead = in.read(b);
						
						if (bytesRead>0){
							synchronized (raf) {
								raf.seek(pos);
								raf.write(b, 0, bytesRead);
								pos+=bytesRead;
								download_pos = pos;
							}
						}
					}
					// A download cut short by close is not marked complete, so closeFile deletes
					// its copy.
					if (!isClosed()){
						downloaded = true;
					}
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					try{in.close();}catch(Exception e){}
					in=null;
				}
				downloading = false;
			}
		});
		t.start();
	}
	
	private void startUpload(){
		if (uploading){
			
			return;
		}
		uploading = true;
		
		Tunnel2.msg("Opening upload: "+stat); 
		Thread t = new Thread(new Runnable(){
			public void run(){
				BufferedOutputStream out=null;
				try{
					// The upload does not start while the download is still filling the local
					// copy.
					while (downloading){
						Thread.sleep(1000);
					}
					out = new BufferedOutputStream(c.upload(new VRL(stat.getProperty("url")).getPath(), 0, false, true));
					int bytesRead = 0;
					long upload_pos = 0;
					byte b[] = new byte[1024*32];
					int closed_loops = 0;
					// closed_loops counts consecutive idle passes and resets whenever data is
					// sent. The loop ends at end of file after close, or after 350 idle passes in
					// a row.
					while( bytesRead >= 0 && closed_loops < 350){ 
						synchronized (raf) {
							// Only the write that starts exactly at upload_pos is sent, so the
							// upload stream stays strictly sequential. With writes at 0 (len 100)
							// and 100 (len 50), the second follows the first on the same stream.
							// When no write starts there (one over a region already sent, or one
							// past a gap), the upload starts again at the lowest pending offset;
							// after close, with none pending, at upload_end, so the rest sent below
							// is what lies past every write (the local copy may hold no remote
							// data before it).
							long first = -1;
							Enumeration keys = pendingWrites.keys();
							while (keys.hasMoreElements()){
								long k = Long.parseLong(keys.nextElement().toString());
								if (first < 0 || k < first) first = k;
							}
							if (pendingWrites.containsKey(""+ upload_pos)){
								raf.seek(upload_pos);
								int len = Integer.parseInt(pendingWrites.remove(""+ upload_pos).toString());
								if (len > b.length){
									b = new byte[len];
								}
								bytesRead = raf.read(b, 0, len);
							}else if (first >= 0 || (isClosed() && upload_pos < upload_end)){
								out.close();
								upload_pos = first >= 0 ? first : upload_end;
								out = new BufferedOutputStream(c.upload(new VRL(stat.getProperty("url")).getPath(), upload_pos, false, true));
								bytesRead = 0;
							}else if (isClosed()){
								if (raf.length() >= upload_pos){
									raf.seek(upload_pos);
									bytesRead = raf.read(b);
								}else{
									bytesRead = -1;
								}
							}else{
								bytesRead = 0; 
								Thread.sleep(10);
							}
						}
						if (bytesRead>0){
							out.write(b, 0, bytesRead);
							upload_pos += bytesRead;
							upload_end = Math.max(upload_end, upload_pos);
							closed_loops =0;
						}
						
						if (bytesRead<=0){
							if (!isClosed()){
								bytesRead=0;
								Thread.sleep(10);
								if (++closed_loops > 200){
									System.out.println("Waiting for close...:"+closed_loops+":"+stat);	
								}
							}else{ 
								if (isClosed() && upload_pos < raf.length()){ 
									bytesRead=0;
								}  
							}
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					upload_error = e;
				}finally{
					// Closing sends what is still buffered, so its failure loses data too.
					try{out.close();}catch(Exception e){ if (out!=null && upload_error==null) upload_error = e; }
					out=null;
				}
				uploading = false;
			}
		});
		t.start();
	}

}
