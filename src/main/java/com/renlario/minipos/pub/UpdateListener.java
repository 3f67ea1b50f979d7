/*
 * Callbacks the update code calls on its caller; UpdateProcess reports done out of total.
 */
package com.renlario.minipos.pub;

/**
 * Caller's hooks for a firmware update: errors, cancel requests and progress.
 */
public interface UpdateListener {
    void SetErrorCode(BluetoothCommEnum.UPDATEERRORCODE code);

    boolean Cancel();

    void UpdateProcess(int done, int total);
}
