/*
 * Feeds synthetic preview frames to the scan activity through Robolectric's camera shadow and
 * checks the result it returns. frame() builds an NV21 buffer, blank or with a QR code drawn into
 * its luminance plane. A blank frame must leave the activity open and the camera previewing. A QR
 * frame makes it finish, release the camera and set RESULT_OK with data that
 * IntentIntegrator.parseActivityResult reads back as contents and format.
 */
package com.syvania.android.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syvania.android.app.R;
import com.syvania.android.host.Host;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A camera frame holding a QR code comes back as its text and "QR_CODE"; a frame without one is passed over. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScanActivityTest {

	/** An NV21 frame: white, with the QR code of text drawn black in the middle of the luminance plane. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		// NV21 holds a full width*height Y plane followed by interleaved chroma at quarter
		// resolution (width*height/2 bytes), so 640x480 needs 460800 bytes.
		byte[] nv21 = new byte[width * height * 3 / 2];
		// Luminance 0xff is white.
		Arrays.fill(nv21, 0, width * height, (byte) 0xff);
		// Chroma 0x80 is neutral, so the frame carries no colour.
		Arrays.fill(nv21, width * height, nv21.length, (byte) 0x80);
		if (text == null)
			return nv21;
		// The code's side is 40 pixels shorter than the frame's shorter dimension, leaving 20
		// pixels on each side of that axis; frames must be wider and taller than 40.
		int side = Math.min(width, height) - 40;
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		int left = (width - side) / 2, top = (height - side) / 2;
		for (int y = 0; y < side; y++)
			for (int x = 0; x < side; x++)
				if (qr.get(x, y))
					nv21[(top + y) * width + left + x] = 0;
		return nv21;
	}

	@Test
	public void decodedQrFrameComesBackAsContentsAndFormat() throws Exception {
		BarcodeScanActivity activity = Robolectric.buildActivity(BarcodeScanActivity.class).setup().get();
		// surfaceCreated is called by hand with the preview view's holder so the activity opens
		// its camera, which is then read from its private field.
		activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.preview_view)).getHolder());
		Camera camera = (Camera) Host.getField(activity, "camera");
		// Frames are built at the activity's own preview size so their byte length matches what it
		// expects.
		int w = activity.previewWidth, h = activity.previewHeight;

		shadowOf(camera).invokePreviewCallback(frame(null, w, h));
		assertFalse(activity.isFinishing());
		assertTrue(shadowOf(camera).isPreviewing());

		String link = "http://shop.example/index.php?act=goods&goods_id=12";
		shadowOf(camera).invokePreviewCallback(frame(link, w, h));
		assertTrue(activity.isFinishing());
		assertTrue(shadowOf(camera).isReleased());
		ShadowActivity shadow = shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		IntentResult result = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE,
				shadow.getResultCode(), shadow.getResultIntent());
		assertEquals(link, result.getContents());
		assertEquals("QR_CODE", result.getFormatName());
	}
}
