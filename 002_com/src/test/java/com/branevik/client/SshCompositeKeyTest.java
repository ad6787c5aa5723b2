/*
 * Checks both composite key types once SFTPSynergyBC.init has run. A signature must verify for its
 * own key and message, including when wrapped by CompositeSignatureUtils. It must fail for a
 * changed message, for another key of the same type, and for a flipped bit at either end of the
 * signature. The key is then decoded from its SSH blob; the result must equal the original, keep
 * the same algorithm name and encoding, and still verify.
 */
package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import com.sshtools.common.publickey.SshPublicKeyFileFactory;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.ssh.components.SshPublicKey;
import com.sshtools.common.ssh.components.jce.CompositeSignatureUtils;
import com.sshtools.common.ssh.components.jce.SshMldsa44Ed25519PrivateKey;
import com.sshtools.common.ssh.components.jce.SshMldsa87P384PrivateKey;

import org.junit.jupiter.api.Test;

public class SshCompositeKeyTest {
	@Test
	void signVerifyAndBlobRoundTrip() throws Exception {
		// the program's setup registers the two key types with the library
		SFTPSynergyBC.init();
		// Two pairs per type, so the second key of each type serves as the wrong key.
		SshKeyPair[][] pairs = { { SshMldsa44Ed25519PrivateKey.generateKeyPair(), SshMldsa44Ed25519PrivateKey.generateKeyPair() }, { SshMldsa87P384PrivateKey.generateKeyPair(), SshMldsa87P384PrivateKey.generateKeyPair() } };
		byte[] msg = "the exchange hash".getBytes("UTF-8");
		for (SshKeyPair[] p : pairs) {
			SshPublicKey pub = p[0].getPublicKey();
			String alg = pub.getSigningAlgorithm();
			byte[] sig = p[0].getPrivateKey().sign(msg, alg);
			assertTrue(pub.verifySignature(sig, msg), alg);
			assertTrue(pub.verifySignature(CompositeSignatureUtils.wrapSignature(alg, sig), msg), alg);
			// Only the case of the last character differs from msg.
			assertFalse(pub.verifySignature(sig, "the exchange hasH".getBytes("UTF-8")), alg);
			assertFalse(p[1].getPublicKey().verifySignature(sig, msg), alg);
			// both halves must hold: a change in either the ML-DSA or the classical half fails
			byte[] bad = sig.clone();
			bad[0] ^= 1;
			assertFalse(pub.verifySignature(bad, msg), alg);
			bad = sig.clone();
			bad[bad.length - 1] ^= 1;
			assertFalse(pub.verifySignature(bad, msg), alg);

			// Decodes from the SSH wire encoding the key produced, to check that it reads back the
			// same.
			SshPublicKey back = SshPublicKeyFileFactory.decodeSSH2PublicKey(pub.getEncoded());
			assertEquals(pub, back, alg);
			assertEquals(alg, back.getAlgorithm());
			assertArrayEquals(pub.getEncoded(), back.getEncoded(), alg);
			assertTrue(back.verifySignature(sig, msg), alg);
		}
	}
}
