/*
 * Holds an ML-DSA-44 seed and an Ed25519 seed and signs with both over the same message
 * representative. Keys can be built from separate seeds, from their 64-byte concatenation, or from
 * BouncyCastle parameter objects. The first two forms check the lengths and copy the bytes, then
 * derive the parameter objects that signing and public-key derivation rely on. sign builds M'
 * through CompositeSignatureUtils with an empty context and signs it with ML-DSA-44 (context set
 * to the domain label) and with Ed25519. It returns the two signatures joined as 2484 unwrapped
 * bytes. Equality and hash code depend only on the seed bytes.
 */
package com.sshtools.common.ssh.components.jce;

import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.ssh.components.SshPrivateKey;

import java.io.IOException;
import java.security.PrivateKey;
import java.util.Arrays;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithContext;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.pqc.crypto.mldsa.MLDSAParameters;
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.mldsa.MLDSASigner;

/**
 * Implements the ML-DSA-44 + Ed25519 composite signature algorithm for SSH.
 *
 * <p>Implementation approach:</p>
 * <ol>
 *   <li>Uses ML-DSA-44</li>
 *   <li>Uses Ed25519</li>
 *   <li>Signs M' = Prefix || Domain || len(ctx) || ctx || PH(M) with each algorithm
 *       (pure mode, NOT HashML-DSA)</li>
 *   <li>Concatenates raw byte signatures: sig = sig-ML-DSA || sig-ED25519
 *       (sizes are fixed, no length prefixes needed)</li>
 * </ol>
 *
 * <p><b>M' format:</b></p>
 * <pre>
 * M' = Prefix || Domain || len(ctx) || ctx || PH(M)
 * </pre>
 *
 * <p><b>Key structure:</b></p>
 * <ul>
 *   <li>MLDSA44_SEED_SIZE: 32 bytes (ML-DSA-44 secret key seed, xi)</li>
 *   <li>ED25519_SEED_SIZE: 32 bytes (Ed25519 secret key seed)</li>
 *   <li>COMPOSITE_PRIVATE_KEY_SIZE: 64 bytes (mldsa_seed || ed25519_seed)</li>
 * </ul>
 */
public class SshMldsa44Ed25519PrivateKey implements SshPrivateKey {
	/** SSH algorithm identifier for ML-DSA-44 + Ed25519 composite. */
	public static final String ALGORITHM_NAME = "ssh-mldsa44-ed25519";
	
	/**
	 * ML-DSA-44 seed size in bytes (xi parameter).
	 * Used to generate the expanded ML-DSA secret key.
	 */
	public static final int MLDSA44_SEED_SIZE = 32;
	
	/**
	 * Ed25519 seed size in bytes.
	 * Used directly as the Ed25519 secret key.
	 */
	public static final int ED25519_SEED_SIZE = 32;
	
	/**
	 * Total composite private key size: ML-DSA-44 seed + Ed25519 seed = 64 bytes.
	 */
	public static final int COMPOSITE_PRIVATE_KEY_SIZE = MLDSA44_SEED_SIZE + ED25519_SEED_SIZE;
	
	/** ML-DSA-44 seed (xi) - 32 bytes used to generate the expanded secret key. */
	private byte[] mldsaSeed;
	/** Ed25519 secret key - 32 bytes, the seed is the secret key. */
	private byte[] ed25519Seed;
	
	// Derived cryptographic parameters for signing
	private MLDSAPrivateKeyParameters mldsaPrivKeyParams;
	/**
	 * sign and getPublicKey use these two parameter objects. They are set either by
	 * initCryptoParams from the seeds or directly by the parameter-object constructor.
	 */
	private Ed25519PrivateKeyParameters ed25519PrivKeyParams;
	
	/**
	 * Constructs a private key from separate ML-DSA-44 and Ed25519 seeds.
	 *
	 * @param mldsaSeed ML-DSA-44 seed (32 bytes)
	 * @param ed25519Seed Ed25519 seed (32 bytes)
	 * @throws SshException if seeds are invalid or cryptographic parameters cannot be initialized
	 */
	public SshMldsa44Ed25519PrivateKey(byte[] mldsaSeed, byte[] ed25519Seed) throws SshException {
		// Each seed must be exactly 32 bytes; a null seed is reported as size 0.
		if (mldsaSeed == null || mldsaSeed.length != MLDSA44_SEED_SIZE) {
			throw new SshException("Invalid ML-DSA-44 seed size: " + (mldsaSeed == null ? 0 : mldsaSeed.length)
						+ ", expected " + MLDSA44_SEED_SIZE, SshException.INTERNAL_ERROR);
		}
		if (ed25519Seed == null || ed25519Seed.length != ED25519_SEED_SIZE) {
			throw new SshException("Invalid Ed25519 seed size: " + (ed25519Seed == null ? 0 : ed25519Seed.length)
						+ ", expected " + ED25519_SEED_SIZE, SshException.INTERNAL_ERROR);
		}
		// The seeds are copied so that later changes to the caller's arrays cannot alter this key.
		this.mldsaSeed = Arrays.copyOf(mldsaSeed, mldsaSeed.length);
		this.ed25519Seed = Arrays.copyOf(ed25519Seed, ed25519Seed.length);
		// This must run after both seed fields are assigned, since it reads them.
		initCryptoParams();
	}
	
	/**
	 * Constructs a private key from a concatenated composite seed
	 * (first 32 bytes = ML-DSA seed, last 32 bytes = Ed25519 seed).
	 *
	 * @param compositePrivateKey concatenated private key bytes (64 bytes total)
	 * @throws SshException if the key is invalid, truncated, or oversized
	 */
	public SshMldsa44Ed25519PrivateKey(byte[] compositePrivateKey) throws SshException {
		if (compositePrivateKey == null) {
			throw new SshException("Composite private key cannot be null", SshException.INTERNAL_ERROR);
		}
		// Short and long inputs get distinct messages; only exactly 64 bytes gets past both
		// checks.
		if (compositePrivateKey.length < COMPOSITE_PRIVATE_KEY_SIZE) {
			throw new SshException("Truncated composite private key: expected " + COMPOSITE_PRIVATE_KEY_SIZE
						+ " bytes, got " + compositePrivateKey.length, SshException.INTERNAL_ERROR);
		}
		if (compositePrivateKey.length > COMPOSITE_PRIVATE_KEY_SIZE) {
			throw new SshException("Oversized composite private key: expected " + COMPOSITE_PRIVATE_KEY_SIZE
						+ " bytes, got " + compositePrivateKey.length, SshException.INTERNAL_ERROR);
		}
		// Split into seeds
		this.mldsaSeed = new byte[MLDSA44_SEED_SIZE];
		// Bytes 0-31 become the ML-DSA seed and bytes 32-63 the Ed25519 seed, the same order that
		// getCompositePrivateKey writes them back in.
		System.arraycopy(compositePrivateKey, 0, mldsaSeed, 0, MLDSA44_SEED_SIZE);
		this.ed25519Seed = new byte[ED25519_SEED_SIZE];
		System.arraycopy(compositePrivateKey, MLDSA44_SEED_SIZE, ed25519Seed, 0, ED25519_SEED_SIZE);
		initCryptoParams();
	}
	
	/**
	 * Constructs a private key from existing cryptographic parameter objects.
	 *
	 * @param mldsaPriv ML-DSA-44 private key parameters
	 * @param edPriv Ed25519 private key parameters
	 * @throws SshException if the ML-DSA parameters do not contain a valid seed
	 */
	public SshMldsa44Ed25519PrivateKey(MLDSAPrivateKeyParameters mldsaPriv,
	                                   Ed25519PrivateKeyParameters edPriv) throws SshException {
		// Null arguments fail with IllegalArgumentException rather than SshException.
		if (mldsaPriv == null) {
			throw new IllegalArgumentException("mldsaPriv cannot be null");
		}
		if (edPriv == null) {
			throw new IllegalArgumentException("edPriv cannot be null");
		}
		// The given parameter objects are used as they are; initCryptoParams is not called on this
		// path.
		this.mldsaPrivKeyParams = mldsaPriv;
		this.ed25519PrivKeyParams = edPriv;
		// Extract seeds for storage
		byte[] seed = mldsaPriv.getSeed();
		// Only ML-DSA keys that carry their 32-byte seed are accepted, because
		// getCompositePrivateKey, equals and hashCode all work from the seed.
		if (seed == null || seed.length != MLDSA44_SEED_SIZE) {
			throw new SshException("ML-DSA-44 private key does not contain a valid " + MLDSA44_SEED_SIZE
			                       + "-byte seed", SshException.INTERNAL_ERROR);
		}
		this.mldsaSeed = seed;
		// The Ed25519 private encoding is its 32-byte seed, which matches what the other
		// constructors store.
		this.ed25519Seed = edPriv.getEncoded();
	}
	
	/**
	 * Initializes the BouncyCastle cryptographic parameter objects
	 * from the stored raw seed bytes.
	 *
	 * @throws SshException if key material is invalid
	 */
	private void initCryptoParams() throws SshException {
		// Any library failure is wrapped in SshException, so the constructors report a single
		// exception type.
		try {
			// ML-DSA-44 expands the 32-byte seed into the full private key.
			this.mldsaPrivKeyParams = new MLDSAPrivateKeyParameters(
				MLDSAParameters.ml_dsa_44, this.mldsaSeed);
			// Offset 0 makes the Ed25519 key read its bytes from the start of the seed array.
			this.ed25519PrivKeyParams = new Ed25519PrivateKeyParameters(
				this.ed25519Seed, 0);
		} catch (Exception e) {
			throw new SshException("Failed to initialize cryptographic parameters from seeds: " + e.getMessage(),
					SshException.INTERNAL_ERROR, e);
		}
	}
	
	/**
	 * Generates a new ML-DSA-44 + Ed25519 composite key pair.
	 *
	 * @return SSH key pair containing the generated keys
	 * @throws SshException if key generation fails
	 */
	public static SshKeyPair generateKeyPair() throws SshException {

		// Both seeds are drawn independently from the provider's SecureRandom. The public key is
		// then derived from the new private key, so the returned pair always matches.
		var rnd = JCEProvider.getSecureRandom();
		byte[] mldsaSeed = new byte[MLDSA44_SEED_SIZE];
		byte[] edSeed = new byte[ED25519_SEED_SIZE];
		rnd.nextBytes(mldsaSeed);
		rnd.nextBytes(edSeed);
		SshMldsa44Ed25519PrivateKey prv = new SshMldsa44Ed25519PrivateKey(mldsaSeed, edSeed);
		SshMldsa44Ed25519PublicKey pub = prv.getPublicKey();
		return SshKeyPair.getKeyPair(prv, pub);
	}
	
	/**
	 * Derives the public key from this private key.
	 *
	 * @return the matching composite public key
	 */
	public SshMldsa44Ed25519PublicKey getPublicKey() {
		// Both public halves are computed from the private parameters on each call; nothing is
		// cached.
		return new SshMldsa44Ed25519PublicKey(
			mldsaPrivKeyParams.getPublicKeyParameters(),
			ed25519PrivKeyParams.generatePublicKey());
	}
	
	/**
	 * Returns the ML-DSA-44 seed (xi parameter, 32 bytes).
	 *
	 * @return copy of the ML-DSA-44 seed
	 */
	public byte[] getMldsaSeed() {
		// A copy is returned so callers cannot modify the stored seed.
		return mldsaSeed != null ? Arrays.copyOf(mldsaSeed, mldsaSeed.length) : null;
	}
	
	/**
	 * Returns the Ed25519 seed (32 bytes).
	 *
	 * @return copy of the Ed25519 seed
	 */
	public byte[] getEd25519Seed() {
		return ed25519Seed != null ? Arrays.copyOf(ed25519Seed, ed25519Seed.length) : null;
	}
	
	/**
	 * Returns the composite private key as a single byte array
	 * (ML-DSA-44 seed concatenated with Ed25519 seed).
	 *
	 * @return copy of the composite private key
	 */
	public byte[] getCompositePrivateKey() {
		// Returns null if either seed field is unset.
		if (mldsaSeed == null || ed25519Seed == null) {
			return null;
		}
		// The layout matches the 64-byte constructor: ML-DSA seed first, Ed25519 seed second.
		byte[] comp = new byte[COMPOSITE_PRIVATE_KEY_SIZE];
		System.arraycopy(mldsaSeed, 0, comp, 0, MLDSA44_SEED_SIZE);
		System.arraycopy(ed25519Seed, 0, comp, MLDSA44_SEED_SIZE, ED25519_SEED_SIZE);
		return comp;
	}
	
	/** @return the ML-DSA-44 private key parameters for operations */
	public MLDSAPrivateKeyParameters getMldsaPrivateKeyParameters() {
		// Returns the stored object itself, not a copy.
		return mldsaPrivKeyParams;
	}
	
	/** @return the Ed25519 private key parameters for operations */
	public Ed25519PrivateKeyParameters getEd25519PrivateKeyParameters() {
		return ed25519PrivKeyParams;
	}
	
	/**
	 * Signs data using the composite algorithm.
	 * 
	 * <ol>
	 *   <li>Constructs M' from the message</li>
	 *   <li>Signs M' with ML-DSA-44 (pure mode, ctx=Domain)</li>
	 *   <li>Signs M' with Ed25519 (no prehash, full M')</li>
	 *   <li>Concatenates raw signatures: sig = sig-ML-DSA || sig-ED25519</li>
	 * </ol>
	 *
	 * <p><b>Important:</b> Uses PURE ML-DSA, NOT HashML-DSA. M' is signed directly with the
	 * Domain-Separated Context, the pre-hash PH(M) is already included in M', and no
	 * additional HashML-DSA pre-hashing is performed.</p>
	 *
	 * @param data data to sign
	 * @return composite signature as raw bytes (no algorithm name prefix)
	 * @throws IOException if signing fails
	 */
	@Override
	public byte[] sign(byte[] data) throws IOException {
		// Passes this key's own algorithm name to the two-argument form, which ignores it.
		return sign(data, getAlgorithm());
	}
	
	/**
	 * Signs data and returns the raw composite signature (without SSH wire format).
	 * The signing algorithm argument is not used.
	 *
	 * @param data data to sign
	 * @return composite signature as raw bytes (no algorithm name prefix)
	 * @throws IOException if signing fails
	 */
	@Override
	public byte[] sign(byte[] data, String signingAlgorithm) throws IOException {
		try {
			// M' = Prefix || Domain || len(ctx) || ctx || PH(M)
			byte[] mPrime = CompositeSignatureUtils.constructMPrime(
				CompositeSignatureUtils.PREFIX,
				CompositeSignatureUtils.LABEL_MLDSA44_ED25519,
				new byte[0], // Empty context
				data
			);
			
			// Sign M' with ML-DSA-44 (pure mode with context=Domain)
			MLDSASigner mldsaSigner = new MLDSASigner();
			// ML-DSA is given the provider's SecureRandom, so signing the same data twice gives
			// different ML-DSA halves; the Ed25519 half below takes no random source.
			var rnd = JCEProvider.getSecureRandom();
			// The domain label is passed as the ML-DSA context while M' is the message, and the
			// plain signer is used rather than a pre-hashing one, since M' already contains PH(M).
			mldsaSigner.init(true, new ParametersWithContext(
			    new ParametersWithRandom(mldsaPrivKeyParams, rnd), 
			    CompositeSignatureUtils.LABEL_MLDSA44_ED25519));
			mldsaSigner.update(mPrime, 0, mPrime.length);
			byte[] mldsaSig = mldsaSigner.generateSignature();
			
			// Sign M' with Ed25519 (no prehash)
			Ed25519Signer edSigner = new Ed25519Signer();
			// Ed25519 signs the whole M' (127 bytes for the empty context used here).
			edSigner.init(true, ed25519PrivKeyParams);
			edSigner.update(mPrime, 0, mPrime.length);
			byte[] edSig = edSigner.generateSignature();
			
			// Composite signature: sig = sig-ML-DSA (2420 bytes) || sig-ED25519 (64 bytes)
			byte[] compositeSig = new byte[SshMldsa44Ed25519PublicKey.COMPOSITE_SIGNATURE_SIZE];
			System.arraycopy(mldsaSig, 0, compositeSig, 0, SshMldsa44Ed25519PublicKey.MLDSA44_SIGNATURE_SIZE);
			System.arraycopy(edSig, 0, compositeSig, SshMldsa44Ed25519PublicKey.MLDSA44_SIGNATURE_SIZE, SshMldsa44Ed25519PublicKey.ED25519_SIGNATURE_SIZE);
			
			return compositeSig;
		} catch (Exception e) {
			// Every failure, including an SshException from constructMPrime, surfaces as an
			// IOException that keeps the original cause.
			throw new IOException("Failed to sign with " + ALGORITHM_NAME + ": " + e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the SSH algorithm name for this key type.
	 * @return the algorithm identifier "ssh-mldsa44-ed25519"
	 */
	@Override
	public String getAlgorithm() {
		return ALGORITHM_NAME;
	}
	
	/** @return null (composite keys have no standard JCE private key representation) */
	@Override
	public PrivateKey getJCEPrivateKey() {
		// No JCE key is offered; callers must use sign or the parameter getters instead.
		return null;
	}
	
	/**
	 * Compares this key with another for equality.
	 * Two keys are equal if both their seeds match.
	 */
	@Override
	public boolean equals(Object obj) {
		// Equality compares seed contents only, not the parameter objects.
		if (obj == this) {
			return true;
		}
		if (obj instanceof SshMldsa44Ed25519PrivateKey) {
			SshMldsa44Ed25519PrivateKey other = (SshMldsa44Ed25519PrivateKey) obj;
			return Arrays.equals(mldsaSeed, other.mldsaSeed)
					&& Arrays.equals(ed25519Seed, other.ed25519Seed);
		}
		return false;
	}
	
	/** @return hash code based on the composite private key bytes */
	@Override
	public int hashCode() {
		// This stays consistent with equals because equal seeds give the same 64 bytes and so the
		// same hash. If getCompositePrivateKey returns null, Arrays.hashCode yields 0.
		return Arrays.hashCode(getCompositePrivateKey());
	}
}
