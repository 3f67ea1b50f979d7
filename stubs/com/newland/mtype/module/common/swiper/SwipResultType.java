// Stand-in for the Newland ME3x SDK (outside code): outcome kinds of a swipe.
package com.newland.mtype.module.common.swiper;

public enum SwipResultType {
	SUCCESS, SWIP_FAILED, TIMEOUT, USER_CANCELED, IC_CARD
}
