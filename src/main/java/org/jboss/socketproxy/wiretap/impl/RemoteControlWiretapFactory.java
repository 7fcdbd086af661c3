/*
 * Gives every connection a RemoteControlWiretap that reads the same control file, so one edit to
 * that file steers all live wiretaps at once.
 */
package org.jboss.socketproxy.wiretap.impl;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.jboss.socketproxy.logger.Logger;
import org.jboss.socketproxy.wiretap.Wiretap;
import org.jboss.socketproxy.wiretap.WiretapDirection;
import org.jboss.socketproxy.wiretap.WiretapFactory;

public class RemoteControlWiretapFactory extends WiretapFactory
{

    private static final Logger log = Logger.getLogger(RemoteControlWiretapFactory.class.getName());

    private final File remoteControlFile;

    public RemoteControlWiretapFactory(File dirPath, String fileName)
    {
        this(new File(dirPath, fileName));
    }

    public RemoteControlWiretapFactory(File remoteControlFilePath)
    {
        super(remoteControlFilePath);
        this.remoteControlFile = remoteControlFilePath;
        try
        {
            // Creating an empty file up front means wiretaps read an empty line, and so do
            // nothing, until someone writes a command.
            if (!remoteControlFile.exists())
            {
                remoteControlFile.createNewFile();
            }
        }
        catch (IOException ioe)
        {
            // If the file cannot be created, construction is aborted with an unchecked exception.
            throw new RuntimeException("Can't initalize empty remote control file " + remoteControlFile, ioe);
        }

        log.fine("File for wiretap remote control prepared at " + remoteControlFile);
    }

    @Override
    public synchronized Wiretap buildWiretap(
            Socket sourceSocket,
            Socket destinationSocket,
            WiretapDirection dataFlowDirection)
    {
        // Each wiretap keeps its own byte counter; only the control file is shared.
        return new RemoteControlWiretap(remoteControlFile, sourceSocket, destinationSocket, dataFlowDirection);
    }

    @Override
    public void stop()
    {
        // noop - nothing to stop
    }

}
