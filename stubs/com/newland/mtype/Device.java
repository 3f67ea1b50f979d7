// Stand-in for the Newland ME3x SDK (outside code): a device the driver connected.
package com.newland.mtype;

public interface Device {
	DeviceInfo getDeviceInfo();

	Module getStandardModule(ModuleType type);
}
