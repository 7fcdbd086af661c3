package org.jboss.socketproxy;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jboss.socketproxy.wiretap.WiretapFactory;

/**
 * Loopback peers for the tests: free ports, an echo server, line clients, an in-process relay and
 * Main in a child JVM.
 */
public final class RelayTestSupport
{
   /** Bounds every blocking read and wait of the tests. */
   public static final int TIMEOUT_MS = 10000;

   private RelayTestSupport()
   {
   }

   public static int freePort() throws IOException
   {
      ServerSocket socket = new ServerSocket(0);
      int port = socket.getLocalPort();
      socket.close();
      return port;
   }

   /**
    * Starts a relay from localhost:port to localhost:destPort in a thread of its own.
    */
   public static TCPRelay startRelay(int port, int destPort, WiretapFactory... factories) throws IOException
   {
      final TCPRelay relay = new TCPRelay("localhost", port, "localhost", destPort, Arrays.asList(factories));
      Thread thread = new Thread(new Runnable()
      {
         public void run()
         {
            relay.start();
         }
      });
      thread.setDaemon(true);
      thread.start();
      return relay;
   }

   /**
    * Starts Main in a child JVM with this JVM's class path; its output goes to the log file.
    */
   public static Process startMain(File log, String... args) throws IOException
   {
      List<String> command = new ArrayList<String>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"),
            Main.class.getName()));
      command.addAll(Arrays.asList(args));
      return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
   }

   /**
    * Waits until something listens on localhost:port.
    */
   public static void waitForListener(int port) throws Exception
   {
      TCPRelayServiceUtil.waitWhilePortIsAvailable("localhost", port, TIMEOUT_MS);
   }

   /**
    * A connected socket that sends and reads lines.
    */
   public static final class Peer implements Closeable
   {
      public final Socket socket;

      private final BufferedReader reader;

      public Peer(Socket socket) throws IOException
      {
         this.socket = socket;
         socket.setSoTimeout(TIMEOUT_MS);
         reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
      }

      public Peer(int port) throws IOException
      {
         this(new Socket("localhost", port));
      }

      public void send(String line) throws IOException
      {
         socket.getOutputStream().write((line + "\n").getBytes("ISO-8859-1"));
         socket.getOutputStream().flush();
      }

      public String readLine() throws IOException
      {
         return reader.readLine();
      }

      public String exchange(String line) throws IOException
      {
         send(line);
         return readLine();
      }

      /**
       * True when nothing has arrived to be read.
       */
      public boolean isIdle() throws IOException
      {
         return !reader.ready() && socket.getInputStream().available() == 0;
      }

      public void close() throws IOException
      {
         socket.close();
      }
   }

   /**
    * Echoes every byte back to its client, each client in a thread of its own.
    */
   public static final class EchoServer implements Closeable, Runnable
   {
      private final ServerSocket serverSocket;

      public EchoServer(int port) throws IOException
      {
         serverSocket = new ServerSocket(port);
         Thread thread = new Thread(this, "EchoServer " + port);
         thread.setDaemon(true);
         thread.start();
      }

      public void run()
      {
         try
         {
            while (true)
            {
               final Socket client = serverSocket.accept();
               Thread echo = new Thread(new Runnable()
               {
                  public void run()
                  {
                     try
                     {
                        InputStream in = client.getInputStream();
                        OutputStream out = client.getOutputStream();
                        int b;
                        while ((b = in.read()) != -1)
                        {
                           out.write(b);
                        }
                        client.close();
                     }
                     catch (IOException e)
                     {
                        // the client went away
                     }
                  }
               });
               echo.setDaemon(true);
               echo.start();
            }
         }
         catch (IOException e)
         {
            // closed
         }
      }

      public void close() throws IOException
      {
         serverSocket.close();
      }
   }
}
