/*
 * Builds one FileWiretap per call and names its file after the remote addresses of both sockets,
 * in a chosen directory. A null directory falls back to the absolute current directory, and a null
 * prefix falls back to no prefix.
 */
package org.jboss.socketproxy.wiretap.impl;

import java.io.File;
import java.net.Socket;

import org.jboss.socketproxy.logger.Logger;
import org.jboss.socketproxy.wiretap.Wiretap;
import org.jboss.socketproxy.wiretap.WiretapDirection;
import org.jboss.socketproxy.wiretap.WiretapFactory;

public class FileWiretapFactory extends WiretapFactory
{

    private static final Logger log = Logger.getLogger(FileWiretapFactory.class.getName());

    private static final String SUFFIX = ".log";

    /**
     * This default is kept when a constructor receives a null directory; a non-null relative path
     * is used as given and is not made absolute.
     */
    private File destDir = new File("").getAbsoluteFile();

    private String filePrefix = "";

    public FileWiretapFactory(File destDir)
    {
        super(destDir == null ? new File("") : destDir);
        this.destDir = destDir == null
                ? this.destDir
                : destDir;
    }

    public FileWiretapFactory(File destDir, String filePrefix)
    {
        super(destDir == null ? new File("") : destDir, filePrefix == null ? "" : filePrefix);
        this.destDir = destDir == null
                ? this.destDir
                : destDir;
        // A null prefix keeps the empty default, so the dash rule below never sees null.
        this.filePrefix = filePrefix == null
                ? this.filePrefix
                : filePrefix;
        // An empty prefix, or one that ends with a dash, is kept as it is.
        this.filePrefix = this.filePrefix.isEmpty() || this.filePrefix.endsWith("-")
                ? this.filePrefix
                : this.filePrefix + "-";
    }

    @Override
    public synchronized Wiretap buildWiretap(
            Socket sourceSocket,
            Socket destinationSocket,
            WiretapDirection dataFlowDirection)
    {
        String sourceAddr = WiretapUtils.normalizeFileName(sourceSocket.getRemoteSocketAddress());
        String destinationAddr = WiretapUtils.normalizeFileName(destinationSocket.getRemoteSocketAddress());
        // With prefix "run", the name is "run-" + normalized source address + "-to-" + normalized
        // destination address + ".log". Wiretaps whose names come out equal share the same file
        // and append to it.
        String logFileName = filePrefix + sourceAddr + "-to-" + destinationAddr + SUFFIX;

        // Each call opens a new append-mode stream, even when an earlier wiretap already holds
        // this file.
        File wiretapFile = new File(destDir, logFileName);

        log.severe("Creating new FileWiretap with log file for wiretap: " + wiretapFile
                + " in dataflow direction " + dataFlowDirection.name());
        return new FileWiretap(wiretapFile);
    }

}
