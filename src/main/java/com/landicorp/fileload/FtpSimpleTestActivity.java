/*
 * Android screen that drives FTP operations from buttons and shows their results in an EditText.
 * The connect button goes through FtpSession.getFtpSession() with a listener callback. Logout,
 * upload and download work on the FtpManager held by the session field created in onCreate. All
 * result text goes through appendLog, which posts it to logHandler so that only the handler's
 * thread touches the view.
 */
package com.landicorp.fileload;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;

import com.landicorp.log.Logger2;
import com.xyf.app.ts.pay.R;

public class FtpSimpleTestActivity extends Activity {
    private static final String TAG = "landi_tag_test_andcomlib_FtpSimpleTestActivity";

    /**
     * The landi.ftp.host and landi.ftp.port system properties override the connection settings;
     * otherwise the defaults apply.
     */
    String host = System.getProperty("landi.ftp.host", "172.21.88.19");
    int port = Integer.getInteger("landi.ftp.port", 8989);
    String userName = "readCharacteristicNotification";
    String password = "readCharacteristicNotification";
    /**
     * The landi.ftp.localFile property picks the file that both the upload and download buttons
     * use.
     */
    String localFilePath = System.getProperty("landi.ftp.localFile", "/mnt/sdcard/tt.exe");


    Button connectButton;
    Button logoutButton;
    Button uploadFileButton;
    Button downloadFileButton;
    Button uploadDirButton;
    Button downloadDirButton;
    EditText logView;

    FtpSession session;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.abc_action_mode_close_item_material);

        // Created before the listeners are bound, because every button except connect reads this
        // field.
        session = new FtpSession(true);


        initViews();
        bindListeners();

    }

    private void initViews() {
        connectButton = (Button) findViewById(R.id.btnLogin);
        logoutButton = (Button) findViewById(R.id.btnLogout);
        uploadFileButton = (Button) findViewById(R.id.btnUploadFile);
        downloadFileButton = (Button) findViewById(R.id.btnDownloadFile);
        uploadDirButton = (Button) findViewById(R.id.btnUploadDir);
        downloadDirButton = (Button) findViewById(R.id.btnDownloadDir);
        logView = (EditText) findViewById(R.id.edtLog);
    }

    private void bindListeners() {
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendLog("\r\n开始连接");
                // appendLog posts through the handler, so these callbacks may run on any thread.
                FtpSession.getFtpSession().connect(host, port, userName, password, 10000, new FtpSession.ConnectListener() {
                    @Override
                    public void onConnectFail(String failReason) {
                        Logger2.log(TAG, "onConnectFail:" + failReason);
                        appendLog("connect fail:" + failReason);
                    }

                    @Override
                    public void onConnectSuccess() {
                        appendLog("connect ftp server success");
                        Logger2.log(TAG, "onConnectSuccess");
                    }
                });
            }
        });

        // The FTP traffic of each button runs on a thread of its own, off the main thread; its
        // lines reach the log through logHandler.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread("ftp-logout") {
                    @Override
                    public void run() {
                        session.getFtpManager().disconnect();
                        // Read after disconnect, so true in the log means the client reports no
                        // open connection.
                        appendLog("是否已退出:" + !session.getFtpManager().getClient().isConnected());
                    }
                }.start();
            }
        });

        uploadFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread("ftp-upload") {
                    @Override
                    public void run() {
                        StringBuilder log = new StringBuilder();
                        try {
                            File localFile = new File(localFilePath);
                            // Listing the working directory before and after the upload shows
                            // whether an entry was added; null and empty both print the root
                            // marker.
                            String[] dirs = session.getFtpManager().getClient().listNames();
                            if (dirs == null || dirs.length == 0) {
                                log.append("存在目录：（根目录下）");
                            } else {
                                log.append("存在目录：");
                                for (String dirStr : dirs) {
                                    log.append(dirStr + ",");
                                }
                            }
                            log.append("\r\n");

                            boolean success = session.getFtpManager().uploadFile(localFile.getAbsolutePath(), "/mtf/printer/logo/pp");
                            // On false the thread returns early, and the finally block still
                            // writes out what was gathered.
                            if (!success) {
                                log.append("创建目录/mtf/printer/logo/pp失败。\r\n");
                                return;
                            }

                            dirs = session.getFtpManager().getClient().listNames();
                            if (dirs == null || dirs.length == 0) {
                                log.append("存在目录：（根目录下）");
                            } else {
                                log.append("存在目录：");
                                for (String dirStr : dirs) {
                                    log.append(dirStr + ",");
                                }
                            }
                            log.append("\r\n");
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // Runs on every exit path, including the early return and an
                            // IOException from listNames.
                            appendLog(log.toString());
                        }
                    }
                }.start();
            }
        });

        downloadFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread("ftp-download") {
                    @Override
                    public void run() {
                        File localFile = new File(localFilePath);
                        // Downloads into the local file's own folder under the same name; "/" is
                        // added because downloadFile concatenates, e.g. "/x/y.bin" gives directory
                        // "/x/" and name "y.bin".
                        boolean downOk = session.getFtpManager().downloadFile(localFile.getName(), localFile.getParent() + "/", "/mtf/printer/logo/pp");
                        appendLog("是否下载成功:" + downOk);
                    }
                }.start();
            }
        });

        uploadDirButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread("ftp-upload-dir") {
                    @Override
                    public void run() {
                        boolean upOk = false;
                        // The remote parent has no trailing slash, so uploadDirectory builds
                        // "/mtf" + "pp" + "/", that is "/mtfpp/"; upOk is true whenever
                        // uploadDirectory returns.
                        upOk = session.getFtpManager().uploadDirectory("/mtf/printer/logo/pp", "/mtf");
                        appendLog("是否上传成功:" + upOk);
                    }
                }.start();
            }
        });

    }


    public void appendLog(String info) {
        // The text travels in a Bundle under the key TAG, the same key handleMessage reads back.
        Message msg1 = new Message();
        Bundle data = new Bundle();
        data.putString(TAG, info);
        msg1.setData(data);
        logHandler.sendMessage(msg1);
    }

    /**
     * Created as a field with the no-argument constructor, so it binds to the looper of the thread
     * constructing the activity, the main thread, and handleMessage touches logView only there.
     */
    Handler logHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String text = data.getString(TAG);

            text += "\r\n";
            // Moving the cursor to the end before appending keeps the newest lines in view.
            logView.setSelection(logView.length());

            Logger2.log(TAG, text);
            logView.append(text);
            logView.invalidate();
        }
    };

}
