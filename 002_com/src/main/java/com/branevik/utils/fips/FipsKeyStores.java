/*
 * Where a keystore file is read from. This build reads FIPS and non-FIPS keystores through the
 * same KeyStore types (Fips.keyStore), so no converted copy is looked for: the path stands as the
 * caller gave it, which also keeps it valid as the key of the in-memory keystore cache.
 */
package com.branevik.utils.fips;

public final class FipsKeyStores {

	private FipsKeyStores() {
	}

	public static String path(String keystore) {
		return keystore;
	}
}
