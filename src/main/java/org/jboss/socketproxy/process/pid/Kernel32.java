/*
 * Exposes, through JNA, kernel32 calls that return a handle to the current process and a process's
 * ID.
 */
package org.jboss.socketproxy.process.pid;

import com.sun.jna.Native;

interface Kernel32 extends W32API
{

    Kernel32 INSTANCE = Native.loadLibrary("kernel32", Kernel32.class, DEFAULT_OPTIONS);

    HANDLE GetCurrentProcess();

    int GetProcessId(HANDLE process);

}
