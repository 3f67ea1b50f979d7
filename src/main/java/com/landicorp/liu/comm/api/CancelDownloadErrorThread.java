/*
 * Runs on its own thread to report download error code -10 to the manager's download listener. It
 * does nothing when no listener is set.
 */
package com.landicorp.liu.comm.api;

class CancelDownloadErrorThread extends Thread {
    final CommEventWrapper owner;

    CancelDownloadErrorThread(CommEventWrapper wrapper) {
        super();
        owner = wrapper;
    }

    @Override
    public void run() {
        if (owner.owner.manager.downloadListener != null) {
            owner.owner.manager.downloadListener.onDownloadError(-10);
        }
    }
}
