package com.syvania.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvania.android.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Updates the app from apkUrl: asks first (showNoticeDialog), or downloads at once
 * (showDownloadDialog) into <the app's own Download folder>/<last segment of apkUrl>, the path Main,
 * LockScreen and the browsers look at, and then starts the installer on that file.
 */
public class UpdateManager {
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_ERROR = 3;

	private final Context cntxt;
	private final Activity act;
	private final String apkUrl;
	private final File apkFile;

	private Dialog downloadDialog;
	private ProgressBar progressBar;
	private TextView txtMsg;
	private volatile boolean interceptFlag = false;

	public UpdateManager(Context context, Activity activity, String url) {
		cntxt = context;
		act = activity;
		apkUrl = url;
		String[] tmp = url.split("/");
		apkFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + tmp[tmp.length - 1]);
	}

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				progressBar.setProgress(msg.arg1);
				txtMsg.setText(msg.arg1 + "%");
				break;
			case DOWN_OVER:
				if (downloadDialog != null) downloadDialog.dismiss();
				installApk();
				break;
			case DOWN_ERROR:
				if (downloadDialog != null) downloadDialog.dismiss();
				Toast.makeText(cntxt, R.string.network_error, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/** A newer version: download it now, or close the screen that asked. */
	public void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(R.string.app_update);
		builder.setMessage(R.string.new_version_message);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.new_version_download, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		builder.setNegativeButton(R.string.app_close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				act.finish();
			}
		});
		builder.create().show();
	}

	/** Shows the download progress and downloads the APK; the installer starts when it is saved. */
	public void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(R.string.file_downloading);
		View v = LayoutInflater.from(act).inflate(R.layout.app_update_progress, null);
		progressBar = (ProgressBar) v.findViewById(R.id.progress_horizontal_color);
		txtMsg = (TextView) v.findViewById(R.id.txt_Msg);
		progressBar.setMax(100);
		progressBar.setProgress(0);
		txtMsg.setText("0%");
		builder.setView(v);
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.alert_close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				interceptFlag = true;
			}
		});
		downloadDialog = builder.create();
		downloadDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				downloadApk();
			}
		}).start();
	}

	private void downloadApk() {
		File part = new File(apkFile.getPath() + ".part");
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(apkUrl).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(60000);
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("server answered " + con.getResponseCode() + " for " + apkUrl);
			}
			long length = con.getContentLength();
			apkFile.getParentFile().mkdirs();

			long count = 0;
			int lastProgress = -1;
			try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buf = new byte[8192];
				int n;
				while (!interceptFlag && (n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					count += n;
					int progress = length > 0 ? (int) (count * 100 / length) : 0;
					if (progress != lastProgress) {
						lastProgress = progress;
						handler.obtainMessage(DOWN_UPDATE, progress, 0).sendToTarget();
					}
				}
			}
			if (interceptFlag) {
				part.delete();
				Utility.log("UpdateManager : download cancelled");
				return;
			}
			if (apkFile.exists()) apkFile.delete();
			if (!part.renameTo(apkFile)) {
				throw new IOException("cannot save " + apkFile);
			}
			Utility.log("UpdateManager : saved " + apkFile + " (" + apkFile.length() + ")");
			handler.sendEmptyMessage(DOWN_OVER);
		} catch (IOException e) {
			Utility.sendException(e);
			part.delete();
			handler.sendEmptyMessage(DOWN_ERROR);
		} finally {
			if (con != null) con.disconnect();
		}
	}

	private void installApk() {
		if (!apkFile.exists()) return;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		cntxt.startActivity(i);
	}
}
