package com.mivevex.app.core.statics;

import android.hardware.Camera;

public class ATCameraDetector {

	/** The id of the first back camera, or -1 when the device has none. */
	public static int getBackCameraId() {
		// One info object is reused: each getCameraInfo call fills it for camera i.
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return i;
			}
		}
		// Callers must check for -1 before opening a camera with this id.
		return -1;
	}
}
