/*
 * Plugs the hybrid exchange into the SSH library's client key-exchange framework. init stores the
 * transcript fields, builds a fresh SshHybridKex, computes C_INIT and posts it as message 30.
 * processMessage then takes message 31, reads the host key, S_REPLY and signature, derives K and
 * the exchange hash through the same SshHybridKex, and asks the transport to send new keys.
 * install registers a Factory for each available name and moves those names to the front of the
 * key-exchange order.
 */
package com.branevik.client;

import com.sshtools.client.SshClientContext;
import com.sshtools.client.SshKeyExchangeClient;
import com.sshtools.client.SshKeyExchangeClientFactory;
import com.sshtools.common.ssh.SecurityLevel;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.SshIOException;
import com.sshtools.common.ssh.components.SshPrivateKey;
import com.sshtools.common.ssh.components.SshPublicKey;
import com.sshtools.common.util.ByteArrayReader;
import com.sshtools.synergy.ssh.SshTransport;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A client-side SSH key exchange for the hybrid post-quantum methods.
 *
 * Messages: C_INIT is 30, S_REPLY is 31.
 */
public class SshHybridKexClient extends SshKeyExchangeClient
{
	static final int SSH_MSG_KEX_HYBRID_INIT = 30;
	static final int SSH_MSG_KEX_HYBRID_REPLY = 31;

	final String name;
	SshHybridKex kex;
	byte[] c_init, s_reply;

	SshHybridKexClient(String name, String hash, int priority)
	{
		super(hash, SecurityLevel.PARANOID, priority);
		this.name = name;
	}

	public String getAlgorithm() {return name;}
	public String getProvider() {return "JCE";}

	/** Fails when the JCE has no ML-KEM support. */
	public void test() throws java.io.IOException
	{
		// available() runs one real handshake, cached per name, so a failure here means the JCE
		// could not complete the exchange.
		if (!SshHybridKex.available(name)) throw new java.io.IOException(name + " needs ML-KEM (Java 24 or later, or Java 21 from 21.0.13)");
	}

	@Override
	public void init(SshTransport<SshClientContext> transport, String clientId, String serverId,
			byte[] clientKexInit, byte[] serverKexInit, SshPrivateKey prvkey, SshPublicKey pubkey,
			boolean firstPacketFollows, boolean useFirstPacket) throws java.io.IOException, SshException
	{
		// These inherited fields feed exchangeHash in processMessage, so they must be set before
		// the reply arrives.
		this.transport = transport;
		this.clientId = clientId;
		this.serverId = serverId;
		this.clientKexInit = clientKexInit;
		this.serverKexInit = serverKexInit;
		try
		{
			// Any failure here, including the null an unknown name yields, becomes an SshException
			// before anything is posted.
			kex = SshHybridKex.of(name, null);
			c_init = kex.clientInit();
		}
		catch (Exception e)
		{
			throw new SshException(e, SshException.KEY_EXCHANGE_FAILED);
		}

		// C_INIT: byte 30, uint32 length, the bytes
		transport.postMessage(new com.sshtools.common.sshd.SshMessage()
		{
			public boolean writeMessageIntoBuffer(ByteBuffer buf)
			{
				// ByteBuffer writes big-endian by default, so the length and bytes after the type
				// byte form an SSH string.
				buf.put((byte) SSH_MSG_KEX_HYBRID_INIT);
				buf.putInt(c_init.length);
				buf.put(c_init);
				return true;
			}

			public void messageSent(Long sequenceNo)
			{
			}
		}, true);
	}

	@Override
	public boolean processMessage(byte[] msg) throws SshException, java.io.IOException
	{
		// Any other message type returns false and is left to the caller.
		if (msg[0] != SSH_MSG_KEX_HYBRID_REPLY) return false;

		acceptKeyExchangeMessage(msg);
		try (ByteArrayReader r = new ByteArrayReader(msg, 1, msg.length - 1))
		{
			// S_REPLY message: byte 31, K_S, S_REPLY, the signature
			// The signature is over the exchange hash H.
			hostKey = r.readBinaryString();      // K_S
			s_reply = r.readBinaryString();      // S_REPLY
			signature = r.readBinaryString();

			// clientFinish rejects an S_REPLY of the wrong length before any key agreement.
			byte[] k = kex.clientFinish(s_reply);  // K, the hashed shared secret
			secret = new BigInteger(k);  // the library keeps K as a (signed) BigInteger
			// hostKey is K_S and k is K, the same values the server hashes.
			exchangeHash = kex.exchangeHash(clientId, serverId, clientKexInit, serverKexInit,
				hostKey, c_init, s_reply, k);
		}
		catch (java.io.IOException e)
		{
			throw new SshIOException(new SshException("Failed to process key exchange " + name, SshException.KEY_EXCHANGE_FAILED, e));
		}
		catch (Exception e)
		{
			throw new SshException("Failed to process key exchange " + name + ": " + e.getMessage(), SshException.KEY_EXCHANGE_FAILED, e);
		}

		// New keys are requested only after K and H are both set.
		transport.sendNewKeys();
		return true;
	}

	/** Adds the available ones of `names` and puts them first in the order; removes no other key exchange. */
	public static void install(SshClientContext ctx, String[] names) throws SshException
	{
		// Only names that pass available() get a Factory; with none left the order stays
		// untouched.
		names = SshHybridKex.availableNames(names);
		for (int x = 0; x < names.length; x++) ctx.supportedKeyExchanges().add(new Factory(names[x]));
		if (names.length == 0) return;

		String[] now = ctx.supportedKeyExchanges().toArray();
		List<String> order = new ArrayList<String>(Arrays.asList(names));  // the post-quantum, the client's preference order
		// The hybrid names come first in the caller's order, then every other exchange in its
		// existing order; the contains check keeps each name once.
		for (int x = 0; x < now.length; x++) if (!order.contains(now[x])) order.add(now[x]);
		// Sets this order and makes its first name, names[0], the preferred one the client offers first.
		ctx.setPreferredKeyExchange(order.toArray(new String[0]));
	}

	/** S_REPLY is taken once per exchange, and only after init has posted C_INIT. */
	private void acceptKeyExchangeMessage(byte[] msg) throws SshException
	{
		if (kex == null || s_reply != null) throw new SshException("Unexpected key exchange message " + msg[0] + " for " + name, SshException.KEY_EXCHANGE_FAILED);
	}

	static class Factory implements SshKeyExchangeClientFactory<SshKeyExchangeClient>
	{
		final String name;
		Factory(String name) {this.name = name;}

		public SshKeyExchangeClient create() throws NoSuchAlgorithmException, java.io.IOException
		{
			if (name.equals(SshHybridKex.MLKEM1024_NISTP384))
				return new SshHybridKexClient(name, "SHA-384", 5600);
			return new SshHybridKexClient(name, "SHA-256",
				// the X25519 hybrid gets the highest priority
				name.equals(SshHybridKex.MLKEM768_X25519) ? 6000 : 5500);
		}

		public String[] getKeys() {return new String[] {name};}
	}
}
