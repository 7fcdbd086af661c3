package org.jboss.socketproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.jboss.socketproxy.RelayTestSupport.EchoServer;
import org.jboss.socketproxy.RelayTestSupport.Peer;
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
         assertNull(early.readLine());
         early.close();

         echoServer = new EchoServer(destPort);
         Peer late = new Peer(port);
         assertEquals("late", late.exchange("late"));
         late.close();
         assertTrue(relay.isRunning());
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
      TCPRelayServiceUtil.waitWhilePortIsOccupied("localhost", port, RelayTestSupport.TIMEOUT_MS);
      assertFalse(relay.toString(), relay.isPaused());
   }
}
