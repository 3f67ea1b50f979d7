// Stand-in for the Newland ME3x SDK (outside code): outcome of a public key load.
package com.newland.mtype.module.common.pin;

public enum LoadPKResultCode {
	SUCCESS, FAILED
}
