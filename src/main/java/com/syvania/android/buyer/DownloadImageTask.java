/*
 * Downloads the file at a URL into a new .jpg temp file in the app cache directory and passes the
 * local path to an AnyTaskCallback. onPreExecute resets the status and shows a blocking progress
 * dialog. doInBackground copies the stream in 1024-byte chunks and returns the absolute path.
 * onPostExecute dismisses the dialog and reports either that path or mErrorMsg.
 */
package com.syvania.android.buyer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.syvania.android.app.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadImageTask extends AsyncTask<String, Void, String> {
	private String Tag = "DownloadImageTask";

	private Context mContext;
	private ProgressDialog mDlg;
	private boolean mSuccess;
	private String mErrorMsg;
	private AnyTaskCallback mCallback;
	private String mFileUrlPath;

	@Override
	protected void onPreExecute() {

		super.onPreExecute();

		mDlg = new ProgressDialog(mContext);
		mDlg.setMessage(mContext.getString(R.string.loading));
		mDlg.setCanceledOnTouchOutside(false);
		mDlg.setCancelable(false);
		mDlg.show();

		// initialize
		mErrorMsg = "";
		mSuccess = true;

	}

	public DownloadImageTask(Context context, String fileUrlPath,
			AnyTaskCallback callback) {

		mContext = context;
		mFileUrlPath = fileUrlPath;
		mCallback = callback;
	}

	@Override
	protected String doInBackground(String... params) {

		int count;
		try {
			Thread.sleep(100);
			URL url = new URL(mFileUrlPath);
			URLConnection conection = url.openConnection();
			conection.connect();
			// The content length is only logged; the copy loop reads until the end of the stream
			// whatever the length is.
			int lenghtOfFile = conection.getContentLength();
			Log.d(Tag + " : " + "ANDRO_ASYNC", "Lenght of file: "
					+ lenghtOfFile);

			// download the file
			InputStream input = new BufferedInputStream(url.openStream());

			File outputDir = mContext.getCacheDir();
			// createTempFile picks a unique name, e.g. tmp123456.jpg, so repeated downloads do not
			// overwrite each other.
			File outputFile = File.createTempFile("tmp", ".jpg", outputDir);
			
			if (outputFile == null) {
				mSuccess = false;
				return null;
			}
			
			String localFilePath = outputFile.getAbsolutePath();
			OutputStream output = new FileOutputStream(localFilePath);
			byte data[] = new byte[1024];

			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}

			// flushing output
			output.flush();
			// closing streams
			output.close();
			input.close();

			return localFilePath;

		} catch (InterruptedException e) {
			// An interrupted sleep fails the task with the empty message set in onPreExecute.
			mSuccess = false;
			e.printStackTrace();
		} catch (IOException e) {
			mSuccess = false;
			mErrorMsg = e.getMessage();
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(String result) {

		if (mDlg != null && mDlg.isShowing())
			mDlg.dismiss();

		if (mCallback != null) {
			// On success result is the local file path. On failure it is null, and the callback
			// gets the error message instead.
			if (mSuccess)
				mCallback.onResult(true, result);
			else
				mCallback.onResult(false, mErrorMsg);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();

	}

}
