/*
 * An authenticated session on an SmbConnection: connectShare() connects a disk share's tree,
 * close() logs off (idempotent, nothing checked thrown).
 */
package net.garnolia.client;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.Share;

import net.garnolia.client.util.SmbLog;

/**
 * Wraps an smbj Session on its SmbConnection. connectShare asks the session for the named tree.
 * smbj runtime failures come back as SmbException through SmbConnection.failed. A tree that is not
 * a DiskShare is closed, with any failure there only logged, and then refused, so callers get an
 * SmbDiskShare or an exception. close logs off once, since compareAndSet lets only one caller
 * through; a failed logoff is logged as a warning, and the connection is left open.
 */
public final class SmbSession {
    private static final SmbLog LOG = SmbLog.of(SmbSession.class);

    private final SmbConnection connection;
    private final Session session;
    private final AtomicBoolean closed = new AtomicBoolean();

    SmbSession(SmbConnection connection, Session session) {
        this.connection = connection;
        this.session = session;
    }

    public SmbDiskShare connectShare(String name) throws IOException {
        Share share;
        try {
            share = session.connectShare(name);
        } catch (SMBRuntimeException e) {
            throw SmbConnection.failed("connecting the share " + name + " on " + connection.host(), e);
        }
        if (share instanceof DiskShare disk) return new SmbDiskShare(connection, disk);
        try { share.close(); } catch (IOException | RuntimeException e) { LOG.warn("closing " + name + " failed", e); }
        throw new SmbException(name + " on " + connection.host() + " is not a disk share");
    }

    public void close() {
        if (!closed.compareAndSet(false, true)) return;
        try {
            session.logoff();
        } catch (IOException | RuntimeException e) {
            LOG.warn("logging off from " + connection.host() + " failed", e);
        }
    }
}
