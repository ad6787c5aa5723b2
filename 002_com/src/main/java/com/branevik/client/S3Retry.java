package com.branevik.client;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/** Judges an exception from a cloud call with CloudCall's verdicts: worth another try, or final. */
public class S3Retry {
	public static int classify(Exception e) {
		// CloudCall makes the second unknown host of one call final.
		if (e instanceof UnknownHostException)
			return CloudCall.FAULT;
		// Nothing listens there, or there is no way to it: trying again changes nothing.
		if (e instanceof ConnectException || e instanceof NoRouteToHostException)
			return CloudCall.FINAL;
		String m = String.valueOf(e.getMessage()).toLowerCase();
		if (m.indexOf("slowdown") >= 0 || m.indexOf("slow down") >= 0 || m.indexOf("throttl") >= 0 || m.indexOf("too many requests") >= 0)
			return CloudCall.THROTTLED;
		// Timeouts, resets, broken pipes, a cut-off answer or none at all.
		if (e instanceof SocketTimeoutException || e instanceof SocketException || e instanceof EOFException || e.getClass() == IOException.class)
			return CloudCall.FAULT;
		return CloudCall.FINAL;
	}
}
