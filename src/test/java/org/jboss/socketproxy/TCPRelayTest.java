/*
 * Runs TCPRelay in-process, on a daemon thread from startRelay, against destinations of its own.
 * One test covers a destination that is not yet listening, one a destination that writes a large
 * reply and closes at once, and one checks that the relay's sockets end up closed both for a
 * connection the client ended and for one cut off by stop while paused. Each test stops its relay
 * in finally.
 */
package org.jboss.socketproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jboss.socketproxy.RelayTestSupport.EchoServer;
import org.jboss.socketproxy.RelayTestSupport.Peer;
import org.jboss.socketproxy.wiretap.Wiretap;
import org.jboss.socketproxy.wiretap.WiretapDirection;
import org.jboss.socketproxy.wiretap.WiretapFactory;
import org.jboss.socketproxy.wiretap.impl.NoOpWiretap;
import org.junit.Test;

public class TCPRelayTest
{
   @Test
   public void clientOfUnreachableDestinationIsClosedAndTheRelayGoesOn() throws Exception
   {
      int port = RelayTestSupport.freePort();
      int destPort = RelayTestSupport.freePort();
      TCPRelay relay = RelayTestSupport.startRelay(port, destPort);
      EchoServer echoServer = null;
      try
      {
         Peer early = new Peer(port);
         // No destination listens yet, so the relay closes this client and readLine sees end of
         // stream as null.
         assertNull(early.readLine());
         early.close();

         // The destination appears later on the same port; the same relay must reach it for new
         // clients.
         echoServer = new EchoServer(destPort);
         Peer late = new Peer(port);
         assertEquals("late", late.exchange("late"));
         late.close();
         assertTrue(relay.isRunning());
         // toString includes the listening host and port.
         assertTrue(relay.toString(), relay.toString().contains("localhost:" + port));
      }
      finally
      {
         relay.stop();
         if (echoServer != null)
         {
            echoServer.close();
         }
      }
      // Waits until stop has released the listening port before asking whether the relay reports
      // itself paused.
      TCPRelayServiceUtil.waitWhilePortIsOccupied("localhost", port, RelayTestSupport.TIMEOUT_MS);
      assertFalse(relay.toString(), relay.isPaused());
   }

   @Test
   public void replyOfADestinationThatClosesReachesEachClientWhole() throws Exception
   {
      final ServerSocket destination = new ServerSocket(0);
      // 20000 bytes of 'r' sent to every connection.
      final byte[] reply = new byte[20000];
      Arrays.fill(reply, (byte) 'r');
      Thread server = new Thread()
      {
         public void run()
         {
            try
            {
               while (true)
               {
                  Socket socket = destination.accept();
                  socket.getOutputStream().write(reply);
                  // The destination closes right after writing, so the relay must still forward
                  // all bytes that arrived before the close.
                  socket.close();
               }
            }
            catch (IOException e)
            {
               // closed
            }
         }
      };
      server.setDaemon(true);
      server.start();
      int port = RelayTestSupport.freePort();
      TCPRelay relay = RelayTestSupport.startRelay(port, destination.getLocalPort());
      try
      {
         Socket[] clients = new Socket[20];
         // All 20 clients connect before any is read, so their replies pass through the relay at
         // the same time.
         for (int i = 0; i < clients.length; i++)
         {
            clients[i] = new Socket("localhost", port);
            clients[i].setSoTimeout(RelayTestSupport.TIMEOUT_MS);
         }
         for (Socket client : clients)
         {
            InputStream in = client.getInputStream();
            int received = 0;
            while (in.read() != -1)
            {
               received++;
            }
            // Each client must see exactly 20000 bytes up to end of stream, none lost.
            assertEquals(reply.length, received);
            client.close();
         }
      }
      finally
      {
         relay.stop();
         destination.close();
      }
   }

   @Test
   public void endedConnectionsReleaseTheirSocketsAlsoWhenStoppedWhilePaused() throws Exception
   {
      int port = RelayTestSupport.freePort();
      int destPort = RelayTestSupport.freePort();
      EchoServer echoServer = new EchoServer(destPort);
      // Synchronized because the relay's threads add sockets while the test thread reads the list.
      final List<Socket> relaySockets = Collections.synchronizedList(new ArrayList<Socket>());
      TCPRelay relay = RelayTestSupport.startRelay(port, destPort, new WiretapFactory()
      {
         public Wiretap buildWiretap(Socket source, Socket destination, WiretapDirection direction)
         {
            // Records both sockets of each connection, so the test can later check that the relay
            // closed them.
            relaySockets.add(source);
            relaySockets.add(destination);
            return NoOpWiretap.NO_OP_WIRETAP;
         }
      });
      try
      {
         Peer ended = new Peer(port);
         assertEquals("ended", ended.exchange("ended"));
         ended.close();
         Peer paused = new Peer(port);
         assertEquals("paused", paused.exchange("paused"));
         // "held" is sent while paused, then stop comes before any resume.
         relay.pause();
         paused.send("held");
         relay.stop();
         // Stopping while paused must close the client's connection without delivering "held", so
         // readLine gets end of stream.
         assertNull(paused.readLine());
         paused.close();

         // One shared deadline bounds the wait for all recorded sockets together.
         long end = System.currentTimeMillis() + RelayTestSupport.TIMEOUT_MS;
         for (Socket socket : relaySockets)
         {
            while (!socket.isClosed() && System.currentTimeMillis() < end)
            {
               Thread.sleep(10);
            }
            assertTrue(socket.toString(), socket.isClosed());
         }
      }
      finally
      {
         // Runs again after the stop in the try block, so a second stop must be accepted.
         relay.stop();
         echoServer.close();
      }
   }
}
