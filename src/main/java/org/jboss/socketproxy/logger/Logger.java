/*
 * Wraps a java.util.logging logger and passes each call on to it. The message-logging methods
 * first check one static quiet flag and return without logging when it is set. The flag is shared
 * by every wrapper, so one setQuiet call silences or restores all of them, including wrappers
 * created earlier. Configuration calls such as setLevel, addHandler and setFilter, and the
 * entering, exiting and throwing trace calls, are passed on whether or not quiet is set.
 */
package org.jboss.socketproxy.logger;

import java.util.ResourceBundle;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Wrapper around java.util.logging.Logger which suppresses all logging output when set to quiet.
 *
 */
public class Logger
{

   /**
    * Static, so every instance's log methods read this one value. It is false by default, so
    * logging stays on until setQuiet(true) is called.
    */
   private static boolean isQuiet = false;

   /**
    * The platform logger that receives every call that is not suppressed.
    */
   private java.util.logging.Logger wrappedLogger;

   /**
    * Private so that instances come only from getLogger.
    */
   private Logger(java.util.logging.Logger wrappedLogger)
   {
      this.wrappedLogger = wrappedLogger;
   }

   public static Logger getLogger(String name)
   {
      // java.util.logging returns the same logger for the same name. Two wrappers made with one
      // name therefore share its level, handlers and filter, even though each call builds a new
      // wrapper.
      return new Logger(java.util.logging.Logger.getLogger(name));
   }

   public static boolean isQuiet()
   {
      return isQuiet;
   }

   public static void setQuiet(boolean isQuiet)
   {
      // Takes effect on the next log call of every wrapper in the JVM, not only those of the
      // caller.
      Logger.isQuiet = isQuiet;
   }

   public void log(final LogRecord logRecord)
   {
      // The same early return heads every message method down to finest. A record built by the
      // caller is simply dropped while quiet is set.
      if (isQuiet)
      {
         return;
      }
      wrappedLogger.log(logRecord);
   }

   public void log(final Level logLevel, final String message)
   {
      if (isQuiet)
      {
         return;
      }
      wrappedLogger.log(logLevel, message);
   }

   public void log(final Level logLevel, final String message, final Object param)
   {
      if (isQuiet)
      {
         return;
      }
      wrappedLogger.log(logLevel, message, param);
   }

   public void log(final Level logLevel, final String message, final Object[] params)
   {
      if (isQuiet)
      {
         return;
      }
      wrappedLogger.log(logLevel, message, params);
   }

   public void log(final Level logLevel, final String message, final Throwable t)
   {
      if (isQuiet)
      {
         return;
      }
      wrappedLogger.log(logLevel, message, t);
   }

   public void logp(final Level logLevel, final String callingClass, final String callingMethod, final String message)
   {
      if (isQuiet)
      {
         return;
      }
      wrappedLogger.logp(logLevel, callingClass, callingMethod, message);
   }

   public void severe(final String message)
   {
      if (isQuiet)
      {
         return;
      }
      wrappedLogger.severe(message);
   }

   public void warning(final String message)
   {
      if (isQuiet)
      {
         return;
      }
      wrappedLogger.warning(message);
   }

   public void info(final String message)
   {
      if (isQuiet)
      {
         return;
      }
      wrappedLogger.info(message);
   }

   public void config(final String message)
   {
      if (isQuiet)
      {
         return;
      }
      wrappedLogger.config(message);
   }

   public void fine(final String message)
   {
      if (isQuiet)
      {
         return;
      }
      wrappedLogger.fine(message);
   }

   public void finer(final String message)
   {
      if (isQuiet)
      {
         return;
      }
      wrappedLogger.finer(message);
   }

   public void finest(final String message)
   {
      if (isQuiet)
      {
         return;
      }
      wrappedLogger.finest(message);
   }

   /**
    * From here on no method checks the quiet flag. Settings still change while quiet and apply
    * once quiet is cleared.
    */
   public void setLevel(final Level newLevel) throws SecurityException
   {
      wrappedLogger.setLevel(newLevel);
   }

   public void addHandler(final Handler handler) throws SecurityException
   {
      wrappedLogger.addHandler(handler);
   }

   public void removeHandler(final Handler handler) throws SecurityException
   {
      wrappedLogger.removeHandler(handler);
   }

   public void setUseParentHandlers(final boolean useParentHandlers)
   {
      wrappedLogger.setUseParentHandlers(useParentHandlers);
   }

   public void setResourceBundle(final ResourceBundle bundle)
   {
      wrappedLogger.setResourceBundle(bundle);
   }

   public void setParent(java.util.logging.Logger parent)
   {
      wrappedLogger.setParent(parent);
   }

   /**
    * Trace calls pass through even when quiet. java.util.logging emits them at FINER, so they
    * reach handlers only when the level admits FINER.
    */
   public void entering(String sourceClass, String sourceMethod)
   {
      wrappedLogger.entering(sourceClass, sourceMethod);
   }

   public void entering(String sourceClass, String sourceMethod, Object param1)
   {
      wrappedLogger.entering(sourceClass, sourceMethod, param1);
   }

   public void entering(String sourceClass, String sourceMethod, Object params[])
   {
      wrappedLogger.entering(sourceClass, sourceMethod, params);
   }

   public void exiting(String sourceClass, String sourceMethod)
   {
      wrappedLogger.exiting(sourceClass, sourceMethod);
   }

   public void exiting(String sourceClass, String sourceMethod, Object result)
   {
      wrappedLogger.exiting(sourceClass, sourceMethod, result);
   }

   public void throwing(String sourceClass, String sourceMethod, Throwable thrown)
   {
      wrappedLogger.throwing(sourceClass, sourceMethod, thrown);
   }

   public void setFilter(Filter newFilter) throws SecurityException
   {
      wrappedLogger.setFilter(newFilter);
   }
}
