// Stand-in for the Newland ME3x SDK (outside code): the SDK logger.
package com.newland.mtype.log;

public interface DeviceLogger {
	void debug(String message);

	void error(String message, Throwable t);
}
