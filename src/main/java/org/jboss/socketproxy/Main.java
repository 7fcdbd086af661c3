package org.jboss.socketproxy;

import java.io.File;
import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jboss.socketproxy.logger.Logger;
import org.jboss.socketproxy.process.ArgumentWiretapDTO;
import org.jboss.socketproxy.process.Arguments;
import org.jboss.socketproxy.process.ArgumentsParser;
import org.jboss.socketproxy.wiretap.WiretapFactory;

public class Main {

	// logger
	private static final Logger log = Logger.getLogger(Main.class.getName());

	/**
	 * Entry point of the application. It takes arguments passed to executable
	 * jar and use them internally.
	 * 
	 * @param args
	 *            arguments passed to executed jar
	 * @throws Exception
	 *             when a wiretap factory can't be created
	 */
	public static void main(String[] args) throws Exception {
		// parse arguments
		ArgumentsParser argParser = new ArgumentsParser();
		// On a parse failure, help is printed and no relay is created.
		boolean isCorrectlyParsed = argParser.parseArguments(args);

		// when wrong parameters are provided then print application information
		if (!isCorrectlyParsed) {
			argParser.printHelp();
			return;
		}

		// extract parsed arguments
		Arguments parsedArgs = argParser.getArguments();
		// -q silences every logger of the project
		Logger.setQuiet(parsedArgs.isQuiet());

		// create tcprelay proxy sever instance which can be configured with parsed arguments
		TCPRelay tcpRelay = new TCPRelay(parsedArgs.getHost(), parsedArgs.getPort(), parsedArgs.getDestHost(),
				parsedArgs.getDestPort());

		// create and enlist a wiretap factory for each parsed wiretap entry;
		// an error while creating one stops the application
		for (ArgumentWiretapDTO argumentWiretapDTO : parsedArgs.getWiretaps()) {
			// create wiretap class from name and wiretap arguments
			log.finest("Adding new wiretap as parsed from arguments: " + argumentWiretapDTO.getWiretapClassName()
					+ "[" + argumentWiretapDTO.getWiretapArguments() + "]");
			// Factories are created in argument order. Any exception leaves main before the relay
			// starts.
			WiretapFactory wtf = instantiateWiretapFactory(argumentWiretapDTO.getWiretapClassName(),
					argumentWiretapDTO.getWiretapArguments());
			tcpRelay.enlistWiretapFactory(wtf);
		}

		// finally start tcp relay
		log.info("Starting TCPRelay " + tcpRelay);
		tcpRelay.start();
		log.info("TCPRelay " + tcpRelay + " was finished its work");
	}

	/**
	 * Instantiated instance of {@link WiretapFactory} from passed parameters.
	 * Parameters must fits to one of available constructor otherwise default
	 * constructor will be used.
	 * 
	 * @param className
	 *            full class path to the wiretap factory class
	 * @param args
	 *            list of arguments passed to the wiretap factory constructor
	 * @return instantiated instance of the wiretap factory
	 * @throws Exception
	 *             when instance can't be created
	 */
	private static WiretapFactory instantiateWiretapFactory(String className, List<String> args) throws Exception {
		// get wiretap class and resolve associated constructors
		Class<?> clazz = Class.forName(className);
		// Only public constructors are returned, in no fixed order. If two constructors with the
		// same parameter count both accept the arguments, either may be chosen.
		Constructor<?>[] constructors = clazz.getConstructors();

		Constructor<?> chosenConstructor = null;
		Object[] constructorInitArgs = new Object[0];

		// iterate through all wiretap constructors to find fitting parameters
		// to the constructor and wiretap arguments
		for (Constructor<?> constructor : constructors) {
			Class<?>[] paramTypes = constructor.getParameterTypes();

			// compare counts of the arguments
			if (args.size() == paramTypes.length) {
				// try to convert one type to another; if this succeeds then
				// use this constructor
				try {
					constructorInitArgs = new Object[paramTypes.length];
					for (int paramIndex = 0; paramIndex < paramTypes.length; paramIndex++) {
						Class<?> paramClazz = paramTypes[paramIndex];
						constructorInitArgs[paramIndex] = convertType(args.get(paramIndex), paramClazz);
					}

					// found fitting constructor - let assign this one as choosen and stop
					chosenConstructor = constructor;
					break;

				} catch (Exception e) {
					log.severe("Trying to initialize wiretap" + className + " with constructor " + constructor + "("
							+ Arrays.asList(paramTypes) + ") but there occurs error " + e
							+ ". Skipping this constructor and will try to find another one.");
					// The partly filled array is discarded so a failed attempt never reaches the
					// no-argument fallback.
					constructorInitArgs = new Object[0];
				}
			}
		}

		if (chosenConstructor == null) {
			// use default constructor as fallback when none of the constructors
			// fit perfectly
			chosenConstructor = clazz.getConstructor();

			if (args.size() != 0) {
				// notify for case when wiretap constructors doesn't fit to
				// declared arguments. Warning will be displayed as there can be
				// some unwanted behavior
				log.warning("Wiretap class " + className + " was tried to be initialized with arguments [" + args
						+ "] but no fitting constructor found. Using constructor without parameters.");
			}
		}

		// instantiate wiretap with chosen constructor
		return (WiretapFactory) chosenConstructor.newInstance(constructorInitArgs);
	}

	/**
	 * Tries to convert string to passed type.
	 * 
	 * @param value
	 *            string value to convert
	 * @param expectedType
	 *            expected class type where value will be parsed into.
	 * @return instantiated object of different type which can be used as
	 *         parameter for the {@link Constructor#newInstance(Object...)}
	 *         method
	 * @throws Exception
	 *             when can't be converted
	 */
	private static Object convertType(String value, Class<?> expectedType) throws Exception {
		log.fine("Trying to convert " + value + " to type " + expectedType);
		// This check comes first, so a parameter declared as Object, or any other supertype of
		// File, receives a File.
		if (expectedType.isAssignableFrom(File.class)) {
			return new File(value);
		} else if (expectedType.isAssignableFrom(Integer.class) || expectedType.isAssignableFrom(int.class)) {
			return new Integer(value);
		} else if (expectedType.isAssignableFrom(Long.class) || expectedType.isAssignableFrom(long.class)) {
			return new Long(value);
		} else if (expectedType.isAssignableFrom(Short.class) || expectedType.isAssignableFrom(short.class)) {
			return new Short(value);
		} else if (expectedType.isAssignableFrom(Double.class) || expectedType.isAssignableFrom(double.class)) {
			return new Double(value);
		} else if (expectedType.isAssignableFrom(Float.class) || expectedType.isAssignableFrom(float.class)) {
			return new Float(value);
		} else if (expectedType.isAssignableFrom(Boolean.class) || expectedType.isAssignableFrom(boolean.class)) {
			return new Boolean(value);
		} else if (expectedType.isAssignableFrom(Character.class) || expectedType.isAssignableFrom(char.class)) {
			// Only the first character is used. An empty string throws, and that constructor is
			// skipped.
			return value.charAt(0);
		} else if (expectedType.isAssignableFrom(Date.class)) {
			// Parsed with the default locale's default date style; text in another format throws.
			return DateFormat.getDateInstance().parse(value);
		} else if (expectedType.getEnumConstants() != null) {
			// resolve enum constant by its name
			Enum<?>[] consts = (Enum<?>[]) expectedType.getEnumConstants();
			log.info("enum is enum " + Enum.valueOf(consts[0].getDeclaringClass(), value));
			return Enum.valueOf(consts[0].getDeclaringClass(), value);
		}

		// Only String or one of its supertypes not matched above can accept the value. Any other
		// type throws ClassCastException, and that constructor is skipped.
		return expectedType.cast(value);
	}
}
