package com.branevik.test;

/** Small helpers for the test tools. */
public class Utils {
	/** The folder path with a trailing "/". */
	public static String dir(String path) {
		return path.endsWith("/") || path.endsWith("\\") ? path : path + "/";
	}
}
