// Stand-in for the Newland ME3x SDK (outside code): whether a chip card may fall back to the stripe.
package com.newland.mtype.module.common.cardreader;

public enum CardRule {
	ALLOW_LOWER, FORBID_LOWER
}
