// Stand-in for the Newland ME3x SDK (outside code): track cipher paddings.
package com.newland.mtype.module.common.swiper;

public enum TrackSecurityPaddingType {
	NONE, STANDARD_MODEL
}
