/* An SMB2 structure could not be decoded (too short or malformed); unchecked. */
package net.garnolia.client.smb2;

public class Smb2DecodeException extends RuntimeException {
    public Smb2DecodeException(String message) {
        super(message);
    }
}
