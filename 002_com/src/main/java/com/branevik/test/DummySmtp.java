/*
 * Runs an in-memory SMTP receiver on a local port for tests. start binds the socket and spawns an
 * accept thread, which hands each connection to its own daemon thread running serve. serve records
 * one Properties entry (from, to, data, time) per completed DATA command in the shared messages
 * vector, which count, waitFor, newest and clear read under its lock. code pulls a one-time code
 * out of a stored body, and reachableAddress picks the local address a remote node should use to
 * reach this listener.
 */
package com.branevik.test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * A tiny SMTP sink so a test can prove mail left without needing a mail server.
 *
 * It speaks just enough SMTP (EHLO, HELO, MAIL FROM, RCPT TO, DATA, RSET, QUIT)
 * and keeps every message in memory so a test can assert on what was sent.
 * Nothing is relayed anywhere, and nothing is persisted.
 */
public class DummySmtp {
    ServerSocket server = null;
    Thread accepter = null;
    volatile boolean running = false;
    /**
     * Shared by every connection thread and the test thread; all reads and writes below lock on
     * the vector itself.
     */
    Vector<Properties> messages = new Vector<Properties>();
    int port = 0;

    public int port() {
        return port;
    }

    public void start(final int wanted) throws Exception {
        server = new ServerSocket(wanted);
        // Read back from the socket so that start(0), where the system picks a free port, still
        // reports the port really bound.
        port = server.getLocalPort();
        running = true;
        accepter = new Thread(new Runnable() {
            public void run() {
                // stop clears running and closes the socket; the blocked accept then throws, and
                // because running is already false the error is not logged and the loop ends.
                while (running) {
                    try {
                        final Socket sock = server.accept();
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                serve(sock);
                            }
                        }, "DummySmtp " + sock.getInetAddress());
                        // Daemon threads, so an open conversation or the accept loop never keeps
                        // the JVM alive after the test ends.
                        t.setDaemon(true);
                        t.start();
                    } catch (Exception e) {
                        if (running) Log.msg("Dummy SMTP: " + e);
                    }
                }
            }
        }, "DummySmtp accept");
        accepter.setDaemon(true);
        accepter.start();
        Log.msg("Dummy SMTP listening on port " + port + ". It answers EHLO, MAIL, RCPT, DATA and QUIT, keeps everything in memory and relays nothing.");
    }

    public void stop() {
        running = false;
        try {
            if (server != null) server.close();
        } catch (Exception e) {
        }
    }

    void serve(Socket sock) {
        try {
            // A client silent for 60 seconds makes readLine throw; the catch below logs it and the
            // finally closes the socket.
            sock.setSoTimeout(60000);
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), "UTF8"));
            OutputStream out = sock.getOutputStream();
            say(out, "220 BraneVikTestUI dummy SMTP ready");
            String from = "";
            String to = "";
            String line = null;
            while ((line = in.readLine()) != null) {
                // Commands are matched on the trimmed, upper-cased line, but addresses are taken
                // from the original line so their case is kept.
                String up = line.trim().toUpperCase();
                if (up.startsWith("EHLO")) {
                    say(out, "250-BraneVikTestUI");
                    say(out, "250 8BITMIME");
                } else if (up.startsWith("HELO")) {
                    say(out, "250 BraneVikTestUI");
                } else if (up.startsWith("MAIL FROM")) {
                    from = address(line);
                    say(out, "250 OK");
                } else if (up.startsWith("RCPT TO")) {
                    // Several RCPT TO lines build a comma-joined list, e.g. "a@x,b@y", which
                    // newest later matches by substring.
                    to += (to.equals("") ? "" : ",") + address(line);
                    say(out, "250 OK");
                } else if (up.equals("DATA")) {
                    say(out, "354 End with <CRLF>.<CRLF>");
                    StringBuffer data = new StringBuffer();
                    String d = null;
                    while ((d = in.readLine()) != null) {
                        if (d.equals(".")) break;
                        // Undoes SMTP dot-stuffing: a body line sent as "..x" is stored as ".x",
                        // while a lone "." ends the body.
                        if (d.startsWith("..")) d = d.substring(1);
                        data.append(d).append("\n");
                    }
                    Properties mail = new Properties();
                    mail.put("from", from);
                    mail.put("to", to);
                    mail.put("data", data.toString());
                    mail.put("time", "" + System.currentTimeMillis());
                    synchronized (messages) {
                        messages.addElement(mail);
                    }
                    Log.msg("Dummy SMTP took a message for " + to + " (" + data.length() + " bytes).");
                    say(out, "250 OK");
                    // Sender and recipients are cleared after each message, so a second message on
                    // the same connection needs new MAIL FROM and RCPT TO lines.
                    from = "";
                    to = "";
                } else if (up.equals("RSET")) {
                    from = "";
                    to = "";
                    say(out, "250 OK");
                } else if (up.equals("QUIT")) {
                    say(out, "221 Bye");
                    break;
                } else if (up.startsWith("AUTH")) {
                    say(out, "504 No authentication here");
                } else {
                    // Any other command, such as NOOP, is answered 250 OK so a client never stalls
                    // on an unknown verb.
                    say(out, "250 OK");
                }
            }
        } catch (Exception e) {
            Log.msg("Dummy SMTP conversation ended: " + e);
        } finally {
            try {
                sock.close();
            } catch (IOException e) {
            }
        }
    }

    void say(OutputStream out, String s) throws IOException {
        // Every reply is CRLF-terminated and flushed at once, since the client waits for each
        // reply before sending its next line.
        out.write((s + "\r\n").getBytes("UTF8"));
        out.flush();
    }

    static String address(String line) {
        String s = line;
        // Prefers the text between angle brackets, else whatever follows the first colon: "MAIL
        // FROM:<a@b>" gives "a@b" and "RCPT TO: c@d" gives "c@d".
        if (s.indexOf("<") >= 0 && s.indexOf(">") > s.indexOf("<"))
            s = s.substring(s.indexOf("<") + 1, s.indexOf(">"));
        else if (s.indexOf(":") >= 0)
            s = s.substring(s.indexOf(":") + 1);
        return s.trim();
    }

    public int count() {
        synchronized (messages) {
            return messages.size();
        }
    }

    /**
     * Waits for a message at index since or later to the recipient asked for
     * (any, when to is empty), then keeps waiting until the newest match has
     * stayed the same for a moment. Returns the last match seen, or null if none
     * arrived within ms.
     */
    public Properties waitFor(String to, int since, long ms) throws Exception {
        long until = System.currentTimeMillis() + ms;
        Properties found = null;
        long settle = 0;
        while (System.currentTimeMillis() < until) {
            Properties newest = newest(to, since);
            if (newest != null) {
                // Reference comparison: every stored message is its own Properties object, so a
                // newer match resets the 600 ms settle window. For example, a match at 100 ms is
                // returned at the first poll after 700 ms unless a newer one arrives first.
                if (found != newest) {
                    found = newest;
                    settle = System.currentTimeMillis() + 600;
                } else if (System.currentTimeMillis() > settle) {
                    return found;
                }
            }
            Thread.sleep(50);
        }
        // On timeout, a match that never settled is still returned; null means nothing matched at
        // all.
        return found;
    }

    Properties newest(String to, int since) {
        synchronized (messages) {
            // Scans from the newest message back to index since, with a negative since treated as
            // 0, so the latest match wins.
            for (int x = messages.size() - 1; x >= Math.max(0, since); x--) {
                Properties p = messages.elementAt(x);
                // The recipient test is a case-insensitive substring test against the comma-joined
                // list, so "b@y" also matches "a@x,b@y".
                if (to == null || to.equals("") || p.getProperty("to", "").toLowerCase().indexOf(to.toLowerCase()) >= 0)
                    return p;
            }
            return null;
        }
    }

    public void clear() {
        synchronized (messages) {
            messages.removeAllElements();
        }
    }

    /**
     * Finds a one-time password or verification code in a message body.
     *
     * A value after the label "OTP password :" is taken as is. Otherwise the last
     * run of exactly length characters is returned: decimal digits when digits is
     * true, digits and uppercase letters when false. length<1 defaults to 4.
     */
    public static String code(String body, boolean digits, int length) {
        if (body == null) return "";
        for (String marker : new String[] {"OTP password :"}) {
            int i = body.indexOf(marker);
            if (i >= 0) {
                String rest = body.substring(i + marker.length()).trim();
                int end = 0;
                while (end < rest.length() && !Character.isWhitespace(rest.charAt(end))) end++;
                String token = rest.substring(0, end).trim();
                if (!token.equals(""))
                    return token;
            }
        }
        if (length < 1) length = 4;
        String found = "";
        StringBuffer run = new StringBuffer();
        // The appended space closes a run that ends the body, so it is still measured.
        body = body + " ";
        for (int x = 0; x < body.length(); x++) {
            char c = body.charAt(x);
            // With digits false, lowercase letters break a run. For "code ABCD then 123456" with
            // length 4, "ABCD" qualifies and "123456" is too long, so "ABCD" is returned.
            boolean part = digits ? (c >= '0' && c <= '9') : (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z');
            if (part) {
                run.append(c);
            } else {
                // Only runs of exactly length count, and a later one replaces an earlier one, so
                // the last qualifying run is returned or "" if none.
                if (run.length() == length) found = run.toString();
                run.setLength(0);
            }
        }
        return found;
    }

    /**
     * The local address a node at node_host can reach this machine on: the
     * address of the interface a packet toward the node leaves by, else the first
     * non-loopback IPv4 address of an interface that is up, else 127.0.0.1.
     */
    public static String reachableAddress(String node_host) {
        try {
            if (node_host == null) node_host = "";
            String h = node_host.trim().toLowerCase();
            // Local names need no probing, because a node on this machine reaches the listener
            // over loopback.
            if (h.equals("") || h.equals("localhost") || h.equals("127.0.0.1") || h.equals("::1"))
                return "127.0.0.1";
            DatagramSocket probe = new DatagramSocket();
            try {
                // Connecting a UDP socket sends no packet but makes the system choose the route,
                // so getLocalAddress then shows the interface that traffic to the node would leave
                // by.
                probe.connect(InetAddress.getByName(node_host), 9);
                String local = probe.getLocalAddress().getHostAddress();
                // An unset or wildcard local address means no route was chosen, so the interface
                // scan below decides instead.
                if (local != null && !local.equals("0.0.0.0") && !local.startsWith("0."))
                    return local;
            } finally {
                probe.close();
            }
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface ni = e.nextElement();
                if (!ni.isUp() || ni.isLoopback()) continue;
                Enumeration<InetAddress> a = ni.getInetAddresses();
                while (a.hasMoreElements()) {
                    InetAddress addr = a.nextElement();
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress())
                        return addr.getHostAddress();
                }
            }
            return "127.0.0.1";
        } catch (Exception e) {
            // Any failure, such as a host name that does not resolve, falls back to loopback
            // instead of throwing.
            return "127.0.0.1";
        }
    }
}
