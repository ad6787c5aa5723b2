/*
 * The user name, password and domain (workgroup) a session authenticates with (NTLM).
 */
package net.garnolia.client;

/**
 * Carries the user, password and domain that SmbConnection.authenticate passes to smbj; the
 * constructor sets them once, and authenticate sends a null password as an empty one.
 */
public final class SmbCredentials {
    private final String user;
    private final String password;
    private final String domain;

    public SmbCredentials(String user, String password, String domain) {
        this.user = user;
        this.password = password;
        this.domain = domain;
    }

    public String user() {
        return user;
    }

    public String password() {
        return password;
    }

    public String domain() {
        return domain;
    }

    /**
     * Leaves the password out: with domain "WG" and user "ann" this gives
     * "SmbCredentials[WG\ann]", and with a null domain "SmbCredentials[ann]".
     */
    @Override public String toString() {
        return "SmbCredentials[" + (domain == null ? "" : domain + "\\") + user + "]";
    }
}
