/*
 * Tests QuicServerTransport, which carries SMB PDUs over one QUIC stream, each framed by a zero
 * octet and a 3-octet length. accept wires the stream's and connection's events to the transport
 * as a server would. The test feeds peer bytes with fromPeer and drains outbound bytes with
 * toPeer. Received PDUs and disconnect causes land in two queues, read with timed polls because
 * events run on the server loop. settle waits for that loop before state is asserted.
 */
package net.garnolia.client.transport;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbProtocolException;
import net.quic.conn.QuicConnection;
import net.quic.conn.QuicServer;
import net.quic.stream.QuicStream;

/** QuicServerTransport on the in-memory net.quic stand-in; the test plays the peer. */
class QuicServerTransportTest {
	QuicServer loop;
	QuicConnection conn;
	QuicStream stream;
	QuicServerTransport transport;
	final LinkedBlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
	/**
	 * Optional, because a clean disconnect reports a null cause, which a blocking queue cannot
	 * hold.
	 */
	final LinkedBlockingQueue<Optional<Throwable>> disconnects = new LinkedBlockingQueue<>();

	@BeforeEach
	void accept() throws IOException {
		loop = new QuicServer();
		conn = new QuicConnection(loop, QuicServerTransport.ALPN);
		stream = new QuicStream(conn);
		transport = new QuicServerTransport(loop, conn, stream, new InetSocketAddress("127.0.0.1", 4433), SmbConfig.defaults());
		// the server's glue hands the stack's events to the transport
		stream.onReadable(transport::onReadable);
		stream.onWritable(transport::pumpOutbound);
		conn.onClosed(transport::onConnectionClosed);
		// The listener only records events; the assertions read the queues.
		transport.connect(new SmbTransport.Listener() {
			public void onPacket(byte[] pdu) {
				packets.add(pdu);
			}

			public void onDisconnect(Throwable cause) {
				disconnects.add(Optional.ofNullable(cause));
			}
		});
	}

	@AfterEach
	void close() {
		transport.close();
		loop.close();
	}

	static byte[] frame(byte[] body) {
		// A zero octet, then the body length in three big-endian octets; for example a 5-octet
		// body gets 00 00 00 05.
		byte[] f = Arrays.copyOf(new byte[] { 0, (byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length }, 4 + body.length);
		System.arraycopy(body, 0, f, 4, body.length);
		return f;
	}

	/** Waits until the loop has run everything queued so far (twice, for tasks those queue). */
	void settle() throws InterruptedException {
		for (int i = 0; i < 2; i++) {
			// Each pass queues a count-down behind the work already queued, so it returns once
			// that work has run, or fails after 5 s.
			CountDownLatch done = new CountDownLatch(1);
			loop.execute(done::countDown);
			assertTrue(done.await(5, TimeUnit.SECONDS));
		}
	}

	@Test
	void inboundFramesAreReassembledAndEmptyOnesSkipped() throws Exception {
		// 70000 octets (0x011170) needs all three length octets.
		byte[] big = new byte[70000];
		Arrays.fill(big, (byte) 7);
		byte[] bigFrame = frame(big);
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		first.write(frame("hello".getBytes()));
		first.write(frame(new byte[0]));
		first.write(bigFrame, 0, 3); // the next header, split
		// false means no FIN; the stream stays open.
		stream.fromPeer(first.toByteArray(), false);
		// The large frame arrives in two further pieces, split inside its body at offset 40000.
		stream.fromPeer(Arrays.copyOfRange(bigFrame, 3, 40000), false);
		stream.fromPeer(Arrays.copyOfRange(bigFrame, 40000, bigFrame.length), false);
		assertArrayEquals("hello".getBytes(), packets.poll(5, TimeUnit.SECONDS));
		assertArrayEquals(big, packets.poll(5, TimeUnit.SECONDS));
		settle();
		// The empty frame produced neither a packet nor a disconnect.
		assertTrue(packets.isEmpty() && disconnects.isEmpty());
	}

	@Test
	void outboundIsFramedAndBackpressured() throws Exception {
		// Ten PDUs of 1 MiB each, far more than the stream's water mark lets through.
		int pdus = 10, size = 1 << 20;
		AtomicInteger sent = new AtomicInteger();
		Thread sender = new Thread(() -> {
			byte[] pdu = new byte[size];
			try {
				for (int i = 0; i < pdus; i++) {
					pdu[0] = (byte) i;
					// send blocks while the transport is backpressured, so sent lags behind.
					transport.send(pdu);
					sent.incrementAndGet();
				}
			} catch (IOException e) {
				fail(e);
			}
		});
		sender.start();
		// the stream holds about the 4 MiB water mark, the rest waits in the transport and the sender blocks
		int before = -1;
		// Stops once sent stays the same across one 300 ms look, with at most 20 looks.
		for (int i = 0; i < 20 && sent.get() != before; i++) {
			before = sent.get();
			Thread.sleep(300); // longer than the sender's timed re-check
		}
		assertTrue(before < pdus && sender.isAlive(), "sent " + before);
		long queued = stream.bytesQueuedToSend();
		// Between 4 MiB and 5 MiB must be waiting in the stream.
		assertTrue(queued >= 4 << 20 && queued < 5 << 20, "queued " + queued);

		ByteArrayOutputStream peer = new ByteArrayOutputStream();
		// Drains up to 1 MiB per call, pausing 10 ms on empty reads, for up to 500 rounds until
		// every framed octet has arrived.
		for (int i = 0; i < 500 && peer.size() < pdus * (4 + size); i++) {
			byte[] got = stream.toPeer(1 << 20);
			peer.write(got);
			if (got.length == 0)
				Thread.sleep(10);
		}
		sender.join(5000);
		assertEquals(pdus, sent.get());
		byte[] all = peer.toByteArray();
		assertEquals(pdus * (4 + size), all.length);
		for (int i = 0; i < pdus; i++) {
			int at = i * (4 + size);
			// Each frame starts 00 10 00 00, the length 0x100000 = 1 MiB, followed by the PDU's
			// first octet, i.
			assertArrayEquals(new byte[] { 0, 0x10, 0, 0, (byte) i }, Arrays.copyOfRange(all, at, at + 5));
		}
	}

	@Test
	void finDisconnectsOnce() throws Exception {
		// true marks FIN right after the frame.
		stream.fromPeer(frame("last".getBytes()), true);
		assertArrayEquals("last".getBytes(), packets.poll(5, TimeUnit.SECONDS));
		// An empty Optional means a clean disconnect with a null cause.
		assertEquals(Optional.empty(), disconnects.poll(5, TimeUnit.SECONDS));
		settle(); // the connection's close event has come back to the transport by now
		assertTrue(conn.isClosed());
		assertFalse(transport.isConnected());
		transport.close();
		// Closing after the disconnect must not report it a second time.
		assertTrue(disconnects.isEmpty());
		assertThrows(IOException.class, () -> transport.send(new byte[1]));
	}

	@Test
	void connectionClosedWithErrorFailsTheTransportOnce() throws Exception {
		// Closes the connection with error code 42 and reason "gone"; the cause message must carry
		// both.
		conn.close(42, "gone");
		Throwable cause = disconnects.poll(5, TimeUnit.SECONDS).orElseThrow();
		assertTrue(cause.getMessage().endsWith("closed with error 42: gone"), cause.getMessage());
		transport.close();
		settle();
		assertTrue(disconnects.isEmpty());
		assertFalse(transport.isConnected());
		assertThrows(IOException.class, () -> transport.send(new byte[1]));
	}

	@Test
	void oversizedFramesAreRefused() throws Exception {
		// 0x1000000 octets (16 MiB) is refused when sending, with a protocol exception.
		assertThrows(SmbProtocolException.class, () -> transport.send(new byte[0x1000000]));
		stream.fromPeer(new byte[] { 0, 0x7F, 0, 0 }, false); // announces 8 MiB, above the 1 MiB + 64 KiB limit
		assertInstanceOf(SmbProtocolException.class, disconnects.poll(5, TimeUnit.SECONDS).orElseThrow());
		settle();
		assertTrue(conn.isClosed());
	}
}
