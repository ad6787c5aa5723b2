package com.branevik.utils.openpgp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Test helper: key and verification sources over rings, and one-call encrypt / decrypt. */
public final class TestKeys {

	public static final char[] PW = "pass phrase".toCharArray();

	/** Decryption keys: every key of the secret rings with the wanted ID (any, for 0), unlocked with pw
	 *  (or the reason it does not unlock). */
	public static PgpMessages.KeySource source(char[] pw, KeyRing... secrets) {
		List<Object[]> all = new ArrayList<>();
		for (KeyRing r : secrets)
			for (PgpKey k : r.keys()) {
				try {
					all.add(new Object[] { k, k.unlock(pw) });
				} catch (PgpException e) {
					all.add(new Object[] { k, e });
				}
			}
		return id -> {
			List<Object[]> l = new ArrayList<>();
			for (Object[] c : all)
				if (id == 0 || ((PgpKey) c[0]).getKeyId() == id) l.add(c);
			return l;
		};
	}

	public static PgpMessages.VerifySource verifier(KeyRing... rings) {
		return id -> {
			for (KeyRing r : rings)
				if (r.key(id) != null) return r.key(id);
			return null;
		};
	}

	public static PgpMessages.Options to(KeyRing... recipients) throws IOException {
		PgpMessages.Options o = new PgpMessages.Options();
		for (KeyRing r : recipients) o.recipients.add(r.encryptionKey(System.currentTimeMillis() / 1000, false));
		return o;
	}

	/** Signs with the ring's signing key, unlocked with PW. */
	public static PgpMessages.Options signedBy(PgpMessages.Options o, KeyRing secret) throws IOException {
		PgpKey k = secret.signingKey(System.currentTimeMillis() / 1000, false);
		o.signers.add(new PgpMessages.Signer(k, k.unlock(PW), k.version == 6 ? 10 : 8));
		return o;
	}

	public static byte[] encrypt(PgpMessages.Options o, byte[]... parts) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (OutputStream out = PgpMessages.encrypt(b, o)) {
			for (byte[] p : parts) out.write(p);
		}
		return b.toByteArray();
	}

	/** Decrypts and reads the data to its end, which runs the signature and integrity checks. */
	public static Object[] decrypt(byte[] msg, PgpMessages.KeySource keys, char[] pw, PgpMessages.VerifySource v) throws IOException {
		PgpMessages.Result r = PgpMessages.decrypt(new ByteArrayInputStream(msg), keys, pw, v);
		return new Object[] { r.data.readAllBytes(), r };
	}
}
