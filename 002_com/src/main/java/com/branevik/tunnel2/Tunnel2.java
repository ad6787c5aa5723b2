package com.branevik.tunnel2;

import com.branevik.client.Common;

/** The transfer log of the drive's file layer. */
public class Tunnel2 {
	public static void msg(String s) {
		Common.log("TUNNEL", 1, s);
	}
}
