// Stand-in for Alfresco JLAN's org.alfresco.jlan.server.auth.CifsAuthenticator (JLAN is not
// served): the base of the authenticator class the configuration names. The server asks it to
// accept a user at session setup (0 or more: accepted, below 0: refused) and a share at tree connect
// (the access granted, below 0: refused).
package org.alfresco.jlan.server.auth;

import org.alfresco.jlan.server.SrvSession;
import org.alfresco.jlan.server.core.SharedDevice;
import org.alfresco.jlan.smb.server.CIFSConfigSection;

public abstract class CifsAuthenticator {
	int accessMode = 0;
	boolean extendedSecurity = true;
	CIFSConfigSection cifsConfig = null;

	/** Called by the configuration once the authenticator is made. */
	public void initialize(CIFSConfigSection config) {
		cifsConfig = config;
	}

	public CIFSConfigSection getCIFSConfig() {
		return cifsConfig;
	}

	public void setAccessMode(int mode) {
		accessMode = mode;
	}

	public void setExtendedSecurity(boolean ext) {
		extendedSecurity = ext;
	}

	public abstract int authenticateShareConnect(ClientInfo client, SharedDevice share, String pwd, SrvSession sess);

	public abstract int authenticateUser(ClientInfo client, SrvSession sess, int alg);
}
