/*
 * Fills a target's buffer from a byte range, calling the target's hook whenever the buffer holds a
 * full chunk before more bytes go in, so the hook sees whole chunks.
 */
package com.branevik.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Shared byte-loop that fills a chunk buffer from a byte range, handing each
 * full chunk to its target.
 */
public final class ChunkBuffer {

	private ChunkBuffer() {
	}

	/**
	 * Each target keeps its own {@link #chunkBuffer()} reference and a
	 * {@link #chunkFull()} hook that is called once the buffer holds a full chunk.
	 */
	public interface Target {
		ByteArrayOutputStream chunkBuffer();

		void chunkFull() throws IOException;
	}

	/**
	 * The full check runs only before appending, so a chunk filled by the last bytes stays
	 * buffered after return.
	 */
	public static void write(Target target, int chunk, byte[] data, int off, int len) throws IOException {
		if (chunk <= 0)
			throw new IllegalArgumentException("chunk size " + chunk);
		// Comparing off with length minus len avoids int overflow from off plus len.
		if ((off < 0) || (len < 0) || (off > (data.length - len)))
			throw new IndexOutOfBoundsException("off " + off + " len " + len + " of " + data.length);
		while (len > 0) {
			if (target.chunkBuffer().size() >= chunk) {
				target.chunkFull();
				// The hook must drain the full chunk; otherwise the buffer
				// would grow past the chunk size.
				if (target.chunkBuffer().size() >= chunk)
					throw new IOException("Upload error: a full chunk of " + chunk + " bytes was not taken.");
			}
			// Example: chunk 8, buffer 5, len 10 appends 3; if the hook then empties it, the other
			// 7 follow.
			int amount = Math.min(len, (chunk - target.chunkBuffer().size()));
			target.chunkBuffer().write(data, off, amount);
			off += amount;
			len -= amount;
		}
	}
}
