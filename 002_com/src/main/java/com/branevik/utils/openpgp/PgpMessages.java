/*
 * Writes and reads OpenPGP messages as streams. encrypt stacks layers from outside in: optional
 * armor, session key packets, an encrypted packet, a compressed packet, one-pass signature packets
 * and a literal packet. It returns a stream whose close() appends the signatures and ends each
 * layer in reverse order. decrypt peeks for armor, collects session key packets, gets the session
 * key through sessionKey from a KeySource or a password, and hands the plaintext to innerFrom.
 * innerFrom's Result.data stream runs signature and integrity checks only once it is read to the
 * end. readLiterals and writeLiterals handle a simpler password-protected list of literal packets,
 * and PgpFips gates choices on both paths.
 */
package com.branevik.utils.openpgp;

import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public final class PgpMessages {

    private PgpMessages() {}

    /**
     * Pairs a signing key with its secret, given directly or fetched later through Unlock. encrypt
     * calls unlock once, before writing any content, and stores the result in secret, which is why
     * that field is not final.
     */
    public static final class Signer {
        final PgpKey key;
        PgpKey.Secret secret;
        final Unlock unlock;
        final int hashAlgo;
        /**
         * Hashed subpackets handed to PgpSignature.startLegacy; when null, encrypt uses
         * PgpSignature.start with an empty list instead.
         */
        final List<byte[]> legacy;

        public Signer(PgpKey key, PgpKey.Secret secret, int hashAlgo) {
            this.key = key;
            this.secret = secret;
            this.unlock = null;
            this.hashAlgo = hashAlgo;
            this.legacy = null;
        }

        public Signer(PgpKey key, Unlock unlock, int hashAlgo, List<byte[]> legacyHashed) {
            this.key = key;
            this.secret = null;
            this.unlock = unlock;
            this.hashAlgo = hashAlgo;
            this.legacy = legacyHashed;
        }
    }

    /**
     * Called by encrypt only for a Signer that has no secret. It runs after the session key
     * packets are written but before any compressed, one-pass or literal packet, so an IOException
     * from it leaves a partial message behind.
     */
    public interface Unlock { PgpKey.Secret unlock() throws IOException; }

    /**
     * Octets written at the start of the compressed packet. encrypt maps 1 to raw deflate
     * (Deflater with nowrap), 2 to zlib-wrapped deflate and 3 to BZip2, and any other nonzero
     * value fails.
     */
    public static final int COMPRESS_NONE = 0;
    public static final int COMPRESS_ZIP = 1;
    public static final int COMPRESS_ZLIB = 2;
    public static final int COMPRESS_BZIP2 = 3;

    /**
     * Fragments of PgpException text; decrypt and first append a detail such as a packet tag or
     * the result of endText.
     */
    public static final String UNKNOWN_FORMAT = "Unknown message format: ";
    public static final String NOT_VALID = "The supplied data is not a valid OpenPGP message : ";
    public static final String PREMATURE_END = "premature end of stream in PartialInputStream";
    public static final String CANNOT_RECOGNISE = "cannot recognise cipher";

    /**
     * Settings read by encrypt, which may change symmetric and integrity in place. An Options
     * object reused for another call carries those changes. chunkSize is used only when aead is
     * nonzero, and fileName goes through literalName.
     */
    public static final class Options {
        public final List<PgpKey> recipients = new ArrayList<>();
        public char[] password;
        public int symmetric = 9;
        public int compression = COMPRESS_ZIP;
        public boolean integrity = true;
        public int aead = 0;
        public int chunkSize = 12;
        public boolean armor = false;
        public String armorVersion;
        public final List<Signer> signers = new ArrayList<>();
        public String fileName = "";
        /**
         * Written as a 32-bit count of seconds in the literal header; 0 is written as is, not
         * replaced by the current time.
         */
        public long modificationTime = 0;
        public SecureRandom random = new SecureRandom();
    }

    /**
     * Writes every header up to the literal header at once and returns a stream for the content.
     * Nothing after the literal packet is written until close(), so a stream that is never closed
     * leaves a truncated message. Closing it also closes out, through base.
     */
    public static OutputStream encrypt(OutputStream out, final Options o) throws IOException {
        // In FIPS mode, password encryption and AEAD are refused and a message without integrity
        // protection is upgraded before anything is written. Every recipient key, signing key and
        // hash also goes through a PgpFips check.
        if (PgpFips.on()) {
            if (o.password != null) Fips.refuse("pgp.passphrase_only",
                    o.recipients.isEmpty() ? "a message to a passphrase alone"
                            : "a passphrase beside the keys");
            if (o.aead != 0) Fips.refuse("pgp.aead", "a SEIPD version 2 (AEAD) message");
            // Here FIPS mode does not refuse: it turns integrity protection on in o and reports
            // that through Fips.inForce.
            if (!o.integrity) { o.integrity = true; Fips.inForce("pgp.legacy_packet",
                    "a message asked for without the integrity packet was written with it"); }
            if (!o.recipients.isEmpty()) PgpFips.cipher(o.symmetric, null);
            for (PgpKey r : o.recipients) PgpFips.encryptTo(r);
            for (Signer s : o.signers) PgpFips.signWith(s.key, s.hashAlgo);
        }
        // pq is set when any recipient is post-quantum; aesOnly also covers algorithms 25 and 26.
        // Both only change the cipher and integrity choices below, not which recipients are
        // accepted.
        boolean pq = false, aesOnly = false;
        for (PgpKey r : o.recipients) {
            pq |= PgpKey.isPostQuantum(r.algorithm);
            aesOnly |= PgpKey.isPostQuantum(r.algorithm) || r.algorithm == PgpKey.X25519 || r.algorithm == PgpKey.X448;
        }
        // A post-quantum recipient forces the MDC-protected packet even when integrity was turned
        // off and FIPS mode is off.
        if (pq) o.integrity = true;
        // Without AEAD, a recipient set that needs an AES cipher overrides a non-AES choice with
        // 9, the Options default, and the change is written back into o.
        if (o.aead == 0 && aesOnly && !PkCrypto.isAes(o.symmetric)) o.symmetric = 9;
        // A password alone is enough to encrypt. With neither recipients nor a password, the
        // message is only compressed and signed.
        boolean encrypting = !o.recipients.isEmpty() || o.password != null;

        // base is the stream close() ends last. layer starts as a NoClose over it, so a packet
        // stream that closes its parent cannot close base early.
        OutputStream base = o.armor ? Armor.encode(out, "PGP MESSAGE", Armor.headers(o.armorVersion)) : out;
        OutputStream layer = new NoClose(base);

        OutputStream encPartial = null, cfb = null;
        // Held in a one-element array so that the returned stream's close() can tell, after
        // encrypt returns, whether an MDC is being computed.
        final MessageDigest[] mdc = new MessageDigest[1];
        if (encrypting) {
            if (!Ciphers.available(o.symmetric))
                throw new PgpException(Ciphers.name(o.symmetric) + " is not available for encryption");
            // The session key is random and sized for the chosen cipher; every session key packet
            // written below wraps this same key.
            int ks = Ciphers.keySize(o.symmetric);
            byte[] sessionKey = new byte[ks];
            o.random.nextBytes(sessionKey);

            // AEAD path: v6 public-key session key packets name the recipient by key version and
            // full fingerprint instead of a key id, and the data goes through Aead.Writer.
            if (o.aead != 0) {
                Aead.nonceSize(o.aead);
                for (PgpKey r : o.recipients) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    b.write(6);
                    byte[] fp = r.getFingerprint();
                    // The length octet counts the key version octet plus the fingerprint, giving
                    // 33 for a 32-byte fingerprint.
                    b.write(fp.length + 1);
                    b.write(r.version);
                    b.write(fp);
                    b.write(r.algorithm);
                    // The final true asks PkCrypto for the v6 form of the encrypted key, the same
                    // flag sessionKey passes when it reads a version 6 packet.
                    b.write(PkCrypto.encryptSessionKey(r, o.symmetric, sessionKey, o.random, true));
                    Packets.packet(layer, 1, b.toByteArray());
                }
                // A password adds a v6 password session key packet that Aead.skeskV6 builds from a
                // fresh iterated S2k and the same session key.
                if (o.password != null) {
                    byte[] p = Aead.skeskV6(o.symmetric, o.aead, S2k.iterated(o.random), o.password, sessionKey, o.random);
                    Packets.packet(layer, 3, p);
                }
                // The AEAD writer writes into a partial-length tag 18 packet; unlike the CFB path,
                // no version octet is written here.
                encPartial = Packets.partial(layer, 18);
                cfb = new Aead.Writer(encPartial, o.symmetric, o.aead, o.chunkSize, sessionKey, o.random);
                layer = cfb;
            } else {
                if (o.password != null && o.recipients.isEmpty()) {
                    // the session key is derived from the password, with no encrypted session key in the packet
                    S2k s2k = S2k.iterated(o.random);
                    // The derived key has exactly the cipher's key size and replaces the random
                    // key. The v4 packet holds only version, cipher and S2k, which sessionKey
                    // reads back as an empty encrypted part.
                    sessionKey = s2k.key(o.password, ks);
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    b.write(4);
                    b.write(o.symmetric);
                    s2k.write(b);
                    Packets.packet(layer, 3, b.toByteArray());
                } else {
                    // Version 3 packets name each recipient by an 8-byte key id written high byte
                    // first, so id 0x0102030405060708 comes out as 01 02 through 08.
                    for (PgpKey r : o.recipients) {
                        ByteArrayOutputStream b = new ByteArrayOutputStream();
                        b.write(3);
                        long id = r.getKeyId();
                        for (int i = 7; i >= 0; i--) b.write((int) (id >>> (8 * i)));
                        b.write(r.algorithm);
                        b.write(PkCrypto.encryptSessionKey(r, o.symmetric, sessionKey, o.random));
                        Packets.packet(layer, 1, b.toByteArray());
                    }
                    // With recipients and a password, the password packet wraps the random session
                    // key. The cipher octet followed by the key is CFB-encrypted under the
                    // S2k-derived key, so for a 32-byte key esk is 33 bytes.
                    if (o.password != null) {
                        S2k s2k = S2k.iterated(o.random);
                        byte[] kek = s2k.key(o.password, ks);
                        byte[] esk = new byte[1 + ks];
                        esk[0] = (byte) o.symmetric;
                        System.arraycopy(sessionKey, 0, esk, 1, ks);
                        Ciphers.cfbEncrypt(Ciphers.create(o.symmetric, kek), null, esk);
                        ByteArrayOutputStream b = new ByteArrayOutputStream();
                        b.write(4);
                        b.write(o.symmetric);
                        s2k.write(b);
                        b.write(esk);
                        Packets.packet(layer, 3, b.toByteArray());
                    }
                }
                // Tag 18 with version octet 1 is the MDC-protected packet, and tag 9 is the legacy
                // packet without it. The version octet is written before the cipher, so it stays
                // in the clear.
                encPartial = Packets.partial(layer, o.integrity ? 18 : 9);
                if (o.integrity) encPartial.write(1);
                Ciphers.BlockCipher bc = Ciphers.create(o.symmetric, sessionKey);
                // The MDC digest must see the plaintext: Ciphers.encrypting is handed the digest,
                // and MdcTee adds every byte written later before MdcTee.finish appends the MDC
                // through the cipher.
                if (o.integrity) mdc[0] = Hashes.create(2);
                OutputStream cipher = Ciphers.encrypting(encPartial, bc, !o.integrity, o.random, mdc[0]);
                cfb = o.integrity ? new MdcTee(cipher, mdc[0]) : cipher;
                layer = cfb;
            }
        }

        // Secrets are fetched once, here, before any signature or content, so close() can sign
        // with them; a Signer built with a secret is left as it is.
        for (Signer s : o.signers) if (s.secret == null && s.unlock != null) s.secret = s.unlock.unlock();

        OutputStream compPartial = null, compressor = null;
        // The compressed packet sits inside the encryption. Each compressor writes through a
        // NoClose, so closing the compressor flushes its trailer without ending compPartial, which
        // close() ends separately.
        if (o.compression != COMPRESS_NONE) {
            compPartial = Packets.partial(layer, 8);
            compPartial.write(o.compression);
            if (o.compression == COMPRESS_ZIP)
                compressor = new java.util.zip.DeflaterOutputStream(new NoClose(compPartial),
                        new java.util.zip.Deflater(java.util.zip.Deflater.DEFAULT_COMPRESSION, true), 65536);
            else if (o.compression == COMPRESS_ZLIB)
                compressor = new java.util.zip.DeflaterOutputStream(new NoClose(compPartial),
                        new java.util.zip.Deflater(), 65536);
            else if (o.compression == COMPRESS_BZIP2)
                compressor = new org.apache.commons.compress.compressors.bzip2
                        .BZip2CompressorOutputStream(new NoClose(compPartial));
            else throw new PgpException("unknown compression " + o.compression);
            layer = compressor;
        }

        // pending, digests and o.signers share indexes: entry i of each belongs to the same
        // signer, and close() relies on that.
        final List<PgpSignature> pending = new ArrayList<>();
        final List<MessageDigest> digests = new ArrayList<>();
        // One timestamp, in seconds, is shared by every signature in this message.
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < o.signers.size(); i++) {
            Signer s = o.signers.get(i);
            PgpSignature sig = s.legacy != null
                    ? PgpSignature.startLegacy(PgpSignature.BINARY, s.key, s.hashAlgo, s.legacy, now)
                    : PgpSignature.start(PgpSignature.BINARY, s.key, s.hashAlgo,
                            new ArrayList<>(), now);
            pending.add(sig);
            digests.add(sig.newDigest());
            ByteArrayOutputStream ops = new ByteArrayOutputStream();
            // A version 6 one-pass packet carries the signature's salt and the full fingerprint;
            // other versions carry the 8-byte key id. The second octet is the signature type 0,
            // the same type passed to start, so the content is hashed unchanged.
            if (sig.version == 6) {
                ops.write(new byte[] { 6, 0, (byte) s.hashAlgo, (byte) s.key.algorithm });
                byte[] salt = sig.getSalt();
                ops.write(salt.length);
                ops.write(salt);
                ops.write(s.key.getFingerprint());
            } else {
                ops.write(new byte[] { 3, 0, (byte) s.hashAlgo, (byte) s.key.algorithm });
                long id = s.key.getKeyId();
                for (int k = 7; k >= 0; k--) ops.write((int) (id >>> (8 * k)));
            }
            // the last one-pass packet is marked as not nested
            ops.write(i == o.signers.size() - 1 ? 1 : 0);
            // One-pass packets go into the compressed layer ahead of the literal packet, in signer
            // order. close() writes the signatures in the opposite order, so each one pairs with
            // its one-pass packet the way finish reads them.
            Packets.packet(layer, 4, ops.toByteArray());
        }

        // The literal packet uses partial lengths. Its header is the format octet 0x62, a
        // one-octet name length, the name and a 32-bit time, which is why literalName caps names
        // at 255 bytes.
        OutputStream lit = Packets.partial(layer, 11);
        byte[] name = literalName(o.fileName);
        lit.write(0x62);
        lit.write(name.length);
        lit.write(name);
        Packets.u32(lit, o.modificationTime);

        // Final copies for the anonymous stream below. fLayer is the innermost layer outside the
        // literal packet, where the signature packets belong.
        final OutputStream fLayer = layer;
        final OutputStream fComp = compressor;
        final OutputStream fCompPartial = compPartial;
        final OutputStream fCfb = cfb;
        final OutputStream fEnc = encPartial;
        return new OutputStream() {
            private boolean closed = false;
            public void write(int b) throws IOException { write(new byte[] { (byte) b }, 0, 1); }
            // Content is hashed raw, as type 0 signatures need, and is then passed into the
            // literal packet.
            public void write(byte[] b, int off, int len) throws IOException {
                for (MessageDigest md : digests) md.update(b, off, len);
                lit.write(b, off, len);
            }
            // Calls flush on base alone, not on the literal, compressor or cipher streams that sit
            // above it.
            public void flush() throws IOException { base.flush(); }
            // Order matters: the literal packet ends first, then the signatures are appended from
            // the last signer to the first, then the compressor and its packet end. The MDC or
            // AEAD trailer and the encrypted packet follow, and base comes last. A second close()
            // does nothing.
            public void close() throws IOException {
                if (closed) return;
                closed = true;
                lit.close();
                for (int i = pending.size() - 1; i >= 0; i--) {
                    PgpSignature sig = pending.get(i);
                    MessageDigest md = digests.get(i);
                    // hashTrailer adds the signature's own fields to the content digest, so the
                    // signature covers both the content and its own fields.
                    sig.hashTrailer(md);
                    Signer s = o.signers.get(i);
                    Packets.packet(fLayer, 2, sig.sign(s.key, s.secret, md.digest(), o.random).encode());
                }
                if (fComp != null) { fComp.close(); fCompPartial.close(); }
                if (fCfb != null) {
                    // The MDC path writes its trailer through the cipher, the AEAD writer is
                    // closed, and plain legacy CFB needs neither. Closing encPartial then ends the
                    // encrypted packet in every case.
                    if (mdc[0] != null) ((MdcTee) fCfb).finish();
                    else if (fCfb instanceof Aead.Writer) fCfb.close();
                    fEnc.close();
                }
                base.close();
            }
        };
    }

    /**
     * Encodes the name as UTF-8 to fit the one-octet length, and null gives an empty name. If byte
     * 255 is the second byte of a two-byte character starting at 254, n stops at 254 and bytes 0
     * to 253 are kept.
     */
    static byte[] literalName(String fileName) {
        byte[] name = fileName == null ? new byte[0] : fileName.getBytes(StandardCharsets.UTF_8);
        if (name.length <= 255) return name;
        // cut before a UTF-8 continuation byte so no character is split
        int n = 255;
        while (n > 0 && (name[n] & 0xc0) == 0x80) n--;
        return java.util.Arrays.copyOf(name, n);
    }

    /**
     * Feeds plaintext to the MDC digest before encrypting it. finish() must run after the last
     * content byte and before the encrypted packet is closed. close() is empty, so closing this
     * stream alone writes nothing.
     */
    private static final class MdcTee extends OutputStream {
        private final OutputStream cipher;
        private final MessageDigest sha1;
        MdcTee(OutputStream cipher, MessageDigest sha1) { this.cipher = cipher; this.sha1 = sha1; }
        public void write(int b) throws IOException { write(new byte[] { (byte) b }, 0, 1); }
        public void write(byte[] b, int off, int len) throws IOException {
            sha1.update(b, off, len);
            // The cipher stream gets its own copy of the bytes, after the digest has taken them.
            byte[] copy = java.util.Arrays.copyOfRange(b, off, off + len);
            cipher.write(copy, 0, len);
        }
        void finish() throws IOException {
            // The digest also covers the two-octet MDC header. Header and 20-byte digest then go
            // out through the cipher, forming the 22 bytes that MdcCheck holds back.
            byte[] tag = { (byte) 0xd3, 0x14 };
            sha1.update(tag);
            byte[] d = sha1.digest();
            cipher.write(tag, 0, 2);
            cipher.write(d, 0, d.length);
        }
        public void close() {}
    }

    /**
     * Forwards writes and flushes but ignores close, so an inner stream can close its wrapper
     * without ending the stream below; the owner closes the lower stream itself.
     */
    private static final class NoClose extends OutputStream {
        private final OutputStream out;
        NoClose(OutputStream out) { this.out = out; }
        public void write(int b) throws IOException { out.write(b); }
        public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }
        public void flush() throws IOException { out.flush(); }
        public void close() {}
    }

    /**
     * Filled by decrypt. The header fields, encrypted, integrityProtected and symmetric are set
     * before it returns. signatures and signerKeyIds gain entries only after data is read to its
     * end, in matching order, each entry being verified, broken or nokey.
     */
    public static final class Result {
        public String fileName = "";
        public byte[] rawFileName = new byte[0];
        public long modificationTime;
        public boolean encrypted = false;
        public boolean integrityProtected = false;
        /**
         * Stays -1 until a session key is found. For AEAD data it becomes the cipher that
         * Aead.open reports.
         */
        public int symmetric = -1;
        public final List<String> signatures = new ArrayList<>();
        public final List<Long> signerKeyIds = new ArrayList<>();
        public java.io.InputStream data;
        /**
         * The buffered plaintext below the literal packet; finish and modified drain it so that
         * checks made at the end of the stream run.
         */
        java.io.InputStream root;
    }

    /**
     * decryptionKeys returns candidate pairs for a key id, which is 0 when the packet names no
     * recipient. Element 0 is a PgpKey; element 1 is its PgpKey.Secret or a PgpException saying
     * why none is available. prepare runs once per sessionKey call, before any lookup.
     */
    public interface KeySource {
        List<Object[]> decryptionKeys(long keyId) throws IOException;

        default void prepare() throws IOException {}
    }

    /**
     * Returns the key for an issuer key id, or null, which check records as nokey.
     */
    public interface VerifySource { PgpKey verificationKey(long keyId) throws IOException; }

    /**
     * Returns once the literal header is parsed; the content is then read from Result.data, whose
     * end runs the signature checks. password may be null, and a failure while parsing protected
     * inner packets goes through modified.
     */
    public static Result decrypt(InputStream in, KeySource keys, char[] password, VerifySource verify)
            throws IOException {
        // Peeks up to 64 bytes and rewinds, so Armor can test for text without losing input.
        BufferedInputStream b = new BufferedInputStream(in, 65536);
        b.mark(64);
        byte[] head = new byte[64];
        int n = b.readNBytes(head, 0, 64);
        b.reset();
        InputStream src = b;
        if (Armor.isText(head, n)) {
            String type = Armor.peekType(b);
            if (type == null) throw new PgpException(1, UNKNOWN_FORMAT + "null");
            // Cleartext-signed text is rejected here instead of being decoded as a message.
            if (type.equals("PGP SIGNED MESSAGE"))
                throw new PgpException(1, NOT_VALID + "invalid header encountered");
            src = new ArmorReads(Armor.decode(b));
        }

        Result r = new Result();
        List<byte[]> pkesk = new ArrayList<>();
        List<byte[]> skesk = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        Packets.Packet p = first(src);
        // Session key packets (tags 1 and 3) are collected and tags 10 and 21 are skipped, until
        // the first other packet. ids keeps one display entry per session key packet for the
        // failure message.
        while (p != null && (p.tag == 1 || p.tag == 3 || p.tag == 10 || p.tag == 21)) {
            try {
                if (p.tag == 1) {
                    byte[] e = p.bytes(1 << 16);
                    pkesk.add(e);
                    String id = keyIdHex(recipientKeyId(e));
                    // keyIdHex turns an anonymous recipient's id into 0, shown as wildcard.
                    ids.add(id.equals("0") ? "wildcard" : id);
                } else if (p.tag == 3) {
                    skesk.add(p.bytes(1 << 16));
                    ids.add("Password encrypted");
                } else p.skip();
                p = Packets.read(src);
            } catch (EOFException | Armor.InvalidArmor e) {
                throw new PgpException(1, NOT_VALID + endText(e), e);
            }
        }
        if (p == null) throw new PgpException("no encrypted data after the session key packets");
        // Any packet other than tags 9, 18 or 20 means the message is not encrypted, so it is
        // parsed directly and any session key packets read before it are ignored.
        if (p.tag != 9 && p.tag != 18 && p.tag != 20) {
            return innerFrom(p, src, r, verify);
        }
        r.encrypted = true;

        // In FIPS mode, legacy and LibrePGP AEAD packets are refused. A password with password
        // packets is refused unless keys and key packets exist too, and in that case the password
        // is dropped so that only keys can decrypt.
        if (PgpFips.on()) {
            if (p.tag == 9) Fips.refuse("pgp.legacy_packet", "a message without the integrity packet");
            if (p.tag == 20) Fips.refuse("pgp.aead", "a LibrePGP AEAD (OCB or EAX) message");
            if (password != null && !skesk.isEmpty()) {
                if (keys == null || pkesk.isEmpty())
                    Fips.refuse("pgp.passphrase_only", "a message encrypted with a passphrase");
                password = null;
            } else if (keys != null && pkesk.isEmpty() && !skesk.isEmpty())
                Fips.refuse("pgp.passphrase_only", "a message encrypted with a passphrase");
            else if (password != null && keys == null && skesk.isEmpty())
                Fips.refuse("pgp.passphrase_only", "decrypting with a passphrase");
        }
        // Legacy data with no session key packet can only be opened with a password, and reason 4
        // tells the caller one is needed.
        if (p.tag == 9 && pkesk.isEmpty() && skesk.isEmpty() && password == null)
            throw new PgpException(4,
                    "this message is encrypted with a password (legacy data without a session key packet)");

        InputStream body = new BufferedInputStream(p.body, 8192), plain;
        int v;
        try {
            // Tags 18 and 20 begin with a version octet; legacy data has none, so v is 0 for it.
            v = p.tag == 9 ? 0 : Packets.need(body);
        } catch (EOFException | Armor.InvalidArmor e) {
            throw new PgpException(1, NOT_VALID + endText(e), e);
        }
        // sk[0] is the cipher octet followed by the key. A second element is present only when the
        // key came from a password, and cfbData uses it to report a failed check as a wrong
        // password.
        byte[][] sk = sessionKey(pkesk, skesk, ids, keys, password, true);
        r.symmetric = sk[0][0] & 0xff;
        byte[] key = java.util.Arrays.copyOfRange(sk[0], 1, sk[0].length);
        try {
            // Tag 20 and SEIPD version 2 go to Aead.open. The cipher it reports replaces the octet
            // from the session key, which is 0 for a v6 session key packet.
            if (p.tag == 20 || v == 2) {
                if (PgpFips.on()) {
                    Fips.refuse("pgp.aead", "a SEIPD version 2 (AEAD) message");
                }
                Aead.Reader a = Aead.open(p.tag, v, body, r.symmetric, key);
                r.symmetric = a.cipher;
                r.integrityProtected = true;
                plain = a;
            } else {
                if (p.tag == 18 && v != 1) throw new PgpException("SEIPD version " + v + " is not supported");
                // A zero cipher octet means the session key packet left the cipher to the AEAD
                // packet, so CFB data cannot be decrypted with it.
                if (r.symmetric == 0) {
                    throw new PgpException("a v6 session key packet comes with "
                            + (p.tag == 9 ? "legacy encrypted data" : "SEIPD v1 data") + ", not SEIPD v2");
                }
                plain = cfbData(p.tag, body, key, r.symmetric, sk.length > 1);
                if (p.tag == 9) {
                    // read one block ahead so a bad key shows up before the caller starts reading
                    BufferedInputStream ahead = new BufferedInputStream(plain, 8192);
                    ahead.mark(Ciphers.blockSize(r.symmetric));
                    ahead.readNBytes(Ciphers.blockSize(r.symmetric));
                    ahead.reset();
                    plain = ahead;
                }
                r.integrityProtected = p.tag == 18;
            }
        } catch (EOFException | Armor.InvalidArmor e) {
            String t = endText(e);
            throw new PgpException("Exception starting decryption : " + t + " : " + t, e);
        }

        try {
            // Errors while parsing the first inner packets also go through modified, which may
            // replace them with an integrity failure.
            return inner(plain, r, verify);
        } catch (IOException e) {
            throw modified(r, e);
        }
    }

    /**
     * Turns end-of-input failures into message text. Armor errors keep their own message, the
     * armored end-of-file message is kept as it is, and any other EOF becomes PREMATURE_END.
     */
    public static String endText(IOException e) {
        if (e instanceof Armor.InvalidArmor) return e.getMessage();
        if (e instanceof EOFException && "unexpected end of file in armored stream.".equals(e.getMessage()))
            return "unexpected end of file in armored stream.";
        return PREMATURE_END;
    }

    /**
     * Keeps the low 8 hex digits, in upper case and without zero padding. For example,
     * 0x1234567890ABCDEF gives 90ABCDEF, 0xABC gives ABC and 0 gives 0.
     */
    public static String keyIdHex(long id) {
        String h = Long.toHexString(id).toUpperCase();
        return h.length() >= 8 ? h.substring(h.length() - 8) : h;
    }

    /**
     * Reads the first packet and accepts only tags that may begin a message. A read failure, an
     * empty stream or a key packet (tag 5 or 6) is reported with reason 1, and a PgpException from
     * the reader becomes invalid header encountered.
     */
    private static Packets.Packet first(InputStream src) throws IOException {
        Packets.Packet p;
        try {
            p = Packets.read(src);
        } catch (EOFException | Armor.InvalidArmor e) {
            throw new PgpException(1, NOT_VALID + endText(e), e);
        } catch (PgpException e) {
            throw new PgpException(1,
                    NOT_VALID + "invalid header encountered", e);
        }
        if (p == null) throw new PgpException(1, UNKNOWN_FORMAT + "null");
        switch (p.tag) {
            case 1: case 2: case 3: case 4: case 8: case 9: case 10: case 11:
            case 18: case 20: case 21:
                return p;
            case 5:
                throw new PgpException(1, UNKNOWN_FORMAT
                        + "lw.bouncycastle.openpgp.PGPSecretKeyRing@"
                        + Integer.toHexString(System.identityHashCode(p)));
            case 6:
                throw new PgpException(1, UNKNOWN_FORMAT
                        + "lw.bouncycastle.openpgp.PGPPublicKeyRing@"
                        + Integer.toHexString(System.identityHashCode(p)));
            default:
                throw new PgpException(1,
                        NOT_VALID + "unknown object in stream: " + p.tag);
        }
    }

    /**
     * Tag 18 data is checked through MdcCheck and other data through Ciphers.decrypting. A failed
     * session key check, reason 8, becomes reason 2 when the key came from a password; otherwise
     * it is rethrown unchanged.
     */
    private static InputStream cfbData(int tag, InputStream body, byte[] key, int symmetric, boolean fromPassword)
            throws IOException {
        Ciphers.BlockCipher bc = Ciphers.create(symmetric, key);
        try {
            return tag == 18 ? new MdcCheck(body, bc) : Ciphers.decrypting(body, bc, true);
        } catch (PgpException x) {
            if (fromPassword && x.reason == 8) {
                throw new PgpException(2,
                        "wrong password (the session key check failed)", x);
            }
            throw x;
        }
    }

    /**
     * Parsed public-key session key packet: version, recipient key id, fingerprint (v6 only, null
     * when anonymous), algorithm, and the remaining fields that PkCrypto decrypts.
     */
    private static final class Pkesk {
        final int version;
        final long keyId;
        final byte[] fingerprint;
        final int algo;
        final byte[] fields;
        private Pkesk(int version, long keyId, byte[] fingerprint, int algo, byte[] fields) {
            this.version = version; this.keyId = keyId; this.fingerprint = fingerprint;
            this.algo = algo; this.fields = fields;
        }
        static Pkesk parse(byte[] e) throws IOException {
            ByteArrayInputStream in = new ByteArrayInputStream(e);
            int v = Packets.need(in);
            long id = 0;
            byte[] fp = null;
            // Java evaluates the left operand first, so the first 32 bits read become the high
            // half of the key id.
            if (v == 3) id = (Packets.u32(in) << 32) | Packets.u32(in);
            else if (v == 6) {
                // A length of 0 marks an anonymous v6 recipient; id stays 0 and fp stays null, so
                // sessionKey applies no fingerprint test.
                int len = Packets.need(in);
                if (len > 0) {
                    int keyVersion = Packets.need(in);
                    fp = Packets.read(in, len - 1);
                    // a v4 key id is the low 8 bytes of the fingerprint, otherwise the high 8
                    int off = keyVersion == 4 ? fp.length - 8 : 0;
                    // A v4 key's 20-byte fingerprint gives off 12 and uses bytes 12 to 19, while a
                    // 32-byte v6 fingerprint uses bytes 0 to 7. The bounds stop the loop early on
                    // a short fingerprint.
                    for (int i = 0; i < 8 && off + i < fp.length && off >= 0; i++)
                        id = (id << 8) | (fp[off + i] & 0xffL);
                }
            } else return null;
            // Versions other than 3 and 6 return null, and callers skip them.
            return new Pkesk(v, id, fp, Packets.need(in), in.readAllBytes());
        }
    }

    /**
     * Returns 0 for a packet that cannot be parsed or has an unsupported version, the same value
     * an anonymous recipient gives.
     */
    public static long recipientKeyId(byte[] pkeskBody) {
        try {
            Pkesk p = Pkesk.parse(pkeskBody);
            return p == null ? 0 : p.keyId;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * First tries every key packet with every candidate key and returns the first success, then
     * tries each password packet. Failures are remembered, and an error is chosen only when
     * nothing works. bcFailures decides whether an unknown inner cipher octet is reported as
     * CANNOT_RECOGNISE.
     */
    private static byte[][] sessionKey(List<byte[]> pkesk, List<byte[]> skesk, List<String> ids, KeySource keys,
            char[] password, boolean bcFailures) throws IOException {
        if (keys != null) keys.prepare();
        PgpException last = null;
        FipsException fipsRefused = null;
        for (byte[] e : pkesk) {
            if (keys == null) break;
            Pkesk p = Pkesk.parse(e);
            if (p == null) continue;
            for (Object[] c : keys.decryptionKeys(p.keyId)) {
                PgpKey k = (PgpKey) c[0];
                // The key's algorithm must match the packet's, except that a packet with algorithm
                // 1 also accepts a key with algorithm 2.
                if (k.algorithm != p.algo && !(p.algo == PgpKey.RSA && k.algorithm == PgpKey.RSA_E)) continue;
                // Version 6 packets also require the exact fingerprint; anonymous and v3 packets
                // match on key id alone.
                if (p.fingerprint != null && !java.util.Arrays.equals(p.fingerprint, k.getFingerprint())) continue;
                try {
                    PgpKey.Secret s = c[1] instanceof PgpKey.Secret ? (PgpKey.Secret) c[1] : null;
                    // A PgpException in element 1 is recorded like a failed decryption, so a later
                    // candidate can still succeed.
                    if (s == null) throw c[1] instanceof PgpException
                            ? (PgpException) c[1] : new PgpException("secret key not available");
                    return new byte[][] { PkCrypto.decryptSessionKey(k, s,
                            new ByteArrayInputStream(p.fields), p.version == 6) };
                } catch (PgpException x) {
                    last = x;
                } catch (FipsException x) {
                    // Only the first FIPS refusal is kept, and at the end it outranks every other
                    // error.
                    if (fipsRefused == null) fipsRefused = x;
                }
            }
        }
        for (byte[] e : skesk) {
            if (password == null) break;
            ByteArrayInputStream in = new ByteArrayInputStream(e);
            int v = Packets.need(in);
            // Versions 5 and 6 are handled wholly by Aead.skeskSessionKey, version 4 is parsed
            // here, and other versions are passed over.
            if (v == 5 || v == 6) {
                try {
                    return new byte[][] { Aead.skeskSessionKey(e, password), FROM_PASSWORD };
                } catch (PgpException x) {
                    last = x;
                }
            } else if (v == 4) {
                int algo = Packets.need(in);
                // An unknown cipher octet is recorded as CANNOT_RECOGNISE, and the next packet is
                // tried.
                if (Ciphers.keySize(algo) <= 0) {
                    last = new PgpException(CANNOT_RECOGNISE);
                    continue;
                }
                S2k s2k = S2k.read(in);
                byte[] esk = in.readAllBytes();
                byte[] kek = s2k.key(password, Ciphers.keySize(algo));
                if (esk.length == 0) {
                    // no encrypted session key: the derived key is the session key
                    byte[] k = new byte[kek.length + 1];
                    k[0] = (byte) algo;
                    System.arraycopy(kek, 0, k, 1, kek.length);
                    return new byte[][] { k, FROM_PASSWORD };
                }
                // The decrypted block is an inner cipher octet plus the key, accepted only if its
                // length fits that cipher; for a 32-byte cipher, plain must be 33 bytes. A
                // mismatch is reason 2, or CANNOT_RECOGNISE for an unknown octet when bcFailures
                // is set.
                byte[] plain = esk.clone();
                Ciphers.cfbDecrypt(Ciphers.create(algo, kek), null, plain);
                int inner = plain[0] & 0xff;
                if (Ciphers.keySize(inner) == plain.length - 1)
                    return new byte[][] { plain, FROM_PASSWORD };
                last = bcFailures && Ciphers.keySize(inner) <= 0
                        ? new PgpException(CANNOT_RECOGNISE)
                        : new PgpException(2, "wrong password");
            }
        }
        // Precedence: a FIPS refusal first, then the last decryption error, then a message about
        // what is missing. Reason 5 means key-only data opened without keys, 4 means a password is
        // needed, and 3 means keys were given but none fit.
        if (fipsRefused != null) throw fipsRefused;
        if (last != null) throw last;
        if (keys == null && !pkesk.isEmpty() && skesk.isEmpty())
            throw new PgpException(5,
                    "this message is encrypted to a key (" + keyIds(pkesk) + "), not with a password");
        if (password == null && !skesk.isEmpty() && pkesk.isEmpty())
            throw new PgpException(4, "this message is encrypted with a password");
        if (keys != null && !pkesk.isEmpty())
            throw new PgpException(3,
                    "Decryption of data encrypted using KEY-ID(s) : " + String.join(",", ids) + " failed");
        if (password == null && !skesk.isEmpty())
            throw new PgpException(4, "this message is encrypted with a password");
        throw new PgpException("no key or password can decrypt this message");
    }
    // second element of a session key result, marking a key that came from a password
    private static final byte[] FROM_PASSWORD = new byte[0];

    /**
     * Lists recipients as 16 upper-case hex digits, or anonymous for id 0, separated by commas;
     * packets that cannot be parsed are left out.
     */
    private static String keyIds(List<byte[]> pkesk) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (byte[] e : pkesk) {
            Pkesk p = Pkesk.parse(e);
            if (p == null) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(p.keyId == 0 ? "anonymous" : String.format("%016X", p.keyId));
        }
        return sb.toString();
    }

    // decrypts SEIPD v1 data, holding back the trailing 22 bytes (the MDC packet) until the end
    private static final class MdcCheck extends InputStream {
        private final InputStream plain;
        private final MessageDigest sha1;
        /**
         * Room for a 64 KiB read plus the 22 bytes held back.
         */
        private final byte[] window = new byte[65536 + 22];
        private int wlen = 0;
        private boolean eof = false, checked = false;
        MdcCheck(InputStream body, Ciphers.BlockCipher bc) throws IOException {
            int bs = bc.blockSize();
            byte[] head = new byte[bs + 2];
            Packets.readFully(body, head);
            Ciphers.Cfb cfb = new Ciphers.Cfb(bc);
            cfb.decrypt(head, 0, head.length);
            if (head[bs - 2] != head[bs] || head[bs - 1] != head[bs + 1])
                throw new PgpException(8, "wrong key or password (the session key check failed)");
            sha1 = Hashes.create(2);
            sha1.update(head);
            plain = new InputStream() {
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    int n = read(one, 0, 1);
                    return n < 0 ? -1 : one[0] & 0xff;
                }
                public int read(byte[] b, int off, int len) throws IOException {
                    int n = body.read(b, off, len);
                    if (n > 0) cfb.decrypt(b, off, n);
                    return n;
                }
            };
            // Fills the first 22 bytes up front; a shorter body sets eof, and the MDC check then
            // fails on the first read.
            while (wlen < 22) {
                int n = plain.read(window, wlen, 22 - wlen);
                if (n < 0) { eof = true; break; }
                wlen += n;
            }
        }
        public int read() throws IOException {
            byte[] one = new byte[1];
            int n = read(one, 0, 1);
            return n < 0 ? -1 : one[0] & 0xff;
        }
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            // Refills only while at most 22 bytes are held, reading up to 8214 bytes, which is
            // 8192 beyond the 22 held back.
            while (!eof && wlen <= 22) {
                int n = plain.read(window, wlen, Math.min(window.length - wlen, 8214));
                if (n < 0) { eof = true; break; }
                wlen += n;
            }
            // Everything but the last 22 bytes may be handed out, since those may be the MDC
            // packet.
            int avail = wlen - 22;
            if (avail <= 0) {
                // At the end the window must hold exactly the 22-byte MDC packet. Its two-byte
                // header joins the hash, which must equal the remaining 20 bytes under
                // MessageDigest.isEqual. The check runs once, and later reads just return -1.
                if (!checked) {
                    checked = true;
                    if (wlen != 22 || (window[0] & 0xff) != 0xd3 || window[1] != 0x14)
                        throw new PgpException(6, "message integrity check (MDC) is missing");
                    sha1.update(window, 0, 2);
                    if (!MessageDigest.isEqual(sha1.digest(),
                            java.util.Arrays.copyOfRange(window, 2, 22)))
                        throw new PgpException(6, "message integrity check (MDC) failed: the data was modified");
                }
                return -1;
            }
            int give = Math.min(len, avail);
            System.arraycopy(window, 0, b, off, give);
            // Bytes are hashed as they leave the window, so at the end the hash covers the prefix
            // and all the content.
            sha1.update(window, 0, give);
            System.arraycopy(window, give, window, 0, wlen - give);
            wlen -= give;
            return give;
        }
    }

    // on a read error in protected data, drains the rest so an integrity failure is reported instead
    private static IOException modified(Result r, IOException e) {
        if (e instanceof Armor.InvalidArmor) return e;
        if (!r.integrityProtected || r.root == null || e instanceof com.branevik.utils.openpgp.Aead.BadTag ||
                (e instanceof PgpException && ((PgpException) e).reason == 6)) return e;
        try {
            byte[] buf = new byte[8192];
            while (r.root.read(buf) >= 0) {}
        } catch (IOException x) {
            if (x instanceof com.branevik.utils.openpgp.Aead.BadTag
                    || (x instanceof PgpException && ((PgpException) x).reason == 6)) {
                x.addSuppressed(e);
                return x;
            }
        }
        return e;
    }

    /**
     * Buffers the decrypted stream and records it as r.root before reading, so modified and finish
     * can drain it; a stream with no packet is reported as empty encrypted data.
     */
    private static Result inner(InputStream plain, Result r, VerifySource verify) throws IOException {
        InputStream in = new BufferedInputStream(plain, 8192);
        r.root = in;
        Packets.Packet p;
        try {
            p = Packets.read(in);
        } catch (EOFException | Armor.InvalidArmor e) {
            throw new PgpException(1, NOT_VALID + endText(e), e);
        }
        if (p == null) throw new PgpException("empty encrypted data");
        return innerFrom(p, in, r, verify);
    }

    // reads from the armor decoder until the requested length or the end is reached
    private static final class ArmorReads extends InputStream {
        private final InputStream in;
        ArmorReads(InputStream in) { this.in = in; }
        public int read() throws IOException { return in.read(); }
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            int n = 0;
            while (n < len) {
                int r = in.read(b, off + n, len - n);
                if (r < 0) break;
                n += r;
            }
            return n == 0 ? -1 : n;
        }
    }

    /**
     * Walks up to 1000 packets until a literal packet, collecting one-pass packets and signatures
     * that come before the data. A compressed packet replaces in with its decompressed body, so
     * the next packets are read from inside it. The literal packet returns at once with a data
     * stream; any other tag, running out or hitting the limit is an error.
     */
    private static Result innerFrom(Packets.Packet p, InputStream in, Result r, VerifySource verify) throws IOException {
        final List<Object[]> onePass = new ArrayList<>();
        final List<PgpSignature> prefixed = new ArrayList<>();
        for (int guard = 0; p != null && guard < 1000; guard++) {
            switch (p.tag) {
                case 2:
                    // A signature that comes before the data without a one-pass packet is later
                    // verified against its own digest in pre.
                    prefixed.add(PgpSignature.parse(p.bytes(1 << 20)));
                    p = Packets.read(in);
                    break;
                case 4: {
                    byte[] b = p.bytes(1024);
                    long id = 0;
                    byte[] salt = null;
                    // Version 6 layout is version, type, hash, key algorithm, salt length, salt,
                    // 32-byte fingerprint and nested flag, and the key id is the first 8
                    // fingerprint bytes. Version 3 layout is version, type, hash, key algorithm,
                    // 8-byte key id and flag, 13 bytes in all.
                    if (b.length > 5 && b[0] == 6) {
                        int sl = b[4] & 0xff;
                        if (b.length < 5 + sl + 32 + 1) throw new PgpException("bad one-pass signature");
                        salt = java.util.Arrays.copyOfRange(b, 5, 5 + sl);
                        for (int i = 5 + sl; i < 5 + sl + 8; i++) id = (id << 8) | (b[i] & 0xffL);
                    } else {
                        if (b.length < 13) throw new PgpException("bad one-pass signature");
                        for (int i = 4; i < 12; i++) id = (id << 8) | (b[i] & 0xffL);
                    }
                    // A hash that PgpFips does not allow gets no digest, and check then records
                    // that signature as nokey. A v6 digest starts with the salt.
                    MessageDigest md = PgpFips.hashUsable(b[2] & 0xff) ? Hashes.create(b[2] & 0xff) : null;
                    if (md != null && salt != null) md.update(salt);
                    // Entry layout: hash algorithm, issuer key id, digest or null, signature type,
                    // and salt or null. The literal branch reads indexes 2 and 3, and finish reads
                    // index 4.
                    onePass.add(new Object[] { b[2] & 0xff, id, md, b[1] & 0xff, salt });
                    p = Packets.read(in);
                    break;
                }
                case 8: {
                    int algo = Packets.need(p.body);
                    InputStream d;
                    // These are the same compression octets encrypt writes: 0 stored, 1 raw
                    // deflate, 2 zlib and 3 BZip2.
                    if (algo == COMPRESS_NONE) d = p.body;
                    else if (algo == COMPRESS_ZIP) d = new java.util.zip.InflaterInputStream(p.body,
                            new java.util.zip.Inflater(true), 65536);
                    else if (algo == COMPRESS_ZLIB) d = new java.util.zip.InflaterInputStream(p.body,
                            new java.util.zip.Inflater(), 65536);
                    else if (algo == COMPRESS_BZIP2) d = new org.apache.commons.compress.compressors.bzip2
                            .BZip2CompressorInputStream(p.body, false);
                    else throw new PgpException("unknown compression algorithm " + algo);
                    in = d;
                    p = Packets.read(in);
                    break;
                }
                case 10: case 21:
                    p.skip();
                    p = Packets.read(in);
                    break;
                case 11: {
                    // The literal header is read now; the content stays in body and is read only
                    // through r.data.
                    InputStream body = p.body;
                    int format = Packets.need(body);
                    int nl = Packets.need(body);
                    r.rawFileName = Packets.read(body, nl);
                    r.fileName = new String(r.rawFileName, StandardCharsets.UTF_8);
                    r.modificationTime = Packets.u32(body);
                    // Only the listed format octets are accepted, and the format does not change
                    // how the content is returned.
                    if (format != 0x62 && format != 0x74 && format != 0x75
                            && format != 0x6d && format != 0x6c && format != 0x31)
                        throw new PgpException("unknown literal data format");

                    // mds keeps one slot per one-pass packet, nulls included, so finish can index
                    // it by position. feeds holds only live digests, one-pass and prefixed alike,
                    // each marked as text when the signature type is 1.
                    final List<MessageDigest> mds = new ArrayList<>();
                    final List<SigHash> feeds = new ArrayList<>();
                    for (Object[] op : onePass) { mds.add((MessageDigest) op[2]);
                        if (op[2] != null) feeds.add(new SigHash((MessageDigest) op[2], (int) op[3] == PgpSignature.TEXT)); }
                    List<MessageDigest> pre = new ArrayList<>();
                    for (PgpSignature s : prefixed) {
                        MessageDigest md = PgpFips.hashUsable(s.hashAlgo) ? s.newDigest() : null;
                        pre.add(md);
                        if (md != null) feeds.add(new SigHash(md, s.type == PgpSignature.TEXT));
                    }
                    final InputStream fsrc = in;
                    r.data = new InputStream() {
                        private boolean finished = false;
                        public int read() throws IOException {
                            byte[] one = new byte[1];
                            int n = read(one, 0, 1);
                            return n < 0 ? -1 : one[0] & 0xff;
                        }
                        // Each chunk read is fed to every signature digest. The first end of
                        // content runs finish once, which reads the trailing signatures and drains
                        // the stream. Any error passes through modified and ends the stream.
                        public int read(byte[] b, int off, int len) throws IOException {
                            if (len == 0) return 0;
                            if (finished) return -1;
                            try {
                                int n = body.read(b, off, len);
                                if (n > 0) {
                                    for (SigHash f : feeds) f.update(b, off, n);
                                    return n;
                                }
                                finished = true;
                                finish(fsrc, onePass, mds, prefixed, pre, r, verify);
                                return -1;
                            } catch (IOException e) {
                                finished = true;
                                throw modified(r, e);
                            }
                        }
                    };
                    return r;
                }
                default:
                    throw new PgpException("unexpected OpenPGP packet " + p.tag + " in the message");
            }
        }
        // Signatures with no one-pass packets and no literal data form a detached signature,
        // reported as reason 7.
        if (p == null && onePass.isEmpty() && !prefixed.isEmpty()) throw new PgpException(7,
                "this is a detached signature (no signed data in it)");
        throw new PgpException("no literal data in the message");
    }

    // feeds signed data to a digest, turning line ends into CRLF for text signatures
    private static final class SigHash {
        private final MessageDigest md;
        private final boolean text;
        private boolean lastCr = false;
        private static final byte[] CRLF = { 13, 10 };
        SigHash(MessageDigest md, boolean text) { this.md = md; this.text = text; }
        void update(byte[] b, int off, int len) {
            if (!text) {
                md.update(b, off, len);
                return;
            }
            int start = off;
            for (int i = off; i < off + len; i++) {
                if (b[i] == 13) {
                    md.update(b, start, i - start);
                    md.update(CRLF);
                    start = i + 1;
                    lastCr = true;
                } else if (b[i] == 10) {
                    md.update(b, start, i - start);
                    if (!lastCr) md.update(CRLF);
                    start = i + 1;
                    lastCr = false;
                } else lastCr = false;
            }
            md.update(b, start, off + len - start);
        }
    }

    /**
     * Reads a sequence of literal packets, optionally behind a password. Password packets are kept
     * until the encrypted packet, whose decrypted body becomes the source for the following
     * packets, as a compressed body does. Each literal yields its name, content bytes and time as
     * a Long. Key-encrypted input is rejected.
     */
    public static List<Object[]> readLiterals(InputStream in, char[] password) throws IOException {
        BufferedInputStream b = new BufferedInputStream(in, 65536);
        List<Object[]> out = new ArrayList<>();
        List<byte[]> skesk = new ArrayList<>();
        InputStream src = b, root = null;
        Packets.Packet p;
        while ((p = Packets.read(src)) != null) {
            if (p.tag == 3) skesk.add(p.bytes(1 << 16));
            else if (p.tag == 1) throw new PgpException("the keystore is encrypted to a key, not a password");
            else if (p.tag == 9 || p.tag == 18 || p.tag == 20) {
                // Only the password is tried. With bcFailures false, a password packet whose
                // decrypted key fails the length check is always reported as wrong password.
                byte[][] sk = sessionKey(new ArrayList<byte[]>(), skesk, new ArrayList<String>(), null, password, false);
                byte[] key = java.util.Arrays.copyOfRange(sk[0], 1, sk[0].length);
                int v = p.tag == 9 ? 0 : Packets.need(p.body);
                if (p.tag == 20 || v == 2) src = Aead.open(p.tag, v, p.body, sk[0][0] & 0xff, key);
                else {
                    if (p.tag == 18 && v != 1) throw new PgpException("unsupported SEIPD version");
                    if ((sk[0][0] & 0xff) == 0) throw new PgpException(
                            "a v6 session key packet comes without SEIPD v2 data");
                    src = cfbData(p.tag, p.body, key, sk[0][0] & 0xff, sk.length > 1);
                }
                root = src;
            } else if (p.tag == 8) {
                int algo = Packets.need(p.body);
                if (algo == COMPRESS_ZIP) src = new java.util.zip.InflaterInputStream(p.body,
                        new java.util.zip.Inflater(true), 65536);
                else if (algo == COMPRESS_ZLIB) src = new java.util.zip.InflaterInputStream(p.body,
                        new java.util.zip.Inflater(), 65536);
                else if (algo == COMPRESS_BZIP2) src = new org.apache.commons.compress.compressors.bzip2
                        .BZip2CompressorInputStream(p.body, false);
                else src = p.body;
            } else if (p.tag == 11) {
                Packets.need(p.body);
                String name = new String(Packets.read(p.body, Packets.need(p.body)),
                        java.nio.charset.StandardCharsets.UTF_8);
                Long date = Packets.u32(p.body);
                out.add(new Object[] { name, p.bytes(1 << 28), date });
            } else p.skip();
        }
        // Reads the last source, then the decrypted one below any compressed packet, to its end so
        // that checks made at the end of the stream, such as MdcCheck's, run before the list is
        // returned.
        byte[] buf = new byte[4096];
        while (src.read(buf) >= 0) {}
        if (root != null) while (root.read(buf) >= 0) {}
        return out;
    }

    /**
     * Writes each literal as one whole packet. With a password, the 32-byte key for cipher 9 comes
     * straight from an iterated S2k, and the v4 packet carries no encrypted session key, which
     * sessionKey reads back by deriving the same key. Each entry is a name, cut by literalName
     * to fit its one-octet length, the bytes and an optional Long time, with the current time
     * used when it is absent.
     */
    public static void writeLiterals(OutputStream out, List<Object[]> literals, char[] password,
            java.security.SecureRandom rnd) throws IOException {
        OutputStream layer = new NoClose(out);
        OutputStream enc = null, cfb = null;
        MessageDigest mdc = null;
        if (password != null) {
            S2k s2k = S2k.iterated(rnd);
            byte[] key = s2k.key(password, 32);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(4);
            b.write(9);
            s2k.write(b);
            Packets.packet(layer, 3, b.toByteArray());
            enc = Packets.partial(layer, 18);
            enc.write(1);
            mdc = Hashes.create(2);
            cfb = new MdcTee(Ciphers.encrypting(enc, Ciphers.create(9, key), false, rnd, mdc), mdc);
            layer = cfb;
        }
        long now = System.currentTimeMillis() / 1000;
        for (Object[] l : literals) {
            byte[] name = literalName((String) l[0]);
            byte[] data = (byte[]) l[1];
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(0x62);
            b.write(name.length);
            b.write(name);
            Packets.u32(b, l.length > 2 && l[2] != null ? ((Long) l[2]).longValue() : now);
            b.write(data);
            Packets.packet(layer, 11, b.toByteArray());
        }
        // The MDC trailer must go out through the cipher before the encrypted packet is closed.
        if (cfb != null) {
            ((MdcTee) cfb).finish();
            enc.close();
        }
        // Only flushes; out is left open for the caller.
        out.flush();
    }

    /**
     * Collects the signature packets after the literal data, skipping other packets. Trailing
     * signatures are checked against one-pass digests and prefixed ones against their own digests.
     * It ends by draining src and root so end-of-stream integrity checks run, and their errors
     * reach the caller through r.data.
     */
    private static void finish(InputStream src, List<Object[]> onePass, List<MessageDigest> mds,
            List<PgpSignature> prefixed, List<MessageDigest> pre, Result r, VerifySource verify)
            throws IOException {
        List<PgpSignature> trailing = new ArrayList<>();
        Packets.Packet p;
        while ((p = Packets.read(src)) != null) {
            if (p.tag == 2) trailing.add(PgpSignature.parse(p.bytes(1 << 20)));
            else p.skip();
        }

        // trailing signatures pair with the one-pass packets in reverse order
        for (int i = 0; i < trailing.size(); i++) {
            PgpSignature s = trailing.get(i);
            // With two one-pass packets, trailing signature 0 uses one-pass entry 1 and signature
            // 1 uses entry 0. A signature with no matching entry gets a null digest and so becomes
            // nokey.
            int op = onePass.size() - 1 - i;
            MessageDigest md = op >= 0 && op < mds.size() ? mds.get(op) : null;
            byte[] opSalt = op >= 0 && op < onePass.size() ? (byte[]) onePass.get(op)[4] : null;
            // If either side is salted, meaning a v6 signature or a salted one-pass packet, the
            // salts must be equal; otherwise the signature counts as broken without being checked.
            if ((s.version == 6 || opSalt != null) && !java.util.Arrays.equals(opSalt, s.getSalt())) {
                r.signerKeyIds.add(s.getIssuerKeyId());
                r.signatures.add("broken");
                continue;
            }
            check(s, md, r, verify);
        }

        for (int i = 0; i < prefixed.size(); i++)
            check(prefixed.get(i), pre.get(i), r, verify);

        byte[] buf = new byte[8192];
        while (src.read(buf) >= 0) {}
        if (r.root != null) while (r.root.read(buf) >= 0) {}
    }

    /**
     * Records the issuer id and then one verdict. It is nokey with no verification key or no
     * digest, broken for a type other than 0 or 1, and otherwise verified or broken by checking
     * the digest after the trailer is hashed.
     */
    private static void check(PgpSignature s, MessageDigest md, Result r, VerifySource verify) throws IOException {
        long id = s.getIssuerKeyId();
        r.signerKeyIds.add(id);
        PgpKey k = verify == null ? null : verify.verificationKey(id);
        // When a key exists but its hash was not allowed, PgpFips.verifyWith is handed the key and
        // hash before the signature is recorded as nokey.
        if (k != null && md == null && !PgpFips.hashUsable(s.hashAlgo))
            PgpFips.verifyWith(k, s.hashAlgo);
        if (k == null || md == null || md.getAlgorithm() == null) {
            r.signatures.add("nokey");
            return;
        }
        if (s.type != PgpSignature.BINARY && s.type != PgpSignature.TEXT) {
            r.signatures.add("broken");
            return;
        }
        s.hashTrailer(md);
        r.signatures.add(s.verify(k, md.digest()) ? "verified" : "broken");
    }
}
