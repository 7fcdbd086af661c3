package org.jboss.socketproxy.wiretap.impl;

import org.jboss.socketproxy.wiretap.Wiretap;

/**
 * <p>
 * Not doing any wiretaping, just passes every byte through. Used
 * by WiretapFactory types, which does not produce proper wiretap under certain circumstances (i.e. SlowDown wiretap)
 * </p>
 * 
 */
public class NoOpWiretap implements Wiretap {

    /**
     * Stateless, so this one shared instance can serve any number of connections. The private
     * constructor keeps it the only one.
     */
    public static final NoOpWiretap NO_OP_WIRETAP = new NoOpWiretap();

    private NoOpWiretap() {
    }

    @Override
    public boolean tap(byte b) {
        return true;
    }

    /**
     * Holds nothing, so there is nothing to release.
     */
    @Override
    public void terminate() {
    }

}
