/*
 * One positional value sets only the host; port, destination host and destination port fall back
 * to 12345, localhost and 80. Each -wiretap or --wiretap opens a group whose class name is
 * followed by its arguments, until the next option.
 */
package org.jboss.socketproxy.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ArgumentsParserTest
{
   @Test
   public void defaultsAndTwoWiretapGroupsWithTheirArguments()
   {
      ArgumentsParser parser = new ArgumentsParser();
      // The -q after "x" and "y" ends the first group, so the second group has no arguments.
      assertTrue(parser.parseArguments(new String[] { "remote", "-wiretap", "a.B", "x", "y", "-q", "--wiretap",
            "c.D" }));

      Arguments arguments = parser.getArguments();
      assertEquals("remote", arguments.getHost());
      assertEquals(12345, arguments.getPort());
      assertEquals("localhost", arguments.getDestHost());
      assertEquals(80, arguments.getDestPort());
      assertTrue(arguments.isQuiet());
      List<ArgumentWiretapDTO> wiretaps = arguments.getWiretaps();
      assertEquals(2, wiretaps.size());
      assertEquals("a.B", wiretaps.get(0).getWiretapClassName());
      assertEquals(Arrays.asList("x", "y"), wiretaps.get(0).getWiretapArguments());
      assertEquals("c.D", wiretaps.get(1).getWiretapClassName());
      assertEquals(Collections.emptyList(), wiretaps.get(1).getWiretapArguments());
   }
}
