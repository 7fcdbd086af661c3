/*
 * Holds the proxy's listen address, destination address, quiet switch and the list of wiretap
 * class names with their arguments, filled by ArgumentsParser through the setters. Until a setter
 * runs, the fields keep their defaults: listening on localhost:12345 and forwarding to
 * localhost:80.
 */
package org.jboss.socketproxy.process;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the parsed command line arguments of the proxy.
 *
 */
public final class Arguments
{
   private String host = "localhost";

   private int port = 12345;

   private String destHost = "localhost";

   private int destPort = 80;

   private List<ArgumentWiretapDTO> wiretapDTOs = new ArrayList<ArgumentWiretapDTO>();

   private boolean quiet = false;

   public String getHost()
   {
      return host;
   }

   public void setHost(String host)
   {
      this.host = host;
   }

   public int getPort()
   {
      return port;
   }

   public void setPort(int port)
   {
      this.port = port;
   }

   /**
    * Integer.valueOf throws NumberFormatException for text such as "abc". ArgumentsParser catches
    * it and reports an invalid number argument.
    */
   public void setPort(String port)
   {
      setPort(Integer.valueOf(port).intValue());
   }

   public String getDestHost()
   {
      return destHost;
   }

   public void setDestHost(String destHost)
   {
      this.destHost = destHost;
   }

   public int getDestPort()
   {
      return destPort;
   }

   public void setDestPort(int destPort)
   {
      this.destPort = destPort;
   }

   public boolean isQuiet()
   {
      return quiet;
   }

   public void setQuiet(boolean isQuiet)
   {
      this.quiet = isQuiet;
   }

   public void setDestPort(String destPort)
   {
      setDestPort(Integer.valueOf(destPort).intValue());
   }

   /**
    * Returns the internal list itself, so additions by a caller change this object's wiretaps.
    */
   public List<ArgumentWiretapDTO> getWiretaps()
   {
      return this.wiretapDTOs;
   }

   /**
    * Each call appends one entry, so wiretaps keep command-line order, and a class named twice
    * appears twice.
    */
   public void addWiretap(String wiretapClassName, List<String> wiretapArguments)
   {
      ArgumentWiretapDTO argumentWiretapDTO = new ArgumentWiretapDTO(wiretapClassName, wiretapArguments);
      wiretapDTOs.add(argumentWiretapDTO);
   }

   /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString()
   {
      // Starts with the four address fields, then appends each wiretap's class name and each of
      // its arguments, every argument followed by a comma and space.
      StringBuffer toStringData = new StringBuffer(String.format("Host: %s, Port: %s, DestHost: %s, DestPort: %s", host, port, destHost, destPort));
      for (ArgumentWiretapDTO wiretapArgumentDTO : wiretapDTOs)
      {
         toStringData.append("Wiretap class: ").append(wiretapArgumentDTO.getWiretapClassName());
         for (String wiretapArg : wiretapArgumentDTO.getWiretapArguments())
         {
            toStringData.append(wiretapArg).append(", ");
         }
      }
      return toStringData.toString();
   }
}
