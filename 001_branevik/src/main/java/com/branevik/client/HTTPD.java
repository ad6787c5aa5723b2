/*
 * Starts the HTTPS admin server from system properties. It builds key managers from the configured
 * keystore (the bundled one by default), a TLS context, a listener with a backlog of 100, and one
 * root context whose handler class is instantiated by reflection. Every failure is logged rather
 * than thrown, so callers have to check server before using it.
 */
package com.branevik.client;

import com.branevik.CommonBalancer;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

/**
 * The admin web server: HTTPS on branevik.agent.bind_ip:branevik.agent.port, handing every
 * request to the handler class named by com.branevik.server.httphandler.
 */
public class HTTPD {
	public static HttpsServer server = null;

	public static void main(String[] args) {
		try {
			String keystore = System.getProperty("com.branevik.server.httpssl_keystore", "builtin");
			String pass = System.getProperty("com.branevik.server.httpssl_keystore_pass", "");
			SSLContext context = SSLContext.getInstance("TLS");
			// The key password falls back to the store password when its own property is unset.
			context.init(CommonBalancer.createKeyManagers(keystore, pass, System.getProperty("com.branevik.server.httpssl_keystore_key_pass", pass)), null, new SecureRandom());
			server = HttpsServer.create(new InetSocketAddress(System.getProperty("branevik.agent.bind_ip", "0.0.0.0"), Integer.parseInt(System.getProperty("branevik.agent.port", "8090"))), 100);
			server.setHttpsConfigurator(new HttpsConfigurator(context));
			server.createContext("/", (HttpHandler) Class.forName(System.getProperty("com.branevik.server.httphandler")).getDeclaredConstructor().newInstance());
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
			// getAddress reports the bound port, so a configured port 0 logs the port the system
			// actually chose.
			CommonBalancer.log("HTTP_SERVER", 0, "Admin UI listening on https://" + System.getProperty("branevik.agent.bind_ip", "0.0.0.0") + ":" + server.getAddress().getPort() + "/");
		} catch (Exception e) {
			CommonBalancer.log("HTTP_SERVER", 0, e);
		}
	}
}
