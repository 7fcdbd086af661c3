package org.jboss.socketproxy.wiretap;

/**
 * <p>
 * Valid directions for wiretap watching.
 * <p>
 * <p>
 * You may use: 
 *  * <li>BOTH to watch data flow in both directions</li>
 *  * <li>SRC2DEST to watch data flow only from source to destination</li>
 *  * <li>DEST2SRC to watch data flow only from destination to source </li>
 * </p>
 *
 */
public enum WiretapDirection
{
   /**
    * Examples: SRC2DEST gives "src2dest", BOTH gives "both".
    */
   BOTH, SRC2DEST, DEST2SRC;

   public String nameLowerCase(){
      return this.name().toLowerCase();
   }

}
