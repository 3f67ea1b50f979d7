/*
 * Provides a socket client whose connect, send, receive and close calls only queue messages; a
 * per-connection HandlerThread runs them in order on SocketOperatorHandler, which owns the socket
 * and its streams, and outcomes are posted to the main looper as SocketListener callbacks.
 * Subclasses supply the socket through createSocket, which runs on that worker thread. Incoming
 * data is framed by a two-byte big-endian length header, and each receive call reads one frame.
 * connect must run before send or receive, since both go through operatorHandler, which connect
 * creates.
 */
package com.landicorp.mpos.socket;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 抽象Socket客户端
 */
public abstract class AbstractSocketClient {
    private static final String TAG = "AbstracSocket";// 日志标签

    /**
     * Replaced on every connect, so each connection has its own worker thread and message queue.
     */
    private HandlerThread operatorThread;// Socket操作线程

    /**
     * Written only on the worker thread, set after createSocket succeeds and cleared on failure or
     * close; connect and close read it to decide whether an old connection must be shut down
     * first.
     */
    private boolean connected = false;
    private SocketOperatorHandler operatorHandler;// Socket操作处理器
    private Handler mainHandler;// 主处理器
    /**
     * Read at callback time on the main thread, so a listener swapped in later still receives
     * already-posted results; a completed close sets it to null, so it must be set again for later
     * callbacks to be seen.
     */
    SocketListener listener;// Socket监听器

    /**
     * 构造函数
     */
    public AbstractSocketClient() {
        // Bound to the main looper, so every listener callback runs on the main thread whichever
        // thread called the client.
        mainHandler = new Handler(Looper.getMainLooper());// 创建主处理器
    }

    /**
     * 设置Socket监听器
     *
     * @param listener Socket监听器
     */
    public void setListener(SocketListener listener) {
        this.listener = listener;// 保存Socket监听器
    }

    /**
     * 创建连接
     */
    public synchronized void connect() {

        // The queued MSG_CLOSE is already due, so quitSafely still lets it run before the old
        // looper stops; that handler then finds it has been replaced and leaves the new
        // connection's state and listener alone.
        if (connected) {
            operatorHandler.close();
            operatorThread.getLooper().quitSafely();
            operatorHandler = null;
            operatorThread = null;
        }
        operatorThread = new HandlerThread("SocketOperator");// 创建线程
        operatorThread.start();// 启动线程
        operatorHandler = new SocketOperatorHandler(operatorThread.getLooper());// 创建Socket操作处理器

        // Returns at once; success arrives as onConnected and failure as onError with
        // CONNECTED_FIAILED.
        operatorHandler.connect();

    }

    /**
     * 发送数据
     *
     * @param data 待发送的数据缓冲区
     */
    public synchronized void send(byte[] data) {

        // The array is queued by reference, not copied, and the same array goes to onSent, so
        // changing it before the worker writes it changes what is sent.
        operatorHandler.send(data);
    }

    /**
     * 接收数据
     */
    public synchronized void receive() {
        // Each call reads one frame and blocks the worker until it is complete, so sends queued
        // behind it wait.
        operatorHandler.receive();
    }

    /**
     * 关闭Socket
     */
    public synchronized void close() {
        // Does nothing when no connection is up, so no onDisconnected follows in that case.
        if (connected) {
            operatorHandler.close();// 发送关闭消息
        }
    }

    /**
     * 创建Socket
     *
     * @return Socket
     * @throws Exception
     */
    public abstract Socket createSocket() throws Exception;

    /**
     * Socket操作处理器
     *
     */
    private class SocketOperatorHandler extends Handler {
        /**
         * Messages run in queue order, not by these numeric codes.
         */
        private final int MSG_CONNECT = 1;// 连接
        private final int MSG_RECEIVE = 3;// 接收
        private final int MSG_SEND = 2;// 发送
        private final int MSG_CLOSE = 4;// 关闭

        private Socket socket;// Socket对象
        private InputStream inputStream;// 输入流
        private OutputStream outputStream;// 输出流

        /**
         * 构造函数
         *
         * @param looper 维护消息队列的循环
         */
        public SocketOperatorHandler(Looper looper) {
            super(looper);
        }

        /**
         * 连接
         */
        public void connect() {
            Message message = Message.obtain();
            message.what = MSG_CONNECT;
            sendMessage(message);
        }

        /**
         * 发送数据
         *
         * @param data 待发送的数据缓冲区
         */
        public void send(final byte[] data) {
            Message message = Message.obtain();// 获取消息
            message.what = MSG_SEND;// 设置消息标识
            message.obj = data;// 设置消息对象
            sendMessage(message);// 发送消息
        }

        /**
         * 接收数据
         */
        public void receive() {
            Message message = Message.obtain();// 获取消息
            message.what = MSG_RECEIVE;// 设置消息内容
            sendMessage(message);// 发送消息
        }

        /**
         * 关闭Socket
         */
        public void close() {
            Message message = Message.obtain();// 获取消息
            message.what = MSG_CLOSE;// 设置消息内容
            sendMessage(message);// 发送消息
        }

        /**
         * 处理消息
         */
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_CONNECT:
                    try {
                        // Runs on the worker thread, so a blocking connect inside createSocket
                        // does not stall the caller.
                        socket = createSocket();
                        inputStream = socket.getInputStream();
                        outputStream = socket.getOutputStream();
                        connected = true;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onConnected();
                                }
                            }
                        });
                    } catch (IOException e) {
                        connected = false;
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onError(SocketListener.ErrorType.CONNECTED_FIAILED);// 通知监听器错误发生
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Any other exception is treated like an IOException: connected is cleared
                        // and CONNECTED_FIAILED is reported.
                        connected = false;
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onError(SocketListener.ErrorType.CONNECTED_FIAILED);// 通知监听器错误发生
                                }
                            }
                        });
                    }
                    break;
                case MSG_SEND:
                    try {
                        final byte[] obj = (byte[]) message.obj;

                        // Writes and flushes the whole array before onSent is posted.
                        outputStream.write(obj);
                        outputStream.flush();
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onSent(obj);
                                }
                            }
                        });

                    } catch (Exception e) {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onError(SocketListener.ErrorType.SEND_FAILED);// 通知监听器错误发生
                                }
                            }
                        });
                    }
                    break;
                case MSG_RECEIVE:
                    try {
                        byte[] headBuffer = new byte[2];// 数据包头部分

                        // readFully blocks until both header bytes arrive and throws if the stream
                        // ends first, which surfaces as RECEIIVE_FAILED.
                        new DataInputStream(inputStream).readFully(headBuffer, 0, 2);


                        // The header is big-endian unsigned: bytes 0x01 0x2C give 1 * 256 + 44 =
                        // 300, and the largest length is 65535.
                        int len = (headBuffer[0] & 0xFF) * 256 + (headBuffer[1] & 0xFF);

                        byte[] bodyBuffer = new byte[len];// 数据包体部分

                        // A zero length skips the body read and still delivers the two header
                        // bytes as a frame.
                        if (len != 0) {
                            new DataInputStream(inputStream).readFully(bodyBuffer, 0, bodyBuffer.length);


                        }


                        // The delivered frame keeps its header: a 300-byte body is passed on as
                        // 302 bytes, the first two being the length.
                        int dataBufferSize = len + 2;// 数据缓冲区大小
                        final byte[] dataBuffer = new byte[dataBufferSize];// 数据缓冲区
                        System.arraycopy(headBuffer, 0, dataBuffer, 0, headBuffer.length);// 拷贝数据
                        System.arraycopy(bodyBuffer, 0, dataBuffer, 2, bodyBuffer.length);// 拷贝数据
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onReceived(dataBuffer);// 通知监听器数据已接收
                                }
                            }
                        });
                    } catch (Exception e) {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onError(SocketListener.ErrorType.RECEIIVE_FAILED);// 通知监听器错误发生
                                }
                            }
                        });
                    }
                    break;
                case MSG_CLOSE:
                    try {
                        inputStream.close();// 关闭输入流
                        outputStream.close();// 关闭输出流
                        socket.close();// 关闭Socket
                        // quit drops everything queued behind this close, such as a later send.
                        getLooper().quit();
                        // Takes the client lock so this check cannot interleave with connect,
                        // which swaps operatorHandler under the same lock.
                        synchronized (AbstractSocketClient.this) {
                            if (operatorHandler != this) {
                                // connect() has replaced this connection: state and listener are the new one's
                                break;
                            }
                            connected = false;
                            operatorHandler = null;
                            operatorThread = null;
                        }
                        // 清除监听器前保留引用，以便通知断开连接
                        final SocketListener closedListener = listener;
                        listener = null;
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (closedListener != null) {
                                    closedListener.onDisconnected();
                                }
                            }
                        });
                    } catch (IOException e) {
                        // If closing throws, only connected is cleared: handler, thread and
                        // listener stay set, no callback is posted, and quit is skipped when the
                        // throw came before it.
                        connected = false;
                    }
                    break;
            }
        }
    }
}
