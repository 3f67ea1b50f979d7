// Stand-in for the Newland ME3x SDK (outside code): IC card kinds.
package com.newland.mtype.module.common.iccard;

public enum ICCardType {
	CPUCARD, AT24CXX
}
