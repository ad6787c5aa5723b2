/*
 * Serves the admin page for every request. A POST to /save is handled first: the urlencoded form
 * is parsed, its token is checked against router.valid_tokens, and the submitted prefs text is
 * parsed through a temporary file. If that text holds a servers Vector, it is installed, saved and
 * reloaded under the router's lock. The page is then built from the configured servers in
 * router.prefs, matched by position with the running Server objects in router.server_info,
 * followed by the prefs file on disk and the shared log. Each rendered page registers a fresh
 * token, so each form it carries can be submitted once.
 */
package com.branevik;

import com.branevik.client.Common;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * The admin UI: a page with the servers, their endpoints, counters and the log, and a form that
 * saves edited prefs (prefs.XML text) through the router.
 */
public class RouterUI implements HttpHandler {
	/**
	 * handle dereferences this on every request, so it has to be set before the admin server takes
	 * traffic.
	 */
	public static Router router = null;

	public void handle(HttpExchange ex) throws IOException {
		String msg = "";
		try {
			if (ex.getRequestMethod().equals("POST") && ex.getRequestURI().getPath().equals("/save")) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				Common.streamCopier(ex.getRequestBody(), baos, false, true, true);
				Properties form = new Properties();
				// The body is split on & and each pair at its first =, so a value may itself
				// contain =. A + becomes a space before URL-decoding. Pairs with an empty key (=x)
				// or with no = are dropped. A later duplicate key overwrites an earlier one.
				String[] pairs = new String(baos.toByteArray(), StandardCharsets.UTF_8).split("&");
				for (int x = 0; x < pairs.length; x++)
					if (pairs[x].indexOf("=") > 0)
						form.put(pairs[x].substring(0, pairs[x].indexOf("=")), Common.url_decode(pairs[x].substring(pairs[x].indexOf("=") + 1).replace('+', ' ')));
				// Removing the token makes it single-use: a resubmitted form or an unknown token
				// finds no entry and is refused without touching the prefs.
				if (router.valid_tokens.remove(form.getProperty("token", "")) == null) {
					msg = "Expired form, reload the page.";
				} else {
					// readXMLObject takes a path, so the submitted text goes through a temporary
					// file that is deleted once it has been parsed.
					File tmp = File.createTempFile("prefs", ".XML");
					Files.write(tmp.toPath(), form.getProperty("prefs", "").getBytes(StandardCharsets.UTF_8));
					Object o = Common.readXMLObject(tmp.getPath());
					tmp.delete();
					// Only a Properties root with a Vector under servers is accepted; anything
					// else leaves the running prefs as they were.
					if (!(o instanceof Properties) || !(((Properties) o).get("servers") instanceof Vector)) {
						msg = "Not saved: the prefs must be a prefs element holding a servers list.";
					} else {
						// Holding the router's lock keeps the swap, the write to disk and the
						// reload together as one step against other code locking the router.
						synchronized (router) {
							router.prefs = (Properties) o;
							router.savePrefs();
							router.reloadPrefs();
						}
						msg = "Saved.";
					}
				}
			}
		} catch (Exception e) {
			// Any failure in parsing or saving is logged and shown as the page message, and the
			// page is still rendered below.
			CommonBalancer.log("HTTP_SERVER", 0, e);
			msg = "Error: " + e;
		}
		// A new token is issued on every response, errors included, so the form on each page can
		// be submitted once.
		String token = Common.makeBoundary(20);
		router.valid_tokens.put(token, System.currentTimeMillis() + "");
		StringBuffer html = new StringBuffer("<html><head><title>Load balancer " + Router.version + "</title></head><body>");
		html.append("<h1>Load balancer ").append(Router.version).append("</h1><p>").append(esc(msg)).append("</p>");
		html.append("<h2>Servers</h2>");
		Vector servers = (Vector) router.server_info.get("servers");
		Vector configs = (Vector) router.prefs.get("servers");
		// Configs and running servers are paired by index. A config beyond the end of the running
		// list is shown as not running.
		for (int x = 0; configs != null && x < configs.size(); x++) {
			Properties config = (Properties) configs.elementAt(x);
			Server server = servers != null && x < servers.size() ? (Server) servers.elementAt(x) : null;
			html.append("<h3>").append(esc(config.getProperty("bind_ip") + ":" + config.getProperty("bind_port"))).append("</h3><ul>");
			html.append("<li>active: ").append(esc(config.getProperty("active", "true")));
			if (server != null) {
				html.append(", connections: ").append(server.count_total).append(", routed: ").append(server.count_success);
				html.append(", recent clients: ").append(server.recent_ips.size());
				if (!server.error_msg.equals(""))
					html.append(", error: ").append(esc(server.error_msg));
			} else {
				html.append(", not running");
			}
			html.append("</li></ul><table border=1><tr><th>endpoint</th><th>weight</th><th>online</th><th>connections</th></tr>");
			// A server without a Properties dest still gets a heading and an empty table, so prefs
			// saved without one stay visible and can be corrected.
			Vector endpoints = config.get("dest") instanceof Properties ? (Vector) ((Properties) config.get("dest")).get("endpoints") : new Vector();
			for (int xx = 0; xx < endpoints.size(); xx++) {
				Properties ep = (Properties) endpoints.elementAt(xx);
				String id = ep.getProperty("host") + ":" + ep.getProperty("port");
				// Endpoint statistics are looked up by the host:port key in the server's
				// data_processors. An endpoint with no processor shows - and 0.
				DataProcessor dp = server == null ? null : (DataProcessor) server.data_processors.get(id);
				html.append("<tr><td>").append(esc(id)).append("</td><td>").append(esc(ep.getProperty("weight", "1")));
				html.append("</td><td>").append(dp == null ? "-" : dp.online + "").append("</td><td>").append(dp == null ? "0" : dp.connection_count + "").append("</td></tr>");
			}
			html.append("</table>");
		}
		html.append("<h2>Prefs</h2><form method=post action=/save><input type=hidden name=token value=").append(token).append(">");
		html.append("<textarea name=prefs rows=30 cols=120>");
		try {
			// The textarea shows the file on disk, not router.prefs. It is read from the directory
			// named by the prefs system property (default ./). An unreadable file leaves the
			// textarea empty.
			html.append(esc(new String(Files.readAllBytes(new File(System.getProperty("crushbalance.prefs", "./") + "prefs.XML").toPath()), StandardCharsets.UTF_8)));
		} catch (IOException e) {
		}
		html.append("</textarea><br><input type=submit value=Save></form><h2>Log</h2><pre>");
		synchronized (CommonBalancer.log) {
			for (int x = 0; x < CommonBalancer.log.size(); x++)
				html.append(esc(CommonBalancer.log.elementAt(x) + "")).append("\n");
		}
		html.append("</pre></body></html>");
		byte[] b = html.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	/**
	 * & is replaced first so the entities added for <, > and " are not escaped a second time.
	 * Single quotes are left as they are.
	 */
	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
