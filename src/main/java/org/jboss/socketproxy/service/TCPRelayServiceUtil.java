package org.jboss.socketproxy.service;

import java.net.Socket;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TCPRelayServiceUtil {
	/**
	 * This logger
	 */
	private static final Logger log;

	static {
		log =
				Logger.getLogger(TCPRelayServiceUtil.class.getName());
	}

	/**
	 * Waits while port is occupied at given host/interface. Will not wait
	 * longer than <code>timeoutMs</code> parameter states.
	 * 
	 * @param host
	 * @param port
	 * @param timeoutMs
	 * @throws TimeoutException
	 */
	public static void waitWhilePortIsOccupied(
			final String host, final int port, final long timeoutMs) throws TimeoutException {
		waitWhilePortIs(host, port, timeoutMs, false);
	}

	public static void waitWhilePortIsAvailable(
			final String host, final int port, final long timeoutMs) throws TimeoutException {
		waitWhilePortIs(host, port, timeoutMs, true);
	}

	/**
	 * 
	 * Waits until the port switches to given state.
	 * 
	 * @param host
	 * @param port
	 * @param timeoutMs
	 * @param isWaitingWhenPortIsAvailable
	 * @throws TimeoutException
	 */
	private static void waitWhilePortIs(
			final String host, final int port, final long timeoutMs,
			final boolean isWaitingWhenPortIsAvailable)
			throws TimeoutException {

		final long startTime = System.currentTimeMillis();
		// With true, the loop continues while the port is still free, i.e. until something
		// listens. With false, it continues until connections fail. Each pass opens a real
		// connection and only yields, with no sleep.
		while (isWaitingWhenPortIsAvailable ?
				isPortAvailable(host, port) : !isPortAvailable(host, port)) {
			Thread.yield();
			// The timeout is checked after each probe, so one slow connect can push the total wait
			// past timeoutMs.
			if (System.currentTimeMillis() - startTime >= timeoutMs) {
				throw new TimeoutException(
						"Timeout when waiting on port availability");
			}
		}

	}

	/**
	 * This method checks whenever the given port is in use or not. Method opens
	 * <b>Socket</b> to given port - if it succeeds then it means that the port
	 * <b>is already in use</b>.
	 * 
	 * @param host
	 *            a host address to be tested
	 * @param port
	 *            a port number to be tested
	 * @return true if port is available for binding, false otherwise
	 */
	public static boolean isPortAvailable(final String host, final int port) {
		Socket s = null;
		try {
			// Any exception counts as available, including refused connections, an unknown host
			// and connect errors.
			s = new Socket(host, port);
			// If the code makes it this far without an exception it means
			// something is using the port and has responded
			return false;
		} catch (final Exception e) {
			return true;
		} finally {
			if (s != null) {
				try {
					s.close();
					// Spins until close() has taken effect before the next probe.
					while (!s.isClosed()) {
						Thread.yield();
					}
				} catch (final Exception e) {
					log.log(
							Level.FINEST,
							"Can't close socket used for port availability testing",
							e);
				}
			}
		}
	}

}
