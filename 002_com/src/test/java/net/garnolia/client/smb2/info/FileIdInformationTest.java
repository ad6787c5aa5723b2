/*
 * Checks FileIdInformation decoding from a byte array and from a Buf: an 8-octet little-endian
 * volume serial followed by a 16-octet file ID, plus equality, hashing, toString and the 64-bit
 * check.
 */
package net.garnolia.client.smb2.info;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

class FileIdInformationTest {
	@Test
	void decodesTheStructure() {
		byte[] raw = new byte[30];
		for (int i = 0; i < 8; i++)
			raw[i] = (byte) (8 - i); // volume 0x0102030405060708, little-endian
		raw[8] = 0x2A;
		// The ID octets 0x2A, 0x01 read little-endian give 0x012A as fileId64.
		raw[9] = 0x01;
		FileIdInformation a = FileIdInformation.decode(raw);
		assertEquals(0x0102030405060708L, a.volumeSerialNumber);
		assertEquals(0x012A, a.fileId64());
		assertTrue(a.fitsIn64Bits());
		assertEquals("FileIdInformation[volume=102030405060708 id=2a01000000000000" + "0".repeat(16) + "]", a.toString());

		Buf buf = new Buf(raw);
		FileIdInformation b = FileIdInformation.decode(buf);
		// 30 octets minus the 24 consumed leaves 6.
		assertEquals(6, buf.remaining());
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());

		// Setting the last ID octet, index 23, makes the ID too large for 64 bits.
		raw[23] = 1;
		FileIdInformation c = FileIdInformation.decode(raw);
		assertFalse(c.fitsIn64Bits());
		assertNotEquals(a, c);
		// 23 octets, one short of the 24 the structure needs.
		assertThrows(Smb2DecodeException.class, () -> FileIdInformation.decode(new byte[23]));
	}
}
