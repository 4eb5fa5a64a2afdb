/*
 * Opens the default camera through Camera.open() for OpenCameraInterface callers.
 */
package com.syvania.android.barcode;

import android.hardware.Camera;

final class DefaultOpenCameraInterface implements OpenCameraInterface {

  @Override
  public Camera open() {
    return Camera.open();
  }

}
