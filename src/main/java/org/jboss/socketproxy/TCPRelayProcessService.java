package org.jboss.socketproxy;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import org.jboss.socketproxy.logger.Logger;
import org.jboss.socketproxy.process.ProcessUtils;
import org.jboss.socketproxy.wiretap.WiretapFactory;

/**
 * Run the TCP relay in the separate java process. 
 * 
 * Use this class to start TCPRelay as the separated java process calling {@link #startTCPRelay(String, int, String, int)} method. 
 * This method should be called only once, more calls will be ignored until {@link #stopTCPRelay()} will be called.
 * 
 * Whenever the {@link #stopTCPRelay()} is called the running relay process is destroyed and 
 *     then the run waits up to 5 seconds for TCPRelay socket to be released. If the socket is not released
 *     the process is killed. The TCP relay process can also be killed when {@link #killTCPRelay()} is called.
 *    
 * Port availability is tested before starting / stoping TCP relay. Proper warnings and debug messages are 
 *     logged in such scenarios.
 *    
 * All WiretapFactories which should be used in the separate java process should be enlisted prior the 
 *     startTCPRelay method is called as enlisting of WiretapFactory in time of already running TCP relay won't have affect
 *          to the currently running process.
 * 
 */

public class TCPRelayProcessService implements TCPRelayService
{
    
    private static final Logger log = Logger.getLogger(TCPRelayProcessService.class.getName());
        
    private Collection<WiretapFactory> wiretapFactories = new ArrayList<WiretapFactory>();

    private Object lockObj = new Object();
    
    private volatile boolean started = false;

    private int processId;

    private Process process;
    
    private String proxyHost;
    
    private int proxyPort;

    
    /**
     * The port check runs before the started check. A second start on the port this service
     * already occupies therefore throws instead of logging and returning.
     */
    public void startTCPRelay(String host, int portNumber, String destHost, int destPortNumber)
    {
        synchronized (lockObj)
        {
            if(!TCPRelayServiceUtil.isPortAvailable(host, portNumber))
            {
                throw new RuntimeException(new StringBuilder().append("Port [").append(host).append(":")
                    .append(portNumber)
                    .append("] is already occupied. TCPRelay can't be started.")
                    .toString());
            }
            
            if(started)
            {
                log.info("TCPRelay for this process service is already started. Please, stop it first before next start attempt.");
                return;
            }
            
            proxyHost = host;
            proxyPort = portNumber;
            
            List<String> command = constructNativeCommand(host, portNumber, destHost, destPortNumber);
            log.fine(new StringBuilder().append("Starting native command: ").append(command).toString());
            process = ProcessUtils.runNativeCommand(command);
            
            // -1 means "still running": exitValue() throws IllegalThreadStateException while the
            // child process has not exited.
            int exitValue = -1;
            try
            {
               exitValue = process.exitValue(); 
            }
            // expected that process runs in this case this exception 
            catch (IllegalThreadStateException e) { }
            
            if(exitValue != -1)
            {
                throw new RuntimeException(new StringBuilder().append("Process of TCP relay can't be started. ")
                    .append("Process exit code is: ").append(exitValue).toString());
            }
            
            // The PID is kept so that killTCPRelay can kill the process by id, beyond
            // Process.destroy().
            processId = ProcessUtils.getProcessId(process);
            
            started = true;
        }
        
        
        // Waits outside the lock, so stop or kill can run from another thread meanwhile. Allows up
        // to 5000 ms for something to accept connections on host:portNumber.
        try
        {
            TCPRelayServiceUtil.waitWhilePortIsAvailable(host, portNumber, 5000);
        }
        catch(TimeoutException te)
        {
            log.log(Level.SEVERE, new StringBuilder().append("TCPRelay was not started at ").append(host)
                .append(":")
                .append(portNumber)
                .append(" in 5 seconds. Timeout error.").toString());
            
            // Skips the started check so the kill happens even if another thread has cleared
            // started in the meantime.
            killTCPRelay(true);
            throw new RuntimeException(te);
        }
        
        log.info(new StringBuilder().append("The process of TCPRelay was started with PID ")
            .append(processId).toString());
    }
    
    /**
     * Kills the process of TCP relay
     */
    public void killTCPRelay()
    {
        killTCPRelay(false);
    }

    /**
     * destroy() only asks the process to end. If the port still accepts connections after 5
     * seconds, the PID is killed.
     */
    public void stopTCPRelay()
    {
        synchronized (lockObj)
        {
            if(!started)
            {
                log.info("You are stopping not started TCPRelay. Doing nothing.");
                return;
            }
            
            log.info(new StringBuilder().append("Stopping process ").append(process)
                .append("[").append(ProcessUtils.getProcessId(process))
                .append("] at ").append(proxyHost).append(":").append(proxyPort)
                .toString());
            process.destroy();
            // Cleared right after destroy(), which is why the timeout path below must call the
            // kill with skipStartedCheck.
            started = false;
        }
        
        try
        {
            TCPRelayServiceUtil.waitWhilePortIsOccupied(proxyHost, proxyPort, 5000);
        }
        catch(TimeoutException te)
        {
           log.log(Level.WARNING, new StringBuilder().append("TCPRelay was not stopped at ").append(proxyHost)
              .append(":").append(proxyPort)
               .append(" in 5 seconds. Will be killed.").toString());
           
           killTCPRelay(true);
        }
    }

    public void addWiretapFactory(WiretapFactory wtf)
    {
        if(wtf == null)
        {
            log.fine("Null was passed as argument to wiretap factory which should be added");
            return;
        }
        
        // Factories are read only when building the command, so one added now affects the next
        // start only.
        wiretapFactories.add(wtf);
    }

    public void clearWiretapFactories()
    {
        wiretapFactories.clear();
    }

    
    
    public int getProcessId()
    {
        return processId;
    }
    
    public void setQuiet()
    {
       Logger.setQuiet(true);
    }
    
    /**
     * With skipStartedCheck true, processId and process from the last start are used even after
     * started was cleared. Waiting for the exit happens while holding the lock, so other start,
     * stop and kill calls block until then.
     */
    private void killTCPRelay(boolean skipStartedCheck)
    {
        synchronized (lockObj)
        {
            if(!started && !skipStartedCheck)
            {
                log.info("You are trying to stop not running TCPRelay. Doing nothing.");
                return;
            }
            
            log.info(new StringBuilder().append("killTCPRelay: forcibly stopping TCPRelay - killing pid ")
                .append(processId).toString());
            try
            {
                ProcessUtils.kill(processId);
                // the OS can take some time to terminate the process
                log.fine(new StringBuilder().append("Waiting for TCPRelay process ").append(process)
                    .append(" to finish it's work").toString());
                process.waitFor();
                log.fine(new StringBuilder().append("Process ").append(process)
                    .append(" was stopped sucesfully with exit code (probably unsuccesful as killed)")
                    .append(process.exitValue()).toString());
            }
            catch (InterruptedException ie)
            {
                // Restores the interrupt flag so callers up the stack can still see it.
                Thread.currentThread().interrupt();
                log.severe(new StringBuilder().append("Waiting for the process to end was interupted").append(ie)
                    .toString());
                throw new RuntimeException(ie);
            }
            finally
            {
                // Cleared even when waiting for the process is interrupted.
                started = false;                
            }
        }
        
        
        try
        {
            // A timeout here is only logged; unlike a failed start, nothing is thrown.
            TCPRelayServiceUtil.waitWhilePortIsOccupied(proxyHost, proxyPort, 5000);
        }
        catch(TimeoutException te)
        {
           log.log(Level.SEVERE, new StringBuilder().append("TCPRelay was not killed at ").append(proxyHost)
              .append(":").append(proxyPort)
               .append(" in 5 seconds.").toString());
        }
    }

    private List<String> constructNativeCommand(String host, int portNumber, String destHost, int destPortNumber)
    {
        /*
        Form of the command:
        java \
            -cp <classpath of the context class loader> \
            org.jboss.socketproxy.Main \
            host port destHost destPort \
           [-wiretap <wiretap factory class> <constructor arguments>...]...
        */
        
        List<String> command = new ArrayList<String>();
        command.add(ProcessUtils.getJavaCmd());
        command.add("-cp");
        
        // A URLClassLoader gives its URLs; any other loader (the application class loader since
        // Java 9) gives this JVM's own class path.
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        URL[] classLoaderUrls = new URL[0];
        StringBuffer stringBuf = new StringBuffer();
        if(contextClassLoader instanceof URLClassLoader)
        {
           classLoaderUrls = ((URLClassLoader)contextClassLoader).getURLs();
        }
        else
        {
           stringBuf.append(System.getProperty("java.class.path"));
        }
        
        for(URL classEntry : classLoaderUrls)
        {
           // The delimiter goes only between entries, e.g. "a.jar:b.jar" where File.pathSeparator
           // is ":".
           if(stringBuf.length() > 0)
           {
              // separate the files by a delimiter
              stringBuf.append(File.pathSeparator);
           }
           
           // The URL's path is %-encoded, e.g. "%20" for a space, while a '+' stands for itself.
           stringBuf.append(URLDecoder.decode(classEntry.getFile().replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        
        command.add(stringBuf.toString());
        command.add(Main.class.getName());
        command.add(host);
        command.add(Integer.toString(portNumber));
        command.add(destHost);
        command.add(Integer.toString(destPortNumber));
        
        for(WiretapFactory wtf : wiretapFactories)
        {
            command.add("-wiretap");
            command.add(wtf.getClass().getName());
            // Only the class name and these strings reach the child process, not the factory
            // object itself.
            String[] constructorArguments = wtf.getConstructorArguments();
            for(String arg : constructorArguments)
                command.add(arg);
        }
        
        
        return command;
    }
}
