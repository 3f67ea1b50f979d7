// Stand-in for the Newland ME3x SDK (outside code): one running EMV trade.
package com.newland.mtype.module.common.emv;

import java.math.BigDecimal;

public interface EmvTransController {
	void startEmv(BigDecimal amount, BigDecimal cashback, boolean forceOnline);

	void cancelEmv();
}
