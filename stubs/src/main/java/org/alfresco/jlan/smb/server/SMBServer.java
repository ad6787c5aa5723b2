// Stand-in for Alfresco JLAN's org.alfresco.jlan.smb.server.SMBServer (JLAN is not served). It speaks
// no SMB on the wire: once started, callers drive it as a client's requests would, opening a session,
// logging on through the configured authenticator and connecting to a share, whose disk driver they
// then call.
package org.alfresco.jlan.smb.server;

import org.alfresco.jlan.app.CifsOnlyXMLServerConfiguration;
import org.alfresco.jlan.server.NetworkServer;
import org.alfresco.jlan.server.SrvSession;
import org.alfresco.jlan.server.auth.ClientInfo;
import org.alfresco.jlan.server.core.SharedDevice;
import org.alfresco.jlan.server.filesys.TreeConnection;

public class SMBServer extends NetworkServer {
	CIFSConfigSection cifs;

	public SMBServer(CifsOnlyXMLServerConfiguration config) {
		super(config);
		cifs = (CIFSConfigSection) config.getConfigSection("CIFS");
	}

	public void startServer() {
		if (cifs == null)
			throw new IllegalStateException("No SMB configuration loaded.");
		StringBuffer shares = new StringBuffer();
		for (int x = 0; x < cifs.shares.size(); x++) {
			SharedDevice share = (SharedDevice) cifs.shares.elementAt(x);
			shares.append(x == 0 ? "" : ", ").append(share.getName()).append('=').append(share.getInterface().getClass().getName());
		}
		active = true;
		System.out.println("SMB server " + cifs.serverName + " (" + cifs.domainName + ") on " + cifs.bindAddress + ":" + cifs.port + ", authenticator " + cifs.authenticator.getClass().getName() + ", shares " + shares);
	}

	public void shutdownServer(boolean immediate) {
		active = false;
	}

	/** A client at remoteAddress negotiates: a session with a fresh NTLM challenge. */
	public SrvSession openSession(String remoteAddress) {
		if (!active)
			throw new IllegalStateException("Server not started.");
		return new SrvSession(remoteAddress);
	}

	/** Session setup: the authenticator's answer (0 or more: logged on, below 0: refused). */
	public int logon(SrvSession sess, String user, byte[] password, int alg) {
		ClientInfo client = new ClientInfo(user, password);
		client.setDomain(cifs.domainName);
		client.setClientAddress(sess.getRemoteAddress());
		return cifs.authenticator.authenticateUser(client, sess, alg);
	}

	/** Tree connect to a share, or null when there is none or the authenticator refuses it. */
	public TreeConnection connectTree(SrvSession sess, String shareName) {
		for (int x = 0; x < cifs.shares.size(); x++) {
			SharedDevice share = (SharedDevice) cifs.shares.elementAt(x);
			if (share.getName().equalsIgnoreCase(shareName) && sess.getClientInformation() != null && cifs.authenticator.authenticateShareConnect(sess.getClientInformation(), share, null, sess) >= 0)
				return new TreeConnection(share);
		}
		return null;
	}
}
