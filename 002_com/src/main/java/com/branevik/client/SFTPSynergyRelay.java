/*
 * Relays bytes between an already-open socket and a one-connection listener on a loopback
 * ephemeral port, so that a local connection to that port reaches the real socket. The constructor
 * registers the relay in a static map keyed by port and starts an accept thread. Once a connection
 * is accepted, two pump threads copy each direction, count bytes, feed the SshHello parsers until
 * they report done, and record which side ended first. of() finds a relay from a connection's
 * loopback remote port. close() unregisters the relay, closes every socket and interrupts any
 * thread registered through startConnecting.
 */
package com.branevik.client;

import com.sshtools.common.ssh.SshConnection;
import com.sshtools.synergy.ssh.ConnectionManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ConcurrentHashMap;

public class SFTPSynergyRelay {
	Socket real = null;
	volatile Socket local = null;
	ServerSocket ss = null;
	volatile boolean closed = false;
	Thread connecting = null;
	boolean interrupted_connecting = false;
	public final SshHello from_server = new SshHello(true);
	public final SshHello from_client = new SshHello(true);
	volatile boolean copying_in = true;
	volatile boolean copying_out = true;
	public volatile long bytes_in = 0;
	public volatile long bytes_out = 0;
	public volatile String closed_first = null;
	public volatile String closed_how = null;
	public volatile String transport_error = null;
	int port = -1;
	static final ConcurrentHashMap live = new ConcurrentHashMap();

	public SFTPSynergyRelay(Socket real) throws IOException {
		this.real = real;

		// Port 0 lets the system pick a free port, and the backlog is 1. The 30 second timeout
		// makes accept give up and close the relay if nobody connects.
		ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		ss.setSoTimeout(30000);
		port = ss.getLocalPort();
		// Registered before the accept thread starts, so of() can find the relay as soon as a
		// client connects; close() removes it again.
		SFTPSynergyRelay.live.put(port, this);

		boolean started = Worker.startWorker(new Runnable() {
			public void run() {
				accept();
			}
		}, "SFTPSynergyRelay:" + ss.getLocalPort());
		// Closing here releases the listener and the map entry before the failure is reported.
		if (!started) {
			close();
			throw new IOException("No thread available for the SFTP relay.");
		}
	}

	public int getPort() {
		return ss.getLocalPort();
	}

	/**
	 * A thread registered here is interrupted by close(); if the relay is already closed, it is
	 * interrupted at once. stopConnecting reports whether an interrupt was sent while the thread
	 * was registered.
	 */
	synchronized void startConnecting(Thread t) {
		connecting = t;
		interrupted_connecting = false;
		if (closed) interruptConnecting();
	}

	synchronized boolean stopConnecting() {
		connecting = null;
		boolean b = interrupted_connecting;
		interrupted_connecting = false;
		return b;
	}

	synchronized void interruptConnecting() {
		// At most one interrupt is sent per registration.
		if ((connecting == null) || interrupted_connecting) return;
		interrupted_connecting = true;
		connecting.interrupt();
	}

	void accept() {
		try {
			// Only one connection is accepted; the finally block closes the listener afterwards.
			local = ss.accept();
			local.setTcpNoDelay(true);

			// "in" copies from the real socket to the local one and "out" the reverse; the name
			// selects which counter and which SshHello parser are used.
			pump(real.getInputStream(), local.getOutputStream(), "in");
			pump(local.getInputStream(), real.getOutputStream(), "out");
		} catch (Exception e) {
			if (!closed) Common.log("SSH_CLIENT", 1, e);
			close();
		} finally {
			try {
				ss.close();
			} catch (IOException ioe) {
			}
		}
	}

	void pump(final InputStream in, final OutputStream out, final String direction) throws IOException {
		boolean started = Worker.startWorker(new Runnable() {
			public void run() {
				byte[] b = new byte[65536];
				try {
					while (!closed) {
						int bytesRead = 0;

						try {
							bytesRead = in.read(b);
						} catch (SocketTimeoutException e) {
							continue;
						} catch (IOException e) {
							ended(direction, String.valueOf(e.getMessage()));
							throw e;
						}

						if (bytesRead < 0) {
							ended(direction, "closed");
							break;
						}
						if (direction.equals("in")) {
							bytes_in += bytesRead;
							// Once feed returns true, that parser is never fed again for this
							// relay.
							if (copying_in) copying_in = !(from_server.feed(b, 0, bytesRead));
						} else {
							bytes_out += bytesRead;
							if (copying_out) copying_out = !(from_client.feed(b, 0, bytesRead));
						}

						out.write(b, 0, bytesRead);
						out.flush();
					}
				} catch (Exception e) {
					// A read failure has already set closed_first, so this call only takes effect
					// for write failures, which belong to the opposite side; hence the direction
					// is flipped.
					ended(direction.equals("in") ? "out" : "in", String.valueOf(e.getMessage()));
					if (!closed) Common.log("SSH_CLIENT", 2, e);
				} finally {
					// Any exit from either pump closes the whole relay, which closes both sockets
					// and ends the other pump.
					close();
				}
			}
		}, "SFTPSynergyRelay:" + direction + ":" + ss.getLocalPort());
		if (!started) throw new IOException("No thread available for the SFTP relay.");
	}

	/**
	 * The first side to end wins. Calls after close() are ignored, so failures caused by closing
	 * are not blamed on either side.
	 */
	synchronized void ended(String direction, String how) {
		if (closed) return;
		if (closed_first != null) return;
		closed_first = direction.equals("in") ? "server" : "client";
		closed_how = how;
	}

	public static SFTPSynergyRelay of(SshConnection conn) {
		if (conn == null) return null;
		if (SFTPSynergyRelay.live.isEmpty()) return null;
		try {
			// Only loopback connections can belong to a relay, and the remote port is the relay
			// listener's port; any lookup failure yields null.
			if (!"127.0.0.1".equals(conn.getRemoteIPAddress())) return null;
			return (SFTPSynergyRelay) SFTPSynergyRelay.live.get(conn.getRemotePort());
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean clientWork() {
		if (SFTPSynergyRelay.live.isEmpty()) return false;
		return SFTPSynergyRelay.of(ConnectionManager.getCurrentConnection()) != null;
	}

	public static void note(String msg) {
		if (msg == null) return;
		if (!msg.startsWith("Transport error ")) return;
		if (SFTPSynergyRelay.live.isEmpty()) return;
		SFTPSynergyRelay relay = SFTPSynergyRelay.of(ConnectionManager.getCurrentConnection());
		if (relay == null) return;
		if (relay.transport_error != null) return;

		String rest = msg.substring("Transport error ".length());
		// Only the first message is kept, with its first word after the prefix dropped. Example:
		// "Transport error 5 connection reset" gives "connection reset".
		relay.transport_error = rest.indexOf(' ') >= 0 ? rest.substring(rest.indexOf(' ') + 1) : rest;
	}

	public void close() {
		// Set first so that the accept and pump threads stop logging the errors this closing
		// triggers.
		closed = true;
		SFTPSynergyRelay.live.remove(Integer.valueOf(port));
		try {
			ss.close();
		} catch (Exception e) {
		}
		try {
			if (local != null) local.close();
		} catch (Exception e) {
		}
		try {
			if (real != null) real.close();
		} catch (Exception e) {
		}
		interruptConnecting();
	}
}
