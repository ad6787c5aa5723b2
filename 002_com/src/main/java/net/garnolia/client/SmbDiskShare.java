/*
 * A connected disk share (tree). It is connected while its tree and connection are; close()
 * disconnects the tree once and then runs the callbacks given to onClosed (a callback added after
 * the close runs at once).
 */
package net.garnolia.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import com.hierynomus.smbj.share.DiskShare;

import net.garnolia.client.util.SmbLog;

public final class SmbDiskShare implements Closeable {
    private static final SmbLog LOG = SmbLog.of(SmbDiskShare.class);

    private final SmbConnection connection;
    private final DiskShare share;
    private final AtomicBoolean closed = new AtomicBoolean();
    private final List<Runnable> onClosed = new CopyOnWriteArrayList<>();

    SmbDiskShare(SmbConnection connection, DiskShare share) {
        this.connection = connection;
        this.share = share;
    }

    public void onClosed(Runnable callback) {
        onClosed.add(callback);
        if (closed.get() && onClosed.remove(callback)) callback.run();
    }

    public boolean isConnected() {
        return !closed.get() && share.isConnected() && connection.isConnected();
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) return;
        try {
            share.close();
        } catch (IOException | RuntimeException e) {
            LOG.warn("disconnecting " + share.getSmbPath() + " failed", e);
        }
        for (Runnable r : onClosed) if (onClosed.remove(r)) r.run();
    }

    @Override public String toString() {
        return "SmbDiskShare[" + share.getSmbPath() + (isConnected() ? "]" : ", closed]");
    }
}
