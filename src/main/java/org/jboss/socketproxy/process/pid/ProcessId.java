package org.jboss.socketproxy.process.pid;

import java.lang.reflect.Field;

import com.sun.jna.Pointer;

/**
 * Finds the operating system id of a started process.
 */
public final class ProcessId
{

    private ProcessId()
    {
    }

    public static int getUnixProcessId(Process process)
    {
        return (int) process.pid();
    }

    /**
     * Asks kernel32 for the id of the process handle kept by the JDK's Windows Process. Reading
     * that private field needs --add-opens java.base/java.lang=ALL-UNNAMED.
     */
    public static int getWindowsProcessId(Process process)
    {
        try
        {
            Field handleField = process.getClass().getDeclaredField("handle");
            handleField.setAccessible(true);
            W32API.HANDLE handle = new W32API.HANDLE();
            handle.setPointer(Pointer.createConstant(handleField.getLong(process)));
            return Kernel32.INSTANCE.GetProcessId(handle);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Can't get the process id of " + process, e);
        }
    }

}
