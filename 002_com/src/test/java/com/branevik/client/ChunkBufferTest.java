/*
 * Tests ChunkBuffer.write with a Target that records each chunk it is handed and then empties its
 * buffer. Writes are split into whole chunks, a chunk filled by the final bytes stays buffered,
 * and bad arguments or a buffer that is not emptied make the write fail.
 */
package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class ChunkBufferTest {
	/** Hands each full chunk on and empties the buffer, unless told to keep it. */
	static class Target implements ChunkBuffer.Target {
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		final Vector<String> chunks = new Vector<>();
		boolean drain = true;

		public ByteArrayOutputStream chunkBuffer() {
			return buf;
		}

		public void chunkFull() {
			chunks.add(buf.toString());
			if (drain)
				buf.reset();
		}
	}

	@Test
	void handsOnWholeChunks() throws Exception {
		Target t = new Target();
		byte[] data = "abcdefghijkl".getBytes();
		// Three bytes and then nine more: abcd and efgh are handed on once bytes follow them.
		ChunkBuffer.write(t, 4, data, 0, 3);
		ChunkBuffer.write(t, 4, data, 3, 9);
		assertEquals("[abcd, efgh]", t.chunks.toString());
		assertEquals("ijkl", t.buf.toString(), "a chunk filled by the last bytes stays buffered");

		// The buffer still holds the full chunk ijkl, and chunkFull no longer empties it, so one
		// more byte is refused with IOException.
		t.drain = false;
		assertThrows(IOException.class, () -> ChunkBuffer.write(t, 4, data, 0, 1));
		// Offset 10 plus length 3 runs past the 12-byte array, and a chunk size of 0 is rejected.
		assertThrows(IndexOutOfBoundsException.class, () -> ChunkBuffer.write(new Target(), 4, data, 10, 3));
		assertThrows(IllegalArgumentException.class, () -> ChunkBuffer.write(new Target(), 0, data, 0, 1));
	}
}
