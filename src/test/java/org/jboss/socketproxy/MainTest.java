/*
 * Runs Main in a child JVM against an in-process echo server, and calls Main.main directly for the
 * help and error cases. Before each test the echo server gets a free port, the relay another, and
 * a fresh log file receives the child's merged output. runMain returns only once the relay port
 * listens, so a test may connect at once. stopMain ends the child and hands back its log for
 * checks on what it printed; @After repeats that only for a child still held.
 */
package org.jboss.socketproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.jboss.socketproxy.RelayTestSupport.EchoServer;
import org.jboss.socketproxy.RelayTestSupport.Peer;
import org.jboss.socketproxy.wiretap.impl.FileWiretapFactory;
import org.jboss.socketproxy.wiretap.impl.SlowDownWiretapFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest
{
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private EchoServer echoServer;

   private int destPort;

   private int port;

   private Process main;

   private File log;

   @Before
   public void startEchoServer() throws Exception
   {
      // freePort closes its probe socket, so the echo server binds the port just after it was seen
      // free.
      destPort = RelayTestSupport.freePort();
      echoServer = new EchoServer(destPort);
      port = RelayTestSupport.freePort();
      // TemporaryFolder creates the file empty for each test, which the quiet run relies on when
      // it expects an empty log.
      log = folder.newFile("main.log");
   }

   @After
   public void stop() throws Exception
   {
      // Tests that only call Main.main in-process never set main, so there is no child to stop.
      if (main != null)
      {
         stopMain();
      }
      echoServer.close();
   }

   private void runMain(String... args) throws Exception
   {
      main = RelayTestSupport.startMain(log, args);
      // Connecting before the child has bound the port would be refused; the wait is bounded by
      // TIMEOUT_MS.
      RelayTestSupport.waitForListener(port);
   }

   private String stopMain() throws Exception
   {
      main.destroy();
      main.waitFor(RelayTestSupport.TIMEOUT_MS, TimeUnit.MILLISECONDS);
      // The log is read only after the child was destroyed and waited for, so its output up to the
      // end is in the file.
      return new String(Files.readAllBytes(log.toPath()), "UTF-8");
   }

   @Test
   public void relaysLinesBothWaysForManyClients() throws Exception
   {
      // Positional order is host, port, destination host, destination port.
      runMain("localhost", "" + port, "localhost", "" + destPort);

      // Two clients open at once with interleaved exchanges; closing the first must not disturb
      // the second, and a third connecting later is still served.
      Peer first = new Peer(port);
      Peer second = new Peer(port);
      assertEquals("one", first.exchange("one"));
      assertEquals("two", second.exchange("two"));
      assertEquals("three", first.exchange("three"));
      first.close();
      assertEquals("four", second.exchange("four"));
      second.close();
      Peer third = new Peer(port);
      assertEquals("five", third.exchange("five"));
      third.close();
      String output = stopMain();
      // A run without -q logs this line at start.
      assertTrue(output, output.contains("Starting TCPRelay"));
   }

   @Test
   public void quietRunRelaysAndLogsNothing() throws Exception
   {
      runMain("-q", "localhost", "" + port, "localhost", "" + destPort);

      Peer peer = new Peer(port);
      assertEquals("hello", peer.exchange("hello"));
      peer.close();
      // With -q the merged stdout and stderr of the child must stay empty.
      assertEquals("", stopMain());
   }

   /**
    * Named options win over positional values; wiretap arguments are converted to File, String,
    * int, enum and boolean parameters.
    */
   @Test
   public void namedOptionsAndWiretapArgumentsReachTheRelay() throws Exception
   {
      // The positional port and destination "1" are overridden by -port and -destport; the check
      // after the exchange proves nothing listens on the positional port.
      int positionalPort = RelayTestSupport.freePort();
      File dir = folder.newFolder();
      // The first wiretap group passes a folder and a prefix, the second an int delay, an enum
      // direction and a boolean, matching the conversions named in the comment above.
      runMain("localhost", "" + positionalPort, "localhost", "1", "-port", "" + port, "-destport", "" + destPort,
            "-wiretap", FileWiretapFactory.class.getName(), dir.getPath(), "run",
            "-wiretap", SlowDownWiretapFactory.class.getName(), "100", "SRC2DEST", "true");

      // A direct connection to the echo server gives the unslowed round-trip baseline.
      Peer direct = new Peer(destPort);
      long start = System.currentTimeMillis();
      assertEquals("fast", direct.exchange("fast"));
      long unslowed = System.currentTimeMillis() - start;
      direct.close();
      Peer peer = new Peer(port);
      start = System.currentTimeMillis();
      // Five bytes at 100 ms each add about 500 ms; requiring only 300 ms over the baseline leaves
      // room for timing slack.
      assertEquals("slow", peer.exchange("slow"));
      // 100 ms before each of the five bytes sent
      assertTrue(System.currentTimeMillis() - start >= unslowed + 300);
      peer.close();
      assertTrue(TCPRelayServiceUtil.isPortAvailable("localhost", positionalPort));
      // both directions of the connection, their bytes interleaved
      char[] logged = new char[0];
      for (File file : dir.listFiles())
      {
         assertTrue(file.getName(), file.getName().startsWith("run-"));
         // Each file is named with the run- prefix; their contents are joined into one array.
         logged = (new String(logged) + new String(Files.readAllBytes(file.toPath()), "UTF-8")).toCharArray();
      }
      // Sorting removes the unpredictable interleaving: "slow\n" once per direction sorts to two
      // newlines, then ll, oo, ss, ww.
      Arrays.sort(logged);
      assertEquals("\n\nlloossww", new String(logged));
   }

   @Test(timeout = RelayTestSupport.TIMEOUT_MS)
   public void helpAndBadArgumentsPrintHelpAndStartNoRelay() throws Exception
   {
      // Two help flags, a non-numeric port, a non-numeric -destport value and an unknown option
      // must each print usage.
      String[][] runs = { { "-h" }, { "--help" }, { "localhost", "nonumber" }, { "-destport", "x" }, { "-unknown" } };
      PrintStream out = System.out;
      try
      {
         for (String[] args : runs)
         {
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            // A fresh capture per run, so each run must print the usage itself.
            System.setOut(new PrintStream(printed, true));
            // The test timeout fails the test if a call does not return.
            Main.main(args);
            assertTrue(printed.toString(), printed.toString().contains("usage: java -cp socketproxy.jar"));
         }
      }
      finally
      {
         // Restored in finally so a failed assertion does not leave stdout redirected for later
         // tests.
         System.setOut(out);
      }
   }

   @Test(timeout = RelayTestSupport.TIMEOUT_MS)
   public void wiretapWithoutFittingConstructorFailsBeforeTheRelayStarts() throws Exception
   {
      try
      {
         // Main.main must throw NoSuchMethodException out of the call before any relay starts;
         // fail is reached only if it returns normally.
         Main.main(new String[] { "localhost", "0", "localhost", "" + destPort, "-wiretap",
               SlowDownWiretapFactory.class.getName(), "slow", "SRC2DEST" });
         fail("started a relay");
      }
      catch (NoSuchMethodException e)
      {
         // no constructor takes these arguments and there is no one without parameters
      }
   }
}
