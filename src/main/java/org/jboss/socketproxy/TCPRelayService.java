package org.jboss.socketproxy;

import org.jboss.socketproxy.wiretap.WiretapFactory;

public interface TCPRelayService
{
    /**
     * Starts TCP Relay which will pipe data from host:portNumber to destHost:destPortNumber and 
     *     vice versa.
     */
    void startTCPRelay(String host, int portNumber, String destHost, int destPortNumber);

    /**
     * Stops TCP relay reversely to its start
     */
    void stopTCPRelay();
    
    /**
     * In both services shown, a factory added here applies from the next startTCPRelay call, not
     * to a relay already running.
     */
    void addWiretapFactory(WiretapFactory wtf);
   
    void clearWiretapFactories();
    
    /**
     * Set the output of log messages to the lowest level in order not to pollute logs
     */
    void setQuiet();
}
