/*
 * Calls onDownloadError(-8) on its own thread after too many wrong ACKs while sending, if set.
 */
package com.landicorp.download;

class WrongAckErrorThread extends Thread {
    final ControlHandler outer;
	WrongAckErrorThread(ControlHandler outer){
		super();
		this.outer=outer;
	}
	@Override
	public void run(){
		if (outer.outer.downloader.callback != null) {
           outer.outer.downloader.callback.onDownloadError(-8);

        }
	}
}
