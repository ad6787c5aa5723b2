// Stand-in for Alfresco JLAN's org.alfresco.jlan.smb.server.CIFSConfigSection (JLAN is not served):
// the SMB part of the loaded configuration: host, address, authenticator and shares.
package org.alfresco.jlan.smb.server;

import java.util.Vector;

import org.alfresco.jlan.server.auth.CifsAuthenticator;
import org.alfresco.jlan.server.core.SharedDevice;

public class CIFSConfigSection {
	String serverName, domainName, comment, bindAddress;
	int port;
	CifsAuthenticator authenticator;
	Vector shares;

	public CIFSConfigSection(String serverName, String domainName, String comment, String bindAddress, int port, CifsAuthenticator authenticator, Vector shares) {
		this.serverName = serverName;
		this.domainName = domainName;
		this.comment = comment;
		this.bindAddress = bindAddress;
		this.port = port;
		this.authenticator = authenticator;
		this.shares = shares;
	}

	public String getComment() {
		return comment;
	}
}
