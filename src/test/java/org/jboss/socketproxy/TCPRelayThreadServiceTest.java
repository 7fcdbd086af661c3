/*
 * Runs each test once per copy of the thread service, which runs the relay inside the test JVM,
 * calling methods by name through ServiceTestSupport.call. It checks refusal of an occupied port,
 * that pausing holds traffic both of open connections and of ones accepted during the pause until
 * resume, that a single log file records all traffic, and that stop or pause right after start
 * take effect. @After stops the relay of each test.
 */
package org.jboss.socketproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import org.jboss.socketproxy.RelayTestSupport.Peer;
import org.jboss.socketproxy.wiretap.impl.SingleFileWiretapFactory;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Both copies of the thread service: org.jboss.socketproxy and org.jboss.socketproxy.service.
 */
@RunWith(Parameterized.class)
public class TCPRelayThreadServiceTest extends ServiceTestSupport
{
   @Parameters(name = "{0}")
   public static Collection<Object[]> services()
   {
      return Arrays.asList(new Object[][] { { TCPRelayThreadService.class },
            { org.jboss.socketproxy.service.TCPRelayThreadService.class } });
   }

   public TCPRelayThreadServiceTest(Class<?> serviceClass)
   {
      super(serviceClass);
   }

   @After
   public void stop() throws Exception
   {
      // Also runs after tests that already stopped the relay, so the service must accept a second
      // stop.
      call(service, "stopTCPRelay");
   }

   @Test
   public void relaysPausesResumesAndStops() throws Exception
   {
      File dir = folder.newFolder();
      // One file, all.log, collects every connection and direction.
      call(service, "addWiretapFactory", new SingleFileWiretapFactory(dir, "all.log"));
      call(service, "startTCPRelay", "localhost", port, "localhost", destPort);
      try
      {
         // A fresh service on the same port must refuse with a message naming it already occupied.
         call(serviceClass.newInstance(), "startTCPRelay", "localhost", port, "localhost", destPort);
         fail("started on an occupied port");
      }
      catch (RuntimeException e)
      {
         assertTrue(e.getMessage(), e.getMessage().contains("already occupied"));
      }

      Peer first = new Peer(port);
      assertEquals("before", first.exchange("before"));
      call(service, "pauseTCPRelay");
      first.send("paused");
      Peer second = new Peer(port);
      second.send("accepted while paused");
      // 300 ms gives an unpaused relay time to forward; idle peers then show nothing passed, also
      // for the connection accepted during the pause.
      Thread.sleep(300);
      assertTrue(first.isIdle());
      assertTrue(second.isIdle());
      call(service, "resumeTCPRelay");
      // After resume the held lines arrive whole.
      assertEquals("paused", first.readLine());
      assertEquals("accepted while paused", second.readLine());

      call(service, "stopTCPRelay");
      // Stop must release the relay port.
      assertTrue(TCPRelayServiceUtil.isPortAvailable("localhost", port));
      // both directions of both connections, their bytes interleaved
      assertEquals(2 * "before\npaused\naccepted while paused\n".length(), new File(dir, "all.log").length());
   }

   @Test
   public void stopOrPauseRightAfterStartTakesEffect() throws Exception
   {
      call(service, "startTCPRelay", "localhost", port, "localhost", destPort);
      // Stop right after start must already release the port.
      call(service, "stopTCPRelay");
      assertTrue(TCPRelayServiceUtil.isPortAvailable("localhost", port));

      call(service, "startTCPRelay", "localhost", port, "localhost", destPort);
      // Pause right after start must already hold traffic.
      call(service, "pauseTCPRelay");
      Peer peer = new Peer(port);
      peer.send("paused");
      Thread.sleep(300);
      assertTrue(peer.isIdle());
      call(service, "resumeTCPRelay");
      assertEquals("paused", peer.readLine());
   }
}
