/*
 * Holds the four ByteBuffers of one TLS connection over a SocketChannel and drives an SSLEngine
 * handshake by looping on the engine's handshake status. Each round either unwraps ciphertext read
 * from the channel, wraps and writes outgoing records, or runs delegated tasks, growing buffers on
 * underflow or overflow. Callers allocate the buffers before doHandshake and must re-read the
 * fields afterwards, since larger buffers can replace them. closeConnection and handleEndOfStream
 * send the engine's closing records as far as the channel takes them, then close the channel.
 */
package com.branevik.ssl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;

/**
 * The TLS side of one non-blocking connection: its four buffers and the handshake. After
 * doHandshake, peerNetData holds (in write mode) any ciphertext already read past the handshake.
 */
public class NioSslPeer {
	public ByteBuffer myAppData;
	public ByteBuffer myNetData;
	public ByteBuffer peerAppData;
	public ByteBuffer peerNetData;

	/**
	 * Returns true once the engine reaches FINISHED or NOT_HANDSHAKING. Returns false when the
	 * channel reaches end of stream or the engine reports CLOSED, and throws after 30 seconds. A
	 * read of 0 bytes on the non-blocking channel sleeps 2 ms and tries again.
	 */
	public boolean doHandshake(SocketChannel channel, SSLEngine engine) throws IOException {
		ByteBuffer empty = ByteBuffer.allocate(0);
		myNetData.clear();
		peerNetData.clear();
		long deadline = System.currentTimeMillis() + 30000;
		HandshakeStatus status = engine.getHandshakeStatus();
		while (status != HandshakeStatus.FINISHED && status != HandshakeStatus.NOT_HANDSHAKING) {
			if (System.currentTimeMillis() > deadline)
				throw new SSLException("Handshake timed out.");
			SSLEngineResult result;
			switch (status) {
			case NEED_UNWRAP:
			case NEED_UNWRAP_AGAIN:
				// peerNetData stays in write mode between rounds and is flipped only around the
				// unwrap.
				peerNetData.flip();
				try {
					result = engine.unwrap(peerNetData, peerAppData);
				} catch (SSLException e) {
					// After a failed unwrap, closing the outbound side lets the loop go on to wrap
					// and send the engine's closing records instead of throwing.
					engine.closeOutbound();
					status = engine.getHandshakeStatus();
					continue;
				}
				if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
					peerNetData = handleBufferUnderflow(engine, peerNetData);
					int read = channel.read(peerNetData);
					if (read < 0) {
						engine.closeOutbound();
						return false;
					}
					if (read == 0) {
						try {
							Thread.sleep(2);
						} catch (InterruptedException e) {
						}
					}
				} else {
					// compact keeps any ciphertext after the consumed record for the next unwrap
					// or for the caller.
					peerNetData.compact();
					if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW)
						peerAppData = enlargeApplicationBuffer(engine, peerAppData);
					else if (result.getStatus() == SSLEngineResult.Status.CLOSED)
						return false;
				}
				status = engine.getHandshakeStatus();
				break;
			case NEED_WRAP:
				myNetData.clear();
				// Handshake records carry no application data, so an empty source is wrapped.
				result = engine.wrap(empty, myNetData);
				if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
					// Nothing is written after enlarging; the status stays NEED_WRAP, so the next
					// round retries the wrap into the larger buffer.
					myNetData = enlargePacketBuffer(engine, myNetData);
				} else {
					myNetData.flip();
					while (myNetData.hasRemaining())
						channel.write(myNetData);
					if (result.getStatus() == SSLEngineResult.Status.CLOSED)
						return false;
				}
				status = engine.getHandshakeStatus();
				break;
			case NEED_TASK:
				Runnable task;
				// Delegated tasks run inline on this thread before the status is read again.
				while ((task = engine.getDelegatedTask()) != null)
					task.run();
				status = engine.getHandshakeStatus();
				break;
			default:
				throw new IllegalStateException("Invalid SSL status: " + status);
			}
		}
		return true;
	}

	public ByteBuffer enlargeApplicationBuffer(SSLEngine engine, ByteBuffer buffer) {
		return enlargeBuffer(buffer, engine.getSession().getApplicationBufferSize());
	}

	public ByteBuffer enlargePacketBuffer(SSLEngine engine, ByteBuffer buffer) {
		return enlargeBuffer(buffer, engine.getSession().getPacketBufferSize());
	}

	/** A larger buffer holding the same contents; the buffer comes in and goes out in write mode. */
	ByteBuffer enlargeBuffer(ByteBuffer buffer, int sessionProposedCapacity) {
		// The session's size is used when it is larger; otherwise the capacity doubles. For
		// example, a 16384-byte buffer with a 16384 proposal grows to 32768.
		int capacity = sessionProposedCapacity > buffer.capacity() ? sessionProposedCapacity : buffer.capacity() * 2;
		ByteBuffer bigger = ByteBuffer.allocate(capacity);
		buffer.flip();
		bigger.put(buffer);
		return bigger;
	}

	/**
	 * Called when unwrap needs more ciphertext, with the buffer in read mode: returns it in write
	 * mode, holding the bytes not yet unwrapped, enlarged when a whole packet would not fit.
	 */
	public ByteBuffer handleBufferUnderflow(SSLEngine engine, ByteBuffer buffer) {
		// compact moves the unread bytes to the front and leaves the buffer in write mode, so the
		// next channel read appends after them.
		buffer.compact();
		if (engine.getSession().getPacketBufferSize() > buffer.capacity())
			return enlargePacketBuffer(engine, buffer);
		return buffer;
	}

	public void closeConnection(SocketChannel channel, SSLEngine engine) throws IOException {
		engine.closeOutbound();
		try {
			myNetData.clear();
			engine.wrap(ByteBuffer.allocate(0), myNetData);
			myNetData.flip();
			// Writing stops as soon as the channel accepts no bytes, so closing does not spin on a
			// full non-blocking socket.
			while (myNetData.hasRemaining() && channel.isOpen())
				if (channel.write(myNetData) <= 0)
					break;
		} catch (Exception e) {
		}
		channel.close();
	}

	public void handleEndOfStream(SocketChannel channel, SSLEngine engine) throws IOException {
		try {
			// closeInbound throws when the peer ended without a close_notify. That is ignored so
			// the channel is still closed.
			engine.closeInbound();
		} catch (Exception e) {
		}
		closeConnection(channel, engine);
	}
}
