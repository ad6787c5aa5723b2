/*
 * Builds the local cache folder for previews of a remote object, laid out as
 * Preview/<proto>/<host>~<accountid>/ and followed by one Windows-safe folder per path segment; a
 * hashed ~long folder takes over when that relative path gets too long. Account ids are SHA-256
 * hashes of connection settings. Store protocols instead hash a store id that callers supply
 * through learned(). Until that id is known, accountId returns a provisional id and queues the url
 * and item in wanted, which callers drain with takeWanted(). The static maps stores and wanted are
 * shared by all threads and bounded in size.
 */
package com.branevik.client;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

public class PreviewPaths {

    // Longest account-relative folder before falling back to a hashed "~long" folder.
    static final int MAX_RELATIVE = 180;
    // Longest segment kept as it is.
    static final int MAX_PLAIN = 120;
    // Byte budget for the readable part of an encoded segment.
    static final int MAX_READABLE = 80;
    public static final String LONG_FOLDER = "~long";

    static final String[] STORE_PROTOCOLS = {"onedrive", "sharepoint", "gdrive", "dropbox", "box"};
    static final String[] BUCKET_PROTOCOLS = {"s3", "s3crush", "gstorage", "b2"};

    static final int MAX_STORES = 5000;
    static final int MAX_WANTED = 200;

    /**
     * Maps credential key to store id. The true flag makes this LinkedHashMap access-ordered, so
     * each get refreshes an entry and the least recently used entry is dropped once there are more
     * than 5000.
     */
    static final Map stores = Collections.synchronizedMap(new LinkedHashMap(64, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > MAX_STORES;
        }
    });

    /**
     * Maps credential key to an {url, item} pair awaiting a store id. It is insertion-ordered, so
     * the oldest request is dropped past 200; accountId never re-adds a key already queued.
     */
    static final Map wanted = Collections.synchronizedMap(new LinkedHashMap() {
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > MAX_WANTED;
        }
    });

    /**
     * Appended by accountKeys for onedrive and sharepoint only; sharepoint2 does not get them.
     */
    static final String[] GRAPH_KEYS = {
            "onedriveTenant", "onedrive_user_id", "onedrive_my_shares", "onedrive_share_name", "onedrive_shared_url",
            "sharepoint_shared_url", "sharepoint_site_id", "sharepoint_site_path", "sharepoint_site_drive_name"};

    // Per protocol: protocol name followed by the settings that identify an account.
    static final String[][] ACCOUNT_KEYS = {
            {"onedrive"},
            {"sharepoint"},
            {"sharepoint2", "onedriveTenant", "sharepoint_shared_url", "sharepoint_site_id", "sharepoint_site_path", "sharepoint_site_drive_name"},
            {"gdrive", "team_drive", "gdrive_corpora"},
            {"gstorage"},
            {"dropbox", "dropbox_team_member_email"},
            {"box", "login_config", "box_client_id", "box_enterprise_id", "box_public_key_id", "box_jwt_config_content"},
            {"azure", "container_type", "share"}
    };

    // Settings used for every protocol; only part of the runtime credential key.
    static final String[] BASE_ACCOUNT_KEYS = {"username", "oauth_profile", "keyvault_profile"};
    static final String[] NOT_ACCOUNT = {
            "password", "gdrive_mdtm", "gdrive_export_docs", "gstorage_no_bucket_check",
            "box_private_key", "box_private_pass_phrase", "box_store_jwt_json", "sas_token", "ignore_mdtm_on_list",
            "azure_user_delegation_client_secret", "azure_user_delegation_refresh_token", "gstorage_with_s3_api",
            "private_endpoint", "data_lake_storagegen2", "azure_user_delegation_client_id", "azure_user_delegation_client_tenant"
    };

    // Windows reserves these names for any extension, case-insensitively.
    static final String[] RESERVED = {
            "con", "prn", "aux", "nul", "com0", "com1", "com2", "com3", "com4",
            "com5", "com6", "com7", "com8", "com9", "lpt0", "lpt1", "lpt2",
            "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9"};

    /** True for any URL whose protocol is not file. */
    public static boolean remote(String url) {
        // A null url counts as not remote; any other url is parsed, so a malformed one fails
        // inside VRL.
        return url != null && !new VRL(url).getProtocol().equalsIgnoreCase("file");
    }

    public static boolean storeProtocol(String proto) {
        return in(STORE_PROTOCOLS, proto);
    }

    public static boolean bucketProtocol(String proto) {
        return in(BUCKET_PROTOCOLS, proto);
    }

    static boolean in(String[] list, String v) {
        for (int i = 0; i < list.length; i++)
            if (list[i].equals(v))
                return true;
        return false;
    }

    /** Base account keys plus the protocol's own keys; onedrive and sharepoint also get the Graph keys. */
    static String[] accountKeys(String proto) {
        // For example, "dropbox" gives username, oauth_profile, keyvault_profile,
        // dropbox_team_member_email. An unknown protocol gets the base keys alone.
        Vector v = new Vector(Arrays.asList(BASE_ACCOUNT_KEYS));
        for (int i = 0; i < ACCOUNT_KEYS.length; i++) {
            if (ACCOUNT_KEYS[i][0].equals(proto)) {
                for (int ii = 1; ii < ACCOUNT_KEYS[i].length; ii++)
                    v.addElement(ACCOUNT_KEYS[i][ii]);
                if (proto.equals("onedrive") || proto.equals("sharepoint"))
                    v.addAll(Arrays.asList(GRAPH_KEYS));
            }
        }
        return (String[]) v.toArray(new String[0]);
    }

    /** 16 hex chars for path use. Store accounts without a known store id are queued in wanted. */
    public static String accountId(String url, Properties item) {
        // For store protocols the id hashes protocol, host and store id but not the credentials,
        // so different logins that reach the same store share one folder.
        VRL vrl = new VRL(url);
        String proto = vrl.getProtocol().toLowerCase();
        if (storeProtocol(proto)) {
            String key = credentialKey(url, item);
            String uid = (String) stores.get(key);
            if (uid != null)
                return hex(sha256("store\n" + proto + "\n" + String.valueOf(vrl.getHost()).toLowerCase() + "\n" + uid), 16);
            if (!wanted.containsKey(key))
                wanted.put(key, new Object[]{url, item});
            // The provisional id is "x" plus the first 15 chars of the 64-hex credential key: 16
            // chars like a real id, which hex() never starts with "x", so the two kinds never
            // collide.
            return "x" + key.substring(0, 15);
        }
        // Non-store ids use named() without runtime data, so the password and the base keys never
        // change them.
        return hex(sha256(named(vrl, proto, item, false)), 16);
    }

    /** 64 hex chars identifying the account's credentials. */
    public static String credentialKey(String url, Properties item) {
        VRL vrl = new VRL(url);
        String proto = vrl.getProtocol().toLowerCase();
        // Only store protocols take the runtime form, which adds the password hashes and the base
        // keys, so a changed password gives a new key and the store id must be learned again.
        return hex(sha256(named(vrl, proto, item, storeProtocol(proto))), 64);
    }

    /**
     * Builds one newline-separated description of an account: protocol, lowercased host, port,
     * username, then key=value lines in the fixed order from accountKeys, so equal settings always
     * give an equal string.
     */
    static String named(VRL vrl, String proto, Properties item, boolean runtime) {
        Properties cfg = null;
        try {
            // If the config can't be read, cfg stays null and setting() reads only item.
            cfg = vrl.getConfig();
        } catch (Exception ex) {
        }
        StringBuffer sb = new StringBuffer();
        sb.append(proto).append('\n')
                .append(String.valueOf(vrl.getHost()).toLowerCase()).append('\n')
                .append(vrl.getPort()).append('\n')
                // Bucket protocols leave the username out.
                .append(bucketProtocol(proto) ? "" : String.valueOf(vrl.getUsername())).append('\n');
        if (runtime)
            sb.append(hex(sha256(String.valueOf(vrl.getPassword())), 64));
        String[] keys = accountKeys(proto);
        for (int i = 0; i < keys.length; i++)
            if (runtime || !in(BASE_ACCOUNT_KEYS, keys[i]))
                sb.append('\n').append(keys[i]).append('=').append(setting(keys[i], item, cfg));
        // Only a hash of the password joins the key.
        if (runtime)
            sb.append('\n').append("password=").append(hex(sha256(setting("password", item, cfg)), 64));
        return sb.toString();
    }

    /** Remember the store id for a store account's credentials. */
    public static void learned(String url, Properties item, String uid) {
        // Empty ids and non-store protocols are ignored; removing the key from wanted stops it
        // being handed out again.
        if (uid == null || uid.equals("") || !storeProtocol(new VRL(url).getProtocol().toLowerCase()))
            return;
        String key = credentialKey(url, item);
        stores.put(key, uid);
        wanted.remove(key);
    }

    /** True unless url is a store account whose store id is not known yet. */
    public static boolean storeKnown(String url, Properties item) {
        // Only stores is checked, so an entry evicted past MAX_STORES counts as unknown again.
        return !storeProtocol(new VRL(url).getProtocol().toLowerCase()) || stores.containsKey(credentialKey(url, item));
    }

    public static Vector takeWanted() {
        Vector v;
        // Iterating a synchronizedMap's values needs its monitor; holding it also makes the copy
        // and the clear one step, so a put from another thread is neither lost nor taken twice.
        synchronized (wanted) {
            v = new Vector(wanted.values());
            wanted.clear();
        }
        return v;
    }

    /**
     * item wins unless its value is missing, not a String or empty; then cfg is used. Anything
     * else ends as "", never null.
     */
    static String setting(String key, Properties a, Properties b) {
        Object v = (a == null ? null : a.get(key));
        if (!(v instanceof String) || v.equals(""))
            v = (b == null ? null : b.get(key));
        return v instanceof String ? (String) v : "";
    }

    // --- File name handoff: path segment -> folder segment ---

    /** Plain segments stay as they are. Others keep up to MAX_READABLE bytes of readable text with unsafe
     * chars replaced, followed by a ~hash of the exact segment. */
    public static String safePart(String seg) {
        // Null becomes "", which is not plain and so encodes to "_~" plus the hash.
        if (seg == null)
            seg = "";
        if (plain(seg))
            return seg;
        StringBuffer sb = new StringBuffer();
        int bytes = 0;
        for (int i = 0; i < seg.length();) {
            int cp = seg.codePointAt(i);
            i += Character.charCount(cp);
            String s = awkward(cp) ? "_" : new String(Character.toChars(cp));
            // UTF-8 length of the code point; a "_" substitute costs one byte. With the 80-byte
            // budget, a run of "é" (2 bytes each) keeps at most 40.
            int b = cp < 0x80 ? 1 : (cp < 0x800 ? 2 : (cp < 0x10000 ? 3 : 4));
            if (s.equals("_"))
                b = 1;
            // Stops at the first char that doesn't fit, so the readable part is always a prefix of
            // the segment.
            if (bytes + b > MAX_READABLE)
                break;
            bytes += b;
            sb.append(s);
        }
        // Windows strips trailing dots and spaces.
        while (sb.length() > 0 && (sb.charAt(sb.length() - 1) == '.' || sb.charAt(sb.length() - 1) == ' '))
            sb.setCharAt(sb.length() - 1, '_');
        // Trailing dots and spaces were already replaced above; this turns a leading space into
        // "_" as well.
        if (sb.length() > 0 && sb.charAt(0) == ' ')
            sb.setCharAt(0, '_');
        // Keep joined folder names away from Windows' device names.
        if (sb.length() == 0 || reserved(sb.toString()))
            sb.insert(0, '_');
        // Suffix hash over the segment's UTF-16 chars, big-endian.
        // This keeps the text folder readable without losing the unique identity.
        byte[] utf16 = new byte[seg.length() * 2];
        for (int i = 0; i < seg.length(); i++) {
            utf16[i * 2] = (byte) (seg.charAt(i) >> 8);
            utf16[i * 2 + 1] = (byte) seg.charAt(i);
        }
        return sb.append('~').append(hex(sha256(utf16), 16)).toString();
    }

    /** True when a segment can be used unchanged as a folder name. */
    static boolean plain(String seg) {
        // Only short, printable, lowercase ASCII names qualify.
        if (seg.length() < 1 || seg.length() > MAX_PLAIN)
            return false;
        // A leading space, a trailing space or a trailing dot forces encoding.
        if (seg.charAt(0) == ' ' || seg.charAt(seg.length() - 1) == ' ' || seg.charAt(seg.length() - 1) == '.')
            return false;
        for (int i = 0; i < seg.length(); i++) {
            char c = seg.charAt(i);
            // Only 0x20..0x7E passes. Any uppercase letter forces a hash suffix, so two names that
            // differ only in case never share a folder on a case-insensitive file system.
            if (c < ' ' || c > '~' || (c >= 'A' && c <= 'Z'))
                return false;
            // A plain name never holds '~', so a '~' in a folder name always marks the hash suffix
            // added by safePart.
            if (c == '~' || awkward(c))
                return false;
        }
        return !reserved(seg);
    }

    /** Control chars, chars not allowed in Windows names, '~', bidi format chars, surrogates and noncharacters. */
    static boolean awkward(int cp) {
        if (cp < 0x20 || (cp >= 0x7F && cp <= 0x9F))
            return true;
        // Chars Windows does not allow in file names, plus '~' which marks the hash suffix.
        if (cp == '<' || cp == '>' || cp == ':' || cp == '"' || cp == '/' || cp == '\\' || cp == '|' || cp == '?' || cp == '*' || cp == '~')
            return true;
        // LRM/RLM marks, embedding and override controls, and directional isolates, all of which
        // can reorder how a name is displayed.
        if (cp == 0x200E || cp == 0x200F || (cp >= 0x202A && cp <= 0x202E) || (cp >= 0x2066 && cp <= 0x2069))
            return true;
        // codePointAt returns an unpaired surrogate as its own code point, which lands here.
        if (cp >= 0xD800 && cp <= 0xDFFF) // Lone surrogates.
            return true;
        return (cp == 0xFFFE || cp == 0xFFFF);
    }

    /** True when the part before the first dot is a Windows device name. */
    static boolean reserved(String seg) {
        // Example: "COM1.txt" yields base "com1" and is reserved; " nul " is trimmed to "nul" and
        // is reserved too.
        String base = seg.indexOf('.') >= 0 ? seg.substring(0, seg.indexOf('.')) : seg;
        base = base.trim().toLowerCase();
        for (int i = 0; i < RESERVED.length; i++)
            if (RESERVED[i].equals(base))
                return true;
        return false;
    }

    // --- Path and full folder for one cached object ---

    /** One cache folder under Preview/<proto>/<host>~<accountid>/. */
    public static String folder(String previews, String url, Properties item) {
        return folder(previews, url, item, path(url));
    }

    /** Decoded path of the URL. */
    public static String path(String url) {
        return path(new VRL(url));
    }

    public static String path(VRL vrl) {
        // A VRL with no parsed URL starts from an empty path.
        String p = vrl.u == null ? "" : vrl.u.getPath();
        String hostless = vrl.hostlessPath();
        // A hostless path replaces the parsed path; otherwise any '#' fragment is re-appended,
        // since it is not part of the parsed path.
        if (hostless != null)
            p = hostless;
        else if (vrl.url.indexOf("#") >= 0)
            p += vrl.url.substring(vrl.url.indexOf("#"));
        // Without a lone '%' the VRL's own path is used.
        if (!LONE_PERCENT.matcher(p).find())
            return vrl.getPath();
        // Escape lone '%' chars so decoding keeps them.
        return Common.url_decode(LONE_PERCENT.matcher(p).replaceAll("%25"));
    }

    static final Pattern LONE_PERCENT = Pattern.compile("%(?![0-9A-Fa-f]{2})");

    /** Safe path segment for the object named by url. */
    public static String part(String url) {
        String p = path(url);
        // A trailing slash is dropped so a folder url names its last segment; the root "/" stays
        // and yields "", encoded as "_~hash".
        if (p.endsWith("/") && p.length() > 1)
            p = p.substring(0, p.length() - 1);
        return safePart(p.substring(p.lastIndexOf('/') + 1));
    }

    /** Cache folder of the parent of the object named by url. */
    public static String parentFolder(String previews, String url, Properties item) {
        String p = path(url);
        if (p.endsWith("/") && p.length() > 1)
            p = p.substring(0, p.length() - 1);
        // The parent keeps its trailing slash: "/a/b" gives "/a/". A path with no '/' gives "".
        return folder(previews, url, item, p.substring(0, p.lastIndexOf('/') + 1));
    }

    static String folder(String previews, String url, Properties item, String uiPath) {
        VRL vrl = new VRL(url);
        String proto = vrl.getProtocol().toLowerCase();
        // The account part is rebuilt here exactly as in accountFolder; calling accountId may
        // queue the url in wanted.
        String acct = "Preview/" + safeLabel(proto) + "/" + hostPart(vrl) + "~" + accountId(url, item) + "/";

        StringBuffer sb = new StringBuffer();
        // The -1 limit keeps trailing empty strings. Empty segments in the middle (from "//") are
        // kept and encoded, so "a//b" and "a/b" map to different folders.
        String[] segs = uiPath.split("/", -1);
        // Skip the empty segments from a leading or trailing slash.
        for (int i = 0; i < segs.length; i++)
            if (!segs[i].equals("") || (i != 0 && i != segs.length - 1))
                sb.append(safePart(segs[i])).append('/');
        // The limit counts only the part under the previews root.
        if (acct.length() + sb.length() <= MAX_RELATIVE)
            return previews + acct + sb;
        // Path inside the account folder would pass MAX_RELATIVE chars.
        // Keep it in Preview/<proto>/<host>~<accountid>/~long/<xx>/<hash-of-folder>/.
        return previews + acct + longFolder(uiPath);
    }

    static String longFolder(String uiPath) {
        // The trailing slash is dropped before hashing, so "/a/b/" and "/a/b" share one long
        // folder; the first two hex chars make a fan-out folder.
        String p = uiPath.endsWith("/") && uiPath.length() > 1 ? uiPath.substring(0, uiPath.length() - 1) : uiPath;
        String h = hex(sha256(p), 40);
        return LONG_FOLDER + "/" + h.substring(0, 2) + "/" + h + "/";
    }

    /** True when url is stored in a "~long" fallback folder. */
    public static boolean isLong(String previews, String url, Properties item) {
        // Recomputes the full folder, so this has the same side effect on wanted as folder().
        return folder(previews, url, item).indexOf("/" + LONG_FOLDER + "/") >= 0;
    }

    /** Account folder for url. */
    public static String accountFolder(String previews, String url, Properties item) {
        VRL vrl = new VRL(url);
        // safeLabel lowercases, so the raw protocol here gives the same label as in folder().
        return previews + "Preview/" + safeLabel(vrl.getProtocol()) + "/" + hostPart(vrl) + "~" + accountId(url, item) + "/";
    }

    /** Protocol root under Preview/. */
    public static String protocolFolder(String previews, String proto) {
        return previews + "Preview/" + safeLabel(proto) + "/";
    }

    static String hostPart(VRL vrl) {
        String host = safeLabel(String.valueOf(vrl.getHost()));
        int port = vrl.getPort();
        // A positive port is appended, so host "MyHost" with port 2222 gives "myhost_2222"; a port
        // of 0 or less is left out.
        return port > 0 ? host + "_" + port : host;
    }

    /** Strict ASCII rule for protocol or host text. */
    static String safeLabel(String s) {
        s = (s == null ? "" : s.toLowerCase());
        StringBuffer sb = new StringBuffer();
        // At most 80 chars are kept. A '.' stays only when it is neither the first nor the last
        // char of the input, so ".x." becomes "_x_".
        for (int i = 0; i < s.length() && i < MAX_READABLE; i++) {
            char c = s.charAt(i);
            sb.append(
                    (c < 'a' || c > 'z') && (c < '0' || c > '9') && c != '-'
                    && !(c == '.' && i > 0 && i < s.length() - 1)
                            ? '_' : c);
        }
        // Keep labels away from Windows' device names.
        if (sb.length() == 0 || reserved(sb.toString()))
            sb.insert(0, '_');
        return sb.toString();
    }

    static byte[] sha256(String s) {
        try {
            // Strings are hashed as UTF-8 bytes, unlike safePart's suffix, which hashes UTF-16
            // big-endian bytes.
            return sha256(s.getBytes("UTF8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] sha256(byte[] in) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(in);
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256: " + e);
        }
    }

    /**
     * Adds two hex digits per byte and stops once the length reaches want, so 16 uses the first 8
     * bytes and 64 uses the whole digest.
     */
    static String hex(byte[] b, int want) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length && sb.length() < want; i++)
            sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16)).append(Character.forDigit(b[i] & 0xf, 16));
        return sb.toString();
    }
}
