// Stand-in for the Newland ME3x SDK (outside code): an event a device reports.
package com.newland.mtype.event;

public interface DeviceEvent {
}
