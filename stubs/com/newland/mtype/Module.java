// Stand-in for the Newland ME3x SDK (outside code): a module (function unit) of a device.
package com.newland.mtype;

public interface Module {
	String getDescription();

	Device getOwner();

	ModuleType getStandardModuleType();

	String getExModuleType();

	boolean isStandardModule();
}
