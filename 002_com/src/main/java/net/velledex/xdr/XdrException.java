package net.velledex.xdr;

import java.io.IOException;

/** Thrown when XDR data ends early or holds a value out of range. */
public class XdrException extends IOException {
  public XdrException(String message) {
    super(message);
  }
}
