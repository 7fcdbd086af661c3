package org.jboss.socketproxy.wiretap.impl;

import org.jboss.socketproxy.wiretap.WiretapDirection;

/**
 * <p>
 * Represents simple data transfer command
 * </p>
 * <p>
 * Valid commands are defined in Command enum. It accepts commands to wait
 * for incoming data (DELAY) kill the connection (KILL) etc. The command
 * applies to the given direction and may carry an optional parameter.
 * </p>
 * 
 */
public class RemoteControlCommand {

    public static enum Command {
        NOTHING, KILL, STOP, THROW_AWAY, DELAY
    }

    /**
     * Defaults: a new command does nothing and applies to both directions.
     */
    private Command command = Command.NOTHING;
    private WiretapDirection direction = WiretapDirection.BOTH;
    private String parameter;

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    /**
     * The name must match an enum constant exactly, case-sensitive, so "kill" is rejected.
     */
    public void setCommand(String command) {
        try {
            this.command = Command.valueOf(command);
        } catch (IllegalArgumentException iae) {
            throw new IllegalArgumentException("Can't convert command '" + command
                    + "' to one of supported. See enum class" + Command.class.getName(), iae);
        }
    }

    public WiretapDirection getDirection() {
        return direction;
    }

    public void setDirection(WiretapDirection direction) {

        this.direction = direction;
    }

    /**
     * Unknown names throw IllegalArgumentException, and null throws NullPointerException.
     */
    public void setDirection(String direction) {
        this.direction = WiretapDirection.valueOf(direction);
    }


    public String getParameter() {
        return parameter;
    }

    /**
     * Kept as a raw string. Each command parses it where it is used.
     */
    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}
