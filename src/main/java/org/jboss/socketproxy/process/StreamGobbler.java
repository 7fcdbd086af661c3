package org.jboss.socketproxy.process;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.jboss.socketproxy.logger.Logger;

/**
 * Thread copying lines from an input stream to an output stream.
 *
 */
final class StreamGobbler extends Thread
{
   private static final Logger log = Logger.getLogger(StreamGobbler.class.getName());

   /**
    * Stream that will be read from
    */
   private final InputStream input;

   /**
    * Stream to which lines will be written
    */
   private final OutputStream output;

   /**
    * Instantiate new gobbler
    * @param input to be read
    * @param output to which it will be written to
    */
   public StreamGobbler(InputStream input, OutputStream output)
   {
      this.input = input;
      this.output = output;
   }

   /**
    * Implementation of Thread class
    */
   @Override
   public void run()
   {
      // Both reader and writer use the platform default charset.
      BufferedReader reader = new BufferedReader(new InputStreamReader(input));
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output));
      try
      {
         String line = null;
         while ((line = reader.readLine()) != null)
         {
            // readLine drops the original line terminator and newLine writes the platform
            // separator, so line endings may change in the copy.
            writer.write(line);
            writer.newLine();
            // Flushing each line makes child output appear as soon as it is read.
            writer.flush();
         }
      }
      catch (IOException ex)
      {
         log.severe(new StringBuilder("Error while redirecting process outputs ").append(reader).append("(").append(input).append(")").append(" -> ").append(writer).append("(").append(output).append("). Exception: ").append(ex).toString());
         // The exception ends only this thread and goes to its uncaught exception handler, not to
         // the code that started the process.
         throw new IllegalStateException("Error while redirecting process outputs", ex);
      }
      finally
      {
         // The writer is flushed, not closed, because closing it would also close the wrapped
         // System.out or System.err.
         flushWriter(writer);
      }

   }

   /**
    * Flush failures are logged at FINE and otherwise ignored.
    */
   private void flushWriter(Writer writer)
   {
      try
      {
         if (writer != null)
         {
            log.fine("Flushing writer " + writer);
            writer.flush();
         }
      }
      catch (IOException ex)
      {
         log.fine(new StringBuilder("Problem while flushing writer in gobbler thread. Input: ").append(input).append(". Output: ").append(output).append(". Exception: ").append(ex).toString());
      }
   }
}
