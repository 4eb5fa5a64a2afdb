/*
 * Shows one http or https page, passed in the "page_url" extra, in an in-app WebView with back,
 * forward, reload and close buttons and a progress bar. onCreate checks connectivity and the
 * address, then init wires up the WebView, its clients, a download handler and a screen-off
 * receiver that closes the activity. The chrome client and dispatchKeyEvent share mCustomView:
 * while a page shows a full-screen view, the back key hides that view instead of finishing. Page
 * scripts reach JSObject under the name "jsObject", and its calls run on the main thread only when
 * onOpenedHost accepts them.
 */
package com.syvania.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.syvania.android.core.ADManager;
import com.syvania.android.util.Share;
import com.syvania.android.util.Utility;

public class CommonBrowser extends NTHTemplateActivity {
	
	private String url;
	
	private WebView  webView;
	private ProgressBar progressBar;
	private ImageButton btnBack;
	private ImageButton btnFoward;
	private ImageButton btnReload;
	private ImageButton btnClose;
	private ViewGroup outLayout;
	private ViewGroup mVideoView;
	/**
	 * Non-null only while a full-screen view from the page sits in mVideoView; dispatchKeyEvent
	 * tests it to choose between hiding that view and finishing.
	 */
	private View mCustomView;
	/**
	 * Received in onShowCustomView and told through onCustomViewHidden when the full-screen view
	 * goes away; it is set before mCustomView, so it is non-null whenever mCustomView is.
	 */
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	
	private BroadcastReceiver screenOff;
	
	private boolean isFristLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		Utility.log("CommonBrowser::onCreate");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commonbrowser);
		// Lets this browser appear over the lock screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		ADManager.getInstance(CommonBrowser.this);
		// check internet connection
		if (util.isOnline() == false) {
			Utility.log("CommonBrowser::onCreate - Can not access Internet.");
			Toast.makeText(CommonBrowser.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			this.finish();
		}

		url = super.getIntent().getStringExtra("page_url");
		Utility.log("sitePage : " + url);
		
		// An empty extra or any scheme other than http or https ends the activity before init, so
		// the WebView is never set up for such input.
		if (TextUtils.isEmpty(url) || !isWebUrl(url)) {
			this.finish();
		} else {
			this.init();
		}
	}

	private static boolean isWebUrl(String address) {
		String scheme = Uri.parse(address).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/********************************
	 * actions
	 ********************************/

	private void init() {

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		// Closes the browser as soon as the screen turns off; the receiver is kept in a field so
		// onDestroy can unregister it, and it stays null when init never ran.
		this.screenOff = new BroadcastReceiver() {
			public static final String action = Intent.ACTION_SCREEN_OFF;
			@Override
			public void onReceive(Context context, Intent intent) {
				Utility.log("NTHBrowser.screenOff.onReceive  :" + intent.getAction());
				if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) CommonBrowser.this.finish();
			}};
		registerReceiver(this.screenOff, filter);

		outLayout = (ViewGroup) findViewById(R.id.outLayout);
		mVideoView = (ViewGroup) findViewById(R.id.video_view);
		
		progressBar = (ProgressBar) findViewById(R.id.browserProgressBar);
		
		webView = (WebView) findViewById(R.id.borwserWebView);
		
		webView.getSettings().setJavaScriptEnabled(true);
		// Page scripts call the JSObject methods below as jsObject.weChat() and so on; they are
		// never called from Java.
		webView.addJavascriptInterface(new JSObject(), "jsObject");
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		// LOAD_NO_CACHE makes every load go to the network rather than the HTTP cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Kept in the webChromeClient field so dispatchKeyEvent can call onHideCustomView on this
		// same instance.
		webChromeClient = new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar is hidden at 100 and shown again, with the new value, as soon as any
				// later load reports less.
				if (newProgress == 100) {
					
					if (CommonBrowser.this.isFristLoaded == false) {
						CommonBrowser.this.isFristLoaded = true;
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
			
			@Override
			public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
				// The overload with an orientation delegates to the two-argument form, so both
				// show the view the same way and the orientation is ignored.
				onShowCustomView(view, callback);
			}
			
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {

				super.onShowCustomView(view, callback);

				// The page's view is moved into mVideoView and outLayout is hidden, so the view
				// fills the screen until onHideCustomView reverses these steps.
				mCustomViewCallback = callback;

				mVideoView.addView(view);
				mCustomView = view;
				outLayout.setVisibility(View.GONE);
				mVideoView.setVisibility(View.VISIBLE);
				mVideoView.bringToFront();
			}
			@Override
			public void onHideCustomView() {

				// Guarded so a hide without a shown view does nothing; the view is detached before
				// the callback is told, and outLayout comes back last.
				if(mCustomView != null) {

					mCustomView.setVisibility(View.GONE);

					mVideoView.removeView(mCustomView);
					mCustomView = null;
					mVideoView.setVisibility(View.GONE);

					mCustomViewCallback.onCustomViewHidden();

					outLayout.setVisibility(View.VISIBLE);

				}
			}

		};

		webView.setWebChromeClient(webChromeClient);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (isWebUrl(url)) {
					view.loadUrl(url);
				}
				// Returning true for every address means the WebView never navigates on its own:
				// http and https links are loaded into this view, and any other scheme is dropped
				// without effect.
				return true;
			}
		});
		
		webView.setDownloadListener(new DownloadListener(){
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Nothing is saved here; the address and MIME type go to whatever app handles
				// ACTION_VIEW for them.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				startActivity(intent);
			}
		});
		
		webView.loadUrl(url);
		
		btnBack = (ImageButton)findViewById(R.id.btnBrowserBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				webView.goBack();
			}
		});
		
		btnFoward = (ImageButton)findViewById(R.id.btnBrowserFoward);
		btnFoward.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				webView.goForward();
			}
		});
		
		btnReload = (ImageButton)findViewById(R.id.btnBrowserReload);
		btnReload.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				webView.reload();
			}
		});
		
		btnClose = (ImageButton)findViewById(R.id.btnBrowserClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	
	WebChromeClient webChromeClient;
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-up of back acts, either hiding the full-screen view or closing the browser.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			
			if (mCustomView != null) {
				webChromeClient.onHideCustomView();
			} else {
				this.finish();
			}

			return true;
		} else {
			// Back key-downs return false without reaching super, because the && stops at the
			// first test; every other key is dispatched normally.
			return event.getKeyCode() != KeyEvent.KEYCODE_BACK && super.dispatchKeyEvent(event);
		}
	}
	
	@Override
	public void onDestroy() {
		
		Utility.log("CommonBrowser::onDestroy()");
		
		super.onDestroy();
		
		// webView is null when init never ran, and it is cleared after destroy so it is destroyed
		// only once.
		if (this.webView != null) {
			this.webView.destroy();
			this.webView  = null;
		}
		
		// Unregistered only when init registered it.
		if (this.screenOff != null) {this.unregisterReceiver(this.screenOff);}
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig); 
	}
	
	/*****************************************************************
	 *  JavascriptInterface 
	 */
	private class JSObject {
		
		/**
		 * Share is built from cntxt when init creates this object. The WebView calls each method
		 * below off the main thread, so each posts its work to the main looper, and acts only when
		 * onOpenedHost accepts webView together with url, the address this activity was started
		 * with rather than the page now shown.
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
