/*
 * Names of the hash algorithms as the key-pair API takes them, turned into OpenPGP hash IDs.
 */
package com.branevik.utils.pgp;

import java.util.List;

public final class HashAlgorithm {

	private HashAlgorithm() {
	}

	/** A comma-separated list of names ("SHA256", "SHA1", "MD5"...) as the OpenPGP IDs of a new key's
	 *  hash preferences: in order, each named once. */
	public static List<Integer> keyGenerationList(String names) throws PGPException {
		return CompressionAlgorithm.ids(names, "hash", true, "MD5", 1, "SHA1", 2, "RIPEMD160", 3, "SHA256", 8, "SHA384", 9,
				"SHA512", 10, "SHA224", 11, "SHA3_256", 12, "SHA3_512", 14);
	}
}
