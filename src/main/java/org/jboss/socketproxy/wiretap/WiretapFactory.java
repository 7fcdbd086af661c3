package org.jboss.socketproxy.wiretap;

import java.io.File;
import java.net.Socket;

/**
 * <p>
 * Super class of all Wiretap Factories. See javadoc at Wiretap interface for more
 * information.
 * </p>
 * <p>
 * Constructor arguments passed to this class are kept as strings (enum names,
 * absolute file paths or toString() values) and exposed by
 * getConstructorArguments().
 * </p>
 *
 */
public abstract class WiretapFactory {
    
    /**
     * One string per constructor argument, in the order the subclass passed them.
     */
    private final String[] constructorArgs;
    
    /**
     * Every argument must be non-null, because the fallback branch calls toString() on it.
     */
    protected WiretapFactory(Object... args) {
        constructorArgs = new String[args.length];
        for(int i=0; i< args.length;i++){
            // Enums keep their constant name, so the value can be read back with valueOf.
            if(args[i] instanceof Enum<?>){
                constructorArgs[i] = ((Enum<?>)args[i]).name();
            } else if (args[i] instanceof File){
                constructorArgs[i] = ((File)args[i]).getAbsolutePath();
            } else {
                constructorArgs[i] = args[i].toString();
            }
        }
    }
    
    /**
     * Returns the internal array rather than a copy, so changes by a caller stay visible here.
     */
    public String[] getConstructorArguments(){
        return constructorArgs;
    }
    
    /**
     * Build and assign new Wiretap instance to do the job between source and destination socket with desired direction of console watching
     * 
     * @param sourceSocket
     * @param destinationSocket
     * @param wiretapDirection
     * @return New wiretap instance properly bound
     */
    public abstract Wiretap buildWiretap(Socket sourceSocket, Socket destinationSocket, WiretapDirection wiretapDirection);

    /**
     * Stop this WiretapFactory and clean the resources.
     */
    public void stop(){
        //do nothing by default
    }

}
