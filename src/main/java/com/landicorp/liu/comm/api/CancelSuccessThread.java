/*
 * Runs on its own thread to tell the manager's comm listener, with code 12, that a cancel
 * succeeded. It is skipped when no listener is set.
 */
package com.landicorp.liu.comm.api;

class CancelSuccessThread extends Thread {
    final CommEventWrapper owner;

    CancelSuccessThread(CommEventWrapper wrapper) {
        super();
        owner = wrapper;
    }

    @Override
    public void run() {
        if (owner.owner.manager.commListener != null) {
            owner.owner.manager.commListener.onError(12, "Cancel success.");
        }
    }
}
