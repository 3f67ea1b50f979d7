/*
 * Calls onDownloadError(-11) on its own thread when sending errors exceed the retry limit, if set.
 */
package com.landicorp.download;

class ReconnectSendErrorThread extends Thread {
	final ControlHandler outer;
	ReconnectSendErrorThread(ControlHandler outer){
		super();
		this.outer=outer;
	}
	@Override
	public void run(){
		if (outer.outer.downloader.callback != null) {
       	 outer.outer.downloader.callback.onDownloadError(-11);
        }
	}
}
