package com.syvania.android.barcode;

import android.app.Activity;
import android.content.Intent;

/**
 * Reads the result of BarcodeScanActivity, started for a result with REQUEST_CODE.
 */
public final class IntentIntegrator {

	public static final int REQUEST_CODE = 0x0000c0de;

	static final String SCAN_RESULT = "SCAN_RESULT";
	static final String SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT";

	private IntentIntegrator() {
	}

	/**
	 * @return null when requestCode is not REQUEST_CODE; otherwise the scan's result,
	 *         with null contents when the scan was cancelled
	 */
	public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode != REQUEST_CODE) {
			return null;
		}
		if (resultCode == Activity.RESULT_OK && intent != null) {
			return new IntentResult(intent.getStringExtra(SCAN_RESULT), intent.getStringExtra(SCAN_RESULT_FORMAT));
		}
		return new IntentResult(null, null);
	}
}
