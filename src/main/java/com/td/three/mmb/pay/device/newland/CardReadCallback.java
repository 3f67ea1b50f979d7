/*
 * Extends the SDK's EMV controller listener with three more results a card read can end in: a
 * magnetic-stripe swipe with its amount and a code, onQpbocFinished with the transaction info, and
 * a cancelled card-reader open.
 */
package com.td.three.mmb.pay.device.newland;

import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.swiper.SwipResult;

import java.math.BigDecimal;

public interface CardReadCallback extends EmvControllerListener {
	void onSwipMagneticCard(SwipResult swipResult, BigDecimal amount, int code);

	void onQpbocFinished(EmvTransInfo transInfo);

	void onOpenCardreaderCanceled();
}
