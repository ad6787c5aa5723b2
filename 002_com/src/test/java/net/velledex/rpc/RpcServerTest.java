/*
 * Drives RpcServer as an ONC RPC server over TCP. Calls are built by hand with record marking, and
 * one program with versions 1 to 2 is registered on each server. The tests cover AUTH_NONE and
 * AUTH_SYS calls, each reply status, fragment reassembly and splitting, size and time limits,
 * handed-in sockets, restarts after failed starts, a failed connection setup and shutdown. Servers
 * made through server() go into a list that is closed after each test.
 */
package net.velledex.rpc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import net.velledex.rpc.auth.ServerAuth;
import net.velledex.rpc.auth.SysServerAuth;
import net.velledex.xdr.Xdr;

/** Drives RpcServer over plain loopback sockets with record marking, as an RPC client would. */
class RpcServerTest {
  /**
   * The program number that is registered; PROG + 1 is used as an unregistered program.
   */
  static final int PROG = 0x20000123;
  static final OpaqueAuth NONE = OpaqueAuth.NONE;

  /**
   * Counts calls to the program's shutdown, which close must trigger.
   */
  final AtomicInteger shutdowns = new AtomicInteger();
  final List<RpcServer> servers = new ArrayList<>();

  /** Versions 1..2. proc 1: x -> 2x, uid, gid (-1 without AUTH_SYS); proc 3 throws; proc 4: n raw bytes; others PROC_UNAVAIL. */
  final RpcProgram program = new RpcProgram() {
    public int program() { return PROG; }
    public int lowVersion() { return 1; }
    public int highVersion() { return 2; }
    public void dispatch(RpcRequest r, Xdr results) throws IOException {
      switch (r.procedure()) {
        case 1 -> {
          // Reads one XDR int argument; a call sent with none gets GARBAGE_ARGS, status 4.
          results.putInt(r.args().getInt() * 2);
          // principal is a SysServerAuth.Unix for AUTH_SYS calls and null for AUTH_NONE, per the
          // results asserted below.
          SysServerAuth.Unix u = (SysServerAuth.Unix) r.principal();
          results.putInt(u == null ? -1 : u.uid());
          results.putInt(u == null ? -1 : u.gid());
        }
        case 3 -> throw new IllegalStateException("program fault");
        case 4 -> {
          byte[] b = new byte[r.args().getInt()];
          results.putRaw(b, 0, b.length);
        }
        // Status 3 becomes PROC_UNAVAIL in the reply.
        default -> throw new RpcException.Accept(3);
      }
    }
    public void shutdown() { shutdowns.incrementAndGet(); }
  };

  RpcServer server(RpcServerConfig config) {
    // Binds to loopback only; each server is recorded so stop closes it even when a test fails.
    RpcServer s = new RpcServer(config.bindAddress(InetAddress.getLoopbackAddress()));
    servers.add(s);
    s.register(program);
    return s;
  }

  RpcServer started() throws IOException {
    // Port 0 lets the OS pick; boundPort reports the result.
    RpcServer s = server(RpcServerConfig.defaults().port(0));
    s.start();
    return s;
  }

  @AfterEach
  void stop() {
    servers.forEach(RpcServer::close);
  }

  static Socket connect(int port) throws IOException {
    Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
    s.setSoTimeout(5000);
    return s;
  }

  static byte[] call(int xid, int rpcvers, int prog, int vers, int proc, OpaqueAuth cred, int... args) {
    // The fixed words are xid, call type 0, RPC version, program, version, procedure, credential
    // flavor and length, then the two verifier words: 10 words = 40 octets. 48 leaves room to
    // spare, and the copy is trimmed to the position.
    ByteBuffer b = ByteBuffer.allocate(48 + cred.body().length + 4 * args.length);
    b.putInt(xid).putInt(0).putInt(rpcvers).putInt(prog).putInt(vers).putInt(proc);
    b.putInt(cred.flavor()).putInt(cred.body().length).put(cred.body());
    b.putInt(0).putInt(0);   // AUTH_NONE verifier
    for (int a : args) {
      b.putInt(a);
    }
    return java.util.Arrays.copyOf(b.array(), b.position());
  }

  static OpaqueAuth sys(int uid, int gid) {
    byte[] host = "box".getBytes(StandardCharsets.US_ASCII);   // 3 bytes, padded to 4
    ByteBuffer b = ByteBuffer.allocate(28);
    // Stamp 7, host length 3, "box" plus one pad octet, uid, gid, a count of 1 and that gid again:
    // 7 words = 28 octets.
    b.putInt(7).putInt(host.length).put(host).put((byte) 0).putInt(uid).putInt(gid).putInt(1).putInt(gid);
    // Flavor 1 carries the AUTH_SYS body built above.
    return new OpaqueAuth(1, b.array());
  }

  static void send(Socket s, byte[] msg) throws IOException {
    // One record: the length with the last-fragment bit 0x80000000 set, then the message.
    s.getOutputStream().write(ByteBuffer.allocate(4 + msg.length).putInt(0x80000000 | msg.length).put(msg).array());
  }

  /** Reads one record; the fragment lengths go to frags when given. */
  static ByteBuffer reply(Socket s, List<Integer> frags) throws IOException {
    DataInputStream in = new DataInputStream(s.getInputStream());
    java.io.ByteArrayOutputStream acc = new java.io.ByteArrayOutputStream();
    int h;
    do {
      // A header with the top bit set is negative as an int, so the loop ends after the last
      // fragment.
      h = in.readInt();
      byte[] f = new byte[h & 0x7fffffff];
      in.readFully(f);
      acc.write(f);
      if (frags != null) {
        frags.add(f.length);
      }
    } while (h >= 0);
    return ByteBuffer.wrap(acc.toByteArray());
  }

  /** Sends a call and returns the reply checked up to the accept status, positioned after it. */
  static ByteBuffer accepted(Socket s, int expectedStat, byte[] call) throws IOException {
    send(s, call);
    ByteBuffer r = reply(s, null);
    int xid = ByteBuffer.wrap(call).getInt();
    // Expects the xid echoed back, then 1 (reply), 0 (accepted), a zero verifier flavor and
    // length, and then the accept status.
    assertArrayEquals(new int[] {xid, 1, 0, 0, 0, expectedStat},
        new int[] {r.getInt(), r.getInt(), r.getInt(), r.getInt(), r.getInt(), r.getInt()});
    return r;
  }

  static int[] ints(ByteBuffer r) {
    // Reads the remaining whole words; any trailing octets short of 4 are ignored.
    int[] v = new int[r.remaining() / 4];
    for (int i = 0; i < v.length; i++) {
      v[i] = r.getInt();
    }
    return v;
  }

  static void assertClosedByServer(Socket s) throws IOException {
    // A read of -1 means the server closed its end.
    assertEquals(-1, s.getInputStream().read());
  }

  @Test
  void callsProcedureWithNoneAndSysAuth() throws IOException {
    RpcServer s = started();
    try (Socket c = connect(s.boundPort())) {
      // 21 doubles to 42, and without AUTH_SYS the uid and gid come back as -1.
      assertArrayEquals(new int[] {42, -1, -1}, ints(accepted(c, 0, call(1, 2, PROG, 1, 1, NONE, 21))));
      assertArrayEquals(new int[] {10, 1000, 100}, ints(accepted(c, 0, call(2, 2, PROG, 2, 1, sys(1000, 100), 5))));
      // Procedure 0 is NULL and returns an empty result.
      assertEquals(0, accepted(c, 0, call(3, 2, PROG, 1, 0, NONE)).remaining());   // NULL
    }
  }

  @Test
  void answersFailuresWithTheirReplyCodes() throws IOException {
    RpcServer s = started();
    try (Socket c = connect(s.boundPort())) {
      accepted(c, 1, call(1, 2, PROG + 1, 1, 1, NONE, 1));                       // PROG_UNAVAIL
      // The mismatch reply carries the low and high versions, 1 and 2.
      assertArrayEquals(new int[] {1, 2}, ints(accepted(c, 2, call(2, 2, PROG, 3, 1, NONE, 1))));   // PROG_MISMATCH
      accepted(c, 3, call(3, 2, PROG, 1, 9, NONE));                              // PROC_UNAVAIL
      accepted(c, 4, call(4, 2, PROG, 1, 1, NONE));                              // GARBAGE_ARGS: no argument
      accepted(c, 5, call(5, 2, PROG, 1, 3, NONE));                              // SYSTEM_ERR: the program threw
      send(c, call(6, 3, PROG, 1, 1, NONE, 1));                                  // RPC version 3
      assertArrayEquals(new int[] {6, 1, 1, 0, 2, 2}, ints(reply(c, null)));     // MSG_DENIED RPC_MISMATCH 2..2
      send(c, call(7, 2, PROG, 1, 1, new OpaqueAuth(99, new byte[8]), 1));      // unknown flavor
      assertArrayEquals(new int[] {7, 1, 1, 1, 1}, ints(reply(c, null)));        // AUTH_ERROR AUTH_BADCRED
      accepted(c, 0, call(8, 2, PROG, 1, 1, NONE, 1));                           // the connection still serves
    }
  }

  @Test
  void reassemblesFragmentsSplitsLargeRepliesAndDropsOversizedRecords() throws IOException {
    // Raises the message limit to 2 MiB, so the 3 MiB record below is over it.
    RpcServer s = server(RpcServerConfig.defaults().port(0).maxMessageBytes(2 << 20));
    s.start();
    try (Socket c = connect(s.boundPort())) {
      byte[] m = call(1, 2, PROG, 1, 1, NONE, 21);
      ByteBuffer b = ByteBuffer.allocate(m.length + 12);
      // Three fragments: the first 5 octets without the last bit, an empty fragment, then the rest
      // marked last. The m.length + 12 buffer covers the three headers.
      b.putInt(5).put(m, 0, 5).putInt(0).putInt(0x80000000 | (m.length - 5)).put(m, 5, m.length - 5);
      c.getOutputStream().write(b.array());
      // The full reply: xid 1, reply, accepted, empty verifier, success, then 42, -1, -1.
      assertArrayEquals(new int[] {1, 1, 0, 0, 0, 0, 42, -1, -1}, ints(reply(c, null)));

      // Procedure 4 returns 1,500,000 raw octets, enough to need splitting.
      send(c, call(2, 2, PROG, 1, 4, NONE, 1_500_000));
      List<Integer> frags = new ArrayList<>();
      assertEquals(24 + 1_500_000, reply(c, frags).remaining());
      // The server splits replies at 1 MiB: 1,048,576 octets, then 1,500,024 − 1,048,576 =
      // 451,448.
      assertEquals(List.of(1 << 20, 24 + 1_500_000 - (1 << 20)), frags);

      // Announces a 3 MiB last fragment, over the 2 MiB limit, so the server closes the socket.
      c.getOutputStream().write(ByteBuffer.allocate(8).putInt(0x80000000 | (3 << 20)).putInt(9).array());
      assertClosedByServer(c);
    }
  }

  @Test
  void dropsSilentAndStalledPeers() throws IOException {
    RpcServer s = server(RpcServerConfig.defaults().port(0).firstMessageMs(300).recordDeadlineMs(300));
    s.start();
    try (Socket silent = connect(s.boundPort()); Socket stalled = connect(s.boundPort())) {
      // The stalled peer sends only two of the four header octets. The silent peer hits the 300 ms
      // first-message limit and the stalled one the 300 ms record deadline.
      stalled.getOutputStream().write(new byte[] {(byte) 0x80, 0});
      assertClosedByServer(silent);
      assertClosedByServer(stalled);
    }
  }

  @Test
  void servesHandedInSocketWithoutListener() throws IOException {
    RpcServer s = server(RpcServerConfig.defaults());
    // No listening socket is opened; serveSocket hands in a socket accepted elsewhere.
    s.startWithoutListener();
    try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket c = connect(host.getLocalPort()); Socket accepted = host.accept()) {
      s.serveSocket(accepted);
      assertArrayEquals(new int[] {42, -1, -1}, ints(accepted(c, 0, call(1, 2, PROG, 1, 1, NONE, 21))));
    }
  }

  @Test
  void startsAgainAfterAFailedStart() throws IOException {
    RpcServer empty = new RpcServer(RpcServerConfig.defaults());
    servers.add(empty);
    // No program is registered yet, so the start is refused.
    assertThrows(IllegalStateException.class, empty::startWithoutListener);
    empty.register(program);   // refused while the failed start left it marked running
    empty.startWithoutListener();

    // blocker holds the port, so binding fails with IOException and the server reports not
    // running. After blocker closes, the same server starts.
    try (ServerSocket blocker = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      RpcServer s = server(RpcServerConfig.defaults().port(blocker.getLocalPort()));
      assertThrows(IOException.class, s::start);
      assertFalse(s.isRunning());
      blocker.close();
      s.start();
      try (Socket c = connect(s.boundPort())) {
        accepted(c, 0, call(1, 2, PROG, 1, 0, NONE));
      }
    }
  }

  @Test
  void keepsAcceptingAfterAConnectionFailsToSetUp() throws IOException {
    AtomicInteger contexts = new AtomicInteger();
    ServerAuth sys = SysServerAuth.defaults();
    // Fails only the first context creation; the server drops that connection and keeps accepting.
    ServerAuth failsFirst = peer -> {
      if (contexts.incrementAndGet() == 1) {
        throw new IllegalStateException("no context");
      }
      return sys.newContext(peer);
    };
    RpcServer s = server(RpcServerConfig.defaults().port(0).auth(failsFirst));
    s.start();
    try (Socket first = connect(s.boundPort())) {
      assertClosedByServer(first);
    }
    try (Socket c = connect(s.boundPort())) {
      accepted(c, 0, call(1, 2, PROG, 1, 0, NONE));
    }
  }

  @Test
  void closeStopsServingAndShutsProgramsDown() throws IOException {
    RpcServer s = started();
    int port = s.boundPort();
    try (Socket c = connect(port)) {
      accepted(c, 0, call(1, 2, PROG, 1, 0, NONE));
      // Closed while the client is still connected; the server must drop that connection too.
      s.close();
      assertClosedByServer(c);
    }
    // The program's shutdown runs exactly once.
    assertEquals(1, shutdowns.get());
    assertFalse(s.isRunning());
    assertThrows(ConnectException.class, () -> connect(port).close());
  }

  /** A second, independent client: rpcinfo from Debian's rpcbind, calling the universal address directly. */
  @Test
  void rpcinfoSeesTheProgramAndItsVersionRange() throws Exception {
    Assumptions.assumeTrue(new java.io.File("/usr/sbin/rpcinfo").canExecute(), "rpcinfo (Debian rpcbind) not installed");
    RpcServer s = started();
    // Universal address: the host, then the port's high and low octets; for example, port 2049
    // gives 127.0.0.1.8.1.
    String addr = "127.0.0.1." + (s.boundPort() >> 8) + "." + (s.boundPort() & 255);
    assertEquals("program " + PROG + " version 2 ready and waiting", rpcinfo(addr, 2, 0));
    // Version 3 is not served, so rpcinfo exits with 1 and reports the supported range.
    assertTrue(rpcinfo(addr, 3, 1).contains("low version = 1, high version = 2"));
  }

  static String rpcinfo(String addr, int vers, int rc) throws Exception {
    // -T tcp with -a calls the address directly for the given program and version.
    Process p = new ProcessBuilder("/usr/sbin/rpcinfo", "-T", "tcp", "-a", addr, "" + PROG, "" + vers)
        .redirectErrorStream(true).start();
    assertTrue(p.waitFor(20, TimeUnit.SECONDS));
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    assertEquals(rc, p.exitValue(), out);
    return out;
  }
}
