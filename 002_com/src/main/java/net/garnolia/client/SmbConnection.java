/*
 * One SMB2/3 connection to a server: open() connects and negotiates the dialect, authenticate()
 * sets up a session with the given credentials. The wire work is done by smbj, one SMBClient per
 * connection so that no connection is shared behind the caller's back. The server's refusals
 * (smbj's SMBApiException) reach callers as SmbException. close() drops the link without a logoff;
 * it is idempotent, may be re-entered (closing a share's stack calls it again) and throws nothing
 * checked.
 */
package net.garnolia.client;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.connection.Connection;

import net.garnolia.client.util.SmbLog;

public final class SmbConnection {
    private static final SmbLog LOG = SmbLog.of(SmbConnection.class);

    private final SMBClient client;
    private final Connection connection;
    private final String host;
    private final AtomicBoolean closed = new AtomicBoolean();

    private SmbConnection(SMBClient client, Connection connection, String host) {
        this.client = client;
        this.connection = connection;
        this.host = host;
    }

    public static SmbConnection open(String host, int port, SmbConfig config) throws IOException {
        SMBClient client = new SMBClient(com.hierynomus.smbj.SmbConfig.builder()
                .withReadBufferSize(config.maxReadSize())
                .withWriteBufferSize(config.maxWriteSize())
                .withTransactBufferSize(config.transactBufferSize()).build());
        try {
            Connection c = client.connect(host, port);
            LOG.debug("connected to {0}:{1} ({2})", host, port, c.getNegotiatedProtocol());
            return new SmbConnection(client, c, host);
        } catch (SMBRuntimeException e) {
            client.close();
            throw failed("connecting to " + host + ":" + port, e);
        } catch (IOException | RuntimeException e) {
            client.close();
            throw e;
        }
    }

    public SmbSession authenticate(SmbCredentials credentials) throws IOException {
        String password = credentials.password() == null ? "" : credentials.password();
        try {
            return new SmbSession(this, connection.authenticate(new AuthenticationContext(
                    credentials.user(), password.toCharArray(), credentials.domain())));
        } catch (SMBRuntimeException e) {
            throw failed("logging on to " + host + " as " + credentials.user(), e);
        }
    }

    static SmbException failed(String what, Exception e) {
        SmbException x = new SmbException(what + " failed: " + e.getMessage());
        x.initCause(e);
        return x;
    }

    public boolean isConnected() {
        return !closed.get() && connection.isConnected();
    }

    public String host() {
        return host;
    }

    public void close() {
        if (!closed.compareAndSet(false, true)) return;
        try {
            // forced: sessions log off in SmbSession.close(), and a logoff on a link that dropped
            // would wait out the response timeout
            connection.close(true);
        } catch (IOException | RuntimeException e) {
            LOG.warn("closing the connection to " + host + " failed", e);
        } finally {
            client.close();
        }
    }

    @Override public String toString() {
        return "SmbConnection[" + host + (isConnected() ? "]" : ", closed]");
    }
}
