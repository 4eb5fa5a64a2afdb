package com.syvania.android.barcode;

import android.hardware.Camera;

/**
 * Open the Camera.
 * 
 */
public interface OpenCameraInterface {
	
	/**
	 * Open the Camera.
	 * 
	 * @return the Camera
	 */
	Camera open();

}
