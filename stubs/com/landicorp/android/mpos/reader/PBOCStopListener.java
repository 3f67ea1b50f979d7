// Stand-in for the Landi mPOS SDK (outside code): result of a PBOC stop.
package com.landicorp.android.mpos.reader;

import com.landicorp.mpos.reader.OnErrorListener;

public interface PBOCStopListener extends OnErrorListener {
	void onPBOCStopSuccess();
}
