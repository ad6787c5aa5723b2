/*
 * The OpenPGP symmetric ciphers by their ID (RFC 9580 9.3) and the OpenPGP CFB mode built on
 * them. The block ciphers come from BouncyCastle's engines. Cfb is plain CFB with full-block
 * feedback; encrypting and decrypting add the OpenPGP framing of encrypted data: a random block
 * whose last two octets are repeated (the quick session-key check), and for the legacy packet
 * without integrity protection the resynchronisation after it.
 */
package com.branevik.utils.openpgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.engines.CAST5Engine;
import org.bouncycastle.crypto.engines.CamelliaEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.params.KeyParameter;

public final class Ciphers {

	private Ciphers() {
	}

	/** Key size in octets, -1 for an unknown ID. */
	public static int keySize(int id) {
		return switch (id) {
			case 1, 3, 4, 7, 11 -> 16;
			case 2, 8, 12 -> 24;
			case 9, 10, 13 -> 32;
			default -> -1;
		};
	}

	/** Block size in octets, -1 for an unknown ID. */
	public static int blockSize(int id) {
		return id >= 1 && id <= 4 ? 8 : keySize(id) > 0 ? 16 : -1;
	}

	public static String name(int id) {
		return switch (id) {
			case 1 -> "IDEA";
			case 2 -> "TripleDES";
			case 3 -> "CAST5";
			case 4 -> "Blowfish";
			case 7, 8, 9 -> "AES-" + keySize(id) * 8;
			case 10 -> "Twofish";
			case 11, 12, 13 -> "Camellia-" + keySize(id) * 8;
			default -> "cipher " + id;
		};
	}

	public static boolean available(int id) {
		return keySize(id) > 0;
	}

	/** A block cipher keyed for both directions. */
	public static BlockCipher create(int id, byte[] key) throws PgpException {
		if (!available(id)) throw new PgpException("unknown symmetric algorithm " + id);
		if (key.length != keySize(id)) throw new PgpException(name(id) + " needs a " + keySize(id) + "-byte key");
		return new BlockCipher(engine(id), engine(id), key);
	}

	private static org.bouncycastle.crypto.BlockCipher engine(int id) {
		return switch (id) {
			case 1 -> new IDEAEngine();
			case 2 -> new DESedeEngine();
			case 3 -> new CAST5Engine();
			case 4 -> new BlowfishEngine();
			case 10 -> new TwofishEngine();
			case 11, 12, 13 -> new CamelliaEngine();
			default -> AESEngine.newInstance();
		};
	}

	public static final class BlockCipher {
		private final org.bouncycastle.crypto.BlockCipher enc, dec;

		BlockCipher(org.bouncycastle.crypto.BlockCipher enc, org.bouncycastle.crypto.BlockCipher dec, byte[] key) {
			this.enc = enc;
			this.dec = dec;
			enc.init(true, new KeyParameter(key));
			dec.init(false, new KeyParameter(key));
		}

		public int blockSize() {
			return enc.getBlockSize();
		}

		public void encrypt(byte[] in, int inOff, byte[] out, int outOff) {
			enc.processBlock(in, inOff, out, outOff);
		}

		public void decrypt(byte[] in, int inOff, byte[] out, int outOff) {
			dec.processBlock(in, inOff, out, outOff);
		}
	}

	/** CFB with full-block feedback, as a stream: any number of octets per call. */
	public static final class Cfb {
		private final BlockCipher c;
		private final byte[] reg, ks;
		private int pos;

		public Cfb(BlockCipher c) {
			this(c, null);
		}

		Cfb(BlockCipher c, byte[] iv) {
			this.c = c;
			int bs = c.blockSize();
			reg = iv == null ? new byte[bs] : iv.clone();
			ks = new byte[bs];
			pos = bs;
		}

		public void encrypt(byte[] b, int off, int len) {
			crypt(b, off, len, true);
		}

		public void decrypt(byte[] b, int off, int len) {
			crypt(b, off, len, false);
		}

		private void crypt(byte[] b, int off, int len, boolean enc) {
			for (int i = off; i < off + len; i++) {
				if (pos == reg.length) {
					c.encrypt(reg, 0, ks, 0);
					pos = 0;
				}
				byte x = b[i];
				b[i] ^= ks[pos];
				reg[pos++] = enc ? b[i] : x;   // the register takes the ciphertext
			}
		}

		/** OpenPGP resynchronisation: the next block is keyed by the last block-size ciphertext octets. */
		void resync() {
			byte[] r = reg.clone();
			for (int i = 0; i < r.length; i++) reg[i] = r[(pos + i) % r.length];
			pos = reg.length;
		}
	}

	public static void cfbEncrypt(BlockCipher c, byte[] iv, byte[] data) {
		new Cfb(c, iv).encrypt(data, 0, data.length);
	}

	public static void cfbDecrypt(BlockCipher c, byte[] iv, byte[] data) {
		new Cfb(c, iv).decrypt(data, 0, data.length);
	}

	/** Writes the encrypted-data prefix and returns a stream that encrypts what is written, octet for
	 *  octet and without buffering, so it needs no close; the prefix also goes into the MDC digest. */
	public static OutputStream encrypting(OutputStream out, BlockCipher c, boolean resync, SecureRandom rnd,
			MessageDigest mdc) throws IOException {
		int bs = c.blockSize();
		byte[] prefix = new byte[bs + 2];
		rnd.nextBytes(prefix);
		prefix[bs] = prefix[bs - 2];
		prefix[bs + 1] = prefix[bs - 1];
		if (mdc != null) mdc.update(prefix);
		Cfb cfb = new Cfb(c);
		cfb.encrypt(prefix, 0, prefix.length);
		out.write(prefix);
		if (resync) cfb.resync();
		return new OutputStream() {
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				byte[] x = java.util.Arrays.copyOfRange(b, off, off + len);
				cfb.encrypt(x, 0, len);
				out.write(x);
			}
		};
	}

	/** Reads and checks the encrypted-data prefix, then decrypts the rest as it is read. */
	public static InputStream decrypting(InputStream in, BlockCipher c, boolean resync) throws IOException {
		int bs = c.blockSize();
		byte[] prefix = new byte[bs + 2];
		Packets.readFully(in, prefix);
		Cfb cfb = new Cfb(c);
		cfb.decrypt(prefix, 0, prefix.length);
		if (prefix[bs] != prefix[bs - 2] || prefix[bs + 1] != prefix[bs - 1])
			throw new PgpException(8, "wrong key (the session key check failed)");
		if (resync) cfb.resync();
		return new InputStream() {
			public int read() throws IOException {
				byte[] one = new byte[1];
				return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				int n = in.read(b, off, len);
				if (n > 0) cfb.decrypt(b, off, n);
				return n;
			}
		};
	}
}
