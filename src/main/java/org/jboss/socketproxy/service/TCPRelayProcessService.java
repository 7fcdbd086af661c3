package org.jboss.socketproxy.service;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jboss.socketproxy.Main;
import org.jboss.socketproxy.process.ProcessUtils;
import org.jboss.socketproxy.wiretap.WiretapFactory;

/**
 * Starts TCP relay in new (child) process.
 * 
 * @see {@link org.jboss.socketproxy.TCPRelay}
 * 
 */
public class TCPRelayProcessService implements TCPRelayService {

	/**
	 * This logger
	 */
	private static final Logger log;

	static {
		log =
				Logger.getLogger(TCPRelayProcessService.class.getName());
	}

	/**
	 * Collection of wiretap factories.
	 */
	private Collection<WiretapFactory> wiretapFactories =
			new ArrayList<WiretapFactory>();

	/**
	 * This object is used as marker for synchronization.
	 */
	private Object lockObj = new Object();

	/**
	 * Defines whenever TCPRelay was started.
	 */
	private volatile boolean	started		= false;

	/**
	 * Process ID.
	 */
	private int					processId;

	/**
	 * Process instance.
	 */
	private Process				process;

	/**
	 * Hostname binded.
	 */
	private String				proxyHost;

	/**
	 * Port number used.
	 */
	private int					proxyPort;

	/**
	 * Starts TCP relay in (child) process. Before all checks for port
	 * availability are made. Port is occupied <b>each</b> time relay thread is
	 * running.
	 * 
	 * @see {@link TCPRelayProcessService#stopTCPRelay()}
	 */
	@Override
	public void startTCPRelay(final String host, final int portNumber,
			final String destHost,
			final int destPortNumber) {

		// The availability check runs before the started check, so a second start on the address
		// of a running relay throws here rather than logging below.
		synchronized (lockObj) {

			/**
			 * The given port must be available for binding
			 */
			if (!TCPRelayServiceUtil.isPortAvailable(host, portNumber)) {
				throw new RuntimeException("Port [" + host + ":"
						+ portNumber + "] is already occupied. "
						+ "TCPRelay can't be started.");
			}

			/**
			 * TCPRelay process can be started only once
			 */
			if (started) {
				log.info("TCPRelay for this process service is already"
						+ " started. Please, stop it first before next start attempt.");
				return;
			}

			proxyHost = host;
			proxyPort = portNumber;

			final List<String> command = constructNativeCommand(host, portNumber,
					destHost, destPortNumber);

			process = ProcessUtils.runNativeCommand(command);

			/**
			 * Check whenever the process is not dead by itself.
			 */
			int exitValue = -1;
			try {
				exitValue = process.exitValue();
			} catch (final IllegalThreadStateException ignored) {
				/**
				 * This exception is expected - it means that process is running
				 */
			}
			if (exitValue != -1) {
				throw new RuntimeException(
						"Process of TCP relay can't be started. Process exit code is: "
								+ exitValue);
			}

			processId = ProcessUtils.getProcessId(process);

			started = true;

		} //end-synchronized

		/**
		 * See the comment from the
		 * {@link TCPRelayServiceUtil#isPortAvailable(String, int)} method.
		 * Waits until the started TCPRelay process occupies the port.
		 */
		try {
			// Runs outside the lock and waits up to 5000 ms for the child to accept connections on
			// the port.
			TCPRelayServiceUtil.waitWhilePortIsAvailable(host,
					portNumber, 5000);
		} catch (final TimeoutException te) {
			log.log(
					Level.SEVERE,
					"TCPRelay was not started at "
							+ host + ":" + portNumber
							+ " in 5 seconds. Timeout error.");
			// Passes true so the child is killed even if another thread has cleared started in the
			// meantime.
			killTCPRelay(/* client don't need this started check */true);
			throw new RuntimeException(te);
		}

		log.info("The process of TCPRelay was started with PID " + processId);

	}

	/**
	 * Honours the started flag, so it does nothing after a normal stop.
	 */
	public void killTCPRelay() {
		killTCPRelay(false);
	}

	/**
	 * Stops TCP relay proxy in (child) process and sends KILL signal to the
	 * OS. Before all checks for port occupation are made. Port is available
	 * <b>each</b> time this method ends, if it THE ONLY ONE PROCESS THAT RUNS
	 * AT GIVEN ADDRESS.
	 * 
	 * @see {@link TCPRelayProcessService#startTCPRelay(String, int, String, int)}
	 */
	@Override
	public void stopTCPRelay() {
		synchronized (lockObj) {
			if (!started) {
				log.info("You are stopping not started TCPRelay. Doing nothing.");
				return;
			}

			log.info("Stopping process "
					+ process + "[" + ProcessUtils.getProcessId(process)
					+ "] at "
					+ proxyHost + ":" + proxyPort);

			// destroy() only asks the child to end. The port wait below escalates to a kill by PID
			// if the port stays open.
			process.destroy();

			started = false;

		} //end-synchronized

		// Runs outside the lock and reads proxyHost and proxyPort, which a concurrent start may
		// already have replaced.
		try {
			TCPRelayServiceUtil.waitWhilePortIsOccupied(proxyHost,
					proxyPort, 5000);
		} catch (final TimeoutException te) {
			log.log(
					Level.WARNING,
					"TCPRelay was not stopped at "
							+ proxyHost + ":" + proxyPort
							+ " in 5 seconds. Will be killed.");
			// started was cleared above, so the check must be skipped or nothing would be killed.
			killTCPRelay(true);
		}

	}

	@Override
	public void addWiretapFactory(final WiretapFactory wtf) {
		if (wtf == null) {
			log.fine("Null was passed as argument to wiretap factory which should be added");
			return;
		}
		wiretapFactories.add(wtf);
	}

	@Override
	public void clearWiretapFactories() {
		// Factories are read only when the command is built, so changes here affect the next
		// start, not a running child.
		wiretapFactories.clear();
	}

	/**
	 * Holds the PID of the last started child, or 0 if none was ever started. It is not reset on
	 * stop.
	 */
	public int getProcessId() {
		return processId;
	}

	/**
	 * KILLs TCP relay proxy process.
	 * 
	 * @param skipStartedCheck
	 *            force killing the process, even if <b>started</b> marker
	 *            "says" it's not started
	 */
	private void killTCPRelay(final boolean skipStartedCheck) {

		synchronized (lockObj) {
			if (!started && !skipStartedCheck) {
				log.info("You are trying to stop not running TCPRelay. Doing nothing.");
				return;
			}

			log.info("killTCPRelay: forcibly stopping TCPRelay - killing pid "
					+ processId);

			try {

				// process.waitFor() below blocks while holding lockObj, so start and stop calls
				// wait until the child has exited.
				ProcessUtils.kill(processId);
				log.fine("Waiting for TCPRelay process " + process
						+ " to finish it's work");
				process.waitFor();
				log.fine("Process "
						+
						process
						+
						" was stopped sucesfully with exit code (probably unsuccesful as killed)"
						+ process.exitValue());

			} catch (final InterruptedException ie) {
				// Restores the interrupt flag before rethrowing, so callers can still see the
				// interruption.
				Thread.currentThread().interrupt();
				log.severe("Waiting for the process to end was interupted"
						+ ie);
				throw new RuntimeException(ie);
			} finally {
				// Cleared in finally so a failed kill or interrupted wait still leaves the service
				// startable.
				started = false;
			}

		} //end-synchronized

		try {
			TCPRelayServiceUtil.waitWhilePortIsOccupied(proxyHost,
					proxyPort, 5000);
		} catch (final TimeoutException te) {
			log.log(
					Level.SEVERE,
					"TCPRelay was not killed at "
							+ proxyHost + ":" + proxyPort
							+ " in 5 seconds.");
		}

	}

	/**
	 * Constructs native system command for TCP relay process.
	 * 
	 * @param destPortNumber
	 * @param host
	 * @param portNumber
	 * @return list of arguments to start Java process with TCPRelay
	 */
	private List<String> constructNativeCommand(final String host, final int portNumber, final String destHost,
			final int destPortNumber) {

		/**
		 * Process arugment creation
		 */
		final List<String> command = new ArrayList<String>();

		/**
		 * Path to Java runner.
		 */
		command.add(ProcessUtils.getJavaCmd());

		/**
		 * Specifies classpath
		 */
		command.add("-cp");
		// A URLClassLoader gives its URLs; any other loader (the application class loader since
		// Java 9) gives this JVM's own class path.
		final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		URL[] classLoaderUrls = new URL[0];
		final StringBuffer stringBuf = new StringBuffer();
		if (contextClassLoader instanceof URLClassLoader) {
			classLoaderUrls = ((URLClassLoader) contextClassLoader).getURLs();
		} else {
			stringBuf.append(System.getProperty("java.class.path"));
		}
		for (final URL classEntry : classLoaderUrls) {
			if (stringBuf.length() > 0) {
				stringBuf
						.append(File.pathSeparator);
			}
			// The URL's path is %-encoded, e.g. "%20" for a space, while a '+' stands for itself.
			stringBuf
					.append(URLDecoder.decode(classEntry.getFile().replace("+", "%2B"), StandardCharsets.UTF_8));
		}

		// The entries are joined with File.pathSeparator, e.g. "/a.jar" and "/b.jar" give
		// "/a.jar:/b.jar" on Unix.
		command.add(stringBuf.toString());

		/**
		 * Class to start with.
		 */
		command.add(Main.class.getName());

		// Positional order: bind host, bind port, destination host, destination port, then the
		// wiretap options.
		command.add(host);

		command.add(Integer.toString(portNumber));

		command.add(destHost);

		command.add(Integer.toString(destPortNumber));

		for (final WiretapFactory wtf : wiretapFactories) {
			// Each factory becomes "-wiretap <class name> <args...>". Only the class name and
			// getConstructorArguments() reach the child, not the factory instance.
			command.add("-wiretap");
			command.add(wtf.getClass().getName());
			/**
			 * Pass arguments
			 */
			for (final String arg : wtf.getConstructorArguments()) {
				command.add(arg);
			}
		}
		
		return command;
	}

}
