/*
 * Wraps one Apache Commons Net FTPClient in a session lifecycle. The constructor creates the
 * client. connect opens the control connection and logs in, and only after a successful login does
 * it apply the buffer size, data timeout, UTF-8 control encoding, passive mode and binary type.
 * The transfer methods all work against that shared client and its current working directory,
 * which uploadFile, downloadFile and uploadWithRetry change as they go, so they belong between
 * connect and disconnect. The directory methods recurse: they hand each plain file to uploadFile
 * or downloadFile first, then descend into subdirectories.
 */
package com.landicorp.fileload;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.TimeZone;

import com.landicorp.log.Logger2;
import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Ftp管理器，提供基本的上传下载功能
 */
public class FtpManager {
    private static final String TAG = "landi_tag_andcomlib_ftp";
    private String host;
    private int port;
    private String username;
    private String password;
    private FTPClient client;

    /**
     * ftp实例的启动
     *
     * @param host     主机名
     * @param port     端口号，如果为-1或者0，则为默认端口
     * @param username 用户名
     * @param password 密码
     */
    public FtpManager(String host, int port, String username, String password) {
        super();
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        client = new FTPClient();
        // The true argument makes the listener hide the arguments of the login commands while
        // echoing the other FTP commands and replies to standard output.
        client.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out), true));
    }

    /**
     * 配置ftp参数
     *
     * @param bufferSize  缓冲区大小
     * @param dataTimeout ftp数据的超时时间
     */
    private void configureClient(int bufferSize, int dataTimeout) {

        // Called from connect only after login succeeds, so the 4096-byte buffer, the data timeout
        // in milliseconds and passive mode are reapplied on every new login.
        client.setBufferSize(bufferSize);

        client.setDataTimeout(dataTimeout);
        client.setControlEncoding("UTF-8");// 主要设定为utf-8，国内因为可能有中文
        // In passive mode the client opens each data connection to a port the server announces,
        // rather than waiting for the server to connect back.
        client.enterLocalPassiveMode();

    }

    /**
     * 登陆ftp服务器
     *
     * @param timeOutMs 连接超时的时间
     * @return true：成功登陆， false：登陆不成功
     */
    public boolean connect(int timeOutMs) {
        // 配置ftp客户端
        FTPClientConfig config = new FTPClientConfig();
        // Timestamps in directory listings are parsed as if the server used this device's default
        // time zone.
        config.setServerTimeZoneId(TimeZone.getDefault().getID());
        client.configure(config);

        // 连接
        boolean isLogin = false;// 是否成功登入服务器
        // The connect timeout has to be set before connect so that it applies to this attempt.
        client.setConnectTimeout(timeOutMs);
        Logger2.log(TAG, "ip:" + host + " ; port:" + port + " ; user:" + username + " ; password:******" + " ; timeout:" + timeOutMs);
        try {
            // Any non-positive port, such as 0 or -1, falls back to the client's default FTP port.
            if (this.port > 0) {
                client.connect(host, port);
            } else {
                client.connect(host);
            }

            // 检查连接的回复码是否为正常完成
            int reply = client.getReplyCode();
            // A socket can open and the greeting can still be a refusal; a non-positive-completion
            // reply closes the socket and returns false before any login is tried.
            if (!FTPReply.isPositiveCompletion(reply)) {
                // 断开
                client.disconnect();
                Logger2.log(TAG, "登录FTP服务失败！");
                return isLogin;
            }

            // Transfer settings and binary type are applied only when login returns true;
            // otherwise false is returned and the connection stays open but unauthenticated.
            isLogin = client.login(username, password);
            if (isLogin) {
                configureClient(4096, 30000);
                //设置传输协议
                client.setFileType(FTP.BINARY_FILE_TYPE);
                Logger2.log(TAG, "恭喜" + username + "成功登陆FTP服务器");
            }

        } catch (Exception e) {
            // Every exception lands here; if it is thrown after login returned true, isLogin stays
            // true and connect still reports success.
            e.printStackTrace();
            Logger2.log(TAG, this.username + "登录FTP服务失败！");
        }

        return isLogin;
    }

    /**
     * 注销并退出
     */
    public void disconnect() {
        // Does nothing when not connected; a logout failure is only logged, and the finally block
        // still closes the socket.
        if (client != null && client.isConnected()) {
            try {
                if (client.logout()) {
                    Logger2.log(TAG, "成功退出服务器");
                }
            } catch (IOException e) {
                e.printStackTrace();
                Logger2.log(TAG, "退出FTP服务器异常！");
            } finally {
                try {
                    client.disconnect();
                } catch (IOException f) {
                    f.printStackTrace();
                    Logger2.log(TAG, "关闭FTP服务器的连接异常！");
                }
            }
        }
    }

    /**
     * 上传文件
     *
     * @param localFilePath 相对路径
     * @return true：上传成功 false：上传失败
     */
    public boolean uploadWithRetry(String localFilePath, String remoteUploadedDir) {
        /**
         * 上传文件：
         */
        boolean flag = false;
        // Creates a directory named after the area ID under the current working directory and
        // changes into it, so a relative remote path given to storeFile resolves from there.
        try {
            Logger2.log(TAG, "第一次上传文件");
            String areaID = com.landicorp.system.SystemInfo.getAreaId();
            client.makeDirectory(areaID);
            client.changeWorkingDirectory(areaID);
            InputStream input = new FileInputStream(localFilePath);

            Logger2.log(TAG, "开始上传文件:" + localFilePath + " ...");
            int pauseSeconds = 1000;
            // One first attempt plus up to three retries: failures take retries from 3 to 2, 1, 0
            // and then -1, so the fourth failed storeFile breaks out after three 1000 ms sleeps.
            int retries = 3;
            while (true) {
                try {
                    // 将文件保存到服务器
                    Logger2.log(TAG, "store file");
                    // The remote name is remoteUploadedDir, a slash and the local simple name,
                    // e.g. "up" with "/data/a.log" gives "up/a.log".
                    flag = client.storeFile(remoteUploadedDir + "/" + new File(localFilePath).getName(), input);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    flag = false;
                }
                if (flag || --retries < 0) {
                    break;
                }
                // A failed storeFile may have consumed part of the stream, so it is closed and
                // reopened to resend the file from its first byte.
                input.close();
                input = new FileInputStream(localFilePath);
                Logger2.log(TAG, "sleep");
                Thread.sleep(pauseSeconds);
            }
            Logger2.log(TAG, "重新上传文件结果:" + flag);
            input.close();
        } catch (Exception e1) {
            // A missing local file, an interrupted sleep or an error from the directory calls all
            // end here as false.
            e1.printStackTrace();
            flag = false;
        }
        return flag;
    }



    /**
     * 上传文件
     *
     * @param localFilePath 上传文件全路径
     * @param remoteUploadedDir 上传到FTP服务器的路径
     * @return true：上传成功 false：上传失败
     */
    public boolean uploadFile(String localFilePath, String remoteUploadedDir) {
        /**
         * 上传文件：
         */
        File f = new File(localFilePath);

        boolean flag = false;// 上传返回标记
        BufferedInputStream bis = null;
        try {
            // storeFile below gets only the simple name, so the file lands in remoteUploadedDir
            // when this change succeeds.
            client.changeWorkingDirectory(remoteUploadedDir);

            bis = new BufferedInputStream(new FileInputStream(f));
            // 根据返回结果判断是否上传成功
            Logger2.log(TAG, f.getName() + "开始上传.....");
            // The elapsed upload time is logged in milliseconds.
            long startTime = System.currentTimeMillis();
            flag = client.storeFile(f.getName(), bis);
            if (flag) {
                Logger2.log(TAG, f.getName() + "上传成功." + "上传时间：" + (System.currentTimeMillis() - startTime));
                return flag;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger2.log(TAG, f + "未找到");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the local file handle is released after success, failure and
            // exceptions alike.
            if (null != bis) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return flag;
    }

    /**
     * 下载文件到固定路径
     *
     * @return true：下载成功 false：下载失败
     */
    public boolean downloadFile(String downloadFileName, String localStorageDir, String remoteDownloadDir) {
        // The directory is joined by plain concatenation, so it needs a trailing separator:
        // "/sdcard/dl/" and "a.bin" give "/sdcard/dl/a.bin".
        String localFullPath = localStorageDir + downloadFileName;
        boolean flag = false;
        BufferedOutputStream bos = null;
        try {
            client.changeWorkingDirectory(remoteDownloadDir);

            // Opening the stream creates or truncates the local file before the transfer, so a
            // failed retrieve can leave an empty or partial file behind.
            bos = new BufferedOutputStream(new FileOutputStream(localFullPath)); // 下载文件
            Logger2.log(TAG, downloadFileName + "开始下载....");
            flag = client.retrieveFile(downloadFileName, bos);
            if (flag) {
                Logger2.log(TAG, downloadFileName + "成功下载到" + localFullPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.log(TAG, downloadFileName + "下载失败");
        } finally {
            if (bos != null) {
                try {
                    bos.flush();
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!flag) {
            Logger2.log(TAG, downloadFileName + "下载失败!!!");
        }
        return flag;
    }

    /**
     * 下载文件 --------------断点下载
     *
     * @param remote 远程文件路径
     * @param local  本地文件存放路径
     * @return 下载的状态
     * @throws IOException
     */
    public boolean resumeDownload(String remote, String local) throws IOException {
        boolean result = false;
        File f = new File(local);
        long lRemoteSize = 0;
        // 设置以二进制方式传输
        client.setFileType(FTP.BINARY_FILE_TYPE);
        // 检查远程文件是否唯一
        FTPFile[] files = client.listFiles(remote);
        // Exactly one listing entry is required; zero or several entries return false without
        // touching the local file.
        if (files.length != 1) {
            Logger2.log(TAG, "远程文件不唯一");
            return result;
        }

        // The remote size from the listing decides whether anything is left to fetch.
        lRemoteSize = files[0].getSize();
        if (f.exists()) {
            // Append mode keeps the bytes already present, so received bytes follow them.
            OutputStream out = new FileOutputStream(f, true);
            Logger2.log(TAG, "本地文件大小为:" + f.length());
            // A local file as long as the remote one or longer returns false without any transfer.
            if (f.length() >= lRemoteSize) {
                Logger2.log(TAG, "本地文件大小大于远程文件大小，下载中止");
                out.close();
                return result;
            }
            //进行断点续传，并记录状态
            client.setRestartOffset(f.length());
            result = client.retrieveFile(remote, out);
            out.close();
        } else {
            // With no local file, the whole remote file is fetched from offset 0.
            OutputStream out = new FileOutputStream(f);
            result = client.retrieveFile(remote, out);
            out.close();
        }
        return result;
    }

    /**
     * 上传文件夹
     *
     * @param localDirectory      本地目录
     * @param remoteDirectoryPath 上传到FTP服务器的目录
     * @return 总是返回true
     */
    public boolean uploadDirectory(String localDirectory, String remoteDirectoryPath) {
        File src = new File(localDirectory);
        String targerDir = null;
        try {

            // Paths are joined without adding a separator, so remoteDirectoryPath must end in "/":
            // "/up/" and local "pp" give "/up/pp/", and this trailing slash lets the recursive
            // calls append child names directly.
            String realFtpUploadPath = remoteDirectoryPath + src.getName() + "/";
            targerDir = realFtpUploadPath;

            // makeDirectory reports failure by returning false, which is not checked, so an
            // existing remote directory does not stop the upload.
            client.makeDirectory(targerDir);

        } catch (IOException e) {
            e.printStackTrace();
            Logger2.log(TAG, targerDir + "目录创建失败");
        }
        // 先上传文件，再递归上传子目录
        File[] allFile = src.listFiles();
        // listFiles returns null when localDirectory is not a readable directory, so the source
        // must be one.
        for (int currentFile = 0; currentFile < allFile.length; currentFile++) {


            if (!allFile[currentFile].isDirectory()) {
                String srcName = allFile[currentFile].getPath().toString();
                // Each uploadFile call changes the remote working directory to targerDir, and the
                // client is left there afterwards.
                uploadFile(srcName, targerDir);
            }
        }
        for (int currentFile = 0; currentFile < allFile.length; currentFile++) {
            if (allFile[currentFile].isDirectory()) {
                //递归
                uploadDirectory(allFile[currentFile].getPath().toString(), targerDir);
            }
        }
        // Individual upload outcomes are not collected; the method returns true whenever it
        // returns.
        return true;
    }

    /**
     * 下载文件夹
     *
     * @param localDirectoryPath  本地存放地址
     * @param remoteDirectoryPath 远程文件目录
     * @return true：下载成功 false：下载失败
     */
    public boolean downloadDirectory(String localDirectoryPath, String remoteDirectoryPath) {

        boolean allOk = true;
        try {
            // The local target is the parent path, the remote directory's last name and a doubled
            // separator, e.g. "/sdcard/" and "/pub/pp" give "/sdcard/pp//"; File collapses the
            // double slash, and downloadFile can concatenate names onto it.
            String targetLocalDir = localDirectoryPath + new File(remoteDirectoryPath).getName() + "//";
            File tmp = new File(targetLocalDir);
            tmp.mkdirs();

            // One listing serves both passes: plain files first, then subdirectories.
            FTPFile[] allFile = client.listFiles(remoteDirectoryPath);
            for (int currentFile = 0; currentFile < allFile.length; currentFile++) {
                if (!allFile[currentFile].isDirectory()) {
                    // Names come from the server, so each is resolved against the target and
                    // skipped if it would land outside it, as "../x" would.
                    if (!isInsideDirectory(targetLocalDir, allFile[currentFile].getName())) {
                        Logger2.log(TAG, allFile[currentFile].getName() + "路径无效，跳过");
                        continue;
                    }
                    // A failed file clears allOk, but the loop goes on with the remaining entries.
                    if (!downloadFile(allFile[currentFile].getName(), targetLocalDir, remoteDirectoryPath)) {
                        allOk = false;
                    }
                }
            }
            for (int currentFile = 0; currentFile < allFile.length; currentFile++) {
                if (allFile[currentFile].isDirectory()) {
                    if (!isInsideDirectory(targetLocalDir, allFile[currentFile].getName())) {
                        Logger2.log(TAG, allFile[currentFile].getName() + "路径无效，跳过");
                        continue;
                    }

                    // The new local folder becomes the parent for the recursion, and the remote
                    // path is joined with "/".
                    if (!downloadDirectory(targetLocalDir, remoteDirectoryPath + "/" + allFile[currentFile].getName())) {
                        allOk = false;
                    }

                }
            }

        } catch (IOException e) {
            // An I/O error from the listing or from canonicalising aborts this level with false;
            // files already fetched stay on disk.
            e.printStackTrace();
            Logger2.log(TAG, "下载文件夹失败");
            return false;
        }
        return allOk;

    }

    private static boolean isInsideDirectory(String dir, String name) throws IOException {
        // Canonical paths resolve ".." segments and symbolic links before the comparison.
        String base = new File(dir).getCanonicalPath();
        String target = new File(dir, name).getCanonicalPath();
        // The base is compared with a trailing separator so that a sibling sharing a prefix fails:
        // base "/a/b" accepts "/a/b/c" but not "/a/bc".
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    public FTPClient getClient() {
        return client;
    }

    /**
     * Every method uses the replacement client from then on, and it lacks the command listener the
     * constructor attached.
     */
    public void setClient(FTPClient client) {
        this.client = client;
    }

    /**
     * Builds a separate manager from the landi.ftp.host and landi.ftp.port system properties,
     * uploads one fixed file and disconnects; connect's result is not checked, so only the
     * upload's outcome is returned.
     */
    public boolean runUploadTest() throws IOException {
        // ftp实例的启动
        FtpManager ftpManager = new FtpManager(System.getProperty("landi.ftp.host", "192.168.1.101"), Integer.getInteger("landi.ftp.port", 8989), "readCharacteristicNotification", "readCharacteristicNotification");
        ftpManager.connect(5 * 1000);
        boolean uploadOK = ftpManager.uploadFile("/mnt/sdcard/XT320/itmp-record_all.raw", "/readCharacteristicNotification/itmp");
        ftpManager.disconnect();
        return uploadOK;
    }
}
