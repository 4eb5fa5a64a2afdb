/*
 * Opens the camera only once the activity is resumed and the preview surface exists, whichever
 * comes last, and releases it on pause or when the surface is lost. Frames arrive one at a time
 * through a one-shot preview callback. Each frame is decoded as it is and, failing that, turned a
 * quarter turn; the callback is renewed only after a frame that held no code. The first decoded
 * code sets decoded, stops the camera and finishes with RESULT_OK, while a failure to open or
 * start the camera shows a toast and finishes with RESULT_CANCELED.
 */
package com.syvania.android.barcode;

import java.io.IOException;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.syvania.android.app.R;
import com.syvania.android.util.Utility;

/**
 * Shows the camera's preview and decodes its frames until one holds a QR or bar code;
 * then returns RESULT_OK with the code's text and format name (read by IntentIntegrator).
 */
public class BarcodeScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private final OpenCameraInterface openCameraInterface = new DefaultOpenCameraInterface();
	private final MultiFormatReader reader = new MultiFormatReader();

	private SurfaceHolder surfaceHolder;
	private boolean hasSurface = false;
	private boolean resumed = false;
	/**
	 * Once true, startCamera does nothing and later frames are ignored, so a result is delivered
	 * only once.
	 */
	private boolean decoded = false;
	private Camera camera;
	/**
	 * Preview size read from the camera in startCamera; onPreviewFrame skips frames while either
	 * value is not positive.
	 */
	int previewWidth;
	int previewHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcode_capture);

		SurfaceView previewView = (SurfaceView) findViewById(R.id.preview_view);
		surfaceHolder = previewView.getHolder();
		surfaceHolder.addCallback(this);

		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		if (hasSurface) {
			startCamera();
		}
	}

	@Override
	protected void onPause() {
		resumed = false;
		stopCamera();
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (resumed) {
			startCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		stopCamera();
	}

	private void startCamera() {
		// onResume and surfaceCreated may both call this, so an open camera is not opened twice,
		// and after a result no camera is reopened.
		if (camera != null || decoded) {
			return;
		}
		try {
			camera = openCameraInterface.open();
			if (camera == null) {
				throw new IOException("no camera to open");
			}
			Camera.Parameters parameters = camera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			// Read after setParameters so the size matches the parameters now in force.
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Turns only the displayed preview; the frame bytes stay in the sensor's
				// orientation, which decodeFrame covers by also trying a rotated frame.
				camera.setDisplayOrientation(90);
			}
			camera.setPreviewDisplay(surfaceHolder);
			// One-shot: only the next frame is delivered, so onPreviewFrame must register again
			// for each further frame.
			camera.setOneShotPreviewCallback(this);
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			Utility.log("BarcodeScanActivity::startCamera " + e);
			stopCamera();
			Toast.makeText(this, R.string.error_scan_barcode_message, Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void stopCamera() {
		if (camera != null) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/** A preview frame (NV21, previewWidth x previewHeight); asks for the next one until a code is read. */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (decoded || data == null || previewWidth <= 0 || previewHeight <= 0) {
			return;
		}
		Result result = decodeFrame(data, previewWidth, previewHeight);
		if (result != null) {
			handleDecode(result);
		} else if (camera != null && camera == this.camera) {
			camera.setOneShotPreviewCallback(this);
		}
	}

	/**
	 * Decodes the luminance plane of a YUV frame; tries it turned by 90 degrees too,
	 * so a bar code held level in a portrait preview is read.
	 */
	Result decodeFrame(byte[] data, int width, int height) {
		Result result = decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
		if (result == null) {
			byte[] rotated = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Pixel (x, y) goes to row x, column height - 1 - y, a clockwise turn; with
					// width 4 and height 2, pixel (1, 0) lands at index 1 * 2 + 1 = 3.
					rotated[x * height + height - 1 - y] = data[y * width + x];
				}
			}
			result = decode(new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false));
		}
		return result;
	}

	private Result decode(LuminanceSource source) {
		try {
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return null;
		} finally {
			// Clears the reader's state whether or not a code was found, so one attempt does not
			// carry into the next.
			reader.reset();
		}
	}

	private void handleDecode(Result result) {
		// Set before stopCamera and finish so no frame or restart can slip in between.
		decoded = true;
		stopCamera();
		Utility.log("BarcodeScanActivity::handleDecode " + result.getBarcodeFormat());
		Intent intent = new Intent();
		intent.putExtra(IntentIntegrator.SCAN_RESULT, result.getText());
		intent.putExtra(IntentIntegrator.SCAN_RESULT_FORMAT, result.getBarcodeFormat().name());
		setResult(RESULT_OK, intent);
		finish();
	}
}
