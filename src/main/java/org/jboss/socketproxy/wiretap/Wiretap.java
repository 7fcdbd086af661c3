package org.jboss.socketproxy.wiretap;

/**
 * <p>
 * Wiretap enables listening on transferred bytes in socketproxy. 
 * It can save data to a file, an output stream etc. Wiretap
 * implementation is instantiated by WiretapFactory. That enables 
 * instance per Socket (or pair of sockets).
 * </p>
 * 
 * <p>
 * Please implement this interface in order to enable functionality for packet sniffing,
 * security or debugging. Please check predefined wiretap implementations under package
 * org.jboss.socketproxy.wiretap.impl
 * </p>
 *
 */
public interface Wiretap {

    /**
     * Tap on the received byte.
     * 
     * NOTE: When tempering with the input like in throw away implementation instance
     * of RemoteControlWiretap, it is required to re-send the byte manually like:
     *  
     * <code>
     *   if(shouldPassByte(byte)){ // here is a place to decide whether to send
     *      os.write(byte);
     *   }
     * </code>
     * 
     * NOTE: This method is blocking to be part of bidirectional flow modification
     * 
     * @param b sent/receiver byte to tap.
     * @return true to pass by (continue with routing the packet). False is considered as route refused.
     */
    public abstract boolean tap(byte b);

    /**
     * Terminate this Wiretap instance. It will be thrown away by its WiretapFactory.
     */
    public abstract void terminate();

}
