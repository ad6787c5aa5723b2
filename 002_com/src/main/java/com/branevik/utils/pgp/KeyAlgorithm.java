/*
 * Holds string constants naming key algorithms, a lookup that normalises a name and maps only the
 * post-quantum ones to lowercase hyphenated suite kinds, and a small enum of the classical
 * algorithms.
 */
package com.branevik.utils.pgp;

/**
 * Names of the public-key algorithms a key can use, including the
 * post-quantum suites.
 */
public final class KeyAlgorithm {

    public static final String RSA = "RSA";
    public static final String ELGAMAL = "ELGAMAL";
    public static final String EC = "EC";
    public static final String RSA_SIGN_ONLY = "RSA_SIGN_ONLY";
    public static final String PQC = "PQC";
    public static final String PQC_HIGH = "PQC_HIGH";
    public static final String SLH_DSA_128S = "SLH_DSA_128S";
    public static final String SLH_DSA_128F = "SLH_DSA_128F";
    public static final String SLH_DSA_256S = "SLH_DSA_256S";

    /**
     * Maps a keyAlgorithm name (case-insensitive, '-' or '_' as separator) to
     * its post-quantum suite kind, or {@code null} if it is not one of the
     * post-quantum algorithms.
     */
    public static String pqKind(String keyAlgorithm) {
        if (keyAlgorithm == null)
            return null;
        // Trimming, upper-casing and turning '-' into '_' lets an input such as " slh-dsa-128s"
        // equal SLH_DSA_128S, so spelling variants reach the same constant.
        final String k = keyAlgorithm.trim().toUpperCase().replace('-', '_');
        if (k.equals(PQC))
            return "pqc";
        if (k.equals(PQC_HIGH))
            return "pqc-high";
        if (k.equals(SLH_DSA_128S))
            return "slh-dsa-128s";
        if (k.equals(SLH_DSA_128F))
            return "slh-dsa-128f";
        if (k.equals(SLH_DSA_256S))
            return "slh-dsa-256s";
        // RSA, ELGAMAL, EC and RSA_SIGN_ONLY also end here, returning null, because only the five
        // post-quantum names are matched above.
        return null;
    }

    public enum Enum {
        Unknown, RSA, ELGAMAL, EC
    }

    private KeyAlgorithm() {
    }
}
