/*
 * Holds an ML-DSA-87 plus ECDSA P-384 composite private key as a 32-byte seed and a scalar d,
 * together with the BC and JCA key objects derived from them, and signs with both. The seed and
 * scalar constructor and the blob constructor validate their inputs and then run initCryptoParams.
 * The object constructor keeps the given objects and pulls the seed and d out of them.
 * generateKeyPair and getPublicKey build the matching public key. sign hashes the same M' into an
 * ML-DSA-87 signature followed by ECDSA r and s, and getCompositePrivateKey writes the layout the
 * blob constructor reads.
 */
package com.sshtools.common.ssh.components.jce;

import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.ssh.components.SshPrivateKey;
import com.sshtools.common.util.ByteArrayReader;
import com.sshtools.common.util.ByteArrayWriter;
import com.sshtools.common.util.SimpleASNReader;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import org.bouncycastle.crypto.params.ParametersWithContext;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.pqc.crypto.mldsa.MLDSAParameters;
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPublicKeyParameters;
import org.bouncycastle.pqc.crypto.mldsa.MLDSASigner;

/**
 * SSH private key implementation for composite algorithm ML-DSA-87 + ECDSA-P384, using
 * BouncyCastle.
 * <p>
 * <strong>Seed-based storage:</strong> ML-DSA-87 private keys are stored as their 32-byte
 * seed (not the expanded representation). BouncyCastle expands the seed when constructing
 * {@link MLDSAPrivateKeyParameters} from it. ECDSA P-384 keys are stored as the scalar
 * {@code d}.
 * </p>
 * <p>
 * Composite private key encoding:
 *
 * <pre>
 *   mldsaSeed || uint32 d-length || d-bytes (MPINT)
 * </pre>
 * </p>
 * 
 * @see CompositeSignatureUtils
 * @see SshMldsa87P384PublicKey
 */
public class SshMldsa87P384PrivateKey implements SshPrivateKey {
	/** SSH algorithm identifier for ML-DSA-87 + ECDSA-P384. */
	public static final String ALGORITHM_NAME = "ssh-mldsa87-p384";
	
	/** Length of the ML-DSA-87 private key seed. */
	public static final int MLDSA87_SEED_SIZE = 32;
	
	/** Seed-based ML-DSA-87 private key bytes (32 bytes). */
	private byte[] mldsaSeed;
	/** ECDSA P-384 private scalar. */
	private BigInteger d;
	/** BC parameter object built from {@link #mldsaSeed}. */
	private MLDSAPrivateKeyParameters mldsaPrivKeyParams;
	/** Standard-JCA form of {@link #d}. */
	private ECPrivateKey ecPrivateKey;
	
	/**
	 * Construct from explicit component values.
	 *
	 * @param mldsaSeed 32-byte ML-DSA-87 seed (must not be null)
	 * @param d         ECDSA P-384 scalar (must not be null)
	 * @throws SshException if either input is null or has an invalid size
	 */
	public SshMldsa87P384PrivateKey(byte[] mldsaSeed, BigInteger d) throws SshException {
		// The seed must be exactly 32 bytes; a null seed is reported as length 0.
		if (mldsaSeed == null || mldsaSeed.length != MLDSA87_SEED_SIZE)
			throw new SshException("Invalid ML-DSA-87 seed size: " + 
					(mldsaSeed == null ? 0 : mldsaSeed.length) + ", expected " + MLDSA87_SEED_SIZE,
					SshException.INTERNAL_ERROR);
		// Zero and negative scalars are rejected before any key object is built.
		if (d == null || d.signum() <= 0)
			throw new SshException("Invalid ECDSA P-384 private key integer d",
					SshException.INTERNAL_ERROR);

		// The seed array is copied; d is a BigInteger and cannot change, so it is kept as given.
		this.mldsaSeed = Arrays.copyOf(mldsaSeed, mldsaSeed.length);
		this.d = d;
		initCryptoParams();
	}
	
	/**
	 * Construct from a composite private blob of the layout
	 * {@code mldsaSeed(32) || uint32 d-length || d-bytes}. Splits the seed
	 * from the ECDSA scalar, then constructs the algorithm-specific objects.
	 *
	 * @param compositePrivateKey composite blob (see layout above)
	 * @throws SshException on size violations or BC initialisation failure
	 */
	public SshMldsa87P384PrivateKey(byte[] compositePrivateKey) throws SshException {
		if (compositePrivateKey == null) {
			throw new SshException("Composite private key cannot be null", SshException.INTERNAL_ERROR);
		}
		// The minimum of 32 + 4 + 1 = 37 bytes is the seed, a 4-byte length and at least one byte
		// of d.
		if (compositePrivateKey.length < MLDSA87_SEED_SIZE + 4 + 1) {
			throw new SshException("Truncated composite private key: expected at least " +
					(MLDSA87_SEED_SIZE + 4 + 1) + " bytes, got " + compositePrivateKey.length, SshException.INTERNAL_ERROR);
		}
		
		this.mldsaSeed = new byte[MLDSA87_SEED_SIZE];
		// The first 32 bytes are the seed; everything after them must be exactly one
		// length-prefixed d.
		System.arraycopy(compositePrivateKey, 0, this.mldsaSeed, 0, MLDSA87_SEED_SIZE);
		
		// The reader starts at offset 32 and covers the rest of the blob, for example 20 bytes of
		// a 52-byte input.
		ByteArrayReader bar = new ByteArrayReader(compositePrivateKey, MLDSA87_SEED_SIZE,
				compositePrivateKey.length - MLDSA87_SEED_SIZE);
		try {
			this.d = bar.readBigInteger();
			// Bytes left after d are an error, so the blob must end exactly where d ends.
			if (bar.available() > 0) {
				throw new SshException("Unexpected trailing data in composite private key", SshException.INTERNAL_ERROR);
			}
		} catch (IOException e) {
			throw new SshException("Failed to decode ECDSA private key integer d: " + e.getMessage(), SshException.INTERNAL_ERROR, e);
		} finally {
			try {
				bar.close();
			} catch (Exception e) {
			}
		}
		
		// The sign is checked again because the decoded value can still be zero or negative.
		if (this.d == null || this.d.signum() <= 0)
			throw new SshException("Invalid ECDSA P-384 private key integer d",
					SshException.INTERNAL_ERROR);

		// Runs only after both seed and d are set, because it builds objects from both.
		initCryptoParams();
	}
	
	/**
	 * Construct from BouncyCastle / JCA primitive parameter objects.
	 * The 32-byte seed is extracted from the ML-DSA-87 private key, the scalar from
	 * the ECDSA P-384 private key. Both parameters must contain their
	 * respective private components.
	 *
	 * @param mldsaPriv ML-DSA-87 private key parameters (must not be null and must contain a seed)
	 * @param ecPriv    ECDSA P-384 private key (must not be null)
	 * @throws IllegalArgumentException if either parameter is null
	 * @throws SshException if the seed cannot be extracted (missing or wrong length)
	 */
	public SshMldsa87P384PrivateKey(MLDSAPrivateKeyParameters mldsaPriv,
									 ECPrivateKey ecPriv) throws SshException {
		if (mldsaPriv == null)
			throw new IllegalArgumentException("mldsaPriv cannot be null");
		if (ecPriv == null)
			throw new IllegalArgumentException("ecPriv cannot be null");

		// The given objects are kept as they are; initCryptoParams is not run on this path.
		this.mldsaPrivKeyParams = mldsaPriv;
		this.ecPrivateKey = ecPriv;

		// A null seed, or one of any length but 32, is rejected, because the seed is the form this
		// class stores and encodes.
		byte[] seed = mldsaPriv.getSeed();
		if (seed == null || seed.length != MLDSA87_SEED_SIZE)
			throw new SshException("ML-DSA-87 private key does not contain a valid 32-byte seed",
					SshException.INTERNAL_ERROR);
		this.mldsaSeed = seed;
		// getS gives the private scalar, so d and ecPrivateKey hold the same value.
		this.d = ecPriv.getS();
	}

	/**
	 * Build the BC {@link MLDSAPrivateKeyParameters} from the 32-byte seed
	 * and the JCA {@link ECPrivateKey} from the scalar {@code d}. Must be
	 * called after either {@link #mldsaSeed} or {@link #d} changes.
	 *
	 * @throws SshException if either key cannot be materialised
	 */
	private void initCryptoParams() throws SshException {
		try {
			// BC builds the full ML-DSA-87 private key from the 32-byte seed.
			this.mldsaPrivKeyParams = new MLDSAPrivateKeyParameters(
					MLDSAParameters.ml_dsa_87, mldsaSeed);
		} catch (Exception e) {
			throw new SshException("Failed to initialize ML-DSA-87 private key from seed: " + e.getMessage(), SshException.INTERNAL_ERROR, e);
		}
		
		try {
			// Curve parameters come from the public key class, so both key types use the same
			// P-384 specification.
			ECParameterSpec spec = SshMldsa87P384PublicKey.getP384Spec();
			KeyFactory kf = KeyFactory.getInstance("EC");
			this.ecPrivateKey = (ECPrivateKey) kf.generatePrivate(new ECPrivateKeySpec(d, spec));
		} catch (Exception e) {
			throw new SshException("Failed to initialize ECDSA P-384 private key: " + e.getMessage(), SshException.INTERNAL_ERROR, e);
		}
	}
	
	/**
	 * Generate a fresh ML-DSA-87 + ECDSA-P384 key pair using the JCE-bound
	 * {@link SecureRandom}. The 32-byte ML-DSA-87 seed is generated explicitly
	 * and a JCA {@link java.security.KeyPairGenerator} is used for the ECDSA half.
	 *
	 * @return a newly generated key pair
	 * @throws SshException on any failure during generation
	 */
	public static SshKeyPair generateKeyPair() throws SshException {
		try {
			// One SecureRandom supplies both the ML-DSA seed and the EC key generation.
			SecureRandom rnd = JCEProvider.getSecureRandom();
			
			byte[] mldsaSeed = new byte[MLDSA87_SEED_SIZE];
			rnd.nextBytes(mldsaSeed);
			
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
			// secp384r1 is the standard name of the P-384 curve.
			kpg.initialize(new ECGenParameterSpec(SshMldsa87P384PublicKey.CURVE_NAME), rnd);
			KeyPair kp = kpg.generateKeyPair();
			
			ECPrivateKey ecPriv = (ECPrivateKey) kp.getPrivate();
			ECPublicKey ecPub = (ECPublicKey) kp.getPublic();
			
			MLDSAPrivateKeyParameters mldsaPriv = new MLDSAPrivateKeyParameters(
					MLDSAParameters.ml_dsa_87, mldsaSeed);
			// The ML-DSA public half is taken from the private parameters built from the new seed.
			MLDSAPublicKeyParameters mldsaPub = mldsaPriv.getPublicKeyParameters();
			
			// Both keys are built from objects, so initCryptoParams is not run again here.
			SshMldsa87P384PrivateKey prv = new SshMldsa87P384PrivateKey(mldsaPriv, ecPriv);
			SshMldsa87P384PublicKey pub = new SshMldsa87P384PublicKey(mldsaPub, ecPub);
			
			return SshKeyPair.getKeyPair(prv, pub);
		} catch (SshException e) {
			// SshExceptions pass through unchanged; any other failure is wrapped with the
			// algorithm name.
			throw e;
		} catch (Exception e) {
			throw new SshException("Failed to generate " + ALGORITHM_NAME + " key pair: " + e.getMessage(), SshException.INTERNAL_ERROR, e);
		}
	}

	/**
	 * Derive the corresponding public key from this private key. Builds the
	 * ECDSA public point as {@code d * G} using BouncyCastle's
	 * P-384 generator, then delegates to
	 * {@link SshMldsa87P384PublicKey#SshMldsa87P384PublicKey(MLDSAPublicKeyParameters, ECPublicKey)}.
	 *
	 * @return the matching public key
	 * @throws SshException if public key derivation fails
	 */
	public SshMldsa87P384PublicKey getPublicKey() throws SshException {
		try {
			// BC's curve is used for the point multiplication Q = d × G; normalize gives affine
			// coordinates, which the coordinate getters below need.
			ECNamedCurveParameterSpec bcSpec = ECNamedCurveTable.getParameterSpec(SshMldsa87P384PublicKey.CURVE_NAME);
			ECPoint qPoint = bcSpec.getG().multiply(d).normalize();
			// Copies Q's affine x and y into the JCA point type that ECPublicKeySpec takes.
			java.security.spec.ECPoint w = new java.security.spec.ECPoint(
					qPoint.getAffineXCoord().toBigInteger(),
					qPoint.getAffineYCoord().toBigInteger()
			);
			
			ECParameterSpec spec = SshMldsa87P384PublicKey.getP384Spec();
			KeyFactory kf = KeyFactory.getInstance("EC");
			ECPublicKey ecPub = (ECPublicKey) kf.generatePublic(new ECPublicKeySpec(w, spec));
			
			// The ML-DSA public half comes from the stored private parameters, so it always
			// matches the seed.
			return new SshMldsa87P384PublicKey(mldsaPrivKeyParams.getPublicKeyParameters(), ecPub);
		} catch (SshException e) {
			throw e;
		} catch (Exception e) {
			throw new SshException("Failed to derive public key: " + e.getMessage(), SshException.INTERNAL_ERROR, e);
		}
	}

	/**
	 * Get the 32-byte ML-DSA-87 seed.
	 *
	 * @return a defensive copy of the seed, or {@code null} if not initialised
	 */
	public byte[] getMldsaSeed() {
		return mldsaSeed != null ? Arrays.copyOf(mldsaSeed, mldsaSeed.length) : null;
	}

	/**
	 * Get the ECDSA P-384 private scalar {@code d}.
	 *
	 * @return the scalar as a {@link BigInteger}
	 */
	public BigInteger getD() {
		return d;
	}

	/**
	 * Encode the private material as the composite private key form:
	 * {@code mldsaSeed(32) || uint32 dLen || d(big-endian MPINT)}.
	 *
	 * @return the encoded composite private key, or {@code null} if either component is missing
	 * @throws SshException if encoding fails
	 */
	public byte[] getCompositePrivateKey() throws SshException {
		if (mldsaSeed == null || d == null)
			return null;
		ByteArrayWriter baw = new ByteArrayWriter();
		try {
			// The seed is written raw with no length, then d with its 4-byte length, giving 32 + 4
			// + n bytes for a d encoded in n bytes, the layout the blob constructor splits.
			baw.write(mldsaSeed);
			baw.writeBigInteger(d);
			return baw.toByteArray();
		} catch (IOException e) {
			throw new SshException("Failed to encode composite private key", SshException.INTERNAL_ERROR, e);
		} finally {
			try {
				baw.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Get the ML-DSA-87 component as a BouncyCastle parameter object. The
	 * underlying seed represents the canonical private material; the BC
	 * counterpart is used internally for signing.
	 *
	 * @return ML-DSA-87 private key parameters
	 */
	public MLDSAPrivateKeyParameters getMldsaPrivateKeyParameters() {
		return mldsaPrivKeyParams;
	}

	/**
	 * Get the ECDSA P-384 component in standard JCA form. Used to
	 * sign M' with SHA-384.
	 *
	 * @return ECDSA private key in JCA form
	 */
	public ECPrivateKey getEcdsaPrivateKey() {
		return ecPrivateKey;
	}
	
	@Override
	public byte[] sign(byte[] data) throws IOException {
		// Uses this key's own algorithm name.
		return sign(data, getAlgorithm());
	}
	
	@Override
	public byte[] sign(byte[] data, String signingAlgorithm) throws IOException {
		try {
			// M' is built the same way as in the public key classes, but with the ML-DSA-87 +
			// P-384 label and an empty array as the context argument.
			byte[] mPrime = CompositeSignatureUtils.constructMPrime(
					CompositeSignatureUtils.PREFIX,
					CompositeSignatureUtils.LABEL_MLDSA87_ECDSA_P384,
					new byte[0], data);

			MLDSASigner mldsaSigner = new MLDSASigner();
			SecureRandom rnd = JCEProvider.getSecureRandom();
			// true selects signing mode; the key is wrapped first with a random source and then
			// with the composite label as the ML-DSA context.
			mldsaSigner.init(true,
					new ParametersWithContext(
							new ParametersWithRandom(mldsaPrivKeyParams, rnd),
							CompositeSignatureUtils.LABEL_MLDSA87_ECDSA_P384));
			mldsaSigner.update(mPrime, 0, mPrime.length);
			byte[] mldsaSig = mldsaSigner.generateSignature();

			// The ECDSA half signs the same M' with SHA-384 and the same random source, and the
			// JCA signer returns DER.
			Signature ecSigner = Signature.getInstance("SHA384withECDSA");
			ecSigner.initSign(ecPrivateKey, rnd);
			ecSigner.update(mPrime);
			byte[] derSig = ecSigner.sign();

			// Extract r and s from the DER SEQUENCE { INTEGER r, INTEGER s }
			SimpleASNReader asn = new SimpleASNReader(derSig);
			// The reads follow the DER layout in order: the sequence header, then r's tag and
			// contents, then s's tag and contents.
			asn.getByte();
			asn.getLength();
			asn.getByte();
			byte[] rBytes = asn.getData();
			asn.getByte();
			byte[] sBytes = asn.getData();

			// Signum 1 reads the bytes as unsigned, so DER's leading zero padding on an integer
			// does not change r or s.
			BigInteger r = new BigInteger(1, rBytes);
			BigInteger s = new BigInteger(1, sBytes);

			ByteArrayWriter baw = new ByteArrayWriter();
			try {
				// The output is the raw ML-DSA-87 signature followed by r and s, each written as a
				// length-prefixed integer.
				baw.write(mldsaSig);
				baw.writeBigInteger(r);
				baw.writeBigInteger(s);
				return baw.toByteArray();
			} finally {
				baw.close();
			}
		} catch (SshException e) {
			// The interface allows only IOException, so every failure, including SshException, is
			// rethrown as one.
			throw new IOException("Failed to sign with " + ALGORITHM_NAME + ": " + e.getMessage(), e);
		} catch (Exception e) {
			throw new IOException("Error signing with " + ALGORITHM_NAME + ": " + e.getMessage(), e);
		}
	}
	
	@Override
	public String getAlgorithm() {
		return ALGORITHM_NAME;
	}
	
	@Override
	public PrivateKey getJCEPrivateKey() {
		// Composite private keys are not fully representable as standard JCE PrivateKey.
		// Return the ECDSA private key for reference.
		return ecPrivateKey;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof SshMldsa87P384PrivateKey other) {
			// Equal when the seeds and scalars match; a null d gives false unless both references
			// are the same object.
			return Arrays.equals(mldsaSeed, other.mldsaSeed) && d != null && d.equals(other.d);
		}
		return false;
	}
	
	/**
	 * Hash code derived from the seed and scalar.
	 *
	 * @return hash code
	 */
	@Override
	public int hashCode() {
		// Mixes the seed's array hash with d's hash, using 0 for a null d, so equal keys always
		// get equal hash codes.
		int result = Arrays.hashCode(mldsaSeed);
		result = 31 * result + (d != null ? d.hashCode() : 0);
		return result;
	}
}
