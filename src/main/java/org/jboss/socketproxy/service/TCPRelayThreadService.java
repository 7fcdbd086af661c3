package org.jboss.socketproxy.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jboss.socketproxy.TCPRelay;
import org.jboss.socketproxy.wiretap.WiretapFactory;

/**
 * Allows to start and stop TransparentProxy threads. This object is thread-safe
 * and encapsulated {@link TCPRelay} instance thread is managed (created,
 * started, stopped etc.) by it. Port is occupied <b>each</b> time relay thread
 * is running.
 * 
 * @see {@link TCPRelay}
 * 
 */
public class TCPRelayThreadService implements Runnable, TCPRelayService {
	/**
	 * This logger
	 */
	private static final Logger log;

	private Object lockObj = new Object();

	static {
		log =
				Logger.getLogger(TCPRelayThreadService.class.getName());
	}

	/**
	 * Defines whenever TCPRelay was started.
	 */
	private volatile boolean	started				= false;

	/**
	 * Default Collection of wiretap factories.
	 */
	private Collection<WiretapFactory> wiretapFactories =
			new ArrayList<WiretapFactory>();

	private TCPRelay tcpRelay;
	
	private Thread tcpRelayThread;
	
	/**
	 * Hostname binded.
	 */
	private String				proxyHost;

	/**
	 * Port number used.
	 */
	private int					proxyPort;

	/**
	 * Creates TransparentProxy instance and starts it in separate thread.
	 * Before all checks for port availability are made. Port is occupied
	 * <b>each</b> time relay thread is running.
	 * 
	 * @see {@link TCPRelayThreadService#stopTCPRelay()}
	 */
	@Override
	public void startTCPRelay(final String host, final int portNumber,
			final String destHost, final int destPortNumber) {

		synchronized (lockObj) {

			/**
			 * The given port must be available for binding
			 */
			if (!TCPRelayServiceUtil.isPortAvailable(host, portNumber)) {
				// The same order applies: a running relay holds the port, so a repeated start
				// throws here before reaching the started check.
				throw new RuntimeException("Port [" + host + ":"
						+ portNumber + "] is already occupied. "
						+ "TCPRelay can't be started.");
			}

			/**
			 * TCPRelay process can be started only once
			 */
			if (started) {
				log.severe("TCPRelay object ["
						+ tcpRelay
						+ "] submited to this"
						+ " service is still running. Stop its work first.");
				return;
			}
			
			proxyHost = host;
			proxyPort = portNumber;

			try {
				// The relay receives the service's own wiretapFactories collection object.
				this.tcpRelay = new TCPRelay(host, portNumber, destHost, destPortNumber, wiretapFactories);
			} catch (final IOException e) {
				log.severe("TCPRelay [bound at "
						+ host + ":" + portNumber + ", " + destHost + ":" + destPortNumber +
						"] can't be created " + e.getMessage());
				throw new RuntimeException(e);
			}

			this.tcpRelayThread =
					new Thread(this, "TCPRelay " + host + ":" + portNumber + "-" + destHost + ":" + destPortNumber);
			// The thread starts while the lock is held. run() reads tcpRelay, which is already
			// assigned at this point.
			this.tcpRelayThread.start();

			this.started = true;
		}

		/**
		 * The problem is that when the TCPRelay thread is started, synchronous
		 * waiting for binding to given port will fail. If we want to be "more"
		 * sure that TCPRelay is up and running, we must check whenever the bind
		 * is really successful.
		 */
		try {
			// The wait happens outside the lock. If it times out, stopTCPRelay() stops the relay.
			TCPRelayServiceUtil.waitWhilePortIsAvailable(host,
					portNumber,
					5000);
		} catch (final TimeoutException te) {
			log.log(
					Level.SEVERE,
					"TCPRelay was not started at "
							+ host
							+ ":"
							+ portNumber
							+ " in 5 seconds. Timeout error."
			);
			stopTCPRelay();
			throw new RuntimeException(te);
		}
	}

	/**
	 * Stops TCP relay proxy and interrupts its thread. Port is available
	 * <b>each</b> time this method ends, if it THE ONLY ONE PROCESS THAT RUNS
	 * AT GIVEN ADDRESS.
	 * 
	 * @see {@link TCPRelayThreadService#startTCPRelay(String, int, String, int)}
	 */
	@Override
	public void stopTCPRelay() {
		synchronized (lockObj) {
			// Decided by the started flag, as the relay thread may not have entered start() yet.
			if (!started) {
				log.info("Skipping stopTCPRelay method as the TCPRelay is not running");
				return;
			}

			log.fine(this
					+ " is stopping TCPRelay " + this.tcpRelay);

			this.tcpRelay.stop();
			
			if (this.tcpRelayThread != null) {
				this.tcpRelayThread.interrupt();
				// Only the thread reference is dropped; tcpRelay is kept.
				this.tcpRelayThread = null;
			}
			
			this.started = false;

		} //end-synchronized

		try {
			TCPRelayServiceUtil.waitWhilePortIsOccupied(proxyHost,
					proxyPort, 5000);
		} catch (final TimeoutException te) {
			log.log(
					Level.SEVERE,
					"TCPRelay was not stopped at "
							+ proxyHost + ":" + proxyPort
							+ " in 5 seconds.");
		}
	}

	public void pauseTCPRelay() {
		synchronized (lockObj) {
			if (!started) {
				log.warning("Skipping pauseTCPRelay method as the TCPRelay is not running");
				return;
			}

			log.fine(this
					+ " is pausing TCPRelay " + this.tcpRelay);
			
			tcpRelay.pause();
		}
	}
	
	public void resumeTCPRelay() {
		synchronized (lockObj) {
			if (!started) {
				log.info("Skipping resumeTCPRelay method as the TCPRelay is not running");
				return;
			}
			
			if (!tcpRelay.isPaused()) {
				log.info("Skipping resumeTCPRelay method as the TCPRelay is not paused but it's running");
				return;
			}
			
			log.fine(this
					+ " is resuming TCPRelay " + this.tcpRelay);

			tcpRelay.resume();
		}
	}
	
	@Override
	public void addWiretapFactory(final WiretapFactory wtpf) {
		if (wtpf == null) {
			log.fine("Null was passed as argument to wiretap factory");
			return;
		}
		if (wiretapFactories == null) {
			wiretapFactories = new ArrayList<WiretapFactory>();
		}
		wiretapFactories.add(wtpf);
	}

	/**
	 * Removes all wiretap factories of this service.
	 */
	@Override
	public void clearWiretapFactories() {
		wiretapFactories.clear();
	}

	/**
	 * Sets wiretap factories for TCP relay instance to add wiretap.
	 */
	public void setWiretapFactories(final Collection<WiretapFactory> wtpfs) {
		if (wtpfs == null) {
			log.fine("Null was passed as argument of collection of wiretap factories");
			return;
		}
		// Stores the caller's collection itself, so later add and clear calls modify that same
		// collection.
		wiretapFactories = wtpfs;
	}

	/**
	 * Runs the TCP relay in this thread.
	 */
	@Override
	public void run() {
		log.info("Starting TCPRelay "
				+ this.tcpRelay + "(" + this.tcpRelay.hashCode() + ")"
				+ " in new thread " + Thread.currentThread());

		try {
			// Any Throwable from start() is logged and leads to stopTCPRelay().
			this.tcpRelay.start();
		} catch (final Throwable t) {
			log.log(Level.SEVERE, "TCPRelay " + this.tcpRelay + " failed", t);
			/**
			 * Forcibly stops TRANSPARENT PROXY - bind to port won't be in use at this moment.
			 */
			stopTCPRelay();
		}

		log.info("Stopping TCPRelay "
				+ this.tcpRelay + "(" + this.tcpRelay.hashCode() + ")"
				+ " and quiting thread " + Thread.currentThread());
	}

}
