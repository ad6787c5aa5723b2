/*
 * Resolves AS2 signing identities and partner certificates from keystore files. Both public entry
 * points first build a location label for error messages, then call load. load passes the path
 * through FipsKeyStores.path, decodes the stored password and forces pkcs12 for .pfx names. It
 * then reads the keystore bytes from the cached properties when present, otherwise from disk.
 * entryAlias maps the configured alias to a real entry, and safe passes every value it puts into
 * error text through As2V2Text.clean and stripUserInfo. Nothing is kept between calls, so each
 * call reloads the keystore.
 */
package tasks.as2v2;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsKeyStores;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Loads keystores for AS2: the file comes from the server's in-memory keystore cache when present, otherwise
 * from disk; stored passwords are decrypted before use, and the configured alias is resolved against the
 * keystore's entries.
 */
public class LegacyKeystores {

    /** A signing identity: a private key and the first certificate of its chain. */
    public static final class Signer {
        /**
         * Set only after signer has confirmed the entry's key is a PrivateKey.
         */
        public PrivateKey key = null;
        /**
         * Always the first element of the entry's chain, the leaf certificate.
         */
        public X509Certificate certificate = null;
    }

    /**
     * Loads the keystore at {@code keystore}, opens it as {@code keystoreType}, and returns the identity stored
     * under {@code alias} -- its private key and signing certificate. Throws with a descriptive message on any
     * failure.
     */
    public static Signer signer(String keystore, String keystoreType, String keystorePassEncr, String keyPassEncr, String alias) throws Exception {
        // Every error thrown below starts with this label, so a failure names both the keystore
        // and the alias.
        String where = where(keystore, alias);
        // A blank stored key password decodes to "", which triggers the keystore-password fallback
        // below.
        String keyPass = decode(keyPassEncr, "key password", where);
        
        KeyStore keyStore = load(keystore, keystoreType, keystorePassEncr, where);

        // Passing true makes entryAlias prefer the first key entry when no alias is configured.
        String keyAlias = entryAlias(keyStore, alias, true);
        // with no key password the keystore password is used for the entry
        if (keyPass.equals("")) {
            // For example, when keyPassEncr is blank, the keystore password is decoded a second
            // time and also used to unlock the entry.
            keyPass = decode(keystorePassEncr, "keystore password", where);
        }
        Key key = null;
        Certificate[] chain = null;
        try {
            key = keyStore.getKey(keyAlias, keyPass.toCharArray());
        } catch (UnrecoverableKeyException e) {
            // This handler comes before the generic catch so that a wrong key password gets its
            // own message.
            throw new Exception(where + ": the private key could not be read (wrong key password?)");
        } catch (Exception e) {
            throw new Exception(where + ": the private key could not be read (" + e.getClass().getSimpleName() + ")");
        }
        try {
            // Any exception is treated as an absent chain and ends in the same missing-entry
            // message.
            chain = keyStore.getCertificateChain(keyAlias);
        } catch (Exception e) {
            chain = null;
        }
        // Checked before the key type, so an unknown alias (null key and null chain) reports a
        // missing entry, not "no private key".
        if (chain == null || chain.length == 0) {
            throw new Exception(missing(keystore, alias));
        }
        // instanceof is also false for a null key, so this check rejects that case too.
        if (!(key instanceof PrivateKey)) {
            throw new Exception(where + ": the entry holds no private key");
        }
        if (!(chain[0] instanceof X509Certificate)) {
            throw new Exception(where + ": the entry's certificate is not an X.509 certificate");
        }
        Signer s = new Signer();
        s.key = (PrivateKey) key;
        s.certificate = (X509Certificate) chain[0];
        return s;
    }

    /** Loads the partner certificate stored under {@code alias} in the keystore. */
    public static X509Certificate partnerCertificate(String keystore, String keystoreType, String keystorePassEncr, String alias) throws Exception {
        String where = where(keystore, alias);
        KeyStore keyStore = load(keystore, keystoreType, keystorePassEncr, where);

        Certificate cert = null;
        try {
            // Passing false makes entryAlias prefer certificate entries. For a key entry,
            // getCertificate yields the first certificate of its chain.
            cert = keyStore.getCertificate(entryAlias(keyStore, alias, false));
        } catch (Exception e) {
            // A lookup failure falls through to the missing-entry message.
            cert = null;
        }
        if (cert == null) {
            throw new Exception(missing(keystore, alias));
        }
        if (!(cert instanceof X509Certificate)) {
            throw new Exception(where + ": the entry's certificate is not an X.509 certificate");
        }
        return (X509Certificate) cert;
    }

    /**
     * Opens the keystore: the bytes from the in-memory cache when present, otherwise from the file; the password
     * decrypted from its stored form; the type as configured ("pkcs12" for .pfx files).
     */
    static KeyStore load(String keystore, String keystoreType, String keystorePassEncr, String where) throws Exception {
        // Checked before any decoding or type lookup, so an unset path fails first.
        if (keystore == null || keystore.equals("")) {
            throw new Exception(where + ": no keystore path is set");
        }
        // Both the cache key and the file open below use this returned path, not the caller's.
        keystore = FipsKeyStores.path(keystore);
        String password = decode(keystorePassEncr, "keystore password", where);
        
        String keyStoreType = keystoreType;
        // Case-insensitive, so "partner.PfX" also loads as pkcs12 whatever keystoreType says.
        if (keystore.toUpperCase().endsWith(".PFX")) {
            keyStoreType = "pkcs12";
        }
        KeyStore keyStore = null;
        try {
            keyStore = Fips.keyStore(keyStoreType);
        } catch (Exception e) {
            // A null type is printed as the text "null".
            throw new Exception(where + ": the keystore format " + As2V2Text.clean(keyStoreType == null ? "null" : keyStoreType) + " is not supported");
        }

        InputStream in = null;
        
        try {
            // A cached copy always takes precedence over the file on disk.
            byte[] mem = cached(keystore);
            if (mem != null) {
                in = new ByteArrayInputStream(mem);
            } else {
                try {
                    in = new FileInputStream(new File_S(keystore));
                } catch (Exception e) {
                    // Only the exception class name is reported, not its message.
                    throw new Exception(where + ": the keystore file could not be read (" + e.getClass().getSimpleName() + ")");
                }
            }
            
            try {
                // A blank stored password reaches here as an empty char array.
                keyStore.load(in, password.toCharArray());
            } catch (Exception e) {
                // wrong password, or the file is not of the configured type
                throw new Exception(where + ": the keystore could not be opened as " + As2V2Text.clean(keyStoreType) + " (wrong keystore password, or not a " + As2V2Text.clean(keyStoreType) + " keystore: " + e.getClass().getSimpleName() + ")");
            }
            
        } finally {
            // Runs whether loading succeeded or failed. Close errors are swallowed so they never
            // replace the exception already being thrown.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        return keyStore;
    }

    /**
     * The keystore bytes when the server holds the keystore in memory. The key is {@code
     * branevik.keystores.<UPPER CASE PATH WITH BACK SLASHES AS FORWARD SLASHES>} and it holds a Properties whose
     * "bytes" entry is a byte[] or a ByteArrayOutputStream. Null when there is no cached entry.
     */
    static byte[] cached(String path) {
        try {
            // For example, path "c:\keys\a.pfx" looks up "branevik.keystores.C:/KEYS/A.PFX".
            String key = "branevik.keystores." + path.toUpperCase().replace('\\', '/');
            Object val = Common.System2.get(key);
            // Also covers an absent entry, since null is not an instance of Properties.
            if (!(val instanceof Properties)) {
                return null;
            }
            Object b = ((Properties) val).get("bytes");
            if (b instanceof byte[]) {
                return (byte[]) b;
            }
            if (b instanceof ByteArrayOutputStream) {
                return ((ByteArrayOutputStream) b).toByteArray();
            }
        } catch (Throwable t) {
        }
        // Reached when "bytes" has any other type or when a Throwable was swallowed above.
        return null;
    }

    /**
     * Decrypts a stored password with {@code Common.encryptDecrypt(stored, false)}; on a failed decrypt the
     * stored value is used as is. A blank stored value stays blank.
     */
    static String decode(String stored, String what, String where) throws Exception {
        if (stored == null || stored.equals("")) {
            return "";
        }
        try {
            // When decryption throws, the stored text is returned unchanged, so a value stored in
            // plain text still works.
            return Common.encryptDecrypt(stored, false);
        } catch (Throwable t) {
            return stored;
        }
    }

    /**
     * Picks the entry to read: the configured alias (matched case-insensitively if needed), else the first key
     * or certificate entry, else (for certificates) the first entry, else the configured alias as is.
     */
    static String entryAlias(KeyStore keyStore, String alias, boolean wantKey) {
        // Trimmed, so a configured " signer " matches an entry named "signer".
        String configured = alias == null ? "" : alias.trim();
        try {
            // Copied into a Vector because an Enumeration can be walked only once.
            Vector<String> aliases = new Vector<String>();
            for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();) {
                aliases.addElement(e.nextElement());
            }
            if (!configured.equals("")) {
                // An exact match is tried before the case-insensitive scan.
                if (keyStore.containsAlias(configured)) {
                    return configured;
                }
                for (int x = 0; x < aliases.size(); x++) {
                    if (aliases.elementAt(x).equalsIgnoreCase(configured)) {
                        return aliases.elementAt(x);
                    }
                }
                // An unmatched alias is returned unchanged, so the caller's lookup finds nothing
                // and reports the entry as missing.
                return configured;
            }
            for (int x = 0; x < aliases.size(); x++) {
                // Key entries are wanted for signing, trusted-certificate entries for partners.
                if (wantKey ? keyStore.isKeyEntry(aliases.elementAt(x)) : keyStore.isCertificateEntry(aliases.elementAt(x))) {
                    return aliases.elementAt(x);
                }
            }
            // For partners, the first entry of any kind is accepted, for example a key entry whose
            // chain holds the partner certificate.
            if (!wantKey && aliases.size() > 0) {
                return aliases.elementAt(0);
            }
        } catch (Exception e) {
        }
        // Reached on an empty keystore, on an error, or when no entry of the wanted kind exists;
        // the result may be "".
        return configured;
    }

    /** The missing-entry error text. */
    static String missing(String keystore, String alias) {
        return "Could not load key alias " + safe(alias) + " from specified keystore:" + safe(keystore);
    }

    static String where(String keystore, String alias) {
        // For example, keystore "a.jks" and alias "x" give "keystore a.jks alias x", after each
        // value is passed through safe.
        return "keystore " + safe(keystore) + " alias " + safe(alias);
    }

    static String safe(String s) {
        if (s == null) {
            // A null value appears in messages as the literal text "null".
            return "null";
        }
        return As2V2Text.stripUserInfo(As2V2Text.clean(s));
    }
}
