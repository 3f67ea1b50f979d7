/*
 * Tests camera access by opening the default camera and releasing it at once; a RuntimeException
 * from Camera.open gives false.
 */
package com.td.three.mmb.pay.tool;

import android.hardware.Camera;

/**
 * Permission checks that can only be made by trying: on many phones a refused camera permission
 * shows only when the camera fails to open.
 */
public class PermissionTool {

	/** True when the camera opens (it is closed again at once). */
	public static boolean isCameraCanUse() {
		Camera camera = null;
		try {
			camera = Camera.open();
			return camera != null;
		} catch (RuntimeException e) {
			return false;
		} finally {
			if (camera != null) {
				camera.release();
			}
		}
	}
}
