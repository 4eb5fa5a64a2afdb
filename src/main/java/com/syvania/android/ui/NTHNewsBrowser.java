/*
 * Shows one ad or news page, picked by an "index" intent extra, in a WebView inside the browser
 * layout. onCreate reads the entry from ADManager and calls init only when the device is online
 * and the lookup succeeds, so every field set in init may be unset if the activity closed early.
 * init wires page progress, link hand-off to ShoppingmalPage, APK and file downloads, the back,
 * favourite and share buttons, and a receiver that closes the screen when the display turns off.
 * The two favourite methods fill the shared jsonRequest and call the inherited request();
 * response() then branches on the method name stored there. Sharing goes through a bottom dialog
 * to shareWithSicialMedia, and page scripts reach JSObject.
 */
package com.syvania.android.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syvania.android.app.R;
import com.syvania.android.buyer.AnyTaskCallback;
import com.syvania.android.buyer.DownloadImageTask;
import com.syvania.android.buyer.ShoppingmalPage;
import com.syvania.android.core.ADManager;
import com.syvania.android.util.Share;
import com.syvania.android.util.UpdateManager;
import com.syvania.android.util.Utility;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class NTHNewsBrowser extends NTHTemplateActivity {

	private WebView 		webView;
	private String 			url;
	private	BroadcastReceiver 	screenOff;
	private NTHTemplateActivity 	act;
	/**
	 * Stays -1 until read from the intent; a non-negative value is required both to load the page
	 * and to log a click.
	 */
	private int 			adIndex = -1;
	private ADManager 		adManager;
	private ProgressBar 	progressBar;
	/**
	 * Ensures logClick runs once per activity, although progress reaches 100 again on every later
	 * navigation.
	 */
	private boolean 		isFristLoaded = false;
	private 	ImageButton 	btnBack;
	private 	ImageButton 	btnFavorite;
	private 	ImageButton 	btnShare;

	/**
	 * Downscaled thumbnail kept after the first WeChat share so later shares skip the download.
	 */
	private 	Bitmap news_img_bitmap;
	private 	String news_thumb_url;
	/**
	 * Set only by server responses in response(); drives the favourite icon and blocks a second
	 * save.
	 */
	private 	boolean isFavorited;

	/**
	 * Ad entry from ADManager; the keys ad_url, sq_ad, ad_title and ad_file are read from it.
	 */
	private 	JSONObject 		adInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utility.log("CommonBrowser::onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.nthnewsbrowser);
		// Lets the page show over the lock screen; the screen-off receiver in init closes it
		// again.
		getWindow().addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		act = this;

		adManager = ADManager.getInstance(this);

		// Checked before anything else so an offline start never reaches init.
		if (!util.isOnline()) {
			Utility.log("NTHNewsBrowser::onCreate - Can not access Internet.");
			Toast.makeText(this, this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// The extra is absent when -1 comes back, and the check below then closes the activity.
		adIndex = super.getIntent().getIntExtra("index", -1);

		Utility.log("adIndex : " + adIndex);

		// Any failure here, such as an unknown index or a missing ad_url key, is caught and closes
		// the activity.
		try {
			if (adIndex < 0) {
				finish();
				return;
			}
			this.adInfo = adManager.getAd(adIndex);
			url = adInfo.getString("ad_url");
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		}

		init();
	}

	private void init() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		// Ends the activity as soon as the screen turns off; it is unregistered in onDestroy.
		screenOff = new BroadcastReceiver() {
    		public static final String action = Intent.ACTION_SCREEN_OFF;
    		@Override
    		public void onReceive(Context context, Intent recievedIntent) {
				Utility.log("NTHBrowser.screenOff.onReceive  :" + recievedIntent.getAction());

				if (recievedIntent.getAction().equals(Intent.ACTION_SCREEN_OFF))
					NTHNewsBrowser.this.finish();
    		}
		};
		registerReceiver(screenOff, filter);

		progressBar = (ProgressBar) findViewById(R.id.browserProgressBar);
		webView = (WebView) findViewById(R.id.borwserWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Page scripts see the JSObject methods under the global name jsObject.
		webView.addJavascriptInterface(new JSObject(), "jsObject");

		webView.getSettings().setSupportMultipleWindows(true);

		webView.getSettings().setLoadsImagesAutomatically(true);

		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAllowFileAccess(true);

		// Every load goes to the network, never to the WebView cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int progress) {
				if(progress == 100){
					// Example: a first load reaching 100 logs one click for adIndex; later pages
					// reaching 100 only hide the bar.
					if (!isFristLoaded && adIndex > -1) {
						adManager.logClick(adIndex);
						isFristLoaded = true;
					}
					progressBar.setVisibility(View.GONE);
				} else {
						if(progressBar.getVisibility() != View.VISIBLE){
							progressBar.setVisibility(View.VISIBLE);
						}
						progressBar.setProgress(progress);
				}
			}
	    });

		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Utility.log("url : " + url);

				// Any URL containing goods_id, in its path or query, opens ShoppingmalPage with
				// the whole URL as "content" and closes this browser.
				if (url.indexOf("goods_id") != -1) {
					Intent intent = new Intent(NTHNewsBrowser.this, ShoppingmalPage.class);
					intent.putExtra("content", url);
					intent.putExtra("childPage", true);
					startActivity(intent);

					finish();
				} else {
					view.loadUrl(url);
				}

				return true;

			}
		});

		webView.setDownloadListener(new DownloadListener(){

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// APK downloads are matched by MIME type; the file name is the URL's last "/"
				// segment, so a URL ending in /dl/app.apk maps to app.apk in the app's external
				// Downloads folder.
				if (mimetype.equals("application/vnd.android.package-archive")) {
					String oldFilePath = cntxt.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/";
					String tmp[] = url.split("/");
					oldFilePath += tmp[tmp.length - 1];
					File oldFile = new File(oldFilePath);
					// A file already on disk is opened in the installer and this screen closes;
					// otherwise UpdateManager shows its download dialog.
					if(oldFile.exists()){
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setDataAndType(Uri.parse("file://" + oldFile.toString()), "application/vnd.android.package-archive");
						cntxt.startActivity(i);
						NTHNewsBrowser.this.finish();
					} else {
						UpdateManager manager = new UpdateManager(cntxt, act, url);
						manager.showDownloadDialog();
					}
				} else {
					// Open browser to download else file type
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Any other type is handed to whatever app views that URL and type;
					// startActivity throws ActivityNotFoundException when none does.
					intent.setDataAndType(Uri.parse(url), mimetype);
					startActivity(intent);
				}
			}

		});

		// Loaded only after both clients and the download listener are set, so the first page goes
		// through them.
		webView.loadUrl(url);

		btnBack = (ImageButton)findViewById(R.id.btnNewsBack);
		btnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnFavorite = (ImageButton)findViewById(R.id.btnNewsFavorite);
		btnFavorite.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(NTHNewsBrowser.this.isFavorited){
					Toast.makeText(NTHNewsBrowser.this.cntxt, R.string.already_share_news, Toast.LENGTH_LONG).show();
				}else{
					NTHNewsBrowser.this.addNewsToFavorites();
				}
			}
		});

		btnShare = (ImageButton)findViewById(R.id.btnNewsShare);
		btnShare.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				NTHNewsBrowser.this.showInfoShareDialog();
			}
		});

		// On a fresh activity isFavorited is still false here, so the server check runs and its
		// reply sets the icon.
		if(this.isFavorited){
			btnFavorite.setImageResource(R.drawable.browser_favorite_ok);
		}else{
			// The flag is raised only for the duration of this one request() call and reset at
			// once, so later requests such as saving a favourite use the default.
			this.hideProgress = true;
			this.checkFavoriteStatus();
			this.hideProgress = false;
		}
	}

	/**
	 * Asks the server whether this member already saved the news; the id comes from the ad's sq_ad
	 * key.
	 */
	private void checkFavoriteStatus() {
		try {
			jsonRequest = util.getDefaultParams();
			jsonRequest.put("method", "getMemberToNews");
			jsonRequest.put("news_id", this.adInfo.getString("sq_ad"));
			jsonRequest.put("memberKey", cfg.getMemberKey());
			request();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the news for this member; response() recognises the reply by the saveNewsToMember
	 * method name.
	 */
	private void addNewsToFavorites() {
		try {
			jsonRequest = util.getDefaultParams();
			jsonRequest.put("method", "saveNewsToMember");
			jsonRequest.put("news_id", this.adInfo.getString("sq_ad"));

			jsonRequest.put("memberKey", cfg.getMemberKey());
			request();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void response() {
		super.response();

		if (!needLogin) {
			try {
				if (this.jsonRequest.get("method").toString().equals("getMemberToNews")) {
					if (this.jsonResponse.get("result").toString().equals("OK")) {
						// Example: result "OK" with message "yes", in any case, marks the news as
						// favourited; any other message clears it.
						if (this.jsonResponse.get("message").toString().equalsIgnoreCase("YES")) {
							// already exists
							this.isFavorited = true;
							btnFavorite.setImageResource(R.drawable.browser_favorite_ok);
						} else {
							this.isFavorited = false;
							btnFavorite.setImageResource(R.drawable.btn_browser_favorite);
						}
					}
				} else if (this.jsonRequest.get("method").toString().equals("saveNewsToMember")) {
					if (jsonResponse.get("result").toString().equals("OK")) {
						Toast.makeText(this, R.string.success_share_news, Toast.LENGTH_LONG).show();
						this.isFavorited = true;
						btnFavorite.setImageResource(R.drawable.browser_favorite_ok);
					} else {
						// A failed save with message ALREADY_SAVED is treated like success; any
						// other message is shown to the user as is.
						String message = jsonResponse.get("message").toString();
						if(message.equals("ALREADY_SAVED")){
							this.isFavorited = true;
							Toast.makeText(this, R.string.already_share_news, Toast.LENGTH_LONG).show();
							btnFavorite.setImageResource(R.drawable.browser_favorite_ok);
						}else{
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				// A missing key or other error in the reply ends in the generic error message.
				closeMsg(getString(R.string.error_message));
			}

		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
	    // Back closes the screen on key-up; 481 returns false for the back key-down without
	    // calling super, so the default back handling never runs first.
	    if(e.getKeyCode() == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_UP) {
		    finish();
			return true;
		}
	    return e.getKeyCode() != KeyEvent.KEYCODE_BACK && super.dispatchKeyEvent(e);
	}

	@Override
	public void onDestroy() {
		Utility.log("CommonBrowser::onDestroy()");
		super.onDestroy();

		// webView and screenOff are still null when onCreate finished before init, hence both
		// checks.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}

		if (screenOff != null)
			unregisterReceiver(screenOff);
	}

	/**
	 * Channel codes passed from the share dialog buttons to shareWithSicialMedia.
	 */
	private static final int SHARE_VIA_WECHAT = 1;
	private static final int SHARE_VIA_WECHATCIRCLE = 2;
	private static final int SHARE_VIA_QQ = 3;
	private static final int SHARE_VIA_QQZONE = 4;
	private static final int SHARE_VIA_SMS = 5;

	private 	void showInfoShareDialog() {
		final Dialog customDlg = new Dialog(NTHNewsBrowser.this, R.style.DialogTheme);
		customDlg.setContentView(R.layout.share_dialog);
		Button cancelBtn  = (Button)customDlg.findViewById(R.id.cancel);

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				customDlg.dismiss();
			}
		});

		customDlg.findViewById(R.id.btnShareWechat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareWithSicialMedia(SHARE_VIA_WECHAT);
				customDlg.dismiss();
			}
		});

		customDlg.findViewById(R.id.btnShareWechatCircle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareWithSicialMedia(SHARE_VIA_WECHATCIRCLE);
				customDlg.dismiss();
			}
		});

		customDlg.findViewById(R.id.btnShareQQ).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareWithSicialMedia(SHARE_VIA_QQ);
				customDlg.dismiss();
			}
		});

		customDlg.findViewById(R.id.btnShareQQzone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareWithSicialMedia(SHARE_VIA_QQZONE);
				customDlg.dismiss();
			}
		});

		customDlg.findViewById(R.id.btnShareSms).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareWithSicialMedia(SHARE_VIA_SMS);
				customDlg.dismiss();
			}
		});

		// Shows the dialog as a full-width sheet at the bottom of the screen.
		customDlg.getWindow().getAttributes().gravity = Gravity.BOTTOM;
		customDlg.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		customDlg.getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
		customDlg.getWindow().getAttributes().height = LayoutParams.WRAP_CONTENT;

		customDlg.show();
	}

	/**
	 * Fills a Share with the ad's title, link and thumbnail URL; a missing key shows an error and
	 * shares nothing. WeChat channels need a bitmap, taken from the cache, downloaded, or left
	 * out; QQ, QQ zone and SMS are sent without one.
	 */
	private void shareWithSicialMedia(final int shareChannel) {
		final Share share = new Share(NTHNewsBrowser.this);
		share.setTitle(this.getString(R.string.title_share_news));

		try{
			share.setMessage(this.adInfo.getString("ad_title"));
			share.setShareLinkUrl(this.adInfo.getString("ad_url"));
			news_thumb_url = this.adInfo.getString("ad_file");
			share.setShareIconUrl(this.adInfo.getString("ad_file"));
		}catch(JSONException ex){
			msg(getString(R.string.error_message));
			return;
		}

		if(shareChannel == NTHNewsBrowser.SHARE_VIA_WECHAT || shareChannel == NTHNewsBrowser.SHARE_VIA_WECHATCIRCLE){
			if(news_img_bitmap != null){
				share.setShareImgBitmap(news_img_bitmap);
				if (shareChannel == NTHNewsBrowser.SHARE_VIA_WECHAT) share.customWeChat();
				else if (shareChannel == NTHNewsBrowser.SHARE_VIA_WECHATCIRCLE) share.customWeChatCircle();
			}else{
				// An empty thumbnail URL or an .mp4 file is not downloaded; the share then goes
				// out without a bitmap.
				if(!TextUtils.isEmpty(news_thumb_url) && !news_thumb_url.endsWith(".mp4") && !news_thumb_url.endsWith(".MP4")){
					DownloadImageTask downloadImgTask = new DownloadImageTask(this, news_thumb_url, new AnyTaskCallback(){
						@Override
						public void onResult(boolean success, Object result) {
							if(success){
								String imagePath = (String)result;
								// A failed download still shares without an image at 633, but an
								// empty path or missing file returns here and shares nothing.
								if(TextUtils.isEmpty(imagePath)) return;

								File imageFile = new File(imagePath);
								if(!imageFile.exists()) return;

								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inPreferredConfig = Bitmap.Config.RGB_565;
								options.inJustDecodeBounds = true;

								// read the image size only, then pick a sample size for an 80px thumbnail
								BitmapFactory.decodeFile(imagePath, options);
								int targetWidth = 80;
								int targetHeight = 80;
								float width = options.outWidth;
								float height = options.outHeight;
								// Example: a 640x480 image gives scales 8 and 6, the larger 8 is
								// used, and decoding every 8th pixel yields 80x60.
								float widthScale = width / targetWidth;
								float heightScale = height / targetHeight;

								float scale;
								if (widthScale > heightScale){
									scale = widthScale;
								}else{
									scale = heightScale;
								}

								if (scale >= 8.0F){
									options.inSampleSize = 8;
								}else if (scale >= 6.0F){
									options.inSampleSize = 6;
								}else if (scale >= 4.0F){
									options.inSampleSize = 4;
								}else if (scale >= 2.0F){
									options.inSampleSize = 2;
								}else{
									options.inSampleSize = 1;
								}

								// The second decode reads the pixels with the sample size chosen
								// from the first, bounds-only pass.
								options.inJustDecodeBounds = false;
								Bitmap imageBitmap = BitmapFactory.decodeFile(imagePath, options);

								share.setShareImgBitmap(imageBitmap);
								news_img_bitmap = imageBitmap;
							}

							if (shareChannel == NTHNewsBrowser.SHARE_VIA_WECHAT) share.customWeChat();
							else if (shareChannel == NTHNewsBrowser.SHARE_VIA_WECHATCIRCLE) share.customWeChatCircle();
						}
					});
					downloadImgTask.execute("");
				}else{
					if(shareChannel == NTHNewsBrowser.SHARE_VIA_WECHAT) share.customWeChat();
					else if(shareChannel == NTHNewsBrowser.SHARE_VIA_WECHATCIRCLE) share.customWeChatCircle();
				}
			}
		}

		// These channels are reached straight after the WeChat branch, with no bitmap.
		if(shareChannel == NTHNewsBrowser.SHARE_VIA_QQ){
			share.customQQ();
		}else if(shareChannel == NTHNewsBrowser.SHARE_VIA_QQZONE){
			share.customQQZone();
		}else if(shareChannel == NTHNewsBrowser.SHARE_VIA_SMS){
			share.customSms();
		}
	}

	/**
	 * Methods callable from page JavaScript; they run off the main thread, so each posts its work
	 * to the main looper and acts only when onOpenedHost accepts the WebView with the outer url
	 * field, the ad's starting URL, which navigation does not change.
	 */
	private class JSObject {
		/**
		 * Built from the inherited cntxt once per JSObject and reused by every call.
		 */
		private Share share = new Share(cntxt);

		public JSObject() {}

		@JavascriptInterface
		public void weChat() {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (onOpenedHost(webView, url)) share.weChat();
				}
			});
		}

		@JavascriptInterface
		public void weChatCircle() {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (onOpenedHost(webView, url)) share.weChatCircle();
				}
			});
		}

		@JavascriptInterface
		public void notification(final String msg) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (onOpenedHost(webView, url)) NTHNotification.show(cntxt, msg);
				}
			});
		}
	}
}
