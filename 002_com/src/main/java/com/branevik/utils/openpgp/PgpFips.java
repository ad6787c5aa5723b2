/*
 * The FIPS gates of the OpenPGP code. Outside FIPS mode every gate lets everything through (and
 * hashForKey only fits the hash to the key). In FIPS mode only AES, the SHA-2 and SHA-3 hashes,
 * RSA of 2048 bits or more and ECDSA / ECDH on the NIST curves are used; anything else goes to
 * Fips.refuse, which throws unless a setting allows that feature.
 */
package com.branevik.utils.openpgp;

import com.branevik.utils.fips.Fips;

public final class PgpFips {

	private PgpFips() {
	}

	public static boolean on() {
		return Fips.on();
	}

	public static boolean isAes(int cipher) {
		return cipher == 7 || cipher == 8 || cipher == 9;
	}

	public static boolean nistCurve(EcCurves.Curve c) {
		return c == EcCurves.P256 || c == EcCurves.P384 || c == EcCurves.P521;
	}

	/** Whether signatures made with this hash can be checked. */
	public static boolean hashUsable(int hash) {
		return !on() || Hashes.isSha2(hash) || hash == 12 || hash == 14;
	}

	/** The hash to sign with: the preferred one, raised for ECDSA to one at least as long as the
	 *  curve (SHA-384 on P-384, SHA-512 on P-521), and to SHA-256 in FIPS mode when it is not SHA-2. */
	public static int hashForKey(PgpKey k, int preferred) {
		int h = on() && !Hashes.isSha2(preferred) ? 8 : preferred;
		EcCurves.Curve c = k.getCurve();
		if (k.algorithm == PgpKey.ECDSA && c != null && c.bits() > 256 && (h == 8 || h == 11 || h == 2 || h == 3 || h == 1))
			h = c.bits() > 384 ? 10 : 9;
		return h;
	}

	public static void cipher(int cipher, String what) {
		if (on() && !isAes(cipher)) Fips.refuse("pgp.cipher", (what == null ? "" : what + ": ") + Ciphers.name(cipher));
	}

	public static void encryptTo(PgpKey k) {
		if (on() && !approved(k, PgpKey.ECDH)) Fips.refuse("pgp.key", "encrypting to a " + k + " key");
	}

	public static void decryptWith(PgpKey k) {
		if (on() && !approved(k, PgpKey.ECDH)) Fips.refuse("pgp.key", "decrypting with a " + k + " key");
	}

	public static void signWith(PgpKey k, int hash) {
		if (on() && !(approved(k, PgpKey.ECDSA) && Hashes.isSha2(hash)))
			Fips.refuse("pgp.key", "signing with a " + k + " key and " + Hashes.name(hash));
	}

	public static void verifyWith(PgpKey k, int hash) {
		if (on() && !(approved(k, PgpKey.ECDSA) && hashUsable(hash)))
			Fips.refuse("pgp.key", "verifying a " + k + " signature made with " + Hashes.name(hash));
	}

	/** RSA of at least 2048 bits, or the elliptic-curve algorithm on a NIST curve. */
	private static boolean approved(PgpKey k, int ecAlgorithm) {
		if (k.algorithm == PgpKey.RSA || k.algorithm == PgpKey.RSA_E || k.algorithm == PgpKey.RSA_S)
			return k.getBitStrength() >= 2048;
		return k.algorithm == ecAlgorithm && nistCurve(k.getCurve());
	}
}
