// Stand-in for the Newland ME3x SDK (outside code): outcome of a DUKPT key load.
package com.newland.mtype.module.common.pin;

public enum KSNLoadResult {
	SUCCESS, FAILED
}
