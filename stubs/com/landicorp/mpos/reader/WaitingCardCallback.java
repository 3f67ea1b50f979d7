// Stand-in for the Landi mPOS SDK (outside code, the callback-style version): the card presented, read.
package com.landicorp.mpos.reader;

import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.StartEmvResult;

public interface WaitingCardCallback {
	void onReadMagneticCard(ReadMagcardResult result);

	void onReadCard(StartEmvResult result);

	void onFail(ErrInfo errInfo);

	void onCancel();
}
