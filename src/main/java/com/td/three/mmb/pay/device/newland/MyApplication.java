/*
 * Static fields shared with no locking; readMode starts at 0, which means a full payment read.
 */
package com.td.three.mmb.pay.device.newland;

import com.newland.mtype.module.common.swiper.SwipResult;

import java.math.BigDecimal;

/** State of the Newland card read shared between the reader callbacks and the swipe screen. */
public class MyApplication {
	/** 1: read the card only (no PBOC, the swipe result is kept here); otherwise the full payment read. */
	public static int readMode;
	/**
	 * Null until a card-only read stores a result.
	 */
	public static SwipResult swipResult;
	public static BigDecimal amount;
}
