/*
 * Relays TCP connections for the endpoint held by one DataProcessor. accept() opens a backend
 * socket to dest host and port, may write a PROXY v1 line, may wrap the client side as a
 * server-mode SSLSocket, and then hands the pair to a SocketTransfer on a worker thread.
 * SocketTransfer either pipes bytes in both directions at once or, when waiting_headers is "true",
 * first reads the HTTP header and then either answers with a 302 redirect or forwards the header
 * before piping. Live sockets are kept in the shared sockets Vector, and dp.connection_count is
 * changed only under dp.count_lock. run() waits until the DataProcessor's selector is closed, then
 * closes every socket still in the Vector.
 */
package com.branevik;

import com.branevik.client.Common;
import com.branevik.client.Worker;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

public class DataProcessor2 {

	/**
	 * Owning processor; its selector, dest, context, prefs and counters are read on every
	 * connection.
	 */
	DataProcessor dp = null;
	public DataProcessor2(DataProcessor dp){
		this.dp = dp;
		
	}
	
	/**
	 * Holds both sockets of every pair given to a SocketTransfer until its run() finishes; Vector
	 * is synchronized, so worker threads and run() can change it concurrently.
	 */
	Vector sockets = new Vector();
	
	/**
	 * Polls once a second because nothing signals the selector's closing; closing the leftover
	 * sockets makes any read blocked on them fail with an exception.
	 */
	public void run() {
		while (dp.selector.isOpen()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		while (sockets.size() > 0) {
			Socket sock = (Socket) sockets.remove(0);
			try {
				sock.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * sock1 is the client side, possibly an SSLSocket, and sock2 is the backend; the constructor
	 * registers both in sockets before the worker starts.
	 */
	class SocketTransfer implements Runnable {
		Socket sock1 = null;
		Socket sock2 = null;
		Properties dest = null;
		
		public SocketTransfer(Socket sock1, Socket sock2, Properties dest){
			this.sock1 = sock1;
			this.sock2 = sock2;
			this.dest = dest;
			sockets.addElement(sock1);
			sockets.addElement(sock2);
		}
		
		public void run(){
			try {
				String channel1_socket_str = sock1
						.getInetAddress().getHostAddress()
						+ ":" + sock1.getPort();
				String channel2_socket_str = sock2
						.getInetAddress().getHostAddress()
						+ ":" + sock2.getPort();

				// Any value other than exactly "true", including no value at all, skips header
				// inspection and pipes straight away.
				boolean forward = dest.getProperty("waiting_headers", "false").equals("true") == false;
				if (!forward) {
					// Read full headers
					String header = "";
					java.io.ByteArrayOutputStream header_bytes = new java.io.ByteArrayOutputStream();
					byte b[] = new byte[1];
					int bytes_read = 0;
					try {
						// Reading one byte at a time stops exactly after the blank line that ends
						// the header, so body bytes stay in the stream for the copier; EOF (-1)
						// also ends the loop.
						while (header.indexOf("\r\n\r\n") < 0 && bytes_read >= 0) {
							bytes_read = sock1.getInputStream().read(b);
							if (bytes_read >= 0) {
								header_bytes.write(b);
								header = header_bytes.toString();
							}
						}
						// The header is upper-cased before matching, so the pattern has to match
						// upper-case text.
						if (Common.do_search("REGEX:"+dest.getProperty("matches_pattern", "*"), header.toUpperCase(), false, 0)) {
							// URL redirect logic
							String path = header.substring(0, header.indexOf("\r\n")).trim();
							// For a request line "GET /a/b?x=1 HTTP/1.1" this keeps the text
							// between the first and last space, "/a/b?x=1".
							path = path.substring(path.indexOf(" ")+1, path.lastIndexOf(" "));
							String redirect_url = dest.getProperty("redirect_url");
							
							// Append path cruft to end of redirect_url
							path = Common.url_decode(path);
							// After URL-decoding, a path containing "..", a carriage return or a
							// backslash is replaced by "/", so none of them reach the Location
							// header.
							if (path.indexOf("..") >= 0 || path.indexOf("\r") >= 0 || path.indexOf("\\") >= 0) {
								path = "/";
							}
							if (redirect_url.endsWith("/") && path.startsWith("/")) {
								path = path.substring(1);
							}
							redirect_url += Common.url_encode(path, "/?+&");
							// forward stays false after a redirect, so nothing is piped and both
							// sockets are closed right below.
							sock1.getOutputStream().write(("HTTP/1.1 302 Found\r\nLocation: "+redirect_url+"\r\n\r\n").getBytes("UTF8"));
						} else {
							// For a non-matching request the exact header bytes already read go to
							// the backend first, and the rest of the stream is then piped.
							sock2.getOutputStream().write(header_bytes.toByteArray());
							forward = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (forward) {
					try {
						Common.streamCopier(sock1.getInputStream(),
								sock2.getOutputStream(), true);
						Common.streamCopier(sock2.getInputStream(),
								sock1.getOutputStream(), false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Reached after a redirect, after piping, or after a caught exception, so every
				// pair is closed once this run ends.
				try {
					sock1.close();
				} catch (IOException e) {
				}
				try {
					sock2.close();
				} catch (IOException e) {
				}
				CommonBalancer.log("SERVER", 0, "DISCONNECTED:"
						+ channel1_socket_str + " -> " + channel2_socket_str);
				// Matches the increment made in accept() once the backend connection was set up.
				synchronized (dp.count_lock) {
					dp.connection_count--;
				}
			} finally {
				// The finally removes the pair even if the code above throws, so the outer run()
				// does not close it a second time.
				sockets.remove(sock1);
				sockets.remove(sock2);
			}
		}
	}

	/**
	 * Order matters: SSL context, IP check, backend connect, PROXY line, count increment, SSL
	 * wrap, worker start. Any IOException marks the endpoint offline, closes both sockets and
	 * undoes the increment only if counted was set.
	 */
	public void accept(Socket sock1) {
		Socket sock2 = null;
		boolean counted = false;
		try {
			long start = System.currentTimeMillis();
			// The SSL context is built lazily on the first connection; a failure becomes an
			// IOException, so the catch below marks the endpoint offline.
			if (dp.context == null && dp.dest.getProperty("ssl", "false").equals("true")) {
				try {
					dp.context = dp.createContext();
				} catch (Exception e) {
					throw new IOException(e);
				}
			}
			String ip = sock1.getInetAddress().getHostAddress();
			// Only a false result blocks the client; an exception thrown during validation is
			// logged and the connection goes on.
			try {
				if (!CommonBalancer.validate_ip(ip, dp.ip_cache,
						(Vector) dp.dest.get("ip_restrictions"))) {
					CommonBalancer.log("SERVER", 0,
							"BANNED IP BLOCKED (Endpoint):" + ip);
					sock1.close();
					return;
				}
			} catch (Exception e) {
				CommonBalancer.log("SERVER", 0, e);
			}
			String channel1_socket_str = sock1.getInetAddress().getHostAddress() + ":" + sock1.getPort();
			CommonBalancer.log("SERVER", 0, "ACCEPTED: " + channel1_socket_str);
			sock2 = new Socket(dp.dest.getProperty("host"), Integer.parseInt(dp.dest.getProperty("port")));
			String channel2_socket_str = sock2.getInetAddress().getHostAddress() + ":" + sock2.getPort();
			CommonBalancer.log("SERVER", 0, "CONFIGURING (" + (System.currentTimeMillis() - start) + "): " + channel1_socket_str + " -> " + channel2_socket_str);
			// On by default. A client on IPv4 address C and port 50000, with dest port 8083, gets
			// "PROXY TCP4 C <host> 50000 8083"; the destination field is the configured host
			// string, and an address containing ":" selects TCP6.
			if (dp.dest.getProperty("proxy_protocol_v1", "true").equals("true")) {
				sock2.getOutputStream().write(("PROXY TCP" + (ip.indexOf(":") >= 0 ? "6 " : "4 ") + ip + " " + dp.dest.getProperty("host") + " " + sock1.getPort() + " " + dp.dest.getProperty("port") + "\r\n").getBytes("UTF8"));
			}
			synchronized(dp.count_lock){
				dp.connection_count++;
			}
			// Tells the catch block whether the count must be undone.
			counted = true;
			dp.last_activity = System.currentTimeMillis();
			if (dp.dest.getProperty("ssl", "false").equals("true")) {
				CommonBalancer.log("SERVER", 0, "CONFIGURING SSL (" + (System.currentTimeMillis() - start) + "): " + channel1_socket_str + " -> " + channel2_socket_str);
				SSLSocket ssl_sock1;
				// autoClose true means closing the SSL socket also closes the accepted socket;
				// setUseClientMode(false) makes this side the TLS server, and the handshake runs
				// on first I/O in the worker thread.
				ssl_sock1 = (SSLSocket) dp.context.getSocketFactory()
						.createSocket(sock1, sock1.getInetAddress().getHostAddress(), sock1.getPort(), true);
				sock1 = ssl_sock1;
				Common.configureSSLTLSSocket(sock1,
						dp.prefs.getProperty("tls_versions", "SSLv2Hello,TLSv1,TLSv1.1,TLSv1.2"));
				Common.setEnabledCiphers("", ssl_sock1, null);
				ssl_sock1.setUseClientMode(false);
			}
			CommonBalancer.log("SERVER", 0, "CONFIGURED (" + (System.currentTimeMillis() - start) + "): " + channel1_socket_str + " -> " + channel2_socket_str);
			// From here SocketTransfer owns both sockets, their closing and the count decrement.
			Worker.startWorker(new SocketTransfer(sock1, sock2, dp.dest));
		} catch (IOException e) {
			// Router.checkOnline probes offline processors every second and sets online back to
			// true once the backend accepts a connection.
			dp.online = false;
			try { 
				sock1.close(); 
			} catch (IOException ex) {
			}
			try {
				if (sock2 != null)
					sock2.close();
			} catch (IOException ex) {
			}
			if (counted) {
				synchronized (dp.count_lock) {
					dp.connection_count--;
				}
			}
		}
	}
}
