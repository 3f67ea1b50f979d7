/*
 * Calls onDownloadError(-9) on its own thread when an unexpected frame ends receiving, if set.
 */
package com.landicorp.download;

class SendErrorThread extends Thread {
	final ControlHandler outer;
	SendErrorThread(ControlHandler outer){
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
