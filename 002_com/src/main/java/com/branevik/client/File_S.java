package com.branevik.client;

import java.io.File;

/** A java.io.File made from a path string, for code that names its files through this type. */
public class File_S extends File {
	private static final long serialVersionUID = 1L;

	public File_S(String path) {
		super(path);
	}
}
