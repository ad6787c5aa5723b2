/*
 * Checks the AEAD modes Ocb and Eax, each built on a block cipher from Ciphers.create, against
 * known answers. It also checks that Aead.open reverses encrypt and throws BadTag when a
 * ciphertext byte changes, and that Shake256 and Argon2 give fixed expected outputs.
 */
package com.branevik.utils.openpgp;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.utils.crypto.Argon2;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/** Known answers from the standards: RFC 7253 (OCB), the EAX paper, FIPS 202 (SHAKE256), RFC 9106 (Argon2id). */
class AeadVectorsTest {

	static byte[] h(String s) {
		return HexFormat.of().parseHex(s);
	}

	/**
	 * Returns the ciphertext with its 16-byte tag appended: 16 bytes for empty text and 24 for 8
	 * bytes.
	 */
	static byte[] ocb(byte[] key, byte[] nonce, byte[] ad, byte[] pt) throws PgpException {
		return new Ocb(Ciphers.create(7, key)).encrypt(nonce, ad, pt);
	}

	@Test
	void ocbMatchesRfc7253() throws Exception {
		byte[] k = h("000102030405060708090A0B0C0D0E0F"), e = new byte[0], p8 = h("0001020304050607");
		String n = "BBAA998877665544332211";
		// Across the four calls, either the associated data or the text is empty or both are set,
		// and the last nonce byte counts from 00 to 03.
		assertArrayEquals(h("785407BFFFC8AD9EDCC5520AC9111EE6"), ocb(k, h(n + "00"), e, e));
		assertArrayEquals(h("6820B3657B6F615A5725BDA0D3B4EB3A257C9AF1F8F03009"), ocb(k, h(n + "01"), p8, p8));
		assertArrayEquals(h("81017F8203F081277152FADE694A0A00"), ocb(k, h(n + "02"), p8, e));
		assertArrayEquals(h("45DD69F8F5AAE72414054CD1F35D82760B2CD00D2F99BFA9"), ocb(k, h(n + "03"), e, p8));
		// RFC 7253 appendix A: 128 rounds over every length from 0 to 127 octets
		byte[] key = new byte[16];
		key[15] = (byte) 128;
		ByteArrayOutputStream c = new ByteArrayOutputStream();
		// Length i uses nonces 3i+1, 3i+2 and 3i+3, so no nonce repeats. The final nonce is 385 =
		// 3·127+4.
		for (int i = 0; i < 128; i++) {
			byte[] s = new byte[i];
			c.writeBytes(ocb(key, nonce(3 * i + 1), s, s));
			c.writeBytes(ocb(key, nonce(3 * i + 2), e, s));
			c.writeBytes(ocb(key, nonce(3 * i + 3), s, e));
		}
		// All the outputs together become the associated data of one last encryption of empty
		// text, and its tag is what is checked.
		assertArrayEquals(h("67E944D23256C5E0B6C61FA22FDF1EA2"), ocb(key, nonce(385), c.toByteArray(), e));
		// and it opens what it seals, across whole and partial blocks; a changed octet fails the tag
		Aead.Mode m = new Ocb(Ciphers.create(9, new byte[32]));
		// c holds 22,400 bytes, so the copy keeps the first 1000: 62 full blocks plus 8 bytes. The
		// nonce is 15 bytes and k is reused as the associated data.
		byte[] pt = Arrays.copyOf(c.toByteArray(), 1000), nonce15 = new byte[15], ct = m.encrypt(nonce15, k, pt);
		assertArrayEquals(pt, Aead.open(m, nonce15, k, ct));
		ct[500] ^= 1;
		assertThrows(Aead.BadTag.class, () -> Aead.open(m, nonce15, k, ct));
	}

	static byte[] nonce(int v) {
		// v fills the last two bytes big-endian; for example, 385 gives 0x01 then 0x81.
		byte[] n = new byte[12];
		n[10] = (byte) (v >>> 8);
		n[11] = (byte) v;
		return n;
	}

	@Test
	void eaxMatchesThePaper() throws Exception {
		String[][] v = { // msg, key, nonce, header, cipher
				{ "", "233952DEE4D5ED5F9B9C6D6FF80FF478", "62EC67F9C3A4A407FCB2A8C49031A8B3", "6BFB914FD07EAE6B", "E037830E8389F27B025A2D6527E79D01" },
				{ "F7FB", "91945D3F4DCBEE0BF45EF52255F095A4", "BECAF043B0A23D843194BA972C66DEBD", "FA3BFD4806EB53FA", "19DD5C4C9331049D0BDAB0277408F67967E5" },
				{ "1A47CB4933", "01F74AD64077F2E704C0F60ADA3DD523", "70C3DB4F0D26368400A10ED05D2BFF5E", "234A3463C1264AC6", "D851D5BAE03A59F238A23E39199DC9266626C40F80" } };
		// Each row is encrypted and compared, then opened, then has its first byte flipped; for
		// the empty message that byte lies in the tag.
		for (String[] t : v) {
			Aead.Mode m = new Eax(Ciphers.create(7, h(t[1])));
			byte[] ct = m.encrypt(h(t[2]), h(t[3]), h(t[0]));
			assertArrayEquals(h(t[4]), ct);
			assertArrayEquals(h(t[0]), Aead.open(m, h(t[2]), h(t[3]), ct));
			ct[0] ^= 1;
			assertThrows(Aead.BadTag.class, () -> Aead.open(m, h(t[2]), h(t[3]), ct));
		}
	}

	@Test
	void shake256AndArgon2idMatchTheirStandards() {
		// The only argument is the output length, 32 bytes here.
		assertArrayEquals(h("46B9DD2B0BA88D13233B3FEB743EEB243FCD52EA62B81B82B50C27646ED5762F"), Shake256.hash(32));
		byte[] pw = new byte[32], salt = new byte[16], secret = new byte[8], ad = new byte[12];
		// Each input is filled with one repeated byte so the expected output stays fixed.
		Arrays.fill(pw, (byte) 1);
		Arrays.fill(salt, (byte) 2);
		Arrays.fill(secret, (byte) 3);
		Arrays.fill(ad, (byte) 4);
		assertArrayEquals(h("0D640DF58D78766C08C037A34A8B53C9D01EF0452D75B65EB52520E96B01E659"),
				Argon2.hash(2, 0x13, pw, salt, secret, ad, 3, 32, 4, 32));
	}
}
