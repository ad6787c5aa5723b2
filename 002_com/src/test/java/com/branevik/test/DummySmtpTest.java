/*
 * Runs DummySmtp on an OS-chosen port and plays one SMTP session over a plain socket. It then
 * reads back what the server stored: the sender, the recipients, and the body with line ends and
 * dot-stuffing undone. It also checks the static code() extractor, lookup by recipient and start
 * index, and clear().
 */
package com.branevik.test;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class DummySmtpTest {
	static {
		// DummySmtp logs through Log, which writes where these say.
		LogTest.logInTemp();
	}

	@Test
	void receivesAMail() throws Exception {
		DummySmtp smtp = new DummySmtp();
		smtp.start(0);
		try (Socket s = new Socket("127.0.0.1", smtp.port())) {
			s.setSoTimeout(5000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF8"));
			OutputStream out = s.getOutputStream();
			assertTrue(in.readLine().startsWith("220"));
			// Each pair is a line to send and the prefix expected on the next reply. An empty
			// entry sends nothing and reads the second EHLO line, because "250-" marks a reply
			// that continues.
			String[][] talk = { { "EHLO me", "250-" }, { "", "250 " }, { "MAIL FROM:<Me@Here.com>", "250" }, { "RCPT TO:<a@x.com>", "250" },
					{ "RCPT TO: b@y.com", "250" }, { "DATA", "354" }, { "Subject: hi\r\n\r\nYour code is 482913\r\n..dot line\r\n.", "250" },
					{ "QUIT", "221" } };
			for (String[] t : talk) {
				if (!t[0].equals(""))
					out.write((t[0] + "\r\n").getBytes("UTF8"));
				String reply = in.readLine();
				assertTrue(reply.startsWith(t[1]), t[0] + " -> " + reply);
			}
		}
		// The recipient matches regardless of case, searching from index 0 and waiting up to 5000
		// ms.
		Properties mail = smtp.waitFor("B@Y.com", 0, 5000);
		assertNotNull(mail);
		assertEquals("Me@Here.com", mail.getProperty("from"));
		// Recipients are stored comma-joined without brackets, whether or not the RCPT line had
		// them.
		assertEquals("a@x.com,b@y.com", mail.getProperty("to"));
		// CRLF is stored as LF, "..dot line" keeps one dot, and the lone "." that ended DATA is
		// not stored.
		assertEquals("Subject: hi\n\nYour code is 482913\n.dot line\n", mail.getProperty("data"));
		// Each result is no longer than the length given: a number in the body, a code after a
		// word, and a value after a colon.
		assertEquals("482913", DummySmtp.code(mail.getProperty("data"), true, 6));
		assertEquals("AB12", DummySmtp.code("OTP code AB12 or 123456", false, 4));
		assertEquals("x9!", DummySmtp.code("OTP password : x9! sent", true, 6));
		assertNull(smtp.waitFor("c@z.com", 0, 200));
		// Index 1 skips the only stored mail, so even an empty recipient finds nothing.
		assertNull(smtp.waitFor("", 1, 200), "only messages from index since on");
		assertEquals(1, smtp.count());
		smtp.clear();
		assertEquals(0, smtp.count());
		smtp.stop();
		assertEquals("127.0.0.1", DummySmtp.reachableAddress("localhost"));
	}
}
