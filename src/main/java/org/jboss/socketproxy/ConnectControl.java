package org.jboss.socketproxy;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;

import org.jboss.socketproxy.logger.Logger;
import org.jboss.socketproxy.wiretap.Wiretap;
import org.jboss.socketproxy.wiretap.WiretapDirection;
import org.jboss.socketproxy.wiretap.WiretapFactory;

/**
 * One proxied connection: an accepted source socket paired with a destination socket opened here,
 * with one relay per direction. Each wiretap factory contributes one wiretap per direction.
 */
final class ConnectControl {

	// ***************************************************************************************************
	// *************************** STATIC VARIABLES OF THE CLASS *****************************************
	// ***************************************************************************************************
	// logger
	private static final Logger log = Logger.getLogger(ConnectControl.class.getName());

	// ***************************************************************************************************
	// *************************** INSTANCE VARIABLES OF THE CLASS ***************************************
	// ***************************************************************************************************
	private boolean connectionClosed = false;
	private boolean wasStarted = false; // whether proxy work thread was already started

	// wiretaps
	private final Collection<Wiretap> wiretapsSrc2Dest = new ArrayList<Wiretap>();
	private final Collection<Wiretap> wiretapsDest2Src = new ArrayList<Wiretap>();

	// io source/destinations
	private final Socket srcSocket;
	private final Socket destSocket;

	private final String destHost;
	private final int destPort;

	// proxying relays
	private final Input2Output relaySrc2Dest;
	private final Input2Output relayDest2Src;

	// ***************************************************************************************************
	// ************************************ CONSTRUCTORS *************************************************
	// ***************************************************************************************************
	/**
	 * Creates new ConnectControl which allows to start proxy for given source
	 * socket and destination host and port. It is necessary to mention that
	 * method {@link #startProxying()} needs to be called when new proxy
	 * connection is wanted to be established.
	 * 
	 * Do not forget to start proxy work by calling {@link #startProxying()}.
	 * 
	 * @param srcSocket
	 *            source socket which will be proxyed
	 * @param destHost
	 *            destination host
	 * @param destPort
	 *            destination port on the destination host
	 */
	public ConnectControl(Socket srcSocket, String destHost, int destPort, Collection<WiretapFactory> wiretapFactories) {
		this.srcSocket = srcSocket;
		// These fields must be assigned before createSocket runs, because its log and exception
		// messages read the fields rather than its parameters.
		this.destHost = destHost;
		this.destPort = destPort;

		// destination socket
		this.destSocket = createSocket(destHost, destPort);

		log.fine("Created new " + ConnectControl.class.getSimpleName() + " with source socket " + this.srcSocket
				+ " and destination socket " + destSocket);

		// create wiretaps
		for (WiretapFactory wiretapFactory : wiretapFactories) {
			// A factory that throws is logged and skipped. If its SRC2DEST wiretap was already
			// added when the DEST2SRC one failed, the two direction lists end up with different
			// sizes.
			try {
				log.finest("Creating wiretaps by factory " + wiretapFactory);
				wiretapsSrc2Dest.add(wiretapFactory.buildWiretap(srcSocket, destSocket, WiretapDirection.SRC2DEST));
				wiretapsDest2Src.add(wiretapFactory.buildWiretap(srcSocket, destSocket, WiretapDirection.DEST2SRC));
			} catch (Exception e) {
				log.log(Level.WARNING,
						"New wiretap can't be initialized by factory " + wiretapFactory + ". Caused: " + e.getMessage(),
						e);
			}
		}

		// create proxying relays
		try {
			// source to destination
			this.relaySrc2Dest = new Input2Output(this.srcSocket.getInputStream(),
					this.destSocket.getOutputStream(), wiretapsSrc2Dest);

			// destination to source
			this.relayDest2Src = new Input2Output(this.destSocket.getInputStream(),
					this.srcSocket.getOutputStream(), wiretapsDest2Src);

			log.finest("relaySrc2Dest (in:" + this.srcSocket.getInputStream() + ",out:"
					+ this.destSocket.getOutputStream() + ", src: " + srcSocket + ", dst: " + destSocket
					+ ") is created, relayDest2Src (in:" + this.destSocket.getInputStream() + ",out:"
					+ this.srcSocket.getOutputStream() + ", src: " + destSocket + ", dst: " + srcSocket
					+ ") is created");

		} catch (IOException ioe) {
			// Both sockets are closed before rethrowing, since no relay will own them once
			// construction fails.
			log.log(Level.SEVERE, "Error when getting streams from source socket " + this.srcSocket
					+ " or destination socket " + this.destSocket + ", cause: " + ioe.getMessage(), ioe);

			// close all sockets when error occur
			if (this.srcSocket != null) {
				try {
					this.srcSocket.close();
				} catch (IOException e) {
					// I assume there is nothing to do
				}
			}

			if (this.destSocket != null) {
				try {
					this.destSocket.close();
				} catch (IOException e) {
					// I assume there is nothing to do
				}
			}

			// throw new exception
			throw new RuntimeException("Can't get stream from source or destionation socket", ioe);
		}
	}

	// ***************************************************************************************************
	// ********************************** PUBLIC INSTANCE METHODS ****************************************
	// ***************************************************************************************************
	public synchronized void startProxying() {
		// stop if proxying was already started
		if (wasStarted) {
			log.warning("Proxy relay was already started for source ["
					+ srcSocket.getRemoteSocketAddress() + "] and destination [" + destHost
					+ ":" + destPort + "]. It can't be started again.");
			throw new IllegalStateException("Proxy relay was already started - can't be started again. "
					+ "Create a new instance of this class.");
		}

		// The flag is set under the lock before any thread starts, so a second call throws even
		// while the first manager thread is still starting up.
		wasStarted = true;
		connectionClosed = false;

		// The manager thread lets startProxying return at once. It runs both relay threads and
		// winds the connection down when either direction stops.
		Thread workManagerThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// start two separated threads in order to receive data from both
				// sockets at the same time

				Thread src2dstThread = new Thread(relaySrc2Dest, Input2Output.class.getSimpleName() + "-src2dest "
						+ srcSocket + "->" + destSocket);

				Thread dst2srcThread = new Thread(relayDest2Src, Input2Output.class.getSimpleName() + "-dest2src "
						+ destSocket + "->" + srcSocket);

				// start proxying relays
				src2dstThread.start();
				dst2srcThread.start();

				// Spin until both relays have set wasStarted.
				try {
					// wait for both proxyrelays were start
					while (!(relaySrc2Dest.wasStarted() && relayDest2Src.wasStarted())) {
						Thread.yield();
					}

					// wait for processing of both proxyrelays in order to
					// finish proxying when connection is closed; a relay's thread ends only
					// once its writer has passed on all that its reader read
					while (src2dstThread.isAlive() && dst2srcThread.isAlive()) {
						src2dstThread.join(42);
						dst2srcThread.join(42);
					}
				} catch (InterruptedException e) {
					log.log(Level.WARNING, "Proxying for destination " + destHost + ":" + destPort + " was interupted",
							e);

				} finally {
					log.finest("relaySrc2Dest is " + (relaySrc2Dest.isRunning() ? "" : "NOT ") + "running, "
							+ "relayDest2Src is " + (relayDest2Src.isRunning() ? "" : "NOT ") + "running");

					// make sure everything is closed gracefully
					stopGracefully();
					// the peers then end the other relay too, and both sockets are released
					try {
						src2dstThread.join();
						dst2srcThread.join();
						srcSocket.close();
						destSocket.close();
					} catch (Exception e) {
						log.log(Level.WARNING, "Sockets for destination " + destHost + ":" + destPort
								+ " can't be closed", e);
					}
				}
			}
		}, ConnectControl.class.getSimpleName() + " " + srcSocket.getRemoteSocketAddress() + "->"
				+ destSocket.getRemoteSocketAddress());

		// start new thread which manages proxying work threads
		workManagerThread.start();
	}

	/**
	 * Shuts down output of {@link #srcSocket} and {@link #destSocket} and
	 * terminates all wiretaps. Sockets are not touched when the connection was
	 * already closed. A paused connection is let go, so that its relays can end.
	 */
	public synchronized void stopGracefully() {
		// Only output is shut down, not the sockets themselves. Each peer sees end of stream while
		// bytes already in flight can still be read.
		stopGracefullySourceSocket();
		stopGracefullyDestinationSocket();

		terminateWiretaps();

		connectionClosed = true;
		// nothing passes a shut down output any more
		resume();
	}

	/**
	 * This closes both sockets and clears the relays' running flags. Closing a socket makes a read
	 * blocked on it throw SocketException, which ends the Reader.
	 */
	public synchronized void stop() {
		// just close sockets
		stopDestinationSocket();
		stopSourceSocket();

		relayDest2Src.stop();
		relaySrc2Dest.stop();

		terminateWiretaps();

		connectionClosed = true;
		// nothing passes a closed socket any more
		resume();
	}

	public synchronized void pause() {
		relaySrc2Dest.setPaused(true);
		relayDest2Src.setPaused(true);
	}

	public synchronized void resume() {
		relaySrc2Dest.setPaused(false);
		relayDest2Src.setPaused(false);
	}

	/**
	 * Returns true only when both directions are paused; a half-paused connection reports false.
	 */
	public boolean isPaused() {
		if (relaySrc2Dest.isPaused() && relayDest2Src.isPaused()) {
			return true;
		} else {
			return false;
		}
	}

	// ***************************************************************************************************
	// ********************************** PRIVATE INSTACE METHODS ****************************************
	// ***************************************************************************************************
	/**
	 * Shuts down output of the destination socket unless the connection is
	 * already closed. Errors are only logged.
	 */
	private void stopGracefullyDestinationSocket() {
		// connectionClosed is shared by all four socket helpers. After either stop path has run,
		// later calls skip the sockets but still terminate wiretaps again.
		if (connectionClosed) {
			return;
		}
		try {
			destSocket.shutdownOutput();
			log.fine("Destination socket " + destSocket + " closed");
		} catch (Exception e) {
			log.log(Level.SEVERE,
					"Can't shutdown output of destination socket " + destSocket + ", cause: " + e.getMessage(), e);
		}
	}

	private void stopGracefullySourceSocket() {
		if (connectionClosed) {
			return;
		}
		try {
			srcSocket.shutdownOutput();
			log.fine("Source socket " + srcSocket + " closed");
		} catch (Exception e) {
			log.log(Level.SEVERE,
					"Can't shutdown output of source socket " + srcSocket + ", cause: " + e.getMessage(), e);
		}
	}

	private void stopDestinationSocket() {
		if (connectionClosed) {
			return;
		}
		try {
			destSocket.close();
			log.fine("Destination socket " + destSocket + " closed");
		} catch (Exception e) {
			log.log(Level.SEVERE, "Can't close destination socket " + destSocket + ", cause: " + e.getMessage(), e);
		}
	}

	private void stopSourceSocket() {
		if (connectionClosed) {
			return;
		}
		try {
			srcSocket.close();
			log.fine("Source socket " + srcSocket + " closed");
		} catch (Exception e) {
			log.log(Level.SEVERE, "Can't close source socket " + srcSocket + ", cause: " + e.getMessage(), e);
		}
	}

	/**
	 * Terminates all wiretaps. In other words {@link Wiretap#terminate()}
	 * methods will be called for each wiretap.
	 */
	private void terminateWiretaps() {
		// terminates wiretaps for source to destination direction
		for (Wiretap wiretap : wiretapsSrc2Dest) {
			wiretap.terminate();
		}

		// terminates wiretaps for destination to source direction
		for (Wiretap wiretap : wiretapsDest2Src) {
			wiretap.terminate();
		}
	}

	/**
	 * Any connect failure, including an unknown host, closes the source socket and is rethrown
	 * unchecked.
	 */
	private Socket createSocket(String destHost, int destPort) {
		Socket socket = null;
		try {
			socket = new Socket(destHost, destPort);
		} catch (Exception e) {
			log.log(Level.SEVERE, "Not possible to create socket to " + this.destHost + ":" + this.destPort, e);
			try {
				this.srcSocket.close();
			} catch (IOException ioe) {
				// I assume there is nothing to do
			}
			throw new RuntimeException("Can't create socket at " + this.destHost + ":" + this.destPort, e);
		}
		return socket;
	}

}
