package org.jboss.socketproxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.jboss.socketproxy.logger.Logger;
import org.jboss.socketproxy.wiretap.WiretapFactory;

/**
 * This class listens for connections on a specified port for a given host and sets up threads to relay 
 * content between client connections and that host. All incoming and outgoing traffic can be intercepted
 * by a component specified by {@link WiretapFactory}
 */
public final class TCPRelay {

	/**
	 * Shared by all relays; it also logs from the shutdown hook thread.
	 */
	private static final Logger log = Logger.getLogger(TCPRelay.class.getName());

	/** inbound host name, null when not explicitly specified */
   private final String host;
   
   /** Listen on this port number for incoming connections */
   private int hostPortNumber;

   /** Establish a tcp connection with this host */
   private final String destHost;
   
   /** Once a connection is established with the host, it is at this port */
   private final int destPortNumber;
   
   /** Server socket where connections are coming to */
   private final ServerSocket mainSocket;

   /** Marked as the relay instance was finished or not */
   private volatile boolean finished = false;
   
   /**
    * Marker that the connections were paused, meaning that newly accepted connections are paused as well
    * until {@link #resume()} is called
    */
   private Boolean paused = Boolean.FALSE;
   
   /** Guards {@link #paused} and the pausing of connections; paused itself is reassigned */
   private final Object pauseLock = new Object();
   
   /** Internal flag indicating this TCPRelay starts working */
   private transient boolean running = false;
   
   /** List of wiretap factories to create when creating client connections */
   private final Collection<WiretapFactory> wiretapFactories = new ArrayList<WiretapFactory>();
   
   /**
    * List of connection controls which could be stopped, paused and resumed. Synchronized list, because a
    * new connection can be created while all connections are being paused 
    */
   private final List<ConnectControl> connectControls = Collections.synchronizedList(new ArrayList<ConnectControl>());
   
   /**
    * Listen for incoming connections on the specified <code>portNumber</code>. Relay content
    * between incoming connections and <code>destHost</code>:<code>destPortNumber</code>.
    * 
    * @param portNumber Port number to accept connections on
    * @param destHost   The hostname to relay the request to
    * @param destPortNumber  Port of the destination host
    * @throws IOException 
    */
   public TCPRelay(final int portNumber, final String destHost, final int destPortNumber)
	   throws IOException 
   {
	   this(null, portNumber, destHost, destPortNumber);
   }
   
   /**
    * Binds the server socket right away, so a port already in use fails here with an IOException.
    * A null host binds all local addresses. Otherwise only the address the host resolves to is
    * bound, with a backlog of 50.
    */
   public TCPRelay(final String host, final int portNumber, final String destHost, final int destPortNumber)
	   throws IOException 
   {
	  if(host == null)
      {
         log.fine("Creating proxy server socket at :" + portNumber);
         mainSocket = new ServerSocket(portNumber);
      }
	  else
      {
         log.fine("Creating proxy server socket at " + InetAddress.getByName(host) + ":" + portNumber );
         mainSocket = new ServerSocket(portNumber, 50, InetAddress.getByName(host));
      }      
      this.host = host;
      // always use numeric port number even when portNumber is 0 
      this.hostPortNumber = mainSocket.getLocalPort();
	  this.destHost = destHost;
      this.destPortNumber = destPortNumber;
      
      // Registered per instance and never removed, so it holds this relay until the JVM exits. At
      // shutdown it stops the relay even if stop() was never called.
      Runtime.getRuntime().addShutdownHook(new Thread("TCPRelay-shutdownHook")
         {
            public void run()
            {
               log.fine("Running TCPRelay " + TCPRelay.this.hashCode() + " java runtime shutDownHook");
               TCPRelay.this.stop();
            }
         });
   }
   
   public TCPRelay(String host, int portNumber, String destHost, int destPortNumber, Collection<WiretapFactory> wiretapFactories)
      throws IOException
   {
	   this(host, portNumber, destHost, destPortNumber);
	   // Factories are enlisted in iteration order. A null collection throws NullPointerException
	   // after the port is already bound.
	   for(WiretapFactory wtpf : wiretapFactories)
		   enlistWiretapFactory(wtpf);
   }
   
   /**
    * Adds a wiretap factory used for the connections accepted afterwards.
    *  
    * @param wiretapFactory The Wiretap to add to the proxy.
    */
   public void enlistWiretapFactory(final WiretapFactory wiretapFactory)
   {
      this.wiretapFactories.add(wiretapFactory);
   }
   
   
   /**
    * Force the proxy to start
    */
   public void start()
   {
	   // Blocks the calling thread until finished is set. Each accepted socket gets its own
	   // ConnectControl, which is given the wiretapFactories collection.
	   running = true;
	   
      while (!this.finished)
      {
         try 
         {
            // this should return with an exception if the socket is closed
            final Socket newSocket = mainSocket.accept();
            
            // establish connection from client and to client's proxied host   
            final ConnectControl connectControl = 
            	new ConnectControl(newSocket, destHost, destPortNumber, wiretapFactories);
            
            {
            	// Registered before proxying starts so that stop(), pause() and resume() also
            	// reach this connection.
            	connectControls.add(connectControl);
            	
            	// if paused, pause the connection control 
            	synchronized (pauseLock)
            	{
                	if(isPaused())
                		connectControl.pause();
            	}
            	
            	// Proxying starts only after the paused state was applied, so a connection
            	// accepted while paused passes no data until resume().
            	connectControl.startProxying();
            }
            
         }catch (final IOException e)
         {
            // An IOException from accept or from connection setup does not end the loop; only
            // finished does. After stop() closes the server socket, accept throws, and the loop
            // then sees finished.
            log.fine("Socket error (expected as last socket accept usually returns error)" + e);
         }catch (final RuntimeException e)
         {
            // The destination can't be reached: ConnectControl closed this client's socket, and
            // the relay goes on accepting.
            log.warning("Client connection was not relayed: " + e.getMessage());
         }
      }
      
      try 
      {
    	  log.finest("The start method got finished flag - closing main socket " +  this.mainSocket);
    	  this.stop();
      }
      finally
      {
    	  // Cleared in finally so that isRunning() turns false even when stop() throws a runtime
    	  // exception.
    	  running = false;
      }
   }
   
   /**
    * Can run on any thread, including the shutdown hook. Setting finished first lets the accept
    * loop exit once closing the server socket unblocks accept.
    */
   public void stop()
   {
	   log.finest("TCPRelay " + this + " : method setFinished called - closing connections");
	   
	   // stop accepting new connections and stop the existing ones
	   this.finished = true;
	   
	   try
       {
		   // Iterating a synchronized list requires holding its lock; otherwise a connection added
		   // by the accept loop could break the iteration.
		   synchronized(connectControls)
		   {
			   for(ConnectControl cc : connectControls)
				   cc.stopGracefully();
		   }
		   
	       log.fine("Forcing to close the server socket " + this.mainSocket);
		   this.mainSocket.close();
       }
       catch (final IOException e)
       {
           log.log(Level.SEVERE, "Can't close socket " + mainSocket , e);
       }
	   finally
	   {
		   // Wiretap factories are stopped even when closing the server socket fails.
		   for(WiretapFactory wiretapFactory : wiretapFactories)
		   {
			   wiretapFactory.stop();
		   }
	   }
   }
   
   public boolean isPaused()
   {
	   return paused;
   }
   
   public boolean isRunning()
   {
	   return running;
   }

   /**
    * Pauses all connections - client and server, no data passes through. Has no affect when is already paused.
    */

   public void pause()
   {
	   synchronized (pauseLock)
	   {
		   if(!paused)
		   {
			   paused = true;
			   
			   synchronized(connectControls)
			   {
				   for(ConnectControl cc : connectControls)
					   cc.pause();
			   }
		   }
	   }
   }
   
   /**
    * Resumes every connection, but only when paused; otherwise it does nothing.
    */
   public void resume()
   {
	   synchronized (pauseLock)
	   {
		   if(paused)
		   {
			   paused = false;

			   synchronized(connectControls)
			   {
			      for(ConnectControl cc : connectControls)
					  cc.resume();
			   }
		   }
	   }
   }
   
   public String toString() 
   {
	   // Builds comma separated factory class names, giving "[]" when none are enlisted.
	   String activeWiretapFactories = "";
	   Iterator<WiretapFactory> iter = wiretapFactories.iterator();
	   while (iter.hasNext()) {
		   activeWiretapFactories += iter.next().getClass().getName();
		   if(iter.hasNext()) {
			   activeWiretapFactories += ",";
		   }
	   }
	   
	   return String.format("%s: host: %s:%d, destination: %s:%d, wiretap factories: [%s]",
			   TCPRelay.class.getName(), host, hostPortNumber, destHost, destPortNumber, activeWiretapFactories);
   }

}
