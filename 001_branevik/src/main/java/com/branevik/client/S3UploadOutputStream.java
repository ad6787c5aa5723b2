/*
 * Streams written bytes to S3 as a multipart upload. write collects bytes in memory and, once the
 * buffer passes 5MB and either a minute has elapsed or maxBufferSize is exceeded, hands it to a
 * BufferFlusher on a worker thread as the next part. Each submitted part adds an entry to
 * resumeParts, and close waits until resumePartsDone is as large. A JVM system property, updated
 * under S3Client.s3_buffer_lock, counts bytes held by parts not yet uploaded. close uploads the
 * last part, waits for the others, finishes the upload and caches a stat for the new object.
 */
package com.branevik.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

class S3UploadOutputStream extends OutputStream {
	final S3Client s3Client;
	boolean closed;
	long start;
	ByteArrayOutputStream buf;
	long totalBytes;

	private final long maxBufferSize;
	/**
	 * The next part number is held as decimal text in a mutable StringBuffer, so the new value is
	 * seen by anyone holding the same buffer.
	 */
	private final StringBuffer partNumber;
	private final Vector resumeParts;
	private final Vector resumePartsDone;
	private final String uploadId;
	private final String path;

	S3UploadOutputStream(S3Client s3Client,
			long maxBufferSize,
			StringBuffer partNumber,
			Vector resumeParts,
			Vector resumePartsDone,
			String uploadId,
			String path) {
		this.s3Client = s3Client;
		this.maxBufferSize = maxBufferSize;
		this.partNumber = partNumber;
		this.resumeParts = resumeParts;
		this.resumePartsDone = resumePartsDone;
		this.uploadId = uploadId;
		this.path = path;

		closed = false;
		start = System.currentTimeMillis();
		buf = new ByteArrayOutputStream();
		totalBytes = 0L;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[]{(byte)b}, 0, 1);
	}
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (closed) {
			throw new IOException("Stream already closed.");
		}
		// Buffer the data here; once the buffer is over 5MB and either a minute has passed
		// or the buffer limit is exceeded, hand it to a background flusher as one part.
		buf.write(b, off, len);
		if (len > 0) {
			totalBytes += len;
		}
		// With maxBufferSize at 10MB, a 6MB buffer is sent only after 60 seconds and a 12MB buffer
		// at once; a buffer of 5MB or less is never sent here and waits for close.
		if ((System.currentTimeMillis() - start > 60000 || buf.size() > this.maxBufferSize)) {
			if (buf.size() > 5 * 1024 * 1024) {
				// Part was reached, submit part for upload.
				int part = Integer.parseInt(partNumber.toString());
				// The number is advanced before the flusher starts, so "3" becomes "4" while this
				// buffer uploads as part 3.
				partNumber.setLength(0);
				partNumber.append(new StringBuffer(String.valueOf((part + 1))).toString());

				// The flusher keeps this buffer and a fresh one replaces it below, so later writes
				// never touch bytes being uploaded.
				final ByteArrayOutputStream partBuf = buf;

				synchronized (S3Client.s3_buffer_lock) {
					long pendingBytes = Long.parseLong(System.getProperty("branevik.ram_pending_bytes_s3_upload", "0"));
					pendingBytes += partBuf.size();
					System.getProperties().put("branevik.ram_pending_bytes_s3_upload", new StringBuffer(String.valueOf(pendingBytes)).toString());
				}

				// The part is registered before waiting, so it counts among the unfinished parts.
				resumeParts.addElement(new Properties());
				// block while too many parts are still being uploaded
				while (resumeParts.size() - resumePartsDone.size() >= Integer.parseInt(s3Client.config.getProperty("s3_threads_upload", "3")) + 1) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}

				Worker.startWorker(new BufferFlusher(this, part, partBuf, resumePartsDone, resumeParts, uploadId, path));

				buf = new ByteArrayOutputStream();
				start = System.currentTimeMillis();
			}
		}
	}

	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}

		int loops = 0;
		int part = Integer.parseInt(partNumber.toString());
		// A final part is uploaded if bytes remain, or if no part was sent yet even when empty;
		// the last argument of flushNow is true only for that empty case.
		if (buf.size() > 0 || part == 1) {
			int bufSize = buf.size();
			synchronized (S3Client.s3_buffer_lock) {
				long pendingBytes = Long.parseLong(System.getProperty("branevik.ram_pending_bytes_s3_upload", "0"));
				pendingBytes += bufSize;
				System.getProperties().put("branevik.ram_pending_bytes_s3_upload", new StringBuffer(String.valueOf(pendingBytes)).toString());
			}

			resumeParts.addElement(new Properties());

			// The part's bytes leave the pending total also when its upload fails.
			try {
				s3Client.flushNow(resumePartsDone, buf, resumeParts, uploadId, path, part, part, buf.size() == 0 && part == 1);
			} finally {
				synchronized (S3Client.s3_buffer_lock) {
					long pendingBytes = Long.parseLong(System.getProperty("branevik.ram_pending_bytes_s3_upload", "0"));
					pendingBytes -= bufSize;
					System.getProperties().put("branevik.ram_pending_bytes_s3_upload", new StringBuffer(String.valueOf(pendingBytes)).toString());
				}
			}
		}

		Common.log("S3_CLIENT", 0, "S3 thread count at close:" + (resumeParts.size() - resumePartsDone.size()));
		// Waits at most 6000 x 100 ms, about ten minutes; a part still unfinished then makes
		// finishUpload abort the upload and throw.
		while (resumePartsDone.size() < resumeParts.size()) {
			if(++loops>6000)
				break;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}

		// closed is set before finishUpload, so if that throws, a second close returns at once.
		closed = true;

		s3Client.finishUpload(resumeParts, path, uploadId);

		// build real stats and put into the caches
		Date d = new Date();
		// A listing line with size 0 and the current time is parsed into a stat; its size is then
		// replaced with totalBytes.
		String line = new StringBuffer("-rwxrwxrwx   1    owner   group   0   ").append(s3Client.yyyyMMddHHmmss.format(d)).append("   ").append(s3Client.dd.format(d)).append(" ").append(s3Client.yyyy.format(d)).append(" ").append(path).toString();
		try {
			Properties stat = S3Client.parseStat(line);
			stat.put("url", new StringBuffer(String.valueOf(s3Client.url)).append(path.substring(1)).toString());

			stat.put("size", new StringBuffer(String.valueOf(totalBytes)).toString());

			// A cached listing of the parent directory, if present, gets the new entry appended.
			Properties parentListing = (Properties)s3Client.get_cache_item("list_cache").get(Common.all_but_last(path));
			if (parentListing != null) {
				Vector v = (Vector)parentListing.get("o");
				v.addElement(stat);
			}
			s3Client.get_cache_item("stat_cache").put(path, stat);
		} catch (Exception e) {
			Common.log("S3_CLIENT", 2, e);
		}
	}
}
