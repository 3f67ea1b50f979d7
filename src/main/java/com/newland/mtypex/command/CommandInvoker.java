/*
 * Two blocking overloads return a Response, with or without an explicit timeout. Two listener
 * overloads return nothing and hand the result over as a ResponseEvent instead.
 */
package com.newland.mtypex.command;

import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.event.ResponseEvent;

import java.util.concurrent.TimeUnit;

/**
 * Sends commands over a device connection and returns (or delivers) the device's response.
 */
public interface CommandInvoker {
	Response invoke(Command command);

	Response invoke(Command command, long timeout, TimeUnit unit);

	void invoke(Command command, long timeout, TimeUnit unit, DeviceEventListener<ResponseEvent> listener);

	void invoke(Command command, DeviceEventListener<ResponseEvent> listener);
}
