/*
 * Keeps an acknowledged frame exchange with a device over a byte link that can be reopened. open
 * starts two loopers, CtrlThread running CommEventWrapper and UnpackThread, whose handler receives
 * the chunks read. It waits until both have handlers, then starts daemon read and write workers on
 * the connection. exchangeData queues a data frame for the write worker, arms resendTimer, blocks
 * on sendCondition and reports whether the state reached 4 meanwhile. Parsed frames, timers and
 * link failures reach the control handler only as numbered events through post, and outcomes reach
 * the listeners through one-shot EventThread subclasses.
 */
package com.landicorp.liu.comm.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The Bluetooth link to a Landi reader, with ACKed frames: each data frame the app sends must be
 * ACKed by the device (resent on NAK, wrong ACK or ACK timeout, at most 3 times, then the link is
 * reconnected once), and the device's data frames are ACKed in turn and handed to the
 * CommListener. Master-slave mode (0) takes one answer per exchange; duplex mode (1) hands on
 * every data frame. The state machine is CommEventWrapper, on the control looper (CtrlThread).
 * Device states: 0 disconnected, 1 connecting, 2 connected, 3 sending, 4 receiving,
 * 5 cancelling, 6 shutting down.
 */
public class BluetoothCommManager {
    private static final String TAG = "BluetoothCommManager";

    /** Data, progress messages, ACKs and errors of the link. */
    public interface CommListener {
        void onReceive(byte[] data);

        void onProgress(byte[] message);

        void onSendOK();

        void onError(int code, String message);
    }

    /** Errors of a download over the link. */
    public interface DownloadListener {
        void onDownloadError(int code);
    }

    /** The byte link; open() gives its streams (again, when the link is reconnected). */
    public interface Connection {
        InputStream getInputStream() throws IOException;

        OutputStream getOutputStream() throws IOException;

        void close() throws IOException;

        /** Opens the link again after a loss; false when the device cannot be reached. */
        boolean reopen();
    }

    enum DownloadState {
        DOWNLOAD_ERROR, DOWNLOAD_RECEIVE, DOWNLOAD_SEND_OK, DOWNLOAD_TIMEOUT
    }

    enum RecvState {
        STX, COMMAND, NUM_HIGH, NUM_LOW, LEN_HIGH, LEN_LOW, DATA, ETX, LRC
    }

    /**
     * Set by open. closeResource clears it only while it still points at this manager.
     */
    static BluetoothCommManager activeConnection;
    /**
     * Static: each CtrlThread overwrites it with its own handler, so it holds the newest manager's
     * control handler.
     */
    static Handler callbackHandler;
    static boolean connectReceiverRegistered;
    static BroadcastReceiver connectStateReceiver;
    /**
     * Static, so each new manager replaces the context for all instances.
     */
    static Context context;

    /**
     * Held while exchangeData sets up an exchange and while unpackData flags lrcError. unpackData
     * takes it inside recvLock, so the lock order is recvLock then stateLock.
     */
    final Lock stateLock = new ReentrantLock();
    final Object recvLock = new Object();
    final Object syncLock = new Object();
    final ConditionVariable sendCondition = new ConditionVariable();
    final ConditionVariable mDownLoadCondition = new ConditionVariable();
    final ConditionVariable mShutdownCondition = new ConditionVariable();
    final ConditionVariable mDisConnectCondition = new ConditionVariable();

    Timer resendTimer;
    Timer waitTimer;
    /**
     * Milliseconds before ResendTask fires after a data frame is queued.
     */
    long resendTimeout = 1000L;
    /**
     * Milliseconds the device has to answer once a master-slave exchange reaches state 4.
     */
    long waitTimeout = 5000L;
    LinkWorker readThread;
    LinkWorker writeThread;
    HandlerThread connectThread;
    Handler ctrlHandler;
    Looper ctrlLooper;
    Connection connection;
    Connection reconnectInfo;
    private UnpackThread unpackThread;

    int commMode;
    int recvFrameNum;
    int lastRecvFrameNum = -1;
    PosTransport lastSentFrame;
    int sendNakCount;
    int sendAckErrCount;
    boolean ackWaiting;
    /**
     * volatile because setDeviceState sets it on one thread and exchangeData reads it on the
     * caller's thread after the wait.
     */
    private volatile boolean acked;
    long sendStartTime;
    boolean reconnected;
    int reconnectRetryCount;
    volatile boolean downloading;
    volatile DownloadState downloadState;
    boolean downloadWaiting;
    byte[] downloadBuffer = new byte[4096];
    int downloadLength;
    /**
     * True only for an exchange started in master-slave mode; it gates startWaitTimer in
     * setDeviceState.
     */
    volatile boolean exchanging;
    boolean lastStateConnected;
    boolean lrcError;
    boolean deviceOpened;
    boolean disconnectFlag;
    int tempDeviceState;
    int cancelFailCount;
    int shutdownFailCount;
    /**
     * volatile, so getDeviceState, which takes no lock, sees the latest state.
     */
    private volatile int deviceState;

    RecvState recvState = RecvState.STX;
    final List<Byte> recvBuffer = new ArrayList<Byte>();
    /**
     * Holds the bytes of the frame in progress. They move to recvBuffer when a frame completes, so
     * recvBuffer holds the raw bytes of the last complete frame.
     */
    final List<Byte> recvBufferTemp = new ArrayList<Byte>();
    int recvCount;
    FrameParser frameParser = new FrameParser();
    /**
     * Not cleared by prepareReconnect, so frames queued while the link is down go out once new
     * workers start.
     */
    private final LinkedBlockingQueue<byte[]> txQueue = new LinkedBlockingQueue<byte[]>();

    CommListener commListener;
    DownloadListener downloadListener;

    public BluetoothCommManager(Context ctx) {
        context = ctx;
    }

    public void setCommListener(CommListener l) {
        commListener = l;
    }

    public void setDownloadListener(DownloadListener l) {
        downloadListener = l;
    }

    public void setResendTimeout(long ms) {
        resendTimeout = ms;
    }

    public void setWaitTimeout(long ms) {
        waitTimeout = ms;
    }

    public int getDeviceState() {
        return deviceState;
    }

    /**
     * Entering 4 sets acked, which exchangeData returns as 0. In master-slave mode during an
     * exchange, it also starts the answer countdown.
     */
    static void setDeviceState(BluetoothCommManager m, int state) {
        m.deviceState = state;
        if (state == 4) {
            m.acked = true;
        }
        if (state == 4 && m.commMode == 0 && m.exchanging) {
            m.startWaitTimer();
        }
    }

    /**
     * Cancels any earlier wait timer so one countdown runs at a time, then posts event 14 after
     * waitTimeout, the same event ResendTask posts.
     */
    private void startWaitTimer() {
        if (waitTimer != null) {
            waitTimer.cancel();
        }
        waitTimer = new Timer();
        waitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                post(14, null);
            }
        }, waitTimeout);
    }

    /** No ACK (or answer) in time: the control handler resends or gives up. */
    class ResendTask extends TimerTask {
        @Override
        public void run() {
            post(14, null);
        }
    }

    /**
     * ctrlHandler is read once into a local, so closeResource nulling it between the check and the
     * use cannot cause a NullPointerException. Events are dropped while the manager is not open.
     */
    private void post(int arg1, Object obj) {
        Handler h = ctrlHandler;
        if (h != null && deviceOpened) {
            h.obtainMessage(0, arg1, 0, obj).sendToTarget();
        }
    }

    /** Numbers the frame (ACK and NAK carry the number the caller set) and queues it. */
    static void sendFrame(BluetoothCommManager m, PosTransport frame) {
        // 65 and 78 ('A', 'N') reuse EmvFlowResult's current number. Every other frame takes the
        // next one, and only 68 and 77 frames ('D', 'M') become lastSentFrame.
        if (frame.getCommand() == 65 || frame.getCommand() == 78) {
            frame.setFrameNumber(EmvFlowResult.getFrameNumber());
        } else {
            frame.setFrameNumber(EmvFlowResult.next());
            if (frame.getCommand() == 68 || frame.getCommand() == 77) {
                m.lastSentFrame = frame;
            }
        }
        Log2.d(TAG, "send frame " + (char) frame.getCommand() + frame.getFrameNumber());
        m.txQueue.add(frame.encode());
    }

    /** Back to connected, no send pending. */
    void clearSendState() {
        ackWaiting = false;
        deviceState = 2;
    }

    /** Keeps what is needed to open the link again. */
    void prepareReconnect() {
        // Stops only the read and write workers; the loopers keep running and the connection stays
        // open, so verifyConnection can start new workers on reconnectInfo. Because stop clears
        // running first, the dying link's I/O errors are not reported as failures.
        reconnectInfo = connection;
        if (readThread != null) {
            readThread.stop();
            readThread = null;
        }
        if (writeThread != null) {
            writeThread.stop();
            writeThread = null;
        }
    }

    /** Opens the link again; 0 when it is back (with new read/write threads), -1 otherwise. */
    static int verifyConnection(BluetoothCommManager m, Connection info) {
        // Short-circuit order: reopen is tried only when there is a connection to reopen and the
        // manager is still open.
        if (info == null || !m.deviceOpened || !info.reopen()) {
            return -1;
        }
        try {
            m.startIo(info);
        } catch (IOException e) {
            return -1;
        }
        // Counts successful reopens only; a failed reopen or startIo leaves it unchanged.
        m.reconnectRetryCount++;
        return 0;
    }

    /** Opens the link in the given mode (0 master-slave, 1 duplex). */
    public synchronized void open(Connection c, int mode) throws IOException {
        commMode = mode;
        // Two counts, one per looper, so I/O starts only once both handlers exist. The read worker
        // drops chunks while the unpack handler is null, and post drops events while ctrlHandler
        // is null.
        final CountDownLatch ready = new CountDownLatch(2);
        new CtrlThread(this, ready).start();
        unpackThread = new UnpackThread(this, ready);
        unpackThread.start();
        try {
            ready.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // Set before startIo, since post drops every event while deviceOpened is false.
        deviceOpened = true;
        lastStateConnected = true;
        deviceState = 2;
        activeConnection = this;
        startIo(c);
    }

    private void startIo(Connection c) throws IOException {
        // Both streams are fetched before connection is replaced or any worker starts, so a
        // failing getter leaves the previous state as it was.
        final InputStream in = c.getInputStream();
        final OutputStream out = c.getOutputStream();
        connection = c;
        readThread = new LinkWorker("BluetoothCommRead") {
            @Override
            void loop() throws IOException {
                byte[] buf = new byte[512];
                int n = in.read(buf);
                if (n < 0) {
                    throw new IOException("link closed");
                }
                Handler h = unpackThread == null ? null : unpackThread.handler;
                if (h != null) {
                    // Sent with what 2 and the byte count in arg1. Once closeResource has nulled
                    // unpackThread, the chunk is dropped.
                    h.obtainMessage(2, n, 0, Arrays.copyOf(buf, n)).sendToTarget();
                }
            }

            @Override
            void failed() {
                // Read and write failures both post event 20.
                post(20, null);
            }
        };
        writeThread = new LinkWorker("BluetoothCommWrite") {
            @Override
            void loop() throws IOException {
                byte[] b;
                try {
                    // stop's interrupt ends this wait, and because running is already false, no
                    // failure is posted.
                    b = txQueue.take();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                out.write(b);
                out.flush();
            }

            @Override
            void failed() {
                post(20, null);
            }
        };
        readThread.start();
        writeThread.start();
    }

    /** Feeds received bytes to the frame parser; complete frames go to the control handler. */
    void unpackData(byte[] data, int len) throws CommException {
        // Feeds one byte at a time to frameParser, which returns a frame once one completes. A
        // CommException discards the partial frame's bytes, sets lrcError and propagates, so the
        // rest of the chunk is left unparsed.
        for (int i = 0; i < len; i++) {
            PosTransport frame;
            synchronized (recvLock) {
                recvBufferTemp.add(data[i]);
                recvCount++;
                try {
                    frame = frameParser.feed(data[i]);
                } catch (CommException e) {
                    recvBufferTemp.clear();
                    stateLock.lock();
                    lrcError = true;
                    stateLock.unlock();
                    throw e;
                }
                if (frame != null) {
                    recvBuffer.clear();
                    recvBuffer.addAll(recvBufferTemp);
                    recvBufferTemp.clear();
                }
            }
            // Posted outside recvLock as event 0, one event per completed frame.
            if (frame != null) {
                post(0, frame);
            }
        }
    }

    /**
     * Master-slave: sends the data and waits for the device's ACK (resending as needed); the
     * answer reaches CommListener.onReceive. Returns 0 once ACKed (the device moved to
     * receiving), -1 when not connected or the send failed.
     */
    public int exchangeData(byte[] data, long timeoutMs) {
        // Setup runs under stateLock: it refuses unless the link is open and in state 2, then
        // resets the counters and acked. It closes sendCondition so the wait below needs a new
        // signal, moves to state 3 and arms resendTimer before the 'D' (68) frame is queued.
        stateLock.lock();
        try {
            if (!deviceOpened || deviceState != 2) {
                return -1;
            }
            // In duplex mode exchanging is false, so reaching state 4 does not start the answer
            // countdown.
            exchanging = commMode == 0;
            sendNakCount = 0;
            sendAckErrCount = 0;
            reconnected = false;
            ackWaiting = true;
            acked = false;
            sendCondition.close();
            deviceState = 3;
            sendStartTime = System.currentTimeMillis();
            resendTimer = new Timer();
            resendTimer.schedule(new ResendTask(), resendTimeout);
            sendFrame(this, new PosTransport((byte) 68, PosTransport.bytes(data)));
        } finally {
            stateLock.unlock();
        }
        // Waits at most timeoutMs. The result comes from acked, so a state 4 reached after the
        // wait ends but before this read still returns 0.
        sendCondition.block(timeoutMs);
        return acked ? 0 : -1;
    }

    /** Closes the link and stops its threads and loopers. */
    public synchronized void closeResource() {
        // deviceOpened goes false first, so post drops late events. Workers stop before the
        // loopers quit, and the connection closes last, with any IOException only logged.
        deviceOpened = false;
        deviceState = 0;
        if (resendTimer != null) {
            resendTimer.cancel();
            resendTimer = null;
        }
        if (waitTimer != null) {
            waitTimer.cancel();
            waitTimer = null;
        }
        if (readThread != null) {
            readThread.stop();
            readThread = null;
        }
        if (writeThread != null) {
            writeThread.stop();
            writeThread = null;
        }
        if (unpackThread != null && unpackThread.handler != null) {
            unpackThread.handler.getLooper().quit();
        }
        // Nulled even when its handler was never built; the read worker then drops any late chunk.
        unpackThread = null;
        if (ctrlHandler != null) {
            ctrlHandler.getLooper().quit();
            ctrlHandler = null;
        }
        ctrlLooper = null;
        Connection c = connection;
        connection = null;
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Log2.e(TAG, "close: " + e);
            }
        }
        if (activeConnection == this) {
            activeConnection = null;
        }
    }

    /** The control looper: runs CommEventWrapper. */
    static class CtrlThread extends Thread {
        final BluetoothCommManager manager;
        private final CountDownLatch ready;

        CtrlThread(BluetoothCommManager manager, CountDownLatch ready) {
            super("BluetoothCommCtrl");
            this.manager = manager;
            this.ready = ready;
        }

        @Override
        public void run() {
            // Prepares a looper on this thread and publishes it and a CommEventWrapper handler to
            // the manager and to the static callbackHandler. Only then does it count down, so open
            // sees ctrlHandler set. Looper.loop blocks until closeResource quits the looper.
            Looper.prepare();
            manager.ctrlLooper = Looper.myLooper();
            manager.ctrlHandler = new CommEventWrapper(this);
            callbackHandler = manager.ctrlHandler;
            ready.countDown();
            Looper.loop();
        }
    }

    /** The unpack looper: runs UnpackHandler over the received bytes. */
    static class UnpackThread extends Thread {
        final BluetoothCommManager manager;
        private final CountDownLatch ready;
        /**
         * volatile because the read worker reads it from its own thread.
         */
        volatile Handler handler;

        UnpackThread(BluetoothCommManager manager, CountDownLatch ready) {
            super("BluetoothCommUnpack");
            this.manager = manager;
            this.ready = ready;
        }

        @Override
        public void run() {
            Looper.prepare();
            // Built on this thread, so its messages run on the unpack looper. Counting down after
            // the assignment means open never sees it null.
            handler = new UnpackHandler(this);
            ready.countDown();
            Looper.loop();
        }
    }

    /** A read or write loop of the link; stop ends it. */
    abstract static class LinkWorker implements Runnable {
        /**
         * Owns its daemon thread rather than being one; start and stop act on that thread.
         */
        private final Thread thread;
        private volatile boolean running = true;

        LinkWorker(String name) {
            thread = new Thread(this, name);
            thread.setDaemon(true);
        }

        abstract void loop() throws IOException;

        abstract void failed();

        void start() {
            thread.start();
        }

        void stop() {
            running = false;
            thread.interrupt();
        }

        @Override
        public void run() {
            try {
                // loop repeats until stop clears running. An IOException ends the thread and calls
                // failed only if stop was not called first, so a deliberate stop reports nothing.
                while (running) {
                    loop();
                }
            } catch (IOException e) {
                if (running) {
                    failed();
                }
            }
        }
    }

    // ---- callback threads: each reports one outcome to the listener, off the control looper ----

    /** A callback thread of the control handler. */
    abstract static class EventThread extends Thread {
        /**
         * Each subclass reports one fixed outcome. comm and download look the listener up at run
         * time through owner.owner.manager, so a listener set after the event still receives it,
         * and a null listener drops the outcome.
         */
        final CommEventWrapper owner;

        EventThread(CommEventWrapper owner) {
            this.owner = owner;
        }

        CommListener comm() {
            return owner.owner.manager.commListener;
        }

        DownloadListener download() {
            return owner.owner.manager.downloadListener;
        }
    }

    static class AckSuccessThread extends EventThread {
        AckSuccessThread(CommEventWrapper owner) {
            super(owner);
        }

        @Override
        public void run() {
            if (comm() != null) {
                comm().onSendOK();
            }
        }
    }

    static class WrongAckErrorThread extends EventThread {
        WrongAckErrorThread(CommEventWrapper owner) {
            super(owner);
        }

        @Override
        public void run() {
            // The download listener gets -8 here, and the comm listener gets 8 from
            // WrongAckFailThread.
            if (download() != null) {
                download().onDownloadError(-8);
            }
        }
    }

    static class WrongAckFailThread extends EventThread {
        WrongAckFailThread(CommEventWrapper owner) {
            super(owner);
        }

        @Override
        public void run() {
            if (comm() != null) {
                comm().onError(8, "Received wrong ACK too many times.");
            }
        }
    }

    static class NakDownloadErrorThread extends EventThread {
        NakDownloadErrorThread(CommEventWrapper owner) {
            super(owner);
        }

        @Override
        public void run() {
            // Too many NAKs also give the download listener -8, the same code as wrong ACKs, while
            // the comm side gets 9 from NakFailThread.
            if (download() != null) {
                download().onDownloadError(-8);
            }
        }
    }

    static class NakFailThread extends EventThread {
        NakFailThread(CommEventWrapper owner) {
            super(owner);
        }

        @Override
        public void run() {
            if (comm() != null) {
                comm().onError(9, "Received NAK too many times.");
            }
        }
    }

    static class DownloadCancelThread extends EventThread {
        DownloadCancelThread(CommEventWrapper owner) {
            super(owner);
        }

        @Override
        public void run() {
            // -9, the same code RecvErrorDownloadThread reports.
            if (download() != null) {
                download().onDownloadError(-9);
            }
        }
    }

    static class RecvErrorDownloadThread extends EventThread {
        RecvErrorDownloadThread(CommEventWrapper owner) {
            super(owner);
        }

        @Override
        public void run() {
            if (download() != null) {
                download().onDownloadError(-9);
            }
        }
    }

    static class ReconnectDownloadErrorThread extends EventThread {
        ReconnectDownloadErrorThread(CommEventWrapper owner) {
            super(owner);
        }

        @Override
        public void run() {
            // -11 is shared by the reconnect, duplex-reconnect and reach-maximum download errors.
            if (download() != null) {
                download().onDownloadError(-11);
            }
        }
    }

    static class ReconnectMasterSlaveErrorThread extends EventThread {
        ReconnectMasterSlaveErrorThread(CommEventWrapper owner) {
            super(owner);
        }

        @Override
        public void run() {
            // Code 14 with the same text is reported by all four reconnect-failure threads; the
            // mode appears only in the class name.
            if (comm() != null) {
                comm().onError(14, "Reconnect failed.");
            }
        }
    }

    static class ReconnectDuplexErrorThread extends EventThread {
        ReconnectDuplexErrorThread(CommEventWrapper owner) {
            super(owner);
        }

        @Override
        public void run() {
            if (comm() != null) {
                comm().onError(14, "Reconnect failed.");
            }
        }
    }

    static class DuplexReconnectDownloadErrorThread extends EventThread {
        DuplexReconnectDownloadErrorThread(CommEventWrapper owner) {
            super(owner);
        }

        @Override
        public void run() {
            if (download() != null) {
                download().onDownloadError(-11);
            }
        }
    }

    static class DuplexReconnectMasterSlaveErrorThread extends EventThread {
        DuplexReconnectMasterSlaveErrorThread(CommEventWrapper owner) {
            super(owner);
        }

        @Override
        public void run() {
            if (comm() != null) {
                comm().onError(14, "Reconnect failed.");
            }
        }
    }

    static class DuplexReconnectDuplexErrorThread extends EventThread {
        DuplexReconnectDuplexErrorThread(CommEventWrapper owner) {
            super(owner);
        }

        @Override
        public void run() {
            if (comm() != null) {
                comm().onError(14, "Reconnect failed.");
            }
        }
    }

    static class DisconnectMasterSlaveThread extends EventThread {
        DisconnectMasterSlaveThread(CommEventWrapper owner) {
            super(owner);
        }

        @Override
        public void run() {
            // Code 15, "Device disconnected.", is shared by both disconnect threads and both stop
            // threads.
            if (comm() != null) {
                comm().onError(15, "Device disconnected.");
            }
        }
    }

    static class DisconnectDuplexThread extends EventThread {
        DisconnectDuplexThread(CommEventWrapper owner) {
            super(owner);
        }

        @Override
        public void run() {
            if (comm() != null) {
                comm().onError(15, "Device disconnected.");
            }
        }
    }

    static class DuplexStopThread extends EventThread {
        DuplexStopThread(CommEventWrapper owner) {
            super(owner);
        }

        @Override
        public void run() {
            if (comm() != null) {
                comm().onError(15, "Device disconnected.");
            }
        }
    }

    static class MasterSlaveStopThread extends EventThread {
        MasterSlaveStopThread(CommEventWrapper owner) {
            super(owner);
        }

        @Override
        public void run() {
            if (comm() != null) {
                comm().onError(15, "Device disconnected.");
            }
        }
    }

    static class WaitTimeoutThread extends EventThread {
        WaitTimeoutThread(CommEventWrapper owner) {
            super(owner);
        }

        @Override
        public void run() {
            // Only reports code 16 to the comm listener; it sends nothing itself.
            if (comm() != null) {
                comm().onError(16, "Wait ACK timeout, resending.");
            }
        }
    }

    static class TimeoutDownloadErrorThread extends EventThread {
        TimeoutDownloadErrorThread(CommEventWrapper owner) {
            super(owner);
        }

        @Override
        public void run() {
            // -12 is shared with RecvDownloadErrorThread.
            if (download() != null) {
                download().onDownloadError(-12);
            }
        }
    }

    static class TimeoutErrorThread extends EventThread {
        TimeoutErrorThread(CommEventWrapper owner) {
            super(owner);
        }

        @Override
        public void run() {
            if (comm() != null) {
                comm().onError(17, "Send timeout.");
            }
        }
    }

    static class ReachMaxDownloadErrorThread extends EventThread {
        ReachMaxDownloadErrorThread(CommEventWrapper owner) {
            super(owner);
        }

        @Override
        public void run() {
            if (download() != null) {
                download().onDownloadError(-11);
            }
        }
    }

    static class ReachMaxErrorThread extends EventThread {
        ReachMaxErrorThread(CommEventWrapper owner) {
            super(owner);
        }

        @Override
        public void run() {
            // Comm-side counterpart of ReachMaxDownloadErrorThread.
            if (comm() != null) {
                comm().onError(18, "Resend reached the maximum.");
            }
        }
    }

    static class RecvTimeoutThread extends EventThread {
        RecvTimeoutThread(CommEventWrapper owner) {
            super(owner);
        }

        @Override
        public void run() {
            if (comm() != null) {
                comm().onError(19, "Receive timeout.");
            }
        }
    }

    static class RecvDownloadErrorThread extends EventThread {
        RecvDownloadErrorThread(CommEventWrapper owner) {
            super(owner);
        }

        @Override
        public void run() {
            if (download() != null) {
                download().onDownloadError(-12);
            }
        }
    }

    static class CancelFailedDownloadThread extends EventThread {
        CancelFailedDownloadThread(CommEventWrapper owner) {
            super(owner);
        }

        @Override
        public void run() {
            // -10 here, while the comm side gets 13 from CancelFailedErrorThread.
            if (download() != null) {
                download().onDownloadError(-10);
            }
        }
    }

    static class CancelFailedErrorThread extends EventThread {
        CancelFailedErrorThread(CommEventWrapper owner) {
            super(owner);
        }

        @Override
        public void run() {
            if (comm() != null) {
                comm().onError(13, "Cancel failed.");
            }
        }
    }

    static class DuplexReceiveThread extends EventThread {
        /**
         * Stored and passed to onReceive as given, with no copy.
         */
        private final byte[] data;

        DuplexReceiveThread(CommEventWrapper owner, byte[] data) {
            super(owner);
            this.data = data;
        }

        @Override
        public void run() {
            if (comm() != null) {
                comm().onReceive(data);
            }
        }
    }

    static class MasterSlaveDataThread extends EventThread {
        private final byte[] data;

        MasterSlaveDataThread(CommEventWrapper owner, byte[] data) {
            super(owner);
            this.data = data;
        }

        @Override
        public void run() {
            if (comm() != null) {
                comm().onReceive(data);
            }
        }
    }

    static class DuplexDataThread extends EventThread {
        private final byte[] data;

        DuplexDataThread(CommEventWrapper owner, byte[] data) {
            super(owner);
            this.data = data;
        }

        @Override
        public void run() {
            if (comm() != null) {
                comm().onReceive(data);
            }
        }
    }

    static class MasterSlaveMessageThread extends EventThread {
        private final byte[] data;

        MasterSlaveMessageThread(CommEventWrapper owner, byte[] data) {
            super(owner);
            this.data = data;
        }

        @Override
        public void run() {
            // Message frames go to onProgress rather than onReceive.
            if (comm() != null) {
                comm().onProgress(data);
            }
        }
    }

    static class DuplexMessageThread extends EventThread {
        private final byte[] data;

        DuplexMessageThread(CommEventWrapper owner, byte[] data) {
            super(owner);
            this.data = data;
        }

        @Override
        public void run() {
            if (comm() != null) {
                comm().onProgress(data);
            }
        }
    }

    static class RecvCommErrorThread extends EventThread {
        private final CommError error;

        RecvCommErrorThread(CommEventWrapper owner, CommError error) {
            super(owner);
            this.error = error;
        }

        @Override
        public void run() {
            if (comm() != null) {
                // Forwards the CommError's own code and message unchanged.
                comm().onError(error.getErrorCode(), error.getMessage());
            }
        }
    }
}
