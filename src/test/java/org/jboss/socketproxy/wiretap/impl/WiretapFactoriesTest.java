/*
 * Tests the wiretap factories on real relays. relay() starts a relay to a fresh ServerSocket
 * destination and returns both ends of one connection as Peers: the client and the destination's
 * accepted socket. The lists hold every relay and destination started so @After can stop and close
 * them all, and port keeps the last relay's port so connect can open further connections through
 * it. send measures how long one line takes from one end to the other, and recorder captures in
 * memory what the client sends.
 */
package org.jboss.socketproxy.wiretap.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jboss.socketproxy.RelayTestSupport;
import org.jboss.socketproxy.RelayTestSupport.Peer;
import org.jboss.socketproxy.TCPRelay;
import org.jboss.socketproxy.wiretap.Wiretap;
import org.jboss.socketproxy.wiretap.WiretapDirection;
import org.jboss.socketproxy.wiretap.WiretapFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The wiretap factories on a real relay: a client on one end, the destination on the other.
 */
public class WiretapFactoriesTest
{
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private final List<TCPRelay> relays = new ArrayList<TCPRelay>();

   private final List<ServerSocket> destinations = new ArrayList<ServerSocket>();

   /** The port of the relay started last */
   private int port;

   @After
   public void stop() throws Exception
   {
      for (TCPRelay relay : relays)
      {
         relay.stop();
      }
      for (ServerSocket destination : destinations)
      {
         destination.close();
      }
   }

   /**
    * Starts a relay with these factories to a new destination; returns a connected client and
    * the destination's end of it.
    */
   private Peer[] relay(WiretapFactory... factories) throws Exception
   {
      ServerSocket destination = new ServerSocket(0);
      // accept fails after TIMEOUT_MS instead of blocking the test when the relay never connects.
      destination.setSoTimeout(RelayTestSupport.TIMEOUT_MS);
      destinations.add(destination);
      port = RelayTestSupport.freePort();
      relays.add(RelayTestSupport.startRelay(port, destination.getLocalPort(), factories));
      return connect(port, destination);
   }

   private Peer[] connect(int port, ServerSocket destination) throws Exception
   {
      Peer client = new Peer(port);
      // The client connects first; only then does the relay open its connection to the destination
      // that accept waits for.
      return new Peer[] { client, new Peer(destination.accept()) };
   }

   /**
    * Milliseconds from sending a line at one end to reading it at the other.
    */
   private long send(Peer from, Peer to, String line) throws Exception
   {
      long start = System.currentTimeMillis();
      from.send(line);
      // readLine is bounded by the socket timeout the Peer sets.
      assertEquals(line, to.readLine());
      return System.currentTimeMillis() - start;
   }

   /**
    * Records every byte that the client sends.
    */
   private WiretapFactory recorder(final ByteArrayOutputStream seen)
   {
      return new WiretapFactory()
      {
         public Wiretap buildWiretap(Socket source, Socket destination, WiretapDirection direction)
         {
            // Only the client-to-destination direction is recorded; the other gets a wiretap that
            // does nothing.
            return direction == WiretapDirection.SRC2DEST ? new OutputStreamWiretap(seen) : NoOpWiretap.NO_OP_WIRETAP;
         }
      };
   }

   private String read(File file) throws Exception
   {
      // ISO-8859-1 maps each byte to one char, so the text matches the bytes exactly.
      return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
   }

   @Test
   public void fileWiretapsHoldBothDirectionsOfEachConnection() throws Exception
   {
      File perConnection = folder.newFolder();
      File prefixed = folder.newFolder();
      File named = folder.newFolder();
      File unnamed = folder.newFolder();
      // A stale line already in all.log; the expected content below lacks it, so the factory
      // starts the file over.
      Files.write(new File(named, "all.log").toPath(), "old\n".getBytes());
      // Four factories on one relay: per connection, per connection with a prefix, one named file,
      // and one file whose name the factory picks.
      Peer[] first = relay(new FileWiretapFactory(perConnection), new FileWiretapFactory(prefixed, "run"),
            new SingleFileWiretapFactory(named, "all.log"), new SingleFileWiretapFactory(unnamed));
      int destPort = destinations.get(0).getLocalPort();

      send(first[0], first[1], "ping");
      send(first[1], first[0], "pong");
      first[0].close();
      first[1].close();
      // A second connection through the same relay and destination.
      Peer[] second = connect(port, destinations.get(0));
      send(second[0], second[1], "ping2");
      send(second[1], second[0], "pong2");

      // The named file holds both connections, both directions, in the order sent.
      assertEquals("ping\npong\nping2\npong2\n", read(new File(named, "all.log")));
      File[] single = unnamed.listFiles();
      assertEquals(1, single.length);
      assertTrue(single[0].getName(), single[0].getName().startsWith("socketproxy-destination-"));
      // The picked name starts with socketproxy-destination- and ends with the destination port,
      // e.g. _40000.log for port 40000.
      assertTrue(single[0].getName(), single[0].getName().endsWith("_" + destPort + ".log"));
      assertEquals("ping\npong\nping2\npong2\n", read(single[0]));
      for (Peer[] connection : Arrays.asList(first, second))
      {
         String name = "_" + connection[0].socket.getLocalPort() + "-to-localhost_127.0.0.1_" + destPort + ".log";
         String traffic = connection == first ? "ping\npong\n" : "ping2\npong2\n";
         assertEquals(traffic, read(new File(perConnection, "_127.0.0.1" + name)));
         // The "run" prefix is joined with a hyphen.
         assertEquals(traffic, read(new File(prefixed, "run-_127.0.0.1" + name)));
      }
   }

   @Test
   public void fileWiretapWithoutFolderLogsToTheWorkingDirectory() throws Exception
   {
      // A null folder writes the file to the working directory, which the finally cleans up.
      Peer[] peers = relay(new FileWiretapFactory(null));
      send(peers[0], peers[1], "here");
      File log = new File("_127.0.0.1_" + peers[0].socket.getLocalPort() + "-to-localhost_127.0.0.1_"
            + destinations.get(0).getLocalPort() + ".log").getAbsoluteFile();
      try
      {
         assertEquals("here\n", read(log));
      }
      finally
      {
         log.delete();
      }
   }

   @Test
   public void slowDownSlowsItsDirectionPerLineOrEachByte() throws Exception
   {
      // Two relays: one delays the client-to-destination direction 500 ms at a time, the other 150
      // ms for each byte.
      Peer[] perLine = relay(new SlowDownWiretapFactory(500, WiretapDirection.SRC2DEST));
      Peer[] eachByte = relay(new SlowDownWiretapFactory(150, WiretapDirection.SRC2DEST, true));

      long slowed = send(perLine[0], perLine[1], "abcdefgh");
      // The reverse direction is not slowed and gives the baseline.
      long unslowed = send(perLine[1], perLine[0], "abcdefgh");
      // "abcdefgh\n" is nine bytes, so 9 × 150 = 1350 ms against 500 ms for the per-line relay,
      // about 850 ms more; 400 ms is asserted.
      long slowedEachByte = send(eachByte[0], eachByte[1], "abcdefgh");

      // About 500 ms is expected over the baseline; 300 ms leaves timing slack.
      assertTrue(slowed + " against " + unslowed + " ms", slowed >= unslowed + 300);
      // nine bytes, 150 ms each, against 500 ms once for the line
      assertTrue(slowedEachByte + " against " + slowed + " ms", slowedEachByte >= slowed + 400);
   }

   @Test
   public void remoteControlFileCommandsTheConnection() throws Exception
   {
      File dir = folder.newFolder();
      File control = new File(dir, "control");
      ByteArrayOutputStream seen = new ByteArrayOutputStream();
      Peer[] peers = relay(new RemoteControlWiretapFactory(dir, "control"), recorder(seen));
      Peer client = peers[0];
      Peer server = peers[1];

      // An unknown command must leave traffic flowing.
      Files.write(control.toPath(), "NO SUCH COMMAND\n".getBytes());
      send(client, server, "nothing");

      Files.write(control.toPath(), "STOP SRC2DEST\n".getBytes());
      client.send("stopped");
      // STOP holds only client-to-server; the server's line still flows and gives the baseline.
      long unslowed = send(server, client, "flows");
      long end = System.currentTimeMillis() + RelayTestSupport.TIMEOUT_MS;
      // Waits until the recorder has seen "stopped", so the control file is not rewritten before
      // the relay handled those bytes under STOP.
      while (!seen.toString("ISO-8859-1").endsWith("stopped\n") && System.currentTimeMillis() < end)
      {
         Thread.sleep(10);
      }

      Files.write(control.toPath(), "DELAY SRC2DEST 600\n".getBytes());
      // The server's next line is "delayed", so the bytes sent under STOP were not forwarded
      // later.
      long delayed = send(client, server, "delayed");
      assertTrue(delayed + " against " + unslowed + " ms", delayed >= unslowed + 300);

      Files.write(control.toPath(), "THROW_AWAY SRC2DEST 3\n".getBytes());
      client.send("abcdef");
      // The expected line drops c and f, the third and sixth bytes of "abcdef\n".
      assertEquals("abde", server.readLine());

      Files.write(control.toPath(), "KILL\n".getBytes());
      client.send("killed");
      // After KILL the server reads end of stream instead of the line.
      assertNull(server.readLine());
   }

   @Test
   public void byteRefusedByOneWiretapIsNotForwardedButOthersSeeIt() throws Exception
   {
      ByteArrayOutputStream seen = new ByteArrayOutputStream();
      WiretapFactory refuseX = new WiretapFactory()
      {
         public Wiretap buildWiretap(Socket source, Socket destination, WiretapDirection direction)
         {
            return new Wiretap()
            {
               public boolean tap(byte b)
               {
                  // Refuses only the byte 'x'.
                  return b != 'x';
               }

               public void terminate()
               {
               }
            };
         }
      };
      // refuseX comes before the recorder, so the recorder shows what later wiretaps see of a
      // refused byte.
      Peer[] peers = relay(refuseX, recorder(seen));

      peers[0].send("axbx");
      assertEquals("ab", peers[1].readLine());
      // The recorder still sees both x's while the destination got "ab": a refused byte stops
      // forwarding, not the other wiretaps.
      assertEquals("axbx\n", seen.toString("ISO-8859-1"));
   }
}
