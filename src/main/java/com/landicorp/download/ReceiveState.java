/*
 * Holds the type and number of the frame that Downloader.resolve is parsing.
 */
package com.landicorp.download;

/**
 * The frame being received: its number as read so far (kept to NAK a frame with a bad LRC).
 */
class ReceiveState {
	int type;
	int frameNum;
	int length;

	int getFrameNum() {
		return frameNum;
	}
}
