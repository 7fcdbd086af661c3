package org.jboss.socketproxy.wiretap.impl;

import java.net.SocketAddress;

/**
 * Helpers shared by the file wiretap factories.
 */
public final class WiretapUtils
{

    private WiretapUtils()
    {
    }

    /**
     * Turns a socket address into a part of a file name valid on Linux and Windows, e.g.
     * "localhost/127.0.0.1:8080" gives "localhost_127.0.0.1_8080".
     */
    public static String normalizeFileName(SocketAddress address)
    {
        return String.valueOf(address).replaceAll("[^A-Za-z0-9.-]", "_");
    }

}
