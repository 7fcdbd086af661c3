/*
 * Throttles traffic by sleeping on the calling thread before bytes pass; every byte is passed and
 * none is dropped.
 */
package org.jboss.socketproxy.wiretap.impl;

import org.jboss.socketproxy.logger.Logger;
import org.jboss.socketproxy.wiretap.Wiretap;

public class SlowDownWiretap implements Wiretap
{

    private static final Logger log = Logger.getLogger(SlowDownWiretap.class.getName());

    private int slowDownByteByMs = 0;

    private boolean slowDownEachByte = false;

    /**
     * Counts the bytes seen since the last newline; zero marks the start of a line.
     */
    private long byteCounter = 0l;

    public SlowDownWiretap(int slowDownMs, boolean slowDownEachByte)
    {
        this.slowDownByteByMs = slowDownMs;
        this.slowDownEachByte = slowDownEachByte;
    }

    @Override
    public boolean tap(byte b)
    {
        // unless each byte is slowed down, slow down only the first byte of the line
        if (slowDownEachByte || byteCounter == 0)
        {
            log.finest("Sleeping for " + slowDownByteByMs + " on byte " + b + " with counter " + byteCounter);
            sleep();
        }

        byteCounter++;
        // The counter is reset after the newline has been counted, so the byte that follows it is
        // the next one slowed. Example: with per-byte off, "ab\ncd" sleeps before 'a' and before
        // 'c' only.
        if (b == '\n')
        {
            byteCounter = 0;
        }

        return true;
    }

    @Override
    public void terminate()
    {
        // nothing
    }

    private void sleep()
    {
        try
        {
            Thread.sleep(slowDownByteByMs);
        }
        catch (InterruptedException ie)
        {
            Thread.currentThread().interrupt();
        }
    }

}
