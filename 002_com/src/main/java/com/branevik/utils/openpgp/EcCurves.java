/*
 * The elliptic curves OpenPGP names by OID (RFC 9580 9.2, plus the brainpool curves and
 * secp256k1 that other implementations use): their parameters, point encoding, and point
 * arithmetic for the short Weierstrass curves the JDK cannot compute on (jdkSpec null), done with
 * BouncyCastle's curve math. Points are BigInteger[] {x, y} in affine form, the point at infinity
 * an empty array.
 */
package com.branevik.utils.openpgp;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;

public final class EcCurves {

	private EcCurves() {
	}

	public enum Kind { WEIERSTRASS, EDWARDS, MONTGOMERY }

	public static final class Curve {
		public final String name;
		/** The OID as OpenPGP writes it: the DER contents, without tag and length. */
		public final byte[] oid;
		/** The JDK's parameters, null where the JDK cannot compute on the curve. */
		public final ECParameterSpec jdkSpec;
		public final Kind kind;
		public final int fieldBytes;
		/** The order of the base point (Weierstrass curves only). */
		public final BigInteger n;
		private final int bits;
		private final X9ECParameters x9;

		Curve(String name, String jdkName, Kind kind, int bits, int fieldBytes, int... oid) {
			this.name = name;
			this.oid = new byte[oid.length];
			for (int i = 0; i < oid.length; i++) this.oid[i] = (byte) oid[i];
			this.kind = kind;
			this.bits = bits;
			this.fieldBytes = fieldBytes;
			byte[] der = new byte[oid.length + 2];
			der[0] = 6;
			der[1] = (byte) oid.length;
			System.arraycopy(this.oid, 0, der, 2, oid.length);
			x9 = kind == Kind.WEIERSTRASS ? ECNamedCurveTable.getByOID(ASN1ObjectIdentifier.getInstance(der)) : null;
			n = x9 == null ? null : x9.getN();
			jdkSpec = jdkName == null ? null : jdkSpec(jdkName);
		}

		public int bits() {
			return bits;
		}

		/** Whether keys on this curve can be used here. */
		public boolean available() {
			return kind != Kind.WEIERSTRASS || x9 != null;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private static ECParameterSpec jdkSpec(String name) {
		try {
			AlgorithmParameters p = AlgorithmParameters.getInstance("EC");
			p.init(new ECGenParameterSpec(name));
			return p.getParameterSpec(ECParameterSpec.class);
		} catch (Exception e) {
			return null;
		}
	}

	public static final Curve P256 = new Curve("NIST P-256", "secp256r1", Kind.WEIERSTRASS, 256, 32, 0x2a, 0x86, 0x48, 0xce, 0x3d, 0x03, 0x01, 0x07);
	public static final Curve P384 = new Curve("NIST P-384", "secp384r1", Kind.WEIERSTRASS, 384, 48, 0x2b, 0x81, 0x04, 0x00, 0x22);
	public static final Curve P521 = new Curve("NIST P-521", "secp521r1", Kind.WEIERSTRASS, 521, 66, 0x2b, 0x81, 0x04, 0x00, 0x23);
	public static final Curve CURVE25519 = new Curve("Curve25519", null, Kind.MONTGOMERY, 255, 32, 0x2b, 0x06, 0x01, 0x04, 0x01, 0x97, 0x55, 0x01, 0x05, 0x01);
	public static final Curve ED25519 = new Curve("Ed25519", null, Kind.EDWARDS, 255, 32, 0x2b, 0x06, 0x01, 0x04, 0x01, 0xda, 0x47, 0x0f, 0x01);
	public static final Curve ED448 = new Curve("Ed448", null, Kind.EDWARDS, 448, 57, 0x2b, 0x65, 0x71);
	static final Curve X448 = new Curve("X448", null, Kind.MONTGOMERY, 448, 56, 0x2b, 0x65, 0x6f);
	static final Curve BRAINPOOL256 = new Curve("brainpoolP256r1", null, Kind.WEIERSTRASS, 256, 32, 0x2b, 0x24, 0x03, 0x03, 0x02, 0x08, 0x01, 0x01, 0x07);
	static final Curve BRAINPOOL384 = new Curve("brainpoolP384r1", null, Kind.WEIERSTRASS, 384, 48, 0x2b, 0x24, 0x03, 0x03, 0x02, 0x08, 0x01, 0x01, 0x0b);
	static final Curve BRAINPOOL512 = new Curve("brainpoolP512r1", null, Kind.WEIERSTRASS, 512, 64, 0x2b, 0x24, 0x03, 0x03, 0x02, 0x08, 0x01, 0x01, 0x0d);
	static final Curve SECP256K1 = new Curve("secp256k1", null, Kind.WEIERSTRASS, 256, 32, 0x2b, 0x81, 0x04, 0x00, 0x0a);

	private static final Curve[] ALL = { P256, P384, P521, CURVE25519, ED25519, ED448, X448, BRAINPOOL256, BRAINPOOL384,
			BRAINPOOL512, SECP256K1 };

	public static Curve byOid(byte[] oid) throws PgpException {
		for (Curve c : ALL)
			if (Arrays.equals(c.oid, oid)) return c;
		throw new PgpException("unknown elliptic curve (OID " + Packets.hex(oid) + ")");
	}

	/** The value as exactly len unsigned big-endian octets (the low len octets of a longer one). */
	public static byte[] fixed(BigInteger v, int len) {
		byte[] b = v.toByteArray();
		byte[] out = new byte[len];
		int n = Math.min(len, b.length);
		System.arraycopy(b, b.length - n, out, len - n, n);
		return out;
	}

	/** The uncompressed SEC1 form: 04 || x || y. */
	public static byte[] encodePoint(Curve c, BigInteger[] p) {
		byte[] out = new byte[1 + 2 * c.fieldBytes];
		out[0] = 4;
		System.arraycopy(fixed(p[0], c.fieldBytes), 0, out, 1, c.fieldBytes);
		System.arraycopy(fixed(p[1], c.fieldBytes), 0, out, 1 + c.fieldBytes, c.fieldBytes);
		return out;
	}

	/** A SEC1 point (uncompressed or compressed), checked to lie on the curve. */
	public static BigInteger[] decodePoint(Curve c, byte[] enc) throws PgpException {
		if (c.x9 == null) throw new PgpException("no point arithmetic on " + c.name);
		try {
			return of(c.x9.getCurve().decodePoint(enc));
		} catch (RuntimeException e) {
			throw new PgpException("bad point on " + c.name + ": " + e.getMessage(), e);
		}
	}

	public static BigInteger[] base(Curve c) {
		return of(c.x9.getG());
	}

	public static BigInteger[] mul(Curve c, BigInteger k, BigInteger[] p) {
		return of(point(c, p).multiply(k));
	}

	public static BigInteger[] add(Curve c, BigInteger[] p, BigInteger[] q) {
		return of(point(c, p).add(point(c, q)));
	}

	public static BigInteger[] affine(Curve c, BigInteger[] p) {
		return p.clone();
	}

	public static boolean isInfinity(BigInteger[] p) {
		return p.length == 0;
	}

	private static ECPoint point(Curve c, BigInteger[] p) {
		return p.length == 0 ? c.x9.getCurve().getInfinity() : c.x9.getCurve().createPoint(p[0], p[1]);
	}

	private static BigInteger[] of(ECPoint p) {
		p = p.normalize();
		return p.isInfinity() ? new BigInteger[0]
				: new BigInteger[] { p.getAffineXCoord().toBigInteger(), p.getAffineYCoord().toBigInteger() };
	}
}
