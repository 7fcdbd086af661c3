/*
 * Decides for each flow direction whether to throttle it. It returns a SlowDownWiretap when the
 * configured direction matches and the shared no-op wiretap otherwise.
 */
package org.jboss.socketproxy.wiretap.impl;

import java.net.Socket;

import org.jboss.socketproxy.logger.Logger;
import org.jboss.socketproxy.wiretap.Wiretap;
import org.jboss.socketproxy.wiretap.WiretapDirection;
import org.jboss.socketproxy.wiretap.WiretapFactory;

public class SlowDownWiretapFactory extends WiretapFactory
{

    private static final Logger log = Logger.getLogger(SlowDownWiretapFactory.class.getName());

    private int slowDownMs = 0;

    private WiretapDirection wiretapDirection = WiretapDirection.BOTH;

    private boolean slowDownEachByte = false;

    public SlowDownWiretapFactory(int slowDownMs, WiretapDirection directionToSlowDown, boolean slowDownEachByte)
    {
        super(slowDownMs, directionToSlowDown, slowDownEachByte);
        this.slowDownMs = slowDownMs;
        this.wiretapDirection = directionToSlowDown;
        this.slowDownEachByte = slowDownEachByte;
    }

    public SlowDownWiretapFactory(int slowDownMs, WiretapDirection directionToSlowDown)
    {
        // The two-argument form slows only the first byte of each line.
        this(slowDownMs, directionToSlowDown, false);
    }

    @Override
    public synchronized Wiretap buildWiretap(
            Socket sourceSocket,
            Socket destinationSocket,
            WiretapDirection dataFlowDirection)
    {
        // A configured BOTH matches any flow; otherwise only an equal direction is throttled, and
        // the reverse flow runs at full speed.
        if (wiretapDirection != WiretapDirection.BOTH && wiretapDirection != dataFlowDirection)
        {
            return NoOpWiretap.NO_OP_WIRETAP;
        }

        log.fine("Activating slow down wiretap for " + slowDownMs + " milliseconds in direction of "
                + dataFlowDirection);

        // A new wiretap per call gives each flow its own line counter.
        return new SlowDownWiretap(slowDownMs, slowDownEachByte);
    }

}
