// Stand-in for the Cylalix mPOS SDK (outside code): progress and failures of a firmware upgrade.
package com.cylalix.mpos.api.util;

public interface UpgradeListener {
	void showProgress(int per);
	void compareHDVerFail();
	void compareVersionFail();
	void saveFileFail();
	void comparePNFail();
	void ExperimentalFail();
	void deviceDownloadFail();
	void clearAPPFail();
	void downloadBackupAreaFail();
}
