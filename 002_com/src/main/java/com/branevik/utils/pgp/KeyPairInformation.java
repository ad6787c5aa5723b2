/*
 * The key rings of a key pair: one public and one secret KeyRing, either of which may be missing,
 * and the text of the Version header written into ASCII armor.
 */
package com.branevik.utils.pgp;

import com.branevik.utils.openpgp.KeyRing;

import java.io.Serializable;

public class KeyPairInformation implements Serializable {

	private static final long serialVersionUID = 1L;

	public KeyRing publicRing;
	public KeyRing secretRing;
	protected String asciiVersionHeader = "BraneVik OpenPGP";

	public KeyPairInformation() {
	}

	public KeyPairInformation(KeyRing publicRing, KeyRing secretRing) {
		this.publicRing = publicRing;
		this.secretRing = secretRing;
	}

	public void setPublicKeyRing(KeyRing r) {
		publicRing = r;
	}

	public void setPrivateKeyRing(KeyRing r) {
		secretRing = r;
	}
}
