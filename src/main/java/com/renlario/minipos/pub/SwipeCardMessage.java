/*
 * Subtype of BaseMessage that also carries the swipe card type.
 */
package com.renlario.minipos.pub;

public class SwipeCardMessage extends BaseMessage {
	public BluetoothCommEnum.SWIPECARDTYPE swipeCardType;
}
