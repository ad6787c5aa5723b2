package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import stubs.aws.GlacierService;

public class GlacierClientTest {
	@Test
	void signsAsAwsExpects() throws Exception {
		// the worked example of the Glacier developer guide (PUT /-/vaults/examplevault)
		String auth = GlacierClient.authorization("PUT", "/-/vaults/examplevault", null, "glacier.us-east-1.amazonaws.com", "20120525T002453Z", new byte[0], "AKIAIOSFODNN7EXAMPLE", "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY", "us-east-1");
		assertEquals("AWS4-HMAC-SHA256 Credential=AKIAIOSFODNN7EXAMPLE/20120525/us-east-1/glacier/aws4_request, SignedHeaders=host;x-amz-date;x-amz-glacier-version, Signature=3ce5b2f2fffac9262b4da9256f8d086b4aaf42eba5f111c21681a65a127b7c2a", auth);
	}

	@Test
	void inventoryJob() throws Exception {
		GlacierService aws = new GlacierService("AKID", "sec/ret");
		aws.addArchive("v1", "arch1", "a.txt", "2024-02-03T04:05:06Z", 5);
		aws.pollsUntilDone = 1;
		int port = aws.start();
		try {
			GenericClient c = Common.getClient("glacier://AKID:sec%2Fret@glacier.eu-west-1.amazonaws.com/v1/", "test", null);
			c.setConfig("glacier_endpoint", "http://127.0.0.1:" + port);
			GlacierClient g = (GlacierClient) c;
			assertEquals("eu-west-1", g.region());
			c.login("AKID", "sec/ret", "");
			assertEquals("v1", g.getVaultName());
			c.list("/v1/", new java.util.Vector());
			String job = g.createGetInventoryJob();
			assertThrows(Exception.class, () -> g.downloadInventory(job));
			assertEquals("InProgress", g.getJobStatus(job));
			assertEquals("Succeeded", g.getJobStatus(job));
			assertTrue(g.downloadInventory(job).contains("\"ArchiveId\":\"arch1\""));
			// a wrong secret and an unknown vault are refused with the service's own words
			c.login("AKID", "wrong", "");
			assertTrue(assertThrows(Exception.class, () -> g.getJobStatus(job)).getMessage().contains("403 InvalidSignatureException"));
			c.login("AKID", "sec/ret", "");
			assertTrue(assertThrows(Exception.class, () -> c.list("/nosuch/", new java.util.Vector())).getMessage().contains("404 ResourceNotFoundException"));
		} finally {
			aws.stop();
		}
	}
}
