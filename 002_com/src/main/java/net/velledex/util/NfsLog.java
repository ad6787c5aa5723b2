package net.velledex.util;

import com.branevik.client.Common;

/** The RPC server's log: String.format patterns into the project's log (Common.log) under the tag RPC. */
public final class NfsLog {
  private NfsLog() {}

  public static void info(String fmt, Object... args) {
    Common.log("RPC", 0, String.format(fmt, args));
  }

  public static void warn(String fmt, Object... args) {
    Common.log("RPC", 0, "WARN " + String.format(fmt, args));
  }

  public static void debug(String fmt, Object... args) {
    if (Common.logs(2)) {
      Common.log("RPC", 2, String.format(fmt, args));
    }
  }

  public static void error(Throwable t, String fmt, Object... args) {
    Common.log("RPC", 0, "ERROR " + String.format(fmt, args));
    Common.log("RPC", 0, t);
  }
}
