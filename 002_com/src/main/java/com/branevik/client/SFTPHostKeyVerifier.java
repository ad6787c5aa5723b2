package com.branevik.client;

/** OpenSSH known_hosts rules for host key entries. */
public class SFTPHostKeyVerifier {
	/**
	 * Whether a comma-separated known_hosts hosts field names host on port: a plain name stands for
	 * port 22, "[name]:port" for that port.
	 */
	public static boolean hostMatches(String hostsField, String host, int port) {
		if (hostsField == null || host == null)
			return false;
		String[] names = hostsField.split(",");
		for (int x = 0; x < names.length; x++) {
			String n = names[x].trim();
			int p = 22;
			if (n.startsWith("[") && n.indexOf("]") > 0) {
				String rest = n.substring(n.indexOf("]") + 1);
				n = n.substring(1, n.indexOf("]"));
				if (rest.startsWith(":")) {
					try {
						p = Integer.parseInt(rest.substring(1).trim());
					} catch (NumberFormatException e) {
						continue;
					}
				}
			}
			if (p == port && n.equalsIgnoreCase(host.trim()))
				return true;
		}
		return false;
	}

	/** The algorithm family of a key type: rsa, ecdsa, ed25519, dss, else the type itself. */
	public static String algorithmFamily(String keyType) {
		String t = keyType == null ? "" : keyType.toLowerCase();
		if (t.indexOf("rsa") >= 0)
			return "rsa";
		if (t.indexOf("ecdsa") >= 0)
			return "ecdsa";
		if (t.indexOf("ed25519") >= 0)
			return "ed25519";
		if (t.indexOf("dss") >= 0)
			return "dss";
		return t;
	}
}
