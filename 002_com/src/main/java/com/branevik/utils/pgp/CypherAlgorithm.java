/*
 * Names of the symmetric ciphers as the key-pair API takes them, turned into OpenPGP cipher IDs.
 */
package com.branevik.utils.pgp;

import java.util.List;

public final class CypherAlgorithm {

	private CypherAlgorithm() {
	}

	/** A comma-separated list of names ("CAST5", "TRIPLE_DES", "AES_128"...) as OpenPGP IDs, in order. */
	public static List<Integer> list(String names) throws PGPException {
		return CompressionAlgorithm.ids(names, "cipher", false, "IDEA", 1, "TRIPLE_DES", 2, "CAST5", 3, "BLOWFISH", 4,
				"AES_128", 7, "AES_192", 8, "AES_256", 9, "TWOFISH", 10, "CAMELLIA_128", 11, "CAMELLIA_192", 12, "CAMELLIA_256", 13);
	}
}
