/*
 * Calls onDownloadError(-8) on its own thread after too many NAKs while sending, if a callback
 * exists.
 */
package com.landicorp.download;

class NakTooManyErrorThread extends Thread {
	final ControlHandler outer;
	NakTooManyErrorThread(ControlHandler outer){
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
