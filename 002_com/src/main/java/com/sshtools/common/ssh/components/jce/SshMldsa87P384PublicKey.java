/*
 * Holds a composite public key made of an ML-DSA-87 key and an ECDSA P-384 point, reads and writes
 * its SSH wire encoding, and verifies composite signatures where both halves must pass. Every path
 * that builds a key ends with the raw arrays (mldsaPk, q) and the matching BouncyCastle/JCE key
 * objects set. The byte-array constructor and init both go through loadCompositePublicKey, which
 * splits the bytes and calls initCryptoParams to build and check the key objects. verifySignature
 * unwraps the signature, locates the ECDSA r and s after the ML-DSA bytes, builds one message M',
 * and checks ML-DSA first and then ECDSA over that same M'. The P-384 curve parameters are looked
 * up once and cached in a static field.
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
import com.sshtools.common.util.SimpleASNWriter;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.util.Arrays;

import org.bouncycastle.crypto.params.ParametersWithContext;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.pqc.crypto.mldsa.MLDSAParameters;
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPublicKeyParameters;
import org.bouncycastle.pqc.crypto.mldsa.MLDSASigner;

/**
 * Composite ML-DSA-87 + ECDSA P-384 (secp384r1) public key.
 *
 * <p><b>Wire format:</b>
 * {@code string "ssh-mldsa87-p384" || string composite_public_key}
 *
 * <p>Where {@code composite_public_key = mldsa_public_key(2592) || string ecdsa_point(97)}; when
 * decoding, the ECDSA point is also accepted without the length prefix.
 */
public class SshMldsa87P384PublicKey implements SshPublicKey {

	public static final String ALGORITHM_NAME = "ssh-mldsa87-p384";
	public static final String CURVE_NAME = "secp384r1";

	public static final int MLDSA87_PUBLIC_KEY_SIZE = 2592;
	public static final int ECDSA_P384_POINT_SIZE = 97;
	/**
	 * The 4 bytes are the SSH length prefix on the point, so 2592 + 4 + 97 = 2693, the form
	 * getCompositePublicKey writes.
	 */
	public static final int COMPOSITE_PUBLIC_KEY_SIZE = MLDSA87_PUBLIC_KEY_SIZE + 4 + ECDSA_P384_POINT_SIZE;     // 2693
	/**
	 * 2592 + 97 = 2689, the shortest composite loadCompositePublicKey accepts, with the point
	 * carrying no length prefix.
	 */
	public static final int COMPOSITE_PUBLIC_KEY_SIZE_RAW = MLDSA87_PUBLIC_KEY_SIZE + ECDSA_P384_POINT_SIZE;
	/**
	 * The first offset at which verifySignature looks for the ECDSA mpints, and the number of
	 * leading bytes it takes as the ML-DSA signature.
	 */
	public static final int MLDSA87_SIGNATURE_SIZE = 4627;
	/**
	 * The second offset tried for the ECDSA mpints when they don't parse exactly at 4627.
	 */
	public static final int MLDSA87_SIGNATURE_SIZE_ALT = 4896;

	/**
	 * Registered under ALGORITHM_NAME and off unless enabled; create returns an empty key that
	 * must go through init before use.
	 */
	public static class SshMldsa87P384PublicKeyFactory implements SshPublicKeyFactory<SshMldsa87P384PublicKey> {

		@Override
		public SshMldsa87P384PublicKey create() throws NoSuchAlgorithmException, IOException {
			return new SshMldsa87P384PublicKey();
		}

		@Override
		public String[] getKeys() {
			return new String[] { ALGORITHM_NAME };
		}

		@Override
		public boolean isEnabledByDefault() {
			return false;
		}
	}

	/**
	 * The raw arrays are the key's identity: equals, hashCode and getEncoded read only these two.
	 */
	private byte[] mldsaPk;
	private byte[] q;
	/**
	 * Derived from the raw arrays (or given directly); verifySignature and getJCEPublicKey use
	 * these.
	 */
	private MLDSAPublicKeyParameters mldsaPubKeyParams;
	private ECPublicKey ecPublicKey;

	/**
	 * Every field stays null until init fills them.
	 */
	public SshMldsa87P384PublicKey() {
	}

	/**
	 * Construct from raw components.
	 *
	 * @param mldsaPk 2592-byte ML-DSA-87 public key
	 * @param q 97-byte ECDSA P-384 uncompressed point (starts with 0x04)
	 */
	public SshMldsa87P384PublicKey(byte[] mldsaPk, byte[] q) throws SshException {
		if (mldsaPk == null || mldsaPk.length != MLDSA87_PUBLIC_KEY_SIZE) {
			throw new SshException("Invalid ML-DSA-87 public key size: " +
					(mldsaPk == null ? 0 : mldsaPk.length) + ", expected " + MLDSA87_PUBLIC_KEY_SIZE, SshException.INTERNAL_ERROR);
		}
		if (q == null || q.length != ECDSA_P384_POINT_SIZE) {
			throw new SshException("Invalid ECDSA P-384 point size: " +
					(q == null ? 0 : q.length) + ", expected " + ECDSA_P384_POINT_SIZE, SshException.INTERNAL_ERROR);
		}
		// Copies, so later changes to the caller's arrays can't alter this key.
		this.mldsaPk = Arrays.copyOf(mldsaPk, mldsaPk.length);
		this.q = Arrays.copyOf(q, q.length);
		// The size checks above only cover length; this call also rejects a point without the 0x04
		// prefix or one not on the curve.
		initCryptoParams();
	}

	/**
	 * Construct from the composite public key bytes (ML-DSA-87 pk(2592) || ECDSA P-384 point(97),
	 * the point optionally length-prefixed).
	 */
	public SshMldsa87P384PublicKey(byte[] compositePublicKey) throws SshException {
		loadCompositePublicKey(compositePublicKey);
	}

	/**
	 * Construct from BouncyCastle objects.
	 *
	 * @param mldsaPub ML-DSA-87 public key
	 * @param ecPub ECDSA P-384 public key
	 */
	public SshMldsa87P384PublicKey(MLDSAPublicKeyParameters mldsaPub, ECPublicKey ecPub) throws SshException {
		if (mldsaPub == null) throw new IllegalArgumentException("mldsaPub cannot be null");
		if (ecPub == null) throw new IllegalArgumentException("ecPub cannot be null");
		this.mldsaPubKeyParams = mldsaPub;
		this.ecPublicKey = ecPub;
		// The raw arrays are derived from the given objects, so equals, hashCode and getEncoded
		// behave as for keys built from bytes.
		this.mldsaPk = mldsaPub.getEncoded();

		byte[] pointBytes = ECUtils.toByteArray(ecPub.getW(), ecPub.getParams().getCurve());
		// Any point encoding other than exactly 97 bytes is rejected.
		if (pointBytes == null || pointBytes.length != ECDSA_P384_POINT_SIZE) {
			throw new SshException("Invalid ECDSA P-384 public key point encoding", SshException.INTERNAL_ERROR);
		}
		this.q = pointBytes;
	}

	private void loadCompositePublicKey(byte[] compositePublicKey) throws SshException {
		if (compositePublicKey == null) {
			throw new SshException("Composite public key cannot be null", SshException.INTERNAL_ERROR);
		}
		// Below 2689 bytes the input can't hold both parts in either accepted form.
		if (compositePublicKey.length < COMPOSITE_PUBLIC_KEY_SIZE_RAW) {
			throw new SshException("Truncated composite public key: expected at least "
					+ COMPOSITE_PUBLIC_KEY_SIZE_RAW + " bytes, got "
					+ compositePublicKey.length, SshException.INTERNAL_ERROR);
		}
		// mldsa public key = first 2592 bytes
		mldsaPk = new byte[MLDSA87_PUBLIC_KEY_SIZE];
		System.arraycopy(compositePublicKey, 0, mldsaPk, 0, MLDSA87_PUBLIC_KEY_SIZE);
		// The remainder after the ML-DSA key picks the form: a 2693-byte input leaves 101 bytes
		// (prefixed point), a 2689-byte input leaves 97 (raw point).
		int ecStringSize = compositePublicKey.length - MLDSA87_PUBLIC_KEY_SIZE;
		// 101 = 4-byte length + 97-byte point, read as an SSH string.
		if (ecStringSize == ECDSA_P384_POINT_SIZE + 4) {
			try (ByteArrayReader r = new ByteArrayReader(compositePublicKey, MLDSA87_PUBLIC_KEY_SIZE, ecStringSize)) {
				byte[] point = r.readBinaryString();
				if (point.length != ECDSA_P384_POINT_SIZE) {
					throw new SshException("Invalid ECDSA P-384 point length: expected "
							+ ECDSA_P384_POINT_SIZE + ", got " + point.length, SshException.INTERNAL_ERROR);
				}
				if (r.available() > 0) {
					throw new SshException("Unexpected trailing data in composite public key",
							SshException.INTERNAL_ERROR);
				}
				q = point;
			} catch (IOException e) {
				throw new SshException("Failed to decode string Q: " + e.getMessage(),
						SshException.INTERNAL_ERROR, e);
			}
		} else if (ecStringSize == ECDSA_P384_POINT_SIZE) {
			// Raw form: the last 97 bytes are the point itself.
			q = new byte[ECDSA_P384_POINT_SIZE];
			System.arraycopy(compositePublicKey, MLDSA87_PUBLIC_KEY_SIZE, q, 0, ECDSA_P384_POINT_SIZE);
		} else {
			// Any other remainder fails; for example, a 2700-byte input leaves 108 bytes.
			throw new SshException("Invalid composite public key length: " + compositePublicKey.length,
					SshException.INTERNAL_ERROR);
		}
		// Both raw arrays are set before the key objects are built from them.
		initCryptoParams();
	}

	private void initCryptoParams() throws SshException {
		try {
			// Any failure building the ML-DSA parameters is wrapped as an SshException.
			mldsaPubKeyParams = new MLDSAPublicKeyParameters(MLDSAParameters.ml_dsa_87, mldsaPk);
		} catch (Exception e) {
			throw new SshException("Failed to initialize ML-DSA-87 public key: " + e.getMessage(),
					SshException.INTERNAL_ERROR, e);
		}

		// A leading 0x04 marks an uncompressed SEC1 point; compressed forms starting 0x02 or 0x03
		// are rejected here.
		if (q == null || q.length != ECDSA_P384_POINT_SIZE || q[0] != 0x04) {
			throw new SshException("Invalid uncompressed ECDSA P-384 point",
					SshException.INTERNAL_ERROR);
		}
		try {
			ECParameterSpec spec = getP384Spec();
			ECPoint point = ECUtils.fromByteArray(q, spec.getCurve());
			if (point == null) {
				throw new SshException("Failed to parse ECPoint from bytes", SshException.INTERNAL_ERROR);
			}
			ECNamedCurveParameterSpec bcSpec =
				ECNamedCurveTable.getParameterSpec(CURVE_NAME);
			// BouncyCastle decodes the same bytes so that isValid can confirm the point lies on
			// P-384 before a JCE key is built from it.
			org.bouncycastle.math.ec.ECPoint bcPoint =
				bcSpec.getCurve().decodePoint(q);
			if (!bcPoint.isValid()) {
				throw new SshException("ECDSA P-384 point is not on curve", SshException.INTERNAL_ERROR);
			}
			KeyFactory kf = KeyFactory.getInstance("EC");
			ecPublicKey = (ECPublicKey) kf.generatePublic(
					new java.security.spec.ECPublicKeySpec(point, spec));
		} catch (SshException e) {
			// SshExceptions from the checks above are rethrown as they are, so the generic catch
			// below doesn't rewrap their messages.
			throw e;
		} catch (Exception e) {
			throw new SshException("Invalid ECDSA P-384 public key: " + e.getMessage(),
					SshException.INTERNAL_ERROR, e);
		}
	}

	@Override
	public SshPublicKey init(byte[] blob, int start, int len) throws SshException {
		try (ByteArrayReader bar = new ByteArrayReader(blob, start, len)) {
			String alg = bar.readString();
			if (!ALGORITHM_NAME.equals(alg)) {
				throw new SshException("The encoded key is not " + ALGORITHM_NAME + " (found " + alg + ")",
						SshException.INTERNAL_ERROR);
			}
			byte[] compositePublicKey = bar.readBinaryString();
			if (bar.available() > 0) {
				throw new SshException("Unexpected trailing data in public key encoding",
						SshException.INTERNAL_ERROR);
			}
			loadCompositePublicKey(compositePublicKey);
		} catch (IOException e) {
			Log.error("Failed to decode " + ALGORITHM_NAME + " public key", e);
			throw new SshException("Failed to decode public key: " + e.getMessage(),
					SshException.INTERNAL_ERROR, e);
		}
		return this;
	}

	@Override
	public String getAlgorithm() {
		return ALGORITHM_NAME;
	}

	@Override
	public String getSigningAlgorithm() {
		return ALGORITHM_NAME;
	}

	@Override
	public String getEncodingAlgorithm() {
		return ALGORITHM_NAME;
	}

	@Override
	public int getBitLength() {
		// Reports the ECDSA curve size, not an ML-DSA strength.
		return 384;
	}

	@Override
	public SecurityLevel getSecurityLevel() {
		return SecurityLevel.PARANOID;
	}

	@Override
	public int getPriority() {
		return 10000;
	}

	public byte[] getMldsaPublicKey() {
		// Returns a copy, so callers can't change the key's bytes; null before initialization.
		return mldsaPk != null ? Arrays.copyOf(mldsaPk, mldsaPk.length) : null;
	}

	public byte[] getQ() {
		return q != null ? Arrays.copyOf(q, q.length) : null;
	}

	/**
	 * Get the composite public key = ML-DSA-87 pk (2592) || string ECDSA P-384 point (97).
	 *
	 * @return concatenated composite public key
	 */
	public byte[] getCompositePublicKey() {
		// Returns null when the key hasn't been initialized.
		if (mldsaPk == null || q == null) return null;
		ByteArrayWriter baw = new ByteArrayWriter();
		try {
			baw.write(mldsaPk);
			// writeBinaryString adds the 4-byte length, giving the 2693-byte prefixed form that
			// loadCompositePublicKey accepts.
			baw.writeBinaryString(q);
			return baw.toByteArray();
		} catch (IOException e) {
			// An IOException yields null here rather than an exception.
			return null;
		} finally {
			try {
				baw.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Get the BouncyCastle ML-DSA-87 public key parameters.
	 *
	 * @return ML-DSA-87 public key parameters
	 */
	public MLDSAPublicKeyParameters getMldsaPublicKeyParameters() {
		return mldsaPubKeyParams;
	}

	/**
	 * Get the ECDSA P-384 public key.
	 *
	 * @return ECDSA public key
	 */
	public ECPublicKey getEcdsaPublicKey() {
		return ecPublicKey;
	}

	@Override
	public byte[] getEncoded() throws SshException {
		// Produces string name || string composite, the same layout init parses, so encode
		// followed by init gives back an equal key.
		ByteArrayWriter baw = new ByteArrayWriter();
		try {
			baw.writeString(getAlgorithm());
			baw.writeBinaryString(getCompositePublicKey());
			return baw.toByteArray();
		} catch (IOException e) {
			throw new SshException("Failed to encode " + ALGORITHM_NAME + " public key",
					SshException.INTERNAL_ERROR, e);
		} finally {
			try {
				baw.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	@Override
	public String getFingerprint() throws SshException {
		// The fingerprint covers the full encoded blob, algorithm name included.
		return SshKeyFingerprint.getFingerprint(getEncoded());
	}

	/**
	 * Verify a composite signature over the given data.
	 *
	 * @param signature composite signature: the ML-DSA-87 signature followed by the ECDSA
	 * {@code mpint r || mpint s}, found at offset 4627 or 4896
	 * @param data data to verify
	 * @return true if signature is valid
	 */
	@Override
	public boolean verifySignature(byte[] signature, byte[] data) throws SshException {
		// Missing or malformed input gives false rather than an exception.
		if (signature == null || signature.length == 0) return false;
		if (data == null) return false;

		byte[] compSig;
		try {
			// unwrapSignature is given the expected algorithm name; any SshException from it
			// counts as an invalid signature.
			compSig = CompositeSignatureUtils.unwrapSignature(signature,
					getSigningAlgorithm());
		} catch (SshException e) {
			return false;
		}
		// 4627 + 8: the ML-DSA part plus at least two 4-byte mpint length fields.
		if (compSig == null || compSig.length < MLDSA87_SIGNATURE_SIZE + 8) return false;

		// Try the ECDSA mpints directly after the ML-DSA signature, then at the alternative offset
		BigInteger r;
		BigInteger s;
		byte[] mldsaSig;

		// The mpints must use up the rest of the buffer exactly. For example, r of 49 bytes and s
		// of 48 give 4627 + 53 + 52 = 4732 bytes in all. If parsing fails at 4627, offset 4896 is
		// tried instead.
		if (canParseMpintsAtOffset(compSig, MLDSA87_SIGNATURE_SIZE)) {
			mldsaSig = new byte[MLDSA87_SIGNATURE_SIZE];
			System.arraycopy(compSig, 0, mldsaSig, 0, MLDSA87_SIGNATURE_SIZE);
			try (ByteArrayReader bar = new ByteArrayReader(compSig,
					MLDSA87_SIGNATURE_SIZE, compSig.length - MLDSA87_SIGNATURE_SIZE)) {
				r = bar.readBigInteger();
				s = bar.readBigInteger();
			} catch (IOException e) {
				return false;
			}
		} else if (compSig.length >= MLDSA87_SIGNATURE_SIZE_ALT + 8
				&& canParseMpintsAtOffset(compSig, MLDSA87_SIGNATURE_SIZE_ALT)) {
			mldsaSig = new byte[MLDSA87_SIGNATURE_SIZE];
			System.arraycopy(compSig, 0, mldsaSig, 0, MLDSA87_SIGNATURE_SIZE);
			try (ByteArrayReader bar = new ByteArrayReader(compSig,
					MLDSA87_SIGNATURE_SIZE_ALT, compSig.length - MLDSA87_SIGNATURE_SIZE_ALT)) {
				r = bar.readBigInteger();
				s = bar.readBigInteger();
			} catch (IOException e) {
				return false;
			}
		} else {
			return false;
		}
		// Zero or negative r or s is rejected before any costly verification.
		if (r == null || s == null || r.signum() <= 0 || s.signum() <= 0) return false;

		// M' built from prefix, label, empty context and the data
		byte[] mPrime = CompositeSignatureUtils.constructMPrime(
				CompositeSignatureUtils.PREFIX,
				CompositeSignatureUtils.LABEL_MLDSA87_ECDSA_P384,
				new byte[] {},
				data);

		// 1. ML-DSA-87 verification
		boolean mldsaVerified;
		try {
			MLDSASigner mldsaVerifier = new MLDSASigner();
			// The composite label is also passed as the ML-DSA context, so it binds the ML-DSA
			// signature as well as being part of M'.
			mldsaVerifier.init(false, new ParametersWithContext(
					mldsaPubKeyParams,
					CompositeSignatureUtils.LABEL_MLDSA87_ECDSA_P384));
			mldsaVerifier.update(mPrime, 0, mPrime.length);
			mldsaVerified = mldsaVerifier.verifySignature(mldsaSig);
		} catch (Exception e) {
			Log.warn("ML-DSA-87 verification failed with exception: " + e.getMessage());
			return false;
		}
		// ECDSA is checked only after ML-DSA passes, and the result is true only when both pass.
		if (!mldsaVerified) return false;

		// 2. ECDSA P-384 verification
		try {
			// r and s are rebuilt as a DER SEQUENCE (tag 48, 0x30) of two INTEGERs (tag 2), the
			// form JCA's SHA384withECDSA verify takes. BigInteger.toByteArray adds a leading zero
			// byte when the high bit is set, so the values stay positive.
			SimpleASNWriter asn = new SimpleASNWriter();
			asn.writeByte(2);
			asn.writeData(r.toByteArray());
			asn.writeByte(2);
			asn.writeData(s.toByteArray());
			SimpleASNWriter asnEncoded = new SimpleASNWriter();
			asnEncoded.writeByte(48);
			asnEncoded.writeData(asn.toByteArray());
			byte[] derSig = asnEncoded.toByteArray();
			Signature ecVerifier =
					Signature.getInstance("SHA384withECDSA");
			ecVerifier.initVerify(ecPublicKey);
			// ECDSA signs the same M' as ML-DSA, hashed with SHA-384 by the provider.
			ecVerifier.update(mPrime);
			return ecVerifier.verify(derSig);
		} catch (Exception e) {
			Log.warn("ECDSA P-384 verification failed with exception: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Helper method to check if mpint encoded snippet starting at offset can be parsed
	 * to get r, s values for a signature
	 */
	private boolean canParseMpintsAtOffset(byte[] buf, int offset) {
		// Check if we have at least 8 bytes: 2 mpints r, s
		if (offset + 8 > buf.length) return false;

		// A trial parse only: any exception, or bytes left after s, means this offset is wrong.
		try (ByteArrayReader r = new ByteArrayReader(buf, offset, buf.length - offset)) {
			BigInteger rVal = r.readBigInteger();
			BigInteger sVal = r.readBigInteger();
			return (r.available() == 0 && rVal != null && sVal != null);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String test() {
		return "BC";
	}

	@Override
	public PublicKey getJCEPublicKey() {
		// Only the ECDSA half is exposed as a JCE key; the ML-DSA half is available through
		// getMldsaPublicKeyParameters.
		return ecPublicKey;
	}

	/**
	 * Get the P-384 ECParameterSpec.
	 */
	public static synchronized ECParameterSpec getP384Spec() throws SshException {
		// Computed once and cached; synchronized so concurrent first calls don't race on the
		// static field.
		if (p384Spec == null) {
			try {
				// The default JCE provider is tried first. The fallback takes the BouncyCastle
				// named-curve table and builds a throwaway key from the generator G, only to read
				// its parameters back in JCE form.
				AlgorithmParameters ap =
						AlgorithmParameters.getInstance("EC");
				ap.init(new ECGenParameterSpec(CURVE_NAME));
				p384Spec = ap.getParameterSpec(ECParameterSpec.class);
			} catch (Exception e) {
				try {
					ECNamedCurveParameterSpec bcSpec =
							ECNamedCurveTable.getParameterSpec(CURVE_NAME);
					KeyFactory kf = KeyFactory.getInstance(
							"ECDSA", JCEProvider.getProviderForAlgorithm(
									JCEProvider.getECDSAAlgorithmName()));
					ECPublicKeySpec pubSpec =
							new ECPublicKeySpec(bcSpec.getG(), bcSpec);
					ECPublicKey ecPub = (ECPublicKey)
							kf.generatePublic(pubSpec);
					p384Spec = ecPub.getParams();
				} catch (Exception ex) {
					throw new SshException("Failed to obtain ECParameterSpec for " + CURVE_NAME +
							": " + ex.getMessage(), SshException.JCE_ERROR, ex);
				}
			}
		}
		return p384Spec;
	}

	/**
	 * Shared by all instances and written only by getP384Spec.
	 */
	private static ECParameterSpec p384Spec;

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof SshMldsa87P384PublicKey)) return false;
		SshMldsa87P384PublicKey other = (SshMldsa87P384PublicKey) obj;
		// Equality compares only the raw arrays; the derived key objects aren't compared.
		return Arrays.equals(this.mldsaPk, other.mldsaPk) &&
				Arrays.equals(this.q, other.q);
	}

	@Override
	public int hashCode() {
		// Hashes the composite bytes built from the same two arrays equals compares, so equal keys
		// hash alike.
		return Arrays.hashCode(getCompositePublicKey());
	}
}
