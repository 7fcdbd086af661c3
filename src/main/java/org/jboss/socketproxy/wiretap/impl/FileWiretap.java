/*
 * Appends every tapped byte to one file, opened in append mode when the wiretap is built. Once
 * terminate closes the stream, later taps are ignored but still return true.
 */
package org.jboss.socketproxy.wiretap.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;

import org.jboss.socketproxy.logger.Logger;
import org.jboss.socketproxy.wiretap.Wiretap;

public class FileWiretap implements Wiretap
{

    private static final Logger log = Logger.getLogger(FileWiretap.class.getName());

    private boolean terminated = false;

    private final FileOutputStream fos;

    private final File logFile;

    public FileWiretap(File logFile)
    {
        try
        {
            this.logFile = logFile;
            // The second argument true means appending, so a file that already exists keeps its
            // earlier content.
            fos = new FileOutputStream(logFile, true);
        }
        catch(FileNotFoundException fnfe)
        {
            throw new IllegalStateException("Can't log data to file " + logFile + " as " + fnfe.getMessage(), fnfe);
        }
    }

    @Override
    public boolean tap(byte b)
    {
        // After terminate, bytes are dropped here rather than written to the closed stream.
        if(!terminated)
        {
            try
            {
                fos.write(b);
            }
            catch(IOException e)
            {
                // A failed write is logged and then raised to the caller as an unchecked
                // exception.
                log.severe("Can't write byte " + b + " to " + logFile);
                throw new RuntimeException("Can't write byte " + b + " to " + logFile);
            }
        }
        return true;
    }

    @Override
    public void terminate()
    {
        try
        {
            fos.close();
        }
        catch(IOException e)
        {
            log.log(Level.WARNING, "Can't terminate FileWiretap for file " + logFile + " Caused: " + e.getMessage(), e);
        }
        // This is set even when close fails, so taps stop writing after any terminate call.
        terminated = true;
    }

    public File getLogFile()
    {
        return logFile;
    }

    public boolean isTerminated()
    {
        return terminated;
    }

}
