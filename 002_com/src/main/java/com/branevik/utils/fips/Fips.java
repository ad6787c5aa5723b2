/*
 * FIPS mode switch and the few services the rest of the code takes from it. FIPS mode is off
 * unless the setting fips_mode is true (Common.System2); a validated FIPS module is not part of
 * this source, so module() is the JDK's own implementation of the calls made through it. refuse
 * throws FipsException for a use FIPS mode does not allow, unless the setting fips_allow_<feature>
 * lets it through; inForce records a change FIPS mode made to what was asked for.
 */
package com.branevik.utils.fips;

import com.branevik.client.Common;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

public final class Fips {

	private static SecureRandom random;
	private static final Module MODULE = new Module();

	private Fips() {
	}

	public static boolean on() {
		return Common.System2.getProperty("fips_mode", "false").equalsIgnoreCase("true");
	}

	/** The random source for keys and nonces: a DRBG in FIPS mode, the default otherwise. */
	public static synchronized SecureRandom random() {
		if (random == null) {
			try {
				random = on() ? SecureRandom.getInstance("DRBG") : new SecureRandom();
			} catch (GeneralSecurityException e) {
				random = new SecureRandom();
			}
		}
		return random;
	}

	/** Throws unless FIPS mode is off or the feature is allowed by a setting. */
	public static void refuse(String feature, String what) {
		if (!on()) return;
		if (Common.System2.getProperty("fips_allow_" + feature, "false").equalsIgnoreCase("true")) {
			Common.log("FIPS", 1, "allowed outside FIPS rules (" + feature + "): " + what);
			return;
		}
		throw new FipsException("FIPS mode does not allow " + what + " (" + feature + ")");
	}

	/** Records that FIPS mode changed what was asked for. */
	public static void inForce(String feature, String what) {
		Common.log("FIPS", 0, "FIPS mode (" + feature + "): " + what);
	}

	/** MD5, for the non-security uses that still need it (version 3 key fingerprints). */
	public static MessageDigest md5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (GeneralSecurityException e) {
			throw new FipsException("MD5 is not available: " + e.getMessage());
		}
	}

	public static KeyStore keyStore(String type) throws GeneralSecurityException {
		return KeyStore.getInstance(type);
	}

	public static Module module() {
		return MODULE;
	}

	/** The operations done inside the crypto module in one step. */
	public static final class Module {

		/** ECDH agreement followed by the concatenation KDF (NIST SP 800-56A): Hash(00000001 || Z || otherInfo), cut to keyLen. */
		public byte[] ecdhConcatKdf(PrivateKey priv, PublicKey pub, String hash, byte[] otherInfo, int keyLen) throws GeneralSecurityException {
			KeyAgreement ka = KeyAgreement.getInstance("ECDH");
			ka.init(priv);
			ka.doPhase(pub, true);
			MessageDigest md = MessageDigest.getInstance(hash);
			md.update(new byte[] { 0, 0, 0, 1 });
			md.update(ka.generateSecret());
			md.update(otherInfo);
			return Arrays.copyOf(md.digest(), keyLen);
		}
	}
}
