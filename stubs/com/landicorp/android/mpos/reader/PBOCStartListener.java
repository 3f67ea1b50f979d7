// Stand-in for the Landi mPOS SDK (outside code): result of a PBOC (IC card) start.
package com.landicorp.android.mpos.reader;

import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.landicorp.mpos.reader.OnErrorListener;

public interface PBOCStartListener extends OnErrorListener {
	void onPBOCStartSuccess(StartPBOCResult result);
}
