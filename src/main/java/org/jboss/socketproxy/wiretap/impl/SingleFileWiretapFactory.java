/*
 * Routes every wiretap it builds into a single log file. The file is either named by the caller or
 * derived once from the first destination address seen.
 */
package org.jboss.socketproxy.wiretap.impl;

import java.io.File;
import java.net.Socket;

import org.jboss.socketproxy.logger.Logger;
import org.jboss.socketproxy.wiretap.Wiretap;
import org.jboss.socketproxy.wiretap.WiretapDirection;
import org.jboss.socketproxy.wiretap.WiretapFactory;

public class SingleFileWiretapFactory extends WiretapFactory
{

    private static final Logger log = Logger.getLogger(SingleFileWiretapFactory.class.getName());

    private static final String SUFFIX = ".log";

    private FileWiretap wiretap;

    private File destDir = new File("").getAbsoluteFile();

    private File logFile;

    public SingleFileWiretapFactory(File destDir, String logFileName)
    {
        super(destDir == null ? new File("") : destDir, logFileName);

        this.destDir = destDir == null ? this.destDir : destDir;
        this.logFile = new File(destDir, logFileName);

        // With an explicit name, an existing file is deleted, so the appending wiretaps do not add
        // to an older capture.
        if(this.logFile.exists()){
            this.logFile.delete();
        }
    }

    public SingleFileWiretapFactory(File destDir)
    {
        super(destDir == null ? new File("") : destDir);
        this.destDir = destDir == null
                ? this.destDir
                : destDir;
    }

    @Override
    public synchronized Wiretap buildWiretap(
            Socket sourceSocket,
            Socket destinationSocket,
            WiretapDirection dataFlowDirection)
    {
        // This runs only on the first call in the one-argument case; later calls reuse that name,
        // even for other destinations.
        if(logFile == null)
        {
            String logFileName = "socketproxy-destination-" + WiretapUtils.normalizeFileName(destinationSocket.getRemoteSocketAddress())
                    + SUFFIX;
            logFile = new File(destDir, logFileName);
        }

        // Each call opens its own append-mode stream on the same file, and the field keeps only
        // the latest one.
        wiretap = new FileWiretap(logFile);
        log.fine("Created single file wiretap at path " + logFile);
        return wiretap;
    }

    @Override
    public void stop()
    {
        // nothing
    }

}
