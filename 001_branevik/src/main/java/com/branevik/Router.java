/*
 * Starts the load balancer. main handles the -i and -r service flags, sets system properties for
 * the embedded HTTPD admin interface, loads prefs, starts HTTPD on a worker thread, may open a
 * browser, and then calls run(). run starts GeoIP, checks registration, builds the Server list
 * through reloadPrefs, and starts four endless loops on the executor: a backend probe every
 * second, a reset of ip_cache_frequency, a five-minute reset of the IP caches, and repeated
 * registration checks. reloadPrefs matches configured servers to running Server objects by their
 * position in the list. prefs, server_info, the IP caches and code_validated are shared between
 * these threads.
 */
package com.branevik;

import com.branevik.client.Common;
import com.branevik.client.HTTPD;
import com.branevik.client.Worker;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Router{
	static final String version = "1.1.1";
	Properties prefs = null;

	/**
	 * Runs every Server and every background loop; none of the loops ever returns.
	 */
	ExecutorService executor = Executors.newCachedThreadPool();
	GeoIP geoip = new GeoIP();
	public Properties valid_tokens = new Properties();
	long pong = System.currentTimeMillis();
	public Vector messages = new Vector();
	Properties ui_cache = null;
	Properties server_info = new Properties();
	
	long running_id = System.currentTimeMillis();
	/**
	 * Cleared every five minutes, while ip_cache_frequency is cleared every ten seconds.
	 */
	public Properties ip_cache = new Properties();
	public Properties ip_cache_frequency = new Properties();
	
	boolean code_validated = false;
	
	public static void main(String args[]){
		// Both flags exit after the service action without starting the balancer.
		if(args != null && args.length > 0 && args[0].equals("-i")){
			Common.install_windows_service(512, "CrushBalance", "CrushBalance.jar");
			System.exit(0);
		}else if(args != null && args.length > 0 && args[0].equals("-r")){
			Common.remove_windows_service("CrushBalance", "CrushBalance.jar");
			System.exit(0);
		}
		
		System.setProperty("branevik.worker.v8", "true");
		System.setProperty("com.branevik.server.httphandler", "com.branevik.RouterUI");
		System.setProperty("com.branevik.server.httpssl", "true");
		if(System.getProperty("branevik.agent.port")==null){
			System.setProperty("branevik.agent.port", "8090");
		}
		CommonBalancer.log = new Vector();
		try{
			Router router = new Router();
			router.loadPrefs();
			if(router.prefs.getProperty("admin_keystore_path", "").equals("")==false){
				System.setProperty("com.branevik.server.httpssl_keystore", router.prefs.getProperty("admin_keystore_path"));
				System.setProperty("com.branevik.server.httpssl_keystore_pass", Common.encryptDecrypt(router.prefs.getProperty("admin_keystore_pass"), false));
				System.setProperty("com.branevik.server.httpssl_keystore_key_pass", Common.encryptDecrypt(router.prefs.getProperty("admin_keystore_key_pass"), false));
			}
			// Replaces any branevik.agent.port set earlier, including one given on the command
			// line, with the prefs value or 8090.
			System.setProperty("branevik.agent.port", router.prefs.getProperty("admin_https_port", "8090"));
			System.setProperty("branevik.agent.bind_ip", router.prefs.getProperty("admin_https_bind_ip", "0.0.0.0"));
			RouterUI.router = router;
			Worker.startWorker(new Runnable(){
				public void run(){
					HTTPD.main(args);
				}
			});
			// The browser is opened only when the program is started with no arguments.
			if(args==null || args.length==0){
				// Without a desktop (headless, or no browser) the balancer starts all the same.
				try{
					Desktop.getDesktop().browse(new URI("https://127.0.0.1:"+System.getProperty("branevik.agent.port", "8090")+"/"));
				}catch(Exception e){
					CommonBalancer.log("SERVER", 0, e);
				}
			}
			// run() returns once its loops are submitted; the executor's threads keep the process
			// alive.
			router.run();
		}catch(Exception e){
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	public void loadPrefs(){
		// The property value is used as a directory prefix with "prefs.XML" appended directly, so
		// it must end with a separator: "conf" would give "confprefs.XML".
		prefs = (Properties)CommonBalancer.readXMLObject(System.getProperty("crushbalance.prefs", "./")+"prefs.XML");
		if(prefs==null){
			prefs = new Properties();
			Vector servers = new Vector();
			prefs.put("servers", servers);
			
			Properties server = new Properties();
			server.put("server_ip", "www.server.example");
			server.put("bind_ip", "0.0.0.0");
			server.put("bind_port", "8091");
			server.put("nearby", "false");
			
			Properties dest = new Properties();
			server.put("dest", dest);
			
			Vector endpoints = new Vector();
			dest.put("endpoints", endpoints);
			
			Properties p = new Properties();
				p.put("host", "127.0.0.1");
				p.put("port", "8083");
				p.put("weight", "1");
				p.put("sticky", "ip");
				p.put("ping_interval", "10000");
				endpoints.addElement(p);
			p = new Properties();
				p.put("host", "127.0.0.1");
				p.put("port", "8084");
				p.put("weight", "1");
				p.put("sticky", "ip");
				// checkOnline multiplies ping_interval by 1000, so it is in seconds: 10 is ten
				// seconds, while 10000 above is about 2.8 hours.
				p.put("ping_interval", "10");
				endpoints.addElement(p);
			
			servers.addElement(server);
			
			try{
				CommonBalancer.writeXMLObject(System.getProperty("crushbalance.prefs", "./")+"prefs.XML", prefs, "prefs");
			}catch(Exception e){
				CommonBalancer.log("SERVER", 0, e);
			}
		}
	}

	public void run() {
		try{
			geoip.init(prefs.getProperty("server_ip", "www.server.example"));
		}catch(Exception e){
			CommonBalancer.log("SERVER", 0, e);
		}
		
		// Must run before reloadPrefs, which creates new Servers only while code_validated is
		// true.
		code_validated = CommonBalancer.check_code(prefs.getProperty("registration_name", ""), prefs.getProperty("registration_email", ""), prefs.getProperty("registration_code", ""));
		if(code_validated==false){
			CommonBalancer.log("SERVER", 0, "********CrushBalance requires an enteprise code to process connections.  CrushBalance is unregistered currently!**********");
		}

		// Starts empty, so the first reloadPrefs call treats every configured server as new.
		final Vector servers = new Vector();
		server_info.put("servers", servers);
		
		// Reads prefs.XML again, replacing the prefs object that loadPrefs set.
		reloadPrefs();
		
		executor.execute(new Runnable(){
			public void run() {
				Thread.currentThread().setName("Dataprocessor Online Checker");
				while (true) {
					checkOnline();
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
				}
			}
		});

		// Resets the ip_cache_frequency so that heavy hammering IPs can get back in the game.
		executor.execute(new Runnable(){
			public void run() {
				Thread.currentThread().setName("Hammering IP banning reset thread");
				while (true) {
					try {
						Thread.sleep(10000);
						ip_cache_frequency.clear();
					} catch (Exception e) {
					}
				}
			}
		});
		
		// Works on a clone of the server list so that reloadPrefs can change the list during the
		// loop.
		executor.execute(new Runnable(){
			public void run() {
				Thread.currentThread().setName("IP cache reset thread");
				while (true) {
					try {
						Thread.sleep(1000 * 60 * 5);
						ip_cache.clear();
						Vector v = (Vector) server_info.get("servers");
						v = (Vector) v.clone();
						for(int x = 0; x < v.size(); x++){
							Server server = (Server)v.elementAt(x);
							Enumeration keys = server.data_processors.keys();
							while (keys.hasMoreElements()) {
								String key = keys.nextElement() + "";
								DataProcessor dp = (DataProcessor) server.data_processors.get(key);
								dp.ip_cache.clear();
							}
						}
					} catch (Exception e) {
					}
				}
			}
		});
		
		// Re-checks every hour while valid, every minute while not, and ten seconds after an
		// error; this loop never starts servers itself.
		executor.execute(new Runnable(){
			public void run() {
				Thread.currentThread().setName("License expiration checker");
				while (true) {
					try {
						code_validated = CommonBalancer.check_code(prefs.getProperty("registration_name", ""), prefs.getProperty("registration_email", ""), prefs.getProperty("registration_code", ""));
						if(code_validated){
							Thread.sleep(60 * 60 * 1000);
						}else{
							Thread.sleep(1000 * 60);
						}
					} catch (Exception e) {
						CommonBalancer.log("SERVER", 0, e);
						try { Thread.sleep(10000);} catch(InterruptedException ex){}
					}
				}
			}
		});
	}
	
	/**
	 * Index x of the configured list pairs with index x of the running list. For an existing
	 * Server it updates the config, restarts on a changed active flag or bind address, drops
	 * processors whose endpoint config changed, and replaces a shut-down Server. Extra configs
	 * start Servers only when registered, and running Servers with no config left are shut down
	 * from the end.
	 */
	public void reloadPrefs(){
		prefs = (Properties)CommonBalancer.readXMLObject(System.getProperty("crushbalance.prefs", "./")+"prefs.XML");
		
		Vector servers = (Vector)prefs.get("servers");
		Vector active_servers = (Vector)server_info.get("servers");
		
		for(int x=0; x<servers.size(); x++){
			Properties config = (Properties)servers.elementAt(x);
			
			if(x<active_servers.size()){
				Server server = (Server)active_servers.elementAt(x);
				server.config = config;
				boolean new_active = config.getProperty("active", "true").equals("true");
				
				// Shut down the running server if its active flag or bind IP/port changed.
				// An active_state of 0 means the server is not running.
				if(server.active_state != server.STATE_SHUTDOWN && (server.active!=new_active || server.bind_ip.equals(config.getProperty("bind_ip"))==false || (server.bind_port+"").equals(config.getProperty("bind_port"))==false)){
					server.shutdown_how(server.STATE_RESTART);
				}
				
				Enumeration keys = server.data_processors.keys();
				while (keys.hasMoreElements()) {
					String endpoint_id = keys.nextElement() + "";
					DataProcessor dp = (DataProcessor) server.data_processors.get(endpoint_id);
					
					String new_hash = "";
					Vector endpoints = (Vector)((Properties)config.get("dest")).get("endpoints");
					// The loop stops at the first host:port match; new_hash stays empty when that
					// endpoint is no longer configured.
					for(int xx=0; new_hash.equals("") && xx < endpoints.size(); xx++){
						Properties cur_endpoint = (Properties)endpoints.elementAt(xx);
						String cur_endpoint_id = cur_endpoint.getProperty("host")+":"+cur_endpoint.getProperty("port");
						if(endpoint_id.equals(cur_endpoint_id)){
							new_hash = DataProcessor.getHash(cur_endpoint);
						}
					}
					
					if(dp.current_hash.equals(new_hash)==false){
						server.data_processors.remove(endpoint_id);
						// removeAll with a singleton removes every dp_map entry that points to
						// this processor, not just one key.
						server.dp_map.values().removeAll(java.util.Collections.singleton(dp));
						try {
							// Closing the selector ends DataProcessor2.run's wait, which then
							// closes that processor's remaining sockets.
							dp.selector.close();
						} catch (IOException e) {
							CommonBalancer.log("SERVER", 0, e);
						}
					}
				}
				// A Server in shutdown state is not restarted; a new Server takes its index, and
				// the old object is dropped.
				if(server.active_state == server.STATE_SHUTDOWN && new_active){
					server = new Server(config, this);
					executor.execute(server);
					active_servers.setElementAt(server, x);
				}
			}else{
				if(code_validated){
					Server server = new Server(config, this);
					executor.execute(server);
					active_servers.addElement(server);
				}
			}
		}
		// Removes from the end, so the positions of the remaining Servers stay aligned with the
		// configured list.
		while(active_servers.size()>servers.size()){
			Server server = (Server)active_servers.elementAt(active_servers.size()-1);
			server.shutdown();
			active_servers.removeElementAt(active_servers.size()-1);
		}
	}
	
	/**
	 * Probes a processor when it is offline or idle longer than ping_interval seconds: with 10,
	 * twelve seconds since last_activity triggers a two-second connect attempt. The probe never
	 * updates last_activity, so an idle processor is probed on every pass until accept() records
	 * traffic.
	 */
	public void checkOnline() {
		Vector active_servers = (Vector) server_info.get("servers");
		active_servers = (Vector) active_servers.clone();
		
		for (int x = 0; x < active_servers.size(); x++) {
			Server server = (Server) active_servers.elementAt(x);
			Enumeration keys = server.data_processors.keys();
			while (keys.hasMoreElements()) {
				DataProcessor dp = (DataProcessor) server.data_processors.get(keys.nextElement());
				if (dp.online == false || System.currentTimeMillis() - dp.last_activity > (Integer.parseInt(dp.dest.getProperty("ping_interval", "10")) * 1000)) {
					try {
						Socket sock = new Socket();
						sock.setSoTimeout(2000);
						sock.connect(new InetSocketAddress(dp.dest.getProperty("host"), Integer.parseInt(dp.dest.getProperty("port"))), 2000);
						sock.close();
						dp.online = true;
					} catch (Exception e) {
						dp.online = false;
					}
				}
			}
		}
	}
	
	/**
	 * synchronized so two saves cannot interleave on the .new file; the full write finishes before
	 * the old prefs.XML is deleted and the new file is renamed into place.
	 */
	public synchronized void savePrefs() throws Exception{
		// Write to prefs.XML.new first, then replace prefs.XML with it
		new File(System.getProperty("crushbalance.prefs", "./")+"prefs.XML.new").delete();
		Common.writeXMLObject(System.getProperty("crushbalance.prefs", "./")+"prefs.XML.new", prefs, "prefs");
		new File(System.getProperty("crushbalance.prefs", "./")+"prefs.XML").delete();
		new File(System.getProperty("crushbalance.prefs", "./")+"prefs.XML.new").renameTo(new File(System.getProperty("crushbalance.prefs", "./")+"prefs.XML"));
	}
}
