/*
 * Loads, generates and extends OpenPGP key pairs, keeping one public and one secret KeyRing in the
 * superclass fields. The constructors turn each argument into a stream with readFileOrAsciiString
 * and parse it with importKeyFile, which sorts the rings it finds into public and secret slots.
 * The static generators choose an algorithm, apply FIPS substitutions when Fips.on() is true,
 * build a KeyRing and wrap it in the package-private constructor. addPqSubkey works on copies of
 * the stored rings and replaces both only after the new subkey is in place.
 */
package com.branevik.utils.pgp;

import com.branevik.utils.fips.Fips;
import com.branevik.utils.openpgp.EcCurves;
import com.branevik.utils.openpgp.Hashes;
import com.branevik.utils.openpgp.KeyRing;
import com.branevik.utils.openpgp.PgpException;
import com.branevik.utils.openpgp.PgpFips;
import com.branevik.utils.openpgp.PgpKey;
import com.branevik.utils.pgp.exceptions.NoPrivateKeyFoundException;
import com.branevik.utils.pgp.exceptions.NoPublicKeyFoundException;
import com.branevik.utils.pgp.exceptions.WrongPasswordException;
import com.branevik.utils.pgp.exceptions.WrongPrivateKeyException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * OpenPGP key or key pair.
 * <p>
 * Holds up to two key rings, one secret and one public, read from files or
 * from ASCII-armored text.
 * </p>
 *
 * @see KeyRing
 */

public class PGPKeyPair extends KeyPairInformation {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by both public constructors, both as the whole message and as the prefix for wrapped
     * IOException text.
     */
    private static final String NOT_A_KEY = "The specified file does not contain an OpenPGP key.";

    /**
     * Loads a {@code PGPKeyPair} instance containing a public key from a file.
     *
     * @param keyFile OpenPGP public key (or OpenPGP public/private key pair)
     * @throws NoPublicKeyFoundException if the key file does not exist or it does
     * not contain an OpenPGP key
     * @throws IllegalArgumentException if {@code keyFile} is null or it is
     * an empty string
     */
    public PGPKeyPair(String keyFile) throws NoPublicKeyFoundException {
        // The stream is closed by try-with-resources whether or not import succeeds. An empty
        // input, or an armor header with nothing after it, makes importKeyFile return true, so the
        // object is built with no rings and no exception.
        try (InputStream in = readFileOrAsciiString(keyFile, "keyFile")) {
            if (!importKeyFile(in)) {
                throw new NoPublicKeyFoundException(NOT_A_KEY);
            }
        } catch (IOException e) {
            throw new NoPublicKeyFoundException(NOT_A_KEY + " : " + text(e), e);
        }
    }

    /**
     * Loads a {@code PGPKeyPair} instance containing a public and private key.
     *
     * @param publicKeyFile OpenPGP public key
     * @param privateKeyFile OpenPGP private key
     * @throws NoPublicKeyFoundException if a file does not exist, does not
     *                                   contain an OpenPGP key, or the private
     *                                   key does not belong to the public key
     * @throws WrongPrivateKeyException  declared for callers of this constructor
     * @throws IllegalArgumentException  if any of the parameters is null or
     * empty
     */
    public PGPKeyPair(String publicKeyFile, String privateKeyFile) throws NoPublicKeyFoundException, WrongPrivateKeyException {
        // Both streams are opened before either is parsed and are closed in reverse order. An
        // IllegalArgumentException for a blank argument is not an IOException, so it escapes
        // uncaught.
        try (InputStream pub = readFileOrAsciiString(publicKeyFile,
                                                     "publicKeyFile");
             InputStream priv = readFileOrAsciiString(privateKeyFile, "privateKeyFile")) {
            // The short-circuit means the private input is never parsed when the public one is
            // rejected. publicRing can still be null after two successful imports when both inputs
            // were empty or held only an armor header.
            if (!importKeyFile(pub) || !importKeyFile(priv) || publicRing == null) {
                throw new NoPublicKeyFoundException(NOT_A_KEY);
            }
            // A secret ring found in either input counts here. The check compares only the primary
            // key IDs, and the IOException thrown on a mismatch is caught below and reported as
            // NoPublicKeyFoundException.
            if (secretRing == null || secretRing.primary.getKeyId() != publicRing.primary.getKeyId()) {
                throw new IOException("The specified private key does not belong to the public key");
            }
        } catch (IOException e) {
            throw new NoPublicKeyFoundException(NOT_A_KEY + " : " + text(e), e);
        }
    }

    /**
     * Shortens one specific parser message for the exception text. A null message passes through
     * unchanged.
     */
    private static String text(IOException e) {
        String m = e.getMessage();
        return m != null && m.startsWith("not OpenPGP data (bad packet header") ? "invalid header encountered" : m;
    }

    /** Builds a key pair from a secret key ring and its public part. */
    PGPKeyPair(KeyRing secret) throws IOException {
        // Used by the generators: the public ring is derived from the freshly generated secret
        // ring.
        super(secret.publicRing(), secret);
    }

    /**
     * Returns the version header line inserted in ASCII-armored output,
     * prefixed with {@code "Version: "}.
     *
     * @return returns header version of the file
     */
    public String getAsciiVersionHeader() {
        return "Version: " + asciiVersionHeader;
    }

    /**
     * Sets the text of the version header inserted in ASCII-armored output.
     *
     * @param header Version header text
     * @see #getAsciiVersionHeader()
     */
    public void setAsciiVersionHeader(String header) {
        this.asciiVersionHeader = header;
    }

    /**
     * Returns an InputStream over the given key data. Text containing both
     * 'BEGIN' and 'PGP', or at least 256 characters all from the Base64
     * alphabet, is read as ASCII. Otherwise, text containing a line break is
     * read as UTF-8, and anything else is taken as a file path.
     *
     * @param s ASCII string containing OpenPGP data, or a path
     * @param name the name of the parameter, in case we raise an exception
     * @return an {@code InputStream} with the key data
     * @throws FileNotFoundException if {@code s} is taken as a path and no
     * file exists there
     * @throws IllegalArgumentException if {@code s} is {@code null} or it is
     * an empty string
     */
    static InputStream readFileOrAsciiString(String s, String name) throws IOException {
        // Blank or whitespace-only input is rejected before any file-system lookup.
        if (s == null || s.trim().equals("")) {
            throw new IllegalArgumentException(name);
        }
        // && binds tighter than ||. Armor text such as "-----BEGIN PGP PUBLIC KEY BLOCK-----..."
        // matches the first pair, and a 300-character bare Base64 block matches the second. A
        // 100-character Base64 string with no line break matches neither and falls through to the
        // path check.
        if (s.indexOf("BEGIN") != -1 && s.indexOf("PGP") != -1 || s.length() >= 256 && possiblyBase64(s)) {
            return new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
        }
        // Multi-line text that matched neither test above is still treated as data, not a path.
        if (s.indexOf('\n') != -1 || s.indexOf('\r') != -1) {
            return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
        }
        // A relative path is resolved against the process working directory, as java.io.File does.
        if (new File(s).exists()) {
            return new BufferedInputStream(new FileInputStream(s));
        }
        throw new FileNotFoundException("File not found at the specified location: " + s);
    }

    /** All characters are Base64 characters, '=' or whitespace. */
    private static boolean possiblyBase64(String s) {
        // Unlike base64Start, this accepts '=' padding, spaces and tabs, because it judges a whole
        // armored body.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'A' && c <= 'Z'
                   || c >= 'a' && c <= 'z'
                   || c >= '0' && c <= '9'
                   || c == '+' || c == '/' || c == '=' || c == '\r' || c == '\n' || c == ' ' || c == '\t')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Do the first (up to 60) bytes hold only Base64 characters and line
     * breaks, with at least 4 bytes present?
     */
    private static boolean base64Start(byte[] data) {
        // Only the first 60 bytes are checked, and '=' and spaces are not accepted, so "abc="
        // fails. Fewer than 4 bytes never count as Base64.
        int n = Math.min(60, data.length);
        for (int i = 0; i < n; i++) {
            int c = data[i];
            if (!(c >= 'A' && c <= 'Z'
                   || c >= 'a' && c <= 'z'
                   || c >= '0' && c <= '9' || c == '+' || c == '/' || c == '\r' || c == '\n')) {
                return false;
            }
        }
        return n >= 4;
    }

    /**
     * Contains a line starting with {@code "-----BEGIN PGP"} with nothing
     * but whitespace after it?
     */
    private static boolean nothingAfterBegin(String text) {
        int b = text.indexOf("-----BEGIN PGP");
        // A match preceded by anything other than a line break is skipped, and the search resumes
        // one character later. A match at offset 0 ends the loop at once because b > 0 is false.
        while (b > 0 && text.charAt(b-1) != '\n' && text.charAt(b-1) != '\r') {
            b = text.indexOf("-----BEGIN PGP", b+1);
        }
        if (b < 0) {
            return false;
        }
        int lf = b;
        // Moves to the end of the header line itself, so the header's own text is not counted as
        // content.
        while (lf < text.length() && text.charAt(lf) != '\n' && text.charAt(lf) != '\r') {
            lf++;
        }
        return text.substring(lf).trim().isEmpty();
    }

    /** Reads keys from a stream into the key rings. */
    private boolean importKeyFile(InputStream in) throws IOException {
        // The whole stream is buffered, so it can be inspected as text and then parsed from a
        // fresh stream.
        byte[] data = in.readAllBytes();
        // ISO_8859_1 maps every byte to exactly one char, so this decoding never fails and char
        // offsets equal byte offsets.
        if (data.length == 0 || nothingAfterBegin(new String(data, StandardCharsets.ISO_8859_1))) {
            return true;                        // compatibility
        }
        // A new stream is needed because readAllBytes has consumed the original.
        List<KeyRing> rings = KeyRing.readKeyPairFile(new ByteArrayInputStream(data));
        if (rings.isEmpty()) {
            // data is non-empty here, so data[0] is safe. Input whose first byte has the high bit
            // set, which every OpenPGP packet header has, or that looks armored, is reported as
            // not a key. Other input with no rings is accepted.
            String text = new String(data, StandardCharsets.ISO_8859_1);
            // no keys found: accepted only if the data looks neither like packets nor like armor
            return (data[0] & 0x80) == 0
                && !text.contains("-----BEGIN PGP") && !base64Start(data);
        }
        // Every ring goes through a setter in stream order. A secret ring supplies its
        // primary-only public part only while no public ring is held, whether that ring came from
        // this stream or an earlier import.
        for (KeyRing r : rings) {
            if (!r.secret) {
                setPublicKeyRing(r);
            } else {
                setPrivateKeyRing(r);
                if (publicRing == null) {
                    setPublicKeyRing(r.primaryOnly());
                }
            }
        }
        return true;
    }

    /**
     * Generates a key pair.
     *
     * @param keySize Key strength in bits. It is ignored for EC keys
     * @param userId Specification of the UserId field for the keyring (for
     * example, "Jane Doe (Example Org) jane@mail.example")
     * @param keyAlgorithm Currently supported values are:
     * <li>RSA: RSA keys
     * <li>EC: Curve25519 keys (NIST P-384 under FIPS)
     * <li>RSA_SIGN_ONLY: RSA keys for signatures only
     * <li>a post-quantum kind known to {@code KeyAlgorithm}
     * Any other value throws an exception.
     * @param password Used for the password to be protecting the private key
     * @param compressions names of the preferred compression algorithms
     * @param hashes names of the preferred hash algorithms
     * @param ciphers names of the preferred symmetric cipher algorithms
     * @param expireDays days until the key expires; 0 or less for no expiry
     * @return key pair.
     * @throws PGPException if the algorithm is not supported or generation fails
     * @see #generateRsaKeyPair(int, String, String)
     */
    public static PGPKeyPair generateKeyPair(int keySize, String userId, String keyAlgorithm, String password, String[] compressions, String[] hashes, String[] ciphers, long expireDays) throws PGPException {
        // A post-quantum kind takes a separate path before any RSA or EC handling, so keySize and
        // the sign-only mapping never apply to it.
        String pqKind = KeyAlgorithm.pqKind(keyAlgorithm);
        if (pqKind != null) {
            return generatePq(pqKind, userId, password, compressions, hashes, ciphers, expireDays);
        }
        // RSA_SIGN_ONLY becomes "RSA" for the checks below, while signOnly remembers the
        // distinction for the choice of generator.
        boolean signOnly = "RSA_SIGN_ONLY".equalsIgnoreCase(keyAlgorithm);
        if (signOnly) {
            keyAlgorithm = "RSA";
        }
        // Each preference array is joined with commas and parsed by its algorithm class before
        // keyAlgorithm is validated.
        int[] c = ints(CypherAlgorithm.list(String.join(",", ciphers)));
        int[] h = ints(HashAlgorithm.keyGenerationList(String.join(",", hashes)));
        int[] z = ints(CompressionAlgorithm.list(String.join(",", compressions)));

        if (!"RSA".equalsIgnoreCase(keyAlgorithm) && !"EC".equalsIgnoreCase(keyAlgorithm)) {
            throw new PGPException("ELGAMAL".equalsIgnoreCase(keyAlgorithm) || "DSA".equalsIgnoreCase(keyAlgorithm)
                    ? "generating " + keyAlgorithm + " keys is not supported"
                    : "Wrong value for parameter keyAlgorighm: " + keyAlgorithm + ". Must be one of RSA, ELGAMAL, ECC");
        }
        // The minimum size is enforced only for RSA; EC ignores keySize.
        if ("RSA".equalsIgnoreCase(keyAlgorithm) && keySize < 12) {
            throw new IllegalArgumentException("key strength too small");
        }
        // Days become seconds, masked to 32 bits. For example, 365 gives 31,536,000, while
        // anything past about 49,710 days wraps around.
        long exp = expireDays <= 0 ? 0 : ((expireDays * 86400L) & 0xffffffffL);
        char[] pw = password.toCharArray();
        try {
            // Checked inside the try, after the password has been turned into a char array.
            if (userId == null) {
                throw new PGPException("exception doing certification: no user ID");
            }
            KeyRing r;
            // Under FIPS the cipher and hash lists are filtered and the random source comes from
            // Fips. Compression preferences pass through unchanged.
            if (Fips.on()) {
                c = fipsCiphers(c);
                h = fipsHashes(h);
                SecureRandom rnd = Fips.random();
                if (signOnly) {
                    // Sign-only RSA is raised to at least 3072 bits. A request for 2048 yields
                    // 3072 and is recorded through Fips.inForce, while 4096 is kept as asked.
                    int bits = Math.max(keySize, 3072);
                    if (bits != keySize) {
                        Fips.inForce("pgp.generate", "an RSA key of " + keySize + " bits was asked for, "
                                                       + bits + " made, to sign only");
                    }
                    r = KeyRing.generateRsaSignOnly(bits, userId, pw, c, h, z, exp, rnd);
                } else if ("EC".equalsIgnoreCase(keyAlgorithm)) {
                    // Under FIPS, EC means P-384 rather than Curve25519.
                    r = KeyRing.generateEc(EcCurves.P384, userId, pw, c, h, z, exp, rnd);
                } else {
                    // Under FIPS a plain RSA request never produces RSA: it is recorded and
                    // replaced by a P-384 key pair.
                    Fips.inForce("pgp.generate", "an RSA key pair of " + keySize
                                                   + " bits was asked for, an ECDSA and ECDH key pair on P-384 made");
                    r = KeyRing.generateEc(EcCurves.P384, userId, pw, c, h, z, exp, rnd);
                }
            } else if (signOnly) {
                r = KeyRing.generateRsaSignOnly(keySize, userId, pw, c, h, z, exp, new SecureRandom());
            } else if ("EC".equalsIgnoreCase(keyAlgorithm)) {
                r = KeyRing.generate25519(userId, pw, c, h, z, exp, new SecureRandom());
            } else {
                r = KeyRing.generateRsa(keySize, userId, pw, c, h, z, exp, new SecureRandom());
            }
            return new PGPKeyPair(r);
        } catch (IOException e) {
            throw new PGPException("key generation failed: " + e.getMessage(), e);
        }
    }

    /** Generates a post-quantum key pair of the given kind; refused under FIPS.
     * Accepts the same algorithm lists as {@link #generateKeyPair}. */
    private static PGPKeyPair generatePq(String kind, String userId, String password, String[] compressions,
                                         String[] hashes, String[] ciphers, long expireDays) throws PGPException {
        // Fips.refuse is called before any list parsing or generation.
        if (Fips.on()) {
            Fips.refuse("pgp.pqc", "generating a post-quantum key");
        }
        int[] c = ints(CypherAlgorithm.list(String.join(",", ciphers)));
        int[] h = ints(HashAlgorithm.keyGenerationList(String.join(",", hashes)));
        int[] z = ints(CompressionAlgorithm.list(String.join(",", compressions)));
        long exp = expireDays <= 0 ? 0 : ((expireDays * 86400L) & 0xffffffffL);
        try {
            if (userId == null) {
                throw new PGPException("exception doing certification: no user ID");
            }
            // A null password is passed on as null rather than being converted.
            return new PGPKeyPair(KeyRing.generatePq(kind, userId,
                    password == null ? null : password.toCharArray(), c, h, z, exp, new SecureRandom()));
        } catch (IOException e) {
            throw new PGPException("key generation failed: " + e.getMessage(), e);
        }
    }

    /**
     * Adds a post-quantum subkey to this key pair. Requires the private key,
     * unlocked with {@code password}; refused under FIPS. The new subkey is
     * added to both the private and the public key ring.
     */
    public void addPqSubkey(String password) throws PGPException {
        if (secretRing == null) {
            throw new NoPrivateKeyFoundException("no private key to add a subkey to");
        }
        if (Fips.on()) {
            Fips.refuse("pgp.pqc", "adding a post-quantum subkey");
        }
        // A null password is treated as an empty char array when unlocking.
        char[] pw = password == null ? new char[0] : password.toCharArray();
        try {
            KeyRing r = secretRing.copy(); // never mutate the stored private ring, keep it intact
            PgpKey.Secret ps;
            try {
                // Only the primary key of the copy is unlocked; the stored secret ring never sees
                // the password.
                ps = r.primary.unlock(pw, true);
            } catch (PgpException e) {
                if (e.reason == 2) { // wrong password
                    throw new WrongPasswordException(e.getMessage(), e);
                }
                throw e;
            }
            // The subkey is added to the copy, which is signed with the unlocked primary.
            r.addPqSubkey(ps, pw, new SecureRandom());
            // With no public ring held, the copy's own public part is used. Otherwise a copy of
            // the held ring is taken, so it too is never changed in place.
            KeyRing pub = publicRing == null ? r.publicRing() : publicRing.copy();
            if (publicRing != null) {
                pub.merge(r.publicRing()); // the new PQ subkey joins the public too
            }
            // Both rings are replaced only after unlocking, generation and merging have all
            // succeeded. An exception before this point leaves the stored rings untouched.
            setPrivateKeyRing(r);
            setPublicKeyRing(pub);
        } catch (PGPException e) {
            throw e;
        } catch (IOException e) {
            throw new PGPException("adding the post-quantum subkey failed: " + e.getMessage(), e);
        }
    }

    /**
     * Generate a RSA key pair (Public and Private Key) using the key size, the
     * User Id and the key password, with these algorithm lists:
     * {@code {"ZIP", "UNCOMPRESSED", "ZLIB", "BZIP2"}, {"SHA256", "SHA384", "SHA512", "SHA1", "MD5", "SHA256"}, {"CAST5", "TRIPLE_DES", "AES_128", "AES_192", "AES_256", "TWOFISH"}}
     * and no expiry.
     *
     * @param keySize the key size in bits
     * @param userId the user Id, i.e. "Jane Doe <jane@mail.example>"
     * @param password the password to unlock the private key
     * @return key pair
     * @throws PGPException if anything goes wrong
     * @see #generateKeyPair(int, String, String, String, String[], String[],
     * String[],long)
     */
    public static PGPKeyPair generateRsaKeyPair(int keySize, String userId, String password) throws PGPException {
        // Delegates with fixed preference lists and 0 days, which means no expiry.
        return generateKeyPair(keySize, userId, "RSA", password,
                new String[]{"ZIP", "UNCOMPRESSED", "ZLIB", "BZIP2"},
                new String[]{"SHA256", "SHA384", "SHA512", "SHA1", "MD5", "SHA256"},
                new String[]{"CAST5", "TRIPLE_DES", "AES_128", "AES_192", "AES_256", "TWOFISH"},
                0);
    }

    /** Keeps only the AES ciphers; if none are left, AES-256, AES-192, AES-128. */
    static int[] fipsCiphers(int[] c) {
        // Filtering keeps the first occurrence of each AES id in the caller's order and drops
        // duplicates.
        List<Integer> l = new ArrayList<>();
        for (int x: c) {
            if (PgpFips.isAes(x) && !l.contains(x)) {
                l.add(x);
            }
        }
        if (l.isEmpty()) {
            // The fallback order applies only when no AES entry survived filtering.
            return new int[]{9, 8, 7};
        }
        return ints(l);
    }

    /** Keeps only the SHA-2 hashes; if none are left, SHA-384, SHA-512, SHA-256. */
    static int[] fipsHashes(int[] h) {
        // Same filtering as fipsCiphers, with SHA-2 membership as the test.
        List<Integer> l = new ArrayList<>();
        for (int x: h) {
            if (Hashes.isSha2(x) && !l.contains(x)) {
                l.add(x);
            }
        }
        if (l.isEmpty()) {
            return new int[]{9, 10, 8};
        }
        return ints(l);
    }

    /**
     * Unboxes in list order; a null element would throw a NullPointerException.
     */
    private static int[] ints(List<Integer> l) {
        int[] a = new int[l.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = l.get(i);
        }
        return a;
    }
}
