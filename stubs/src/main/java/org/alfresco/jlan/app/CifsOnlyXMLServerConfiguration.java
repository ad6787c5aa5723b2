// Stand-in for Alfresco JLAN's org.alfresco.jlan.app.CifsOnlyXMLServerConfiguration (JLAN is not
// served): reads the SMB-only XML configuration (<jlanserver> with <SMB><host name domain><comment>
// <bindto> <tcpipSMB port>, <authenticator><class>, and <shares><diskshare name><driver><class>),
// makes the authenticator and the disk drivers it names and keeps them as the "CIFS" section.
package org.alfresco.jlan.app;

import java.io.IOException;
import java.io.Reader;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.alfresco.jlan.server.auth.CifsAuthenticator;
import org.alfresco.jlan.server.config.CoreServerConfigSection;
import org.alfresco.jlan.server.core.SharedDevice;
import org.alfresco.jlan.server.filesys.DiskInterface;
import org.alfresco.jlan.smb.server.CIFSConfigSection;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CifsOnlyXMLServerConfiguration {
	Properties sections = new Properties();

	public CifsOnlyXMLServerConfiguration() {
		sections.put("CoreServer", new CoreServerConfigSection());
	}

	public void loadConfiguration(Reader in) throws IOException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = dbf.newDocumentBuilder().parse(new InputSource(in)).getDocumentElement();
			Element smb = child(root, "SMB", true);
			Element host = child(smb, "host", true);
			Element tcp = child(host, "tcpipSMB", false);
			CifsAuthenticator auth = (CifsAuthenticator) make(text(child(smb, "authenticator", true), "class"));
			Vector shares = new Vector();
			NodeList list = child(root, "shares", true).getElementsByTagName("diskshare");
			for (int x = 0; x < list.getLength(); x++) {
				Element share = (Element) list.item(x);
				// Each driver is only constructed here; JLAN also makes the driver's device
				// context from the share's driver settings, which this stub skips.
				shares.addElement(new SharedDevice(share.getAttribute("name"), (DiskInterface) make(text(child(share, "driver", true), "class"))));
			}
			// Port 445 is taken even when <tcpipSMB> is absent, whereas JLAN leaves native SMB
			// over TCP off without that element.
			String port = tcp == null || tcp.getAttribute("port").equals("") ? "445" : tcp.getAttribute("port");
			CIFSConfigSection cifs = new CIFSConfigSection(host.getAttribute("name"), host.getAttribute("domain"), text(host, "comment"), text(host, "bindto"), Integer.parseInt(port), auth, shares);
			auth.initialize(cifs);
			sections.put("CIFS", cifs);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Invalid configuration: " + e, e);
		}
	}

	/** "CIFS" or "CoreServer", null before it is loaded. */
	public Object getConfigSection(String name) {
		return sections.get(name);
	}

	public void closeConfiguration() {
		sections.remove("CIFS");
	}

	static Element child(Element parent, String name, boolean required) throws IOException {
		NodeList kids = parent.getChildNodes();
		for (int x = 0; x < kids.getLength(); x++)
			if (kids.item(x) instanceof Element && ((Element) kids.item(x)).getTagName().equals(name))
				return (Element) kids.item(x);
		if (required)
			throw new IOException("Missing <" + name + "> in <" + parent.getTagName() + ">");
		return null;
	}

	static String text(Element parent, String name) throws IOException {
		Element el = child(parent, name, false);
		return el == null ? "" : el.getTextContent().trim();
	}

	static Object make(String className) throws Exception {
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}
}
