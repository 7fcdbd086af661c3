/*
 * Starts native and shell commands through ProcessBuilder, copying each child's output streams to
 * this JVM's console. Every path ends in runNativeCommand: runShellCommand prefixes a shell,
 * runNativeCommandWait blocks for the exit code, and kill builds a platform kill command and waits
 * on it. isWindows chooses the platform variant in each of these and in getProcessId. A failure to
 * start, an interrupt or a failed kill surfaces as RuntimeException.
 */
package org.jboss.socketproxy.process;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jboss.socketproxy.logger.Logger;
import org.jboss.socketproxy.process.pid.ProcessId;

public final class ProcessUtils
{
   private static final Logger log = Logger.getLogger(ProcessUtils.class.getSimpleName());
   private static final String JAVA_COMMAND = "java";

   /**
    * Kill system process
    * @param pid - to be killed
    * @throws RuntimeException when can't destroy
    */
   public static void kill(int pid)
   {
      log.info("Killing process with pid [" + pid + "]");

      //build command to run
      List<String> executionCommand = new ArrayList<String>();

      // On Windows this builds taskkill /F /T /PID <pid>, which also ends the process tree.
      // Elsewhere it builds kill -9 <pid>.
      if (isWindows())
      {
         executionCommand.add("taskkill");
         executionCommand.add("/F");
         executionCommand.add("/T");
         executionCommand.add("/PID");
      }
      else
      {
         executionCommand.add("kill");
         executionCommand.add("-9");
      }
      executionCommand.add(Integer.toString(pid));
      try
      {
         // Only a failure to start the command or an interrupt reaches the catch; the exit code
         // returned here is not examined.
         runNativeCommandWait(executionCommand);
      }
      catch (Exception e)
      {
         throw new RuntimeException("Killing process " + pid + " was unsuccesful", e);
      }
   }

   public static Process runNativeCommand(List<String> cmdList)
   {
      log.fine("Executing shell command: '" + cmdList + "'");
      Process process;
      ProcessBuilder processBuilder = new ProcessBuilder(cmdList);
      try
      {
         process = processBuilder.start();
      }
      catch (IOException ioe)
      {
         log.severe("Not possible to run command '" + cmdList + "'. IOE: " + ioe);
         throw new RuntimeException("Not possible to run native command " + cmdList.toString(), ioe);
      }

      log.finest("Defining redirection of stdout: " + process.getInputStream() + "->" + System.out);
      // Each stream is drained by its own thread so the child does not stall on a full output
      // pipe. Both threads start before returning and run independently of the caller.
      StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), System.out);

      log.finest("Defining redirection of stderr: " + process.getErrorStream() + "->" + System.err);
      StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), System.err);

      outputGobbler.start();
      errorGobbler.start();
      return process;

   }

   public static Process runShellCommand(List<String> cmdList)
   {
      List<String> cmdListToExecute = new ArrayList<String>();
      if (!isWindows())
      {
         // The listed commands follow -c, so with a single string the shell parses the whole
         // command line, which runShellCommand(String) relies on.
         cmdListToExecute.add("/bin/sh");
         cmdListToExecute.add("-c");
      }
      if (isWindows())
      {
         cmdListToExecute.add("cmd");
         cmdListToExecute.add("/c");
      }
      cmdListToExecute.addAll(cmdList);
      return runNativeCommand(cmdListToExecute);
   }

   public static Process runShellCommand(String cmd)
   {
      List<String> cmdList = new ArrayList<String>();
      cmdList.add(cmd);
      return runShellCommand(cmdList);
   }

   public static int runNativeCommandWait(List<String> cmdList)
   {
      Process process = runNativeCommand(cmdList);
      try
      {
         // Blocks until the child exits and returns its exit code.
         return process.waitFor();
      }
      catch (InterruptedException ie)
      {
         throw new RuntimeException("Process of command '" + cmdList + "' was interrupted in waiting for its end", ie);
      }
   }

   public static int getProcessId(Process process)
   {
      if (isWindows())
      {
         return ProcessId.getWindowsProcessId(process);
      }
      else
      {
         return ProcessId.getUnixProcessId(process);
      }
   }

   public static String getJavaCmd()
   {
      return JAVA_COMMAND;
   }

   public static boolean isWindows()
   {
      String osName = System.getProperty("os.name");
      if (osName == null)
      {
         throw new RuntimeException("Can't get the operating system name from system property os.name");
      }
      // Looks for Windows or windows anywhere in os.name, so a value such as "Windows Server" is
      // detected. A missing property raises an exception instead of falling back to the
      // non-Windows branch.
      return (osName.indexOf("Windows") > -1 || osName.indexOf("windows") > -1);
   }

}
