package com.branevik.client;

import com.sshtools.common.logger.Log;
import com.sshtools.common.logger.RootLoggerContext;

import java.io.File;

/**
 * The SSH library's logger: its messages go to Common.log (ERROR at level 0, WARN 1, INFO 2, DEBUG 3,
 * TRACE 4), and each one is shown to SFTPSynergyRelay.note. INFO is always on, since the library
 * reports transport errors ("Transport error {} {}") at INFO.
 */
public class SFTPSynergyLog implements RootLoggerContext {
	public boolean isLogging(Log.Level level) {
		return level != Log.Level.NONE && (level.ordinal() <= Log.Level.INFO.ordinal() || Common.logs(level.ordinal() - 1));
	}

	public void log(Log.Level level, String msg, Throwable e, Object... args) {
		String s = format(msg, args);
		SFTPSynergyRelay.note(s);
		Common.log("SSH_CLIENT", level.ordinal() - 1, s);
		if (e != null) Common.log("SSH_CLIENT", level.ordinal() - 1, e);
	}

	/** Fills the library's "{}" places with args in turn. */
	static String format(String msg, Object... args) {
		if (msg == null || args == null) return msg;
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		for (int x = 0; x < args.length; x++) {
			int i = msg.indexOf("{}", pos);
			if (i < 0) break;
			sb.append(msg, pos, i).append(args[x]);
			pos = i + 2;
		}
		return sb.append(msg.substring(pos)).toString();
	}

	public void raw(Log.Level level, String msg) {
		Common.log("SSH_CLIENT", level.ordinal() - 1, msg);
	}

	public void newline() {
	}

	public void close() {
	}

	public void shutdown() {
	}

	public void reset() {
	}

	/** Common.log is the one place the library's log goes; console and file sinks are not kept. */
	public void enableConsole(Log.Level level) {
	}

	public void enableFile(Log.Level level, String name) {
	}

	public void enableFile(Log.Level level, File file) {
	}

	public void enableFile(Log.Level level, File file, int count, long size) {
	}

	public String getProperty(String key, String def) {
		return System.getProperty(key, def);
	}
}
