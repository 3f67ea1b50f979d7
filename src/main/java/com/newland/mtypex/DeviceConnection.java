/*
 * Extends Device with a liveness check and access to the CommandInvoker that carries commands.
 */
package com.newland.mtypex;

import com.newland.mtype.Device;
import com.newland.mtypex.command.CommandInvoker;

/**
 * A connected device: modules send their commands through its invoker while it is alive.
 */
public interface DeviceConnection extends Device {
	boolean isAlive();

	CommandInvoker getCommandInvoker();
}
