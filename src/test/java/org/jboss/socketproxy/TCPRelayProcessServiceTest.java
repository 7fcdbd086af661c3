/*
 * Runs each test once per copy of the process service, calling its methods by name through
 * ServiceTestSupport.call, as the two copies share no interface. startRelay starts the child
 * relay, reads its pid from the service and checks through ProcessHandle that this process's
 * command line runs Main with the host and port. Tests cover relaying with a wiretap, refusal of
 * an occupied port, stop, kill and a class folder whose path holds a space. killTCPRelay runs
 * after each test so no child outlives it.
 */
package org.jboss.socketproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jboss.socketproxy.RelayTestSupport.Peer;
import org.jboss.socketproxy.wiretap.impl.FileWiretapFactory;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Both copies of the process service: org.jboss.socketproxy and org.jboss.socketproxy.service.
 */
@RunWith(Parameterized.class)
public class TCPRelayProcessServiceTest extends ServiceTestSupport
{
   /**
    * Labels each parameterized run with the service class.
    */
   @Parameters(name = "{0}")
   public static Collection<Object[]> services()
   {
      return Arrays.asList(new Object[][] { { TCPRelayProcessService.class },
            { org.jboss.socketproxy.service.TCPRelayProcessService.class } });
   }

   public TCPRelayProcessServiceTest(Class<?> serviceClass)
   {
      super(serviceClass);
   }

   @After
   public void stop() throws Exception
   {
      // Also runs after tests that already stopped or killed the child, so the service must accept
      // it then.
      call(service, "killTCPRelay");
   }

   private int startRelay() throws Exception
   {
      // call matches by name and argument count, so the four-argument startTCPRelay is chosen; the
      // int ports are boxed on the way.
      call(service, "startTCPRelay", "localhost", port, "localhost", destPort);
      int pid = (Integer) call(service, "getProcessId");
      // ProcessHandle reads the command line of the pid from the operating system, tying the
      // reported id to the child actually running Main.
      String commandLine = ProcessHandle.of(pid).get().info().commandLine().get();
      assertTrue(commandLine, commandLine.contains(Main.class.getName() + " localhost " + port));
      return pid;
   }

   @Test
   public void relaysThroughTheChildWithItsWiretapsAndStops() throws Exception
   {
      File dir = folder.newFolder();
      // Added before startTCPRelay so the child relay runs with this wiretap.
      call(service, "addWiretapFactory", new FileWiretapFactory(dir));
      startRelay();

      Peer peer = new Peer(port);
      assertEquals("child", peer.exchange("child"));
      peer.close();
      try
      {
         // A second, fresh service on the same port must refuse with a RuntimeException naming the
         // port as already occupied.
         call(serviceClass.newInstance(), "startTCPRelay", "localhost", port, "localhost", destPort);
         fail("started on an occupied port");
      }
      catch (RuntimeException e)
      {
         assertTrue(e.getMessage(), e.getMessage().contains("already occupied"));
      }
      call(service, "stopTCPRelay");
      // Stopping the child must release the relay port.
      assertTrue(TCPRelayServiceUtil.isPortAvailable("localhost", port));
      long logged = 0;
      for (File file : dir.listFiles())
      {
         logged += Files.size(file.toPath());
      }
      // "child\n" crosses once each way, so the wiretap files sum to 2 × 6 = 12 bytes.
      assertEquals("child\nchild\n".length(), logged);
   }

   @Test
   public void killTCPRelayKillsTheChild() throws Exception
   {
      int pid = startRelay();

      call(service, "killTCPRelay");
      // Passes when the pid no longer exists or its process is no longer alive.
      assertFalse(ProcessHandle.of(pid).isPresent() && ProcessHandle.of(pid).get().isAlive());
      assertTrue(TCPRelayServiceUtil.isPortAvailable("localhost", port));
   }

   @Test
   public void childFindsItsClassesInAFolderWithASpace() throws Exception
   {
      // The folder holding Main's compiled classes.
      File classes = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      File spaced = new File(folder.getRoot(), "class folder");
      // A symbolic link whose name contains a space points at the same classes.
      Files.createSymbolicLink(spaced.toPath(), classes.toPath());
      List<URL> classPath = new ArrayList<URL>();
      classPath.add(spaced.toURI().toURL());
      for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
      {
         // The original classes entry is dropped, so Main is found only through the spaced path.
         if (!new File(entry).equals(classes))
         {
            classPath.add(new File(entry).toURI().toURL());
         }
      }
      Thread thread = Thread.currentThread();
      ClassLoader loader = thread.getContextClassLoader();
      // The relay is started while this loader is the thread's context loader; the finally
      // restores the previous one for later tests.
      thread.setContextClassLoader(new URLClassLoader(classPath.toArray(new URL[0])));
      try
      {
         startRelay();
      }
      finally
      {
         thread.setContextClassLoader(loader);
      }
      Peer peer = new Peer(port);
      // The exchange succeeds only if the child started from the spaced class path and relays.
      assertEquals("spaced", peer.exchange("spaced"));
      peer.close();
   }
}
