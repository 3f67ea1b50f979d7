/*
 * Takes byte-array payloads posted to this handler and feeds each one, at its full length, to the
 * owning unpack thread's manager. A CommException from unpacking is logged, then reported as arg1
 * 7 to the static callback handler.
 */
package com.landicorp.liu.comm.api;

import android.os.Handler;
import android.os.Message;

class UnpackHandler extends Handler {
    final BluetoothCommManager.UnpackThread owner;

    UnpackHandler(BluetoothCommManager.UnpackThread unpackthread) {
        super();
        owner = unpackthread;
    }

    @Override
    public void handleMessage(Message msg) {
        byte data[];
        Log2.d("BluetoothCommManager", (new StringBuilder("UnpackDataThread handleMessage data len=:")).append(msg.arg1).toString());

        // Only what value 2 is handled; other messages are logged above and then dropped.
        switch (msg.what) {
            case 2: // '\002'
                data = (byte [])msg.obj;
                Log2.d("BluetoothCommManager", (new StringBuilder("data len=")).append(data.length).toString());

                try {
                    owner.manager.unpackData(data, data.length);
                } catch(CommException commException) {
                    Log2.e("BluetoothCommManager", commException.toString());
                    // The callback handler is static and may be unset, in which case the error is
                    // only logged.
                    if(BluetoothCommManager.callbackHandler != null) {
                        Message msg1 = BluetoothCommManager.callbackHandler.obtainMessage();
                        msg1.arg1 = 7;
                        msg1.obj = null;
                        msg1.sendToTarget();
                    }
                }
                break;
        }
    }
}
