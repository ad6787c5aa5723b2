// Stand-in for Alfresco JLAN's org.alfresco.jlan.server.auth.ClientInfo (JLAN is not served): what a
// client sent at session setup (user, password bytes, domain) and the address it came from.
package org.alfresco.jlan.server.auth;

public class ClientInfo {
	String userName;
	byte[] password;
	String domain = "";
	String clientAddress = null;

	public ClientInfo(String userName, byte[] password) {
		this.userName = userName == null ? "" : userName;
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public byte[] getPassword() {
		return password;
	}

	public boolean hasANSIPassword() {
		return password != null;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain == null ? "" : domain;
	}

	public String getClientAddress() {
		return clientAddress;
	}

	public void setClientAddress(String addr) {
		clientAddress = addr;
	}
}
