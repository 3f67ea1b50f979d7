/*
 * Runs on its own thread to tell the manager's comm listener, with code 13, that a cancel failed.
 * It is skipped when no listener is set.
 */
package com.landicorp.liu.comm.api;

class CancelFailedThread extends Thread {
    final CommEventWrapper owner;

    CancelFailedThread(CommEventWrapper wrapper) {
        super();
        owner = wrapper;
    }

    @Override
    public void run() {
        if (owner.owner.manager.commListener != null) {
            owner.owner.manager.commListener.onError(13, "Cancel failed.");
        }
    }
}
