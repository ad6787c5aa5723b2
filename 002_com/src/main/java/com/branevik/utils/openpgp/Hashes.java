/*
 * The OpenPGP hash algorithms by their ID (RFC 9580 9.5): digests from the JDK, RIPEMD-160 from
 * BouncyCastle, the JCA names, and the DER DigestInfo prefixes that PKCS#1 v1.5 signatures put in
 * front of a hash.
 */
package com.branevik.utils.openpgp;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

public final class Hashes {

	private Hashes() {
	}

	/** A fresh digest for the hash ID. */
	public static MessageDigest create(int id) throws PgpException {
		if (id == 3) return new org.bouncycastle.jcajce.provider.digest.RIPEMD160.Digest();
		String n = name(id);
		if (oid(id) == null) throw new PgpException("unknown hash algorithm " + id);
		try {
			return MessageDigest.getInstance(n);
		} catch (GeneralSecurityException e) {
			throw new PgpException(n + " is not available: " + e.getMessage(), e);
		}
	}

	/** The JCA name of the hash, or "hash N" for an unknown ID. */
	public static String name(int id) {
		return switch (id) {
			case 1 -> "MD5";
			case 2 -> "SHA-1";
			case 3 -> "RIPEMD160";
			case 8 -> "SHA-256";
			case 9 -> "SHA-384";
			case 10 -> "SHA-512";
			case 11 -> "SHA-224";
			case 12 -> "SHA3-256";
			case 14 -> "SHA3-512";
			default -> "hash " + id;
		};
	}

	public static boolean isSha2(int id) {
		return id == 8 || id == 9 || id == 10 || id == 11;
	}

	/** DER of SEQUENCE { SEQUENCE { OID, NULL }, OCTET STRING } up to the hash value itself. */
	public static byte[] digestInfoPrefix(int id) throws PgpException {
		byte[] oid = oid(id);
		if (oid == null) throw new PgpException("unknown hash algorithm " + id);
		int len = create(id).getDigestLength();
		byte[] p = new byte[oid.length + 10];
		p[0] = 0x30;
		p[1] = (byte) (oid.length + 8 + len);
		p[2] = 0x30;
		p[3] = (byte) (oid.length + 4);
		p[4] = 0x06;
		p[5] = (byte) oid.length;
		System.arraycopy(oid, 0, p, 6, oid.length);
		p[oid.length + 6] = 0x05;   // NULL parameters, then 0x00
		p[oid.length + 8] = 0x04;
		p[oid.length + 9] = (byte) len;
		return p;
	}

	private static byte[] oid(int id) {
		return switch (id) {
			case 1 -> new byte[] { 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x02, 0x05 };
			case 2 -> new byte[] { 0x2b, 0x0e, 0x03, 0x02, 0x1a };
			case 3 -> new byte[] { 0x2b, 0x24, 0x03, 0x02, 0x01 };
			case 8, 9, 10, 11, 12, 14 -> new byte[] { 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02,
					(byte) (id == 8 ? 1 : id == 9 ? 2 : id == 10 ? 3 : id == 11 ? 4 : id == 12 ? 8 : 10) };
			default -> null;
		};
	}
}
