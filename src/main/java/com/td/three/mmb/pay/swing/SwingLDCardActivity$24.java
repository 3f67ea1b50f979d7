package com.td.three.mmb.pay.swing;

/**
 * Connects by deviceName with a 60000 ms timeout, on its own thread.
 */
class SwingLDCardActivity$24 extends Thread {
	
	SwingLDCardActivity$24(SwingLDCardActivity $outer) {
		super();
		this.this$=  $outer;
	}
	
	@Override
	public void run() {
		this.this$.deviceApi.connectByName(this.this$.deviceName, 60000);
	}
	final SwingLDCardActivity this$;
}
