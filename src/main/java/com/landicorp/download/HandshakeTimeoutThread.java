/*
 * Reports callback code -12 from its own thread when waiting for data times out while receiving;
 * with no callback set it only logs.
 */
package com.landicorp.download;

class HandshakeTimeoutThread extends Thread {
	private static final String TAGNAME = "posDownload";

	final ControlHandler outer;
	HandshakeTimeoutThread(ControlHandler outer){
		super();
		this.outer=outer;
	}
	@Override
	public void run(){
		if (outer.outer.downloader.callback != null) {
			Log2.i(TAGNAME,"call download callback--DOWNLOAD_ERROR_HANDSHARK_TIMEOUT");
			outer.outer.downloader.callback.onDownloadError(-12);
        }else{
        	Log2.i(TAGNAME,"dlCallback==null");
        }
	}
}
