/*
 * Runs FtpSimpleTestActivity against an in-process fake FTP server on loopback by clicking the
 * screen's buttons and waiting for its log text. The screen reads the host, port and local file
 * path from system properties. makeLocalFile sets the path before each test, and each test calls
 * startServer with the password it needs, so both must run before start() builds the activity. The
 * main flow checks that the uploaded bytes sit in the fake file system, come back on download and
 * that logout succeeds. The other flow checks that a refused login leaves no FTP manager.
 */
package com.landicorp.fileload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.td.three.mmb.pay.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** FTP load: the FTP test screen logs in, uploads, downloads and logs out; an FTP server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class FtpLoadTest {
	/**
	 * The same string is the account name and, in the upload test, also its password;
	 * aRefusedLoginIsReported registers another password so the login fails.
	 */
	static final String USER = "readCharacteristicNotification";

	FakeFtpServer server;
	/**
	 * Kept in a field so tests can read back what the server stored.
	 */
	UnixFakeFileSystem files;
	File localFile;

	/**
	 * Upload writes into /mtf/printer/logo/pp, and the upload test reads its file from there, so
	 * the directory has to exist before the server starts.
	 */
	void startServer(String password) throws Exception {
		files = new UnixFakeFileSystem();
		files.add(new DirectoryEntry("/mtf/printer/logo/pp"));
		server = new FakeFtpServer();
		// Port 0 lets the server bind any free port, which is read back after start().
		server.setServerControlPort(0);
		server.addUserAccount(new UserAccount(USER, password, "/"));
		server.setFileSystem(files);
		server.start();
		System.setProperty("landi.ftp.host", "127.0.0.1");
		// Read after start(), so this is the bound port and not the 0 set above.
		System.setProperty("landi.ftp.port", String.valueOf(server.getServerControlPort()));
	}

	/**
	 * Runs before each test, before the test calls startServer.
	 */
	@Before
	public void makeLocalFile() throws Exception {
		localFile = File.createTempFile("ttload", ".exe");
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++) {
			// The content varies per byte (i = 37 gives 259, stored as 3), so a shifted or
			// truncated copy fails the array comparison.
			data[i] = (byte) (i * 7);
		}
		Files.write(localFile.toPath(), data);
		System.setProperty("landi.ftp.localFile", localFile.getAbsolutePath());
	}

	@After
	public void stopServer() {
		// server stays null if startServer threw before assigning it.
		if (server != null) {
			server.stop();
		}
		localFile.delete();
	}

	static FtpSimpleTestActivity start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FtpSimpleTestActivity.class);
		// setup() takes the activity through create, start and resume so its buttons are live.
		return Robolectric.buildActivity(FtpSimpleTestActivity.class, intent).setup().get();
	}

	static boolean logHas(FtpSimpleTestActivity a, String text) {
		return a.logView.getText().toString().contains(text);
	}

	@Test
	public void uploadFromTheScreenThenDownload() throws Exception {
		startServer(USER);
		FtpSimpleTestActivity screen = start();
		AppTestSupport.click(screen.connectButton);
		AppTestSupport.waitFor(() -> logHas(screen, "connect ftp server success"));

		AppTestSupport.click(screen.uploadFileButton);
		String remote = "/mtf/printer/logo/pp/" + localFile.getName();
		// The upload is taken as finished once the local file name appears in the log.
		AppTestSupport.waitFor(() -> logHas(screen, localFile.getName()));
		FileEntry stored = (FileEntry) files.getEntry(remote);
		byte[] sent = Files.readAllBytes(localFile.toPath());
		assertArrayEquals(sent, read(stored.createInputStream()));

		// the local copy is lost; 下载文件 brings the uploaded file back into its folder
		Files.write(localFile.toPath(), new byte[0]);
		AppTestSupport.click(screen.downloadFileButton);
		// Waits for the result prefix first and then asserts true, so a failed download fails the
		// assertion instead of timing out the wait.
		AppTestSupport.waitFor(() -> logHas(screen, "是否下载成功:"));
		assertTrue(logHas(screen, "是否下载成功:true"));
		assertArrayEquals(sent, Files.readAllBytes(localFile.toPath()));

		AppTestSupport.click(screen.logoutButton);
		AppTestSupport.waitFor(() -> logHas(screen, "是否已退出:"));
		assertTrue(logHas(screen, "是否已退出:true"));
	}

	@Test
	public void aRefusedLoginIsReported() throws Exception {
		startServer("another-password");
		FtpSimpleTestActivity screen = start();
		AppTestSupport.click(screen.connectButton);
		AppTestSupport.waitFor(() -> logHas(screen, "connect fail:"));
		// After a refused login the session holds no FTP manager.
		assertNull(screen.session.getFtpManager());
		assertFalse(logHas(screen, "connect ftp server success"));
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// Copies until read returns 0 or -1, then closes the stream.
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
