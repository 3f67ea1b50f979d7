/*
 * Calls onDownloadError(-100) on its own thread for non-timeout errors while receiving, if set.
 */
package com.landicorp.download;

class UnknownErrorThread extends Thread {
	final ControlHandler outer;
	UnknownErrorThread(ControlHandler outer){
		super();
		this.outer=outer;
	}
	@Override
	public void run(){
		if (outer.outer.downloader.callback != null) {
			outer.outer.downloader.callback.onDownloadError(-100);
        }
	}
}
