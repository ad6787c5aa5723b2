/*
 * Sends HTTP requests to a cloud storage service through a retry loop, and turns failed answers
 * into logged, masked IOExceptions. A plugin supplies a Request subclass that opens and sends one
 * connection per attempt. runCall reads the status, lets the chosen Provider pull out the error
 * code and message and classify the status, and then returns, renews the token once, waits and
 * retries, or gives up. The failure methods then combine the Response with the Provider's hint
 * into a CloudFailure. Sleeper, Clock and Dice are instance fields, so waits, elapsed time and
 * jitter can be replaced; owner supplies config and logging, and when it is null every log call
 * does nothing.
 */
package com.branevik.client;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Runs the calls of one cloud provider with one set of rules for errors,
 * retries and logging.
 *
 * <p>A plugin builds the request; CloudCall sends it, reads the answer and,
 * with the Provider, decides whether it succeeded, is worth another try, needs
 * a new token or is final.</p>
 *
 * <p>Retries wait with exponential backoff and full jitter; a server's
 * Retry-After (delta-seconds or HTTP-date) replaces that wait. The number of
 * retries defaults to 6 (the cloud_max_retries setting, never above 100).</p>
 */
public class CloudCall {

    // Verdicts.
    public static final int DONE = 0;      // success
    public static final int THROTTLED = 1; // throttled: retried with a longer backoff
    public static final int FAULT = 2;     // transient fault: retried
    public static final int FINAL = 3;     // not retried
    public static final int AUTH = 4;      // credentials refused: the token is renewed once, after that it is FINAL

    // flags
    public static final int STREAM = 0x01; // on success the body is left open in r.in; the caller reads it and disconnects r.urlc
    public static final int LOGIN = 0x04;  // logging in: at most LOGIN_RETRIES retries
    public static final int ONCE = 0x08;   // no retry and no token renewal
    public static final int NO_RETRY = 0x10; // no retry

    /**
     * Upper bound on the jittered backoff ceiling; a server's Retry-After is capped separately by
     * MOST_SERVER_WAIT, so a server can ask for up to twice this.
     */
    static final long MAX_WAIT = 30000L;
    /**
     * First ceiling for THROTTLED waits, doubled per attempt: 1000, 2000, 4000 ms and so on, up to
     * MAX_WAIT.
     */
    static final long BASE_THROTTLED = 1000L;
    /**
     * First ceiling for every other retried verdict: 250, 500, 1000 ms per attempt, reaching
     * MAX_WAIT from the eighth attempt (250 << 7 = 32000, cut to 30000).
     */
    static final long BASE_FAULT = 250L;
    /**
     * The most a Retry-After header can make the loop wait between two attempts, whatever it asks
     * for.
     */
    static final long MOST_SERVER_WAIT = 60000L;
    /**
     * Budget for the whole call across all attempts, measured from the first one; a retry whose
     * wait would end past it is not taken.
     */
    static final long MAX_CALL_MS = 300000L;
    /**
     * With the LOGIN flag the retry count is lowered to at most this, so a login makes at most
     * three tries.
     */
    static final int LOGIN_RETRIES = 2;
    static final int DEFAULT_RETRIES = 6;
    /**
     * Ceiling for any retry count, whether it comes from the Request, the config or the system
     * property.
     */
    static final int MOST_RETRIES = 100;
    /**
     * Waits are slept in pieces of this size, so a cancel is seen within about 250 ms.
     */
    static final long SLEEP_SLICE = 250L;
    /**
     * The most characters of an answer body passed on for logging, both for failed answers in
     * runCall and in downloadBody's exception text.
     */
    static final int LOGGED_BODY = 2000;

    /** One call. open() builds the connection for an attempt; send() connects and writes the body. **/
    public static abstract class Request {
        /**
         * Called once per attempt, and again with the same attempt number after a token renewal,
         * so it must build a fresh connection each time; an exception thrown here is handled like
         * a connection error.
         */
        public abstract URLConnection open(int attempt) throws Exception;
        /** Sends the request: connect, write body. Throws on a connection error. **/
        public void send(URLConnection urlc) throws Exception {}
        /**
         * Polled before a token renewal, when deciding whether to retry, and after each sleep
         * slice; true stops further retries, and the last answer or exception is then handed back.
         */
        public boolean cancelled() {
            return false;
        }
        /** Told of each wait between retries before it starts. */
        public void waiting(long ms) {}
        /** Gets a new token after a refused one; true when there is one to try with. **/
        public boolean renewAuth() throws Exception {
            // Only called for an AUTH verdict, at most once per call and never with ONCE; an
            // exception thrown here is logged and propagates out of run, and false makes the 401
            // final.
            return false;
        }
        /**
         * A value of 0 or more replaces the configured count (capped at MOST_RETRIES); a negative
         * one, the default here, means maxRetries(config) is used.
         */
        public int maxRetries() {
            return -1;
        }
        /** The request body size, so sending() can log it; -1 when there is none to log. **/
        public long bodyLength() {
            return -1L;
        }
        /** A short description of what is sent, for the log. **/
        public String detail() {
            // An empty detail together with a negative bodyLength leaves the bracketed part out of
            // log lines.
            return "";
        }
    }

    /** The answer of a call. **/
    public static class Response {
        /**
         * Stays -1 when the call ended without an answer, which failure() reports as "no answer".
         */
        public int code = -1;
        public String reason = "";
        public String body = "";          // the answer body, unless it was streamed
        /**
         * Set as soon as open() returns, so it is present even when sending fails; on the
         * non-streamed path it is already disconnected when the call returns.
         */
        public URLConnection urlc = null;
        public InputStream in = null;     // the open body, on success with STREAM
        public String error_code = "";    // the provider's error code, or empty
        public String message = "";       // the provider's error message, or empty
        public String request_id = "";
        public boolean retryable = false; // true when the call gave up on a retryable failure
        /**
         * The attempt number of this answer; a token renewal does not raise it.
         */
        public int attempts = 0;
        /**
         * Milliseconds since the first attempt began, so it includes every earlier attempt and
         * wait, not just the last try.
         */
        public long ms = 0L;
        /**
         * Only 2xx counts here; a Google 308 is classified DONE by runCall, yet ok() returns false
         * for it, so callers of resumable uploads have to test code.
         */
        public boolean ok() {
            return code >= 200 && code <= 299;
        }
        /**
         * Null when open() failed and no connection was kept; otherwise the header comes from the
         * last attempt's connection.
         */
        public String header(String name) {
            return urlc == null ? null : urlc.getHeaderField(name);
        }
    }

    /** Sleeps between retries; replaceable in tests. **/
    public interface Sleeper { void sleep(long ms) throws InterruptedException; }

    /** The time; replaceable in tests. **/
    public interface Clock { long now(); }

    /** The jitter; replaceable in tests. **/
    public interface Dice { double roll(); }

    /** A cloud's error format: where its error code and message are, how a status is classified, and hints for known failures. **/
    public static class Provider {
        /**
         * Used as the default label, and so as the prefix of log lines and of the log tag.
         */
        public final String name;
        /**
         * requestId() takes the first of these headers that has a non-blank value; GENERIC lists
         * none, so its request IDs stay empty.
         */
        final String[] request_ids; // header names holding the request ID, in order

        /**
         * Package-private: providers are made here or in this package, as anonymous subclasses
         * that override classify, hint or errorCode.
         */
        Provider(String name, String... request_ids) {
            this.name = name;
            this.request_ids = request_ids;
        }
        /** The error code, or empty: from a JSON body, else from an XML Code element. **/
        public String errorCode(int code, String body, URLConnection urlc) {
            // JSON is tried first; a body that parses as a JSON object never falls back to XML,
            // even when none of its fields matched.
            JSONObject jo = json(body);
            if (jo != null) {
                Object e = jo.get("error");
                if (e instanceof JSONObject) {
                    Object c = ((JSONObject) e).get("code");
                    // A numeric error.code is skipped so that a string code elsewhere can win;
                    // {"error":{"code":404}} yields "" unless a top-level code string exists.
                    if (c != null && !(c instanceof Number))
                        return String.valueOf(c);
                }
                // Covers the OAuth form that puts the code itself in error, as in
                // {"error":"invalid_grant"}.
                if (e instanceof String)
                    return (String) e;
                if (jo.get("code") instanceof String)
                    return (String) jo.get("code");
                if (jo.get("error_summary") instanceof String) // Dropbox
                    return (String) jo.get("error_summary");
                return "";
            }
            // Only a plain <Code> start tag is found, through xml().
            return xml(body, "Code");
        }
        /** The error message, or empty: from a JSON body, else from an XML Message element. **/
        public String errorMessage(String body) {
            JSONObject jo = json(body);
            if (jo != null) {
                // The order decides which field wins when several are present: error.message, then
                // error_description, then message, then user_message.text.
                Object e = jo.get("error");
                if (e instanceof JSONObject) {
                    Object m = ((JSONObject) e).get("message");
                    if (m instanceof JSONObject) // the text can be held in {value:...}
                        m = ((JSONObject) m).get("value");
                    if (m != null)
                        return String.valueOf(m);
                }
                if (jo.get("error_description") != null) // OAuth token errors
                    return String.valueOf(jo.get("error_description"));
                if (jo.get("message") != null)
                    return String.valueOf(jo.get("message"));
                if (jo.get("user_message") instanceof JSONObject && ((JSONObject) jo.get("user_message")).get("text") != null)
                    return String.valueOf(((JSONObject) jo.get("user_message")).get("text"));
                return "";
            }
            return xml(body, "Message");
        }
        /** The verdict on a status; providers override only what differs. **/
        public int classify(int code, String error_code) {
            // The default table: 2xx is done, 401 renews the token, 429/503/509 back off longer,
            // 408/500/502/504 retry shortly, and every other status, 3xx and other 4xx included,
            // is final and not retried.
            if (code >= 200 && code <= 299)
                return DONE;
            if (code == 401)
                return AUTH;
            if (code == 429 || code == 503 || code == 509)
                return THROTTLED;
            if (code == 408 || code == 500 || code == 502 || code == 504)
                return FAULT;
            return FINAL;
        }
        /** What a failed answer most likely means, or null. **/
        public String hint(int code, String error_code, String message, Properties config) {
            // Called by failure() with the parsed code and message; returning null lets the
            // message or the body stand in.
            return null;
        }
        /** What a failure without an answer most likely means, or null. **/
        public String hint(Throwable t, Properties config) {
            // Called for exceptions that came without an answer; only AZURE overrides it here.
            return null;
        }
    }

    /**
     * Null-safe substring test; a null s never matches.
     */
    static boolean has(String s, String part) {
        return s != null && s.indexOf(part) >= 0;
    }

    /**
     * Case-insensitive equality against any of the values; a null s matches none, so a missing
     * code never selects a hint.
     */
    static boolean is(String s, String... values) {
        for (int x = 0; s != null && x < values.length; x++)
            if (s.equalsIgnoreCase(values[x]))
                return true;
        return false;
    }

    // Hints for the AADSTS codes of Entra ID.
    static String entraHint(String text) {
        // The checks are substring tests taken in order, so the first match decides. AADSTS700027
        // with "expired" has to come before the plain AADSTS700027 test, which would otherwise
        // catch it. AADSTS70008 also matches inside AADSTS700082, and both give the same hint.
        if (has(text, "AADSTS7000215"))
            return "the client secret is wrong: use the secret's Value, not its Secret ID";
        if (has(text, "AADSTS7000222"))
            return "the client secret has expired: make a new one for the app in Entra ID";
        if (has(text, "AADSTS700016"))
            return "the application (client) ID is not registered in this tenant, or the tenant ID is another one";
        if (has(text, "AADSTS90002") || has(text, "AADSTS900023"))
            return "the tenant was not found: check the Tenant ID";
        if (has(text, "AADSTS50126"))
            return "the user name or password is wrong";
        if (has(text, "AADSTS65001"))
            return "the app has not been granted consent for the permissions it asks for: an admin has to grant it";
        if (has(text, "AADSTS70008") || has(text, "AADSTS700082") || has(text, "AADSTS50173"))
            return "the refresh token has expired or was revoked: connect the item again";
        if (has(text, "AADSTS9002313"))
            return "Entra could not read the request: the refresh token on the item is not one it takes (cut short, or not issued to this app): connect the item again";
        if (has(text, "AADSTS700027") && has(text, "expired"))
            return "the certificate on the app registration has expired: upload a new one to the app in Entra ID and put its thumbprint and key on the item";
        if (has(text, "AADSTS700027"))
            return "the certificate assertion failed its check: the thumbprint and key on the item have to be those of a certificate uploaded to the app in Entra ID";
        if (has(text, "AADSTS700024"))
            return "the certificate assertion is outside its valid time: check this server's clock";
        return null;
    }

    // Providers

    public static final Provider GENERIC = new Provider("HTTP");

    /**
     * Azure's x-ms-error-code header is preferred over the body; a null urlc, as passed by
     * tokenFailure, goes straight to the body.
     */
    public static final Provider AZURE = new Provider("AZURE", "x-ms-request-id") {
        @Override
        public String errorCode(int code, String body, URLConnection urlc) {
            String c = urlc == null ? null : urlc.getHeaderField("x-ms-error-code");
            if (c != null && !c.equals(""))
                return c;
            return super.errorCode(code, body, urlc);
        }
        @Override
        public String hint(int code, String error_code, String message, Properties config) {
            // Each hint needs both the status and the error code to match; a 403 with any other
            // code gets no hint here.
            if (code == 403 && is(error_code, "AuthenticationFailed"))
                return "the account key is wrong, a SAS token has expired (se=), lacks a permission letter or is limited to other addresses, or this server's clock is off by more than 15 minutes";
            if (code == 403 && is(error_code, "AuthorizationPermissionMismatch", "AuthorizationFailure"))
                return "the identity has no data role on the account or container (Storage Blob Data Contributor, or Storage File Data Privileged Contributor for a share), or the account's firewall does not let this server in";
            if (code == 403 && is(error_code, "AuthorizationResourceTypeMismatch", "AuthorizationServiceMismatch"))
                return "the SAS token is not valid for this service or resource type (ss= and srt=)";
            if (code == 404 && is(error_code, "ContainerNotFound"))
                return "the container named in the item's URL does not exist";
            if (code == 404 && is(error_code, "ShareNotFound"))
                return "the file share named in the item's URL does not exist";
            // A 401 whose message carries an AADSTS code gets the Entra hint, which is still null
            // for codes entraHint does not know.
            if (code == 401 && has(message, "AADSTS"))
                return entraHint(message);
            return null;
        }
        @Override
        public String hint(Throwable t, Properties config) {
            // Here an unknown host means the account's host name did not resolve; runCall already
            // makes the second such failure in one call final.
            if (t instanceof UnknownHostException)
                return "no such storage account: the account name is wrong (" + t.getMessage() + " does not resolve)";
            return null;
        }
    };

    public static final Provider B2 = new Provider("B2", "x-bz-request-id") {
        @Override
        public int classify(int code, String error_code) {
            // Only expired_auth_token and bad_auth_token renew the token; any other 401, such as
            // unauthorized, is final at once and not retried.
            if (code == 401)
                return is(error_code, "expired_auth_token", "bad_auth_token") ? AUTH : FINAL;
            return super.classify(code, error_code);
        }
        @Override
        public String hint(int code, String error_code, String message, Properties config) {
            if (code == 401 && is(error_code, "bad_auth_token", "unauthorized"))
                return "the key ID and the application key do not match, or the key is limited to another bucket or lacks a capability this needs (listFiles, readFiles, writeFiles, deleteFiles)";
            if (code == 401 && is(error_code, "expired_auth_token"))
                return "the authorization token expired and could not be renewed";
            // Uses has, not is, so any code containing cap_exceeded matches.
            if (code == 403 && has(error_code, "cap_exceeded"))
                return "the account's storage, download or transaction cap is reached (Caps & Alerts in the B2 account)";
            if (code == 400 && is(error_code, "bad_bucket_id"))
                return "the bucket does not exist or belongs to another account";
            return null;
        }
    };

    public static final Provider BOX = new Provider("BOX", "box-request-id") {
        @Override
        public String hint(int code, String error_code, String message, Properties config) {
            // Checks run in order: the invalid_grant cases are told apart by parts of Box's
            // message, and the catch-all 401 hint comes after the more specific ones.
            if (is(error_code, "invalid_client"))
                return "the client ID or client secret is wrong (the app's Configuration page in the Box Developer Console)";
            if (is(error_code, "unauthorized_client"))
                return "the app is not authorized in this enterprise (Admin Console > Apps > Custom Apps Manager), or it is not set up for server authentication with JWT";
            if (is(error_code, "invalid_grant") && has(message, "'sub'"))
                return "the enterprise ID is wrong, or the app is not authorized in that enterprise's Admin Console";
            if (is(error_code, "invalid_grant") && (has(message, "kid") || has(message, "ignature") || has(message, "public key")))
                return "the public key ID does not belong to the private key, or that key pair was removed from the app";
            if (is(error_code, "invalid_grant") && (has(message, "'exp'") || has(message, "'jti'") || has(message, "'iat'")))
                return "this server's clock is off: Box refused the times in the signed JWT";
            if (code == 403 && has(message, "as-user"))
                return "for another user's files the app needs App + Enterprise Access and \"Make API calls using the as-user header\", and has to be authorized again in the Box Admin Console after such a change";
            if (code == 403 && is(error_code, "access_denied_insufficient_permissions"))
                return "the Box user has no permission on this item (its collaboration role), or the app's scopes do not cover it (Read/Write all files and folders)";
            // Any 401 not matched above ends here, whatever its code.
            if (code == 401)
                return "Box refused the token: the app's authorization was revoked, or its JWT key or client secret changed";
            if (code == 404 && is(error_code, "not_found") && has(message, "user"))
                return "the user named in the item was not found in this enterprise";
            // 507 matches whatever the error code is.
            if (code == 507 || is(error_code, "storage_limit_exceeded"))
                return "the Box account is out of storage";
            return null;
        }
    };

    public static final Provider DROPBOX = new Provider("DROPBOX", "x-dropbox-request-id") {
        @Override
        public int classify(int code, String error_code) {
            // As in hint below, the codes are matched by part; only expired or invalid access
            // tokens are renewed, and any other 401 is final.
            if (code == 401)
                return has(error_code, "expired_access_token") || has(error_code, "invalid_access_token") ? AUTH : FINAL;
            return super.classify(code, error_code);
        }
        /** Dropbox's error codes are summaries with the tag inside, so they are matched by part. **/
        @Override
        public String hint(int code, String error_code, String message, Properties config) {
            // Also checks the message, so the hint is found whichever of the two fields carries
            // the text.
            if (has(error_code, "invalid_grant") || has(message, "invalid_grant"))
                return "the refresh token was revoked or belongs to another app: connect the item again";
            if (has(error_code, "invalid_client") || has(message, "invalid_client"))
                return "the app key or app secret is wrong (the item's user name holds them as app key~app secret)";
            if (has(error_code, "too_many_write_operations"))
                return "Dropbox refused the write while other writes to the same folder tree were running: fewer parallel uploads there";
            if (has(error_code, "too_many_files"))
                return "the folder holds more entries than Dropbox deletes or moves in one call";
            if (has(error_code, "disallowed_name"))
                return "Dropbox does not take this file name (desktop.ini, thumbs.db, .ds_store and the like)";
            if (has(error_code, "malformed_path"))
                return "the path is not valid on Dropbox (a name ending in a space or a dot, or a character Dropbox does not allow)";
            if (has(error_code, "missing_scope"))
                return "the Dropbox app lacks a scope this needs (named in the answer): add it on the app's Permissions tab and connect the item again";
            if (has(error_code, "insufficient_space"))
                return "the Dropbox account is full";
            if (has(error_code, "team_selected_user"))
                return "a team app needs a member to act as: set the team member in the item";
            return null;
        }
    };

    static class GoogleProvider extends Provider {
        GoogleProvider(String name) {
            // Google services share one error format; x-guploader-uploadid is the header read as
            // the request ID.
            super(name, "x-guploader-uploadid");
        }
        @Override
        public String errorCode(int code, String body, URLConnection urlc) {
            JSONObject jo = json(body);
            if (jo != null && jo.get("error") instanceof JSONObject) {
                Object errors = ((JSONObject) jo.get("error")).get("errors");
                // errors[0].reason wins over error.status: for
                // {"error":{"errors":[{"reason":"rateLimitExceeded"}],"status":"PERMISSION_DENIED"}}
                // the code is rateLimitExceeded, which classify then turns from a final 403 into
                // THROTTLED.
                if (errors instanceof JSONArray && ((JSONArray) errors).size() > 0 && ((JSONArray) errors).get(0) instanceof JSONObject) {
                    Object reason = ((JSONObject) ((JSONArray) errors).get(0)).get("reason");
                    if (reason != null)
                        return String.valueOf(reason);
                }
                Object status = ((JSONObject) jo.get("error")).get("status");
                if (status != null)
                    return String.valueOf(status);
            }
            // Bodies without a Google error object use the base JSON and XML rules.
            return super.errorCode(code, body, urlc);
        }
        @Override
        public int classify(int code, String error_code) {
            // A 403 with a rate-limit reason is backed off like a 429 instead of being final.
            if (code == 403 && is(error_code, "rateLimitExceeded", "userRateLimitExceeded"))
                return THROTTLED;
            if (code == 308) // "Resume Incomplete": a chunk of a resumable upload was taken
                return DONE;
            return super.classify(code, error_code);
        }
        @Override
        public String hint(int code, String error_code, String message, Properties config) {
            // invalid_grant with a JWT Signature or e-mail message is matched before the general
            // invalid_grant hint, which would otherwise catch both.
            if (is(error_code, "invalid_client") || has(message, "invalid_client"))
                return "the client ID or client secret is wrong (the item's user name holds them as client ID~client secret)";
            if (is(error_code, "unauthorized_client"))
                return "the refresh token was issued to another client ID";
            if (is(error_code, "invalid_grant") && has(message, "JWT Signature"))
                return "the service account's key was deleted or does not belong to that service account";
            if (is(error_code, "invalid_grant") && has(message, "email or User ID"))
                return "the service account e-mail, or the user it acts for, is wrong";
            if (code == 403 && is(error_code, "accessNotConfigured", "SERVICE_DISABLED"))
                return "the API is not enabled in the Google Cloud project of this client (APIs & Services > Library)";
            if (is(error_code, "invalid_grant") || has(message, "invalid_grant"))
                return "the refresh token was revoked or has expired (an OAuth app still in \"Testing\" loses its tokens after 7 days): connect the item again";
            if (code == 403 && is(error_code, "storageQuotaExceeded", "quotaExceeded"))
                return "the account's storage quota is used up";
            if (code == 403 && is(error_code, "insufficientPermissions", "insufficientFilePermissions", "ACCESS_TOKEN_SCOPE_INSUFFICIENT"))
                return "the token lacks the scope for this, or the file is not writable for this account";
            if (code == 403 && is(error_code, "dailyLimitExceeded"))
                return "the Google project's daily quota for this API is used up";
            return null;
        }
    }

    public static final Provider GDRIVE = new GoogleProvider("GDRIVE") {
        @Override
        public String hint(int code, String error_code, String message, Properties config) {
            // Drive-only hints are tried first; anything unmatched falls back to the shared Google
            // hints.
            if (is(error_code, "exportSizeLimitExceeded"))
                return "Drive exports a Google Docs file of up to 10 MB, and this one exports to more";
            if (code == 404 && is(error_code, "notFound"))
                return "the item is gone, or this account cannot see it";
            if (code == 403 && is(error_code, "teamDriveMembershipRequired"))
                return "the account is not a member of the shared drive";
            return super.hint(code, error_code, message, config);
        }
    };

    public static final Provider GSTORAGE = new GoogleProvider("GSTORAGE") {
        @Override
        public String hint(int code, String error_code, String message, Properties config) {
            // The bucket-check permission is tested before the general storage.objects. one; both
            // test the message text.
            if (code == 403 && has(message, "storage.buckets.get"))
                return "the account lacks storage.buckets.get on the bucket: grant it, or tick \"no bucket check\" on the item";
            if (code == 403 && has(message, "storage.objects."))
                return "the account lacks an object role on the bucket (Storage Object Admin, Creator or Viewer)";
            // Any 404 whose message mentions bucket is taken as a missing bucket.
            if (code == 404 && has(message, "bucket"))
                return "the bucket named in the item's URL does not exist";
            return super.hint(code, error_code, message, config);
        }
    };

    /**
     * Graph answers can carry two request ID headers; request-id is logged when present, else
     * client-request-id.
     */
    public static final Provider GRAPH = new Provider("GRAPH", "request-id", "client-request-id") {
        @Override
        public int classify(int code, String error_code) {
            if (code == 423) // item locked: retried as a fault
                return FAULT;
            return super.classify(code, error_code);
        }
        @Override
        public String hint(int code, String error_code, String message, Properties config) {
            // Entra codes can be in either field, so both are searched together; an empty
            // error_code only leaves a leading space.
            String entra = entraHint(error_code + " " + message);
            if (entra != null)
                return entra;
            if (code == 403 && is(error_code, "accessDenied"))
                return "the app lacks Files.ReadWrite.All or Sites.ReadWrite.All (application permissions need an admin's consent), or it has Sites.Selected without a grant on this site";
            if (code == 401 && is(error_code, "InvalidAuthenticationToken"))
                return "Graph refused the token: it expired, or it was issued for another resource or tenant";
            // 507 matches whatever the error code is.
            if (code == 507 || is(error_code, "quotaLimitReached"))
                return "the drive's storage quota is used up";
            return null;
        }
    };

    public static final Provider SHAREPOINT2 = new Provider("SHAREPOINT2", "sprequestguid", "request-id") {
        @Override
        public int classify(int code, String error_code) {
            // 423 is retried as a FAULT, the same as for GRAPH.
            if (code == 423)
                return FAULT;
            return super.classify(code, error_code);
        }
        @Override
        public String hint(int code, String error_code, String message, Properties config) {
            String entra = entraHint(error_code + " " + message);
            if (entra != null)
                return entra;
            if (code == 401 && has(message, "Unsupported app only token"))
                return "SharePoint's REST API takes app-only tokens issued with a certificate, not with a client secret: give the app a certificate";
            // Every 403 not matched above gets this hint, whatever its code.
            if (code == 403)
                return "the app has no access to this site: with Sites.Selected the site has to be granted to the app explicitly";
            return null;
        }
    };

    // Extraction

    static JSONObject json(String body) {
        // Returns null for anything that is not a JSON object, such as arrays, plain text, XML and
        // bodies that fail to parse, so callers fall back to XML.
        if (body == null)
            return null;
        String s = body.trim();
        // Checking the first character keeps XML and plain-text answers away from the JSON parser.
        if (!s.startsWith("{"))
            return null;
        try {
            Object o = JSONValue.parse(s);
            return o instanceof JSONObject ? (JSONObject) o : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Finds only the first exact start tag, so an element with attributes or a namespace prefix is
     * not found; returns "" rather than null.
     */
    static String xml(String body, String element) {
        if (body == null)
            return "";
        int a = body.indexOf("<" + element + ">");
        if (a < 0)
            return "";
        int b = body.indexOf("</" + element + ">", a);
        if (b < 0)
            return "";
        // Skips past the start tag: for "<Error><Code>NoSuchKey</Code>" and element Code, a is 7,
        // the text starts at 7 + 4 + 2 = 13, and "NoSuchKey" is returned.
        return body.substring(a + element.length() + 2, b).trim();
    }

    // Instance

    Sleeper sleeper = Thread::sleep;
    /**
     * bodySent maps the connection's body-sent time, which is compared against System time, onto
     * this clock, so a replaced clock still gets sensible send times.
     */
    Clock clock = System::currentTimeMillis;
    /**
     * Yields a fraction in [0, 1) that scales the backoff ceiling, so a wait is anything from 0 up
     * to just under the ceiling.
     */
    Dice dice = () -> ThreadLocalRandom.current().nextDouble();
    final GenericClient owner; // for config and logging; may be null
    public final Provider provider;
    public final String label;
    /**
     * volatile, so a value set by another thread shows up in later log lines and error texts; when
     * empty it is left out.
     */
    public volatile String account = ""; // shown in log lines and errors
    /**
     * Put in front of login failures judged refused, by failure() and by refusedLogin().
     */
    public static final String BAD_CREDENTIALS = "ERROR : Bad credentials : ";

    public CloudCall(GenericClient owner, Provider provider) {
        this(owner, provider, provider.name);
    }

    /**
     * label names the call in log lines, in the log tag (label + _CLIENT) and in error texts.
     */
    public CloudCall(GenericClient owner, Provider provider, String label) {
        this.owner = owner;
        this.provider = provider;
        this.label = label;
    }

    /** Runs the call; a call that does not only read marks the stats as changed before and after it. **/
    public Response run(String op, String path, String path2, int flags, Request req) throws Exception {
        // Anything reads() does not list counts as a write, a null or unknown op included; the
        // finally makes the second statsChanged run even when the call throws.
        boolean write = !reads(op);
        if (write)
            GenericClient.statsChanged();
        try {
            return runCall(op, path, path2, flags, req);
        } finally {
            if (write)
                GenericClient.statsChanged();
        }
    }

    /** Whether op only reads. **/
    static boolean reads(String op) {
        // A null op is not a read, so run() treats it as a write.
        if (op == null)
            return false;
        // LOGIN, LIST, STAT and DOWNLOAD match by prefix, the rest only exactly, so an op that
        // merely starts with GET or HEAD is a write.
        if (op.startsWith("LOGIN") || op.startsWith("LIST") || op.startsWith("STAT") || op.startsWith("DOWNLOAD")
                || op.equals("SEARCH"))
            return true;
        return op.equals("TOKEN") || op.equals("GET") || op.equals("HEAD")
                || op.equals("BLOCK_LIST") || op.equals("METADATA_GET");
    }

    Response runCall(String op, String path, String path2, int flags, Request req) throws Exception {
        // The Request's own count wins when it sets one; LOGIN then lowers it and ONCE or NO_RETRY
        // drop it to 0, so with the default of 6 a LOGIN call makes at most 3 tries.
        int max = req.maxRetries() >= 0 ? Math.min(req.maxRetries(), MOST_RETRIES) : maxRetries(
                owner == null ? null : owner.config);
        if ((flags & LOGIN) != 0)
            max = Math.min(max, LOGIN_RETRIES);
        if ((flags & (ONCE | NO_RETRY)) != 0)
            max = 0;
        // start anchors both MAX_CALL_MS and Response.ms across all attempts.
        long start = clock.now();
        long waited = 0L;
        // Shared by all attempts, so the token is renewed at most once per call.
        boolean renewed = false;
        // Counts unknown-host failures over the whole call, not just in a row; the second one ends
        // it.
        int unknown_host = 0;
        int attempt = 1;
        while (true) {
            Response r = new Response();
            r.attempts = attempt;
            Exception failure = null;
            URLConnection urlc = null;
            // Starts as FINAL so that a path which sets no verdict is not retried.
            int kind = FINAL;
            long try_start = clock.now();
            // -1 marks a step not reached; sending() uses these values to tell "not sent", "not
            // all sent" and "sent in" apart.
            long send_start = -1L, send_end = -1L, real_start = 0;
            // The gate is looked up from the config on every attempt, then told before the attempt
            // and after it, with the verdict and the status.
            SearchList.Gate gate = SearchList.gate(owner == null ? null : owner.config);
            if (gate != null)
                gate.before(op, path);
            try {
                // Each attempt gets a new connection from the Request.
                urlc = req.open(attempt);
                r.urlc = urlc;
                urlc.setResendOnFailure(false); // retries are done here, not by the connection
                send_start = clock.now();
                real_start = System.currentTimeMillis();
                req.send(urlc);
                // The connection's own body-sent time is preferred; without one, the current clock
                // time stands in.
                send_end = bodySent(urlc, send_start, real_start, clock.now());
                InputStream in = urlc.getInputStream(); // or the error body
                r.code = urlc.getResponseCode();
                r.reason = urlc.getResponseMessage() == null ? "" : urlc.getResponseMessage().trim();
                // A negative code is thrown into the catch below, so it is classified, and maybe
                // retried, like a connection failure.
                if (r.code < 0)
                    throw new IOException(label + " " + op + " " + path + ": no answer");
                // Read before the body is consumed and the connection disconnected.
                r.request_id = requestId(urlc);
                boolean ok = r.code >= 200 && r.code <= 299;
                // Only a 2xx answer is streamed; a failed answer with STREAM is read and
                // classified like any other, so its body ends up in r.body.
                if (ok && (flags & STREAM) != 0) {
                    // the body is left open for the caller
                    r.in = in;
                    r.ms = clock.now() - start;
                    log(2, line(op, path, path2, r, attempt, max, clock.now() - try_start) + sending(req, send_start, send_end));
                    if (attempt > 1)
                        log(1, label + " " + op + " " + path + " done after " + (attempt - 1) + " retries, " + waited
                                + " ms waited");
                    // This return skips the shared gate call further down, so the gate is told
                    // here, with verdict DONE and no server wait; the connection stays open for
                    // the caller.
                    if (gate != null)
                        gate.after(op, path, 0, r.code, -1L, "");
                    return r;
                }
                // The whole body is read and the connection closed before classifying, so a retry
                // never reuses the connection.
                r.body = URLConnection.consumeResponse(in);
                urlc.disconnect();
                if (!ok) {
                    // Error code and message are extracted only for non-2xx answers, and clean()
                    // cuts each to one line of at most 1000 characters.
                    r.error_code = clean(provider.errorCode(r.code, r.body, urlc));
                    r.message = clean(provider.errorMessage(r.body));
                }
                // Every answer is classified, non-2xx codes that a provider counts as done
                // included, such as Google's 308.
                kind = provider.classify(r.code, r.error_code);
                r.ms = clock.now() - start;
                log(2, line(op, path, path2, r, attempt, max, clock.now() - try_start) + sending(req, send_start, send_end));
                // The body of a failed answer is logged only at level 3, passed through
                // LogMask.clip with LOGGED_BODY.
                if (!ok && logs(3) && r.body.length() > 0)
                    log(3, label + " " + op + " " + path + " answer: " + LogMask.clip(r.body, LOGGED_BODY));
            } catch (Exception e) {
                // The connection is closed first so that nothing stays open before a retry;
                // disconnect() drops its own errors, so e is the exception that is kept.
                disconnect(urlc);
                failure = e;
                // For every provider, the verdict for an exception comes from S3Retry.classify.
                kind = S3Retry.classify(e);
                if (send_end < 0L) // no answer: how much of the body went out
                    send_end = bodySent(urlc, send_start, real_start, -1L);
                // The first unknown host keeps that verdict and may be retried; the second in the
                // same call is final, so its exception is thrown.
                if (e instanceof UnknownHostException && ++unknown_host >= 2)
                    kind = FINAL;
                r.ms = clock.now() - start;
                log(2, label + " " + op + " " + account() + "path=" + path + (path2 == null || path2.equals("") ? "" : " to=" + path2)
                        + " -> no answer (" + (clock.now() - try_start) + " ms, attempt " + attempt + "/" + (max + 1)
                        + ")" + sending(req, send_start, send_end) + " " + e);
            }
            if (gate != null)
                gate.after(op, path, kind, failure != null ? -1 : r.code,
                        kind == THROTTLED && failure == null ? serverWait(urlc, clock.now()) : -1L,
                        failure != null ? LogMask.mask(String.valueOf(failure))
                                : r.code + (r.error_code.equals("") ? "" : " " + r.error_code));
            // DONE returns the answer as it is; for a non-streamed answer the connection is
            // already closed.
            if (kind == DONE) {
                if (attempt > 1)
                    log(1, label + " " + op + " " + path + " done after " + (attempt - 1) + " retries, " + waited
                            + " ms waited");
                return r;
            }
            if (kind == AUTH) {
                // the token is renewed at most once per call
                if (!renewed && (flags & ONCE) == 0 && !req.cancelled()) {
                    // renewed is set before renewAuth runs, so a second 401 after a successful
                    // renewal becomes FINAL and is returned, not renewed again.
                    renewed = true;
                    boolean got = false;
                    try {
                        got = req.renewAuth();
                    } catch (Exception e) {
                        log(1, label + " " + op + " " + path + ": 401, and a new token could not be had: "
                                + LogMask.mask(String.valueOf(e)));
                        // The renewal failure replaces the 401: run throws this exception, and r
                        // is not returned.
                        throw e;
                    }
                    if (got) {
                        log(1, label + " " + op + " " + path + ": 401"
                                + (r.error_code.equals("") ? "" : " " + r.error_code) + ", trying again with a new token");
                        continue; // a renewed token does not use up a try
                    }
                }
                // Reached when the renewal was already used, when ONCE is set, when the call is
                // cancelled, or when renewAuth returned false.
                kind = FINAL;
            }
            // For an answer, FINAL returns it so that the caller can pass it to failure(), which
            // adds the provider's hint; for an exception, the original is rethrown.
            if (kind == FINAL) {
                if (failure != null)
                    throw failure;
                return r; // a final answer is returned, not thrown
            }

            String why = failure != null ? LogMask.mask(String.valueOf(failure)) : r.code
                    + (r.error_code.equals("") ? "" : " " + r.error_code);
            // attempt - 1 is the number of retries used so far: with max 2 (LOGIN), attempts 1 and
            // 2 may retry and attempt 3 stops, three tries in all.
            boolean stop = (attempt - 1) >= max || clock.now() - start >= MAX_CALL_MS || req.cancelled()
                    || Thread.currentThread().isInterrupted();
            if (!stop) {
                // urlc is passed only when there was an answer, so Retry-After is read from a real
                // response and ignored after an exception.
                long ms = delay(kind, attempt, failure == null ? urlc : null);
                // A wait that would end past the call budget is not started: 290000 ms into the
                // call, a 12000 ms wait would reach 302000, which is at least 300000, so the call
                // gives up now.
                if (clock.now() - start + ms < MAX_CALL_MS) {
                    log(1, label + " retry " + attempt + " of " + max + ": " + op + " " + path + ": " + why + ", waiting "
                            + ms + " ms");
                    // Only the first retry goes to the session log; later ones go to the client
                    // log alone.
                    if (attempt == 1)
                        logSession(label + " " + op + " " + path + ": " + why + ", trying again (at most " + max + " times)");
                    // The Request hears of the wait before it starts.
                    req.waiting(ms);
                    // pause returns false on cancel or interrupt, which drops through to giving
                    // up; the waited time and the attempt count grow only after a completed wait.
                    if (pause(ms, req)) {
                        waited += ms;
                        attempt++;
                        continue;
                    }
                }
            }
            // Reached for a THROTTLED or FAULT verdict with no retry left, with the budget spent,
            // or on a cancel or interrupt; failure() copies this flag into CloudFailure.passing.
            r.retryable = true;
            if (attempt > 1) {
                // Here attempt is the number of tries made.
                String line = label + " " + op + " " + path + " failed after " + attempt + " tries in " + ((clock.now() - start) / 1000L)
                        + " s: " + why;
                log(0, line);
                logSession(line);
            }
            // As for FINAL, an exception is rethrown and an answer is returned.
            if (failure != null)
                throw failure;
            return r;
        }
    }

    /** The exception for a failed answer, with the provider's hint; logged. **/
    public IOException failure(String what, String path, Response r) {
        // Same as the four-argument form, with the provider's own hint.
        return failure(what, path, r, null);
    }

    /** As failure(what, path, r), with detail_found in place of the provider's hint when not null. **/
    public IOException failure(String what, String path, Response r, String detail_found) {
        // A non-null detail_found replaces the provider's hint, for a caller that has found the
        // cause itself.
        String hint = detail_found != null ? detail_found : provider.hint(r.code, r.error_code, r.message,
                owner == null ? null : owner.config);
        // the server's own first sentence is added to the hint unless the hint already holds it
        String said = firstSentence(r.message);
        // For the hint "the Dropbox account is full" and the message "No space left. Free some
        // up." the detail is "the Dropbox account is full (No space left.)". With no hint the full
        // message is used, then the body clipped to 300, and then the HTTP reason.
        String detail = hint != null ? hint + (said.equals("") || hint.contains(said) ? "" : " (" + said + ")")
                : !r.message.equals("") ? r.message : LogMask.clip(r.body, 300);
        if (detail == null || detail.equals(""))
            detail = r.reason;
        // reason is the short form kept on the exception; text is the full line, used for the logs
        // and for getMessage.
        String reason = (r.code > 0 ? String.valueOf(r.code) : "no answer") + (r.error_code.equals("") ? "" : " " + r.error_code)
                + (detail == null || detail.equals("") ? "" : ": " + detail);
        String text = what + " failed: " + label + " " + path + (account.equals("") ? "" : " (" + account + ")") + ": "
                + (r.code > 0 ? String.valueOf(r.code) : "no answer")
                + (r.error_code.equals("") ? "" : " " + r.error_code) + (detail == null || detail.equals("") ? "" : ": " + detail);
        // For a Login, any 401 or 403, or a 400 with an OAuth refusal code, gets BAD_CREDENTIALS
        // in front.
        if (what.equals("Login") && refused(r))
            text = BAD_CREDENTIALS + text;
        // Masked once here, before both logs and the exception use it.
        text = LogMask.mask(text);
        // The request ID goes only into the client log line, not into the exception text.
        log(0, text + (r.request_id.equals("") ? "" : " (req=" + r.request_id + ")"));
        logSession(text);
        // code carries the HTTP status, and passing carries the Response's retryable flag.
        return new CloudFailure(text, LogMask.mask(reason), r.code, r.retryable);
    }

    /** The first sentence of a message, at most 200 characters. **/
    static String firstSentence(String m) {
        // A null message gives "".
        if (m == null)
            return "";
        m = m.trim();
        int end = m.length();
        // Each marker is searched, and the earliest one found after position 0 ends the sentence:
        // "Access denied. Check the key" gives "Access denied.", and "Denied [code 5]" gives
        // "Denied".
        for (String stop : new String[] { ". ", ".\r", ".\n", "\r", "\n", " [", " Trace ID:" }) {
            int i = m.indexOf(stop);
            if (i > 0 && i < end)
                end = stop.startsWith(".") ? i + 1 : i; // the period is part of the sentence
        }
        m = m.substring(0, end).trim();
        // Over 200 characters, the text is cut to 200 and "..." is added.
        return m.length() > 200 ? m.substring(0, 200) + "..." : m;
    }

    /** Whether the answer means the credentials were refused. */
    static boolean refused(Response r) {
        // Any 401 or 403 counts, whatever the error code; a 400 counts only with an OAuth refusal
        // code.
        if (r.code == 401 || r.code == 403)
            return true;
        return r.code == 400 && is(r.error_code, "invalid_grant", "invalid_client", "unauthorized_client");
    }

    /** The exception for a login the plugin itself found refused; logged. **/
    public IOException refusedLogin(String path, String why) {
        // For a refusal found by the plugin rather than by failure(): the text always starts with
        // BAD_CREDENTIALS, and the CloudFailure has code -1.
        String text = LogMask.mask(BAD_CREDENTIALS + "Login failed: " + label + " " + path
                + (account.equals("") ? "" : " (" + account + ")") + ": " + why);
        log(0, text);
        logSession(text);
        return new CloudFailure(text);
    }

    /** The exception for a failed token request, read from the error text when it holds an error code. **/
    public IOException tokenFailure(String path, Throwable t) {
        // A CloudFailure was already built and logged, so it is passed through rather than logged
        // twice.
        if (t instanceof CloudFailure)
            return (IOException) t;
        String m = t.getMessage() == null ? "" : t.getMessage();
        // The exception text is parsed as if it were an answer body, so a JSON or XML error
        // carried in it yields a code; the null urlc keeps AZURE off the header.
        String error_code = provider.errorCode(400, m, null);
        if (error_code != null && !error_code.equals("")) {
            Response r = new Response();
            // invalid_client becomes 401, which refused() always accepts; other codes become 400,
            // which it accepts only for invalid_grant and unauthorized_client.
            r.code = is(error_code, "invalid_client") ? 401 : 400;
            r.body = m;
            r.error_code = error_code;
            r.message = provider.errorMessage(m);
            return failure("Login", path, r);
        }
        // Without a code, the exception is reported as a failure without an answer.
        return failure("Login", path, t);
    }

    /** The exception for a failure without an answer, with the provider's hint; logged. A CloudFailure is passed on as it is. **/
    public IOException failure(String what, String path, Throwable t) {
        // A CloudFailure is passed through so that it is not wrapped and logged a second time.
        if (t instanceof CloudFailure)
            return (IOException) t;
        // The hint comes from the throwable alone; the reason kept on the exception is that hint,
        // or "no answer".
        String hint = provider.hint(t, owner == null ? null : owner.config);
        String text = LogMask.mask(what + " failed: " + label + " " + path
                + (account.equals("") ? "" : " (" + account + ")") + ": " + (hint != null ? hint + " (" + t + ")" : String.valueOf(t)));
        log(0, text);
        logSession(text);
        // These exceptions keep code -1 and passing false.
        IOException e = new CloudFailure(text, hint != null ? hint : "no answer");
        // The original exception is kept as the cause.
        e.initCause(t);
        return e;
    }

    /** The word for an op in error messages. **/
    public static String what(String op) {
        // op must not be null; ops not listed come back unchanged, and TOKEN is reported as Login.
        if (op.startsWith("UPLOAD"))
            return "Upload";
        if (op.startsWith("DOWNLOAD"))
            return "Download";
        if (op.startsWith("LIST"))
            return "List";
        if (op.startsWith("STAT"))
            return "Stat";
        if (op.startsWith("LOGIN") || op.startsWith("TOKEN"))
            return "Login";
        if (op.startsWith("DELETE"))
            return "Delete";
        if (op.startsWith("RENAME"))
            return "Rename";
        if (op.startsWith("MKDIR"))
            return "Makedir";
        if (op.startsWith("METADATA"))
            return "Set metadata";
        return op;
    }

    /** A failed cloud call: the full text, a short reason, the status code and whether the failure was retryable. */
    public static class CloudFailure extends IOException {
        /**
         * Never null: the constructor turns a null reason into "".
         */
        public final String reason;
        /**
         * -1 when there was no answer.
         */
        public final int code;
        // true when the call gave up on a retryable failure
        public final boolean passing;

        CloudFailure(String s) {
            this(s, "");
        }

        CloudFailure(String s, String reason) {
            this(s, reason, -1, false);
        }

        CloudFailure(String s, String reason, int code, boolean passing) {
            super(s);
            this.reason = reason == null ? "" : reason;
            this.code = code;
            this.passing = passing;
        }
    }

    /** When the body was sent, on the clock, or otherwise when the connection does not know. **/
    static long bodySent(URLConnection urlc, long send_start, long real_start, long otherwise) {
        // Maps the connection's body-sent time, a System time, onto the call's clock: real_start
        // 1000, sent at 1400 and send_start 50 give 450. A missing time, or one before real_start,
        // yields otherwise.
        long at = urlc == null ? 0L : urlc.getBodySentTime();
        return at > 0 && at >= real_start ? send_start + (at - real_start) : otherwise;
    }

    /**
     * What was sent and how long sending took, for the log: the request's
     * detail and the body size.
     */
    static String sending(Request req, long send_start, long send_end) {
        // detail and bodyLength come from the Request; an empty detail with a negative length
        // leaves the log line without a bracket.
        String detail = req.detail();
        long length = req.bodyLength();
        if ((detail == null || detail.equals("")) && length < 0)
            return "";
        StringBuffer sb = new StringBuffer(" [");
        if (detail != null && !detail.equals(""))
            sb.append(detail);
        if (length >= 0) {
            // sb starts as " [", so a length over 2 means a detail was written and a separator is
            // needed.
            if (sb.length() > 2)
                sb.append(", ");
            sb.append(length).append(" bytes ");
            // With both times the part reads like " [detail, 1048576 bytes sent in 812 ms]"; a
            // send_start of -1 means open() failed before sending began.
            if (send_end >= 0)
                sb.append("sent in ").append(send_end - send_start).append(" ms");
            else if (send_start >= 0)
                sb.append("not all sent"); // sending started but did not finish
            else
                sb.append("not sent");
        }
        return sb.append(']').toString();
    }

    /** The log line of one answer. **/
    String line(String op, String path, String path2, Response r, int attempt, int max, long ms) {
        // Builds a line such as "B2 LIST path=/a -> 503 (120 ms, attempt 2/7)": with max 6 there
        // are 7 tries in all.
        StringBuffer sb = new StringBuffer();
        sb.append(label).append(' ').append(op).append(' ').append(account());
        sb.append("path=").append(path);
        if (path2 != null && !path2.equals(""))
            sb.append(" to=").append(path2);
        sb.append(" -> ").append(r.code);
        if (!r.error_code.equals(""))
            sb.append(' ').append(r.error_code);
        sb.append(" (").append(ms).append(" ms, attempt ").append(attempt).append('/').append(max + 1);
        if (!r.request_id.equals(""))
            sb.append(", req=").append(r.request_id);
        sb.append(')');
        if (!r.message.equals(""))
            sb.append(' ').append(r.message.length() > 300 ? r.message.substring(0, 300) + "..." : r.message);
        return LogMask.mask(sb.toString());
    }

    String account() {
        // The trailing space lets callers put it straight before "path=".
        return account.equals("") ? "" : "account=" + account + " ";
    }

    String requestId(URLConnection urlc) {
        // Request ID headers are tried in the Provider's order.
        for (int x = 0; x < provider.request_ids.length; x++) {
            String v = urlc.getHeaderField(provider.request_ids[x]);
            if (v != null && !v.trim().equals(""))
                return v.trim();
        }
        return "";
    }

    static String clean(String s) {
        // A null becomes "", so the Response's error fields are never null.
        if (s == null)
            return "";
        // one line, at most 1000 characters
        s = s.replace('\r', ' ').replace('\n', ' ').trim();
        return s.length() > 1000 ? s.substring(0, 1000) + "..." : s;
    }

    boolean pause(long ms, Request req) {
        // Sleeps in SLEEP_SLICE pieces, 600 ms as 250, 250 and 100, checking cancelled() after
        // each; an interrupt is flagged on the thread again and ends the wait. Returns true only
        // for a full wait with no cancel or interrupt.
        long left = ms;
        while (left > 0) {
            long slice = Math.min(SLEEP_SLICE, left);
            try {
                sleeper.sleep(slice);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            left -= slice;
            if (req.cancelled())
                return false;
        }
        return !Thread.currentThread().isInterrupted();
    }

    /**
     * The wait before the next attempt: exponential backoff with full jitter,
     * or what the server asked for in Retry-After, at most MOST_SERVER_WAIT.
     */
    long delay(int kind, int retry, URLConnection urlc) {
        // retry is the attempt just made: a THROTTLED wait after attempt 3 has the ceiling
        // min(30000, 1000 << 2) = 4000, and a roll of 0.5 gives 2000 ms.
        long base = kind == THROTTLED ? BASE_THROTTLED : BASE_FAULT;
        long ceiling = MAX_WAIT;
        if (retry - 1 < 20) // keeps the shift from overflowing
            ceiling = Math.min(MAX_WAIT, base << Math.max(0, retry - 1));
        long wait = (long) (dice.roll() * ceiling);
        long server = serverWait(urlc, clock.now());
        // A Retry-After replaces the jittered wait entirely, even when it is shorter: "120" gives
        // 120000, cut to 60000, and "0" retries at once.
        if (server >= 0)
            wait = Math.min(server, MOST_SERVER_WAIT);
        return wait;
    }

    /** Retry-After in ms, as delta-seconds ("120") or an HTTP-date; -1 when absent or unreadable. **/
    static long serverWait(URLConnection urlc, long now) {
        // Without a connection, as after an exception, there is no server wait.
        if (urlc == null)
            return -1L;
        String v = urlc.getHeaderField("Retry-After");
        if (v == null)
            return -1L;
        v = v.trim();
        // One to seven digits are read as seconds, so "120" gives 120000 ms; anything else, a
        // negative number included, is tried as an RFC 1123 date.
        if (v.matches("[0-9]{1,7}"))
            return Long.parseLong(v) * 1000L;
        try {
            long at = ZonedDateTime.parse(v, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
            // A date already past gives 0, not a negative wait.
            return Math.max(0L, at - now);
        } catch (Exception e) {
            return -1L;
        }
    }

    /** cloud_max_retries from the config, else the crushmft.cloud_max_retries system property, else DEFAULT_RETRIES; kept within 0 and MOST_RETRIES. **/
    static int maxRetries(Properties config) {
        // Each source is used only when it holds a parseable integer, otherwise the next one is
        // tried, so "abc" in the config falls through to the system property. The clamp then turns
        // "250" into 100 and "-3" into 0.
        int n = number(config == null ? null : config.getProperty("cloud_max_retries"));
        if (n == Integer.MIN_VALUE)
            n = number(System.getProperty("crushmft.cloud_max_retries"));
        if (n == Integer.MIN_VALUE)
            n = DEFAULT_RETRIES;
        return Math.max(0, Math.min(MOST_RETRIES, n));
    }

    /**
     * Integer.MIN_VALUE marks a missing, blank or unreadable value.
     */
    private static int number(String v) {
        if (v == null || v.trim().equals(""))
            return Integer.MIN_VALUE;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Errors from disconnect are dropped, so the failure being handled is the one reported.
     */
    private static void disconnect(URLConnection urlc) {
        try {
            if (urlc != null)
                urlc.disconnect();
        } catch (Exception e) {}
    }

    // logging

    boolean logs(int level) {
        // Without an owner nothing is logged, whatever Common.logs says.
        return owner != null && Common.logs(level);
    }

    void log(int level, String s) {
        // All logging needs an owner; a CloudCall without one runs silently.
        if (owner != null)
            owner.log(tag(), level, s);
    }

    String tag() {
        // For the label B2 this gives "B2_CLIENT".
        return label + "_CLIENT";
    }

    void logSession(String s) {
        // The session line gets CR LF appended, with no tag or level.
        if (owner != null)
            owner.log(s + "\r\n");
    }

    // Helpers for requests

    /** A Range header value from startPos to endPos, or null for the whole file; a negative endPos leaves the end open. **/
    public static String range(long startPos, long endPos) {
        // (0, -1) and (-5, -1) give null, the whole file; (100, -1) gives "bytes=100-", (0, 499)
        // gives "bytes=0-499", and a negative start with an end is raised to 0.
        if (startPos <= 0 && endPos < 0)
            return null;
        return "bytes=" + Math.max(0, startPos) + "-" + (endPos >= 0 ? String.valueOf(endPos) : "");
    }

    /** The SHA-256 of s, in hex. **/
    public static String secretKey(String s) {
        try {
            // The text is encoded as UTF-8, and each byte of the digest is written as two
            // lowercase hex digits, 64 characters in all.
            byte[] b = MessageDigest.getInstance("SHA-256").digest(String.valueOf(s).getBytes("UTF8"));
            StringBuilder sb = new StringBuilder();
            for (int x = 0; x < b.length; x++)
                sb.append(Character.forDigit((b[x] >> 4) & 0x0f, 16)).append(Character.forDigit((b[x] & 0x0f), 16));
            return sb.toString();
        } catch (Exception e) {
            // A failure becomes an unchecked exception, so callers need no catch.
            throw new IllegalStateException("SHA-256: " + e);
        }
    }

    /**
     * The body of a download. A failed answer, or a 200 to a request from a
     * byte past 0 (the range was ignored), is read, the connection closed and
     * an IOException thrown.
     */
    public static InputStream downloadBody(URLConnection urlc, String protocol, String path, long startPos) throws IOException {
        // The stream is taken before the status, as in runCall; it is handed back open only on
        // success.
        InputStream in = urlc.getInputStream();
        int code = urlc.getResponseCode();
        // A 200 answer to a request that starts past byte 0 means the range was ignored; a 206,
        // the answer to a range, is accepted like any other 2xx.
        if (code >= 200 && code <= 299 && !(code == 200 && startPos > 0))
            return in;
        String body = "";
        try {
            // If reading the error body fails, the exception's text takes its place, so the thrown
            // message still says something.
            body = URLConnection.consumeResponse(in);
        } catch (Exception e) {
            body = e.toString();
        }
        String message = urlc.getResponseMessage();
        // The connection is closed before throwing; only the success path hands it to the caller
        // still open.
        urlc.disconnect();
        if (code == 200)
            throw new IOException(protocol + " download error. Path: " + path + " Error: the server sent the whole file to a request"
                    + " from byte " + startPos + " (it ignored the range).");
        throw new IOException(protocol + " download error. Path: " + path + " Error: " + code + " " + (message == null ? "" : message)
                + (body.equals("") ? "" : " " + LogMask.clip(body, LOGGED_BODY)));
    }
}
