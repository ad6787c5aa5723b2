// Stand-in for Alfresco JLAN's org.alfresco.jlan.server.auth.NTLanManAuthContext (JLAN is not
// served): the 8-byte NTLM challenge the server sent a client when the session was negotiated.
package org.alfresco.jlan.server.auth;

import java.security.SecureRandom;

public class NTLanManAuthContext {
	byte[] challenge = new byte[8];

	public NTLanManAuthContext() {
		new SecureRandom().nextBytes(challenge);
	}

	public byte[] getChallenge() {
		return challenge;
	}
}
