/*
 * Copies each tapped byte to an output stream supplied by the caller, who keeps ownership of it:
 * terminate does nothing and leaves the stream open.
 */
package org.jboss.socketproxy.wiretap.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;

import org.jboss.socketproxy.logger.Logger;
import org.jboss.socketproxy.wiretap.Wiretap;

public class OutputStreamWiretap implements Wiretap
{

    private static final Logger log = Logger.getLogger(OutputStreamWiretap.class.getName());

    private final OutputStream wiretapOutputStream;

    public OutputStreamWiretap(OutputStream fos)
    {
        log.fine("New output stream wiretap created " + this);
        this.wiretapOutputStream = fos;
    }

    @Override
    public boolean tap(byte b)
    {
        try
        {
            // Each byte goes straight to the given stream, so any buffering depends on that
            // stream.
            wiretapOutputStream.write(b);
            return true;
        }
        catch(IOException ioe)
        {
            // A failed write is logged and rethrown unchecked with the IOException as cause, so
            // the failure reaches the thread that called tap.
            log.log(
                    Level.SEVERE,
                    "Can't write byte " + b + " to output stream " + wiretapOutputStream + "Caused: " + ioe.getMessage(),
                    ioe);
            throw new RuntimeException("Can't write byte " + b + " to output stream " + wiretapOutputStream, ioe);
        }
    }

    @Override
    public void terminate()
    {
        // noop
    }

    /**
     * Lets the caller reach the stream to flush or close it, since terminate never does.
     */
    public OutputStream getOutputStream()
    {
        return wiretapOutputStream;
    }

}
