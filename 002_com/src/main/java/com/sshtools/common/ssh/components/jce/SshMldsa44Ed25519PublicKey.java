/*
 * Holds an ML-DSA-44 plus Ed25519 composite public key as two raw byte arrays and their matching
 * BouncyCastle parameter objects, and checks composite signatures against it. A key is filled
 * either by the factory's no-arg constructor followed by init on an SSH blob, or by one of the
 * constructors taking component bytes, composite bytes or BC objects. The byte paths end in
 * initCryptoParams, so the raw arrays and the parameter objects always describe the same key.
 * Encoding, fingerprint, equality and hashing all work from the stored bytes. verifySignature
 * unwraps the blob, splits it at fixed offsets, rebuilds M' and requires both halves to verify.
 */
package com.sshtools.common.ssh.components.jce;

import com.sshtools.common.logger.Log;
import com.sshtools.common.ssh.SecurityLevel;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.SshKeyFingerprint;
import com.sshtools.common.ssh.components.SshPublicKey;
import com.sshtools.common.ssh.components.SshPublicKeyFactory;
import com.sshtools.common.util.ByteArrayReader;
import com.sshtools.common.util.ByteArrayWriter;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Arrays;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithContext;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.pqc.crypto.mldsa.MLDSAParameters;
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPublicKeyParameters;
import org.bouncycastle.pqc.crypto.mldsa.MLDSASigner;

/**
 * SSH public key implementation for composite algorithm ML-DSA-44 + Ed25519, using
 * BouncyCastle.
 * <p>
 * Wire encoding (the SSH {@code blob}) is:
 * 
 * <pre>
 *   ssh-mldsa44-ed25519 string
 *   mldsa-pk || ed25519-pk    ; binary string (1312 || 32 bytes)
 * </pre>
 * 
 * The internal key representation stores the two halves separately so they can be
 * passed straight into the BC algorithm-specific parameter classes:
 * {@link MLDSAPublicKeyParameters} (ML-DSA-44) and {@link Ed25519PublicKeyParameters}
 * (Ed25519).
 * </p>
 * 
 * @see CompositeSignatureUtils
 */
public class SshMldsa44Ed25519PublicKey  implements SshPublicKey {
	/** SSH algorithm identifier for ML-DSA-44 + Ed25519. */
	public static final String ALGORITHM_NAME = "ssh-mldsa44-ed25519";
	
	/** ML-DSA-44 component public key size on the wire. */
	public static final int MLDSA44_PUBLIC_KEY_SIZE = 1312;
	
	/** Ed25519 component public key size on the wire. */
	public static final int ED25519_PUBLIC_KEY_SIZE = 32;
	
	/** Composite wire public size: {@code MLDSA44_PUBLIC_KEY_SIZE + ED25519_PUBLIC_KEY_SIZE}. */
	public static final int COMPOSITE_PUBLIC_KEY_SIZE = MLDSA44_PUBLIC_KEY_SIZE + ED25519_PUBLIC_KEY_SIZE;
	
	/** Fixed wire signature size for ML-DSA-44. */
	public static final int MLDSA44_SIGNATURE_SIZE = 2420;
	
	/** Fixed wire signature size for Ed25519. */
	public static final int ED25519_SIGNATURE_SIZE = 64;
	
	/** Composite wire signature size: {@code MLDSA44_SIGNATURE_SIZE + ED25519_SIGNATURE_SIZE}. */
	public static final int COMPOSITE_SIGNATURE_SIZE = MLDSA44_SIGNATURE_SIZE + ED25519_SIGNATURE_SIZE;

	/**
	 * {@link SshPublicKeyFactory} implementation for this algorithm.
	 */
	public static class SshMldsa44Ed25519PublicKeyFactory implements SshPublicKeyFactory<SshMldsa44Ed25519PublicKey> {
		@Override
		public SshMldsa44Ed25519PublicKey create() throws NoSuchAlgorithmException, IOException {
			// The returned key has no key material; init must be called before encoding or
			// verifying, or the component fields stay null.
			return new SshMldsa44Ed25519PublicKey();
		}

		@Override
		public String[] getKeys() {
			// The single name this factory registers, the same string init demands at the start of
			// a blob.
			return new String[] { ALGORITHM_NAME };
		}

		@Override
		public boolean isEnabledByDefault() {
			return false;
		}
	}

	/** ML-DSA-44 component public key bytes (1312 bytes). */
	private byte[] mldsaPk;
	
	/** Ed25519 component public key bytes (32 bytes). */
	private byte[] ed25519Pk;
	
	/** BC parameter object wrapping {@link #mldsaPk}. */
	private MLDSAPublicKeyParameters mldsaPubKeyParams;
	
	/** BC parameter object wrapping {@link #ed25519Pk}. */
	private Ed25519PublicKeyParameters ed25519PubKeyParams;

	/** No-arg constructor used by the factory. */
	public SshMldsa44Ed25519PublicKey() {
	}

	/**
	 * Construct a public key from explicit component bytes. Validates each
	 * component size before storing.
	 *
	 * @param mldsaPk 1312-byte ML-DSA-44 component public key
	 * @param ed25519Pk 32-byte Ed25519 component public key
	 * @throws SshException if either component is null or has the wrong size
	 */
	public SshMldsa44Ed25519PublicKey(byte[] mldsaPk, byte[] ed25519Pk) throws SshException {
		// Only the exact size passes, so 1311 or 1313 bytes are rejected like null; a null array
		// is reported as length 0 in the message.
		if (mldsaPk == null || mldsaPk.length != MLDSA44_PUBLIC_KEY_SIZE)
			throw new SshException("Invalid ML-DSA-44 public key size: " + 
					(mldsaPk == null ? 0 : mldsaPk.length) + ", expected " + MLDSA44_PUBLIC_KEY_SIZE,
					SshException.INTERNAL_ERROR);
		if (ed25519Pk == null || ed25519Pk.length != ED25519_PUBLIC_KEY_SIZE)
			throw new SshException("Invalid Ed25519 public key size: " + 
					(ed25519Pk == null ? 0 : ed25519Pk.length) + ", expected " + ED25519_PUBLIC_KEY_SIZE,
					SshException.INTERNAL_ERROR);
		
		// Copies are stored so later changes to the caller's arrays cannot alter this key or the
		// parameter objects built from it next.
		this.mldsaPk = Arrays.copyOf(mldsaPk, mldsaPk.length);
		this.ed25519Pk = Arrays.copyOf(ed25519Pk, ed25519Pk.length);
		
		// Must come after both arrays are assigned, because it reads both of them.
		initCryptoParams();
	}
	
	/**
	 * Construct a public key from a 1344-byte composite encoding
	 * (the layout {@code mldsa-pk || ed25519-pk}) without the SSH wire
	 * identifier wrapper.
	 *
	 * @param compositePublicKey 1344-byte composite public key bytes
	 * @throws SshException if the input has the wrong size or the crypto parameters cannot be initialised
	 */
	public SshMldsa44Ed25519PublicKey(byte[] compositePublicKey) throws SshException {
		// All null and size checks and the split into halves happen in loadCompositePublicKey;
		// only exactly 1344 bytes are accepted.
		loadCompositePublicKey(compositePublicKey);
	}
	
	/**
	 * Construct a public key directly from BouncyCastle parameter objects.
	 * Both arguments must be non-null; their encoded forms are also extracted into
	 * {@link #mldsaPk} and {@link #ed25519Pk}.
	 *
	 * @param mldsaPub   ML-DSA-44 public key parameters (must not be null)
	 * @param edPub      Ed25519 public key parameters (must not be null)
	 * @throws IllegalArgumentException if either parameter is null
	 */
	public SshMldsa44Ed25519PublicKey(MLDSAPublicKeyParameters mldsaPub,
									   Ed25519PublicKeyParameters edPub) {
		if (mldsaPub == null)
			throw new IllegalArgumentException("mldsaPub cannot be null");
		if (edPub == null)
			throw new IllegalArgumentException("edPub cannot be null");

		// The objects are kept as given and the raw arrays come from their own encodings, so both
		// views match; initCryptoParams is not needed on this path.
		this.mldsaPubKeyParams = mldsaPub;
		this.ed25519PubKeyParams = edPub;
		this.mldsaPk = mldsaPub.getEncoded();
		this.ed25519Pk = edPub.getEncoded();
	}

	/**
	 * Split a 1344-byte composite wire public key into the two component byte
	 * arrays and delegate to {@link #initCryptoParams()} to populate the BC
	 * parameter wrappers.
	 *
	 * @param compositePublicKey 1344-byte composite public key
	 * @throws SshException if the input has the wrong size or any size check fails
	 */
	private void loadCompositePublicKey(byte[] compositePublicKey) throws SshException {
		if (compositePublicKey == null)
			throw new SshException("Composite public key cannot be null", SshException.INTERNAL_ERROR);
		// Short and long inputs are checked separately only to give distinct messages; together
		// they allow exactly 1312 + 32 = 1344 bytes.
		if (compositePublicKey.length < COMPOSITE_PUBLIC_KEY_SIZE)
			throw new SshException("Truncated composite public key: expected " +
					COMPOSITE_PUBLIC_KEY_SIZE + " bytes, got " + compositePublicKey.length,
					SshException.INTERNAL_ERROR);
		if (compositePublicKey.length > COMPOSITE_PUBLIC_KEY_SIZE)
			throw new SshException("Oversized composite public key: expected " +
					COMPOSITE_PUBLIC_KEY_SIZE + " bytes, got " + compositePublicKey.length,
					SshException.INTERNAL_ERROR);
		
		this.mldsaPk = new byte[MLDSA44_PUBLIC_KEY_SIZE];
		// Bytes 0 to 1311 form the ML-DSA-44 half.
		System.arraycopy(compositePublicKey, 0, this.mldsaPk, 0, MLDSA44_PUBLIC_KEY_SIZE);
		
		this.ed25519Pk = new byte[ED25519_PUBLIC_KEY_SIZE];
		// Bytes 1312 to 1343 form the Ed25519 half, copied from offset 1312.
		System.arraycopy(compositePublicKey, MLDSA44_PUBLIC_KEY_SIZE, this.ed25519Pk, 0, ED25519_PUBLIC_KEY_SIZE);
		
		initCryptoParams();
	}

	/**
	 * Construct the BC parameter wrappers from the stored raw bytes. Must be
	 * called after either {@link #mldsaPk} or {@link #ed25519Pk} changes.
	 *
	 * @throws SshException if BC rejects either component (typically meaning
	 *                      the bytes are not a valid encoding)
	 */
	private void initCryptoParams() throws SshException {
		try {
			// The ML-DSA-44 parameter set is fixed here; the Ed25519 key is read from offset 0 of
			// its own 32-byte array.
			this.mldsaPubKeyParams = new MLDSAPublicKeyParameters(MLDSAParameters.ml_dsa_44, mldsaPk);
			this.ed25519PubKeyParams = new Ed25519PublicKeyParameters(ed25519Pk, 0);
		} catch (Exception e) {
			// Any BC rejection of the bytes is wrapped, keeping the original exception as the
			// cause.
			throw new SshException("Failed to initialize cryptographic parameters: " + e.getMessage(), SshException.INTERNAL_ERROR, e);
		}
	}

	@Override
	public SshPublicKey init(byte[] blob, int start, int len) throws SshException {
		// The reader sees only the len bytes starting at start, so data around the blob in a
		// larger array is ignored.
		ByteArrayReader bar = new ByteArrayReader(blob, start, len);
		try {
			String alg = bar.readString();
			// The name must match exactly; a blob for any other algorithm is rejected before its
			// key bytes are read.
			if (!ALGORITHM_NAME.equals(alg))
				throw new SshException("The encoded key is not " + ALGORITHM_NAME + " (found " + alg + ")",
						SshException.INTERNAL_ERROR);

			byte[] compositePublicKey = bar.readBinaryString();
			// Any bytes after the composite string are an error, so a key is accepted from one
			// exact blob layout only.
			if (bar.available() > 0)
				throw new SshException("Unexpected trailing data in public key encoding",
						SshException.INTERNAL_ERROR);

			// Size checking and splitting of the composite happen here, so a wrong-length string
			// fails even after a correct name.
			loadCompositePublicKey(compositePublicKey);
			// Returns the same instance, so a factory-created key can be initialised and used in
			// one expression.
			return this;
		} catch (IOException e) {
			// IOExceptions come from the reader, for example when a length prefix runs past the
			// data; they are logged and rethrown as SshException.
			Log.error("Failed to decode " + ALGORITHM_NAME + " public key", e);
			throw new SshException("Failed to decode public key: " + e.getMessage(), SshException.INTERNAL_ERROR, e);
		} finally {
			try {
				// A failure while closing is ignored because the result or exception has already
				// been decided.
				bar.close();
			} catch (Exception e) {
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getAlgorithm() {
		return ALGORITHM_NAME;
	}

	/**
	 * Returns the composite algorithm name; identical to {@link #getAlgorithm()}.
	 *
	 * @return the constant {@value #ALGORITHM_NAME}
	 */
	@Override
	public String getSigningAlgorithm() {
		return ALGORITHM_NAME;
	}

	/**
	 * Returns the algorithm identifier carried in the wire blob. For composite
	 * algorithms this matches the SSH identifier rather than a JCA algorithm
	 * string.
	 *
	 * @return the constant {@value #ALGORITHM_NAME}
	 */
	@Override
	public String getEncodingAlgorithm() {
		return ALGORITHM_NAME;
	}

	/**
	 * Reports the effective bit length.
	 *
	 * @return {@code 256}
	 */
	@Override
	public int getBitLength() {
		// A fixed value that does not depend on the stored key.
		return 256;
	}

	/** {@inheritDoc} */
	@Override
	public SecurityLevel getSecurityLevel() {
		return SecurityLevel.PARANOID;
	}

	/**
	 * Returns a high priority value.
	 *
	 * @return {@code 10000}
	 */
	@Override
	public int getPriority() {
		return 10000;
	}

	/**
	 * Get the ML-DSA-44 component public key bytes.
	 *
	 * @return a defensive 1312-byte copy, or {@code null} if not initialised
	 */
	public byte[] getMldsaPublicKey() {
		// Callers get a copy, so changing it cannot desynchronise the raw bytes from the parameter
		// objects.
		return mldsaPk != null ? Arrays.copyOf(mldsaPk, mldsaPk.length) : null;
	}

	/**
	 * Get the Ed25519 component public key bytes.
	 *
	 * @return a defensive 32-byte copy, or {@code null} if not initialised
	 */
	public byte[] getEd25519PublicKey() {
		return ed25519Pk != null ? Arrays.copyOf(ed25519Pk, ed25519Pk.length) : null;
	}

	/**
	 * Get the composite public key bytes: {@code mldsaPk || ed25519Pk}
	 * (1312 + 32 = 1344 bytes).
	 *
	 * @return the 1344-byte composite, or {@code null} if either component is missing
	 */
	public byte[] getCompositePublicKey() {
		// Both fields are null only on a factory-created key before init.
		if (mldsaPk == null || ed25519Pk == null)
			return null;
		// Rebuilds the mldsa-pk || ed25519-pk layout that loadCompositePublicKey splits, so the
		// two are inverses.
		byte[] comp = new byte[COMPOSITE_PUBLIC_KEY_SIZE];
		System.arraycopy(mldsaPk, 0, comp, 0, MLDSA44_PUBLIC_KEY_SIZE);
		System.arraycopy(ed25519Pk, 0, comp, MLDSA44_PUBLIC_KEY_SIZE, ED25519_PUBLIC_KEY_SIZE);
		return comp;
	}

	/**
	 * Get the ML-DSA-44 component as a BouncyCastle parameter object, suitable
	 * for use with {@link org.bouncycastle.pqc.crypto.mldsa.MLDSASigner}.
	 *
	 * @return ML-DSA-44 public key parameters
	 */
	public MLDSAPublicKeyParameters getMldsaPublicKeyParameters() {
		// The stored object is returned itself, not a copy.
		return mldsaPubKeyParams;
	}

	/**
	 * Get the Ed25519 component as a BouncyCastle parameter object, suitable
	 * for use with {@link org.bouncycastle.crypto.signers.Ed25519Signer}.
	 *
	 * @return Ed25519 public key parameters
	 */
	public Ed25519PublicKeyParameters getEd25519PublicKeyParameters() {
		return ed25519PubKeyParams;
	}

	/**
	 * SSH wire encoding: {@code string algorithm-name; binary-string composite-pk}.
	 *
	 * @return the SSH-wire blob
	 * @throws SshException if encoding fails
	 */
	@Override
	public byte[] getEncoded() throws SshException {
		ByteArrayWriter baw = new ByteArrayWriter();
		try {
			// Writes the name string, then the 1344-byte composite as a length-prefixed string,
			// the same layout init reads, so encoding and then init yields an equal key.
			baw.writeString(getAlgorithm());
			baw.writeBinaryString(getCompositePublicKey());
			return baw.toByteArray();
		} catch (IOException e) {
			throw new SshException("Failed to encode ssh-mldsa44-ed25519 public key",
					SshException.INTERNAL_ERROR, e);
		} finally {
			try {
				baw.close();
			} catch (IOException e) {
			}
		}
	}

	/** {@inheritDoc} Computed over {@link #getEncoded()}. */
	@Override
	public String getFingerprint() throws SshException {
		// The fingerprint covers the whole blob, algorithm name included, not just the key bytes.
		return SshKeyFingerprint.getFingerprint(getEncoded());
	}

	/**
	 * Verify a composite-format signature over the supplied data.
	 * Both component signatures must verify for this method to return
	 * {@code true}.
	 * <p>
	 * Steps:
	 * <ol>
	 * <li>unwrap the SSH-wire signature via {@link CompositeSignatureUtils}</li>
	 * <li>split into {@code mldsaSig || edSig}</li>
	 * <li>rebuild the M' input</li>
	 * <li>verify ML-DSA-44 with the composite label as context</li>
	 * <li>verify Ed25519 over the same M' (no per-component label)</li>
	 * </ol>
	 * </p>
	 *
	 * @param signature the SSH-wire signature blob
	 * @param data      the message data that was signed
	 * @return {@code true} only if both ML-DSA-44 and Ed25519 verify successfully
	 */
	@Override
	public boolean verifySignature(byte[] signature, byte[] data) throws SshException {
		// Missing or empty input gives false instead of an exception.
		if (signature == null || signature.length == 0 || data == null) {
			return false;
		}
		
		byte[] compSig;
		try {
			// Any SshException from unwrapping becomes a false result rather than propagating.
			compSig = CompositeSignatureUtils.unwrapSignature(signature, getSigningAlgorithm());
		} catch (SshException e) {
			return false;
		}
		
		// Only exactly 2420 + 64 = 2484 bytes are split; any other length fails before any
		// cryptography runs.
		if (compSig == null || compSig.length != COMPOSITE_SIGNATURE_SIZE) {
			return false;
		}
		
		byte[] mldsaSig = new byte[MLDSA44_SIGNATURE_SIZE];
		// The first 2420 bytes are the ML-DSA-44 signature.
		System.arraycopy(compSig, 0, mldsaSig, 0, MLDSA44_SIGNATURE_SIZE);
		
		byte[] edSig = new byte[ED25519_SIGNATURE_SIZE];
		// The last 64 bytes, starting at offset 2420, are the Ed25519 signature.
		System.arraycopy(compSig, MLDSA44_SIGNATURE_SIZE, edSig, 0, ED25519_SIGNATURE_SIZE);
		
		// M' is built once from the prefix, the ML-DSA-44 + Ed25519 label, an empty array as the
		// context argument and the data, and both verifiers read the same bytes.
		byte[] mPrime = CompositeSignatureUtils.constructMPrime(
				CompositeSignatureUtils.PREFIX,
				CompositeSignatureUtils.LABEL_MLDSA44_ED25519,
				new byte[0],
				data
		);
		
		boolean mldsaVerified;
		try {
			MLDSASigner mldsaVerifier = new MLDSASigner();
			// false puts the signer in verify mode; the composite label is passed as the ML-DSA
			// context, so a signature made under another context fails.
			mldsaVerifier.init(false, new ParametersWithContext(mldsaPubKeyParams, CompositeSignatureUtils.LABEL_MLDSA44_ED25519));
			mldsaVerifier.update(mPrime, 0, mPrime.length);
			mldsaVerified = mldsaVerifier.verifySignature(mldsaSig);
		} catch (Exception e) {
			// Exceptions from BC, such as a malformed signature, are logged and reported as a
			// failed verification.
			Log.warn("ML-DSA-44 verification failed with exception: " + e.getMessage());
			return false;
		}
		
		// Returning early means Ed25519 is checked only after ML-DSA-44 has passed; both must
		// succeed.
		if (!mldsaVerified) {
			return false;
		}
		
		try {
			Ed25519Signer edVerifier = new Ed25519Signer();
			// Ed25519 gets the plain key with no context, over the same M'.
			edVerifier.init(false, ed25519PubKeyParams);
			edVerifier.update(mPrime, 0, mPrime.length);
			return edVerifier.verifySignature(edSig);
		} catch (Exception e) {
			Log.warn("Ed25519 verification failed with exception: " + e.getMessage());
			return false;
		}
	}

	/** {@inheritDoc} Returns the JCA provider name ({@code "BC"}). */
	@Override
	public String test() {
		return "BC";
	}

	/**
	 * Returns {@code null}; composite public keys are managed exclusively
	 * via the SSH-wire encoding and the BC parameter objects.
	 *
	 * @return always {@code null}
	 */
	@Override
	public PublicKey getJCEPublicKey() {
		return null;
	}

	/**
	 * Equality is by both component byte arrays.
	 *
	 * @param obj object to compare against
	 * @return {@code true} if both stored components match
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// Compares the raw component bytes, so keys built through different constructors are equal
		// when their bytes match.
		if (obj instanceof SshMldsa44Ed25519PublicKey other) {
			return Arrays.equals(mldsaPk, other.mldsaPk) && Arrays.equals(ed25519Pk, other.ed25519Pk);
		}
		return false;
	}
	
	/**
	 * Hash code derived from the full composite public key bytes.
	 *
	 * @return hash code
	 */
	@Override
	public int hashCode() {
		// Agrees with equals because equal components give equal composite bytes; before init the
		// composite is null and Arrays.hashCode returns 0.
		return Arrays.hashCode(getCompositePublicKey());
	}
}
