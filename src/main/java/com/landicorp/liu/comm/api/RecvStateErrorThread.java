/*
 * Runs on its own thread to send code 11, with a prompt to resend the command, to the manager's
 * comm listener. It does nothing without a listener.
 */
package com.landicorp.liu.comm.api;

class RecvStateErrorThread extends Thread {
    final CommEventWrapper owner;

    RecvStateErrorThread(CommEventWrapper wrapper) {
        super();
        owner = wrapper;
    }

    @Override
    public void run() {
        if (owner.owner.manager.commListener != null) {
            owner.owner.manager.commListener.onError(11, "Recving StateExchage state error,prompt send command again.");
        }
    }
}
