package com.syvania.android.buyer;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class TempFileManager {
	static final String IMG_FILE_PREFIX = "zksc";
	static final String JPEG_FILE_SUFFIX = ".jpg";
	static final String CAMERA_FILE_PREFIX = "CAMERA";

	public static File makeFile() {
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.
		File mediaStorageDir = new File(Constant.tmpPicFolder);
		File mediaFile = null;

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("Temp File Manager", "Required media storage does not exist");
				return null;
			}
		}

		String tmpFileName = String.format("%s_%d%s", IMG_FILE_PREFIX, System.currentTimeMillis(),
				JPEG_FILE_SUFFIX);

		mediaFile = new File(mediaStorageDir.getPath() + File.separator
				+ tmpFileName);
		if (mediaFile.exists())
			mediaFile.delete();

		return mediaFile;
	}

	public static File makeTempFile() {
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.
		File mediaStorageDir = new File(Constant.tmpPicFolder);

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("Temp File Manager", "Required media storage does not exist");
				return null;
			}
		}

		String strFileName = String.format("%s%d", IMG_FILE_PREFIX,
				System.currentTimeMillis());

		File tmpImage = null;
		try {
			tmpImage = File.createTempFile(strFileName, JPEG_FILE_SUFFIX,
					mediaStorageDir);
			if (tmpImage.exists())
				tmpImage.delete();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return tmpImage;
	}

	public static File makeCameraOutputFile() {
		File mediaStorageDir = new File(Constant.cameraFolder);

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("Camera Output File Manager",
						"Required media storage does not exist");
				return null;
			}
		}

		String strFileName = String.format("%s%d", CAMERA_FILE_PREFIX,
				System.currentTimeMillis());

		File tmpImage = null;
		try {
			tmpImage = File.createTempFile(strFileName, JPEG_FILE_SUFFIX,
					mediaStorageDir);
			if (tmpImage.exists())
				tmpImage.delete();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return tmpImage;
	}

	public final static class Constant {
		private static final String folderName = "zhuike";

		public static final String extStoragePath = Environment
				.getExternalStorageDirectory().getAbsolutePath();
		public static final String appFolder = extStoragePath + File.separator
				+ folderName;
		public static final String filesFolder = appFolder + File.separator
				+ "Files";
		public static final String tmpPicFolder = appFolder + File.separator
				+ "tmpPic";

		public static final String cameraFolder = appFolder + File.separator
				+ "ZhuiKeDCIM";
	}
}
