/*
 * Accepts TCP connections on a configured address and hands each one to a back-end DataProcessor
 * chosen for the client's IP. run() loops for good: it reads the bind settings from config and
 * opens either a blocking ServerSocket (when router prefs set threaded to "true") or a nonblocking
 * channel registered with a selector. It then passes each accepted connection to a cached thread
 * pool. Each pooled task counts the IP's connections and applies the hammering and restriction
 * checks. It then reuses the processor kept in dp_map or calls runRules to pick one by weighted
 * load or distance. shutdown_how sets active_state, which run() polls to restart or stop.
 */
package com.branevik;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Server implements Runnable {
	/**
	 * run() treats a positive state as running; -1 closes the listener and reopens it, and -2
	 * closes everything, shuts the executor and returns.
	 */
	final int STATE_SHUTDOWN = 0;
	final int STATE_ACTIVE = 1;
	final int STATE_RESTART = -1;
	final int STATE_KILL = -2;
	int active_state = STATE_ACTIVE; //0 shutdown, 1 active, -1 restart, -2 killed

	Properties config = null;
	Router router = null;
	ServerSocket ss = null;

	/**
	 * Maps client IP to its chosen DataProcessor so repeat clients return to the same endpoint.
	 */
	Properties dp_map = new Properties();
	/**
	 * Maps "host:port" to one DataProcessor per endpoint, created lazily in runRules.
	 */
	Properties data_processors = new Properties();

	ServerSocketChannel serverChannel = null;

	String bind_id = null;
	ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Inside the anonymous Runnable, this names the task, so this alias gives the counters a
	 * shared lock.
	 */
	Server server = this;

	/**
	 * Holds client location Properties from runRules, trimmed to the newest 9999.
	 */
	Vector recent_ips = new Vector();

	String bind_ip = null;
	int bind_port = 0;

	boolean active = true;
	String error_msg = "";

	Selector server_selector = null;

	long count_success = 0;
	long count_total = 0;

	public Server(Properties config, Router router) {
		this.config = config;
		this.router = router;
	}

	public void run() {
		// Time of the last logged bind failure, so repeated failures log at most once per 30
		// seconds.
		long last_error = 0;
		while (true) {
			// Settings are read again on every outer pass, so a restart binds with the current
			// config.
			bind_id = new StringBuffer(String.valueOf(config.getProperty("bind_ip"))).append(":").append(
					config.getProperty("bind_port")).toString();
			bind_port = Integer.parseInt(config.getProperty("bind_port"));
			bind_ip = config.getProperty("bind_ip");
			// When active is false nothing is bound and the inner loop just sleeps.
			active = config.getProperty("active", "true").equals("true");
			Thread.currentThread().setName(
					new StringBuffer("SERVER:").append(bind_id).append(" active=").append(active).toString());
			try {
				// The selector survives restarts and is reopened only after the outer catch sets
				// it to null.
				if (server_selector == null) {
					server_selector = Selector.open();
				}
				try {
					if (active_state > 0 && active) {
						if (router.prefs.getProperty("threaded", "false").equals("true")) {
							ss = new ServerSocket(bind_port, 1000, InetAddress.getByName(bind_ip));
							// The one-second timeout makes accept throw SocketTimeoutException, so
							// the loop regains control to check active_state.
							ss.setSoTimeout(1000);
						} else {
							// Create a nonblocking server socket channel
							serverChannel = ServerSocketChannel.open();
							serverChannel.configureBlocking(false);
							// Bind the server socket to the specified address and port
							serverChannel.socket().bind(new InetSocketAddress(bind_ip, bind_port));
							// Register the server socket channel, indicating an interest in
							// accepting new connections
							serverChannel.register(server_selector, SelectionKey.OP_ACCEPT);
						}
					}
				} catch (Exception e) {
					// With a bind failing every second, about one pass in thirty logs the
					// exception, while error_msg is updated every time.
					if ((System.currentTimeMillis() - last_error) > (1000 * 30)) {
						CommonBalancer.log("SERVER", 0, e);
						last_error = System.currentTimeMillis();
					}
					error_msg = new StringBuffer().append(new Date()).append(":ERROR:").append(e).toString();
					if (serverChannel != null)
						serverChannel.close();
					if (ss != null)
						ss.close();
					Thread.sleep(1000);
					// Retrying after a second re-reads config, so a fixed address can bind without
					// a restart.
					continue;
				}
				CommonBalancer.log("SERVER", 0, new StringBuffer(String.valueOf(bind_id)).append(" running.  active=")
						.append(active).toString());
				while (active_state > 0) {
					if (active == false) {
						Thread.sleep(1000);
						continue;
					}
					Iterator keys = null;
					// In threaded mode keys stays null and the loop below runs on ss alone.
					if (ss == null) {
						// Wait for an event one of the registered channels
						server_selector.select(1000);
						// Iterate over the set of keys for which events are available
						keys = server_selector.selectedKeys().iterator();
					}
					while ((ss != null && ss.isClosed() == false) || keys.hasNext()) {
						// A negative state leaves the accept loop so the restart or kill handling
						// below runs.
						if (active_state < 0) {
							break;
						}
						SelectionKey key = null;
						Socket sock1 = null;
						try {
							if (ss != null) {
								sock1 = ss.accept();
							} else {
								key = (SelectionKey) keys.next();
								// Removing the key matters because the selector never clears its
								// selected set; otherwise the same key is seen again.
								keys.remove();
								if (!key.isValid()) {
									continue;
								}
							}
						} catch (java.net.SocketTimeoutException se) {
							// A timeout ends this pass so the outer loop rechecks active_state.
							break;
						}
						if (sock1 != null || key.isAcceptable() == true) {
							// Accept the new connection
							SocketChannel channel1_tmp = null;
							try {
								if (sock1 != null) {
									// In threaded mode the accepted Socket itself is handed on,
									// and no channel exists.
									channel1_tmp = null;
								} else {
									// A nonblocking accept returns null when no connection is
									// pending.
									channel1_tmp = ((ServerSocketChannel) key.channel()).accept();
								}
							} catch (Exception e) {
								CommonBalancer.log("SERVER", 0, e);
								Thread.sleep(1000);
							}
							// A failed accept, or one with no connection waiting, has nothing to hand on.
							if (sock1 == null && channel1_tmp == null) {
								continue;
							}
							// Locked because pool tasks update count_success under the same
							// monitor.
							synchronized (server) {
								count_total++;
							}
							// Final copies let the anonymous task capture them; exactly one of the
							// two is non-null, so each close branches on socket1.
							final SocketChannel channel1 = channel1_tmp;
							final Socket socket1 = sock1;
							executor.execute(new Runnable() {
								public void run() {
									try {
										// Rechecked on the pool thread because a restart or kill
										// may have begun since the accept.
										if (active_state < 0 || router.code_validated == false) {
											if (socket1 == null) {
												channel1.close();
											} else {
												socket1.close();
											}
											if (router.code_validated == false)
												CommonBalancer
														.log(
																"SERVER",
																0,
																"********CrushBalance requires an enteprise code to process connections.  CrushBalance is unregistered currently!**********");
											return;
										}
										String ip = socket1 == null ? channel1.socket().getInetAddress().getHostAddress()
												: socket1.getInetAddress().getHostAddress();

										// The per-IP count is kept as a string in
										// router.ip_cache_frequency; the 100th connection stores
										// "100" and proceeds, while the 101st and later are
										// closed. This class only ever raises the count.
										int freq;
										synchronized (router.ip_cache_frequency) {
											freq = Integer.parseInt(router.ip_cache_frequency.getProperty(ip, "0")) + 1;
											router.ip_cache_frequency.put(ip, new StringBuffer(String.valueOf(freq))
													.toString());
										}
										if (freq > 100) {
											CommonBalancer.log("SERVER", 0,
													new StringBuffer("BANNED IP BLOCKED (HAMMERING):").append(ip)
															.toString());
											if (socket1 == null) {
												channel1.close();
											} else {
												socket1.close();
											}
											return;
										}

										// Checks the IP against the global ip_restrictions list,
										// using router.ip_cache.
										if (CommonBalancer.validate_ip(ip, router.ip_cache, (Vector) router.prefs
												.get("ip_restrictions")) == false) {
											CommonBalancer.log("SERVER", 0, new StringBuffer(
													"BANNED IP BLOCKED (Global):").append(ip).toString());

											if (socket1 == null) {
												channel1.close();
											} else {
												socket1.close();
											}
											return;
										}

										DataProcessor dp = (DataProcessor) dp_map.get(ip);
										// A missing or offline processor sends the client through
										// runRules again.
										if (dp == null || dp.online == false) {
											dp = runRules(ip);
										}
										// runRules returns null when no endpoint is online, so the
										// connection is closed.
										if (dp == null) {
											if (socket1 == null) {
												channel1.close();
											} else {
												socket1.close();
											}
										} else {
											// From here the processor owns the connection; only a
											// handed-off connection counts as a success.
											dp.accept(channel1, socket1);
											synchronized (server) {
												count_success++;
											}
										}
									} catch (Exception e) {
										CommonBalancer.log("SERVER", 0, e);
										// A connection that could not be routed is closed, not left open.
										try {
											if (socket1 == null) {
												channel1.close();
											} else {
												socket1.close();
											}
										} catch (IOException e1) {
										}
									}
								}
							});
						}
					}
				}
			} catch (Exception e) {
				CommonBalancer.log("SERVER", 0, e);
				try {
					// Every listener resource is closed so the next outer pass starts fresh.
					if (server_selector != null)
						server_selector.close();
					// A closed selector takes no channel, so the next pass opens a new one.
					server_selector = null;
					if (serverChannel != null)
						serverChannel.close();
					if (ss != null)
						ss.close();
					// The executor is shut down only on a kill, so a restart keeps the pool and
					// its processors.
					if (active_state < -1) {
						executor.shutdown();
					}
				} catch (IOException e1) {
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
				}
			}
			// A kill closes everything, sets the state to 0 for shutdown_how to see, and ends the
			// thread.
			if (active_state == STATE_KILL) {
				try {
					if (server_selector != null)
						server_selector.close();
					if (serverChannel != null)
						serverChannel.close();
					if (ss != null)
						ss.close();
					if (active_state < -1) {
						executor.shutdown();
					}
				} catch (IOException e1) {
				}
				active = false;
				active_state = STATE_SHUTDOWN;
				return;
			} else if (active_state == STATE_RESTART) {
				// State 0 tells shutdown_how the restart is under way but not yet finished.
				active_state = STATE_SHUTDOWN;
				try {
					if (serverChannel != null)
						serverChannel.close();
					if (ss != null)
						ss.close();
					// A registered channel's socket only closes once the selector drops its key.
					server_selector.selectNow();
					Thread.sleep(1500);
				} catch (Exception e1) {
				}
				// Back to 1; a waiting shutdown_how for a restart returns once it sees this.
				active_state = STATE_ACTIVE;
			}
			// A pass that gets here clears the last bind error.
			error_msg = "";
		}
	}

	public void shutdown() {
		shutdown_how(STATE_KILL);
	}

	public void shutdown_how(int how) {
		// run() watches active_state and acts on it between connections; a restart passes 0 on its
		// way back to 1, and is only done then.
		active_state = how;
		// Waits at most ten seconds. A kill returns once run() sets the state to 0; a restart
		// returns only when the state is 1 again.
		for (int x = 0; x < 10; x++) {
			if (active_state != how && (how != STATE_RESTART || active_state == STATE_ACTIVE)) {
				break;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Picks a DataProcessor for the client IP from config's dest endpoints, creating and starting
	 * processors for new endpoints. It returns null if none is online, and may record the choice
	 * in dp_map.
	 */
	public DataProcessor runRules(String ip) {
		String country = null;
		// A latitude of 0 means the client has no location; any lookup failure leaves it 0, which
		// skips distance ranking.
		double client_lat = 0d;
		double client_lon = 0d;
		Properties client_loc = null;
		try {
			if (router.geoip.enabled) {
				client_loc = router.geoip.getLoc(ip);
				client_lat = Double.parseDouble(client_loc.getProperty("lat"));
				client_lon = Double.parseDouble(client_loc.getProperty("lon"));
			}
		} catch (Exception e) {
			CommonBalancer.log("SERVER", 0, e);
		}

		// Serializes the pool tasks that create processors and update dp_map and recent_ips.
		synchronized (router.prefs) {
			Vector endpoints = (Vector) ((Properties) config.get("dest")).get("endpoints");
			int count_low = Integer.MAX_VALUE;
			Properties ep_count = null;
			int distance_low = Integer.MAX_VALUE;
			Properties ep_distance = null;
			for (int x = 0; x < endpoints.size(); x++) {
				Properties cur_endpoint = (Properties) endpoints.elementAt(x);
				String endpoint_id = new StringBuffer(String.valueOf(cur_endpoint.getProperty("host"))).append(":")
						.append(cur_endpoint.getProperty("port")).toString();
				DataProcessor cur_dp = (DataProcessor) data_processors.get(endpoint_id);
				if (cur_dp == null) {
					cur_dp = new DataProcessor(cur_endpoint, router.prefs.getProperty("threaded", "false").equals(
							"true"), router.prefs);
					data_processors.put(endpoint_id, cur_dp);
					// Each new processor runs on the shared executor.
					executor.execute(cur_dp);

					try {
						if (router.geoip.enabled) {
							Properties loc = router.geoip.getLoc(cur_endpoint.getProperty("host"));
							cur_dp.lat = Double.parseDouble(loc.getProperty("lat"));
							cur_dp.lon = Double.parseDouble(loc.getProperty("lon"));
						}
					} catch (Exception e) {
						CommonBalancer.log("SERVER", 0, e);
					}
				}
				if (client_lat != 0d && cur_dp.online) {
					// The distance is divided by 1000 and truncated; a strict < keeps the earlier
					// endpoint on a tie.
					int distance = (int) (CommonBalancer.distance(client_lat, cur_dp.lat, client_lon, cur_dp.lon) / 1000d);
					if (distance < distance_low) {
						distance_low = distance;
						ep_distance = cur_endpoint;
					}
				}
				// Weighted load is connection_count times weight, and the lowest wins. For
				// example, 4 connections at weight 2 gives 8, which beats 3 at weight 3 (9), so a
				// larger weight makes an endpoint look busier.
				if (cur_dp.connection_count * Integer.parseInt(cur_endpoint.getProperty("weight")) < count_low
						&& cur_dp.online) {
					ep_count = cur_endpoint;
					count_low = cur_dp.connection_count * Integer.parseInt(cur_endpoint.getProperty("weight"));
				}
			}
			// No online endpoint was found, so there is nothing to route to.
			if (ep_count == null) {
				return null;
			}
			DataProcessor dp = null;
			// In nearby mode with a placed client the mapping is always stored. Otherwise it is stored only when sticky
			// is "ip", which is the default.
			if (config.getProperty("nearby", "false").equals("true") && ep_distance != null) {
				String endpoint_id = new StringBuffer(String.valueOf(ep_distance.getProperty("host"))).append(":").append(
						ep_distance.getProperty("port")).toString();
				dp = (DataProcessor) data_processors.get(endpoint_id);
				dp_map.put(ip, dp);
			} else {
				String endpoint_id = new StringBuffer(String.valueOf(ep_count.getProperty("host"))).append(":").append(
						ep_count.getProperty("port")).toString();
				dp = (DataProcessor) data_processors.get(endpoint_id);
				if (ep_count.getProperty("sticky", "ip").equalsIgnoreCase("ip"))
					dp_map.put(ip, dp);
			}
			// Only located clients are recorded, and the oldest entries are dropped first.
			if (client_lat != 0d) {
				recent_ips.addElement(client_loc);
				while (recent_ips.size() > 9999) {
					recent_ips.removeElementAt(0);
				}
			}
			return dp;
		}
	}

}
