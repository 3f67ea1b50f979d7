// Stand-in for the Landi AndComLib storage helper (com.landicorp.storage.StoragePath): the path of
// the external storage, ending in a separator.
package com.landicorp.storage;

import android.os.Environment;

public class StoragePath {
	public String getSdPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}
}
