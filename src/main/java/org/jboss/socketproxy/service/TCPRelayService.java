package org.jboss.socketproxy.service;

import org.jboss.socketproxy.wiretap.WiretapFactory;

/**
 * Allows to start and stop TCP relays. This object is thread-safe and
 * encapsulated {@link org.jboss.socketproxy.TCPRelay} instance thread is
 * managed (created, started, stopped etc.) by it. Port is occupied <b>each</b>
 * time TCP relay is running.
 * 
 */
public interface TCPRelayService {

	/**
	 * Starts this instance of tcp relay.
	 * 
	 * @param host
	 *            address for binding
	 * @param portNumber
	 *            port for binding
	 * @param destHost
	 *            destination host address
	 * @param destPortNumber
	 *            destination host port number
	 */
	void startTCPRelay(final String host, final int portNumber, final String destHost, final int destPortNumber);

	/**
	 * Stops this instance of service.
	 */
	void stopTCPRelay();

	/**
	 * Adds wiretap factory for TCP relay instance to add wiretap.
	 */
	void addWiretapFactory(WiretapFactory wtpf);

	/**
	 * Resets the wiretap factories list for this service.
	 */
	void clearWiretapFactories();

}
