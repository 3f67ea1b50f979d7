/*
 * Mutable holder for one frame number; the setter stores the value without masking it.
 */
package com.landicorp.liu.comm.api;

/**
 * The frame being received on the no-ACK link: its number as read so far.
 */
class RecvFrame {
	private int frameNum;

	int getFrameNum() {
		return frameNum;
	}

	void setFrameNum(int n) {
		frameNum = n;
	}
}
