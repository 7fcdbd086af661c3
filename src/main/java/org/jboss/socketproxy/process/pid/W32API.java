package org.jboss.socketproxy.process.pid;

import java.util.Map;

import com.sun.jna.PointerType;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * Base of the Win32 bindings: the default JNA options and the HANDLE type.
 */
interface W32API extends StdCallLibrary, W32Errors
{

    Map<String, Object> DEFAULT_OPTIONS = W32APIOptions.DEFAULT_OPTIONS;

    /**
     * Opaque Win32 handle, e.g. of a process.
     */
    class HANDLE extends PointerType
    {
    }

}
