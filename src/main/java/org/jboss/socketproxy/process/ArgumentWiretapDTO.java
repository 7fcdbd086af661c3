package org.jboss.socketproxy.process;

import java.util.List;

/**
 * One parsed -wiretap group: the wiretap factory class name and the arguments for its constructor.
 *
 */
public final class ArgumentWiretapDTO
{
   private final String wiretapClassName;

   private final List<String> wiretapArguments;

   public ArgumentWiretapDTO(String wiretapClassName, List<String> wiretapArguments)
   {
      this.wiretapClassName = wiretapClassName;
      this.wiretapArguments = wiretapArguments;
   }

   public String getWiretapClassName()
   {
      return wiretapClassName;
   }

   public List<String> getWiretapArguments()
   {
      return wiretapArguments;
   }
}
