/*
 * Builds the byte string that both halves of a composite signature sign, and converts composite
 * signatures to and from the SSH wire encoding. constructMPrime concatenates a fixed prefix, an
 * algorithm-specific label, a one-byte context length, the context and a SHA-512 hash of the
 * message. The signing key calls it before running both component signers. wrapSignature and
 * unwrapSignature are inverses: wrap writes the algorithm name and blob as two SSH strings. Unwrap
 * returns the inner blob only when the length prefix and name match and nothing follows; input
 * that does not look like a wrapper is returned unchanged. All members are static and hold no
 * mutable state.
 */
package com.sshtools.common.ssh.components.jce;

import com.sshtools.common.ssh.SshException;
import com.sshtools.common.util.ByteArrayReader;
import com.sshtools.common.util.ByteArrayWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility class for composite ML-DSA signatures.
 *
 * <p>This class provides methods to:</p>
 * <ul>
 *   <li>Construct M' from the message</li>
 *   <li>Wrap composite signatures in SSH wire format (string algorithm + binary blob)</li>
 *   <li>Unwrap SSH wire format to extract the raw composite signature bytes</li>
 * </ul>
 *
 * <p><b>M' format:</b></p>
 * <pre>
 * M' = Prefix || Domain || len(ctx) || ctx || PH(M)
 * </pre>
 * Where:
 * <ul>
 *   <li>Prefix = "CompositeAlgorithmSignatures2025"</li>
 *   <li>Domain = algorithm-specific label (e.g., "COMPSIG-MLDSA44-Ed25519-SHA512")</li>
 *   <li>ctx = application context (typically empty)</li>
 *   <li>PH = SHA-512 pre-hash of the message</li>
 * </ul>
 *
 * @see SshMldsa44Ed25519PrivateKey
 */
public final class CompositeSignatureUtils {
	/** Composite signature prefix. */
	public static final byte[] PREFIX =
		"CompositeAlgorithmSignatures2025".getBytes(StandardCharsets.US_ASCII);
	
	/** Domain label for ML-DSA-44 + Ed25519 composite. */
	public static final byte[] LABEL_MLDSA44_ED25519 =
		"COMPSIG-MLDSA44-Ed25519-SHA512".getBytes(StandardCharsets.US_ASCII);
	
	/** Domain label for ML-DSA-87 + ECDSA-P384 composite. */
	public static final byte[] LABEL_MLDSA87_ECDSA_P384 =
		"COMPSIG-MLDSA87-ECDSA-P384-SHA512".getBytes(StandardCharsets.US_ASCII);
	
	/**
	 * All members are static, so no instance is ever needed.
	 */
	private CompositeSignatureUtils() {
		// Utility class - do not instantiate
	}
	
	/**
	 * Construct the M' value for composite signatures.
	 *
	 * <pre>
	 * M' = Prefix || Domain || len(ctx) || ctx || PH(M)
	 * </pre>
	 *
	 * @param prefix  the composite prefix ("CompositeAlgorithmSignatures2025")
	 * @param label   the domain label for the specific algorithm pair
	 * @param ctx     the application context (may be null or empty, max 255 bytes)
	 * @param message the original message to be signed
	 * @return the constructed M' value for signing/verification
	 * @throws SshException if context exceeds 255 bytes
	 */
	public static byte[] constructMPrime(byte[] prefix, byte[] label, byte[] ctx, byte[] message) throws SshException {
		// A null context is treated as empty, so the length byte written later is 0 and no context
		// bytes follow.
		if (ctx == null) {
			ctx = new byte[0];
		}
		// The context length is stored in a single byte; without this check a 256-byte context
		// would be written as length 0.
		if (ctx.length > 255) {
			throw new SshException("Context length exceeds 255 bytes: " + ctx.length, SshException.BAD_API_USAGE);
		}

		// PH(M) = SHA-512(M)
		byte[] mHash;
		try {
			// SHA-512 is the pre-hash PH and always yields 64 bytes, which fixes the size of the
			// tail of M'.
			MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
			// A null message is hashed as an empty array rather than failing.
			mHash = sha512.digest(message != null ? message : new byte[0]);
		} catch (NoSuchAlgorithmException e) {
			throw new SshException("SHA-512 digest algorithm not available", SshException.JCE_ERROR, e);
		}

		// M' = Prefix || Domain || len(ctx) || ctx || PH(M)
		byte[] mPrime = new byte[prefix.length + label.length + 1 + ctx.length + mHash.length];
		// offset tracks the write position. With the 32-byte PREFIX, the 30-byte ML-DSA-44/Ed25519
		// label and an empty ctx, M' is 32 + 30 + 1 + 0 + 64 = 127 bytes, and the hash starts at
		// offset 63.
		int offset = 0;

		System.arraycopy(prefix, 0, mPrime, offset, prefix.length);
		offset += prefix.length;

		System.arraycopy(label, 0, mPrime, offset, label.length);
		offset += label.length;

		// The check above keeps the length within 0..255, so the narrowing cast keeps all eight
		// bits; values over 127 read back as negative Java bytes but carry the same bits.
		mPrime[offset++] = (byte) ctx.length;

		// Empty contexts are skipped so offset stays at the hash position.
		if (ctx.length > 0) {
			System.arraycopy(ctx, 0, mPrime, offset, ctx.length);
			offset += ctx.length;
		}

		// The hash fills exactly the remaining bytes, so offset needs no further update.
		System.arraycopy(mHash, 0, mPrime, offset, mHash.length);

		return mPrime;
	}
	
	/**
	 * Wrap a raw composite signature in SSH wire format.
	 *
	 * <p>The SSH wire format is:</p>
	 * <pre>
	 * string    algo_id
	 * string    sig_blob
	 * </pre>
	 * Where algo_id is e.g., "ssh-mldsa44-ed25519" and sig_blob is the raw composite signature.
	 *
	 * @param algorithmName the SSH algorithm name (e.g., "ssh-mldsa44-ed25519")
	 * @param compositeSignature the raw composite signature bytes
	 * @return the SSH wire format signature blob
	 * @throws IOException if encoding fails
	 */
	public static byte[] wrapSignature(String algorithmName, byte[] compositeSignature) throws IOException {
		// Each field is written as an SSH string: a 4-byte length, then the bytes. For the 19-byte
		// name ssh-mldsa44-ed25519 and a 2484-byte signature, the result is 4 + 19 + 4 + 2484 =
		// 2511 bytes.
		ByteArrayWriter baw = new ByteArrayWriter();
		try {
			baw.writeString(algorithmName);
			baw.writeBinaryString(compositeSignature);
			return baw.toByteArray();
		} finally {
			try {
				// A close failure is ignored; the result has already been obtained from
				// toByteArray.
				baw.close();
			} catch (IOException ize) {
				// Should never happen
			}
		}
	}

	/**
	 * Unwrap a signature from SSH wire format, extracting the raw composite signature.
	 *
	 * <p>The SSH wire format is:</p>
	 * <pre>
	 * string    algo_id
	 * string    sig_blob
	 * </pre>
	 * <p>This method extracts the sig_blob (raw composite signature) from the wrapper.</p>
	 *
	 * <p>If no wrapper structure is detected, or the input cannot be parsed as one,
	 * it is returned as-is.</p>
	 *
	 * @param signature the signature data (may be in SSH wire format or raw)
	 * @param expectedAlgorithm the algorithm name expected in the wrapper
	 * @return the raw composite signature bytes
	 * @throws SshException if the wrapper names another algorithm or has trailing data
	 */
	public static byte[] unwrapSignature(byte[] signature, String expectedAlgorithm) throws SshException {
		// Null or empty input is returned unchanged instead of being parsed.
		if (signature == null || signature.length == 0) {
			return signature;
		}
		
		ByteArrayReader bar = new ByteArrayReader(signature);
		try {
			// Try to parse as SSH wire format
			// First, try to read the first string (algorithm name)
			int headerLen = (int) bar.readInt();
			// This is a cheap pre-check. The input is treated as a wrapper only when its first
			// four bytes, read as a length, equal the expected name's length and fit in the
			// remaining bytes. For example, a raw 2484-byte signature whose first four bytes do
			// not decode to 19 is returned untouched.
			if (headerLen <= 0 || headerLen != expectedAlgorithm.length() || bar.available() < headerLen) {
				// Not a wrapper - might be raw signature, return as-is
				return signature;
			}
			
			// Reset and read as SSH wire format
			bar.reset();
			// Read algorithm name and check it against the expected one
			String alg = bar.readString();
			// A well-formed wrapper that names a different algorithm is rejected rather than
			// passed through as raw bytes.
			if (!expectedAlgorithm.equals(alg)) {
				throw new SshException("Signature algorithm mismatch: expected "
						+ expectedAlgorithm + " but was " + alg, SshException.INTERNAL_ERROR);
			}
			
			// Read the signature blob (raw composite signature)
			byte[] sigBlob = bar.readBinaryString();
			
			// Verify we've consumed all data (no trailing garbage)
			if (bar.available() > 0) {
				// Bytes left after the blob make the input ambiguous, so it is rejected instead of
				// silently ignored.
				throw new SshException("Unexpected trailing data in SSH signature wrapper",
						SshException.INTERNAL_ERROR);
			}
			
			return sigBlob;
		} catch (SshException e) {
			// These are rethrown so the mismatch and trailing-data errors escape; otherwise the
			// generic catch below would turn them into returning the input as raw.
			throw e;
		} catch (Exception e) {
			// Parsing failed - might be raw signature format
			// Return as-is
			return signature;
		} finally {
			try {
				// Close failures are ignored so they cannot replace the value already being
				// returned.
				bar.close();
			} catch (Exception ize) {
				// Should never happen
			}
		}
	}
}
