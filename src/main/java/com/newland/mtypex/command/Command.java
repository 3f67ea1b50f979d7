/*
 * Two-method contract: a command's code and its packed bytes for sending.
 */
package com.newland.mtypex.command;

/**
 * A command sent to the device: its code and its encoded body.
 */
public interface Command {
	byte[] getCode();

	byte[] pack();
}
