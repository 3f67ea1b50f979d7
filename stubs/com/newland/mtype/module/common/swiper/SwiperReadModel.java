// Stand-in for the Newland ME3x SDK (outside code): tracks to read.
package com.newland.mtype.module.common.swiper;

public enum SwiperReadModel {
	READ_FIRST_TRACK, READ_SECOND_TRACK, READ_THIRD_TRACK, READ_IC_SECOND_TRACK
}
