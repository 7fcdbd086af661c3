/*
 * Steers a live connection through a control file. Before each byte, the first line of that file
 * is reread and parsed into a command, a direction and an optional parameter. For a matching
 * direction, KILL closes both sockets, STOP returns false, THROW_AWAY returns false for every Nth
 * byte and DELAY sleeps at the start of each line. byteCounter carries state between bytes and is
 * shared by THROW_AWAY and DELAY, so switching the command mid-line picks up the other's leftover
 * count.
 */
package org.jboss.socketproxy.wiretap.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Socket;
import java.util.logging.Level;

import org.jboss.socketproxy.logger.Logger;
import org.jboss.socketproxy.wiretap.Wiretap;
import org.jboss.socketproxy.wiretap.WiretapDirection;

public class RemoteControlWiretap implements Wiretap
{

    private static final Logger log = Logger.getLogger(RemoteControlWiretap.class.getName());

    private final File remoteControlFile;

    private final Socket sourceSocket;

    private final Socket destinationSocket;

    private final WiretapDirection direction;

    /**
     * Long.MIN_VALUE means no count is in progress. THROW_AWAY then loads the count from the
     * parameter, and DELAY treats the value as the start of a line.
     */
    private long byteCounter = Long.MIN_VALUE;

    public RemoteControlWiretap(
            File remoteControlFile,
            Socket sourceSocket,
            Socket destinationSocket,
            WiretapDirection dataFlowDirection)
    {
        this.remoteControlFile = remoteControlFile;
        this.sourceSocket = sourceSocket;
        this.destinationSocket = destinationSocket;
        this.direction = dataFlowDirection;
    }

    @Override
    public boolean tap(byte b)
    {
        // The file is opened and read again for every byte, so an edit takes effect on the next
        // byte tapped.
        RemoteControlCommand command = getCommand();
        switch (command.getCommand())
        {
            case KILL:
                // The sockets are closed, but this byte still returns true.
                if (isDirectionMatch(command.getDirection(), direction))
                {
                    try
                    {
                        sourceSocket.close();
                    }
                    catch (IOException ioe)
                    {
                        log.log(
                                Level.SEVERE,
                                "Can't close source socket " + sourceSocket + " when kill command was put. Caused: "
                                        + ioe.getMessage(), ioe);
                    }
                    try
                    {
                        destinationSocket.close();
                    }
                    catch (IOException ioe)
                    {
                        log.log(
                                Level.SEVERE,
                                "Can't close destination socket " + destinationSocket
                                        + " when kill command was put. Caused: " + ioe.getMessage(), ioe);
                    }
                }
                return true;
            case STOP:
                // This returns false only when the command's direction matches this wiretap's, so
                // other directions keep flowing.
                return !isDirectionMatch(command.getDirection(), direction);
            case THROW_AWAY:
                boolean isTransferData = true;
                // Example with parameter 3: the first byte loads 3. The counter then drops from 3
                // to 2 and from 2 to 1, and both bytes pass. At 1 the third byte is refused and
                // the counter reloads to 3.
                if (byteCounter == Long.MIN_VALUE)
                {
                    byteCounter = getThrowAwayCount(command.getParameter());
                }
                // A parameter of 0 or 1, a negative one, or one that does not parse gives a count
                // of at most 1, so every byte in the matching direction is refused.
                if (byteCounter <= 1)
                {
                    isTransferData = !isDirectionMatch(command.getDirection(), direction);
                    byteCounter = getThrowAwayCount(command.getParameter());
                }
                else
                {
                    byteCounter -= 1;
                }

                // Termination characters always pass, so a line end or control key still gets
                // through, even though the counter has already moved for this byte.
                if (isTerminationChar(b))
                {
                    isTransferData = true;
                }

                log.finest("THROW_AWAY is " + (isTransferData ? "" : "NOT ") + "transfered with throwAwayCounter "
                                + byteCounter + " being sent in direction " + this.direction);
                return isTransferData;
            case DELAY:
                // The sleep happens only at the start of a line. byteCounter is MIN_VALUE for the
                // first byte ever tapped and again after each termination character.
                if (byteCounter == Long.MIN_VALUE && isDirectionMatch(command.getDirection(), direction))
                {
                    try
                    {
                        // A missing or non-numeric parameter surfaces as IllegalArgumentException;
                        // the value is passed to Thread.sleep as milliseconds.
                        long sleepingTimeMs = new Long(command.getParameter());
                        log.info("Delaying for " + sleepingTimeMs + " for byte " + b);
                        Thread.sleep(sleepingTimeMs);
                    }
                    catch (InterruptedException ie)
                    {
                        // This restores the interrupt flag and lets the byte through without the
                        // full delay.
                        Thread.currentThread().interrupt();
                    }
                    catch (NumberFormatException nfe)
                    {
                        throw new IllegalArgumentException("Try to convert parameter of command DELAY "
                                + command.getParameter() + " to long.", nfe);
                    }
                }

                if (byteCounter == Long.MIN_VALUE)
                {
                    byteCounter = 0;
                }

                byteCounter += 1;

                if (isTerminationChar(b))
                {
                    byteCounter = Long.MIN_VALUE;
                }

                return true;
            default:
                return true;
        }
    }

    @Override
    public void terminate()
    {
        // noop
    }

    private RemoteControlCommand getCommand()
    {
        String commandLine = readRemoteControlFileLine().trim();
        // Tokens are separated by runs of spaces or by runs of tabs. A mixed run, such as a space
        // followed by a tab, leaves an empty token between them.
        String[] splitLine = commandLine.split(" +|\t+");
        RemoteControlCommand controlCommand = new RemoteControlCommand();
        controlCommand.setCommand(RemoteControlCommand.Command.NOTHING);

        if (splitLine.length > 0 && splitLine[0].length() == 0)
        {
            return controlCommand;
        }

        try
        {
            controlCommand.setCommand(splitLine[0]);
            // "STOP" alone applies to BOTH directions, while a second and a third token become the
            // direction and the parameter; tokens past the third are ignored.
            if (splitLine.length <= 1)
            {
                controlCommand.setDirection(WiretapDirection.BOTH);
            }
            else
            {
                controlCommand.setDirection(splitLine[1]);
            }

            if (splitLine.length >= 3)
            {
                controlCommand.setParameter(splitLine[2]);
            }
        }
        catch (Throwable t)
        {
            log.log(Level.SEVERE, "Can't load command from line '" + commandLine + "' in file" + remoteControlFile
                    + " caused: " + t.getMessage(), t);
            controlCommand.setCommand(RemoteControlCommand.Command.NOTHING);
        }

        return controlCommand;
    }

    private String readRemoteControlFileLine()
    {
        String line = null;
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(remoteControlFile));
            line = reader.readLine();

        }
        catch (IOException ioe)
        {
            log.log(Level.SEVERE,
                    "Can't read line from control file " + remoteControlFile + " caused: " + ioe.getMessage(), ioe);
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException ioe)
                {
                    log.log(Level.FINE, "Can't close reader of control file " + remoteControlFile, ioe);
                }
            }
        }
        // Only the first line is read. A missing, unreadable or empty file yields "", which
        // getCommand turns into NOTHING.
        return line == null ? "" : line;
    }

    private boolean isDirectionMatch(WiretapDirection what, WiretapDirection against)
    {
        // The match is asymmetric: a BOTH command matches any wiretap, but a wiretap built for
        // BOTH matches only a BOTH command.
        return what.equals(against) || what == WiretapDirection.BOTH;
    }

    private int getThrowAwayCount(String throwAwayParam)
    {
        try
        {
            return Integer.parseInt(throwAwayParam);
        }
        catch(Exception e)
        {
            return 0;
        }
    }

    private boolean isTerminationChar(byte b)
    {
        return b == 0x03 // ctrl+c
                || b == 0x04 // ctrl+d
                || b == 0x0A // new line
                || b == 0x17 // ctrl+w
                || b == 0x19; // ctrl+y
    }

}
