/*
 * Implements OpenPGP authenticated encryption. It keys one of three AEAD modes, derives keys with
 * HKDF, builds and opens the AEAD password packets, and decrypts or encrypts chunked AEAD data
 * packets as streams. Every path goes through mode(), which checks the algorithm pair and returns
 * a Mode. The password packet code feeds it a key from the S2K (plus HKDF for version 6) and uses
 * the one-shot encrypt or open. Reader and Writer instead form one nonce per chunk by XORing a
 * chunk counter into the low eight IV octets, and both sides must build the associated data
 * identically. A Mode keeps cipher state between start, update and finish, so one instance handles
 * one string at a time.
 */
package com.branevik.utils.openpgp;

import com.branevik.utils.fips.Fips;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * OpenPGP AEAD encryption: the EAX, OCB and GCM modes, HKDF, the
 * version&nbsp;5 and&nbsp;6 symmetric-key-encrypted session key packets,
 * and streaming reading of version&nbsp;2 SEIPD (tag&nbsp;18) and
 * version&nbsp;1 AEAD encrypted data (tag&nbsp;20), plus writing of
 * version&nbsp;2 SEIPD.
 *
 * <p>Every {@link Mode} exposes the same two shapes: the one-shot
 * {@link Mode#encrypt} for whole small strings, and a streaming
 * start/update/finish used for decryption, so that large payloads need
 * not be buffered whole.
 */
public final class Aead {

    /**
     * Algorithm IDs as they appear in the packets' AEAD algorithm octet; nonceSize, name and mode
     * switch on them.
     */
    public static final int EAX = 1;
    public static final int OCB = 2;
    public static final int GCM = 3;

    private Aead() {
    }

    /**
     * 4 << 20 is 2^22 octets, exactly the chunk size for a chunk size octet of 16 (2^(16+6)); the
     * Reader holds a chunk's plaintext back until its tag verifies only up to this size, and GCM
     * chunks above it are refused.
     */
    static final int VERIFY_FIRST = 4 << 20; // chunks up to this size are verified before their plaintext is released

    /**
     * Raised only when a tag does not verify, so callers such as skesk can tell a wrong key from
     * other malformed input; the argument names which tag failed.
     */
    public static final class BadTag extends PgpException {
        private static final long serialVersionUID = 1L;

        BadTag(String where) {
            super("AEAD authentication failed (" + where + " tag mismatch): "
                    + "the data was modified or the key is wrong");
        }
    }

    /** One of the three AEAD constructions, keyed and reusable across calls. */
    public interface Mode {
        int nonceSize();

        /**
         * Octets of tag after each ciphertext; open splits its input by this value, while the
         * Reader counts 16 octets per tag throughout.
         */
        int tagSize();

        /** Bind the nonce and associated data; feed the ciphertext with {@link #update}. */
        void start(byte[] nonce, byte[] ad) throws PgpException;

        /** Decrypts some ciphertext. Returns plaintext bytes written. */
        int update(byte[] in, int off, int len, byte[] out, int outOff) throws PgpException;

        /** In: the last ciphertext bytes followed by the tag. Returns plaintext bytes written. */
        int finish(byte[] in, int off, int len, byte[] tag, int tagOff, byte[] out, int outOff) throws PgpException;

        /** Encrypts one whole string; returns the ciphertext with the tag appended. */
        byte[] encrypt(byte[] nonce, byte[] adata, byte[] plaintext) throws PgpException;
    }

    /**
     * Used for messages only, so an unknown ID yields a descriptive string rather than an error.
     */
    public static String name(int aead) {
        return switch (aead) {
            case EAX -> "EAX";
            case OCB -> "OCB";
            case GCM -> "GCM";
            default -> "AEAD algorithm " + aead;
        };
    }

    /** The AEAD nonce size; the packets that name an AEAD check against this. */
    public static int nonceSize(int aeadAlgo) throws PgpException {
        // These sizes are also wire format: parsers read exactly this many IV octets, and v2 SEIPD
        // derives all but the low eight from HKDF.
        return switch (aeadAlgo) {
            case EAX -> 16;
            case OCB -> 15;
            case GCM -> 12;
            default -> throw new PgpException("unknown AEAD algorithm " + aeadAlgo);
        };
    }

    /** Keys the named AEAD mode over a 128-bit block cipher. */
    public static Mode mode(int aeadAlgo, int cipher, byte[] key) throws PgpException {
        // The FIPS check runs before any other validation, so when PgpFips.on() is true
        // Fips.refuse is consulted for every AEAD ID, even an unknown one.
        if (PgpFips.on()) {
            Fips.refuse("pgp.aead", name(aeadAlgo));
        }
        // Called only for its exception: an unknown AEAD ID fails here before any cipher is built.
        nonceSize(aeadAlgo);
        // A negative key size marks an unknown cipher ID; a known cipher whose block is not 16
        // octets is refused as well.
        if (Ciphers.blockSize(cipher) != 16 || Ciphers.keySize(cipher) < 0) {
            throw new PgpException("AEAD needs a 128-bit block cipher, not " + Ciphers.name(cipher));
        }
        // GCM is built on the JCE cipher and handed the raw key; EAX and OCB run over this
        // package's block cipher created from the same key.
        if (aeadAlgo == GCM) {
            return new Gcm(cipher, key);
        }
        Ciphers.BlockCipher bc = Ciphers.create(cipher, key);
        return aeadAlgo == EAX ? new Eax(bc) : new Ocb(bc);
    }

    // -- the three modes ---------------------------------------------------

    static final class Gcm implements Mode {
        /**
         * One JCE Cipher reinitialised by every start and encrypt, so a Gcm instance cannot
         * interleave two strings.
         */
        private final Cipher cipher;
        private final SecretKeySpec key;

        Gcm(int algo, byte[] key) throws PgpException {
            // AES-128, AES-192, AES-256
            if (algo != 7 && algo != 8 && algo != 9) {
                throw new PgpException("GCM is only available with AES here, not " + Ciphers.name(algo));
            }
            // Checking the length here makes a wrong-size key fail with the algorithm's name
            // instead of at cipher init.
            if (key.length != Ciphers.keySize(algo)) {
                throw new PgpException(Ciphers.name(algo) + " needs a " + Ciphers.keySize(algo) + "-byte key");
            }
            try {
                cipher = Cipher.getInstance("AES/GCM/NoPadding");
            } catch (GeneralSecurityException e) {
                throw new PgpException("AES/GCM unavailable: " + e, e);
            }
            this.key = new SecretKeySpec(key, "AES");
        }

        @Override
        public int nonceSize() {
            return 12;
        }

        @Override
        public int tagSize() {
            return 16;
        }

        @Override
        public void start(byte[] nonce, byte[] adata) throws PgpException {
            try {
                // 128 is the tag length in bits, matching tagSize's 16 octets; a null adata skips
                // updateAAD, so no associated data is authenticated.
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, nonce));
                if (adata != null) {
                    cipher.updateAAD(adata);
                }
            } catch (GeneralSecurityException e) {
                throw new PgpException("AES/GCM: " + e, e);
            }
        }

        @Override
        public int update(byte[] in, int off, int len, byte[] out, int outOff) throws PgpException {
            try {
                // Cipher.update may write fewer bytes than it is given, so callers add up the
                // returned counts rather than assume len.
                return cipher.update(in, off, len, out, outOff);
            } catch (GeneralSecurityException e) {
                throw new PgpException("AES/GCM: " + e, e);
            }
        }

        @Override
        public int finish(byte[] in, int off, int len, byte[] tag, int tagOff, byte[] out, int outOff)
                throws PgpException {
            try {
                int n = cipher.update(in, off, len, out, outOff); // the last ciphertext bytes before the tag
                // doFinal takes the 16-octet tag as trailing ciphertext, verifies the whole string
                // and writes any held-back plaintext after the n octets just produced.
                return n + cipher.doFinal(tag, tagOff, 16, out, outOff + n);
            } catch (AEADBadTagException e) {
                // Mapping AEADBadTagException to BadTag lets callers treat a forged GCM string
                // like a failed EAX or OCB tag.
                throw new BadTag("GCM");
            } catch (GeneralSecurityException e) {
                throw new PgpException("AES/GCM: " + e, e);
            }
        }

        @Override
        public byte[] encrypt(byte[] nonce, byte[] adata, byte[] pt) throws PgpException {
            try {
                cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
                if (adata != null) {
                    cipher.updateAAD(adata);
                }
                // In encrypt mode doFinal returns the ciphertext with the 16-octet tag appended,
                // the layout open expects.
                return cipher.doFinal(pt);
            } catch (GeneralSecurityException e) {
                throw new PgpException("AES/GCM: " + e, e);
            }
        }
    }

    /** One whole (small) AEAD string: tag after ciphertext. */
    static byte[] open(Mode m, byte[] nonce, byte[] adata, byte[] in) throws PgpException {
        int t = m.tagSize();
        // An input exactly t octets long is valid and decrypts to an empty array.
        if (in.length < t) {
            throw new PgpException("AEAD data shorter than its tag");
        }
        m.start(nonce, adata);
        byte[] out = new byte[in.length - t];
        // The same array supplies the ciphertext (all but the last t octets) and the tag (the last
        // t); e.g. 48 octets with a 16-octet tag yield up to 32 plaintext octets.
        int n = m.finish(in, 0, in.length - t, in, in.length - t, out, 0);
        // Trimmed in case the mode wrote fewer octets than the ciphertext length.
        return n == out.length ? out : Arrays.copyOf(out, n);
    }

    // -- key derivation and password packets --------------------------------

    /** HKDF with HMAC-SHA256 (salt = {@code hashLen} zero octets when empty). */
    public static byte[] hkdf(byte[] ikm, byte[] salt, byte[] info, int length) throws PgpException {
        // 32 is the SHA-256 output size, used both for the empty-salt default and as the block
        // size of the expand loop.
        return hkdf("HmacSHA256", 32, ikm, salt, info, length);
    }

    /** HKDF with HMAC-SHA512. */
    public static byte[] hkdf512(byte[] ikm, byte[] salt, byte[] info, int length) throws PgpException {
        return hkdf("HmacSHA512", 64, ikm, salt, info, length);
    }

    private static byte[] hkdf(String alg, int hashLen, byte[] ikm, byte[] salt, byte[] info, int length)
            throws PgpException {
        try {
            Mac mac = Mac.getInstance(alg);
            // Extract step: the salt is the HMAC key, and a null or empty salt becomes hashLen
            // zero octets.
            mac.init(new SecretKeySpec(
                    (salt == null || salt.length == 0) ? new byte[hashLen] : salt,
                    alg));
            // PRK = HMAC(salt, ikm); the Mac is then re-keyed with PRK for expansion.
            byte[] prk = mac.doFinal(ikm);
            mac.init(new SecretKeySpec(prk, alg));

            byte[] out = new byte[length];
            byte[] t = new byte[0];
            int done = 0;
            // Expand step: T(i) = HMAC(PRK, T(i-1) | info | i) from an empty T(0), concatenated
            // until length octets are filled; e.g. 39 octets with SHA-256 take all of T(1) and the
            // first 7 of T(2).
            for (int i = 1; done < out.length; i++) {
                mac.update(t);
                mac.update(info);
                mac.update((byte) i);
                t = mac.doFinal();
                int n = Math.min(t.length, out.length - done);
                System.arraycopy(t, 0, out, done, n);
                done += n;
            }
            return out;
        } catch (GeneralSecurityException e) {
            throw new PgpException(alg + " unavailable: " + e, e);
        }
    }

    /**
     * Builds one version&nbsp;6 symmetric-key ESK body: derives the KEK
     * from the password through the S2K and HKDF, then AEAD-wraps the
     * session key under a random IV.
     */
    public static byte[] skeskV6(int cipher, int aead, S2k s2k, char[] passphrase, byte[] sessionKey,
            SecureRandom rnd) throws IOException {
        int ks = Ciphers.keySize(cipher);
        // The associated data is the new-format tag octet for packet tag 3, version 6 and the two
        // algorithm IDs; skesk rebuilds the same four octets, so both must change together.
        byte[] ad = { (byte) (0xC0 | 3), 6, (byte) cipher, (byte) aead };
        // The S2K output of ks octets goes through HKDF with no salt and these four octets as info
        // to give the key-encryption key.
        byte[] kek = hkdf(s2k.key(passphrase, ks), null, ad, ks);
        // A fresh random IV of the mode's nonce size for each packet.
        byte[] iv = new byte[nonceSize(aead)];
        rnd.nextBytes(iv);
        byte[] wrapped = mode(aead, cipher, kek).encrypt(iv, ad, sessionKey);
        byte[] s2kBytes = s2k.encoded();

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(6);                               // packet version
        // For example a 20-octet S2K with OCB gives 3 + 20 + 15 = 38, counting the cipher, AEAD
        // and S2K length octets, the S2K and the IV.
        b.write(3 + s2kBytes.length + iv.length); // one-octet count of the fields up to the IV
        b.write(cipher);
        b.write(aead);
        b.write(s2kBytes.length);
        b.write(s2kBytes);
        b.write(iv);
        // No length follows the wrapped key and tag; a reader takes everything after the IV, as
        // skesk does.
        b.write(wrapped);
        return b.toByteArray();
    }

    /** A v5 or v6 SKESK body to its algorithm octet and session key. */
    public static byte[] skeskSessionKey(byte[] body, char[] passphrase) throws IOException {
        try {
            return skesk(body, passphrase);
        } catch (EOFException e) {
            throw new PgpException("the password packet is truncated", e);
        }
    }

    private static byte[] skesk(byte[] body, char[] passphrase) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        // The version decides the layout: v6 adds a count octet and an S2K length octet, v5 has
        // neither.
        int v = Packets.need(in);
        if (v != 5 && v != 6) {
            throw new PgpException("SKESK version " + v + " is not an AEAD one");
        }
        if (v == 6) {
            // The count is read and not used; parsing relies on the S2K length and the nonce size
            // instead.
            Packets.need(in); // one-octet count
        }
        int cipher = Packets.need(in);
        int aead = Packets.need(in);
        S2k s2k;
        if (v == 6) {
            int sl = Packets.need(in); // S2K specifier length
            // Reading the S2K from a sub-stream of exactly sl octets keeps a malformed specifier
            // from consuming the IV.
            s2k = S2k.read(new ByteArrayInputStream(Packets.read(in, sl)));
        } else {
            s2k = S2k.read(in);
        }
        byte[] iv = Packets.read(in, nonceSize(aead));
        // Everything after the IV is the wrapped key followed by its tag.
        byte[] wrapped = in.readAllBytes();

        int ks = Ciphers.keySize(cipher);
        // Checked before the S2K runs, so an unknown cipher fails with this message rather than
        // later.
        if (ks < 0) {
            throw new PgpException("unknown symmetric algorithm " + cipher + " in the password packet");
        }
        // The same four octets skeskV6 binds, with this packet's version; for v5 the KEK is the
        // S2K output as-is, without HKDF.
        byte[] ad = { (byte) (0xC0 | 3), (byte) v, (byte) cipher, (byte) aead };
        byte[] kek = s2k.key(passphrase, ks);
        if (v == 6) {
            kek = hkdf(kek, null, ad, ks);
        }
        byte[] key;
        try {
            key = open(mode(aead, cipher, kek), iv, ad, wrapped);
        } catch (BadTag e) {
            throw new PgpException(2, "wrong password");
        }
        // v5 wraps only the key, so the unwrapped length must equal the cipher's key size.
        if (v == 5 && key.length != ks) {
            throw new PgpException(2, "wrong password (session key size)");
        }
        // v5's leading octet is the payload's algorithm; v6's is implicit.
        byte[] out = new byte[key.length + 1];
        // The 0 for v6 is the value the public open accepts as meaning only the packet names the
        // cipher.
        out[0] = (byte) (v == 5 ? cipher : 0);
        System.arraycopy(key, 0, out, 1, key.length);
        return out;
    }

    // -- streaming reader --------------------------------------------------

    /**
     * Reads the tag&nbsp;18 (v2 SEIPD) or tag&nbsp;20 (v1 AEAD, LibrePGP)
     * packet body at {@code in}, already positioned after the packet
     * version octet. {@code cipher} is the session key's algorithm, or
     * 0 when only the packet names it.
     */
    public static Reader open(int tag, int version, InputStream in, int cipher, byte[] sessionKey) throws IOException {
        // Only v1 of tag 20 and v2 of tag 18 are accepted; any other tag is rejected after the two
        // version checks.
        if (tag == 20 && version != 1) {
            throw new PgpException("AEAD encrypted data version " + version + " is not supported");
        }
        if (tag == 18 && version != 2) {
            throw new PgpException("SEIPD version " + version + " is not an AEAD one");
        }
        if (tag != 18 && tag != 20) {
            throw new PgpException("packet " + tag + " is not AEAD encrypted data");
        }
        try {
            // Java evaluates arguments left to right, so the three reads take the cipher, AEAD and
            // chunk size octets in wire order.
            return open(tag, version, in, cipher, sessionKey,
                    Packets.need(in), Packets.need(in), Packets.need(in));
        } catch (EOFException e) {
            throw new PgpException("AEAD encrypted data is truncated", e);
        }
    }

    private static Reader open(int tag, int version, InputStream in, int keyAlgo, byte[] sessionKey,
            int cipherAlgo, int aeadAlgo, int c) throws IOException {
        // A key algorithm of 0 skips this check, as for a session key from a v6 password packet.
        if (keyAlgo != 0 && keyAlgo != cipherAlgo) {
            throw new PgpException("the session key is for " + Ciphers.name(keyAlgo)
                    + " but the data is encrypted with " + Ciphers.name(cipherAlgo));
        }
        // Capping c at 56 keeps 2^(c+6) a positive long: c = 56 gives 2^62.
        if (c > 56) {
            throw new PgpException("AEAD chunk size octet " + c + " is out of range");
        }
        int ns = nonceSize(aeadAlgo);
        int ks = Ciphers.keySize(cipherAlgo);
        if (ks < 0) {
            throw new PgpException("unknown symmetric algorithm " + cipherAlgo);
        }
        if (sessionKey.length != ks) {
            throw new PgpException(Ciphers.name(cipherAlgo) + " needs a " + ks + "-byte key, the session key has "
                    + sessionKey.length);
        }
        // e.g. c = 0 gives 64-octet chunks and c = 16 gives 4 MiB, exactly VERIFY_FIRST.
        long chunk = 1L << (c + 6);
        // The cap keeps every GCM chunk on the verify-first path, where its plaintext is held
        // until the tag checks out.
        if (aeadAlgo == GCM && chunk > VERIFY_FIRST) {
            throw new PgpException("GCM chunks larger than 4 MiB are not supported");
        }

        // This header is the start of every chunk's associated data; its first octet is the packet
        // tag in new format.
        byte[] header = { (byte) (0xC0 | tag), (byte) version, (byte) cipherAlgo, (byte) aeadAlgo, (byte) c };
        byte[] iv = new byte[ns];
        byte[] key;
        if (tag == 20) { // LibrePGP: session key and IV as-is
            key = sessionKey;
            // The LibrePGP IV is read whole; its low eight octets still receive the chunk counter.
            Packets.readFully(in, iv);
        } else { // v2 SEIPD: HKDF over a salt gives the key and the IV's leading octets
            // e.g. AES-256 with OCB asks HKDF for 32 + 15 - 8 = 39 octets: the first 32 are the
            // key, the next 7 the IV's leading octets, leaving the low 8 zero for the counter.
            byte[] salt = Packets.read(in, 32);
            byte[] okm = hkdf(sessionKey, salt, header, ks + ns - 8);
            key = Arrays.copyOf(okm, ks);
            System.arraycopy(okm, ks, iv, 0, ns - 8);
        }
        // librePgp is set only for tag 20, which adds the chunk index to the associated data.
        return new Reader(in, mode(aeadAlgo, cipherAlgo, key), header, tag == 20,
                iv, chunk, cipherAlgo, aeadAlgo);
    }

    /**
     * Streams the decrypted plaintext of a v2 SEIPD / v1 AEAD body.
     *
     * <p>Every chunk's tag follows its ciphertext, and the stream ends
     * with a tag-only chunk whose associated data binds the byte count,
     * so the reader never decrypts the last 32 octets it holds until the
     * input ends. Chunks up to {@link #VERIFY_FIRST} are verified before
     * their plaintext is released; larger ones stream before their tag is
     * checked. A failure ends in a {@link PgpException} that every later
     * read repeats.
     */
    public static final class Reader extends InputStream {
        private final InputStream in;
        private final Mode m;
        private final byte[] header;     // 0xC0|tag | version | cipher | aead | c
        private final boolean librePgp;
        private final byte[] iv;         // the low 8 octets are counter-XORed
        private final long chunk;
        private final boolean verifyFirst;

        /**
         * Ciphertext window: cstart..cend is input read but not yet decrypted, moved to the front
         * by fill.
         */
        private final byte[] cbuf = new byte[65536 + 48];
        private int cstart = 0, cend = 0;
        private boolean eof = false;
        /**
         * pstart..pend is plaintext ready for read; pend..pfill is decrypted but still waiting for
         * its chunk's tag.
         */
        private byte[] pbuf = new byte[0];
        private int pstart = 0, pend = 0, pfill = 0;

        /**
         * index counts finished chunks and feeds the nonce; total counts plaintext octets for the
         * final tag; pos is the ciphertext offset within the open chunk.
         */
        private long index = 0, total = 0;
        private long pos = 0;
        private boolean inChunk = false;
        /**
         * done is set only after the final tag verifies; failed latches the first error so later
         * reads throw it again.
         */
        private boolean done = false;
        private IOException failed;

        Reader(InputStream in, Mode m, byte[] header, boolean librePgp, byte[] iv, long chunk,
                int cipherAlgo, int aeadAlgo) {
            this.in = in;
            this.m = m;
            this.header = header;
            this.librePgp = librePgp;
            this.iv = iv;
            this.chunk = chunk;
            this.cipher = cipherAlgo;
            this.aead = aeadAlgo;
            // e.g. c = 16 gives 4 MiB chunks, still verify-first, while c = 17 releases plaintext
            // before its tag.
            this.verifyFirst = chunk <= VERIFY_FIRST;
        }

        public final int cipher;
        public final int aead;

        private byte[] nonce(long ix) {
            // Cloned so the base IV stays intact; e.g. with a 15-octet IV and ix = 258 the last
            // octet is XORed with 0x02 and the one before with 0x01.
            byte[] n = iv.clone();
            // Low eight octets, big-endian, XORed into the IV's tail.
            for (int k = 0; k < 8; k++) {
                n[n.length - 1 - k] ^= (byte) (ix >>> (8 * k));
            }
            return n;
        }

        /**
         * Writes v as eight big-endian octets, most significant first.
         */
        private static void u64(byte[] b, int off, long v) {
            for (int k = 0; k < 8; k++) {
                b[off + k] = (byte) (v >>> (8 * (7 - k)));
            }
        }

        /**
         * e.g. a LibrePGP final chunk gets 5 + 8 + 8 = 21 octets, a v2 SEIPD data chunk only the 5
         * header octets.
         */
        private byte[] ad(long ix, boolean finalChunk) {
            // header | [LibrePGP: chunk-index u64] | [final chunk: total plaintext octets u64]
            int n = header.length + (librePgp ? 8 : 0) + (finalChunk ? 8 : 0);
            byte[] a = Arrays.copyOf(header, n);
            if (librePgp) u64(a, header.length, ix);
            if (finalChunk) u64(a, n - 8, total);
            return a;
        }

        private void fill() throws IOException {
            if (cstart > 0) {
                System.arraycopy(cbuf, cstart, cbuf, 0, cend - cstart);
                cend -= cstart;
                cstart = 0;
            }
            // Reads until the window is full or the input ends, so a window shorter than cbuf
            // after fill always means eof; step relies on this to treat the last 32 octets as
            // tags.
            while (!eof && cend < cbuf.length) {
                int n;
                try {
                    n = in.read(cbuf, cend, cbuf.length - cend);
                } catch (EOFException e) {
                    throw new PgpException("AEAD encrypted data is truncated", e);
                }
                if (n < 0) {
                    eof = true;
                } else {
                    cend += n;
                }
            }
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // A zero-length request returns 0 even after a failure or the end.
            if (len == 0) {
                return 0;
            }
            if (failed != null) {
                throw failed;
            }
            try {
                // Several steps may pass before pend moves, since a step may only start a chunk or
                // decrypt plaintext that stays held back.
                while (pstart == pend) {
                    if (done) {
                        return -1;
                    }
                    step();
                }
            } catch (PgpException e) {
                // Only PgpException is latched; other IOExceptions from the input propagate
                // without being remembered.
                failed = e;
                throw e;
            }
            int n = Math.min(len, pend - pstart);
            System.arraycopy(pbuf, pstart, b, off, n);
            pstart += n;
            return n;
        }

        private void step() throws IOException {
            if (pstart == pfill) { // all plaintext handed out: reuse the buffer from its start
                pfill = pend = pstart = 0;
            }
            fill(); // top up the ciphertext window
            int avail = cend - cstart;

            if (!inChunk) { // start the next chunk, or close the stream
                if (eof && avail == 16) { // the tag-only final chunk binds the byte count
                    m.start(nonce(index), ad(index, true));
                    m.finish(cbuf, cstart, 0, cbuf, cstart, pbuf, pfill); // throws if forged
                    cstart += 16;
                    done = true;
                    return;
                }
                // With the input ended and no chunk open, fewer than 32 octets cannot hold a
                // chunk's tag plus the final tag.
                if (eof && avail < 32) {
                    throw new PgpException("AEAD encrypted data is truncated");
                }
                // The chunk is only opened here; its ciphertext is decrypted on the following
                // steps.
                m.start(nonce(index), ad(index, false));
                inChunk = true;
                pos = 0;
                return;
            }

            long rest = chunk - pos; // this chunk's ciphertext not yet decrypted
            // e.g. 100 plaintext octets with c = 0 arrive as 64+16, 36+16 and a 16-octet final
            // tag, 148 in all; the first chunk sees 148 - 32 = 116 > 64 and goes below, then 68 -
            // 32 = 36 ≤ 64 marks the 36-octet last chunk, leaving 16 for the final tag.
            if (eof && avail - 32 <= rest) { // the short last data chunk: only the two tags follow it
                int n = avail - 32;
                if (n < 0) {
                    throw new PgpException("AEAD encrypted data is truncated");
                }
                // When the plaintext buffer has less room than the rest of this chunk, it is
                // decrypted in pieces over several steps before finish.
                int room = room(pos + n);
                if (n > room) { // a chunk above the verify-first limit, decrypted in buffer-sized steps
                    int k = room & ~0xf; // whole blocks only
                    if (k == 0) {
                        throw new PgpException("AEAD reader made no progress");
                    }
                    pfill += m.update(cbuf, cstart, k, pbuf, pfill);
                    cstart += k;
                    pos += k;
                    if (!verifyFirst) {
                        pend = pfill; // released before the tag is checked
                    }
                } else {
                    // The tag sits right after the n ciphertext octets in the window, so finish
                    // reads both from cbuf; skipping n + 16 leaves only the final tag.
                    pfill += m.finish(cbuf, cstart, n, cbuf, cstart + n, pbuf, pfill);
                    cstart += n + 16;
                    endChunk(pos + n);
                }
                return;
            }

            // Not the last data chunk yet: decrypt only what is surely not a tag.
            long sure = Math.min(rest, avail - 32L); // never swallow a trailing tag
            // Reaching here with the input ended means more than this chunk plus 32 octets remain,
            // so the whole rest of the chunk is surely data.
            if (eof) {
                sure = rest; // more than this chunk is left
            }
            // Bounded by the rest of the chunk, the plaintext room and whole 16-octet blocks; in
            // the trace above 116 available octets give k = 64.
            int k = (int) Math.min(sure, room(pos + sure)) & ~0xf;
            if (k > 0) {
                int w = m.update(cbuf, cstart, k, pbuf, pfill);
                cstart += k;
                pos += k;
                pfill += w;
                if (!verifyFirst) {
                    pend = pfill;
                }
            }
            // At a chunk boundary the next 16 octets are its tag; the window may be refilled first
            // because a tag can straddle the end of what was read.
            if (pos == chunk) {
                if (cend - cstart < 16) {
                    fill();
                    if (cend - cstart < 16) {
                        throw new PgpException("AEAD encrypted data is truncated");
                    }
                }
                pfill += m.finish(cbuf, cstart, 0, cbuf, cstart, pbuf, pfill); // the verify step
                cstart += 16;
                endChunk(chunk);
            } else if (k == 0) {
                // no room for a whole block
                throw new PgpException("AEAD reader made no progress");
            }
        }

        /** Free plaintext buffer space; verify-first chunks grow it toward {@code need}, others use 64 KiB. */
        private int room(long need) {
            // Doubling, capped at chunk: for 4 MiB chunks a need of 65 536 sizes pbuf to 65 536,
            // then a need of 65 600 doubles it to 131 072.
            if (verifyFirst && pbuf.length < need) {
                pbuf = Arrays.copyOf(pbuf,
                        (int) Math.min(chunk, Math.max(need, Math.min(2L * pbuf.length, chunk))));
            } else if (!verifyFirst && pbuf.length == 0) {
                // Larger chunks reuse one 64 KiB buffer because their plaintext is released as it
                // is decrypted.
                pbuf = new byte[65536];
            }
            return pbuf.length - pfill;
        }

        private void endChunk(long len) {
            // Advancing index gives the next chunk a new nonce (and LibrePGP index); total feeds
            // the final tag's associated data.
            index++;
            total += len;
            inChunk = false;
            pend = pfill; // the chunk's tag has been verified
        }

        @Override
        public void close() throws IOException {
            // Closing the reader closes the underlying input too.
            in.close();
        }
    }

    // -- streaming writer ---------------------------------------------------

    /**
     * Writes a v2 SEIPD packet body: the version, algorithm and chunk size
     * octets and a random salt, then {@code 2^(c+6)}-octet plaintext chunks
     * each sealed with {@link Mode#encrypt}, and at {@link #close()} the
     * zero-length final chunk whose tag binds the byte count. Chunk size
     * octets above 16 are refused.
     */
    public static final class Writer extends OutputStream {
        private final OutputStream out;
        private final Mode m;
        private final byte[] header;
        private final byte[] iv;
        /**
         * Holds up to one chunk of plaintext; n is how many octets it holds.
         */
        private final byte[] buf;
        private int n = 0;
        /**
         * index is the per-chunk nonce counter; total counts plaintext octets for the final tag.
         */
        private long index = 0, total = 0;
        private boolean closed = false;

        public Writer(OutputStream out, int cipherAlgo, int aeadAlgo, int c, byte[] sessionKey,
                SecureRandom rnd) throws IOException {
            // c ≤ 16 keeps a chunk at most 4 MiB, which also keeps every chunk on the Reader's
            // verify-first path.
            if (c < 0 || c > 16) {
                throw new PgpException("SEIPD v2 chunk size octet " + c + " is out of range");
            }
            int ks = Ciphers.keySize(cipherAlgo);
            if (ks < 0 || sessionKey.length != ks) {
                throw new PgpException("the session key does not fit " + Ciphers.name(cipherAlgo));
            }
            int ns = nonceSize(aeadAlgo);
            this.out = out;
            // The same five-octet layout the Reader builds for tag 18: tag octet, version 2,
            // cipher, AEAD and c.
            this.header = new byte[] { (byte) (0xC0 | 18), 2, (byte) cipherAlgo,
                    (byte) aeadAlgo, (byte) c };
            byte[] salt = new byte[32];
            rnd.nextBytes(salt);
            // Same derivation as the Reader's v2 path: the first ks octets are the key, the next
            // ns - 8 the IV's leading octets.
            byte[] okm = hkdf(sessionKey, salt, header, ks + ns - 8);
            this.m = mode(aeadAlgo, cipherAlgo, Arrays.copyOf(okm, ks));
            this.iv = new byte[ns]; // the low eight octets are counter-XORed per chunk
            System.arraycopy(okm, ks, iv, 0, ns - 8);
            this.buf = new byte[1 << (c + 6)];
            out.write(header, 1, 4); // everything but the tag octet
            // The salt goes out in the clear so a reader can repeat the HKDF.
            out.write(salt);
        }

        /**
         * Must match Reader.nonce exactly, or every chunk tag fails.
         */
        private byte[] nonce(long ix) {
            byte[] nn = iv.clone();
            for (int k = 0; k < 8; k++) {
                nn[nn.length - 1 - k] ^= (byte) (ix >>> (8 * k));
            }
            return nn;
        }

        private void chunk() throws IOException {
            // Each data chunk has only the header as associated data, as the Reader expects for v2
            // SEIPD; the output is ciphertext plus tag.
            out.write(m.encrypt(nonce(index), header, Arrays.copyOf(buf, n)));
            index++;
            total += n;
            n = 0;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (closed) {
                throw new IOException("the SEIPD v2 stream is closed");
            }
            while (len > 0) {
                // A full buffer is sealed only when more input arrives, so data ending exactly on
                // a chunk boundary gets no empty data chunk before the final tag.
                if (n == buf.length) {
                    chunk();
                }
                int k = Math.min(len, buf.length - n);
                System.arraycopy(b, off, buf, n, k);
                n += k;
                off += k;
                len -= k;
            }
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }

        @Override
        public void close() throws IOException {
            // A second close returns at once and writes no second final tag.
            if (closed) {
                return;
            }
            closed = true;
            // An empty stream writes no data chunk, only the final tag with a total of 0.
            if (n > 0) {
                chunk();
            }
            // The final tag covers its own AD (total plaintext bytes appended).
            byte[] ad = Arrays.copyOf(header, header.length + 8);
            // total is appended big-endian; e.g. 100 octets give seven zero octets and then 0x64.
            for (int k = 0; k < 8; k++) {
                ad[header.length + k] = (byte) (total >>> (8 * (7 - k)));
            }
            // The final tag seals empty plaintext; the underlying stream is neither flushed nor
            // closed here.
            out.write(m.encrypt(nonce(index), ad, new byte[0]));
        }
    }
}
