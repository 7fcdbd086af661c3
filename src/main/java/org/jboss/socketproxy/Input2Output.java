package org.jboss.socketproxy;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.jboss.socketproxy.logger.Logger;
import org.jboss.socketproxy.wiretap.Wiretap;

/**
 * Asynchronous copy of single data stream from one stream to other. Stream of
 * data is read and wrote in synchronized block in order to prevent data
 * misspelled at the output stream.
 * 
 */
final class Input2Output implements Runnable {
	// logger
	private final Logger log = Logger.getLogger(Input2Output.class.getName());
	// maximum capacity of the queue
	static final int MAX_CAPACITY = 4096;

	// *************************** INSTANCE VARIABLES OF THE CLASS ***************************************
	private AtomicBoolean isRunning = new AtomicBoolean(false);
	/**
	 * Pausing leaves the streams open. Reader and Writer keep looping and yield instead of moving
	 * bytes.
	 */
	private AtomicBoolean isPaused = new AtomicBoolean(false);

	// true if this instance was started, once correctly started will stay on 'true' forever
	private AtomicBoolean wasStarted = new AtomicBoolean(false);

	// IOs
	private final InputStream in;
	private final OutputStream out;

	private final Collection<Wiretap> wiretapList;

	/**
	 * The queue itself is unbounded. The single Reader checks the size before each read and adds
	 * at most one byte, so it never holds more than MAX_CAPACITY bytes.
	 */
	private final LinkedBlockingQueue<Byte> queue = new LinkedBlockingQueue<Byte>();

	// ***************************************************************************************************
	// ************************************ CONSTRUCTORS *************************************************
	// ***************************************************************************************************
	/**
	 * Creates new Input2Output processor which is supposed to read data from
	 * input stream and produce it to the given output stream. This
	 * implementation supports wire-taping. For it a collection of wire-taps is
	 * come to this object as parameter.
	 * 
	 * @param inStream
	 *            input stream to read data from. Messages are received from
	 *            this stream
	 * @param outStream
	 *            output stream which receives data from input stream
	 * @param wiretapList
	 *            list of wiretaps which are used. When null, an empty
	 *            collection is used.
	 */
	public Input2Output(InputStream inStream, OutputStream outStream, Collection<Wiretap> wiretapList) {
		this.in = inStream;
		this.out = outStream;

		if (wiretapList == null) {
			this.wiretapList = new ArrayList<Wiretap>();
		} else {
			this.wiretapList = wiretapList;
		}
	}

	// ***************************************************************************************************
	// ************************************** OVERRIDDEN METHODS *****************************************
	// ***************************************************************************************************
	/**
	 * Starts two threads which ensure data transfer between input and output
	 * stream of this class.
	 * 
	 * Method blocks until stream where is no data anymore. This method is
	 * supposed to be used in conjunction with method {@link #stop()}.
	 * 
	 * This method support wire-tapping.
	 */
	@Override
	public synchronized void run() {
		// isRunning must be true before the worker threads start, or their loops would exit
		// immediately. wasStarted stays true after stop, and ConnectControl polls it.
		isRunning.set(true);

		// in case this method was called for first time its necessary to set this variable
		wasStarted.set(true);

		Thread readerThread = new Thread(new Reader(), "Input2Output-Reader");
		Thread writerThread = new Thread(new Writer(), "Input2Output-Writer");

		// start both working threads
		readerThread.start();
		writerThread.start();

		// wait for both threads to finish
		try {
			// run returns only after the Writer has drained the queue, so bytes read before a stop
			// are still written.
			readerThread.join();
			writerThread.join();
		} catch (InterruptedException ie) {
			log.log(Level.WARNING, "Proxy processing was interrupted", ie);
			// The worker threads are not interrupted here. They end only through the cleared
			// running flag.
			stop();
		}
	}

	/**
	 * Stop data transfer by sending stop signal to both reader and writer.
	 * Method returns immediately.
	 */
	public void stop() {
		// Clearing the flag does not unblock a Reader waiting in in.read(). It ends when the read
		// returns or the underlying socket is closed.
		isRunning.set(false);
	}

	public boolean isPaused() {
		return isPaused.get();
	}

	public boolean isRunning() {
		return isRunning.get();
	}

	public boolean wasStarted() {
		return wasStarted.get();
	}

	public void setPaused(boolean isPaused) {
		this.isPaused.set(isPaused);
	}

	// ***************************************************************************************************
	// ************************************ PRIVATE INNER CLASSES ****************************************
	// ***************************************************************************************************
	/**
	 * Reads data from input stream and pass them to queue. Do not support
	 * writing to output stream at all. Use {@link Writer} to achieve the same
	 * functionality.
	 * 
	 * This class is usually aggregated in other class these object is supposed
	 * to be passed to new instantiated thread. This thread is then supposed to
	 * be started.
	 */
	private class Reader implements Runnable {
		@Override
		public void run() {
			log.finest("[" + this.hashCode() + "] starting reader in: " + in + ", out: " + out);
			// Starts at 1 so the loop is entered. A read returning -1 means end of stream and ends
			// the loop.
			int i = 1;
			while (i != -1 && isRunning()) {
				try {
					// With the queue full or the relay paused, nothing is read, which keeps the
					// queue from growing past MAX_CAPACITY.
					if (!isPaused() && queue.size() < MAX_CAPACITY) {
						synchronized (in) {
							i = in.read();
						}

						log.finest("Read [" + this.hashCode() + "]: " + (byte) i);
						if (i != -1) {
							// response was read correctly. Fire data to all
							// wiretapes and run them for given byte. wiretaps can
							// suppress passing this byte to application.
							boolean isPassData = true;
							for (Wiretap wiretap : wiretapList) {
								// Every wiretap sees every byte, even after another has rejected
								// it. The byte is forwarded only if all return true; for results
								// true, false, true it is dropped.
								isPassData = wiretap.tap((byte) i) ? isPassData : false;
							}

							if (isPassData) {
								// data can be passed to client
								queue.put((byte) i);
								log.finest("To queue [" + this.hashCode() + "]: " + (byte) i);
							}
						}
					} else {
						Thread.yield();
					}

				} catch (SocketException e) {
					// this case is applied when socket is closed locally and
					// opened stream is being read.
					log.log(Level.SEVERE,
							"Socket exception received for inbound stream " + in
									+ ". Stopping input to output processing.", e);
					stop();
				} catch (Throwable ex) {
					log.log(Level.SEVERE, "Throwable received during processing byte '" + ((byte) i) + "'", ex);
					stop();
				}
			}
			log.finest("[" + this.hashCode() + "] finishing reader, state is: "
					+ (isRunning() ? "IS RUNNING" : "IS not RUNNING") + ", in: " + in + ", out: " + out);
			stop();
		}
	}

	/**
	 * Reads data from queue and stores them to output stream. It keeps running
	 * after stop until the queue is empty in order to process rest of the
	 * data.
	 * 
	 * Despite class names, this class is does only queue to output mapping.
	 * Reader is responsible for data reading.
	 * 
	 * This class is usually aggregated in other class these object is supposed
	 * to be passed to new instantiated thread. This thread is then supposed to
	 * be started.
	 */
	private class Writer implements Runnable {
		@Override
		public void run() {
			// The Writer keeps going after stop until the queue is empty, so it outlives the
			// Reader.
			while (isRunning() || !queue.isEmpty()) {

				try {
					if (!isPaused() && !queue.isEmpty()) {

						synchronized (out) {
							// take next byte from the queue
							int i = queue.poll(16, TimeUnit.MILLISECONDS);

							// pass the byte to output stream
							out.write(i);
							log.finest("Write [" + this.hashCode() + "]: " + i);
						}
					} else {
						Thread.yield();
					}
				} catch (SocketException e) {
					// this case is applied when socket is closed locally and
					// opened stream is being written.
					log.log(Level.SEVERE, "Socket exception received for outbound strem " + out
							+ ". Stopping input to output processing." + " Cause: " + e.getMessage(), e);
					stop();
				} catch (Exception ex) {
					log.log(Level.SEVERE, "Can't transfer data trought proxy to out stream: " + out + " Cause: "
							+ ex.getMessage(), ex);
					stop();
				}
			}
		}
	}
}
