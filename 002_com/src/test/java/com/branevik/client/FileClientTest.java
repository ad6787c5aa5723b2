package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileClientTest {
	@Test
	void localFolders(@TempDir Path dir) throws Exception {
		GenericClient c = Common.getClient("file:///", "test", null);
		assertInstanceOf(FileClient.class, c);
		// The canonical path gets forward slashes and a trailing slash.
		MemoryClientTest.exercise(c, dir.toFile().getCanonicalPath().replace('\\', '/') + "/");
	}
}
