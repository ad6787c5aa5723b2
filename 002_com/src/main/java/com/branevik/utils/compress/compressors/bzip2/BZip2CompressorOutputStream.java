/*
 * The bzip2 writer the OpenPGP code names, joined to commons-compress's implementation.
 */
package com.branevik.utils.compress.compressors.bzip2;

import java.io.IOException;
import java.io.OutputStream;

public class BZip2CompressorOutputStream extends org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream {

	public BZip2CompressorOutputStream(OutputStream out) throws IOException {
		super(out);
	}
}
