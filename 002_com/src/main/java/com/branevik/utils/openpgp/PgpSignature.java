/*
 * Parses, serializes, creates and checks OpenPGP signature packets of versions 3 to 6. parse
 * splits a packet body into fixed fields, raw hashed and unhashed subpacket areas, the two-octet
 * hash prefix, an optional version 6 salt and the trailing signature material, and encode writes
 * them back in the same order. To create a signature, start or startLegacy builds an unsigned
 * shell, newDigest plus a digestFor method hashes the signed key or user ID material and
 * hashTrailer, and sign returns a new instance with the prefix and material filled in; verify
 * checks the same digest. Instances never change: sign and withEmbedded return new objects that
 * share the area arrays.
 */
package com.branevik.utils.openpgp;

import com.branevik.utils.fips.Fips;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * OpenPGP signatures, versions 3 to 6. A signature is parsed into its
 * fixed fields, hashed and unhashed subpacket areas (kept as raw bytes,
 * so signature verification hashes exactly what the signer hashed) and
 * the signature material. Created version 4 signatures carry the
 * signer's key ID in the unhashed area.
 */
public final class PgpSignature {

    /**
     * Signature types.
     */
    public static final int BINARY = 0x00;
    public static final int TEXT = 0x01;
    public static final int STANDALONE = 0x02;
    public static final int CERT_GENERIC = 0x10;
    public static final int CERT_PERSONA = 0x11;
    public static final int CERT_CASUAL = 0x12;
    public static final int CERT_POSITIVE = 0x13;
    public static final int SUBKEY_BINDING = 0x18;
    public static final int PRIMARY_BINDING = 0x19;
    public static final int DIRECT_KEY = 0x1f;
    public static final int KEY_REVOCATION = 0x20;
    public static final int SUBKEY_REVOCATION = 0x28;
    public static final int CERT_REVOCATION = 0x30;

    /**
     * Signature subpacket types.
     */
    public static final int SP_CREATION = 2;
    public static final int SP_SIG_EXPIRATION = 3;
    public static final int SP_EXPORTABLE = 4;
    public static final int SP_REVOCABLE = 7;
    public static final int SP_KEY_EXPIRATION = 9;
    public static final int SP_PREF_SYMMETRIC = 11;
    public static final int SP_ISSUER = 16;
    public static final int SP_PREF_HASH = 21;
    public static final int SP_PREF_COMPRESSION = 22;
    public static final int SP_KEYSERVER_PREFS = 23;
    public static final int SP_PRIMARY_USER_ID = 25;
    public static final int SP_KEY_FLAGS = 27;
    public static final int SP_SIGNER_USER_ID = 28;
    public static final int SP_REVOCATION_REASON = 29;
    public static final int SP_FEATURES = 30;
    public static final int SP_EMBEDDED = 32;
    public static final int SP_ISSUER_FINGERPRINT = 33;
    public static final int SP_PREF_AEAD = 34;
    public static final int SP_PREF_AEAD_CIPHERSUITES = 39;

    /**
     * Feature flags (subpacket 30).
     */
    public static final int FEATURE_SEIPD1 = 0x01;
    public static final int FEATURE_SEIPD2 = 0x08;

    /**
     * Key flags (subpacket 27).
     */
    public static final int FLAG_CERTIFY = 0x01;
    public static final int FLAG_SIGN = 0x02;
    public static final int FLAG_ENCRYPT_COMMS = 0x04;
    public static final int FLAG_ENCRYPT_STORAGE = 0x08;

    /**
     * 3 for signatures parsed as version 2 or 3, otherwise 4, 5 or 6 as read or created.
     */
    public final int version;
    public final int type;
    public final int pkAlgo;
    public final int hashAlgo;

    // raw subpacket areas as parsed; unused for version-3 signatures
    private final byte[] hashed;
    private final byte[] unhashed;

    /**
     * Two zero octets in a shell from start or v6 until sign copies the digest's first two octets
     * in.
     */
    private final byte[] prefix;      // first two octets of the signed hash
    private final byte[] material;    // algorithm-specific signature material

    // version-3 only: the scalar fields that stand in for subpackets
    private final long v3Created;
    private final long v3Issuer;

    // version-6 salt (RFC 9580 5.2.3)
    private final byte[] salt;

    /**
     * Used for version 3 parses and version 4 shells, which never carry a salt.
     */
    private PgpSignature(int version, int type, int pkAlgo, int hashAlgo, byte[] hashed, byte[] unhashed,
            byte[] prefix, byte[] material, long v3Created, long v3Issuer) {
        this(version, type, pkAlgo, hashAlgo, hashed, unhashed, prefix, material, v3Created, v3Issuer, null);
    }

    /**
     * Stores the arrays as given, without copying; the public getters return clones so callers
     * cannot alter them.
     */
    private PgpSignature(int version, int type, int pkAlgo, int hashAlgo, byte[] hashed, byte[] unhashed,
            byte[] prefix, byte[] material, long v3Created, long v3Issuer, byte[] salt) {
        this.salt = salt;
        this.version = version;
        this.type = type;
        this.pkAlgo = pkAlgo;
        this.hashAlgo = hashAlgo;
        this.hashed = hashed;
        this.unhashed = unhashed;
        this.prefix = prefix;
        this.material = material;
        this.v3Created = v3Created;
        this.v3Issuer = v3Issuer;
    }

    /**
     * Parses a signature packet body.
     */
    public static PgpSignature parse(byte[] body) throws IOException {
        // The stream reads the body front to back in packet order; whatever is left after the
        // fixed fields becomes the material.
        InputStream in = new ByteArrayInputStream(body);
        int v = Packets.need(in);
        // Version 3 layout: an octet that must be 5, covering the type octet and the four-octet
        // creation time read next, then an eight-octet issuer, the two algorithm octets and the
        // prefix.
        if (v == 3 || v == 2) {
            // v2 is read as v3
            if (Packets.need(in) != 5) {
                throw new PgpException("bad v3 signature");
            }
            int type = Packets.need(in);
            long created = Packets.u32(in);
            // The issuer key ID arrives high half first, so the first four octets are shifted into
            // the upper 32 bits.
            long issuer = (Packets.u32(in) << 32) | Packets.u32(in);
            int pk = Packets.need(in);
            int h = Packets.need(in);
            byte[] prefix = Packets.read(in, 2);
            // The version is stored as 3 even for version 2 input, so encode writes 3 back.
            return new PgpSignature(3, type, pk, h, new byte[0], new byte[0], prefix,
                    in.readAllBytes(), created, issuer);
        }
        if (v == 4 || v == 5 || v == 6) {
            int type = Packets.need(in);
            int pk = Packets.need(in);
            int h = Packets.need(in);
            // Version 6 uses four-octet area lengths; versions 4 and 5 use two octets, big-endian.
            long hl = (v == 6) ? Packets.u32(in) : (Packets.need(in) << 8 | Packets.need(in));
            // A length larger than the whole body cannot be valid, and this check also keeps the
            // later int cast within range before anything is allocated.
            if (hl > body.length) {
                throw new PgpException("corrupt signature (hashed area length)");
            }
            byte[] hashed = Packets.read(in, (int) hl);
            long ul = (v == 6) ? Packets.u32(in) : (Packets.need(in) << 8 | Packets.need(in));
            if (ul > body.length) {
                throw new PgpException("corrupt signature (unhashed area length)");
            }
            byte[] unhashed = Packets.read(in, (int) ul);
            byte[] prefix = Packets.read(in, 2);
            byte[] salt = null;
            if (v == 6) {
                // The salt length octet is taken as given here; verify rejects a salt whose size
                // does not fit the hash.
                int sl = Packets.need(in);
                salt = Packets.read(in, sl);
            }
            return new PgpSignature(v, type, pk, h, hashed, unhashed, prefix, in.readAllBytes(), 0, 0, salt);
        }
        // Versions other than 2 to 6 stop here with an exception.
        throw new PgpException("signature version " + v + " is not supported");
    }

    /**
     * RFC 9580 5.2.3: the hash-specific salt size for a version 6
     * signature, or -1 when the hash cannot be used with one.
     */
    public static int saltSize(int hashAlgo) {
        // Keyed by the hash algorithm ID. A result of -1 makes v6 throw and makes verify reject,
        // since no salt can have that length.
        switch (hashAlgo) {
        case 8:
        case 11:
        case 12:
            return 16;
        case 9:
            return 24;
        case 10:
        case 14:
            return 32;
        default:
            return -1;
        }
    }

    /** The salt, or null for a pre-v6 signature. */
    public byte[] getSalt() {
        // A copy, so callers cannot change the salt that newDigest feeds in.
        return salt == null ? null : salt.clone();
    }

    /**
     * A digest for this signature's hash, with any version 6 salt
     * already absorbed.
     */
    public MessageDigest newDigest() throws PgpException {
        // The salt goes in before any key, user ID or data bytes, so every digest for a version 6
        // signature must start from this method rather than from a bare Hashes.create.
        MessageDigest md = Hashes.create(hashAlgo);
        if (salt != null) {
            md.update(salt);
        }
        return md;
    }

    /**
     * Serializes the signature packet body.
     */
    public byte[] encode() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Version 3 output has no subpacket areas: only the fixed fields, then the prefix and
        // material below.
        if (version == 3) {
            b.write(new byte[] { 3, 5, (byte) type });
            Packets.u32(b, v3Created);
            Packets.u32(b, v3Issuer >>> 32);
            Packets.u32(b, v3Issuer);
            b.write(pkAlgo);
            b.write(hashAlgo);
        } else if (version == 6) {
            b.write(new byte[] { (byte) version, (byte) type, (byte) pkAlgo, (byte) hashAlgo });
            Packets.u32(b, hashed.length);
            b.write(hashed);
            Packets.u32(b, unhashed.length);
            b.write(unhashed);
        } else {
            b.write(new byte[] { (byte) version, (byte) type, (byte) pkAlgo, (byte) hashAlgo });
            Packets.u16(b, hashed.length);
            b.write(hashed);
            Packets.u16(b, unhashed.length);
            b.write(unhashed);
        }
        // The prefix follows the areas in every version, mirroring the read order in parse.
        b.write(prefix);
        if (version == 6) {
            // the salt precedes the signature material
            b.write(salt.length);
            b.write(salt);
        }
        // Material is written last, so parse's readAllBytes gets exactly these octets back.
        b.write(material);
        return b.toByteArray();
    }

    /**
     * Checks that both subpacket areas are well formed, so the
     * accessors below may read them freely.
     */
    public void checkSubpackets() throws PgpException {
        // Passing -1 never matches a type, because types are masked to 0 to 127. The walk
        // therefore only throws on a malformed area and collects nothing.
        subpackets(-1, false);
    }

    /**
     * Walks both subpacket areas and returns the contents of every
     * subpacket with the wanted type, critical bit removed.
     */
    private List<byte[]> subpackets(int wanted, boolean hashedOnly) throws PgpException {
        List<byte[]> out = new ArrayList<>();
        // With hashedOnly the unhashed area is skipped, so values that are not covered by the
        // signature cannot supply the result.
        for (byte[] area : hashedOnly ? new byte[][] { hashed } : new byte[][] { hashed, unhashed }) {
            int p = 0;
            while (p < area.length) {
                // subpacket length: one, two or five octets
                long len;
                // The first octet selects the length form: below 192 it is the length itself, 192
                // to 254 starts a two-octet form, and 255 starts a five-octet form.
                int first = area[p] & 0xff;
                if (first < 192) {
                    len = first;
                    p += 1;
                } else if (first < 255) {
                    // Makes sure the second length octet exists before it is read.
                    if (p + 1 >= area.length) {
                        throw new PgpException("corrupt signature subpacket");
                    }
                    // Example: octets 0xC1 0x10 give ((193 - 192) << 8) + 16 + 192 = 464.
                    len = ((first - 192) << 8) + (area[p + 1] & 0xff) + 192;
                    p += 2;
                } else {
                    if (p + 4 >= area.length) {
                        throw new PgpException("corrupt signature subpacket");
                    }
                    // The four octets after 0xff form a big-endian length; the first is cast to
                    // long so a high bit does not make the value negative.
                    len = ((long) (area[p + 1] & 0xff) << 24) | ((area[p + 2] & 0xff) << 16)
                            | ((area[p + 3] & 0xff) << 8) | (area[p + 4] & 0xff);
                    p += 5;
                }
                // The length counts the type octet, so zero is impossible; a subpacket that runs
                // past its area is rejected.
                if (len < 1 || p + len > area.length) {
                    throw new PgpException("corrupt signature subpacket length");
                }
                // The mask drops the critical bit, so a critical subpacket matches its plain type.
                int t = area[p] & 0x7f;
                if (t == wanted) {
                    // The copy leaves out the type octet, so callers see only the contents.
                    out.add(Arrays.copyOfRange(area, p + 1, (int) (p + len)));
                }
                p += (int) len;
            }
        }
        return out;
    }

    /**
     * The contents of the first subpacket of a type, or null.
     */
    private byte[] first(int type, boolean hashedOnly) throws PgpException {
        // The hashed area is walked first, so when both areas hold the type, the hashed copy wins.
        List<byte[]> l = subpackets(type, hashedOnly);
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * Big-endian value of the first four octets; every caller checks for at least four octets
     * first.
     */
    private static long u32(byte[] b) {
        return ((long) (b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }

    /** The signature creation time, in seconds. */
    public long getCreationTime() throws PgpException {
        // Version 3 keeps the time in a fixed field. Otherwise it comes from the hashed area only,
        // and the result is 0 when the subpacket is absent or shorter than four octets.
        if (version == 3) {
            return v3Created;
        }
        byte[] b = first(SP_CREATION, true);
        return (b == null || b.length < 4) ? 0 : u32(b);
    }

    /** The key expiration, in seconds after key creation, 0 if none. */
    public long getKeyExpiration() throws PgpException {
        // A returned 0 means either no subpacket or an explicit zero; hasKeyExpiration tells the
        // two apart.
        byte[] b = first(SP_KEY_EXPIRATION, true);
        return (b == null || b.length < 4) ? 0 : u32(b);
    }

    /** True if the key expiration subpacket is present at all. */
    public boolean hasKeyExpiration() throws PgpException {
        return first(SP_KEY_EXPIRATION, true) != null;
    }

    /** The signature expiration, in seconds, 0 if none. */
    public long getSignatureExpiration() throws PgpException {
        byte[] b = first(SP_SIG_EXPIRATION, true);
        return (b == null || b.length < 4) ? 0 : u32(b);
    }

    /** The key flags octet, or -1 if absent. */
    public int getKeyFlags() throws PgpException {
        byte[] b = first(SP_KEY_FLAGS, true);
        // An empty subpacket yields 0, distinct from -1 for no subpacket; only the first flags
        // octet is read.
        return b == null ? -1 : (b.length == 0 ? 0 : (b[0] & 0xff));
    }

    /** A list of preference values (symmetric, hash or compression). */
    public int[] getPreferred(int subpacket) throws PgpException {
        // Each octet is returned as an unsigned value in its stored order; a missing subpacket
        // gives an empty array, not null.
        byte[] b = first(subpacket, true);
        if (b == null) {
            return new int[0];
        }
        int[] out = new int[b.length];
        for (int i = 0; i < b.length; i++) {
            out[i] = b[i] & 0xff;
        }
        return out;
    }

    /** True if this signature marks a user ID as the primary one. */
    public boolean isPrimaryUserId() throws PgpException {
        byte[] b = first(SP_PRIMARY_USER_ID, true);
        // A missing or empty subpacket, or a zero first octet, all count as not primary.
        return b != null && b.length > 0 && b[0] != 0;
    }

    /** The issuer key ID, 0 if absent; unhashed subpackets included. */
    public long getIssuerKeyId() throws PgpException {
        // Checks both areas: first an eight-octet issuer subpacket, then the low-order key ID
        // inside an issuer fingerprint.
        if (version == 3) {
            return v3Issuer;
        }
        byte[] b = first(SP_ISSUER, false);
        if (b != null && b.length == 8) {
            long id = 0;
            for (byte x : b) {
                id = (id << 8) | (x & 0xff);
            }
            return id;
        }
        b = first(SP_ISSUER_FINGERPRINT, false);
        if (b != null && b.length >= 21) {
            int fpv = b[0] & 0xff;
            // For a version 4 fingerprint the key ID is its last eight octets; for other versions,
            // the first eight after the version octet. Example: a 21-octet version 4 subpacket
            // gives off = 13, so octets 13 to 20 are read.
            int off = (fpv == 4) ? b.length - 8 : 1;
            long id = 0;
            for (int i = 0; i < 8; i++) {
                id = (id << 8) | (b[off + i] & 0xff);
            }
            return id;
        }
        // 0 means unknown; selfMade then still tries the signature against the primary key.
        return 0;
    }

    /**
     * The embedded signature, or null.
     */
    public PgpSignature getEmbedded() throws IOException {
        byte[] b = first(SP_EMBEDDED, false);
        // The subpacket contents are a full signature body, so a malformed one makes parse throw.
        return b == null ? null : parse(b);
    }

    public byte[] getHashedSubpackets() {
        // A copy of the raw hashed area, exactly the octets hashTrailer feeds to the digest.
        return hashed.clone();
    }

    public byte[] getUnhashedSubpackets() {
        return unhashed.clone();
    }

    /**
     * The issuer fingerprint without its version octet, or null.
     */
    public byte[] getIssuerFingerprint() throws PgpException {
        byte[] b = first(SP_ISSUER_FINGERPRINT, false);
        // Needs at least a version octet and 20 fingerprint octets.
        if (b == null || b.length < 21) {
            return null;   // a too-short subpacket is no fingerprint
        }
        return Arrays.copyOfRange(b, 1, b.length);
    }

    /**
     * The bytes appended to a signature's hashed data before hashing:
     * the signature fields (version, type, algorithms, hashed area),
     * then a trailer. Shared by creation and verification.
     */
    public void hashTrailer(MessageDigest md) {
        // Version 3 hashes only the type and the four creation time octets, with no trailer.
        if (version == 3) {
            md.update((byte) type);
            md.update(new byte[] { (byte) (v3Created >>> 24), (byte) (v3Created >>> 16), (byte) (v3Created >>> 8),
                    (byte) v3Created });
            return;
        }
        if (version == 6) {
            // The version 6 head carries a four-octet hashed area length, so the head is 8 octets.
            byte[] head = { 6, (byte) type, (byte) pkAlgo, (byte) hashAlgo,
                    (byte) (hashed.length >>> 24), (byte) (hashed.length >>> 16),
                    (byte) (hashed.length >>> 8), (byte) hashed.length };
            md.update(head);
            md.update(hashed);
            // version 6 trailer: version, 0xff, four-octet length
            long len = head.length + hashed.length;
            md.update(new byte[] { 6, (byte) 0xff, (byte) (len >>> 24), (byte) (len >>> 16),
                    (byte) (len >>> 8), (byte) len });
            return;
        }
        // For versions 4 and 5 the head is 6 octets with a two-octet area length.
        byte[] head = { (byte) version, (byte) type, (byte) pkAlgo, (byte) hashAlgo,
                (byte) (hashed.length >>> 8), (byte) hashed.length };
        md.update(head);
        md.update(hashed);
        // Example: a 40-octet hashed area gives len = 46, and a version 4 trailer of 04 FF 00 00
        // 00 2E.
        long len = head.length + hashed.length;
        if (version == 5) {
            // version 5 trailer: the length field is a full eight
            // octets, the upper four of which are zero
            md.update(new byte[] { 5, (byte) 0xff, 0, 0, 0, 0, (byte) (len >>> 24), (byte) (len >>> 16),
                    (byte) (len >>> 8), (byte) len });
        } else {
            md.update(new byte[] { 4, (byte) 0xff, (byte) (len >>> 24), (byte) (len >>> 16),
                    (byte) (len >>> 8), (byte) len });
        }
    }

    /**
     * One public key packet as it is hashed into signatures
     * (RFC 4880 section 5.2.4), using the exact shipped key bytes.
     */
    public static void hashKey(MessageDigest md, PgpKey k) {
        // Version 3 and 4 keys get a fixed lead octet and a two-octet body length; later keys get
        // a four-octet length.
        byte[] b = k.getPublicBody();
        if (k.version <= 4) {
            md.update(new byte[] { (byte) 0x99, (byte) (b.length >>> 8), (byte) b.length });
        } else {
            // v5 keys use 0x9a, v6 keys 0x9b, both with a four-octet length
            md.update(new byte[] { (byte) (k.version == 5 ? 0x9a : 0x9b), (byte) (b.length >>> 24),
                    (byte) (b.length >>> 16), (byte) (b.length >>> 8), (byte) b.length });
        }
        md.update(b);
    }

    /**
     * A user ID packet as it is hashed into signatures.
     */
    public static void hashUserId(MessageDigest md, byte[] uid, boolean attribute) {
        // The length is always four octets; the attribute flag only changes the lead octet.
        md.update(new byte[] { (byte) (attribute ? 0xd1 : 0xb4), (byte) (uid.length >>> 24),
                (byte) (uid.length >>> 16), (byte) (uid.length >>> 8), (byte) uid.length });
        md.update(uid);
    }

    /**
     * The hash a user-id signature covers: primary key then user id
     * (RFC 4880 section 5.2.4).
     */
    public byte[] digestForUserId(PgpKey primary, byte[] uid, boolean attribute) throws PgpException {
        // Hashing order: salt (inside newDigest), primary key, user ID, then trailer.
        MessageDigest md = newDigest();
        hashKey(md, primary);
        if (version == 3) {
            // This way the version 3 digest carries no lead octet or length for the user ID.
            md.update(uid);   // v3 hashes the id's bytes, not a packet
        } else {
            hashUserId(md, uid, attribute);
        }
        hashTrailer(md);
        return md.digest();
    }

    /**
     * The hash a subkey-binding or primary-key-binding signature
     * covers: primary key then subkey.
     */
    public byte[] digestForSubkey(PgpKey primary, PgpKey subkey) throws PgpException {
        // The primary key always goes first, whichever key made the signature, so the same digest
        // serves subkey bindings and embedded primary-key bindings.
        MessageDigest md = newDigest();
        hashKey(md, primary);
        hashKey(md, subkey);
        hashTrailer(md);
        return md.digest();
    }

    /**
     * The hash a direct-key/key-revocation signature covers: the key
     * alone.
     */
    public byte[] digestForKey(PgpKey primary) throws PgpException {
        MessageDigest md = newDigest();
        hashKey(md, primary);
        hashTrailer(md);
        return md.digest();
    }

    /**
     * Verifies this signature over an already finished digest.
     *
     * @return true if signature verifies, false otherwise
     */
    public boolean verify(PgpKey signer, byte[] digest) throws IOException {
        // a v6 key only makes v6 signatures, and v6 signatures only
        // come from v6 keys
        if ((version == 6 || signer.version == 6) && version != signer.version) {
            return false;
        }
        // A version 6 signature must carry a salt of exactly the size its hash needs.
        if (version == 6 && (salt == null || salt.length != saltSize(hashAlgo))) {
            return false;
        }
        // The algorithms must match, except that an algorithm 1 signature is accepted from an
        // algorithm 3 key.
        if (signer.algorithm != pkAlgo && !(pkAlgo == PgpKey.RSA && signer.algorithm == PgpKey.RSA_S)) {
            return false;
        }
        // The two-octet prefix is compared before the public key operation, which rejects most
        // wrong digests cheaply; the digest must hold at least two octets.
        if (digest[0] != prefix[0] || digest[1] != prefix[1]) {
            return false;
        }
        // PkCrypto.verify reads the algorithm-specific values from a fresh stream over the stored
        // material.
        return PkCrypto.verify(signer, hashAlgo, digest, new ByteArrayInputStream(material));
    }

    /**
     * Serializes a subpacket list into a subpacket area.
     */
    public static byte[] subpacketArea(List<byte[]> packets) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : packets) {
            // Each entry already includes its type octet, so the length written covers type plus
            // contents.
            Packets.length(b, p.length);
            b.write(p);
        }
        return b.toByteArray();
    }

    /**
     * A subpacket of the given type octet and contents.
     */
    public static byte[] sp(int type, byte... data) {
        // The type octet may carry the critical bit, as startLegacy passes it.
        byte[] b = new byte[data.length + 1];
        b[0] = (byte) type;
        System.arraycopy(data, 0, b, 1, data.length);
        return b;
    }

    /**
     * A four-octet subpacket (times, expirations).
     */
    public static byte[] sp32(int type, long v) {
        // Only the low 32 bits of v are written, big-endian.
        return sp(type, (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v);
    }

    /**
     * Prepares an unsigned signature. The hashed area starts with the
     * creation time and the issuer fingerprint, followed by the given
     * subpackets. Version 6 signers get a salted version 6 signature;
     * others a version 4 one with the key ID in the unhashed area.
     */
    public static PgpSignature start(int type, PgpKey signer, int hashAlgo, List<byte[]> hashedSubpackets,
            long created) throws IOException {
        List<byte[]> h = new ArrayList<>();
        // The creation time is always the first hashed subpacket, followed by the issuer
        // fingerprint prefixed with the signer's key version.
        h.add(sp32(SP_CREATION, created));
        byte[] fp = signer.getFingerprint();
        byte[] ifp = new byte[fp.length + 1];
        ifp[0] = (byte) signer.version;
        System.arraycopy(fp, 0, ifp, 1, fp.length);
        h.add(sp(SP_ISSUER_FINGERPRINT, ifp));
        h.addAll(hashedSubpackets);
        // Version 6 shells get an empty unhashed area, with no issuer key ID subpacket.
        if (signer.version == 6) {
            return v6(type, signer, hashAlgo, subpacketArea(h), new byte[0]);
        }
        long id = signer.getKeyId();
        // The unhashed area holds a single subpacket with the eight-octet key ID, high octet
        // first.
        byte[] unh = subpacketArea(Collections.singletonList(
                sp(SP_ISSUER, (byte) (id >>> 56), (byte) (id >>> 48), (byte) (id >>> 40), (byte) (id >>> 32),
                        (byte) (id >>> 24), (byte) (id >>> 16), (byte) (id >>> 8), (byte) id)));
        // The prefix is zeroed and the material empty; sign fills both after the digest has been
        // computed from this shell.
        return new PgpSignature(4, type, signer.algorithm, hashAlgo, subpacketArea(h), unh, new byte[2],
                new byte[0], 0, 0);
    }

    /**
     * A version 6 signature shell with a fresh salt of the size the
     * hash requires.
     */
    static PgpSignature v6(int type, PgpKey signer, int hashAlgo, byte[] hashedArea, byte[] unhashedArea)
            throws PgpException {
        // A hash that has no salt size cannot make a version 6 signature, so creation stops before
        // a salt is drawn.
        int n = saltSize(hashAlgo);
        if (n < 0) {
            throw new PgpException(Hashes.name(hashAlgo) + " cannot be used for a version 6 signature");
        }
        // In FIPS mode the salt comes from Fips.random(); otherwise from the shared RANDOM.
        byte[] salt = new byte[n];
        (PgpFips.on() ? Fips.random() : RANDOM).nextBytes(salt);
        return new PgpSignature(6, type, signer.algorithm, hashAlgo, hashedArea, unhashedArea, new byte[2],
                new byte[0], 0, 0, salt);
    }

    /**
     * One generator shared by every v6 call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Like {@link #start}, but with a critical creation time and no
     * issuer fingerprint in the hashed area. Version 6 signers fall
     * back to {@link #start} without the given subpackets.
     */
    public static PgpSignature startLegacy(int type, PgpKey signer, int hashAlgo, List<byte[]> hashedSubpackets,
            long created) throws IOException {
        // This fallback drops the caller's hashed subpackets entirely.
        if (signer.version == 6) {
            return start(type, signer, hashAlgo, new ArrayList<>(), created);
        }
        List<byte[]> h = new ArrayList<>();
        // OR-ing 0x80 sets the critical bit; the subpacket walk masks it off, so getCreationTime
        // still finds this value.
        h.add(sp32(SP_CREATION | 0x80, created));
        h.addAll(hashedSubpackets);
        long id = signer.getKeyId();
        byte[] unh = subpacketArea(Collections.singletonList(
                sp(SP_ISSUER, (byte) (id >>> 56), (byte) (id >>> 48), (byte) (id >>> 40), (byte) (id >>> 32),
                        (byte) (id >>> 24), (byte) (id >>> 16), (byte) (id >>> 8), (byte) id)));
        return new PgpSignature(4, type, signer.algorithm, hashAlgo, subpacketArea(h), unh, new byte[2],
                new byte[0], 0, 0);
    }

    /**
     * The signatures a key carries about itself: direct-key and
     * user-id signatures whose issuer is absent or this key and that
     * verify against the primary key.
     */
    public static List<PgpSignature> primarySignatures(KeyRing r) throws IOException {
        // Direct-key signatures come first, then user ID signatures in keyring order. Signature
        // types are not checked, only issuer and cryptographic validity.
        List<PgpSignature> l = new ArrayList<>();
        for (PgpSignature s : r.direct) {
            if (selfMade(r, s, null)) {
                l.add(s);
            }
        }
        for (KeyRing.UserId u : r.userIds) {
            for (PgpSignature s : u.sigs) {
                if (selfMade(r, s, u)) {
                    l.add(s);
                }
            }
        }
        return l;
    }

    private static boolean selfMade(KeyRing r, PgpSignature s, KeyRing.UserId u) throws IOException {
        // An issuer of 0 is not grounds to reject; the signature is still tried against the
        // primary key.
        if (s.getIssuerKeyId() != 0 && s.getIssuerKeyId() != r.primary.getKeyId()) {
            return false;
        }
        // A PgpException counts as not self-made, while other IOExceptions propagate to the
        // caller.
        try {
            return s.verify(r.primary,
                    u == null ? s.digestForKey(r.primary) : s.digestForUserId(r.primary, u.data, u.attribute));
        } catch (PgpException e) {
            return false;
        }
    }

    /**
     * The keyring's last non-attribute user ID, or null.
     */
    public static byte[] lastUserId(KeyRing r) {
        // Every later non-attribute ID overwrites the earlier one, so the last one in order wins.
        byte[] last = null;
        for (KeyRing.UserId u : r.userIds) {
            if (!u.attribute) {
                last = u.data;
            }
        }
        return last;
    }

    /**
     * Signs a precomputed digest, producing the final signature.
     */
    public PgpSignature sign(PgpKey signer, PgpKey.Secret secret, byte[] digest, SecureRandom rnd)
            throws IOException {
        // same pairing rule as verify()
        if ((version == 6 || signer.version == 6) && version != signer.version) {
            throw new PgpException("a version " + signer.version + " key cannot make a version " + version + " signature");
        }
        // The digest should come from newDigest of this same shell, since the salt and hashTrailer
        // bytes must match what verify will recompute.
        byte[] m = PkCrypto.sign(signer, secret, hashAlgo, digest, rnd);
        // The prefix is taken from the digest's first two octets, which is exactly what verify
        // compares.
        return new PgpSignature(version, type, pkAlgo, hashAlgo, hashed, unhashed,
                new byte[] { digest[0], digest[1] }, m, v3Created, v3Issuer, salt);
    }

    /**
     * The same signature with an embedded signature appended to its
     * unhashed area.
     */
    PgpSignature withEmbedded(PgpSignature embedded) throws IOException {
        // The embedded signature is appended to the unhashed area, so the hashed area, prefix and
        // material are unchanged and the outer signature still verifies.
        byte[] e = embedded.encode();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(unhashed);
        byte[] spk = sp(SP_EMBEDDED, e);
        // The length written covers the type octet plus the encoded signature.
        Packets.length(b, spk.length);
        b.write(spk);
        return new PgpSignature(version, type, pkAlgo, hashAlgo, hashed, b.toByteArray(), prefix, material,
                v3Created, v3Issuer, salt);
    }

    @Override
    public String toString() {
        // Prints the type in hex, the v3Issuer field as 16 hex digits and the hash name.
        return "signature type 0x" + Integer.toHexString(type) + " by "
                + String.format("%016X", v3Issuer) + " (" + Hashes.name(hashAlgo) + ")";
    }

    /**
     * Encodes a string as UTF-8 octets, the form in which user IDs are hashed and stored.
     */
    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
