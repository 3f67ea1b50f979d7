// Stand-in for the MF mPOS SDK (outside code): result of a key load.
package com.mf.mpos.pub.result;

public class LoadKeyResult {
	public boolean loadResult;
}
