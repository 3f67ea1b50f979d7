// Stand-in for the Newland ME3x SDK (outside code): the steps of an EMV trade.
package com.newland.mtype.module.common.emv;

public interface EmvControllerListener {
	void onEmvFinished(boolean success, EmvTransInfo info) throws Exception;

	void onError(EmvTransController controller, Exception e);

	void onFallback(EmvTransInfo info) throws Exception;

	void onRequestOnline(EmvTransController controller, EmvTransInfo info) throws Exception;

	void onRequestPinEntry(EmvTransController controller, EmvTransInfo info) throws Exception;

	void onRequestSelectApplication(EmvTransController controller, EmvTransInfo info) throws Exception;

	void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo info) throws Exception;
}
