/*
 * Timer task that cancels mExchangeTimer and clears the field once it fires.
 */
package com.renritec.controller;

import java.util.TimerTask;

class JHLSwiperController$2 extends TimerTask
{

	@Override
	public void run()
	{
		if( JHLSwiperController.mExchangeTimer != null ){
			JHLSwiperController.mExchangeTimer.cancel();
			JHLSwiperController.mExchangeTimer = null;
		}
	}

}
