// Stand-in for the Newland ME3x SDK (outside code): whether the PIN block uses the card number.
package com.newland.mtype.module.common.pin;

public enum AccountInputType {
	USE_ACCOUNT, UNUSE_ACCOUNT
}
