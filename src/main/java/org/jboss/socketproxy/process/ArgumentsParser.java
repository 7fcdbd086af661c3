/*
 * Turns the command line into an Arguments object, using commons-cli for the flags and a
 * hand-written pass over the raw tokens for wiretap groups. parseArguments fills the held
 * Arguments in a fixed order: quiet, up to four positional values, the -host, -port, -desthost and
 * -destport options that override those positionals, then the wiretap groups. It returns false for
 * help or for a parse or number failure; the caller can then use printHelp, or call getArguments
 * after a true result.
 */
package org.jboss.socketproxy.process;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.jboss.socketproxy.logger.Logger;

public final class ArgumentsParser
{
   private static final Logger log = Logger.getLogger(ArgumentsParser.class.getName());

   private static final String ARG_HOST = "host";

   private static final String ARG_PORT = "port";

   private static final String ARG_DESTHOST = "desthost";

   private static final String ARG_DESTPORT = "destport";

   private static final String ARG_WIRETAP = "wiretap";

   private static final String ARG_QUIET = "quiet";

   private static final String ARG_HELP = "help";

   /**
    * Created once per parser and filled in place, so a second parseArguments call on the same
    * parser appends the wiretaps to the same list again.
    */
   private Arguments arguments = new Arguments();

   @SuppressWarnings("static-access")
   private Options defineArguments()
   {
      Options options = new Options();
      Option host = OptionBuilder.withArgName("hostname").hasArg().withDescription("name of host or IP where the proxy will be started on").create(ARG_HOST);
      Option port = OptionBuilder.withArgName("port number").hasArg().withDescription("port on to start on").create(ARG_PORT);
      Option desthost = OptionBuilder.withArgName("destination host").hasArg().withDescription("destination hostname or IP where the proxy will point to").create(ARG_DESTHOST);
      Option destport = OptionBuilder.withArgName("destination port").hasArg().withDescription("destination port where the proxy will point to").create(ARG_DESTPORT);
      // Built without hasArg; setArgs(17) lets commons-cli take the class and up to 16 values after
      // -wiretap, but the groups are rebuilt from the raw args below.
      Option wiretap = OptionBuilder.withArgName("wiretap class [arguments...]").withDescription("fully qualified wiretap class name plus up to 16 arguments for it").create(ARG_WIRETAP);
      wiretap.setArgs(17);
      options.addOption(port);
      options.addOption(host);
      options.addOption(destport);
      options.addOption(desthost);
      options.addOption(wiretap);
      options.addOption("h", ARG_HELP, false, "print this help");
      options.addOption("q", ARG_QUIET, false, "will supress all logging");
      return options;
   }

   public boolean parseArguments(String[] args)
   {
      Options options = defineArguments();
      CommandLineParser parser = new BasicParser();
      try
      {
         // parse the command line arguments
         CommandLine line = parser.parse(options, args);
         // Returning before any field is set leaves the Arguments at its defaults. The false
         // result is how a help request reaches the caller.
         if (line.hasOption(ARG_HELP))
         {
            return false;
         }
         if (line.hasOption(ARG_QUIET))
         {
            arguments.setQuiet(true);
         }
         // getArgs holds the tokens not taken by an option. The first four fill host, port,
         // destination host and destination port in that order, and any further ones are ignored.
         // For example, "h1 8080" sets only host and port.
         if (line.getArgs().length >= 1)
         {
            arguments.setHost(line.getArgs()[0]);
         }
         if (line.getArgs().length >= 2)
         {
            arguments.setPort(line.getArgs()[1]);
         }
         if (line.getArgs().length >= 3)
         {
            arguments.setDestHost(line.getArgs()[2]);
         }
         if (line.getArgs().length >= 4)
         {
            arguments.setDestPort(line.getArgs()[3]);
         }
         // will override the previous ones if set
         if (line.hasOption(ARG_HOST))
         {
            arguments.setHost(line.getOptionValue(ARG_HOST));
         }
         if (line.hasOption(ARG_PORT))
         {
            arguments.setPort(line.getOptionValue(ARG_PORT));
         }
         if (line.hasOption(ARG_DESTHOST))
         {
            arguments.setDestHost(line.getOptionValue(ARG_DESTHOST));
         }
         if (line.hasOption(ARG_DESTPORT))
         {
            arguments.setDestPort(line.getOptionValue(ARG_DESTPORT));
         }
         if (line.hasOption(ARG_WIRETAP))
         {
            boolean onWiretap = false;
            String wiretapClass = null;
            List<String> wiretapInitArguments = new ArrayList<String>();
            // Since there is no way to have more than 1 occurrence of a switch argument in cl arguments
            // we have to deal with it natively here parsing the arguments and grouping those wiretap groups manually
            for (String arg : args)
            {
               // Any token starting with one or two dashes ends the current wiretap group, which
               // is stored before the token is examined further. A value such as -5 also counts as
               // such a token.
               if (arg.matches("^-{1,2}.*"))
               {
                  if (wiretapClass != null)
                  {
                     arguments.addWiretap(wiretapClass, wiretapInitArguments);
                     wiretapClass = null;
                     wiretapInitArguments = new ArrayList<String>();
                  }
                  onWiretap = false;
               }
               // matches needs the whole token to be -wiretap or --wiretap. Because the check
               // above already closed the previous group, two switches in a row give two groups.
               // Trace: "-wiretap a.B x y -q -wiretap c.D" yields a.B with [x, y] and c.D with no
               // arguments, and -q is skipped.
               if (arg.matches("^-{1,2}wiretap"))
               {
                  onWiretap = true;
               }
               else
               {
                  if (onWiretap)
                  {
                     // The first value after the switch is the class name. Every later value up to
                     // the next dash token becomes one of its arguments.
                     if (wiretapClass == null)
                     {
                        wiretapClass = arg;
                     }
                     else
                     {
                        wiretapInitArguments.add(arg);
                     }
                  }
               }
            }
            // Stores the last group, which no dash token followed to close it.
            if (wiretapClass != null)
            {
               arguments.addWiretap(wiretapClass, wiretapInitArguments);
            }
         }
         log.fine(arguments.toString());
      }
      catch (ParseException pe)
      {
         log.severe("Invalid arguments: " + pe.getMessage());
         return false;
      }
      catch (NumberFormatException nfe)
      {
         log.severe("Invalid number argument - " + nfe.getMessage());

         return false;
      }
      return true;
   }

   public Arguments getArguments()
   {
      return this.arguments;
   }

   public void printHelp()
   {
      Options options = defineArguments();
      HelpFormatter formatter = new HelpFormatter();
      // The usage line shows only the positional form; the option table printed with it lists the
      // dash options.
      formatter.printHelp("java -cp socketproxy.jar [HOSTNAME] [PORT] [DEST_HOST] [DEST_PORT]", options, true);
      System.out.println("You can use either arguments like [HOSTNAME] [PORT] or arguments like -host -port or combined it");
   }
}
