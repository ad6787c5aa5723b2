/*
 * Derives symmetric keys from OpenPGP string-to-key specifiers, and reads and writes those
 * specifiers. read parses one from a stream, checking Argon2 limits and the GNU marker, and write
 * emits the same layout, so encoded() of a parsed specifier gives back its bytes. key dispatches
 * by type. Simple, salted and iterated types hash salt and pass phrase in rounds until the key is
 * full. Argon2 passes a memory check under one shared lock, and the GNU stub refuses outright. The
 * Argon2 memory ceiling is static, so changing it affects every instance.
 */
package com.branevik.utils.openpgp;

import com.branevik.utils.crypto.Argon2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * String-to-key (RFC 4880 3.7): turns the pass phrase protecting a secret key
 * into the key that opens it.
 */
public final class S2k {

    /**
     * These are the first byte of an encoded specifier; read rejects 2 and any other unlisted
     * value.
     */
    public static final int SIMPLE = 0, SALTED = 1, ITERATED = 3, ARGON2 = 4,
            GNU_DUMMY = 101;                               // GnuPG extension: the secret key material is not here

    /**
     * hash is the algorithm id given to Hashes.create and is 0 for Argon2; gnuMode is set only for
     * the GNU stub, and the argon fields only for ARGON2, zero otherwise.
     */
    public final int type, hash, gnuMode, argonT, argonP, argonM;
    /**
     * 8 bytes for salted and iterated, 16 for Argon2, null for simple and the GNU stub.
     */
    public final byte[] salt;
    /** Raw count octet, RFC 4880 3.7.1.3: the number of bytes to hash is
     *  ((16 + (c & 15)) << ((c >>> 4) + 6)). */
    public final int countByte;
    /**
     * Present only for a GNU stub in mode 2; write prefixes it with a single length byte.
     */
    private final byte[] serial;

    /**
     * The shorter constructors chain down, filling serial with null and the Argon2 parameters with
     * zero.
     */
    private S2k(int type, int hash, byte[] salt, int countByte, int gnuMode) {
        this(type, hash, salt, countByte, gnuMode, null);
    }
    private S2k(int type, int hash, byte[] salt, int countByte,
                int gnuMode, byte[] serial) {
        this(type, hash, salt, countByte, gnuMode, serial, 0, 0, 0);
    }
    private S2k(int type, int hash, byte[] salt, int countByte,
                int gnuMode, byte[] serial, int t, int p, int m) {
        this.type = type; this.hash = hash; this.salt = salt;
        this.countByte = countByte; this.gnuMode = gnuMode; this.serial = serial;
        this.argonT = t; this.argonP = p; this.argonM = m;
    }

    /** A new Argon2 S2k with a random 16-byte salt. t is the number of passes,
     *  p the number of lanes, and m the memory in KiB as a power of two. */
    public static S2k argon2(SecureRandom rnd, int t, int p, int m) throws PgpException {
        byte[] salt = new byte[16];
        rnd.nextBytes(salt);
        checkArgon2(t, p, m);
        return new S2k(ARGON2, 0, salt, 0, 0, null, t, p, m);
    }

    private static void checkArgon2(int t, int p, int m) throws PgpException {
        if (t < 1 || p < 1)
            throw new PgpException("Argon2 needs at least one pass and one lane");
        // 2^m KiB must give every lane at least 8 KiB.
        int minM = 3 + (32 - Integer.numberOfLeadingZeros(p - 1));
        // The lower bound is 3 plus the bits needed for p-1: p=1 gives 3 (8 KiB), p=4 gives 5 (32
        // KiB, 8 per lane), p=5 gives 6.
        if (m < minM || m > 31)
            throw new PgpException("Argon2 memory exponent " + m + " is out of range for " + p + " lanes");
    }

    public static S2k iterated(SecureRandom rnd) {
        byte[] salt = new byte[8];
        rnd.nextBytes(salt);
        return new S2k(ITERATED, 8, salt, 242, 0);   // (16 + 2) << 21 bytes hashed
    }

    public static S2k read(InputStream in) throws IOException {
        int type = Packets.need(in);
        switch (type) {
            case SIMPLE: return new S2k(type, Packets.need(in), null, 0, 0);
            case SALTED: return new S2k(type, Packets.need(in), Packets.read(in, 8), 0, 0);
            // Field order on the wire is hash, 8-byte salt, then the count octet.
            case ITERATED: {
                int h = Packets.need(in);
                byte[] salt = Packets.read(in, 8);
                return new S2k(type, h, salt, Packets.need(in), 0);
            }
            case ARGON2: {
                byte[] salt = Packets.read(in, 16);
                int t = Packets.need(in);
                int p = Packets.need(in);
                int m = Packets.need(in);
                checkArgon2(t, p, m);
                return new S2k(type, 0, salt, 0, 0, null, t, p, m);
            }
            case GNU_DUMMY: {
                int h = Packets.need(in);
                // The three marker bytes must spell GNU; the mode byte follows them.
                byte[] gnu = Packets.read(in, 3);
                if (gnu[0] != 'G' || gnu[1] != 'N' || gnu[2] != 'U')
                    throw new PgpException("unknown string-to-key extension");
                int mode = Packets.need(in);
                byte[] serial = null;
                // Only mode 2 carries a serial, read as a length byte followed by that many bytes.
                if (mode == 2) serial = Packets.read(in, Packets.need(in));
                return new S2k(type, h, null, 0, mode, serial);
            }
            default: throw new PgpException("unknown string-to-key type " + type);
        }
    }

    public void write(OutputStream out) throws IOException {
        out.write(type);
        // Argon2 has no hash byte; its salt and three parameter bytes follow the type directly.
        if (type == ARGON2) {
            out.write(salt);
            out.write(new byte[]{(byte) argonT, (byte) argonP, (byte) argonM});
            return;
        }
        out.write(hash);
        if (type == SALTED || type == ITERATED) out.write(salt);
        if (type == ITERATED) out.write(countByte);
        if (type == GNU_DUMMY) {
            out.write(new byte[]{'G', 'N', 'U', (byte) gnuMode});
            if (serial != null) { out.write(serial.length); out.write(serial); }
        }
    }

    public byte[] encoded() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        write(b);
        return b.toByteArray();
    }

    /** Bytes hashed for an iterated S2k. */
    public long count() {
        // Addition binds tighter than shift, so 242 (0xF2) gives (16+2) << (15+6) = 37748736
        // bytes.
        return 16L + (countByte & 15) << (countByte >>> 4) + 6;
    }

    /** The symmetric key behind a pass phrase. The pass phrase is taken as UTF-8. */
    public byte[] key(char[] password, int keySize) throws PgpException {
        // Characters outside ASCII become several bytes here, unlike lowBytes, which keeps one
        // byte per char.
        return key(new String(password).getBytes(StandardCharsets.UTF_8), keySize);
    }

    public byte[] key(byte[] pw, int keySize) throws PgpException {
        if (type == GNU_DUMMY)
            throw new PgpException("this secret key is not here (GnuPG stub, e.g. on a smartcard)");
        if (keySize <= 0)
            throw new PgpException("no key size for an unknown symmetric algorithm");
        if (type == ARGON2) return argon2Key(pw, keySize);
        byte[] key = new byte[keySize];
        // Each round fills one digest's worth; SHA-1 with keySize 32 takes 20 bytes in round 0 and
        // 12 in round 1.
        int done = 0, round = 0;
        while (done < keySize) {
            MessageDigest md = Hashes.create(hash);
            // Round r starts with r zero bytes, so every round gives a different digest over the
            // same input.
            for (int z = 0; z < round; z++) md.update((byte) 0);   // rounds 2+ prepend zero octets
            if (type == SIMPLE) {
                md.update(pw);
            } else if (type == SALTED) {
                md.update(salt);
                md.update(pw);
            } else {
                byte[] sp = new byte[salt.length + pw.length];
                System.arraycopy(salt, 0, sp, 0, salt.length);
                System.arraycopy(pw, 0, sp, salt.length, pw.length);
                // Salt plus pass phrase is fed repeatedly, the last copy cut short; at least one
                // full copy is always hashed even when the count is smaller.
                for (long c = Math.max(count(), sp.length); c > 0; ) {
                    int n = (int) Math.min(c, sp.length);
                    md.update(sp, 0, n);
                    c -= n;
                }
            }
            byte[] d = md.digest();
            // The last round takes only the bytes still missing and drops the rest of its digest.
            int n = Math.min(d.length, keySize - done);
            System.arraycopy(d, 0, key, done, n);
            done += n;
            round++;
        }
        return key;
    }

    private byte[] argon2Key(byte[] pw, int keySize) throws PgpException {
        // Refuse before allocating: the exponent comes from the key being opened.
        if (argonM > argon2MaxExponent)
            throw new PgpException("Argon2 asks for " + mib(argonM)
                    + " of memory; at most " + mib(argon2MaxExponent) + " is allowed here (pgp_argon2_max_memory_exponent)");
        // Ask for 64 MiB of headroom on top of the Argon2 memory itself.
        long need = (1L << argonM) * 1024;
        synchronized (ARGON2_LOCK) {
            Runtime rt = Runtime.getRuntime();
            // Free memory is the heap limit minus what is in use now, not just the current free
            // heap.
            long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
            // One garbage collection is tried before giving up, then the figure is measured again.
            if (need + (64L << 20) > free) {
                System.gc();
                free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
            }
            if (need + (64L << 20) > free)
                throw new PgpException("Argon2 needs " + mib(argonM)
                        + " of memory and the server has " + (free >> 20) + " MiB free");
            // Memory is passed as 1 << argonM KiB, the same figure need was computed from in
            // bytes.
            return Argon2.hash(2, 0x13, pw, salt, null, null,
                    argonT, 1 << argonM, argonP, keySize);
        }
    }

    // One Argon2 at a time. Memory per run is bounded by the exponent check above.
    private static final Object ARGON2_LOCK = new Object();

    // Ceiling on Argon2 memory for a key being opened; 1 << 21 KiB = 2 GiB.
    private static volatile int argon2MaxExponent = 21;

    public static void setArgon2MaxMemoryExponent(int m) {
        // Clamped to 10..23, 1 MiB to 8 GiB; asking for 30 stores 23 and asking for 5 stores 10.
        argon2MaxExponent = Math.max(10, Math.min(23, m));
    }

    public static int getArgon2MaxMemoryExponent() { return argon2MaxExponent; }

    private static String mib(int m) {
        return m >= 10 ? (1L << (m - 10)) + " MiB" : (1L << m) + " KiB";
    }

    /** The password as bytes, LOW BYTES ONLY. */
    public static byte[] lowBytes(char[] password) {
        byte[] b = new byte[password.length];
        // Each char keeps only its low 8 bits, so 'é' (0xE9) becomes the single byte 0xE9.
        for (int i = 0; i < b.length; i++) b[i] = (byte) password[i];
        return b;
    }
}
