/*
 * Runs a TCPRelay on a thread of its own inside the current JVM, with lockObj serialising start,
 * stop, pause and resume. startTCPRelay builds the relay from the enlisted wiretap factories and
 * starts a thread whose run() blocks in TCPRelay.start(). It then polls the port for up to 5
 * seconds until it accepts connections. stopTCPRelay stops the relay, interrupts the thread and
 * polls until the port no longer accepts connections.
 */
package org.jboss.socketproxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import org.jboss.socketproxy.logger.Logger;
import org.jboss.socketproxy.wiretap.WiretapFactory;

/**
 * Runs the TCPRelay in a separate thread of the current java process.
 * Make sure that you use the new instance of
 *         {@link TCPRelayThreadService} per TCPRelay server which you want to set
 * 
 */
public class TCPRelayThreadService implements Runnable, TCPRelayService
{
    
    private static final Logger log = Logger.getLogger(TCPRelayThreadService.class.getName());

    private Object lockObj = new Object();
    
    private volatile boolean started = false;

    private Collection<WiretapFactory> wiretapFactories = new ArrayList<WiretapFactory>();
    
    private TCPRelay tcpRelay;
   
    private Thread tcpRelayThread;
    
    private String proxyHost;
    
    private int proxyPort;

    public void startTCPRelay(String host, int portNumber, String destHost, int destPortNumber)
    {
        synchronized (lockObj)
        {
            // This check runs before the started check, so a repeated start on the same host and
            // port normally throws here, because the running relay already holds that port.
            if(!TCPRelayServiceUtil.isPortAvailable(host, portNumber))
            {
                throw new RuntimeException("Port [" + host + ":"
                    + portNumber + "] is already occupied. TCPRelay can't be started.");
            }
            
            if(started)
            {
                log.severe(new StringBuilder().append("TCPRelay object [").append(tcpRelay)
                    .append("] submited to this service is still running. Stop its work first.").toString());
                return;
            }
            
            proxyHost = host;
            proxyPort = portNumber;
            try
            {
                // The TCPRelay constructor binds its server socket at once, so an IOException here
                // means the bind failed. It also adds each factory to its own list, so factories
                // added or cleared afterwards don't reach a relay that is already running.
                tcpRelay = new TCPRelay(host, portNumber, destHost, destPortNumber, wiretapFactories);
            }
            catch (IOException e)
            {
                log.severe(new StringBuilder().append("TCPRelay [bound at ").append(host).append(":").append(portNumber)
                    .append(", ").append(destHost).append(":").append(destPortNumber)
                    .append("] can't be created ").append(e.getMessage())
                    .toString());
                
                throw new RuntimeException(e);
            }
            tcpRelayThread = new Thread(this, new StringBuilder().append("TCPRelay ").append(host)
                .append(":").append(portNumber)
                .append("-").append(destHost).append(":").append(destPortNumber)
                .toString());
            tcpRelayThread.start();
            // tcpRelay is assigned before tcpRelayThread.start(), so run() on the new thread sees
            // the new relay.
            started = true;
        }
        
        // The wait happens outside lockObj so other callers aren't blocked for up to 5 seconds.
        // isPortAvailable treats a failed connect as free, so the loop ends once the relay's
        // socket accepts a connection.
        try
        {
            TCPRelayServiceUtil.waitWhilePortIsAvailable(host, portNumber, 5000);
        }
        catch(TimeoutException te)
        {
            log.log(Level.SEVERE, new StringBuilder().append("TCPRelay was not started at ").append(host)
                .append(":").append(portNumber)
                .append(" in 5 seconds. Timeout error.").toString());
            
            // The relay and its server socket are shut down before the timeout is rethrown, so the
            // port is not left bound.
            stopTCPRelay();
            throw new RuntimeException(te);
        }
    }

    public void stopTCPRelay()
    {
        synchronized (lockObj)
        {
            if(!started)
            {
                log.info("Skipping stopTCPRelay method as the TCPRelay is not running");
                return;
            }
            
            log.fine(new StringBuilder().append(this).append(" is stopping TCPRelay ").append(tcpRelay).toString());
            
            // stop() sets the relay's finished flag, stops its connections and closes the server
            // socket. Closing the socket makes the blocked accept() throw, so the accept loop in
            // run() can end; the interrupt below does not wake accept() on its own.
            tcpRelay.stop();
            if(tcpRelayThread != null)
            {
                tcpRelayThread.interrupt();
                tcpRelayThread = null;
            }
            started = false;
        }
        
        try
        {
            // This runs after started is cleared and outside the lock. A start on a different port
            // can run meanwhile, which reassigns proxyHost and proxyPort before this wait reads
            // them.
            TCPRelayServiceUtil.waitWhilePortIsOccupied(proxyHost, proxyPort, 5000);
        }
        catch(TimeoutException te)
        {
           log.log(Level.SEVERE, new StringBuilder().append("TCPRelay was not stopped at ").append(proxyHost)
              .append(":").append(proxyPort)
               .append(" in 5 seconds.").toString());
        }
    }
    
    public void pauseTCPRelay()
    {
       synchronized (lockObj)
       {
           if(!started)
           {
               log.warning("Skipping pauseTCPRelay method as the TCPRelay is not running");
               return;
           }
           
           log.fine(new StringBuilder().append(this).append(" is pausing TCPRelay ").append(tcpRelay).toString());
           
           tcpRelay.pause();
       }
    }
    
    public void resumeTCPRelay()
    {
       synchronized (lockObj)
       {
           if(!started)
           {
               log.info("Skipping resumeTCPRelay method as the TCPRelay is not running");
               return;
           }
           
           // TCPRelay.resume() already does nothing when the relay isn't paused, so this check
           // only changes what gets logged.
           if(!tcpRelay.isPaused())
           {
              log.info("Skipping resumeTCPRelay method as the TCPRelay is not paused but it's running");
              return;
           }
           
           log.fine(new StringBuilder().append(this).append(" is resuming TCPRelay ").append(tcpRelay).toString());
           
           tcpRelay.resume();
       }
    }

    public void addWiretapFactory(WiretapFactory wtpf)
    {
        if(wtpf == null)
        {
            log.fine("Null was passed as argument to wiretap factory");
            return;
        }
        
        if(wiretapFactories == null)
        {
            wiretapFactories = new ArrayList<WiretapFactory>();
        }
        
        wiretapFactories.add(wtpf);
    }
    
    public void setWiretapFactories(Collection<WiretapFactory> wtpfs)
    {
        if(wtpfs == null)
        {
            log.fine("Null was passed as argument of collection of wiretap factories");
            return;
        }
        
        // The caller's collection is stored itself, not copied. Later add and clear calls on this
        // service change that same collection.
        wiretapFactories = wtpfs;
    }
    
    public void clearWiretapFactories()
    {
        wiretapFactories.clear();
    }
    
    /**
     * @see org.jboss.socketproxy.TCPRelayService#setQuiet()
     */
	public void setQuiet() {
		Logger.setQuiet(true);
	}

    public void run()
    {
    	log.info(new StringBuilder().append("Starting TCPRelay ").append(tcpRelay).append("(").append(tcpRelay.hashCode()).append(")")
            .append(" in new thread ").append(Thread.currentThread()).toString());
        try
        {
            tcpRelay.start();
        }
        catch (Throwable t)
        {
           // If the accept loop fails, stopTCPRelay runs on the relay thread itself. It takes
           // lockObj, interrupts this same thread and waits up to 5 seconds for the port to free
           // before the final log line.
           log.log(Level.SEVERE, "TCPRelay " + tcpRelay + " failed", t);
           // Takes lockObj from the relay thread.
           stopTCPRelay();
        }
        
        log.info(new StringBuilder().append("Stopping TCPRelay ").append(tcpRelay).append("(").append(tcpRelay.hashCode()).append(")")
           .append(" and quiting thread ").append(Thread.currentThread()).toString());
    }
}
