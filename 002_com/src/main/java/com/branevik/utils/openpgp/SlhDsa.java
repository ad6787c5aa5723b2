/*
 * Implements SLH-DSA key generation, signing and verification for three SHAKE parameter sets. Key
 * generation draws three n-byte seeds and builds the top XMSS tree's root. The secret key is
 * skSeed, skPrf, pkSeed and root; the public key is its last 2n bytes. Signing prefixes the
 * message with two zero bytes and derives a randomizer R and a digest. The digest is split into
 * FORS input bits plus tree and leaf indexes; FORS signs the bits, and its public key is signed up
 * through d XMSS layers. Verification recomputes the root bottom-up from the signature; all
 * hashing runs through a per-call Ctx that mutates one 32-byte address in place, so the order of
 * the set calls before each hash matters.
 */
package com.branevik.utils.openpgp;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Pure-Java SLH-DSA signatures with the SHAKE parameter sets.
 */
public final class SlhDsa {

    /**
     * w is fixed at 16, so an n-byte value splits into len1 = 2n base-16 digits. The checksum (at
     * most 2n*15, e.g. 960 for n=32) fits in 12 bits, hence len2 = 3 digits.
     */
    public static final class Params {
        public final String name;
        /**
         * hp is the height of each XMSS tree (d*hp = h), a is the FORS tree height, k is the
         * number of FORS trees and m is the digest length in bytes.
         */
        final int n, h, d, hp, a, k, lgw, w, m, len1, len2, len;
        public final int publicKeySize;
        public final int secretKeySize;
        public final int signatureSize;
        Params(String name, int n, int h, int d, int hp, int a, int k, int m) {
            this.name = name; this.n = n; this.h = h; this.d = d; this.hp = hp;
            this.a = a; this.k = k; this.lgw = 4; this.w = 16; this.m = m;
            this.len1 = 2 * n;
            this.len2 = 3;
            this.len  = len1 + len2;
            this.publicKeySize = 2 * n;
            this.secretKeySize = 4 * n;
            // The layout is R, then k FORS blocks of one secret plus a auth nodes, then d XMSS
            // layers of len chain values plus hp auth nodes. For SHAKE_128S that is
            // 16*(1+14*13+63+7*35) = 16*491 = 7856 bytes.
            this.signatureSize = n * (1 + k * (1 + a) + h + d * len);
        }
    }

    /**
     * Arguments are name, n, h, d, hp, a, k, m. m equals ceil(k*a/8)+ceil((h-hp)/8)+ceil(hp/8),
     * e.g. 21+7+2 = 30 here, so indexes reads exactly to the digest's end.
     */
    public static final Params SHAKE_128S = new Params("SLH-DSA-SHAKE-128s", 16, 63, 7, 9, 12, 14, 30);
    public static final Params SHAKE_128F = new Params("SLH-DSA-SHAKE-128f", 16, 66, 22, 3, 6, 33, 34);
    public static final Params SHAKE_256S = new Params("SLH-DSA-SHAKE-256s", 32, 64,  8, 8, 14, 22, 47);

    /** Map an OpenPGP signature algorithm ID to its SLH-DSA parameter set.
     * @param algo algo ID
     * @return  {@code null} if {@code algo} is not one of 32, 33, 34
     */
    public static Params forAlgorithm(int algo) {
        return algo == PgpKey.SLHDSA_SHAKE_128S ? SHAKE_128S :
               algo == PgpKey.SLHDSA_SHAKE_128F ? SHAKE_128F :
               algo == PgpKey.SLHDSA_SHAKE_256S ? SHAKE_256S : null;
    }

    private SlhDsa() {}
    
    /** Generate a fresh key pair.
     * @return  {@code [ skBytes, pkBytes ]} with sizes
     *   {@link Params#secretKeySize} and {@link Params#publicKeySize}.
     */
    public static byte[][] keyGen(Params p, SecureRandom rnd) {
        byte[] skSeed = new byte[p.n];
        byte[] skPrf = new byte[p.n];
        byte[] pkSeed = new byte[p.n];
        rnd.nextBytes(skSeed);
        rnd.nextBytes(skPrf);
        rnd.nextBytes(pkSeed);
        
        byte[] sk = keyGenInternal(p, skSeed, skPrf, pkSeed);
        // The public key is pkSeed followed by root, i.e. the back half of sk.
        return new byte[][]{sk, Arrays.copyOfRange(sk, 2 * p.n, 4 * p.n)};
    }
    
    /** Deterministic keygen from the given seeds; returns the secret key.
     */
    public static byte[] keyGenInternal(Params p, byte[] skSeed, byte[] skPrf, byte[] pkSeed) {
        // Ctx gets pkSeed for every tweakable hash and skSeed for deriving WOTS secrets.
        Ctx c = new Ctx(p, pkSeed, skSeed);
        byte[] adrs = new byte[32];
        setLayer(adrs, p.d - 1);
        // Building this root runs every WOTS chain of the tree: 2^hp leaves times len chains times
        // 15 steps, e.g. 512*35*15 hashes for 128s.
        byte[] root = c.xmssNode(0, p.hp, adrs); // pk root is the top-layer XMSS root with zero counters
        // skSeed || skPrf || pkSeed || root
        byte[] sk = new byte[4 * p.n];
        System.arraycopy(skSeed, 0, sk, 0, p.n);
        System.arraycopy(skPrf, 0, sk, p.n, p.n);
        System.arraycopy(pkSeed, 0, sk, 2 * p.n, p.n);
        System.arraycopy(root, 0, sk, 3 * p.n, p.n);
        return sk;
    }
    
    /** Recompute the root from the stored seeds. Returns true iff the
     * stored root matches the recomputed one.
     */
    public static boolean checkSecretKey(Params p, byte[] sk) {
        // A wrong length is rejected before the costly rebuild.
        if (sk.length != p.secretKeySize) return false;
        byte[] again = keyGenInternal(p,
                Arrays.copyOfRange(sk, 0, p.n),
                Arrays.copyOfRange(sk, p.n, 2 * p.n),
                Arrays.copyOfRange(sk, 2 * p.n, 3 * p.n));
        // The first 3n bytes are copied through unchanged, so in effect only the stored root can
        // differ; isEqual compares all 4n bytes without an early exit.
        return MessageDigest.isEqual(again, sk);
    }
    
    /** Sign.
     */
    public static byte[] sign(Params p, byte[] sk, byte[] msg, SecureRandom rnd) {
        // A fresh optRand feeds R together with skPrf, so signing the same message twice yields
        // different signatures.
        byte[] optRand = new byte[p.n];
        rnd.nextBytes(optRand);
        return signInternal(p, sk, pure(msg), optRand);
    }

    public static boolean verify(Params p, byte[] pk, byte[] msg, byte[] sig) {
        // Only the public key length is checked here; verifyInternal rejects a null or wrongly
        // sized signature by returning false.
        if (pk.length != p.publicKeySize) return false;
        return verifyInternal(p, pk, pure(msg), sig);
    }
    private static byte[] pure(byte[] msg) {
        // Java zero-fills the new array, which supplies both prefix bytes; a 3-byte message
        // becomes 5 bytes.
        byte[] m = new byte[msg.length + 2];
        // m[0] is the pure-mode domain byte (= 0); m[1] is the empty-context length (= 0).
        System.arraycopy(msg, 0, m, 2, msg.length);
        return m;
    }

    /** Pure-mode sign core:
     *    1. R      = SHAKE-n(skPrf || optRand || M).
     *    2. digest = H_msg(R, pk, M) = SHAKE-m(R || pkSeed || pkRoot || M).
     *    3. md     = first ceil(k*a/8) bytes of digest.
     *    4. idxTree, idxLeaf = byte-aligned slices of digest after md.
     *    5. FORS-sign(md, ...) -> forsSig; computes fors pk.
     *    6. HT-sign(forsPk, idxTree, idxLeaf) -> layer-sigs.
     *    7. signature = R || forsSig || htSig.
     */
    static byte[] signInternal(Params p, byte[] sk, byte[] m, byte[] optRand) {
        int n = p.n;
        byte[] skSeed = Arrays.copyOfRange(sk, 0, n);
        byte[] skPrf = Arrays.copyOfRange(sk, n, 2 * n);
        byte[] pkSeed = Arrays.copyOfRange(sk, 2 * n, 3 * n);
        byte[] pkRoot = Arrays.copyOfRange(sk, 3 * n, 4 * n);
        Ctx c = new Ctx(p, pkSeed, skSeed);
        // All parts are written into this one array at fixed offsets: R at 0, FORS at n and the
        // hypertree at n + forsLen.
        byte[] sig = new byte[p.signatureSize];
        // R
        byte[] R = Shake256.hash(n, skPrf, optRand, m);
        System.arraycopy(R, 0, sig, 0, n);
        // H_msg
        byte[] digest = Shake256.hash(p.m, R, pkSeed, pkRoot, m);
        long[] idxs = indexes(p, digest);
        // For 128f, k*a = 198 bits needs 25 bytes, so the last 2 bits of md are unused.
        byte[] md = Arrays.copyOf(digest, (p.k * p.a + 7) / 8);
        // FORS
        byte[] adrs = new byte[32];
        // The FORS instance is tied to the chosen hypertree leaf: the tree field holds idxTree and
        // the key pair field holds idxLeaf, while the layer stays 0.
        setTree(adrs, idxs[0]);
        setTypeAndClear(adrs, FORS_TREE);
        setKeyPair(adrs, (int) idxs[1]);
        int forsLen = p.k * (1 + p.a) * n;
        c.forsSign(md, adrs, sig, n);
        // The FORS public key is rebuilt from the signature just written, with the same code the
        // verifier uses. It is the value the bottom XMSS layer signs.
        byte[] forsPk = c.forsPkFromSig(sig, n, md, adrs);
        // HT
        c.htSign(forsPk, idxs[0], (int) idxs[1], sig, n + forsLen);
        return sig;
    }

    static boolean verifyInternal(Params p, byte[] pk, byte[] m, byte[] sig) {
        int n = p.n;
        // This size check guarantees every fixed offset read below lies inside sig.
        if (sig == null || sig.length != p.signatureSize) return false;
        byte[] pkSeed = Arrays.copyOfRange(pk, 0, n);
        byte[] pkRoot = Arrays.copyOfRange(pk, n, 2 * n);
        // skSeed stays null because the verify path uses only thash and h2; prf is the only reader
        // of skSeed.
        Ctx c = new Ctx(p, pkSeed, null);
        // R is taken from the signature, and the digest, md and indexes are recomputed exactly as
        // in signInternal.
        byte[] R = Arrays.copyOf(sig, n);
        byte[] digest = Shake256.hash(p.m, R, pkSeed, pkRoot, m);
        long[] idxs = indexes(p, digest);
        byte[] md = Arrays.copyOf(digest, (p.k * p.a + 7) / 8);
        byte[] adrs = new byte[32];
        setTree(adrs, idxs[0]);
        setTypeAndClear(adrs, FORS_TREE);
        setKeyPair(adrs, (int) idxs[1]);
        byte[] forsPk = c.forsPkFromSig(sig, n, md, adrs);
        return c.htVerify(forsPk, sig, n + p.k * (1 + p.a) * n, idxs[0], (int) idxs[1], pkRoot);
    }

    /** Slice the digest into (idxTree, idxLeaf). */
    private static long[] indexes(Params p, byte[] digest) {
        // Example for 128s: mdLen 21, treeBits 54 so treeLen 7, and leafLen 2. The tree comes from
        // digest[21..27] and the leaf from digest[28..29], masked to 9 bits.
        int mdLen = (p.k * p.a + 7) / 8;
        int treeBits = p.h - p.hp;
        int treeLen = (treeBits + 7) / 8;
        int leafLen = (p.hp + 7) / 8;
        long tree = 0;
        for (int i = 0; i < treeLen; i++) tree = (tree << 8) | (digest[mdLen + i] & 0xff);
        // For 128f, treeBits is 63 and 8 bytes are read, so the mask drops the top bit; the guard
        // avoids a shift by 64.
        if (treeBits < 64) tree &= (1L << treeBits) - 1;
        long leaf = 0;
        for (int i = 0; i < leafLen; i++) leaf = (leaf << 8) | (digest[mdLen + treeLen + i] & 0xff);
        // leaf stays below 2^hp (512 for 128s), so the later int casts lose nothing.
        leaf &= (1L << p.hp) - 1;
        return new long[]{tree, leaf};
    }

    // ------ ADRS — 32-byte uncompressed ------

    private static void put32(byte[] a, int off, int v) {
        // Writes big-endian; the address is hashed as raw bytes, so byte order affects every
        // output.
        a[off]   = (byte)(v >>> 24); a[off + 1] = (byte)(v >>> 16);
        a[off + 2] = (byte)(v >>>  8); a[off + 3] = (byte)v;
    }

    private static int get32(byte[] a, int off) {
        return ((a[off] & 0xff) << 24) | ((a[off + 1] & 0xff) << 16)
             | ((a[off + 2] & 0xff) << 8) | (a[off + 3] & 0xff);
    }

    /**
     * Type codes are stored at bytes 16..19 of the address.
     */
    static final int WOTS_HASH = 0;
    static final int WOTS_PK = 1;
    static final int TREE = 2;
    static final int FORS_TREE = 3;
    static final int FORS_ROOTS = 4;
    static final int WOTS_PRF = 5;
    static final int FORS_PRF = 6;

    static void setLayer(byte[] a, int v) { put32(a, 0, v); }
    static void setTree(byte[] a, long v) {
        // 12-byte field; high 4 bytes are zero for our parameter sets.
        put32(a, 4, 0);
        // The unsigned shift splits idxTree's up to 63 bits into the upper and lower words at
        // bytes 8..15.
        put32(a, 8, (int)(v >>> 32));
        put32(a, 12, (int) v);
    }
    static void setTypeAndClear(byte[] a, int type) {
        put32(a, 16, type);
        // This clears the key pair, chain/height and hash/index fields, so callers must re-set
        // them after every type change; layer and tree survive.
        Arrays.fill(a, 20, 32, (byte) 0);
    }
    static void setKeyPair(byte[] a, int v) { put32(a, 20, v); }
    static int getKeyPair(byte[] a) { return get32(a, 20); }
    /**
     * The chain field also serves as tree height, and the hash field as tree node index.
     */
    static void setChain(byte[] a, int v) { put32(a, 24, v); }
    static void setHash(byte[] a, int v) { put32(a, 28, v); }
    static int getHash(byte[] a) { return get32(a, 28); }

    // ------ Core context — wraps the hash primitives ------

    private static final class Ctx {
        final Params p;
        final int n;
        final byte[] pkSeed, skSeed;
        final Shake256 sh;
        Ctx(Params p, byte[] pkSeed, byte[] skSeed) {
            this.p = p; this.n = p.n; this.pkSeed = pkSeed; this.skSeed = skSeed;
            this.sh = new Shake256();
        }

        /**
         * The offset form lets forsPkFromSig hash a slice of sig without copying. Output is n
         * bytes of SHAKE over pkSeed, adrs and the message.
         */
        byte[] thash(byte[] adrs, byte[] m, int off, int len) {
            sh.reset();
            sh.update(pkSeed); sh.update(adrs); sh.update(m, off, len);
            byte[] o = new byte[n];
            sh.out(o, 0, n);
            return o;
        }
        byte[] thash(byte[] adrs, byte[] m) { return thash(adrs, m, 0, m.length); }
        /**
         * The left child is absorbed before the right, so swapping them gives a different parent.
         */
        byte[] h2(byte[] adrs, byte[] l, byte[] r) {
            sh.reset();
            sh.update(pkSeed); sh.update(adrs); sh.update(l); sh.update(r);
            byte[] o = new byte[n];
            sh.out(o, 0, n);
            return o;
        }
        byte[] prf(byte[] adrs) {
            sh.reset();
            sh.update(pkSeed); sh.update(adrs); sh.update(skSeed);
            byte[] o = new byte[n];
            sh.out(o, 0, n);
            return o;
        }

        // ---- WOTS+ ----

        byte[] chain(byte[] x, int i, int s, byte[] adrs) {
            byte[] t = x;
            for (int j = i; j < i + s; j++) {
                setHash(adrs, j);
                t = thash(adrs, t);
            }
            return t;
        }

        int[] wotsDigits(byte[] m) {
            int[] msg = new int[p.len];
            for (int i = 0; i < p.len1; i++)
                msg[i] = (i % 2 == 0) ? ((m[i/2] & 0xff) >>> 4) : (m[i/2] & 0x0f);
            int csum = 0;
            for (int i = 0; i < p.len1; i++) csum += (p.w - 1 - msg[i]);
            // The shift aligns the 12-bit sum to 16 bits. Example: csum 480 = 0x1E0 becomes
            // 0x1E00, giving checksum digits 1, 14 and 0.
            csum <<= 4;
            // 3 base-16 digits for csum, MSB first
            msg[p.len1]     = (csum >>> 12) & 0xf;
            msg[p.len1 + 1] = (csum >>>  8) & 0xf;
            msg[p.len1 + 2] = (csum >>>  4) & 0xf;
            return msg;
        }

        byte[] wotsPkGen(byte[] adrs) {
            // Secret chain starts are derived under a WOTS_PRF address with the same key pair.
            byte[] skAdrs = adrs.clone();
            setTypeAndClear(skAdrs, WOTS_PRF);
            setKeyPair(skAdrs, getKeyPair(adrs));
            byte[] tmp = new byte[p.len * n];
            for (int i = 0; i < p.len; i++) {
                setChain(skAdrs, i);
                byte[] sk = prf(skAdrs);
                setChain(adrs, i);
                // Walks the full w-1 = 15 steps from each secret start to the chain's public end.
                byte[] end = chain(sk, 0, p.w - 1, adrs);
                System.arraycopy(end, 0, tmp, i * n, n);
            }
            // Cloning keeps the caller's adrs at WOTS_HASH with its chain fields.
            byte[] pkAdrs = adrs.clone();
            setTypeAndClear(pkAdrs, WOTS_PK);
            setKeyPair(pkAdrs, getKeyPair(adrs));
            return thash(pkAdrs, tmp);
        }

        /**
         * Each chain i stops after msg[i] steps, and len n-byte values are written at off; digit 0
         * publishes the secret start itself.
         */
        void wotsSign(byte[] m, byte[] adrs, byte[] sig, int off) {
            int[] msg = wotsDigits(m);
            byte[] skAdrs = adrs.clone();
            setTypeAndClear(skAdrs, WOTS_PRF);
            setKeyPair(skAdrs, getKeyPair(adrs));
            for (int i = 0; i < p.len; i++) {
                setChain(skAdrs, i);
                byte[] sk = prf(skAdrs);
                setChain(adrs, i);
                byte[] s = chain(sk, 0, msg[i], adrs);
                System.arraycopy(s, 0, sig, off + i * n, n);
            }
        }

        /**
         * Finishes each chain from step msg[i] to 15, so a valid signature reproduces the ends
         * wotsPkGen hashes. adrs must already be WOTS_HASH with the key pair set.
         */
        byte[] wotsPkFromSig(byte[] sig, int off, byte[] m, byte[] adrs) {
            int[] msg = wotsDigits(m);
            byte[] tmp = new byte[p.len * n];
            for (int i = 0; i < p.len; i++) {
                setChain(adrs, i);
                byte[] xi = Arrays.copyOfRange(sig, off + i * n, off + (i + 1) * n);
                byte[] y = chain(xi, msg[i], p.w - 1 - msg[i], adrs);
                System.arraycopy(y, 0, tmp, i * n, n);
            }
            byte[] pkAdrs = adrs.clone();
            setTypeAndClear(pkAdrs, WOTS_PK);
            setKeyPair(pkAdrs, getKeyPair(adrs));
            return thash(pkAdrs, tmp);
        }

        // ---- XMSS ----

        byte[] xmssNode(int i, int z, byte[] adrs) {
            // Leaf i is the WOTS public key of key pair i; an inner node is built from its 2^z
            // leaves recursively. The shared adrs keeps its layer and tree, and its lower fields
            // are re-set after the children return.
            if (z == 0) {
                setTypeAndClear(adrs, WOTS_HASH);
                setKeyPair(adrs, i);
                return wotsPkGen(adrs);
            }
            byte[] l = xmssNode(2 * i, z - 1, adrs);
            byte[] r = xmssNode(2 * i + 1, z - 1, adrs);
            setTypeAndClear(adrs, TREE);
            setChain(adrs, z);
            setHash(adrs, i);
            return h2(adrs, l, r);
        }

        void xmssSign(byte[] m, int idx, byte[] adrs, byte[] sig, int off) {
            // auth path: the sibling node at each of the hp levels
            for (int j = 0; j < p.hp; j++) {
                // k is the sibling of idx's ancestor at height j. For idx=5: j=0 gives 4, j=1
                // gives 3 and j=2 gives 0; each is rebuilt from 2^j leaves.
                int k = (idx >>> j) ^ 1;
                byte[] node = xmssNode(k, j, adrs);
                System.arraycopy(node, 0, sig, off + (p.len + j) * n, n);
            }
            // This must follow the auth loop, because xmssNode leaves adrs typed TREE.
            setTypeAndClear(adrs, WOTS_HASH);
            setKeyPair(adrs, idx);
            wotsSign(m, adrs, sig, off);
        }

        byte[] xmssPkFromSig(int idx, byte[] sig, int off, byte[] m, byte[] adrs) {
            setTypeAndClear(adrs, WOTS_HASH);
            setKeyPair(adrs, idx);
            byte[] node = wotsPkFromSig(sig, off, m, adrs);
            setTypeAndClear(adrs, TREE);
            // The hash field starts at idx and tracks the current ancestor's index as it climbs.
            setHash(adrs, idx);
            for (int k = 0; k < p.hp; k++) {
                setChain(adrs, k + 1);
                int authOff = off + (p.len + k) * n;
                // Bit k of idx being 0 means the node is a left child. For idx=5 the indexes go
                // (5-1)/2=2, then 2/2=1, then (1-1)/2=0.
                if (((idx >>> k) & 1) == 0) {
                    setHash(adrs, getHash(adrs) / 2);
                    byte[] aj = Arrays.copyOfRange(sig, authOff, authOff + n);
                    node = h2(adrs, node, aj);
                } else {
                    setHash(adrs, (getHash(adrs) - 1) / 2);
                    byte[] aj = Arrays.copyOfRange(sig, authOff, authOff + n);
                    node = h2(adrs, aj, node);
                }
            }
            return node;
        }

        // ---- HyperTree ----

        void htSign(byte[] m, long idxTree, int idxLeaf, byte[] sig, int off) {
            byte[] adrs = new byte[32];
            setTree(adrs, idxTree);
            // Each layer occupies len chain values plus hp auth nodes.
            int xmssLen = (p.len + p.hp) * n;

            xmssSign(m, idxLeaf, adrs, sig, off);
            byte[] root = xmssPkFromSig(idxLeaf, sig, off, m, adrs);

            for (int j = 1; j < p.d; j++) {
                // The low hp bits pick the leaf in the next layer up. With hp=9, idxTree 0x2A3
                // gives leaf 163 and tree 1.
                idxLeaf = (int)(idxTree & ((1L << p.hp) - 1));
                idxTree = idxTree >>> p.hp;
                setLayer(adrs, j);
                setTree(adrs, idxTree);
                int xoff = off + j * xmssLen;
                xmssSign(root, idxLeaf, adrs, sig, xoff);
                // The top layer's root is not recomputed, because no layer above consumes it.
                if (j < p.d - 1) root = xmssPkFromSig(idxLeaf, sig, xoff, root, adrs);
            }
        }

        boolean htVerify(byte[] m, byte[] sig, int off, long idxTree, int idxLeaf, byte[] pkRoot) {
            byte[] adrs = new byte[32];
            setTree(adrs, idxTree);
            int xmssLen = (p.len + p.hp) * n;
            // Mirrors htSign, but each layer's root is rebuilt from the signature instead of the
            // secret seeds.
            byte[] node = m;
            node = xmssPkFromSig(idxLeaf, sig, off, node, adrs);
            for (int j = 1; j < p.d; j++) {
                idxLeaf = (int)(idxTree & ((1L << p.hp) - 1));
                idxTree = idxTree >>> p.hp;
                setLayer(adrs, j);
                setTree(adrs, idxTree);
                node = xmssPkFromSig(idxLeaf, sig, off + j * xmssLen, node, adrs);
            }
            return MessageDigest.isEqual(node, pkRoot);
        }

        // ---- FORS ----

        byte[] forsSkGen(byte[] adrs, int idx) {
            // Leaf j of FORS tree i sits at global index i*2^a + j. The clone leaves the caller's
            // adrs typed FORS_TREE.
            byte[] skAdrs = adrs.clone();
            setTypeAndClear(skAdrs, FORS_PRF);
            setKeyPair(skAdrs, getKeyPair(adrs));
            setHash(skAdrs, idx);
            return prf(skAdrs);
        }

        byte[] forsNode(int i, int z, byte[] adrs) {
            // i is a global index across all k trees at height z; leaves are hashes of the derived
            // secrets. adrs must already be FORS_TREE with the key pair set.
            if (z == 0) {
                byte[] sk = forsSkGen(adrs, i);
                setChain(adrs, 0);
                setHash(adrs, i);
                return thash(adrs, sk);
            }
            byte[] l = forsNode(2 * i, z - 1, adrs);
            byte[] r = forsNode(2 * i + 1, z - 1, adrs);
            setChain(adrs, z);
            setHash(adrs, i);
            return h2(adrs, l, r);
        }

        int[] forsIndices(byte[] md) {
            int[] out = new int[p.k];

            int bits = 0;
            long total = 0;
            int in = 0;
            for (int o = 0; o < p.k; o++) {
                // Reads a-bit big-endian groups: with a=6, first byte 0xFC gives index 63. Old
                // high bits shift out of total, but only its low bits+a bits are ever used.
                while (bits < p.a) {
                    total = (total << 8) | (md[in++] & 0xff);
                    bits += 8;
                }
                bits -= p.a;
                out[o] = (int)((total >>> bits) & ((1L << p.a) - 1));
            }
            return out;
        }

        void forsSign(byte[] md, byte[] adrs, byte[] sig, int off) {
            int[] idx = forsIndices(md);
            int per = (1 + p.a) * n;
            for (int i = 0; i < p.k; i++) {
                byte[] sk = forsSkGen(adrs, (i << p.a) + idx[i]);
                System.arraycopy(sk, 0, sig, off + i * per, n);
                for (int j = 0; j < p.a; j++) {
                    // The auth node at height j is the sibling of the ancestor, indexed globally.
                    // With a=6, i=2, idx=5, j=1: s=3, node 2*32+3=67.
                    int s = (idx[i] >>> j) ^ 1;
                    byte[] authi = forsNode((i << (p.a - j)) + s, j, adrs);
                    System.arraycopy(authi, 0, sig, off + i * per + (1 + j) * n, n);
                }
            }
        }

        byte[] forsPkFromSig(byte[] sig, int off, byte[] md, byte[] adrs) {
            int[] idx = forsIndices(md);
            int per = (1 + p.a) * n;
            byte[] roots = new byte[p.k * n];
            for (int i = 0; i < p.k; i++) {
                int base = off + i * per;
                setChain(adrs, 0);
                // The global index halved a times ends at i, so every tree's root lands at its own
                // index.
                setHash(adrs, (i << p.a) + idx[i]);
                byte[] node = thash(adrs, sig, base, n);
                for (int j = 0; j < p.a; j++) {
                    setChain(adrs, j + 1);
                    int authOff = base + (1 + j) * n;
                    if (((idx[i] >>> j) & 1) == 0) {
                        setHash(adrs, getHash(adrs) / 2);
                        byte[] aj = Arrays.copyOfRange(sig, authOff, authOff + n);
                        node = h2(adrs, node, aj);
                    } else {
                        setHash(adrs, (getHash(adrs) - 1) / 2);
                        byte[] aj = Arrays.copyOfRange(sig, authOff, authOff + n);
                        node = h2(adrs, aj, node);
                    }
                }
                System.arraycopy(node, 0, roots, i * n, n);
            }
            // The k roots are compressed into one n-byte FORS public key under a FORS_ROOTS
            // address with the same key pair.
            byte[] pkAdrs = adrs.clone();
            setTypeAndClear(pkAdrs, FORS_ROOTS);
            setKeyPair(pkAdrs, getKeyPair(adrs));
            return thash(pkAdrs, roots);
        }
    }
}
