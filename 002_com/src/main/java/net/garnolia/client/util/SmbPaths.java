/*
 * UNC names: parseUnc splits \\host[:port]\share[\path] (slashes work too) into host and share.
 */
package net.garnolia.client.util;

public final class SmbPaths {
    private SmbPaths() {
    }

    /** {host (with any :port), share} of a UNC name; a name without both is refused. */
    public static String[] parseUnc(String unc) {
        String s = unc == null ? "" : unc.trim().replace('/', '\\');
        String[] p = s.startsWith("\\\\") ? s.substring(2).split("\\\\") : new String[0];
        if (p.length < 2 || p[0].isEmpty() || p[1].isEmpty()) {
            throw new IllegalArgumentException("not a UNC name \\\\host\\share: " + unc);
        }
        return new String[] {p[0], p[1]};
    }
}
