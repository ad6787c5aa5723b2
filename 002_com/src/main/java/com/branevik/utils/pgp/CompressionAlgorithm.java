/*
 * Names of the compression algorithms as the key-pair API takes them, turned into OpenPGP IDs;
 * also holds the name-list parsing the other algorithm classes share.
 */
package com.branevik.utils.pgp;

import java.util.ArrayList;
import java.util.List;

public final class CompressionAlgorithm {

	private CompressionAlgorithm() {
	}

	/** A comma-separated list of names ("ZIP", "UNCOMPRESSED", "ZLIB", "BZIP2") as OpenPGP IDs, in order. */
	public static List<Integer> list(String names) throws PGPException {
		return ids(names, "compression", false, "UNCOMPRESSED", 0, "ZIP", 1, "ZLIB", 2, "BZIP2", 3);
	}

	/** Looks each name up in the name/ID pairs (case-insensitive, '-' taken as '_'); an unknown name is refused. */
	static List<Integer> ids(String names, String kind, boolean once, Object... table) throws PGPException {
		List<Integer> out = new ArrayList<>();
		for (String n : names.split(",")) {
			String k = n.trim().toUpperCase().replace('-', '_');
			if (k.isEmpty()) continue;
			Integer id = null;
			for (int i = 0; i < table.length; i += 2)
				if (table[i].equals(k)) id = (Integer) table[i + 1];
			if (id == null) throw new PGPException("unknown " + kind + " algorithm: " + n.trim());
			if (!once || !out.contains(id)) out.add(id);
		}
		return out;
	}
}
