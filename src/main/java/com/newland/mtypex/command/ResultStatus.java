/*
 * Three outcomes; ResponseEvent maps each one to the ProcessState of the same name.
 */
package com.newland.mtypex.command;

/**
 * How a command ended on the device.
 */
public enum ResultStatus {
	SUCCESS, USER_CANCELED, FAILED
}
