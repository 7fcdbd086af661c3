package org.jboss.socketproxy;

import java.net.Socket;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import org.jboss.socketproxy.logger.Logger;

final class TCPRelayServiceUtil
{
    private static final Logger log = Logger.getLogger(TCPRelayServiceUtil.class.getName());

    private TCPRelayServiceUtil()
    {
        
    }
    
    /**
     * Waits while the port is occupied by some service listening to it, i.e. until
     * the port becomes available or the timeout elapses
     * @throws TimeoutException 
     */
    public static void waitWhilePortIsOccupied(String host, int port, long timeoutMs)
        throws TimeoutException
    {
        waitWhilePortIs(host, port, timeoutMs, false);
    }
    
    public static void waitWhilePortIsAvailable(String host, int port, long timeoutMs)
        throws TimeoutException
    {
        waitWhilePortIs(host, port, timeoutMs, true);
    }
    
    /**
     * Probes in a loop with only Thread.yield() between attempts, opening a test connection each
     * time. The timeout is checked after a probe, so the wait can run slightly past timeoutMs.
     */
    private static void waitWhilePortIs(String host, int port, long timeoutMs, boolean isWaitingWhenPortIsAvailable)
        throws TimeoutException
    {
        long startTime = System.currentTimeMillis();
        
        // true waits while nothing accepts connections, which is the wait for a start. false waits
        // while something accepts, which is the wait for a stop.
        while(isWaitingWhenPortIsAvailable ? isPortAvailable(host, port) : !isPortAvailable(host, port))
        {
            Thread.yield();
            
            if((System.currentTimeMillis() - startTime) >= timeoutMs)
            {
                throw new TimeoutException("Timeout when waiting on port availability");
            }
        }
    }
    
    /**
     * Method which tries to establish a connection to some service but always 
     * closes the socket and returns sucess flag whether the service is available.
     */
    public static boolean isPortAvailable(String host, int port)
    {
        // "Available" means no connection could be made. Any exception, including an unknown host
        // or a refused connection, counts as available, and a successful probe really connects to
        // the tested service.
        Socket s = null;
        try
        {
            s = new Socket(host, port);
            return false; // port is occupied
        }
        catch (Exception e)
        {
            return true; // port is available
        }
        finally
        {
            if(s != null)
            {
               try
               {
                  s.close();
                  // wait until the socket is really closed so that the waitWhilePort* methods
                  // don't see a connection that is still being closed
                  while(!s.isClosed())
                  {
                     Thread.yield();
                  }
               }
               catch (Exception e)
               {
                  log.log(Level.FINEST, "Can't close socket used for port availability testing", e);
               }
            }
        }
        
    }
}
