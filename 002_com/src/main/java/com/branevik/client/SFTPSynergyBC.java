/*
 * Sets up the SSH library once per process under a shared lock, enabling extra ciphers and
 * composite host key types by default, and stops its default engine on shutdown.
 */
package com.branevik.client;

import com.sshtools.client.SshClientContext;
import com.sshtools.common.logger.Log;
import com.sshtools.common.ssh.components.ComponentManager;
import com.sshtools.common.ssh.components.SshCipher;
import com.sshtools.common.ssh.components.SshPublicKey;
import com.sshtools.common.ssh.components.jce.SshMldsa44Ed25519PublicKey;
import com.sshtools.common.ssh.components.jce.SshMldsa87P384PublicKey;
import com.sshtools.synergy.nio.SshEngine;

public class SFTPSynergyBC {
	/**
	 * Guarded by init_lock; shutdown() never clears it, so init() after shutdown() returns at
	 * once.
	 */
	static boolean initialized = false;
	static Object init_lock = new Object();
	public static boolean logger_installed = false;
	
	static final String[] vendor_disabled_ciphers = new String[] { "aes128-cbc", "aes192-cbc", "aes256-cbc", "3des-cbc", "blowfish-cbc", "arcfour", "arcfour128", "arcfour256" };
	
	public static void init() {
		synchronized (init_lock) {
			if(initialized) {
				return;
			}
			initialized = true;
			// Checked apart from initialized, so if the public flag is already true no
			// SFTPSynergyLog is set.
			if(logger_installed==false) {
				logger_installed = true;
				Log.setDefaultContext(new SFTPSynergyLog());
			}
			// Turn the ciphers the library ships disabled back on by default
			for(int x=0;x<vendor_disabled_ciphers.length;x++) {
				ComponentManager.setDefaultEnabled(SshCipher.class, vendor_disabled_ciphers[x], true);
			}
			// The composite host keys (META-INF/services) ship disabled too; on before the ComponentManager loads them
			ComponentManager.setDefaultEnabled(SshPublicKey.class, SshMldsa44Ed25519PublicKey.ALGORITHM_NAME, true);
			ComponentManager.setDefaultEnabled(SshPublicKey.class, SshMldsa87P384PublicKey.ALGORITHM_NAME, true);
			// Any Throwable here is logged at level 0, not thrown, so init() still counts as done.
			try {
				SshClientContext ssh_ctx = new SshClientContext();
				ssh_ctx.getExecutorService();
			}catch(Throwable t) {
				Common.log("SERVER", 0, t);
			}
		}
	}
	public static void shutdown() {
		synchronized (init_lock) {
			if(initialized==false) {
				return;
			}
			try {
				// Skipped unless init() ran; errors are logged at level 1 and swallowed.
				SshEngine.getDefaultInstance().shutdownNow(false, 1000);
			} catch (Throwable e) {
				Common.log("SERVER",  1,  e);
			}
		}
	}
}
