/*
 * Calls onDownloadError(-9) on its own thread, started when a message frame arrives while
 * receiving.
 */
package com.landicorp.download;

class NakInSendingErrorThread extends Thread {
	final ControlHandler outer;
	NakInSendingErrorThread(ControlHandler outer){
		super();
		this.outer=outer;
	}
	@Override
	public void run(){
		if (outer.outer.downloader.callback != null) {
			outer.outer.downloader.callback.onDownloadError(-9);
        }
	}
}
