/*
 * A base activity that gives its subclasses a progress dialog, a title bar built on first use,
 * alert helpers and a background JSON request cycle to the server. A subclass fills jsonRequest
 * (loadSetting does this for a settings lookup) and calls request(), which starts a thread that
 * stores the parsed reply in jsonResponse. The thread then sends a message to
 * serverResourceHandler, which either reports a network error and finishes, or calls response() to
 * handle the reply. onCreate must run before request(), because it creates progress and cfg.
 */
package com.syvania.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvania.android.app.GuestActivity;
import com.syvania.android.app.R;
import com.syvania.android.util.Config;
import com.syvania.android.util.JsonHelper;
import com.syvania.android.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NTHTemplateActivity extends Activity {
	protected HashMap<String, Object> setting;
	protected Context cntxt;
	protected JSONObject jsonRequest;
	protected JSONObject jsonResponse;
	protected Thread requestThread;
	protected ProgressDialog progress;
	protected Config cfg;

	private TextView iconTxt;
	private ImageView backIcon;
	private TextView txtTitle;

	private RelativeLayout topBar = null;
	protected Utility util;
	protected boolean hideProgress;
	protected static final int SEND_THREAD_STOP = 1;
	protected static final int SEND_NETWORK_ERROR = 2;
	protected boolean needLogin = false;
	protected boolean isMustProgress = false;

	/**
	 * The handler is created with the activity, so it runs on the main thread. It turns the
	 * worker's two message codes into a toast and finish for a network error, and into a call to
	 * response() for anything else.
	 */
	protected Handler serverResourceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SEND_NETWORK_ERROR) {
				if (progress.isShowing())
					progress.dismiss();
				Toast.makeText(cntxt, getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
				finish();
			} else {
				if (isMustProgress)
					isMustProgress = false;
				response();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// On API levels above FROYO, permitAll lets this activity's main thread reach the disk and
		// network without StrictMode penalties.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		super.onCreate(savedInstanceState);
		util = Utility.getInstance(this);
		cntxt = this;
		cfg = new Config(this);
		progress = new ProgressDialog(cntxt);
		progress.setMessage(getString(R.string.loading));
		progress.setCancelable(true);
		// Cancelling the dialog interrupts the request thread if it is still alive. The dialog can
		// only be cancelled when request() left it cancelable.
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Utility.log("RequestThread.cancel()");
				if (requestThread != null && requestThread.isAlive())
					requestThread.interrupt();
			}
		});
	}

	/**
	 * The bar is built only on the first call. After that, only the text changes, so the back icon
	 * chosen from the first title stays. setContentView must already have supplied R.id.topBar, or
	 * the findViewById result is null.
	 */
	public void setTitle(String title) {
		if (topBar == null) {
			topBar = (RelativeLayout) findViewById(R.id.topBar);
			topBar.setPadding(0, util.convertDpToPixel(5), 0,
					util.convertDpToPixel(5));
			topBar.setBackgroundResource(R.drawable.border_bottom_black);
			topBar.setGravity(Gravity.CENTER_VERTICAL);
			RelativeLayout.LayoutParams iconParam = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			iconParam.addRule(RelativeLayout.CENTER_VERTICAL);
			backIcon = new ImageView(this);
			backIcon.setId(1);
			backIcon.setPadding(10, 0, 0, 0);

			// These four titles get the browser_back_on icon, and every other title gets the black
			// one.
			if (title.equals(getString(R.string.etc_media))
					|| title.equals(getString(R.string.title_recommand))
					|| title.equals(getString(R.string.recommend_firend))
					|| title.equals(getString(R.string.menu_myPoint))) {
				backIcon.setImageResource(R.drawable.browser_back_on);
			} else {
				backIcon.setImageResource(R.drawable.browser_back_black);
			}

			backIcon.setLayoutParams(iconParam);
			backIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {finish();}
			});
			topBar.addView(backIcon);

			RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			titleParam.addRule(RelativeLayout.CENTER_VERTICAL, 1);
			titleParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
			txtTitle = new TextView(this);

			txtTitle.setTextSize(15);
			txtTitle.setTextColor(Color.parseColor("#000000"));
			txtTitle.setLayoutParams(titleParam);
			txtTitle.setGravity(Gravity.CENTER_VERTICAL);

			topBar.addView(txtTitle);
		}
		txtTitle.setText(title);

	}

	/**
	 * Whether the web view shows a page on the host of openedUrl, the page the browser opened. A
	 * page's javascript bridge serves that host only, not a site that a link led to.
	 */
	protected static boolean onOpenedHost(WebView webView, String openedUrl) {
		// A null view or a page with no URL yet gives false. Two URLs without a host both give
		// null and count as the same host. For example, a page opened on host a and now showing
		// another path on host a gives true, while a page that moved to host b gives false.
		return webView != null && webView.getUrl() != null
				&& TextUtils.equals(Uri.parse(openedUrl).getHost(), Uri.parse(webView.getUrl()).getHost());
	}

	/**
	 * Closing this alert only dismisses it, while closeMsg below finishes the activity instead.
	 */
	protected void msg(String msg) {
		AlertDialog.Builder alert = new AlertDialog.Builder(cntxt);
		alert.setMessage(msg);
		alert.setPositiveButton(getString(R.string.alert_close),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alert.show();
	}

	public void closeMsg(String msg) {
		AlertDialog.Builder alert = new AlertDialog.Builder(cntxt);
		alert.setMessage(msg);
		alert.setPositiveButton(getString(R.string.alert_close),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		alert.show();
	}

	/**
	 * Builds {method: getSetting, memberKey, key: [keys in order]} and marks the request as one
	 * the user can't cancel. If building fails, the error is logged and reported, and request()
	 * still runs with whatever jsonRequest then holds.
	 */
	protected void loadSetting(ArrayList<String> keys) {
		isMustProgress = true;

		try {
			JSONArray item = new JSONArray();
			for (String key : keys) {
				item.put(key);
			}
			jsonRequest = new JSONObject();
			jsonRequest.put("method", "getSetting");
			jsonRequest.put("memberKey", cfg.getMemberKey());
			jsonRequest.put("key", item);
		} catch (Exception e) {
			e.printStackTrace();
			Utility.sendException(e);
		}
		request();
	}

	protected void response() {
		try {
			// A getSetting reply is turned whole into the setting map. Any other reply is read
			// through its "result" field, and an exception, such as a missing field, is only
			// printed.
			if (jsonRequest.get("method").toString().equals("getSetting")) {
				setting = (HashMap<String, Object>) JsonHelper
						.toMap(jsonResponse);
			} else {
				String resultCode = jsonResponse.get("result").toString();
				if (resultCode.equals("OK") && jsonResponse.has("memberKey"))
					cfg.setMemberKey(jsonResponse.get("memberKey").toString());

				// Another device holds the login. Closing the alert clears the stored member key
				// and shopping_key, starts GuestActivity with NEW_TASK and CLEAR_TOP, and finishes
				// this activity.
				if (resultCode.equals("DIFF_DEVICE_LOGINED")) {
					needLogin = true;
					AlertDialog.Builder alert = new AlertDialog.Builder(cntxt);
					alert.setMessage(getString(R.string.error_diff_device_logined));
					alert.setPositiveButton(getString(R.string.alert_close),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									cfg.setMemberKey("");
									cfg.set("shopping_key", "");
									Intent itnt = new Intent(cntxt,
											GuestActivity.class);
									itnt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									itnt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									cntxt.startActivity(itnt);
									finish();
								}
							});
					alert.show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void request() {
		// isMustProgress decides whether the dialog can be cancelled, and hideProgress skips
		// showing it at all.
		progress.setCancelable(!isMustProgress);
		if (!hideProgress)
			progress.show();
		// The worker writes jsonResponse before it sends SEND_THREAD_STOP, so response() reads the
		// new reply. Any exception, including a null server result reaching trim(), sends
		// SEND_NETWORK_ERROR instead.
		requestThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String jsonResult = Utility.requestServer(jsonRequest);
					jsonResponse = new JSONObject(jsonResult.trim());
				} catch (Exception e) {
					e.printStackTrace();
					serverResourceHandler.sendEmptyMessage(SEND_NETWORK_ERROR);
					return;
				}
				if (progress.isShowing())
					progress.dismiss();
				serverResourceHandler.sendEmptyMessage(SEND_THREAD_STOP);
			}
		});
		requestThread.start();
	}
}
