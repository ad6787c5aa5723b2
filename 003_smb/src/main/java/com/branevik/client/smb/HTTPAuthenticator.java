/*
 * Authenticates SMB users for a jlan CIFS server and prepares the per-session state used to reach
 * the remote server. authenticateUser accepts only named, non-guest users with a password whose
 * address matches an allowed list, fills the session's driver state through initCache, and opens
 * and releases one client through HTTPDriver; any failure there rejects the user. doLogin turns
 * the session's NTLM data into a login for a GenericClient, applying the static settings held in
 * this class: tunnel, compression, stored credentials and trust store.
 */
package com.branevik.client.smb;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;

import java.util.Properties;
import java.util.Vector;

import org.alfresco.jlan.server.SrvSession;
import org.alfresco.jlan.server.auth.CifsAuthenticator;
import org.alfresco.jlan.server.auth.ClientInfo;
import org.alfresco.jlan.server.auth.NTLanManAuthContext;
import org.alfresco.jlan.server.core.SharedDevice;

public class HTTPAuthenticator extends CifsAuthenticator {
	/**
	 * Stored credentials that CrushFuse copies into its clients; when userPass is set, doLogin
	 * uses it in place of the NTLM-derived password.
	 */
	public static String userPass = null;
	public static String userName = null;
	protected static String crushAuth = null;
	protected static boolean use_tunnel = false;
	protected static boolean use_compression = false;
	protected static String  truststore_path = "";
	/**
	 * Class constructor.
	 */
	public HTTPAuthenticator() {
		setAccessMode(1);
		setExtendedSecurity(false);
	}
	@Override
	public int authenticateShareConnect(ClientInfo client, SharedDevice share, String pwd, SrvSession sess) {
		// Returns the same value for every share and password, so share access is not checked
		// here.
		return 2;
	}
	@Override
	public int authenticateUser(ClientInfo client, SrvSession sess, int alg) {
		if(client.getPassword()!=null && !client.getUserName().equals("") && client.getUserName().equalsIgnoreCase("GUEST") == false){
			String allowed_ips[] = System.getProperty("crushftpdrive.allowed_ips", "127.0.0.1").split(",");
			boolean allowed = false;
			for(int x=0; x<allowed_ips.length; x++){
				if(!allowed_ips[x].trim().equals("") && Common.do_search(allowed_ips[x].trim(), client.getClientAddress(), false, 0)){
					allowed = true;
				}
			}
			if(allowed == false){
				System.out.println("Invalid IP attempted to authenticate:"+client.getClientAddress());
				return -2;
			}
			sess.setClientInformation(client);
			GenericClient c = null;
			try{
				// Any exception while setting up the session or getting the client rejects the
				// user with -2; the client is released in every case.
				initCache(sess, alg, getCIFSConfig().getComment());
	    		Properties cache = (Properties)sess.getDriverState();
	    		cache.put("proxyUrl", getCIFSConfig().getComment());
	    		cache.put("base", Common.machine_is_windows()?"/":"");
	    		cache.put("alg", alg+"");
	    		cache.put("http_config", new Properties());
	    		c = HTTPDriver.getClient(sess);
			}catch(Exception e){
				e.printStackTrace();
				return -2;
			}finally{
				HTTPDriver.releaseClient(sess, c);
			}
			return 0;
		}else
			client.hasANSIPassword();
		return -2;
	}
	
	
	public static void initCache(SrvSession sess, int alg, String comment){
		Properties cache = (Properties)sess.getDriverState();
    	// A Properties with an empty client list is created only for a session that has none; the
    	// three settings below are overwritten on every call.
    	if(cache==null){
    		cache = new Properties();
    		cache.put("clients", new Vector());
    	}
    	sess.setDriverState(cache);
		cache.put("proxyUrl", comment);
		cache.put("base", Common.machine_is_windows()?"/":"");
		cache.put("alg", alg+"");
	}
	
	public static String doLogin(SrvSession sess, ClientInfo client, GenericClient c) throws Exception {
		NTLanManAuthContext ntlmCtx = (NTLanManAuthContext)sess.getAuthenticationContext();
		String encryptKey = com.branevik.client.Base64.encodeBytes(ntlmCtx.getChallenge());
		String pass = com.branevik.client.Base64.encodeBytes(client.getPassword());
		String domain = com.branevik.client.Base64.encodeBytes(client.getDomain().getBytes("UTF8"));
		Properties cache = (Properties)sess.getDriverState();
		String alg = cache.getProperty("alg", "1");
		// Each part is Base64-encoded: the server challenge, the password bytes from the client
		// and the UTF-8 domain, joined with the algorithm number stored for the session (1 if
		// absent).
		String password = "NTLM:"+alg+":"+domain+":"+encryptKey+":"+pass;
		setupTrustStore(c);
    	if(userPass!=null){
    		password = userPass;
    	}
    	String username = client.getUserName();
    	
		  // With a separator set, the SMB user name carries both parts: with separator # the name
		  // bob#secret logs in as bob with password secret, overriding the password chosen above.
		  if(!System.getProperty("crushftpdrive.username_pass_separator", "").equals("")){
		    	password = username.substring(username.indexOf(System.getProperty("crushftpdrive.username_pass_separator", ""))+System.getProperty("crushftpdrive.username_pass_separator", "").length());
		    	username = username.substring(0, username.indexOf(System.getProperty("crushftpdrive.username_pass_separator", "")));
		    }
		    	
		c.setConfig("use_tunnel", use_tunnel+"");
		if(use_compression){
			c.setConfig("send_compressed", "true");
			c.setConfig("receive_compressed", "true");
		}
		if(crushAuth!=null)
			c.setConfig("crushAuth", crushAuth);
		return c.login(username, password, "BraneVikDrive");
	}
	
	public static void setupTrustStore(GenericClient c) {
		// Applies only when a path is set; the same file serves as trust store and key store, with
		// empty passwords.
		if(!truststore_path.equals("")){
    		c.setConfig("truststore_path", truststore_path);
    		c.setConfig("keystore_path", truststore_path);
    		c.setConfig("keystore_pass", "");
    		c.setConfig("cert_pass", "");
    	}

	}
	
	
}
