// Stand-in for the Newland ME3x SDK (outside code): progress of a firmware update.
package com.newland.mtype;

public interface UpdateAppListener {
	void onUpdateAppSucc();

	void onUpdateAppFailed(Exception e);
}
