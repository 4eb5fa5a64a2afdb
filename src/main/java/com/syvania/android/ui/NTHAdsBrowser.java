/*
 * Shows one advertisement's page, chosen from ADManager's ads by the "index" extra, in an in-app
 * WebView with back, forward, reload and close buttons. onCreate looks up the ad's "ad_url",
 * finishing and returning early on no network, a negative index or a failed lookup, so init runs
 * only with a loaded address. The click is logged with ADManager once the first page completes.
 * Links carrying goods_id hand off to ShoppingmalPage, APK downloads are installed or fetched
 * through UpdateManager, and onResume reports a pending share result back to the page's script.
 */
package com.syvania.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syvania.android.app.R;
import com.syvania.android.buyer.ShoppingmalPage;
import com.syvania.android.core.ADManager;
import com.syvania.android.util.Share;
import com.syvania.android.util.UpdateManager;
import com.syvania.android.util.Utility;

import java.io.File;

import org.json.JSONObject;

public class NTHAdsBrowser extends NTHTemplateActivity {
	
	private ADManager adManager;
	
	private String url;
	
	private WebView  webView;
	private ProgressBar progressBar;
	private ImageButton btnBack;
	private ImageButton btnFoward;
	private ImageButton btnReload;
	private ImageButton btnClose;
	
	private JSONObject adInfo;
	private int adIndex = -1;
	private BroadcastReceiver screenOff;
	
	/**
	 * Holds this activity for UpdateManager, because inside the download listener "this" is the
	 * listener.
	 */
	private NTHTemplateActivity act;
	/**
	 * Makes logClick run at most once per activity, on the first load to reach 100 percent.
	 */
	private boolean isFristLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		Utility.log("NTHBrowser::onCreate");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nthadsbrowser);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		this.act = this;
		this.adManager = ADManager.getInstance(NTHAdsBrowser.this);
		// check internet connection
		if (util.isOnline() == false) {
			Utility.log("NTHAdsBrowser::onCreate - Can not access Internet.");
			Toast.makeText(NTHAdsBrowser.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}

		// A missing extra yields -1, which the check below treats like any negative index.
		adIndex = super.getIntent().getIntExtra("index", -1);
		Utility.log("adIndex : " + adIndex);
		try {
			if (adIndex < 0) {
				this.finish();
				return;
			}
			// A failure here, for example getString throwing a JSONException when "ad_url" is
			// absent, is caught below and ends the activity.
			this.adInfo = this.adManager.getAd(adIndex);
			url = adInfo.getString("ad_url");
		} catch (Exception e) {
			e.printStackTrace();
			this.finish();
			return;
		}
		
		this.init();
	}

	/**
	 * Same scheme test as in CommonBrowser: http or https in any letter case; a null scheme fails.
	 */
	private static boolean isWebUrl(String address) {
		String scheme = Uri.parse(address).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/********************************
	 * actions
	 ********************************/

	private void init() {

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		// Finishes the browser when the screen turns off; onDestroy unregisters it only when init
		// ran.
		this.screenOff = new BroadcastReceiver() {
			public static final String action = Intent.ACTION_SCREEN_OFF;
			@Override
			public void onReceive(Context context, Intent intent) {
				Utility.log("NTHAdsBrowser.screenOff.onReceive  :" + intent.getAction());
				if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) NTHAdsBrowser.this.finish();
			}};
		registerReceiver(this.screenOff, filter);
		
		progressBar = (ProgressBar) findViewById(R.id.browserProgressBar);
		
		webView = (WebView) findViewById(R.id.borwserWebView);
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new JSObject(), "jsObject");
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					
					// adIndex is at least 0 whenever init runs, so the first completed load logs
					// the click; reloads and later pages do not.
					if (NTHAdsBrowser.this.isFristLoaded == false && NTHAdsBrowser.this.adIndex > -1) {
						adManager.logClick(adIndex);
						NTHAdsBrowser.this.isFristLoaded = true;
					}
					
					// hide progress bar
					progressBar.setVisibility(View.GONE);
				}
				else {
					if (progressBar.getVisibility() != View.VISIBLE) {
						// show progress bar
						progressBar.setVisibility(View.VISIBLE);
					}
					progressBar.setProgress(newProgress);
				}
			}
		});
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Utility.log("url : " + url);
				if (url.indexOf("goods_id") != -1) {
					Intent intent = new Intent(NTHAdsBrowser.this, ShoppingmalPage.class);
					intent.putExtra("content", url);
					intent.putExtra("childPage", true);
					startActivity(intent);
					NTHAdsBrowser.this.finish();
				} else if (isWebUrl(url)) {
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
				
				// Only this exact APK MIME type takes this branch; any other type goes to an app
				// that handles ACTION_VIEW.
				if (mimetype.equals( "application/vnd.android.package-archive" )) {
					
					String oldFilePath = cntxt.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/";
					String[] tmp = url.split("/");
					oldFilePath += tmp[tmp.length - 1];
					
					File oldFile = new File(oldFilePath);
					
					if (oldFile.exists() == true) {
						// installing apk.
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setDataAndType(Uri.parse("file://" + oldFile.toString()), "application/vnd.android.package-archive");
						cntxt.startActivity(i);
						NTHAdsBrowser.this.finish();
					} else {
						
						// download apk
						UpdateManager manager = new UpdateManager(cntxt, act, url);
						manager.showDownloadDialog();
					}
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(url), mimetype);
					startActivity(intent);
				}
			}
		});
		
		webView.loadUrl(url);
		this.btnBack = (ImageButton)findViewById(R.id.btnBrowserBack);
		this.btnBack.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				webView.goBack();
			}
		});
		
		this.btnFoward = (ImageButton)findViewById(R.id.btnBrowserFoward);
		this.btnFoward.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				webView.goForward();
			}
		});
		
		this.btnReload = (ImageButton)findViewById(R.id.btnBrowserReload);
		this.btnReload.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				webView.reload();
			}
		});
		
		this.btnClose = (ImageButton)findViewById(R.id.btnBrowserClose);
		this.btnClose.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// There is no full-screen view to close here, so the back key-up always finishes; back
		// key-downs are swallowed and other keys dispatched normally.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			this.finish();
			return true;
		} else return event.getKeyCode() != KeyEvent.KEYCODE_BACK && super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onResume() {

		super.onResume();

		// SHARE_RESULT and SHARE_MODE are read from cfg on every resume; a non-empty result makes
		// the page's shareResult function run with the mode as a quoted string, so mode "x" gives
		// shareResult('x').
		String shareResult = cfg.getEnt("SHARE_RESULT");
		String shareMode = cfg.getEnt("SHARE_MODE");
		if (shareResult.equals("")) {
			cfg.set("SHARE_MODE", "");
		} else {
			webView.loadUrl("javascript:shareResult('" + shareMode + "')");
		}

		// Both entries are cleared afterwards, so a result is reported to the page only once.
		cfg.set("SHARE_MODE", "");
		cfg.set("SHARE_RESULT", "");

	}
	
	@Override
	public void onDestroy() {
		
		Utility.log("NTHBrowser::onDestroy()");
		
		super.onDestroy();
		
		// webView is null when init never ran, and it is cleared after destroy so it is destroyed
		// only once.
		if (this.webView != null) {
			this.webView.destroy();
			this.webView  = null;
		}
		
		if (this.screenOff != null) {this.unregisterReceiver(this.screenOff);}
	}
	
	/*****************************************************************
	 *  JavascriptInterface 
	 */
	private class JSObject {
		
		/**
		 * Built from cntxt when init creates this bridge. Page scripts call its methods off the
		 * main thread, so each posts its work to the main looper and acts only when onOpenedHost
		 * accepts webView with url, the ad address loaded at start rather than the page now shown.
		 */
		private Share share = new Share(cntxt);
		
		public JSObject() {}
		
		@JavascriptInterface
		public void weChat(){
			new Handler(Looper.getMainLooper()).post(new Runnable() {
			    @Override                
			    public void run() {
			        if (onOpenedHost(webView, url)) share.weChat();
			    }
			});
		}
		
		@JavascriptInterface
		public void weChatCircle(){
			new Handler(Looper.getMainLooper()).post(new Runnable() {
			    @Override                
			    public void run() {
			        if (onOpenedHost(webView, url)) share.weChatCircle();
			    }
			});
		}
		
		@JavascriptInterface
		public void notification(final String msg){
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// msg comes straight from page script and is passed to NTHNotification.show
					// with cntxt.
					if (onOpenedHost(webView, url)) NTHNotification.show(cntxt, msg);
				}
			});
		}
		
	}
	
}
