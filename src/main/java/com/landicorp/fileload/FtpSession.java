/*
 * Holds one FtpManager per session, plus a process-wide default session that asDefault
 * construction replaces and getFtpSession creates when none exists. Each connect starts a new
 * thread. That thread disconnects the current manager and logs in with a new one, storing it only
 * on success and clearing it on failure. It then calls the listener on that worker thread.
 */
package com.landicorp.fileload;

/**
 * One FTP login shared by the FTP screens. A session made with asDefault becomes the one that
 * getFtpSession() returns; connect logs in on a worker thread and reports to the listener.
 */
public class FtpSession {

    public interface ConnectListener {
        void onConnectFail(String failReason);

        void onConnectSuccess();
    }

    private static FtpSession defaultSession;

    /**
     * volatile, so a manager stored by the connect thread is seen by getFtpManager callers on
     * other threads.
     */
    private volatile FtpManager ftpManager;

    public FtpSession(boolean asDefault) {
        if (asDefault) {
            // Same lock as the static synchronized getFtpSession, so the two never race on
            // defaultSession.
            synchronized (FtpSession.class) {
                defaultSession = this;
            }
        }
    }

    public static synchronized FtpSession getFtpSession() {
        if (defaultSession == null) {
            defaultSession = new FtpSession(false);
        }
        return defaultSession;
    }

    public void connect(final String host, final int port, final String user, final String pwd,
                        final int timeout, final ConnectListener listener) {
        new Thread("ftp-connect") {
            @Override
            public void run() {
                FtpManager old = ftpManager;
                if (old != null) {
                    old.disconnect();
                }
                FtpManager manager = new FtpManager(host, port, user, pwd);
                if (manager.connect(timeout)) {
                    ftpManager = manager;
                    listener.onConnectSuccess();
                } else {
                    ftpManager = null;
                    listener.onConnectFail("login to " + host + ":" + port + " failed");
                }
            }
        }.start();
    }

    public FtpManager getFtpManager() {
        return ftpManager;
    }
}
