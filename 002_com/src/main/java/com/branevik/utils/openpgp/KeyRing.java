/*
 * Reads OpenPGP key blocks, armored or binary, into rings made of a primary key with its own
 * signatures, user IDs and subkeys. Packets that will not parse are kept as raw bytes, so writing
 * the ring back loses nothing. The public read methods differ only in how they treat packets
 * outside a key and whether a failure throws or ends the read with what was found. All of them run
 * one packet loop that attaches each signature to the last key, user ID or subkey seen. Queries
 * such as expiry, revocation and key choice verify self-signatures against the primary key before
 * using them, while the editing, generation and merge methods add freshly signed signatures or
 * combine copies of the same key.
 */
package com.branevik.utils.openpgp;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/** A parsed OpenPGP key block: a primary key, its user IDs and attributes
 *  (and their certifications), its subkeys (and their binding signatures),
 *  and any direct-key signatures. A key or subkey packet that cannot be
 *  parsed is kept, with the packets that follow it, in its original form so
 *  the key can be written back; a damaged subkey takes its binding signature
 *  with it. */
public final class KeyRing {

    /**
     * Fixed at construction; every self-signature is verified with this key, and key IDs are
     * compared against it in merge, withPublicOf and setExpiration.
     */
    public final PgpKey primary;
    /**
     * True when the ring came from a secret key packet or was generated; write emits secret
     * packets only when this and the caller's flag are both set.
     */
    public final boolean secret;
    /** Signatures that stand over the primary key itself — revocations and
     *  direct-key self-signatures. */
    final List<PgpSignature> direct = new ArrayList<PgpSignature>();
    /**
     * Kept in packet order, which write reproduces; primaryUserId falls back to the first entry,
     * and changePrimaryUserId inserts at index 0.
     */
    final List<UserId> userIds = new ArrayList<UserId>();
    /**
     * In packet order; each carries the binding and revocation signatures that followed its
     * packet.
     */
    final List<Subkey> subkeys = new ArrayList<Subkey>();
    /** Parts that could not be parsed, in their original form. Written back
     *  after the rest of the ring. */
    final List<byte[]> unreadable = new ArrayList<byte[]>();

    /**
     * A user ID packet, or an attribute packet when the flag is set, with the certifications and
     * revocations that followed it; none of them is checked when read.
     */
    public static final class UserId {
        public final byte[] data;
        public final boolean attribute;
        /**
         * Mixed in read order: self-certifications, revocations and third-party signatures alike,
         * sorted out only when a query verifies them.
         */
        final List<PgpSignature> sigs = new ArrayList<PgpSignature>();
        UserId(byte[] data, boolean attribute) {
            this.data = data;
            this.attribute = attribute;
        }
        /**
         * Decodes any data, attribute bytes included, so callers such as userIdTexts and
         * removeUserId filter out attributes first.
         */
        public String text() {
            return new String(data, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /**
     * A subkey together with the binding and revocation signatures that followed it; they are
     * verified only by binding and subkeyRevoked.
     */
    public static final class Subkey {
        public final PgpKey key;
        final List<PgpSignature> sigs = new ArrayList<PgpSignature>();
        Subkey(PgpKey key) {
            this.key = key;
        }
    }

    /**
     * Package-private; rings are made only by the packet loop, the generators and primaryOnly.
     */
    KeyRing(PgpKey primary, boolean secret) {
        this.primary = primary;
        this.secret = secret;
    }

    /**
     * Drops any leading unreadable parts; as with the two-argument form, any parse failure
     * propagates.
     */
    public static List<KeyRing> read(InputStream in) throws IOException {
        return read(in, null);
    }

    /** Reads every ring in a file, armored or binary. Parts that cannot be
     *  parsed before any ring are added to {@code unreadable} when it is set. */
    public static List<KeyRing> read(InputStream in, List<byte[]> unreadable) throws IOException {
        // The buffer is what lets isText mark and reset, so the peeked bytes are read again by the
        // parser.
        BufferedInputStream b = new BufferedInputStream(in);
        // Parses with the ENGINE rules and no stop flag: packets that belong to no ring are
        // ignored, but any failure throws and the rings read so far are lost.
        return parse(isText(b) ? Armor.decodeAll(b) : b, unreadable, ENGINE, null);
    }

    /** Thrown when a key file holds an object that does not belong among the
     *  keys. */
    public static final class UnexpectedObject extends PgpException {
        private static final long serialVersionUID = 1L;
        /** The offending object's packet tag. */
        public final int tag;
        /** Rings read before the offending object. */
        public final transient List<KeyRing> read = new ArrayList<KeyRing>();
        /**
         * The list starts empty; the private parse fills it with the rings read before the object,
         * and readKeyFile puts earlier blocks' rings in front of them.
         */
        UnexpectedObject(int tag) {
            super("unexpected packet " + tag + " in a key file");
            this.tag = tag;
        }
    }

    /** Reads the rings of the wanted kind from the first part of the file
     *  that holds any, stepping over objects among the keys. An empty list when
     *  there is none. */
    public static List<KeyRing> readFirst(InputStream in, boolean secret)
            throws IOException {
        // Unlike read, any failure while reading public keys returns what was found instead of
        // throwing.
        BufferedInputStream b = new BufferedInputStream(in);
        /* When a public key is wanted, a failure ends the read with what was
         * found so far instead of throwing. */
        boolean[] stopped = secret ? null : new boolean[1];
        // Binary input is one stream read with the FIRST rules, which step over every object that
        // is not part of a ring; only rings of the wanted kind are kept.
        if (!isText(b))
            return ofKind(parse(b, null, FIRST, stopped), secret);
        // Each armored block is decoded and parsed on its own, so a block holding only the other
        // kind gives an empty list and the next block is tried.
        Armor.Blocks blocks = Armor.decodeEach(
                new BufferedInputStream(Armor.keyText(b)));
        try {
            while (blocks.nextBlock()) {
                List<KeyRing> l = ofKind(parse(blocks, null, FIRST, stopped),
                        secret);
                // Returns at the first block with rings of the wanted kind; a public read that
                // stopped on a failure also returns here, possibly empty, rather than searching
                // the blocks after the damaged one.
                if (! l.isEmpty() || (stopped != null && stopped[0]))
                    return l;
            }
        } catch (PgpException e) {
            // A secret read has no stop flag, so a parse failure reaches this catch and is
            // rethrown; a public read swallows a failure raised by the block decoder and returns
            // an empty list.
            if (secret)
                throw e;
        }
        // No block held a ring of the wanted kind.
        return new ArrayList<KeyRing>();
    }

    /** Reads a key file block by block. An object that does not belong among
     *  the keys ends the read with an {@link UnexpectedObject} carrying the
     *  rings read so far; any other failure ends it quietly with what was read.
     *  {@code keyRing} selects the more lenient {@link #PARSE} rules. */
    public static List<KeyRing> readKeyFile(InputStream in,
            List<byte[]> unreadable, boolean keyRing) throws IOException {
        BufferedInputStream b = new BufferedInputStream(in);
        // Shared across every block, so once one block's parse stops on a failure the loop reads
        // no further blocks.
        boolean[] stopped = new boolean[1];
        // PARSE also steps over standalone signatures, session key packets and encrypted data;
        // under LOAD those raise UnexpectedObject.
        int objects = keyRing ? PARSE : LOAD;
        if (!isText(b))
            return parse(b, unreadable, objects, stopped);
        List<KeyRing> out = new ArrayList<KeyRing>();
        Armor.Blocks blocks = Armor.decodeEach(
                new BufferedInputStream(Armor.keyText(b)));
        try {
            // The stop flag is tested before the next block is decoded, so nothing after a damaged
            // block is read.
            while (! stopped[0] && blocks.nextBlock())
                out.addAll(parse(blocks, unreadable, objects, stopped));
        } catch (UnexpectedObject e) {
            // The failing block's rings are already in e.read; the earlier blocks' rings go in
            // front of them to keep file order.
            e.read.addAll(0, out);
            throw e;
        } catch (PgpException e) {
            /* Whatever follows cannot be read; the rest before it stands. */
        }
        return out;
    }

    /** Reads a binary (un-armored) key file with the {@link #PARSE} rules. */
    public static List<KeyRing> readBinaryKeyFile(InputStream in,
            List<byte[]> unreadable) throws IOException {
        // No stop flag here, so any failure throws instead of returning a partial list.
        return parse(new BufferedInputStream(in), unreadable, PARSE, null);
    }

    /** Reads a file of key pairs, every armored block to the end, keeping the
     *  order. */
    public static List<KeyRing> readKeyPairFile(InputStream in) throws IOException {
        // Unlike readKeyFile, neither this branch nor the armored loop below catches anything, so
        // a failure anywhere throws.
        BufferedInputStream b = new BufferedInputStream(in);
        if (! isText(b))
            return parse(b, null, ENGINE, null);
        List<KeyRing> out = new ArrayList<KeyRing>();
        // Each armored block is decoded in turn and its rings appended, so the result keeps file
        // order.
        Armor.Blocks blocks = Armor.decodeEachToEnd(b);
        while (blocks.nextBlock())
            out.addAll(parse(blocks, null, ENGINE, null));
        return out;
    }

    /**
     * Keeps the input order; an empty input gives an empty list.
     */
    private static List<KeyRing> ofKind(List<KeyRing> rings, boolean secret) {
        List<KeyRing> l = new ArrayList<KeyRing>();
        for (KeyRing r : rings)
            if (r.secret == secret)
                l.add(r);
        return l;
    }

    /**
     * Peeks at up to 64 octets; readNBytes may return fewer on a short file, so n tells
     * Armor.isText how many are real.
     */
    private static boolean isText(BufferedInputStream b) throws IOException {
        // The mark limit equals the peek length, so reset is still valid after the full 64 octets
        // are read.
        b.mark(64);
        byte[] head = new byte[64];
        int n = b.readNBytes(head, 0, head.length);
        b.reset();
        return Armor.isText(head, n);
    }

    /**
     * Wraps the packet loop and turns its failures into the caller's choice: with a stop flag the
     * read ends quietly, without one the failure propagates.
     */
    private static List<KeyRing> parse(InputStream src, List<byte[]> unreadable,
            int objects, boolean[] stopped) throws IOException {
        List<KeyRing> out = new ArrayList<KeyRing>();
        /* Whether the packet being read when the stream failed belongs to a
         * ring. */
        boolean[] open = new boolean[1];
        /* The ring being read when the stream failed, so a ring cut short can
         * be dropped rather than kept. */
        KeyRing[] cur = new KeyRing[1];
        try {
            // A one-octet pushback lets the loop peek at each header octet and put it back for
            // Packets.read.
            parse(new PushbackInputStream(src, 1), unreadable, objects, out, open, cur);
        } catch (UnexpectedObject e) {
            /* The rings before the offending object stand. */
            e.read.addAll(out);
            throw e;
        } catch (PgpException | EOFException e) {
            // Without a stop flag the failure propagates and the rings gathered here are
            // discarded.
            if (stopped == null) throw e;
            stopped[0] = true;
            // The last ring is dropped only when the failure came inside a packet of that ring.
            // For example, a ring whose next packet is a truncated subkey is removed; if the
            // failure hits the header of a following primary key packet, ofRing gives false, open
            // is false and the finished ring is kept.
            if (open[0] && cur[0] != null && !out.isEmpty() && out.get(out.size() - 1) == cur[0])
                out.remove(out.size() - 1);
        }
        return out;
    }

    /** Returns true if the packet with this header octet is one that belongs
     *  inside a ring after its primary key. */
    private static boolean ofRing(int h) {
        // In new-format headers the 0x40 bit is set and the tag is the low six bits; old-format
        // headers keep it in bits 2 to 5. For example 0xB4 has 0x40 clear, and (0xB4 >>> 2) & 0x0F
        // is 45 & 15 = 13, a user ID.
        int tag = (h & 0x40) != 0 ? h & 0x3F : (h >>> 2) & 0x0F;
        // Primary key tags 6 and 5 are left out, so a failure at the start of the next key does
        // not count against the ring before it.
        return tag == 2 || tag == 12 || tag == 13 || tag == 17 || tag == 14 || tag == 7;
    }

    /* How packets that are not part of a ring are treated. ENGINE takes every
     * packet as part of a ring and ignores the rest. FIRST steps over anything
     * else. LOAD steps over one-pass signatures and packets of the 60 and above
     * experimental range, and refuses other known objects. PARSE also steps
     * over signatures standing alone, session key packets and encrypted data.
     * Every rule but ENGINE also refuses unknown key algorithms and checks
     * signature subpackets. */
    private static final int ENGINE = 0;
    private static final int FIRST = 1;
    private static final int LOAD = 2;
    /**
     * Only equality with these values is ever tested, so their order carries no meaning.
     */
    private static final int PARSE = 3;

    private static boolean passedOver(int objects, int tag) {
        // FIRST, one-pass signatures (tag 4) and tags of 60 and above are always stepped over.
        // Otherwise only PARSE passes tags 2, 1, 3, 18 and 20: tag 18 under PARSE gives true and
        // is skipped, while tag 8 under LOAD gives false and raises UnexpectedObject.
        if (objects != FIRST && tag != 4 && tag < 60)
            return objects == PARSE && (tag == 2 || tag == 1 || tag == 3
                    || tag == 18 || tag == 20);
        return true;
    }

    /** A packet tag that is a known object of some kind rather than part of a
     *  key. */
    private static boolean anObject(int tag) {
        // Used outside FIRST to split known objects, which raise UnexpectedObject or are stepped
        // over, from unknown tags, which raise a plain PgpException that readKeyFile absorbs
        // instead of reporting the tag.
        return tag == 1 || tag == 3 || tag == 4 || tag == 8 || tag == 9 || tag == 10
                || tag == 11 || tag == 18 || tag == 20 || tag == 21 || tag >= 60;
    }

    /**
     * Reads packets until the stream ends, filling out and recording in open and curRing enough
     * state for the caller to decide, after a failure, whether the last ring was cut short.
     */
    private static void parse(PushbackInputStream src, List<byte[]> unreadable,
            int objects, List<KeyRing> out, boolean[] open, KeyRing[] curRing)
                    throws IOException {
        // The ring receiving user IDs and subkeys; null before the first key and after a
        // stepped-over object, so a user ID or subkey then fails with a missing primary key.
        KeyRing cur = null;
        // The key, user ID or subkey that the next signature attaches to; cleared when a key
        // packet fails to parse so nothing attaches to the failed key.
        Object last = null;
        /* A part whose key packet will not parse: its packets are gathered
         * until the next key (or, for a subkey, the next subkey or user ID) and
         * kept as unreadable — in the caller's list for a primary key, in the
         * ring's own for a subkey. */
        ByteArrayOutputStream skipped = null;
        // Tells where a pending skipped part goes: true sends it to the caller's list, which may
        // be null and drop it; false sends it to cur.unreadable.
        boolean skipPrimary = false;
        for (;;) {
            // Recorded before every packet so the caller's catch knows which ring was being built
            // when the failure came.
            curRing[0] = cur;
            // True until the header is known, so a failure while reading the header octet itself
            // counts against the current ring.
            open[0] = true;
            int h = src.read();
            // A clean end of stream leaves the loop so a pending skipped part is still flushed
            // below.
            if (h < 0) break;
            // Put back so Packets.read sees the whole header.
            src.unread(h);
            open[0] = ofRing(h);
            Packets.Packet p = Packets.read(src);
            // The whole body is read here because both the key parsers and the raw re-encoding of
            // a skipped packet need it.
            byte[] body = p.bytes(16777216);
            boolean keyPacket = p.tag == 6 || p.tag == 5;
            boolean subkeyPacket = p.tag == 14 || p.tag == 7;
            // A pending part always ends at the next primary key packet. A skipped subkey also
            // ends at the next subkey, user ID or attribute, while a skipped primary absorbs those
            // too, since without a parsed key they cannot be attached to anything.
            if (skipped != null && (keyPacket || !skipPrimary && (subkeyPacket
                  || p.tag == 13 || p.tag == 17))) {
                if (skipPrimary) {
                    // A subkey part always goes to cur.unreadable; cur is set there because a
                    // subkey packet with no ring throws before any skipping starts.
                    if (unreadable != null) addUnreadable(unreadable, skipped.toByteArray());
                } else
                    addUnreadable(cur.unreadable, skipped.toByteArray());
                // Cleared before the current packet is handled, so the packet that ended the part
                // goes through the switch below normally.
                skipped = null;
            }
            if (skipped != null) {          // gathering the packets of a part that will not load
                // Trust packets are left out of the kept bytes, so a written ring never carries
                // them.
                if (p.tag != 12)   // trust packets are not kept
                    skipped.write(p.raw(body));
                continue;
            }
            // Signatures and trust packets count as ring packets so the strict rules never treat
            // them as objects here; a signature between rings is judged in its own case below.
            boolean ringPacket = keyPacket || subkeyPacket || p.tag == 13
                    || p.tag == 17 || p.tag == 2 || p.tag == 12;
            // Outside ENGINE, a packet that is not part of a ring is either refused, as unknown or
            // as an unexpected object, or stepped over; stepping over it also closes the current
            // ring.
            if (objects != ENGINE && ! ringPacket) {
                if (objects != FIRST && ! anObject(p.tag))
                    throw new PgpException("unknown object in stream " + p.tag);
                if (! passedOver(objects, p.tag))
                    throw new UnexpectedObject(p.tag);
                // Clearing the ring makes a user ID or subkey that follows the object fail instead
                // of joining the previous key.
                cur = null;
                last = null;
                continue;
            }
            switch (p.tag) {
                case 6:
                case 5:
                    try {
                        // Tag 5 is a secret key and also sets the ring's secret flag; tag 6 is
                        // public.
                        cur = new KeyRing(p.tag == 5 ? PgpKey.parseSecret(body)
                                : PgpKey.parsePublic(body), p.tag == 5);
                    } catch (IOException ex) {
                        cur = null;
                        last = null;
                        skipped = new ByteArrayOutputStream();
                        skipped.write(p.raw(body));
                        skipPrimary = true;
                        break;
                    }
                    // Only ENGINE keeps a key whose algorithm is not recognised; the other rules
                    // end the read with an exception.
                    if (objects != ENGINE && !cur.primary.isKnownAlgorithm())
                        throw new PgpException("unknown PGP public key algorithm encountered: "
                                + cur.primary.algorithm);
                    // The ring is listed before its user IDs are read, which is why the caller may
                    // have to remove it when the stream fails partway.
                    out.add(cur);
                    last = cur;
                    break;
                case 14:
                case 7:
                    if (cur == null)
                        throw new PgpException("subkey without a primary key");
                    Subkey s;
                    try {
                        s = new Subkey(p.tag == 7
                                ? PgpKey.parseSecret(body, true) : PgpKey.parsePublic(body));
                    } catch (IOException ex) {
                        // cur stays set, so the gathered subkey part lands in this ring's own
                        // unreadable list and later user IDs still attach to the ring.
                        last = null;
                        skipped = new ByteArrayOutputStream();
                        skipped.write(p.raw(body));
                        skipPrimary = false;
                        break;
                    }
                    // Same check as for the primary key, applied to each subkey under the strict
                    // rules.
                    if (objects != ENGINE && !s.key.isKnownAlgorithm())
                        throw new PgpException("unknown PGP public key algorithm encountered: "
                                + s.key.algorithm);
                    cur.subkeys.add(s);
                    last = s;
                    break;
                case 13:
                case 17:
                    if (cur == null)
                        throw new PgpException("user ID without a primary key");
                    // Tag 17 marks an attribute rather than a textual user ID.
                    UserId u = new UserId(body, p.tag == 17);
                    cur.userIds.add(u);
                    last = u;
                    break;
                case 2:
                    // A signature with no ring: FIRST and PARSE step over it, LOAD raises
                    // UnexpectedObject, and under ENGINE the check below throws.
                    if (cur == null && objects != ENGINE) {
                        /* A signature standing alone between rings. */
                        if (! passedOver(objects, p.tag))
                            throw new UnexpectedObject(p.tag);
                        break;
                    }
                    if (cur == null)
                        throw new PgpException("signature without a key");
                    PgpSignature sig;
                    try {
                        // On a parse failure last is left unchanged, so later signatures still
                        // attach to the same key, user ID or subkey.
                        sig = PgpSignature.parse(body);
                    } catch (PgpException ex) {
                        /* A signature that cannot be parsed is dropped. */
                        break;
                    }
                    // Under the strict rules a bad subpacket area throws and ends the read.
                    if (objects != ENGINE)
                            sig.checkSubpackets();
                    // Attaches by the last packet seen: after the primary key it goes to direct,
                    // after a user ID to its certifications, after a subkey to its bindings.
                    if (last instanceof KeyRing)
                            ((KeyRing) last).direct.add(sig);
                    else if (last instanceof UserId)
                            ((UserId) last).sigs.add(sig);
                    else if (last instanceof Subkey)
                            ((Subkey) last).sigs.add(sig);
                    break;
                default:
                    break;   // trust packets, and with ENGINE anything else
            }
        }
        // Flushed the same way as when a new key ends the part, so a damaged key at the very end
        // is still kept.
        if (skipped != null) {   // the part still pending when the stream runs out
            if (skipPrimary) {
                if (unreadable != null) addUnreadable(unreadable, skipped.toByteArray());
            } else
                addUnreadable(cur.unreadable, skipped.toByteArray());
        }
    }

    /* ========================================================================
     *  Saving
     * ======================================================================== */

    /** Saves the whole ring — every user ID, attribute, subkey and signature in
     *  original order. */
    public void write(OutputStream out, boolean secretPackets) throws IOException {
        // Secret packets are written only when asked for and the ring itself is secret.
        boolean sec = secretPackets && secret;
        // Written as the primary key, direct signatures, each user ID with its signatures, each
        // subkey with its signatures, then unreadable parts; input order is kept within each list
        // but not across them.
        Packets.packet(out, sec ? 5 : 6,
                sec ? primary.getSecretBody() : primary.getPublicBody());
        for (PgpSignature s : direct)
            Packets.packet(out, 2, s.encode());
        for (UserId u : userIds) {
            Packets.packet(out, u.attribute ? 17 : 13, u.data);
            for (PgpSignature s : u.sigs)
                Packets.packet(out, 2, s.encode());
        }
        for (Subkey s : subkeys) {
            // A subkey with no secret part is written as a public subkey even in a secret ring.
            boolean ss = sec && s.key.hasSecret();
            Packets.packet(out, ss ? 7 : 14,
                    ss ? s.key.getSecretBody() : s.key.getPublicBody());
            for (PgpSignature sig : s.sigs)
                Packets.packet(out, 2, sig.encode());
        }
        /* Unreadable parts follow the rest of the ring, but never a secret
         * subkey when only the public half is being saved. */
        for (byte[] raw : unreadable)
            if (sec || rawTag(raw) != 7)
                out.write(raw);
    }

    /** The tag of a packet in its original encoding. */
    private static int rawTag(byte[] raw) {
        // Decodes the first header octet the same way as ofRing; raw must hold at least one octet.
        int h = raw[0] & 0xff;
        return (h & 0x40) != 0 ? h & 0x3f : (h >>> 2) & 0x0f;
    }

    public byte[] encoded(boolean secretPackets) throws IOException {
        // Writes into memory with the same ordering and secret-packet rules as write.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        write(b, secretPackets);
        return b.toByteArray();
    }

    public String armored(boolean secretPackets, String version) throws IOException {
        // The label follows the same test as write, so asking for secret packets from a public
        // ring gives a public block.
        return Armor.armor(encoded(secretPackets),
                secretPackets && secret ? "PGP PRIVATE KEY BLOCK" : "PGP PUBLIC KEY BLOCK", version);
    }

    public KeyRing publicRing() throws IOException {
        // Re-reads the public encoding with read, so any failure throws; the encoding holds one
        // primary key, hence get(0).
        return read(new ByteArrayInputStream(encoded(false))).get(0);
    }

    /** A deep copy, made by writing the ring out and reading it back. */
    public KeyRing copy() throws IOException {
        // Every object comes from a fresh parse, and raw unreadable parts are parsed and gathered
        // again on the way back.
        return read(new ByteArrayInputStream(encoded(true))).get(0);
    }

    /** A public copy keeping the primary key, the direct key signatures and the
     *  user IDs, but nothing of the subkeys. */
    public KeyRing primaryOnly() throws IOException {
        // The lists are new but their signature objects and user ID data arrays are shared with
        // this ring; unreadable parts and subkeys are not carried.
        KeyRing r = new KeyRing(primary.publicOnly(), false);
        r.direct.addAll(direct);
        for (UserId u : userIds) {
            UserId c = new UserId(u.data, u.attribute);
            c.sigs.addAll(u.sigs);
            r.userIds.add(c);
        }
        return r;
    }

    /** A copy of this ring (usually a secret key) carrying the signatures and
     *  user IDs of {@code pub} instead. */
    public KeyRing withPublicOf(KeyRing pub) throws IOException {
        // Only key IDs are compared; secret and public copies of one key share them.
        if (pub.primary.getKeyId() != primary.getKeyId())
            throw new PgpException("not the same key");
        // Both sides are copied so the result shares no objects with either ring.
        KeyRing r = copy();
        KeyRing p = pub.copy();
        r.direct.clear();
        r.direct.addAll(p.direct);
        r.userIds.clear();
        r.userIds.addAll(p.userIds);
        // Subkeys are matched by key ID; a subkey only this ring has keeps its own signatures, and
        // one only pub has is not added.
        for (Subkey s : r.subkeys)
            for (Subkey ps : p.subkeys)
                if (ps.key.getKeyId() == s.key.getKeyId()) {
                    s.sigs.clear();
                    s.sigs.addAll(ps.sigs);
                }
        return r;
    }

    /* ========================================================================
     *  Signatures — every one is verified against the right bytes; nothing on a
     *  key is taken at face value.
     * ======================================================================== */

    /** Returns true when a signature proves itself: issued by this key (or
     *  naming no issuer), and genuinely made over the right bytes. */
    private boolean selfSigOk(PgpSignature s, byte[] digest) throws IOException {
        // An issuer key ID of zero means the signature names none; the signature must still verify
        // with the primary key over the digest the caller built.
        return (s.getIssuerKeyId() == 0 || s.getIssuerKeyId() == primary.getKeyId())
                && s.verify(primary, digest);
    }

    /** The most recent self-certification of a user ID or attribute, among those
     *  whose bytes really stand over that key and that identity. */
    PgpSignature selfCert(UserId u) throws IOException {
        // Returns null when no certification verifies.
        PgpSignature best = null;
        for (PgpSignature s : u.sigs) {
            // Only certification types 0x10 to 0x13 count, and a signature naming another issuer
            // is skipped before any digest or verification work.
            if (s.type < PgpSignature.CERT_GENERIC || s.type > PgpSignature.CERT_POSITIVE
                    || s.getIssuerKeyId() != 0 && s.getIssuerKeyId() != primary.getKeyId())
                continue;
            // Verification is attempted only for a signature newer than the current best; on equal
            // creation times the earlier one in the list stays.
            if (best == null || s.getCreationTime() > best.getCreationTime())
                try {
                    // A digest or verification failure counts as not genuine and is passed over.
                    if (selfSigOk(s, s.digestForUserId(primary, u.data, u.attribute)))
                        best = s;
                } catch (PgpException e) {}
        }
        return best;
    }

    /** True when a genuine revocation, not older than {@code cert}, revokes the
     *  identity. */
    boolean userIdRevoked(UserId u, PgpSignature cert) throws IOException {
        // A revocation (0x30) older than the certification is ignored, so a later re-certification
        // revives the identity: with the certification at 2000, a revocation at 1500 is skipped
        // while one at 2500 counts; a null cert lets any genuine revocation count.
        for (PgpSignature s : u.sigs)
            if (s.type != PgpSignature.CERT_REVOCATION || cert != null && s.getCreationTime() < cert.getCreationTime())
                continue;
            else try {
                if (selfSigOk(s, s.digestForUserId(primary, u.data, u.attribute)))
                    return true;
            } catch (PgpException e) {
            }
        return false;
    }

    /** The user ID that identifies the key: among the validly certified ones,
     *  the one most recently marked as primary, otherwise the first valid one,
     *  otherwise the first one. */
    public UserId primaryUserId() throws IOException {
        // Null only when the ring holds no textual user ID; attributes are never chosen.
        UserId first = null, firstValid = null, marked = null;
        // Starting below zero lets even a signature with creation time 0 be taken as marked.
        long markedTime = -1;
        for (UserId u : userIds) {
            if (u.attribute) continue;
            if (first == null) first = u;
            PgpSignature c = selfCert(u);
            // A user ID with no genuine certification, or one genuinely revoked since it, is never
            // chosen as valid or marked, though it can still be first.
            if (c == null || userIdRevoked(u, c)) continue;
            if (firstValid == null) firstValid = u;
            if (c.isPrimaryUserId() && c.getCreationTime() > markedTime) {
                marked = u;
                markedTime = c.getCreationTime();
            }
        }
        // Falls back in the documented order, so an unverified user ID is returned only when none
        // verifies.
        return marked != null ? marked : firstValid != null ? firstValid : first;
    }

    public List<String> userIdTexts() {
        List<String> l = new ArrayList<String>();
        // Attributes are left out; text keeps list order.
        for (UserId u : userIds)
            if (! u.attribute)
                l.add(u.text());
        return l;
    }

    /** The signature stating this key's own settings. A version 6 key carries
     *  them on the direct-key signature; otherwise the primary user ID's
     *  self-certification comes first, then a direct-key signature. */
    public PgpSignature primarySelfSig() throws IOException {
        // A version 6 key prefers its newest genuine direct-key signature and falls back to the
        // user ID route only when it has none.
        if (primary.version == 6) {
            PgpSignature d = newestDirect();
            if (d != null) return d;
        }
        UserId u = primaryUserId();
        PgpSignature c = u == null ? null : selfCert(u);
        // For other versions the direct-key signature is used only when no user ID certification
        // verifies.
        if (c != null) return c;
        return newestDirect();
    }

    /** The newest genuine direct-key self-signature. */
    private PgpSignature newestDirect() throws IOException {
        PgpSignature best = null;
        for (PgpSignature s : direct) {
            // Only direct-key self-signatures (0x1f) count; revocations (0x20) in the same list
            // are left to isRevoked.
            if (s.type != PgpSignature.DIRECT_KEY) continue;
            try {
                // As in selfCert, only a signature newer than the best is verified, and a failure
                // to verify passes over it.
                if ((best == null || s.getCreationTime() > best.getCreationTime())
                        && selfSigOk(s, s.digestForKey(primary)))
                    best = s;
            } catch (PgpException e) {
            }
        }
        return best;
    }

    /** The key's expiry, in seconds from its creation — taken from the
     *  self-signature, never from the key. Zero means it never expires. */
    public long expirationSeconds() throws IOException {
        PgpSignature s = primarySelfSig();
        // No genuine self-signature gives 0, which reads as never expiring.
        return s == null ? 0 : s.getKeyExpiration();
    }

    public boolean isExpired(long nowSeconds) throws IOException {
        long e = expirationSeconds();
        // Inclusive at the boundary: a key created at 1000 with an expiry of 500 counts as expired
        // when nowSeconds is 1500 or later.
        return e != 0 && primary.created + e <= nowSeconds;
    }

    /** True when the primary key has genuinely been revoked. A forged
     *  revocation carries no weight. */
    public boolean isRevoked() throws IOException {
        for (PgpSignature s : direct) {
            // Only key revocations (0x20) are checked; any one that verifies with the primary key
            // is enough, whatever its date.
            if (s.type != PgpSignature.KEY_REVOCATION) continue;
            try {
                if (selfSigOk(s, s.digestForKey(primary)))
                    return true;
            } catch (PgpException e) {
            }
        }
        return false;
    }

    /** The algorithms the key states a preference for in its primary
     *  self-signature. The type of the subpacket names the setting: 11
     *  symmetric cipher, 21 hash, 22 compression. */
    public int[] preferred(int subpacket) throws IOException {
        PgpSignature s = primarySelfSig();
        // Empty when no self-signature verifies.
        return s == null ? new int[0] : s.getPreferred(subpacket);
    }

    /** The preferences read the way DidiSoft reads them: from any version 4 or
     *  later signature on the primary key or its user IDs, unverified, the last
     *  one found winning. */
    public int[] preferredAsDidiSoft(int subpacket) throws IOException {
        // Empty when no signature carries the subpacket; a later signature without it leaves an
        // earlier value in place.
        int[] found = new int[0];
        List<PgpSignature> all = new ArrayList<PgpSignature>(direct);
        for (UserId u : userIds) all.addAll(u.sigs);
        // Direct signatures come first, then each user ID's signatures in order, so the last
        // qualifying signature of the last user ID wins.
        for (PgpSignature s : all) {
            if (s.version < 4) continue;
            for (byte[] sp : subpackets(s.getHashedSubpackets()))
                if ((sp[0] & 0x7f) == subpacket) {
                    found = new int[sp.length - 1];
                    for (int i = 1; i < sp.length; i++)
                        found[i - 1] = sp[i] & 0xFF;
                    break;   // the first of this type in the signature counts
                }
        }
        return found;
    }

    /** The newest genuine binding signature of a subkey, or null. */
    PgpSignature binding(Subkey sk) throws IOException {
        PgpSignature best = null;
        for (PgpSignature s : sk.sigs) {
            // Only bindings (0x18) newer than the current best are considered, so an older binding
            // is verified only while no newer one has passed.
            if (s.type != PgpSignature.SUBKEY_BINDING
                    || best != null && s.getCreationTime() <= best.getCreationTime())
                continue;
            /* A post-quantum subkey is not bound by a signature made with a
             * weak hash (MD5, SHA-1, RIPEMD-160). */
            if (PgpKey.isPostQuantum(sk.key.algorithm)
                    && (s.hashAlgo == 1 || s.hashAlgo == 2 || s.hashAlgo == 3))
                continue;
            try {
                if (selfSigOk(s, s.digestForSubkey(primary, sk.key))) {
                    /* A subkey which may sign must carry a primary key binding
                     * signature made with its own key. */
                    int flags = s.getKeyFlags();
                    // Flags of -1 mean no key flags subpacket, so no back signature is demanded;
                    // with the signing flag (2) set, the binding stands only with a valid embedded
                    // one.
                    if (flags >= 0 && (flags & PgpSignature.FLAG_SIGN) != 0) {
                        PgpSignature back = s.getEmbedded();
                        // The back signature must be of type 0x19 and verify with the subkey
                        // itself over the same primary-and-subkey digest.
                        if (back == null || back.type != PgpSignature.PRIMARY_BINDING
                                || ! back.verify(sk.key, back.digestForSubkey(primary, sk.key)))
                            continue;
                    }
                    best = s;
                }
            } catch (PgpException e) {
            }
        }
        return best;
    }

    /** True when the subkey has been genuinely revoked. */
    boolean subkeyRevoked(Subkey sk) throws IOException {
        for (PgpSignature s : sk.sigs) {
            // Any genuine subkey revocation (0x28) counts, whatever its date relative to the
            // binding.
            if (s.type != PgpSignature.SUBKEY_REVOCATION) continue;
            try {
                if (selfSigOk(s, s.digestForSubkey(primary, sk.key)))
                    return true;
            } catch (PgpException e) {
            }
        }
        return false;
    }

    /** The key to encrypt to: an encryption-capable subkey that has a genuine,
     *  live binding with the right key flags, failing which the primary key
     *  itself if it may encrypt. Null when there is none. */
    public PgpKey encryptionKey(long now, boolean allowExpired) throws IOException {
        return encryptionKey(now, allowExpired, false);
    }

    /** As above; among subkeys a post-quantum one is preferred when
     *  post-quantum support is available and taken last when it is not, the
     *  newest among equals. {@code allowRevoked} lets a revoked key be chosen. */
    public PgpKey encryptionKey(long now, boolean allowExpired, boolean allowRevoked) throws IOException {
        // Wanted flags 12 cover both encryption flags (4 and 8); a binding stating either one is
        // enough.
        return pick(now, allowExpired, allowRevoked, 12, true, null);
    }

    public PgpKey signingKey(long now, boolean allowExpired) throws IOException {
        return signingKey(now, allowExpired, false);
    }

    public PgpKey signingKey(long now, boolean allowExpired, boolean allowRevoked) throws IOException {
        return signingKey(now, allowExpired, allowRevoked, null);
    }

    /** The key to sign with, chosen only among keys that {@code only} accepts
     *  when it is set. */
    public PgpKey signingKey(long now, boolean allowExpired, boolean allowRevoked,
            Predicate<PgpKey> only) throws IOException {
        // Wanted flag 2 is the signing flag; all signing subkeys rank alike, so the newest
        // acceptable one wins.
        return pick(now, allowExpired, allowRevoked, PgpSignature.FLAG_SIGN, false, only);
    }

    private PgpKey pick(long now, boolean allowExpired, boolean allowRevoked,
            int wanted, boolean encrypt, Predicate<PgpKey> only) throws IOException {
        // The whole key's revocation or expiry rules out every subkey before any is looked at.
        if (! allowRevoked && isRevoked()) return null;
        if (! allowExpired && isExpired(now)) return null;
        PgpKey best = null;
        for (Subkey sk : subkeys) {
            // Capability by algorithm comes first; a subkey that cannot do the job is skipped
            // whatever its flags say.
            if (encrypt ? ! sk.key.canEncrypt() : ! sk.key.canSign())
                continue;
            if (only != null && ! only.test(sk.key))
                continue;
            PgpSignature b = binding(sk);
            if (b == null || ! allowRevoked && subkeyRevoked(sk))
                continue;
            int flags = b.getKeyFlags();
            // Flags of -1 mean the binding states none, which is taken as allowing the use.
            if (flags >= 0 && (flags & wanted) == 0)
                continue;
            // A subkey's expiry is counted from the subkey's own creation, using its newest
            // genuine binding.
            if (! allowExpired && b.getKeyExpiration() != 0
                    && sk.key.created + b.getKeyExpiration() <= now)
                continue;
            /* Rank first; the newer key among equals. */
            int rank = encrypt ? encryptRank(sk.key) : 0;
            int bestRank = best == null ? -1 : encrypt ? encryptRank(best) : 0;
            if (best == null || rank > bestRank
                    || rank == bestRank && sk.key.created > best.created)
                best = sk.key;
        }
        if (best != null) return best;
        // The primary key is the fallback only when no subkey qualified; its revocation and expiry
        // were already checked above, and missing self-signature flags allow it.
        if ((encrypt ? primary.canEncrypt() : primary.canSign())
                && (only == null || only.test(primary))) {
            PgpSignature s = primarySelfSig();
            int flags = s == null ? -1 : s.getKeyFlags();
            if (flags < 0 || (flags & wanted) != 0)
                return primary;
        }
        return null;
    }

    /** Ranks encrypting keys: a post-quantum one above the rest when
     *  post-quantum support is available, below them when it is not. */
    private static int encryptRank(PgpKey k) {
        // Non-post-quantum keys always rank 1.
        if (! PgpKey.isPostQuantum(k.algorithm)) return 1;
        return PqKeys.available() ? 2 : 0;
    }

    /** The key with this ID, or null. */
    public PgpKey key(long id) {
        // Searches the primary key, then subkeys in order; the first key ID match wins.
        if (primary.getKeyId() == id) return primary;
        for (Subkey s : subkeys)
            if (s.key.getKeyId() == id)
                return s.key;
        return null;
    }

    /** Every key of the ring, primary first. */
    public List<PgpKey> keys() {
        List<PgpKey> l = new ArrayList<PgpKey>();
        l.add(primary);
        for (Subkey s : subkeys)
            l.add(s.key);
        return l;
    }

    /** The primary key and every subkey with a valid binding. */
    public List<PgpKey> boundKeys() throws IOException {
        List<PgpKey> l = new ArrayList<PgpKey>();
        // The primary key is always included, even when it has no genuine self-signature.
        l.add(primary);
        for (Subkey s : subkeys)
            if (binding(s) != null)
                l.add(s.key);
        return l;
    }

    /** A key's expiry as legacy tools compute it, in seconds from the key's
     *  creation (0 if it never expires): a version 3 key's own validity days;
     *  for the primary key, the newest genuine self-signature issued by it that
     *  states an expiry, trying positive, casual, persona and generic
     *  certifications and then direct-key signatures in turn; for a subkey, from
     *  its genuine binding signatures. */
    public long legacyExpirationSeconds(PgpKey k) throws IOException {
        // A version 3 key stores its validity in days: 10 days give 864000 seconds.
        if (k.version <= 3) return k.getV3ValidDays() * 86400L;
        if (k == primary) {
            // Types are tried in this order, and the first type with a genuine expiring signature
            // decides even when another type holds a newer one.
            for (int type : new int[] { PgpSignature.CERT_POSITIVE, PgpSignature.CERT_CASUAL,
                    PgpSignature.CERT_PERSONA, PgpSignature.CERT_GENERIC, PgpSignature.DIRECT_KEY }) {
                PgpSignature best = null;
                // Index -1 stands for the direct-key list, then each user ID's certifications
                // follow.
                for (int i = -1; i < userIds.size(); i++) {
                    UserId u = i < 0 ? null : userIds.get(i);
                    for (PgpSignature s : u == null ? direct : u.sigs) {
                        // Unlike selfSigOk, a signature must name the primary key as issuer; one
                        // naming no issuer is ignored.
                        if (s.type != type || ! s.hasKeyExpiration()
                                || s.getIssuerKeyId() != primary.getKeyId())
                            continue;
                        if (best != null && s.getCreationTime() <= best.getCreationTime())
                            continue;
                        // Certification types are never looked for in the direct-key list.
                        if (type != PgpSignature.DIRECT_KEY && u == null) continue;
                        try {
                            if (selfSigOk(s, type == PgpSignature.DIRECT_KEY ? s.digestForKey(primary)
                                    : s.digestForUserId(primary, u.data, u.attribute)))
                                best = s;
                        } catch (PgpException e) {
                        }
                    }
                }
                if (best != null) return best.getKeyExpiration();
            }
            return 0;
        }
        for (Subkey sk : subkeys) {
            if (sk.key != k) continue;
            // -1 marks that no genuine expiring binding has been found yet; the Math.max below
            // turns it into 0.
            long v = -1;
            for (PgpSignature s : sk.sigs) {
                if (s.type != PgpSignature.SUBKEY_BINDING || ! s.hasKeyExpiration()) continue;
                long e = s.getKeyExpiration();
                if (e != 0 && e <= v) continue;
                try {
                    if (selfSigOk(s, s.digestForSubkey(primary, sk.key)))
                        v = e;
                } catch (PgpException ex) {
                }
            }
            // Only the first subkey entry holding this exact key object is consulted.
            return Math.max(0, v);
        }
        // A key that is neither the primary nor one of these subkeys is reported as never
        // expiring.
        return 0;
    }

    /** The key flags a self-signature stated for this key (a subkey's binding,
     *  or the primary's self-signature), or -1 if none was found. */
    public int keyFlags(PgpKey k) throws IOException {
        // A key not in this ring, or a subkey without a genuine binding, gives -1.
        PgpSignature s = k == primary ? primarySelfSig() : null;
        for (Subkey sk : subkeys)
            if (sk.key == k)
                s = binding(sk);
        return s == null ? -1 : s.getKeyFlags();
    }

    /** Returns true when the key may verify signatures: its algorithm is not an
     *  encryption-only one, and no certification or binding of it states key
     *  flags without the signing flag. */
    public boolean isForVerification(PgpKey k) throws IOException {
        int a = k.algorithm;
        // These algorithm identifiers are refused outright, before any signature is looked at.
        if (a == PgpKey.RSA_E || a == PgpKey.ELGAMAL || a == PgpKey.ECDH || a == PgpKey.ELGAMAL_ES || a == 21)
            return false;
        List<PgpSignature> sigs = new ArrayList<PgpSignature>();
        if (k == primary) {
            sigs.addAll(direct);
            for (UserId u : userIds) sigs.addAll(u.sigs);
        }
        for (Subkey s : subkeys)
            if (s.key == k) sigs.addAll(s.sigs);   // unverified
        for (PgpSignature s : sigs) {
            // For the primary key only certifications (0x10 to 0x13) count, so its direct-key
            // signatures in the list are ignored; for a subkey only bindings count.
            int f = (k == primary ? (s.type >= PgpSignature.CERT_GENERIC && s.type <= PgpSignature.CERT_POSITIVE)
                    : s.type == PgpSignature.SUBKEY_BINDING)
                    ? s.getKeyFlags() : -1;
            if (f >= 0 && (f & PgpSignature.FLAG_SIGN) == 0)
                return false;
        }
        return true;
    }

    /** True when the primary key or this subkey has been validly revoked. */
    public boolean isRevoked(PgpKey k) throws IOException {
        if (k == primary) return isRevoked();
        for (Subkey s : subkeys)
            if (s.key == k) return subkeyRevoked(s);
        return false;
    }

    /** Splits a subpacket area into its subpackets (type octet and body), each
     *  with a one, two or five octet length. Stops at the first malformed one. */
    static List<byte[]> subpackets(byte[] area) {
        List<byte[]> out = new ArrayList<byte[]>();
        int p = 0;
        // Each subpacket keeps its type octet at index 0, which callers such as first and
        // copyHashed rely on.
        while (p < area.length) {
            int first = area[p] & 0xFF;
            int len, hl;
            // Lengths below 192 take one octet.
            if (first < 192) { len = first; hl = 1; }
            else if (first < 255) {
                if (p + 1 >= area.length) break;
                // A first octet from 192 to 254 begins a two-octet length: 200 followed by 10
                // gives ((200 - 192) << 8) + 10 + 192 = 2250.
                len = ((first - 192) << 8) + (area[p + 1] & 0xFF) + 192;
                hl = 2;
            } else {
                if (p + 4 >= area.length) break;
                // The octet 255 begins a four-octet big-endian length; a value with its top bit
                // set turns negative and stops the split below.
                len = (area[p + 1] & 0xFF) << 24 | (area[p + 2] & 0xFF) << 16
                        | (area[p + 3] & 0xFF) << 8 | area[p + 4] & 0xFF;
                hl = 5;
            }
            // A subpacket needs at least its type octet, and one running past the area stops the
            // split, keeping the subpackets already found.
            if (len < 1 || p + hl + len > area.length) break;
            out.add(java.util.Arrays.copyOfRange(area, p + hl, p + hl + len));
            p += hl + len;
        }
        return out;
    }

    /** The hashed subpackets of an existing signature, minus the creation time,
     *  the issuer fingerprint and the issuer key ID, and the given drops. */
    private List<byte[]> copyHashed(PgpSignature old, int... drop) throws IOException {
        List<byte[]> out = new ArrayList<byte[]>();
        next:
        for (byte[] sp : subpackets(old == null ? new byte[0] : old.getHashedSubpackets())) {
            int t = sp[0] & 0x7f;
            // Creation time (2), issuer fingerprint (33) and issuer key ID (16) are never copied
            // from the old signature.
            if (t == PgpSignature.SP_CREATION || t == PgpSignature.SP_ISSUER_FINGERPRINT
                    || t == PgpSignature.SP_ISSUER) continue;
            // The labelled continue skips the subpacket as soon as one drop type matches, ignoring
            // its critical bit.
            for (int d : drop)
                if (t == d) continue next;
            out.add(sp);
        }
        return out;
    }

    /** Builds an unsigned signature in the signer's format, version 4 or
     *  version 6. */
    static PgpSignature unsigned(int type, PgpKey signer, int hashAlgo,
            List<byte[]> hashed, List<byte[]> unhashed) throws IOException {
        // The signer's version decides the format: version 6 keys go through PgpSignature.v6, all
        // others get a version 4 body built by hand.
        if (signer.version == 6) {
            /* A version 6 signature carries no issuer key ID; the issuer
             * fingerprint and the creation time are added to the hashed area
             * when missing. */
            List<byte[]> h = new ArrayList<byte[]>();
            // The issuer key ID is removed from both areas.
            for (byte[] sp : hashed) if ((sp[0] & 0x7f) != PgpSignature.SP_ISSUER) h.add(sp);
            List<byte[]> u = new ArrayList<byte[]>();
            for (byte[] sp : unhashed) if ((sp[0] & 0x7f) != PgpSignature.SP_ISSUER) u.add(sp);
            if (first(h, PgpSignature.SP_ISSUER_FINGERPRINT) == null) h.add(issuerFingerprint(signer));
            // The creation time goes first, never earlier than the key's creation, so a clock
            // behind the key still gives a creation time no earlier than the key's.
            if (first(h, PgpSignature.SP_CREATION) == null)
                h.add(0, PgpSignature.sp32(PgpSignature.SP_CREATION, Math.max(now(), signer.created)));
            return PgpSignature.v6(type, signer, hashAlgo,
                    PgpSignature.subpacketArea(h), PgpSignature.subpacketArea(u));
        }
        // Version, type, algorithm and hash octets, then each subpacket area behind a 16-bit
        // length, then two zero octets and no signature value; the result is parsed so it can be
        // signed later.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[] { 4, (byte) type, (byte) signer.algorithm, (byte) hashAlgo });
        byte[] h = PgpSignature.subpacketArea(hashed);
        byte[] u = PgpSignature.subpacketArea(unhashed);
        Packets.u16(b, h.length);
        b.write(h);
        Packets.u16(b, u.length);
        b.write(u);
        b.write(new byte[] { 0, 0 });
        return PgpSignature.parse(b.toByteArray());
    }

    /** The fingerprint subpacket for a key, in the form its version takes. */
    static byte[] issuerFingerprint(PgpKey k) {
        // The fingerprint is prefixed with the key's version octet.
        byte[] fp = k.getFingerprint();
        byte[] d = new byte[fp.length + 1];
        d[0] = (byte) k.version;
        System.arraycopy(fp, 0, d, 1, fp.length);
        return PgpSignature.sp(PgpSignature.SP_ISSUER_FINGERPRINT, d);
    }

    /** The 8 byte issuer key ID subpacket. */
    static byte[] issuer(PgpKey k) {
        // The key ID is written big-endian in eight octets.
        long id = k.getKeyId();
        return PgpSignature.sp(PgpSignature.SP_ISSUER,
                (byte) (id >>> 56), (byte) (id >>> 48), (byte) (id >>> 40), (byte) (id >>> 32),
                (byte) (id >>> 24), (byte) (id >>> 16), (byte) (id >>> 8), (byte) id);
    }

    /** A copy of a subpacket with its critical bit set. */
    static byte[] critical(byte[] sp) {
        // Cloned so the caller's subpacket is left unchanged; the critical bit is the top bit of
        // the type octet.
        byte[] c = sp.clone();
        c[0] |= 0x80;
        return c;
    }

    private static long now() {
        // Signature and key times are whole seconds.
        return System.currentTimeMillis() / 1000;
    }

    /* ========================================================================
     *  Editing
     * ======================================================================== */

    /** A positive certification of a user ID by this key, with the given hashed
     *  subpackets and a fresh creation time. */
    PgpSignature certify(PgpKey.Secret primarySecret, byte[] uid, List<byte[]> hashed,
            SecureRandom rnd) throws IOException {
        // Hash 8 is always used here, and the creation time is never earlier than the key's own.
        PgpSignature s = PgpSignature.start(PgpSignature.CERT_POSITIVE, primary, 8, hashed,
                Math.max(now(), primary.created));
        return s.sign(primary, primarySecret, s.digestForUserId(primary, uid, false), rnd);
    }

    /** A copy of this ring with its first user ID replaced by {@code newUserId}.
     *
     *  The new certification copies, the way DidiSoft does, the settings of the
     *  last version 4 or later certification of the old user ID that states key
     *  flags; otherwise it carries only a critical creation time. An issuer key
     *  ID is added when there is none. */
    public KeyRing withFirstUserIdReplaced(PgpKey.Secret primarySecret, String newUserId,
            int hashAlgo, SecureRandom rnd) throws IOException {
        // Works on a copy, so this ring is left unchanged.
        KeyRing r = copy();
        UserId old = null;
        // The first textual user ID is the one replaced; attributes are passed over.
        for (UserId u : r.userIds)
            if (! u.attribute && old == null)
                old = u;
        List<byte[]> hashed = null, unhashed = null;   // null = build a fresh one
        if (old != null) {
            // The loop does not stop at a match, so the last version 4 or later signature carrying
            // key flags (27) supplies the settings.
            for (PgpSignature s : old.sigs) {
                if (s.version < 4) continue;
                List<byte[]> sps = subpackets(s.getHashedSubpackets());
                if (first(sps, PgpSignature.SP_KEY_FLAGS) == null)
                    continue;
                hashed = didiSoftCopy(sps);
                // The unhashed area comes from the same signature as the hashed settings.
                unhashed = subpackets(unhashedArea(s));
            }
            // The old user ID goes with all its signatures; the new one is appended at the end of
            // the list.
            r.userIds.remove(old);
        }
        // With no usable certification the new one carries only a critical creation time and an
        // empty unhashed area.
        if (hashed == null) {
            hashed = new ArrayList<byte[]>();
            hashed.add(critical(PgpSignature.sp32(PgpSignature.SP_CREATION, Math.max(now(), primary.created))));
            unhashed = new ArrayList<byte[]>();
        }
        // Checked in both areas; for a version 6 key unsigned removes it again.
        if (first(hashed, PgpSignature.SP_ISSUER) == null && first(unhashed, PgpSignature.SP_ISSUER) == null)
            unhashed.add(issuer(primary));
        byte[] uid = newUserId.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // Unlike certify, the caller picks the hash here.
        PgpSignature c = unsigned(PgpSignature.CERT_POSITIVE, primary, hashAlgo, hashed, unhashed);
        UserId u = new UserId(uid, false);
        u.sigs.add(c.sign(primary, primarySecret, c.digestForUserId(primary, uid, false), rnd));
        r.userIds.add(u);
        return r;
    }

    /** The unhashed subpacket area of a signature. */
    static byte[] unhashedArea(PgpSignature s) throws IOException {
        // The raw area, later split by subpackets.
        return s.getUnhashedSubpackets();
    }

    /**
     * Returns the whole subpacket, type octet included, or null when none matches.
     */
    static byte[] first(List<byte[]> sps, int type) {
        for (byte[] sp : sps)
            if ((sp[0] & 0x7f) == type) return sp;
        return null;
    }

    /** The hashed subpackets of a certification rewritten the way DidiSoft
     *  rewrites them: the first features octet, a non-zero issuer key ID marked
     *  critical, the key flags in their shortest form, notations with their
     *  flags cleared, the preferences, the creation time, a non-zero signature
     *  expiry, the signer's user ID, the primary user ID flag and a non-zero
     *  key expiry. */
    private static List<byte[]> didiSoftCopy(List<byte[]> sps) {
        // The output follows a fixed order, whatever the order of the source subpackets.
        List<byte[]> out = new ArrayList<byte[]>();
        byte[] f = first(sps, PgpSignature.SP_FEATURES);
        // Only the first octet of the features body is kept.
        if (f != null && f.length > 1) out.add(new byte[] { f[0], f[1] });
        byte[] is = first(sps, PgpSignature.SP_ISSUER);
        // An issuer key ID body must be exactly eight octets; an all-zero one is dropped, and one
        // kept is marked critical.
        if (is != null && is.length == 9
                && ! Arrays.equals(Arrays.copyOfRange(is, 1, 9), new byte[8]))
            out.add(critical(PgpSignature.sp(PgpSignature.SP_ISSUER, Arrays.copyOfRange(is, 1, 9))));
        byte[] kf = first(sps, PgpSignature.SP_KEY_FLAGS);
        int flags = 0;
        // Up to four flag octets are read little-endian: {27, 0x01, 0x04} gives 0x0401.
        for (int i = 1; kf != null && i < kf.length && i <= 4; i++)
            flags |= (kf[i] & 0xff) << (8 * (i - 1));
        // No flags means no key flags subpacket in the copy.
        if (flags > 0) {
            /* Only as many octets as the flags need. */
            int n = 1;
            // 0x0401 needs two octets and 3 needs one, so trailing zero octets of the source are
            // dropped.
            for (int i = 1; i < 4; i++)
                if (((flags >>> (8 * i)) & 0xff) != 0) n = i + 1;
            byte[] d = new byte[n];
            for (int i = 0; i < n; i++) d[i] = (byte) (flags >>> (8 * i));
            out.add(PgpSignature.sp(PgpSignature.SP_KEY_FLAGS, d));
        }
        for (byte[] sp : sps)
            if ((sp[0] & 0x7f) == 20 && sp.length >= 9) {
                byte[] n = sp.clone();
                // Only the top bit of the first flag octet survives; the other flag bits are
                // cleared.
                n[1] &= 0x80;
                n[2] = 0;
                n[3] = 0;
                n[4] = 0;
                out.add(n);
            }
        // Compression, hash and symmetric preferences are copied, in that order, without their
        // critical bits.
        for (int t : new int[] { PgpSignature.SP_PREF_COMPRESSION, PgpSignature.SP_PREF_HASH,
                PgpSignature.SP_PREF_SYMMETRIC }) {
            byte[] p = first(sps, t);
            if (p != null)
                out.add(PgpSignature.sp(t, Arrays.copyOfRange(p, 1, p.length)));
        }
        byte[] c = first(sps, PgpSignature.SP_CREATION);
        if (c != null)
            out.add(PgpSignature.sp(PgpSignature.SP_CREATION, Arrays.copyOfRange(c, 1, c.length)));
        byte[] se = first(sps, PgpSignature.SP_SIG_EXPIRATION);
        // An expiry of zero is left out.
        if (se != null && se.length == 5 && (se[1] | se[2] | se[3] | se[4]) != 0)
            out.add(PgpSignature.sp(PgpSignature.SP_SIG_EXPIRATION, Arrays.copyOfRange(se, 1, 5)));
        byte[] su = first(sps, PgpSignature.SP_SIGNER_USER_ID);
        if (su != null)
            out.add(PgpSignature.sp(PgpSignature.SP_SIGNER_USER_ID, Arrays.copyOfRange(su, 1, su.length)));
        byte[] pu = first(sps, PgpSignature.SP_PRIMARY_USER_ID);
        // Any non-zero primary flag becomes 1, and a zero one is dropped.
        if (pu != null && pu.length > 1 && pu[1] != 0)
            out.add(PgpSignature.sp(PgpSignature.SP_PRIMARY_USER_ID, (byte) 1));
        byte[] ke = first(sps, PgpSignature.SP_KEY_EXPIRATION);
        if (ke != null && ke.length == 5 && (ke[1] | ke[2] | ke[3] | ke[4]) != 0)
            out.add(PgpSignature.sp(PgpSignature.SP_KEY_EXPIRATION, Arrays.copyOfRange(ke, 1, 5)));
        return out;
    }

    /** Certifies {@code newUserId} as the primary user ID, carrying the
     *  settings of the current primary user ID's certification, and puts it
     *  first in place of that user ID. */
    public void changePrimaryUserId(PgpKey.Secret primarySecret, String newUserId,
            SecureRandom rnd) throws IOException {
        UserId old = primaryUserId();
        // The old certification is read before the old user ID is removed, or its settings could
        // not be found.
        PgpSignature oldCert = old == null ? null : selfCert(old);   // the settings must survive the copy
        // The old primary flag is dropped so the new certification carries exactly one, set to 1.
        List<byte[]> hashed = copyHashed(oldCert, PgpSignature.SP_PRIMARY_USER_ID);
        hashed.add(PgpSignature.sp(PgpSignature.SP_PRIMARY_USER_ID, (byte) 1));
        byte[] uid = newUserId.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        UserId u = new UserId(uid, false);
        u.sigs.add(certify(primarySecret, uid, hashed, rnd));
        if (old != null)
            userIds.remove(old);
        // Unlike withFirstUserIdReplaced, this changes the ring in place and puts the new user ID
        // first.
        userIds.add(0, u);
    }

    /** Sets the expiry to a given number of seconds from creation; zero means it
     *  never expires. Every valid user ID is certified again with the new
     *  expiry, as is a direct-key signature holding the key's settings, and
     *  every bound subkey that has not already expired before the key is
     *  bound again to end with the key. */
    public void setExpiration(PgpKey.Secret primarySecret, long secondsAfterCreation,
            SecureRandom rnd) throws IOException {
        setExpiration(primarySecret, secondsAfterCreation, null, rnd);
    }

    /** As above, with the signatures of {@code other} — another copy of the
     *  same key — counted as well; a valid user ID only {@code other} has is
     *  added here, with its signatures, before the new certifications are made. */
    public void setExpiration(PgpKey.Secret primarySecret, long secondsAfterCreation,
            KeyRing other, SecureRandom rnd) throws IOException {
        if (other != null && other.primary.getKeyId() != primary.getKeyId())
            throw new PgpException("not the same key");
        // User IDs of other are compared by their bytes, and one this ring lacks is copied in only
        // when other holds a genuine, unrevoked certification of it.
        if (other != null)
            for (UserId o : other.userIds) {
                if (o.attribute) continue;
                boolean have = false;
                for (UserId u : userIds)
                    have |= ! u.attribute && Arrays.equals(u.data, o.data);
                if (have) continue;
                PgpSignature c = selfCert(o);
                if (c != null && ! userIdRevoked(o, c)) {
                    UserId u = new UserId(o.data, false);
                    u.sigs.addAll(o.sigs);
                    userIds.add(u);
                }
            }
        long now = now();
        // Read before any new certification exists, because once they are added expirationSeconds
        // would already return the new value.
        long oldSeconds = expirationSeconds();
        // A never-expiring key gets Long.MAX_VALUE so the comparisons below need no special case.
        long primaryEnd = oldSeconds == 0 ? Long.MAX_VALUE : primary.created + oldSeconds;
        /* Subkeys that have already expired, earlier than the key itself, are
         * left as they are. */
        List<Object[]> extend = new ArrayList<Object[]>();
        for (Subkey sk : subkeys) {
            // Joined so that a binding or revocation held by either copy counts.
            Subkey both = joined(sk, other);
            PgpSignature b = binding(both);
            if (b == null || subkeyRevoked(both)) continue;
            long end = b.getKeyExpiration() == 0 ? Long.MAX_VALUE : sk.key.created + b.getKeyExpiration();
            // For example, with the key ending at 5000 and a subkey ending at 3000, the subkey is
            // left alone when now is 4000 but extended when now is 2000; a subkey ending together
            // with the key is extended even after both expired.
            if (end <= now && end < primaryEnd) continue;
            extend.add(new Object[] { sk, b });
        }
        for (UserId u : userIds) {
            if (u.attribute) continue;
            UserId both = joined(u, other);
            PgpSignature c = selfCert(both);
            if (c == null || userIdRevoked(both, c)) continue;
            // All other settings of the current certification carry over, only the expiry (9) is
            // replaced.
            List<byte[]> hashed = copyHashed(c, PgpSignature.SP_KEY_EXPIRATION);
            // A negative value is clamped to zero, meaning never.
            hashed.add(PgpSignature.sp32(PgpSignature.SP_KEY_EXPIRATION, Math.max(0, secondsAfterCreation)));
            /* Dated after the certification it replaces, so that it is the
             * newer one. */
            PgpSignature s = PgpSignature.start(PgpSignature.CERT_POSITIVE, primary, 8, hashed, Math.max(now, c.getCreationTime() + 1));
            // The new certification goes on this ring's own user ID, not on the joined copy.
            u.sigs.add(s.sign(primary, primarySecret, s.digestForUserId(primary, u.data, false), rnd));
        }
        // Where the settings sit on a direct-key signature, as on a version 6 key, that signature
        // is the one expirationSeconds reads, so it is made again too, with its own hash.
        PgpSignature d = primarySelfSig();
        if (d != null && d.type == PgpSignature.DIRECT_KEY) {
            List<byte[]> hashed = copyHashed(d, PgpSignature.SP_KEY_EXPIRATION);
            hashed.add(PgpSignature.sp32(PgpSignature.SP_KEY_EXPIRATION, Math.max(0, secondsAfterCreation)));
            PgpSignature s = PgpSignature.start(PgpSignature.DIRECT_KEY, primary, d.hashAlgo, hashed, Math.max(now, d.getCreationTime() + 1));
            direct.add(s.sign(primary, primarySecret, s.digestForKey(primary), rnd));
        }
        for (Object[] e : extend) {
            Subkey sk = (Subkey) e[0];
            PgpSignature b = (PgpSignature) e[1];
            List<byte[]> hashed = copyHashed(b, PgpSignature.SP_KEY_EXPIRATION);
            // Subkey expiry is counted from the subkey's creation: a key created at 100 given 1000
            // seconds ends at 1100, so a subkey created at 300 gets 800.
            long end = primary.created + secondsAfterCreation;
            hashed.add(PgpSignature.sp32(PgpSignature.SP_KEY_EXPIRATION,
                    secondsAfterCreation <= 0 ? 0 : Math.max(1, end - sk.key.created)));
            // As with the user IDs, the new binding is dated after the one it replaces so binding
            // picks it.
            PgpSignature s = PgpSignature.start(PgpSignature.SUBKEY_BINDING, primary, 8, hashed, Math.max(now, b.getCreationTime() + 1));
            PgpSignature signed = s.sign(primary, primarySecret, s.digestForSubkey(primary, sk.key), rnd);
            PgpSignature back = b.getEmbedded();
            // The embedded back signature is carried over unchanged.
            if (back != null) signed = signed.withEmbedded(back);   // the subkey's own back signature still holds
            sk.sigs.add(signed);
        }
    }

    /** The user ID with the signatures {@code other} carries for it added. */
    private static UserId joined(UserId u, KeyRing other) {
        // Without other the user ID itself is returned; otherwise a new object holds both sets of
        // signatures and neither ring is changed.
        if (other == null) return u;
        UserId j = new UserId(u.data, u.attribute);
        j.sigs.addAll(u.sigs);
        for (UserId o : other.userIds)
            if (o.attribute == u.attribute && Arrays.equals(o.data, u.data))
                j.sigs.addAll(o.sigs);
        return j;
    }

    private static Subkey joined(Subkey sk, KeyRing other) {
        // Subkeys are matched by key ID; the result is never added to either ring.
        if (other == null) return sk;
        Subkey j = new Subkey(sk.key);
        j.sigs.addAll(sk.sigs);
        for (Subkey o : other.subkeys)
            if (o.key.getKeyId() == sk.key.getKeyId())
                j.sigs.addAll(o.sigs);
        return j;
    }

    /** Re-encrypts every secret key (primary and subkeys) under a new password. */
    public void changePassword(char[] oldPassword, char[] newPassword, SecureRandom rnd) throws IOException {
        if (! secret) throw new PgpException("not a secret key");
        /* Every key is unlocked before any is given the new password, so that a
         * wrong password cannot leave the ring halfway changed. */
        List<PgpKey> all = keys();
        List<PgpKey.Secret> secrets = new ArrayList<PgpKey.Secret>();
        for (PgpKey k : all)
            secrets.add(k.isSecretUsable() ? k.unlock(oldPassword) : null);
        for (int i = 0; i < all.size(); i++)
            if (secrets.get(i) != null)
                all.get(i).setSecret(secrets.get(i), newPassword, rnd);
    }

    /* ========================================================================
     *  Generation — version 4 rings.
     * ======================================================================== */

    /** Generates an RSA ring: a primary key to sign and certify with, a subkey
     *  to encrypt with, a positive self-certification carrying the given
     *  preferences, and the secret material protected by the password. */
    public static KeyRing generateRsa(int bits, String userId, char[] password,
            int[] prefSymmetric, int[] prefHash, int[] prefCompression,
            long expirationSeconds, SecureRandom rnd) throws IOException {
        try {
            // Both keys share one creation time, so the signatures below match both.
            long created = now();
            Object[] p = PkCrypto.generateRsa(bits, rnd);
            Object[] e = PkCrypto.generateRsa(bits, rnd);
            return assemble(PgpKey.create(4, created, PgpKey.RSA, (byte[]) p[0]), (PgpKey.Secret) p[1],
                    PgpKey.create(4, created, PgpKey.RSA, (byte[]) e[0]), (PgpKey.Secret) e[1],
                    userId, password, prefSymmetric, prefHash, prefCompression,
                    expirationSeconds, rnd);
        } catch (GeneralSecurityException x) {
            // Generation failures come out as PgpException with the cause kept.
            throw new PgpException("key generation failed: " + x, x);
        }
    }

    /** A ring on a fresh elliptic-curve pair: ECDSA signing over ECDH
     *  encryption. */
    public static KeyRing generateEc(EcCurves.Curve curve, String userId, char[] password,
            int[] prefSymmetric, int[] prefHash, int[] prefCompression,
            long expirationSeconds, SecureRandom rnd) throws IOException {
        try {
            long created = now();
            Object[] p = PkCrypto.generateEc(curve, true, rnd);
            Object[] e = PkCrypto.generateEc(curve, false, rnd);
            // The primary uses algorithm 19 and the encryption subkey 18.
            return assemble(PgpKey.create(4, created, PgpKey.ECDSA, (byte[]) p[0]), (PgpKey.Secret) p[1],
                    PgpKey.create(4, created, PgpKey.ECDH, (byte[]) e[0]), (PgpKey.Secret) e[1],
                    userId, password, prefSymmetric, prefHash, prefCompression,
                    expirationSeconds, rnd);
        } catch (GeneralSecurityException x) {
            throw new PgpException("key generation failed: " + x, x);
        }
    }

    /** An RSA ring with no encryption subkey: the primary key alone, with its
     *  self-certification. */
    public static KeyRing generateRsaSignOnly(int bits, String userId, char[] password,
            int[] prefSymmetric, int[] prefHash, int[] prefCompression,
            long expirationSeconds, SecureRandom rnd) throws IOException {
        try {
            long created = now();
            Object[] p = PkCrypto.generateRsa(bits, rnd);
            // Passing no subkey makes assemble stop after the user ID certification.
            return assemble(PgpKey.create(4, created, PgpKey.RSA, (byte[]) p[0]), (PgpKey.Secret) p[1],
                    null, null, userId, password, prefSymmetric, prefHash, prefCompression,
                    expirationSeconds, rnd);
        } catch (GeneralSecurityException x) {
            throw new PgpException("key generation failed: " + x, x);
        }
    }

    /** A ring on fresh Ed25519 and Cv25519 pairs: EdDSA signing over ECDH
     *  encryption, in the version 4 format. */
    public static KeyRing generate25519(String userId, char[] password,
            int[] prefSymmetric, int[] prefHash, int[] prefCompression,
            long expirationSeconds, SecureRandom rnd) throws IOException {
        try {
            long created = now();
            Object[] p = PkCrypto.generate25519(true, rnd);
            Object[] e = PkCrypto.generate25519(false, rnd);
            // The primary uses algorithm 22 and the encryption subkey 18.
            return assemble(PgpKey.create(4, created, PgpKey.EDDSA_LEGACY, (byte[]) p[0]), (PgpKey.Secret) p[1],
                    PgpKey.create(4, created, PgpKey.ECDH, (byte[]) e[0]), (PgpKey.Secret) e[1],
                    userId, password, prefSymmetric, prefHash, prefCompression,
                    expirationSeconds, rnd);
        } catch (GeneralSecurityException x) {
            throw new PgpException("key generation failed: " + x, x);
        }
    }

    /** Assembles and signs a new version 4 ring from freshly generated keys,
     *  then protects the secret material with the password. */
    private static KeyRing assemble(PgpKey primary, PgpKey.Secret ps,
            PgpKey sub, PgpKey.Secret ss, String userId, char[] password,
            int[] prefSymmetric, int[] prefHash, int[] prefCompression,
            long expirationSeconds, SecureRandom rnd) throws IOException {
        KeyRing r = new KeyRing(primary, true);
        // Every signature of the new ring takes the key's creation time as its own.
        long created = primary.created;
        List<byte[]> unhashed = new ArrayList<byte[]>();
        // The one unhashed list, holding the issuer key ID, is used by both the certification and
        // the binding.
        unhashed.add(issuer(primary));
        List<byte[]> hashed = new ArrayList<byte[]>();
        hashed.add(critical(PgpSignature.sp32(PgpSignature.SP_CREATION, created)));
        // Zero or a negative value writes no expiry subpacket, so the key never expires.
        if (expirationSeconds > 0)
            hashed.add(PgpSignature.sp32(PgpSignature.SP_KEY_EXPIRATION, expirationSeconds));
        hashed.add(PgpSignature.sp(PgpSignature.SP_KEY_FLAGS, (byte) 3));   // certify and sign
        hashed.add(PgpSignature.sp(PgpSignature.SP_PREF_SYMMETRIC, bytes(prefSymmetric)));
        hashed.add(PgpSignature.sp(PgpSignature.SP_PREF_HASH, bytes(prefHash)));
        hashed.add(PgpSignature.sp(PgpSignature.SP_PREF_COMPRESSION, bytes(prefCompression)));
        hashed.add(PgpSignature.sp(PgpSignature.SP_FEATURES, (byte) 1));   // features
        hashed.add(PgpSignature.sp(PgpSignature.SP_PRIMARY_USER_ID, (byte) 1));   // primary user ID

        byte[] uid = userId.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        UserId u = new UserId(uid, false);
        // The same hash serves the certification and the subkey binding.
        int certHash = PgpFips.hashForKey(primary, 8);
        PgpSignature c = unsigned(PgpSignature.CERT_POSITIVE, primary, certHash, hashed, unhashed);   // positive certification
        u.sigs.add(c.sign(primary, ps, c.digestForUserId(primary, uid, false), rnd));
        r.userIds.add(u);

        if (sub == null) {   // a ring that only signs
            // The secret is protected only after all signing, since signing uses ps directly.
            primary.setSecret(ps, password, rnd);
            return r;
        }

        List<byte[]> bh = new ArrayList<byte[]>();
        bh.add(critical(PgpSignature.sp32(PgpSignature.SP_CREATION, created)));
        // Flags 12 give the subkey the two encryption flags and no signing flag, so no back
        // signature is needed.
        bh.add(PgpSignature.sp(PgpSignature.SP_KEY_FLAGS, (byte) 12));   // encrypt communications and storage
        if (expirationSeconds > 0)
            bh.add(PgpSignature.sp32(PgpSignature.SP_KEY_EXPIRATION, expirationSeconds));
        bh.add(PgpSignature.sp(PgpSignature.SP_PREF_SYMMETRIC, bytes(prefSymmetric)));
        bh.add(PgpSignature.sp(PgpSignature.SP_PREF_HASH, bytes(prefHash)));
        bh.add(PgpSignature.sp(PgpSignature.SP_PREF_COMPRESSION, bytes(prefCompression)));
        PgpSignature b = unsigned(PgpSignature.SUBKEY_BINDING, primary, certHash, bh, unhashed);
        Subkey sk = new Subkey(sub);
        sk.sigs.add(b.sign(primary, ps, b.digestForSubkey(primary, sub), rnd));
        r.subkeys.add(sk);

        primary.setSecret(ps, password, rnd);
        // The subkey is marked before its secret is protected.
        sub.markSubkey();
        sub.setSecret(ss, password, rnd);
        return r;
    }

    /* ========================================================================
     *  Generation — version 6 rings.
     * ======================================================================== */

    /** The AEAD preferences a version 6 ring advertises: AES-256 then AES-128,
     *  each with OCB. */
    public static final int[][] V6_AEAD_PREFS = { { 9, Aead.OCB }, { 7, Aead.OCB } };

    /** A native version 6 ring: Ed448 signing over X448 encryption, or Ed25519
     *  over X25519. */
    public static KeyRing generateV6Native(boolean ed448, String userId, char[] password,
            int[] prefSymmetric, int[] prefHash, int[] prefCompression,
            long expirationSeconds, SecureRandom rnd) throws IOException {
        try {
            long created = now();
            // The two flags choose matching signing and encryption algorithms for the same curve
            // family.
            int pa = ed448 ? PgpKey.ED448 : PgpKey.ED25519;
            int sa = ed448 ? PgpKey.X448 : PgpKey.X25519;
            Object[] p = PkCrypto.generateNative(pa, rnd);
            Object[] e = PkCrypto.generateNative(sa, rnd);
            return assembleV6(PgpKey.create(6, created, pa, (byte[]) p[0]), (PgpKey.Secret) p[1],
                    PgpKey.create(6, created, sa, (byte[]) e[0]), (PgpKey.Secret) e[1],
                    userId, password, prefSymmetric, prefHash, prefCompression,
                    V6_AEAD_PREFS, expirationSeconds, rnd);
        } catch (GeneralSecurityException x) {
            throw new PgpException("key generation failed: " + x, x);
        }
    }

    /** The signing and encryption algorithms for a post-quantum ring of the
     *  named kind. */
    public static int[] pqAlgorithms(String kind) throws PgpException {
        // Case-insensitive; null or an unknown name throws. The result is {signing, encryption}.
        switch (kind == null ? "" : kind.toLowerCase()) {
            case "pqc":          return new int[] { PgpKey.MLDSA65_ED25519, PgpKey.MLKEM768_X25519 };
            case "pqc-high":     return new int[] { PgpKey.MLDSA87_ED448, PgpKey.MLKEM1024_X448 };
            case "slh-dsa-128s": return new int[] { PgpKey.SLHDSA_SHAKE_128S, PgpKey.MLKEM768_X25519 };
            case "slh-dsa-128f": return new int[] { PgpKey.SLHDSA_SHAKE_128F, PgpKey.MLKEM768_X25519 };
            case "slh-dsa-256s": return new int[] { PgpKey.SLHDSA_SHAKE_256S, PgpKey.MLKEM1024_X448 };
            default: throw new PgpException("unknown post-quantum key kind: " + kind);
        }
    }

    /** A post-quantum version 6 ring of the named kind ("pqc", "pqc-high",
     *  "slh-dsa-128s", "slh-dsa-128f", "slh-dsa-256s"). */
    public static KeyRing generatePq(String kind, String userId, char[] password,
            int[] prefSymmetric, int[] prefHash, int[] prefCompression,
            long expirationSeconds, SecureRandom rnd) throws IOException {
        int[] algos = pqAlgorithms(kind);
        // Called before any key material is generated, so missing support fails early.
        PqKeys.require();
        try {
            long created = now();
            Object[] p = PkCrypto.generatePq(algos[0], rnd);
            Object[] e = PkCrypto.generatePq(algos[1], rnd);
            return assembleV6(PgpKey.create(6, created, algos[0], (byte[]) p[0]), (PgpKey.Secret) p[1],
                    PgpKey.create(6, created, algos[1], (byte[]) e[0]), (PgpKey.Secret) e[1],
                    userId, password, pqSymmetric(prefSymmetric), pqHashes(prefHash),
                    prefCompression, V6_AEAD_PREFS, expirationSeconds, rnd);
        } catch (GeneralSecurityException x) {
            throw new PgpException("key generation failed: " + x, x);
        }
    }

    /** The symmetric preferences of a post-quantum key: AES-256 first, then
     *  the given ones. */
    private static int[] pqSymmetric(int[] pref) {
        List<Integer> l = new ArrayList<Integer>();
        // AES-256 always comes first: preferences {7, 9, 2} give {9, 7, 2}, and null gives {9}.
        l.add(9);   // AES-256
        for (int v : pref == null ? new int[0] : pref)
            if (! l.contains(v)) l.add(v);
        int[] out = new int[l.size()];
        for (int i = 0; i < out.length; i++) out[i] = l.get(i);
        return out;
    }

    /** The hash preferences of a post-quantum key: only SHA-256, SHA-384,
     *  SHA-512, SHA3-256 and SHA3-512 of the given ones, with SHA-512 put first
     *  when it is missing. */
    private static int[] pqHashes(int[] pref) {
        List<Integer> l = new ArrayList<Integer>();
        // Other hashes are dropped and duplicates kept once: {2, 8, 10} gives {8, 10}.
        for (int v : pref == null ? new int[0] : pref)
            if (v == 8 || v == 9 || v == 10 || v == 12 || v == 14) {
                if (! l.contains(v)) l.add(v);
            }
        // SHA-512 is added in front only when missing: {8} gives {10, 8}, and null gives {10}.
        if (! l.contains(10)) l.add(0, 10);
        int[] out = new int[l.size()];
        for (int i = 0; i < out.length; i++) out[i] = l.get(i);
        return out;
    }

    /** Adds a post-quantum encryption subkey to an existing version 4 or 6
     *  secret ring, expiring with the key. */
    public PgpKey addPqSubkey(PgpKey.Secret primarySecret, char[] password,
            SecureRandom rnd) throws IOException {
        if (! secret) throw new PgpException("not a secret key");
        if (primary.version != 4 && primary.version != 6)
            throw new PgpException("a post-quantum subkey goes only on a version 4 or 6 key");
        PqKeys.require();
        try {
            // The subkey is never dated before the primary key.
            long created = Math.max(now(), primary.created);
            Object[] e = PkCrypto.generatePq(PgpKey.MLKEM768_X25519, rnd);
            PgpKey sub = PgpKey.create(primary.version, created, PgpKey.MLKEM768_X25519, (byte[]) e[0]);
            List<byte[]> bh = new ArrayList<byte[]>();
            bh.add(PgpSignature.sp(PgpSignature.SP_KEY_FLAGS, (byte) 12));
            long exp = expirationSeconds();
            // The subkey is made to end with the key: a key created at 100 that expires after 1000
            // seconds, with the subkey created at 600, gets 500; at least 1 keeps a late subkey
            // from reading as never expiring.
            if (exp > 0)
                bh.add(PgpSignature.sp32(PgpSignature.SP_KEY_EXPIRATION, Math.max(1, primary.created + exp - created)));
            // Version 6 always signs with SHA-512; version 4 takes the hash PgpFips.hashForKey
            // picks.
            int hash = primary.version == 6 ? 10 : PgpFips.hashForKey(primary, 8);
            PgpSignature b = PgpSignature.start(PgpSignature.SUBKEY_BINDING, primary, hash, bh, created);
            Subkey sk = new Subkey(sub);
            sk.sigs.add(b.sign(primary, primarySecret, b.digestForSubkey(primary, sub), rnd));
            sub.markSubkey();
            sub.setSecret((PgpKey.Secret) e[1], password, rnd);
            // The subkey is added only after signing and protection succeed, so a failure earlier
            // leaves the ring unchanged.
            subkeys.add(sk);
            return sub;
        } catch (GeneralSecurityException x) {
            throw new PgpException("key generation failed: " + x, x);
        }
    }

    /** Assembles and signs a new version 6 ring, then protects the secret
     *  material. Unlike version 4, the primary self-signature is a direct-key
     *  signature carrying the preferences; the user ID is merely certified. */
    static KeyRing assembleV6(PgpKey primary, PgpKey.Secret ps,
            PgpKey sub, PgpKey.Secret ss, String userId, char[] password,
            int[] prefSymmetric, int[] prefHash, int[] prefCompression,
            int[][] prefAead, long expirationSeconds, SecureRandom rnd) throws IOException {
        KeyRing r = new KeyRing(primary, true);
        long created = primary.created;
        // SHA-512 for every signature of the new ring.
        int hash = 10;   // SHA-512
        List<byte[]> dh = new ArrayList<byte[]>();
        dh.add(PgpSignature.sp(PgpSignature.SP_KEY_FLAGS, (byte) 3));   // certify and sign
        if (expirationSeconds > 0)
            dh.add(PgpSignature.sp32(PgpSignature.SP_KEY_EXPIRATION, expirationSeconds));
        dh.add(PgpSignature.sp(PgpSignature.SP_PREF_SYMMETRIC, bytes(prefSymmetric)));
        // Two octets per pair, in the order given.
        byte[] aead = new byte[prefAead.length * 2];
        for (int i = 0; i < prefAead.length; i++) {
            aead[2 * i] = (byte) prefAead[i][0];
            aead[2 * i + 1] = (byte) prefAead[i][1];
        }
        dh.add(PgpSignature.sp(PgpSignature.SP_PREF_AEAD_CIPHERSUITES, aead));
        dh.add(PgpSignature.sp(PgpSignature.SP_PREF_HASH, bytes(prefHash)));
        dh.add(PgpSignature.sp(PgpSignature.SP_PREF_COMPRESSION, bytes(prefCompression)));
        dh.add(PgpSignature.sp(PgpSignature.SP_FEATURES, (byte) 0x09));   // features
        // The direct-key signature carries the flags, expiry and preferences, so primarySelfSig
        // finds them on a version 6 key.
        PgpSignature d = PgpSignature.start(PgpSignature.DIRECT_KEY, primary, hash, dh, created);
        r.direct.add(d.sign(primary, ps, d.digestForKey(primary), rnd));

        // A null user ID gives a ring with none; primarySelfSig still finds the direct-key
        // signature.
        if (userId != null) {
            byte[] uid = userId.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            List<byte[]> uh = new ArrayList<byte[]>();
            uh.add(PgpSignature.sp(PgpSignature.SP_PRIMARY_USER_ID, (byte) 1));
            PgpSignature c = PgpSignature.start(PgpSignature.CERT_POSITIVE, primary, hash, uh, created);
            UserId u = new UserId(uid, false);
            u.sigs.add(c.sign(primary, ps, c.digestForUserId(primary, uid, false), rnd));
            r.userIds.add(u);
        }

        if (sub != null) {
            List<byte[]> bh = new ArrayList<byte[]>();
            bh.add(PgpSignature.sp(PgpSignature.SP_KEY_FLAGS, (byte) 12));
            if (expirationSeconds > 0)
                bh.add(PgpSignature.sp32(PgpSignature.SP_KEY_EXPIRATION, expirationSeconds));
            // Same flags and expiry as the version 4 binding, but no issuer or creation-time
            // subpackets are added here.
            PgpSignature b = PgpSignature.start(PgpSignature.SUBKEY_BINDING, primary, hash, bh, created);
            Subkey sk = new Subkey(sub);
            sk.sigs.add(b.sign(primary, ps, b.digestForSubkey(primary, sub), rnd));
            r.subkeys.add(sk);
            sub.markSubkey();
            sub.setSecret(ss, password, rnd);
        }

        // Protected last, after every signature made with ps.
        primary.setSecret(ps, password, rnd);
        return r;
    }

    private static byte[] bytes(int[] v) {
        // Null gives an empty array; each value keeps only its low octet.
        byte[] b = new byte[v == null ? 0 : v.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) v[i];
        return b;
    }

    /* ========================================================================
     *  Merging, identities, description
     * ======================================================================== */

    /** Merges another ring of the same key into this one — the new signatures,
     *  user IDs, subkeys and unreadable parts. */
    public void merge(KeyRing other) throws IOException {
        if (other.primary.getKeyId() != primary.getKeyId())
            throw new PgpException("not the same key");
        // Signatures are compared by their encoded bytes, so an identical one already here is not
        // added twice.
        for (PgpSignature s : other.direct)
            if (! contains(direct, s)) direct.add(s);
        // Goes through addUnreadable so matching raw parts merge instead of repeating.
        for (byte[] raw : other.unreadable)
            addUnreadable(unreadable, raw);
        // User IDs match on bytes and the attribute flag; a new one is added as the same object,
        // shared with other.
        for (UserId ou : other.userIds) {
            UserId mine = null;
            for (UserId u : userIds)
                if (u.attribute == ou.attribute && Arrays.equals(u.data, ou.data))
                    mine = u;
            if (mine == null) { userIds.add(ou); continue; }
            for (PgpSignature s : ou.sigs)
                if (! contains(mine.sigs, s)) mine.sigs.add(s);
        }
        // Subkeys match on key ID; this ring's key object is kept and only new signatures are
        // taken.
        for (Subkey os : other.subkeys) {
            Subkey mine = null;
            for (Subkey s : subkeys)
                if (s.key.getKeyId() == os.key.getKeyId())
                    mine = s;
            if (mine == null) { subkeys.add(os); continue; }
            for (PgpSignature s : os.sigs)
                if (! contains(mine.sigs, s)) mine.sigs.add(s);
        }
    }

    private static boolean contains(List<PgpSignature> l, PgpSignature s) throws IOException {
        // Every signature of the list is encoded again on each call.
        byte[] e = s.encode();
        for (PgpSignature x : l)
            if (java.util.Arrays.equals(x.encode(), e))
                return true;
        return false;
    }

    /* ========================================================================
     *  Unreadable packets
     * ======================================================================== */

    /** Adds an unreadable part to a list. An exact duplicate is dropped; a part
     *  starting with the same packet as one already there is merged into it,
     *  its new packets added and its new sub-parts put in place. */
    public static void addUnreadable(List<byte[]> to, byte[] raw) throws IOException {
        // A null parts list, from raw that cannot be split, only allows the exact-duplicate check
        // before appending.
        List<List<byte[]>> add = parts(raw);
        for (int i = 0; i < to.size(); i++) {
            // Exact duplicates are found first, so reading and merging the same file twice adds
            // nothing.
            if (java.util.Arrays.equals(to.get(i), raw)) return;   // re-reading must not grow it
            List<List<byte[]>> have = parts(to.get(i));
            // Merging needs both to start with the same first packet, the damaged key itself.
            if (add == null || have == null
                    || ! java.util.Arrays.equals(have.get(0).get(0), add.get(0).get(0)))
                continue;
            for (List<byte[]> part : add) {
                List<byte[]> mine = null;
                // Parts are matched by their leading packet; the last match wins.
                for (List<byte[]> h : have)
                    if (java.util.Arrays.equals(h.get(0), part.get(0))) mine = h;
                if (mine == null) {
                    /* A new subkey goes at the end; anything else before the
                     * first subkey. */
                    int at = have.size();
                    // For example, with parts [key, user ID, subkey A], a new user ID part goes in
                    // at index 2, before subkey A, while a new subkey part goes to the end.
                    if (! isSubkey(part.get(0)))
                        for (at = 1; at < have.size() && ! isSubkey(have.get(at).get(0)); at++) ;
                    have.add(at, part);
                } else {
                    // Packets of a matching part are appended when not already present, byte for
                    // byte.
                    for (byte[] packet : part) {
                        boolean known = false;
                        for (byte[] x : mine)
                            known |= java.util.Arrays.equals(x, packet);
                        if (! known) mine.add(packet);
                    }
                }
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (List<byte[]> h : have)
                for (byte[] packet : h) b.write(packet);
            // The merged entry is rebuilt in place, and only the first entry that matches is
            // changed.
            to.set(i, b.toByteArray());
            return;
        }
        // No entry matched, so the part stands on its own.
        to.add(raw);
    }

    /** Splits packets into parts, each starting at a key, subkey, user ID or
     *  attribute packet; null when they cannot be read or there are none. */
    private static List<List<byte[]>> parts(byte[] raw) {
        List<List<byte[]>> out = new ArrayList<List<byte[]>>();
        try {
            InputStream in = new ByteArrayInputStream(raw);
            Packets.Packet p;
            // Packets.read returning null ends the split.
            while ((p = Packets.read(in)) != null) {
                // No body can be longer than raw itself, so its length serves as the cap.
                byte[] packet = p.raw(p.bytes(raw.length));
                boolean starts = p.tag == 6 || p.tag == 5
                        || isSubkey(packet) || p.tag == 13 || p.tag == 17;
                // Packets before any starting packet form the first part of their own.
                if (starts || out.isEmpty())
                    out.add(new ArrayList<byte[]>());
                out.get(out.size() - 1).add(packet);
            }
        } catch (IOException e) {
            return null;
        }
        return out.isEmpty() ? null : out;
    }

    private static boolean isSubkey(byte[] raw) {
        int t = rawTag(raw);
        return t == 14 || t == 7;
    }

    /* ========================================================================
     *  User IDs
     * ======================================================================== */

    /** Removes the user IDs whose text matches. */
    public boolean removeUserId(String text) {
        // Every matching textual user ID is removed with its signatures; attributes never are.
        // Returns whether any was removed.
        return userIds.removeIf(u -> ! u.attribute && u.text().equals(text));
    }

    @Override
    public String toString() {
        try {
            UserId u = primaryUserId();
            // Falls back to the primary key alone when there is no user ID or verification throws.
            return primary + (u == null ? "" : " " + u.text());
        } catch (IOException e) {
            return primary.toString();
        }
    }

}
