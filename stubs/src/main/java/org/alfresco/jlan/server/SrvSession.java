// Stand-in for Alfresco JLAN's org.alfresco.jlan.server.SrvSession (JLAN is not served): one client
// session of the server, holding the driver's per-session state and the logged-on client.
package org.alfresco.jlan.server;

import org.alfresco.jlan.server.auth.ClientInfo;
import org.alfresco.jlan.server.auth.NTLanManAuthContext;

public class SrvSession {
	String remoteAddress;
	Object driverState = null;
	ClientInfo clientInfo = null;
	NTLanManAuthContext authContext = new NTLanManAuthContext();

	public SrvSession(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public Object getDriverState() {
		return driverState;
	}

	public void setDriverState(Object state) {
		driverState = state;
	}

	public ClientInfo getClientInformation() {
		return clientInfo;
	}

	public void setClientInformation(ClientInfo client) {
		clientInfo = client;
	}

	/** The NTLM context made when the session was negotiated (its challenge). */
	public NTLanManAuthContext getAuthenticationContext() {
		return authContext;
	}
}
