// Stand-in for the Newland ME3x SDK (outside code): outcome of a storage write.
package com.newland.mtype.module.common.storage;

public enum StorageResult {
	SUCCESS, FAILED
}
