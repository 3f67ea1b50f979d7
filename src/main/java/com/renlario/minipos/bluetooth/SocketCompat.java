/*
 * Two static checks for choosing the socket: the first depends on the running API level, and the
 * second is fixed.
 */
package com.renlario.minipos.bluetooth;

import android.os.Build;

/**
 * Which RFCOMM socket BluetoothService opens on this Android version.
 */
class SocketCompat {
    /**
     * Before API 10 there is no public insecure RFCOMM call, so the hidden
     * createInsecureRfcommSocket(int) is called by reflection.
     */
    static boolean useInsecureReflection() {
        // GINGERBREAD_MR1 is API 10, so this is true only on API 9 and lower.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    /**
     * The reader is paired (bonded) before use, so the authenticated socket is used.
     */
    static boolean supportsSecureRfcomm() {
        return true;
    }
}
