/*
 * Checks both copies of TCPRelayServiceUtil against a port held by an echo server: the port reads
 * as occupied while it listens, a wait for it to free up times out with TimeoutException, and once
 * the server closes the wait returns within TIMEOUT_MS.
 */
package org.jboss.socketproxy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.TimeoutException;

import org.jboss.socketproxy.RelayTestSupport.EchoServer;
import org.junit.Test;

public class TCPRelayServiceUtilTest
{
   @Test
   public void listeningPortIsOccupiedAndItsWaitTimesOut() throws Exception
   {
      int port = RelayTestSupport.freePort();
      EchoServer listening = new EchoServer(port);
      assertFalse(TCPRelayServiceUtil.isPortAvailable("localhost", port));
      try
      {
         // A short 200 ms bound, so the timeout comes quickly while the echo server still listens.
         TCPRelayServiceUtil.waitWhilePortIsOccupied("localhost", port, 200);
         fail("no timeout");
      }
      catch (TimeoutException e)
      {
         // still listening
      }
      listening.close();
      TCPRelayServiceUtil.waitWhilePortIsOccupied("localhost", port, RelayTestSupport.TIMEOUT_MS);
      // A port freePort has just released reads as available.
      assertTrue(TCPRelayServiceUtil.isPortAvailable("localhost", RelayTestSupport.freePort()));
   }

   @Test
   public void olderCopyTellsTheSame() throws Exception
   {
      int port = RelayTestSupport.freePort();
      EchoServer listening = new EchoServer(port);
      // Same checks on the copy in the service package.
      assertFalse(org.jboss.socketproxy.service.TCPRelayServiceUtil.isPortAvailable("localhost", port));
      try
      {
         org.jboss.socketproxy.service.TCPRelayServiceUtil.waitWhilePortIsOccupied("localhost", port, 200);
         fail("no timeout");
      }
      catch (TimeoutException e)
      {
         // still listening
      }
      listening.close();
      org.jboss.socketproxy.service.TCPRelayServiceUtil.waitWhilePortIsOccupied("localhost", port, RelayTestSupport.TIMEOUT_MS);
      assertTrue(org.jboss.socketproxy.service.TCPRelayServiceUtil.isPortAvailable("localhost", RelayTestSupport.freePort()));
   }
}
