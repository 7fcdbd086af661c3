/*
 * Runs sh and sleep, so the tests need a Unix-like system: one checks that the exit code comes
 * back, the other that kill by pid ends the process.
 */
package org.jboss.socketproxy.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ProcessUtilsTest
{
   @Test
   public void runNativeCommandWaitReturnsTheExitCode()
   {
      assertEquals(3, ProcessUtils.runNativeCommandWait(Arrays.asList("sh", "-c", "exit 3")));
   }

   @Test
   public void killEndsTheProcessOfThePid() throws Exception
   {
      Process sleeper = ProcessUtils.runNativeCommand(Arrays.asList("sleep", "30"));
      ProcessUtils.kill(ProcessUtils.getProcessId(sleeper));
      // waitFor returns true only if the process ended within 10 seconds.
      assertTrue(sleeper.waitFor(10, TimeUnit.SECONDS));
   }
}
