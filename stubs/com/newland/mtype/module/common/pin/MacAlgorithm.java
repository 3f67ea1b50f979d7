// Stand-in for the Newland ME3x SDK (outside code): MAC algorithms.
package com.newland.mtype.module.common.pin;

public enum MacAlgorithm {
	DEFAULT_X9_19, X9_9, ECB
}
