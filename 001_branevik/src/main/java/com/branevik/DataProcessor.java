/*
 * Relays TCP traffic between accepted client channels and one configured destination host:port
 * over a single NIO selector, optionally ending TLS on the client side. accept checks the client
 * IP, can run a TLS handshake, opens the destination channel, can send a PROXY v1 line, and
 * registers both channels with paired attachment Properties that point at each other under "at"
 * and name the peer channel under "channel". The select loop in run passes ready keys to read,
 * which moves bytes from one side's buffer to the other, decrypting or encrypting as needed, or
 * answers a matching HTTP header with a redirect. A cleanup thread closes pairs idle for ten
 * minutes. Threaded mode and blocking Sockets are handed to DataProcessor2 instead.
 */
package com.branevik;

import com.branevik.client.Common;
import com.branevik.client.Worker;
import com.branevik.ssl.NioSslPeer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public class DataProcessor implements Runnable{
	/**
	 * Created by accept on the first TLS connection and reused for every later engine.
	 */
	public SSLContext context = null;
	Selector selector = null;
	/**
	 * accept holds this while registering channels, and the select loop passes through it in
	 * pauseSelector, so select() is not re-entered until registration is done.
	 */
	Object register_lock = new Object();
	/**
	 * Maps each SocketChannel to the bytes read from it that are not yet written to its peer.
	 */
	Properties buffers = new Properties();
	public Properties dest = null;
	public int connection_count = 0;
	/**
	 * Set to false when accept hits an IOException, such as failing to connect to the destination.
	 */
	public boolean online = true;
	Object count_lock = new Object();
	public long last_activity = System.currentTimeMillis();
	public double lat = 0d;
	public double lon = 0d;
	Properties ip_cache = new Properties();
	DataProcessor2 dp2 = null;
	boolean threaded = false;
	Properties prefs = null;
	/**
	 * Derived from dest by getHash when constructed.
	 */
	public String current_hash = "";
	
	public DataProcessor(Properties dest, boolean threaded, Properties prefs){
		this.dest = dest;
		this.threaded = threaded;
		this.prefs = prefs;
		dp2 = new DataProcessor2(this);
		try {
			selector = Selector.open();
		} catch (IOException e) {}    // get an open Selector
		current_hash = getHash(dest);
	}
	public static String getHash(Properties dest){
		String s = "";
		s = s + dest.getProperty("ssl_keystore", "builtin") + dest.getProperty("ssl_keystore_pass", "") + dest.getProperty("ssl_key_pass", "");
		s = s + dest.getProperty("host") + ":" + dest.getProperty("port");
		return s;
	}
	public void run(){
		try{
			// Threaded mode runs DataProcessor2's loop in place of everything below.
			if(threaded){
				dp2.run();
				return;
			}
			Worker.startWorker(new Runnable(){
				public void run(){
					Thread.currentThread().setName("Socket timeout cleanup thread:" + dest.getProperty("host") + ":" + dest.getProperty("port"));
					// Every 10 seconds scans a snapshot of the registered keys, so keys added or
					// cancelled meanwhile do not disturb the loop.
					while(selector.isOpen()){
						Object keys[] = selector.keys().toArray();
						Thread.currentThread().setName("Socket timeout cleanup thread:" + dest.getProperty("host") + ":" + dest.getProperty("port") + ":" + keys.length);
						for(int x=0; x<keys.length; x++){
							SelectionKey key = (SelectionKey)keys[x];
							if(key != null){
								Properties at = (Properties)key.attachment();
								Properties at2 = (Properties)at.get("at");
								SocketChannel sc = (SocketChannel)at.get("channel");
	
								Thread.currentThread().setName("Socket timeout cleanup thread:" + dest.getProperty("host") + ":" + dest.getProperty("port") + ":" + sc.socket());
								// A pair closes only when both sides have been idle over 600000 ms
								// (10 minutes); a missing timestamp parses as 0 and counts as
								// idle.
								if(!at.getProperty("killed", "").equals("true") && 
									(
										System.currentTimeMillis()-Long.parseLong(at.getProperty("last_activity", "0")) > 1000*60*10 &&
										System.currentTimeMillis()-Long.parseLong(at2.getProperty("last_activity", "0")) > 1000*60*10
									)
								){
									CommonBalancer.log("SERVER", 0, "Closing socket due to timeout:" + dest.getProperty("host") + ":" + dest.getProperty("port") + "    " + sc.socket());
									killConnection(key);
								}
							}
						}
						Thread.currentThread().setName("Socket timeout cleanup thread:" + dest.getProperty("host") + ":" + dest.getProperty("port") + ":" + keys.length);
						try{Thread.sleep(10000);}catch(Exception e){}
					}
				}
			});
			while(selector.isOpen()){ // forever		
				// select() returns 0 when accept wakes it with nothing ready, which ends this
				// inner loop so the outer loop can wait on register_lock.
				while (selector.isOpen() && (selector.select() > 0)) {  // wait for a key to be ready
					pauseSelector();
					Set readyKeys = selector.selectedKeys();
					Iterator readyItor = readyKeys.iterator();
					while (readyItor.hasNext()) {
						// Get the key representing the Channel
						SelectionKey key = (SelectionKey)readyItor.next();
						// Removing the key from the selected set stops it being handled again
						// after the next select.
						readyItor.remove();
						try{
							if (key.isValid()) {
								if(key.isReadable())
									read(key, false);
								
								// Re-checked because the readable pass may have killed the pair; a
								// writable key means a stalled destination, so read is called with
								// swapping to flush its peer's pending bytes toward it.
								if(key.isValid() && key.isWritable())
									read(key, true);
								
							}
						}catch(Exception e){
							e.printStackTrace();
							killConnection(key);
							key.cancel();
						}
					}
				}
				pauseSelector();
			}
		}catch(Exception e){
			CommonBalancer.log("SERVER", 0, e);
		}
	}
	/**
	 * Entering and leaving the lock blocks until any accept holding it has released it.
	 */
	public void pauseSelector(){
		synchronized (register_lock) {
			// waits until any pending channel registration has finished
		}
	}
	/**
	 * Idempotent through the "killed" flag on both attachments, so the pair's count is decremented
	 * once even when both keys or the cleanup thread reach here.
	 */
	public void killConnection(SelectionKey key){
		Properties at = (Properties)key.attachment();
		Properties at2 = (Properties)at.get("at");
		if(at.getProperty("killed", "false").equals("true"))
			return;
		if(at2.getProperty("killed", "false").equals("true"))
			return;
		at.put("killed", "true");
		at2.put("killed", "true");
		SocketChannel channel1 = (SocketChannel)at.get("channel");
		SocketChannel channel2 = (SocketChannel)at2.get("channel");
		try{	channel1.socket().close();	}catch(IOException e){}
		try{	channel1.close();	}catch(IOException e){}
		try{	channel2.socket().close();	}catch(IOException e){}
		try{	channel2.close();	}catch(IOException e){}
		buffers.remove(channel1);
		buffers.remove(channel2);
		// Closing a channel also cancels its keys, so the peer's key needs no explicit cancel.
		key.cancel();
		synchronized(count_lock){
			connection_count--;
		}
	}
	
	/**
	 * With swap_read_write the key belongs to the stalled receiving channel, so the roles flip:
	 * channel1 becomes its peer and at becomes the peer's attachment, making channel2 the key's
	 * own channel. Bytes are read from channel1 into its buffer and written on to channel2; a
	 * negative bytesRead ends the pair.
	 */
	public void read(SelectionKey key, boolean swap_read_write) throws IOException {
		SocketChannel channel1 = (SocketChannel)key.channel();
		Properties at = (Properties)key.attachment();
		if(swap_read_write){
			channel1 = (SocketChannel)(at.get("channel"));
			at = (Properties)(at.get("at"));
		}
		SocketChannel channel2 = (SocketChannel)at.get("channel");
		ByteBuffer buffer = (ByteBuffer)buffers.get(channel1);
		int bytesRead = 0;
		SSLEngine engine = (SSLEngine)at.get("engine");
		NioSslPeer niossl = (NioSslPeer)at.get("niossl");
		
		// Only the client-side attachment has secure "true"; both attachments get the flag only
		// when TLS is enabled.
		if(dest.getProperty("ssl", "false").equalsIgnoreCase("true") && at.getProperty("secure").equals("true")){
			// peerNetData is kept between reads: it may hold ciphertext read during the handshake or part of a record.
			bytesRead = channel1.read(niossl.peerNetData);
			// Leftover ciphertext from an earlier read is processed even if this read returned
			// nothing.
			if(bytesRead>0 || niossl.peerNetData.position()>0) {
				try{
					niossl.peerNetData.flip();
					boolean underflow = false;
			        // Unwraps one record per pass into the client buffer until a partial record
			        // remains or the input is empty.
			        while(!underflow && niossl.peerNetData.hasRemaining()) {
			        	niossl.peerAppData.clear();
			            SSLEngineResult result = engine.unwrap(niossl.peerNetData, niossl.peerAppData);
			            switch (result.getStatus()) 
			            {
			                case OK:
			                    niossl.peerAppData.flip();
			                    buffer.put(niossl.peerAppData);
			                    break;
			                // The enlarged buffer is retried on the same record in the next pass.
			                case BUFFER_OVERFLOW:
			                    niossl.peerAppData = niossl.enlargeApplicationBuffer(engine, niossl.peerAppData);
			                    break;
			                // A partial record stays in peerNetData to be completed by the next
			                // channel read.
			                case BUFFER_UNDERFLOW:
			                    niossl.peerNetData = niossl.handleBufferUnderflow(engine, niossl.peerNetData);
			                    underflow = true;
			                    break;
			                case CLOSED:
			                    CommonBalancer.log("SERVER", 1, "Client wants to close connection...");
			                    niossl.closeConnection(channel1, engine);
			                    CommonBalancer.log("SERVER", 1, "Goodbye client!");
			                    // Setting -1 makes the code below tear down the pair.
			                    bytesRead = -1;
			                    break;
			                default:
			                    throw new IllegalStateException("Invalid SSL status: " + result.getStatus());
			            }
			        }
					// Compaction moves unconsumed ciphertext to the front and returns the buffer
					// to write mode; after underflow the buffer from handleBufferUnderflow is kept
					// as returned.
					if(!underflow)
						niossl.peerNetData.compact();
				}catch(Exception e){
					CommonBalancer.log("SERVER", 0, e);
				}
			}
		}
		else{
			bytesRead = channel1.read(buffer);
		}
		try{
		// A non-empty buffer with no new bytes still holds data that an earlier write could not
		// send.
		if ((bytesRead > 0) || (buffer.position() > 0)) {
			// Only fresh bytes refresh both sides' timestamps, which keeps the cleanup thread from
			// closing an active pair.
			if(bytesRead>0){
				at.put("last_activity", System.currentTimeMillis() + "");
				((Properties)at.get("at")).put("last_activity", System.currentTimeMillis() + "");
			}
	
			// Only the client-side attachment can have this flag; bytes build up unforwarded until
			// the blank line ending the header arrives.
			if(at.getProperty("waiting_headers","false").equals("true")){
				// A flipped duplicate leaves the buffer's own position untouched; note that
				// array() decodes the whole backing array, not only the filled part.
				ByteBuffer temp = buffer.duplicate();
				temp.flip();
				String header = new String(temp.array());
				if(header.indexOf("\r\n\r\n")>=0){
					// A matching header is answered with a redirect and never reaches the
					// destination; otherwise the flag is cleared and the header is forwarded
					// below.
					if(Common.do_search("REGEX:" + dest.getProperty("matches_pattern", "*"), header.toUpperCase(), false, 0)){
						// The request line "GET /a/b HTTP/1.1" yields "/a/b" from between the
						// first and last space.
						String url = header.substring(0, header.indexOf("\r\n")).trim();
						url = url.substring(url.indexOf(" ")+1, url.lastIndexOf(" "));
						
						String redirect_url = dest.getProperty("redirect_url");
						url = Common.url_decode(url);
						// A decoded path containing "..", CR or a backslash is replaced by "/".
						if(url.indexOf("..")>=0|| url.indexOf("\r")>=0|| url.indexOf("\\")>=0){
							url = "/";
						}
						if(redirect_url.endsWith("/") && url.startsWith("/")){
							url = url.substring(1);
						}
						redirect_url = redirect_url + Common.url_encode(url, "/?+&");
						ByteBuffer b = ByteBuffer.wrap(("HTTP/1.1 302 Found\r\nLocation: " + redirect_url + "\r\n\r\n").getBytes("UTF8"));

						if(dest.getProperty("ssl", "false").equalsIgnoreCase("true") && at.getProperty("secure").equals("true")){
							writeSSL(channel1, engine, b, niossl);
						}
						else{
							channel1.write(b);
						}
						// Closes the pair right after the redirect is sent.
						bytesRead = -1;
					}
					else{
						at.put("waiting_headers", "false");
					}
				}
			}
			if(at.getProperty("waiting_headers","false").equals("false")){
				buffer.flip();
				// Write the buffer to the outbound channel
				if(dest.getProperty("ssl", "false").equalsIgnoreCase("true") && at.getProperty("secure").equals("false")){
					writeSSL(channel2, engine, buffer, niossl);
				}
				else{
					int bytesSent = channel2.write(buffer);
					// When the receiver accepts nothing, reading from the sender stops (interest
					// 0) and the receiver is watched for writability; registering an already
					// registered channel updates its interest and attachment.
					if(bytesSent==0){
						channel1.register(selector, 0, at);
						channel2.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE, at.get("at"));
					}
					else{
						// Once the swapped path has sent data, both sides return to plain read
						// interest.
						if(swap_read_write){
							channel1.register(selector, SelectionKey.OP_READ, at);
							channel2.register(selector, SelectionKey.OP_READ, at.get("at"));
						}
					}
				}
				// Any unsent bytes move to the front and are retried on the next event.
				buffer.compact();
			}
		}
		}catch(Exception e){
			bytesRead = -1;
		}
		if (bytesRead < 0) {
			CommonBalancer.log("SERVER", 0, "DISCONNECTED:" + at.getProperty("channel1_socket_str") + " -> " + at.getProperty("channel2_socket_str"));
			if(dest.getProperty("ssl", "false").equalsIgnoreCase("true"))
				niossl.handleEndOfStream(channel1, engine);
			buffers.remove(channel1);
			buffers.remove(channel2);
			killConnection(key);
		} 
	}
	/**
	 * The buffer's remaining bytes must fit into myAppData, or put throws BufferOverflowException.
	 * Each wrapped record is written fully before the next wrap, with the write repeated until all
	 * of it is sent, even on a non-blocking channel.
	 */
	public void writeSSL(SocketChannel channel, SSLEngine engine, ByteBuffer buffer, NioSslPeer niossl) throws IOException{
		CommonBalancer.log("SERVER", 1, "About to write to a client...");
		niossl.myAppData.clear();
        niossl.myAppData.put(buffer);
        niossl.myAppData.flip();
        while (niossl.myAppData.hasRemaining()) 
        {
            // A wrap call may consume only part of the data, so keep wrapping until all of it is sent.
        	niossl.myNetData.clear();
            SSLEngineResult result = engine.wrap(niossl.myAppData, niossl.myNetData);
            switch (result.getStatus()) 
            {
            case OK :
            	niossl.myNetData.flip();
                while (niossl.myNetData.hasRemaining()) {
                	channel.write(niossl.myNetData);
                }
                break;
            case BUFFER_OVERFLOW:
            	// The enlarged buffer is retried on the same data in the next pass.
            	niossl.myNetData = niossl.enlargePacketBuffer(engine, niossl.myNetData);
                break;
            case BUFFER_UNDERFLOW:
                throw new SSLException("Buffer underflow occured after a wrap. I don't think we should ever get here.");
            case CLOSED:
                // Returns with any unwrapped data left in myAppData.
                niossl.closeConnection(channel, engine);
                return;
            default:
                throw new IllegalStateException("Invalid SSL status: " + result.getStatus());
            }
        }
	}
	/**
	 * Key managers come from the keystore settings, with both passwords first passed through
	 * Common.encryptDecrypt.
	 */
	SSLContext createContext() throws Exception{
		SSLContext context = SSLContext.getInstance("TLSv1");
		context.init(CommonBalancer.createKeyManagers(dest.getProperty("ssl_keystore", "builtin"), Common.encryptDecrypt(dest.getProperty("ssl_keystore_pass", ""), false), Common.encryptDecrypt(dest.getProperty("ssl_key_pass",""), false)), null, new SecureRandom());
		return context;
	}
	public void accept(SocketChannel channel1, Socket sock1){
		// A blocking Socket is handled entirely by DataProcessor2.
		if(sock1!=null){
			dp2.accept(sock1);
			return;
		}

		SocketChannel channel2 = null;
		try {
			long start = System.currentTimeMillis();
			// Put into nonblocking mode
			channel1.configureBlocking(false);
			String ip = channel1.socket().getInetAddress().getHostAddress();
			try{
				if(!CommonBalancer.validate_ip(ip, ip_cache, (Vector<Object>)(dest.get("ip_restrictions")))){
					// Not alowed to access here
					CommonBalancer.log("SERVER", 0, "BANNED IP BLOCKED (Endpoint):" + ip);
					channel1.close();
					return;
				}
			}catch(Exception e){
				CommonBalancer.log("SERVER", 0, e);
				if(dest.get("ip_restrictions") != null){
					CommonBalancer.log("SERVER", 0, "IP BLOCKED (Endpoint), restriction check failed:" + ip);
					channel1.close();
					return;
				}
			}
			String channel1_socket_str = channel1.socket().getInetAddress().getHostAddress() + ":" + channel1.socket().getPort();
			CommonBalancer.log("SERVER", 0, "ACCEPTED: " + channel1_socket_str);
			Properties at1 = new Properties();
			Properties at2 = new Properties();
			if(dest.getProperty("ssl", "false").equalsIgnoreCase("true")){
				try{
					// If createContext fails, context stays null and createSSLEngine throws, so
					// the catch below closes the client.
					if (context == null) {
						if(dest.getProperty("ssl", "false").equalsIgnoreCase("true")){
							try{
								context = createContext();
							}
							catch(Exception e){
								CommonBalancer.log("SERVER", 0, e);
							}
						}
					}
					SSLEngine engine = context.createSSLEngine();
			        engine.setUseClientMode(false);
			        engine.beginHandshake();
				    
				    NioSslPeer niossl = new NioSslPeer();
			        // A throwaway session supplies the buffer sizes and is invalidated afterwards.
			        SSLSession dummySession = context.createSSLEngine().getSession();
			        niossl.myAppData = ByteBuffer.allocate(dummySession.getApplicationBufferSize());
			        niossl.myNetData = ByteBuffer.allocate(dummySession.getPacketBufferSize());
			        niossl.peerAppData = ByteBuffer.allocate(dummySession.getApplicationBufferSize());
			        niossl.peerNetData = ByteBuffer.allocate(dummySession.getPacketBufferSize());
			        dummySession.invalidate();
			        
					if (!niossl.doHandshake(channel1, engine)) {
						channel1.close();
						CommonBalancer.log("SERVER", 0, "1:Connection closed due to handshake failure. " + channel1_socket_str);
						return;
					}
					at1.put("engine", engine);
					at2.put("engine", engine);
					at1.put("niossl", niossl);
					at2.put("niossl", niossl);
					// Both attachments share one engine and NioSslPeer; the flag marks which side
					// is the TLS client.
					at1.put("secure", "true");
					at2.put("secure", "false");
				}catch(Exception e){
					channel1.close();
					CommonBalancer.log("SERVER", 0, "2:Connection closed due to handshake failure. " + channel1_socket_str);
					CommonBalancer.log("SERVER", 0, e);
					return;
				}
			}
			// Open the connection to the destination server
			channel2 = SocketChannel.open(new InetSocketAddress(dest.getProperty("host"), Integer.parseInt(dest.getProperty("port"))));

			// Put into nonblocking mode
			channel2.configureBlocking(false);
			
			// Set up the buffers
			// The client side holds whole TLS records' plaintext (up to 16 KB each), or a whole HTTP header when waiting for it.
			buffers.put(channel1, ByteBuffer.allocate(dest.getProperty("ssl", "false").equalsIgnoreCase("true") || dest.getProperty("waiting_headers", "false").equals("true") ? 65536 : 1024));
			buffers.put(channel2, ByteBuffer.allocate(1024));

			
			String channel2_socket_str = channel2.socket().getInetAddress().getHostAddress() + ":" + channel2.socket().getPort();

			at1.put("channel1_socket_str", channel1_socket_str);
			at1.put("channel2_socket_str", channel2_socket_str);
			at2.put("channel1_socket_str", channel1_socket_str);
			at2.put("channel2_socket_str", channel2_socket_str);
			at1.put("at", at2);	// this is the destination
			at2.put("at", at1);	// this is the source
			at1.put("last_activity", System.currentTimeMillis() + "");
			at2.put("last_activity", System.currentTimeMillis() + "");

			CommonBalancer.log("SERVER", 0, "CONFIGURING (" + (System.currentTimeMillis() - start) + "): " + channel1_socket_str + " -> " + channel2_socket_str);
			if(dest.getProperty("proxy_protocol_v1", "true").equals("true")){
				ByteBuffer b = ByteBuffer.wrap(("PROXY TCP" + (ip.indexOf(":")>=0 ? "6 " : "4 ") + ip + " " + dest.getProperty("host") + " " + channel1.socket().getPort() + " " + dest.getProperty("port") + "\r\n").getBytes("UTF8"));
				channel2.write(b);
			}
			
			// at1 goes with the client channel, so its "channel" is the destination, and at2 is
			// the reverse.
			at1.put("channel", channel2);
			at1.put("waiting_headers", dest.getProperty("waiting_headers", "false"));
			at2.put("channel", channel1);
			
			// Ciphertext read along with the handshake brings no new read event, so it is forwarded below,
			// before the selector may read this channel.
			boolean leftover = at1.get("niossl") != null && ((NioSslPeer)at1.get("niossl")).peerNetData.position()>0;
			SelectionKey key1 = null;
			// The wakeup makes a blocked select() return; the loop then waits in pauseSelector
			// until both registrations are done.
			synchronized(register_lock){
	        	selector.wakeup();
				// With leftover ciphertext, read interest stays off so the selector does not read
				// this channel while accept forwards that data itself.
				key1 = channel1.register(selector, leftover ? 0 : SelectionKey.OP_READ, at1); // this is the source
		        channel2.register(selector, SelectionKey.OP_READ, at2); // this is the destination
			}
			synchronized(count_lock){
				connection_count++;
			}
			last_activity = System.currentTimeMillis();
			CommonBalancer.log("SERVER", 0, "CONFIGURED (" + (System.currentTimeMillis() - start) + "): " + channel1_socket_str + " -> " + channel2_socket_str);
			// After the leftover is forwarded, read interest is turned on unless that read killed
			// the pair, and the wakeup makes select pick up the change.
			if(leftover){
				read(key1, false);
				if(key1.isValid()){
					key1.interestOps(SelectionKey.OP_READ);
					selector.wakeup();
				}
			}
		} catch (IOException t) {
			// Closes both channels and drops their buffers when the destination was opened.
			online = false;
			try {
				channel1.close();
			} catch (IOException ex) {}
			if(channel2 != null){
				try{	channel2.close();	}catch(IOException ex){}
				buffers.remove(channel1);
				buffers.remove(channel2);
			}
			return;
		}
	}
}
