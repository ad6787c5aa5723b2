package com.branevik.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Uploads one part on a worker thread, then takes its bytes back off the pending-RAM total that
 * S3UploadOutputStream.write added.
 */
class BufferFlusher implements Runnable {

	final S3UploadOutputStream wrapper;

	private final int partNumber;
	private final ByteArrayOutputStream buf;
	private final Vector resumePartsDone;
	private final Vector resumeParts;
	private final String uploadId;
	private final String path;

	BufferFlusher(
			S3UploadOutputStream wrapper,
			int partNumber,
			ByteArrayOutputStream buf,
			Vector resumePartsDone,
			Vector resumeParts,
			String uploadId,
			String path) {
		this.wrapper = wrapper;

		this.partNumber = partNumber;
		this.buf = buf;
		this.resumePartsDone = resumePartsDone;
		this.resumeParts = resumeParts;
		this.uploadId = uploadId;
		this.path = path;
	}

	@Override
	public void run() {
		Thread.currentThread().setName(new StringBuffer("Buf Flusher:").append(this.partNumber).toString());
		// Size is read before the upload so the amount released equals the amount write added.
		int bufSize = this.buf.size();
		try {
			this.wrapper.s3Client.flushNow(this.resumePartsDone, this.buf, this.resumeParts, this.uploadId, this.path, this.partNumber, this.partNumber, false);
		} catch (IOException e) {
			// flushNow notes the failure in the part, so close() aborts the upload and throws; here it
			// is logged, and the counter below is still released.
			Common.log("S3_CLIENT", 0, e);
		}
		// release this part's bytes from the pending RAM counter
		synchronized (S3Client.s3_buffer_lock) {
			long pendingBytes = Long.parseLong(System.getProperty("branevik.ram_pending_bytes_s3_upload", "0"));
			pendingBytes -= bufSize;
			System.getProperties().put("branevik.ram_pending_bytes_s3_upload", new StringBuffer(String.valueOf(pendingBytes)).toString());
		}
	}

}
