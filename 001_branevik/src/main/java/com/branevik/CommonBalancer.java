package com.branevik;

import com.branevik.client.Common;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

public class CommonBalancer {
	/** The in-memory log the admin UI shows, newest last. */
	public static Vector log = new Vector();
	static final int max_log_lines = 1000;
	static final String builtin_pass = "builtin";

	public static void log(String tag, int level, Object msg) {
		Common.log(tag, level, msg);
		if (level > 0)
			return;
		String s = msg instanceof Throwable ? msg.toString() : String.valueOf(msg);
		synchronized (log) {
			log.addElement(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date()) + "|" + tag + "|" + s);
			while (log.size() > max_log_lines)
				log.removeElementAt(0);
		}
	}

	public static Object readXMLObject(String path) {
		return Common.readXMLObject(path);
	}

	public static void writeXMLObject(String path, Object obj, String root) throws Exception {
		Common.writeXMLObject(path, obj, root);
	}

	/**
	 * The licence check. No registration scheme is part of this source, so every code is refused
	 * and the balancer stays unregistered.
	 */
	public static boolean check_code(String name, String email, String code) {
		return false;
	}

	/**
	 * Checks ip against rules: each rule is a Properties with "type" ("allow" or "deny") and "ip",
	 * a Common.do_search pattern. The first matching rule decides; no rules or no match allows.
	 * Verdicts are kept in cache.
	 */
	public static boolean validate_ip(String ip, Properties cache, Vector rules) {
		if (rules == null || rules.size() == 0)
			return true;
		String cached = cache.getProperty(ip);
		if (cached != null)
			return cached.equals("true");
		boolean allowed = true;
		for (int x = 0; x < rules.size(); x++) {
			Properties rule = (Properties) rules.elementAt(x);
			if (Common.do_search(rule.getProperty("ip", ""), ip, false, 0)) {
				allowed = !rule.getProperty("type", "allow").equalsIgnoreCase("deny");
				break;
			}
		}
		cache.put(ip, allowed + "");
		return allowed;
	}

	/** Great-circle distance in metres between two points given in degrees. */
	public static double distance(double lat1, double lat2, double lon1, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000d * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Key managers from a keystore file (PKCS12 or JKS), or from the bundled one for "builtin". */
	public static KeyManager[] createKeyManagers(String keystore, String storePass, String keyPass) throws Exception {
		KeyStore ks = KeyStore.getInstance(keystore.toLowerCase().endsWith(".jks") ? "JKS" : "PKCS12");
		if (keystore.equals("builtin")) {
			storePass = builtin_pass;
			keyPass = builtin_pass;
		}
		InputStream in = keystore.equals("builtin") ? CommonBalancer.class.getResourceAsStream("/com/branevik/builtin.p12") : new FileInputStream(keystore);
		try {
			ks.load(in, storePass.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, (keyPass == null || keyPass.equals("") ? storePass : keyPass).toCharArray());
		return kmf.getKeyManagers();
	}
}
