/*
 * A single callback reporting whether a newer version exists and that version's code.
 */
package com.norvinor.update;

/**
 * Result of UpdateManager.checkUpdate.
 */
public interface UpdateCallBack {
	void onResult(boolean isHasNewUpdate, long newVersionCode);
}
