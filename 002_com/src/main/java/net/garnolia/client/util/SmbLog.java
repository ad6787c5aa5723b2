/*
 * The SMB client's logger: hands on to Common.log with the class's simple name as the tag,
 * debug at level 2 ({0}-style patterns, numbers shown plainly), warnings at level 0.
 */
package net.garnolia.client.util;

import java.text.MessageFormat;

import com.branevik.client.Common;

public final class SmbLog {
    private final String tag;

    private SmbLog(String tag) {
        this.tag = tag;
    }

    public static SmbLog of(Class<?> c) {
        return new SmbLog(c.getSimpleName());
    }

    public void debug(String pattern, Object... args) {
        if (!Common.logs(2)) return;
        for (int i = 0; i < args.length; i++) if (args[i] instanceof Number) args[i] = String.valueOf(args[i]);
        Common.log(tag, 2, MessageFormat.format(pattern, args));
    }

    public void warn(String message, Throwable e) {
        Common.log(tag, 0, message + ": " + e);
    }
}
