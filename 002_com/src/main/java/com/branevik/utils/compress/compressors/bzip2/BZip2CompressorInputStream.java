/*
 * The bzip2 reader the OpenPGP code names, joined to commons-compress's implementation.
 */
package com.branevik.utils.compress.compressors.bzip2;

import java.io.IOException;
import java.io.InputStream;

public class BZip2CompressorInputStream extends org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream {

	public BZip2CompressorInputStream(InputStream in, boolean decompressConcatenated) throws IOException {
		super(in, decompressConcatenated);
	}
}
