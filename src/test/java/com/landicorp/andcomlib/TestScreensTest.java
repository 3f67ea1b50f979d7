/*
 * Starts the remaining Landi test activities through Robolectric and checks what each logs or
 * shows. The file screen is run a given number of times and must write and read back its file, and
 * it must show a toast when no count is entered. The BLE screen must switch the adapter on from
 * its first list item, and the camera and dial screens only need to start.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.landicorp.storage.StoragePath;
import com.td.three.mmb.pay.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The other Landi test screens, each started by intent as the manifest declares it. */
@RunWith(RobolectricTestRunner.class)
public class TestScreensTest {

	/**
	 * Uses an explicit intent, and setup() takes the activity through create, start and resume
	 * before it is returned.
	 */
	static <T extends Activity> T start(Class<T> screen) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void fileTestWritesAndReadsBackItsFile() throws Exception {
		FileActivity screen = start(FileActivity.class);
		File file = new File(new StoragePath().getSdPath() + "AndComLib/file_test.bin");
		// Deleting first makes the size check below reflect this run only.
		file.delete();
		// Three rounds, so the log must show rounds 1 to 3 and no fourth.
		screen.countInput.setText("3");
		AppTestSupport.click(screen.startButton);
		AppTestSupport.waitFor(() -> screen.logView.getText().toString().contains("第3次文件读写:true"));
		String log = screen.logView.getText().toString();
		assertTrue(log.contains("第1次文件读写:true") && log.contains("第2次文件读写:true"));
		assertFalse(log.contains("第4次"));
		assertEquals(4096, file.length());
	}

	@Test
	public void fileTestWithoutACountAsksForOne() {
		FileActivity screen = start(FileActivity.class);
		AppTestSupport.click(screen.startButton);
		assertEquals("请输入正确的执行次数", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bluetoothLeScreenSwitchesTheAdapterOn() throws Exception {
		BluetoothLeActivity screen = start(BluetoothLeActivity.class);
		ListView list = screen.deviceList;
		// Position 0 is clicked with no view; the wait below expects the adapter to be switched on
		// as a result.
		list.performItemClick(null, 0, 0);
		AppTestSupport.waitFor(() -> screen.logView.getText().toString().contains("打开蓝牙：true"));
	}

	@Test
	public void cameraAndDialScreensStart() {
		CameraActivity camera = start(CameraActivity.class);
		// Being attached to the window shows the camera view is in the resumed activity's view
		// tree.
		assertTrue(camera.cameraView.isAttachedToWindow());
		start(DialTestActivity.class);
	}
}
