/*
 * Runs on its own thread to report download error code -10 to the manager's download listener. It
 * does nothing when that listener is null.
 */
package com.landicorp.liu.comm.api;

class DownloadErrorThread extends Thread {
    final CommEventWrapper owner;

    DownloadErrorThread(CommEventWrapper wrapper) {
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
