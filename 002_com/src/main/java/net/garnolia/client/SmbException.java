/* An SMB operation failed: the server refused it (logon, tree connect) or the client is closed. */
package net.garnolia.client;

import java.io.IOException;

public class SmbException extends IOException {
    public SmbException(String message) {
        super(message);
    }
}
