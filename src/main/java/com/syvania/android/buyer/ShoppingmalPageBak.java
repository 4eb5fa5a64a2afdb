package com.syvania.android.buyer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvania.android.app.DashBoardActivity;
import com.syvania.android.app.R;
import com.syvania.android.app.etc.TabEtcActivity;
import com.syvania.android.barcode.BarcodeScanActivity;
import com.syvania.android.barcode.IntentIntegrator;
import com.syvania.android.barcode.IntentResult;
import com.syvania.android.buyer.view.PullToRefreshBase;
import com.syvania.android.buyer.view.PullToRefreshWebView;
import com.syvania.android.slidingmenu.SlidingMenu;
import com.syvania.android.ui.NTHTemplateActivity;
import com.syvania.android.util.Config;
import com.syvania.android.util.Share;
import com.syvania.android.util.Utility;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ShowToast")
public class ShoppingmalPageBak extends NTHTemplateActivity {
	/**
	 * onPageFinished treats any URL containing either of these path fragments as a first page,
	 * which turns on the press-back-twice-to-exit behaviour.
	 */
	private static final String MainPageSymbol = "wap/index.html";
	private static final String BindPageSymbol = "wap/user/fill-profile.html";
	/**
	 * If the starting URL contains this fragment, creatableNewWind is cleared, so every link on a
	 * payment page loads in the same view.
	 */
	private static final String PaymentPageSymbol = "wap/payment/payment-index.html";
	/**
	 * The request codes 100, 1000, 1100 and 1200 together with IntentIntegrator.REQUEST_CODE
	 * select the branch in onActivityResult, so they must stay distinct from each other.
	 */
	private static final int OPENCHILD_REQCODE = 100;
	/**
	 * The crop step asks for a square 200 by 200 output, kept square by the 1:1 aspect extras.
	 */
	private static final int PROFILE_IMAGE_OUTPUT_X = 200;
	private static final int PROFILE_IMAGE_OUTPUT_Y = 200;
	private static final int PROFILE_IMAGE_ASPECT_X = 1;
	private static final int PROFILE_IMAGE_ASPECT_Y = 1;
	private static final String TYPE_IMAGE = "image/*";
	private static final int FROM_CAMERA_REQCODE = 1000;
	private static final int FROM_ALBUM_REQCODE = 1100;
	private static final int CROP_REQCODE = 1200;
	private static final String SCAN_QRCODE_URL = "app://button.qrcode.search";
	private static final String SCAN_BARCODE_URL = "app://button.barcode.search";
	private static final String QRCODE_FORMAT_NAME = "QR_CODE";
	private static final String SHARE_CONTENT_URL = "app://share.shop";
	private static final String SLIDING_MENU_URL = "app://open.dialog.native";
	private static final String PULLTOREFRESH_STATE = "app://action.page.native";
	/**
	 * Channel codes for shareWithSicialMedia. Codes 1 and 2 download and shrink the icon before
	 * sharing; codes 3 to 5 share at once.
	 */
	private static final int SHARE_VIA_WECHAT = 1;
	private static final int SHARE_VIA_WECHATCIRCLE = 2;
	private static final int SHARE_VIA_QQ = 3;
	private static final int SHARE_VIA_QQZONE = 4;
	private static final int SHARE_VIA_SMS = 5;
	/**
	 * What values the slide-menu handler receives: 0 opens the menu and 1 returns to the content.
	 */
	private static int MSG_SLIDE_MENU_OPEN = 0;
	private static int MSG_SLIDE_MENU_CLOSE = 1;
	
	// Pre-defined slidingMode
	private static String SLIDING_MODE_LEFT = "slideLeft";
	/**
	 * initSlidngMenu compares only against slideRight. Any other open_mode value, including the
	 * left, top and bottom names, produces a left menu.
	 */
	private static String SLIDING_MODE_RIGHT = "slideRight";
	private static String SLIDING_MODE_TOP = "slideTop";
	private static String SLIDING_MODE_BOTTOM = "slideBottom";
	
	/**
	 * ret_mode 0 passes the tapped menu link to the main page's JavaScript; any other value opens
	 * the link as a child page.
	 */
	private static int RET_MODE_CALL = 0;
	private static int RET_MODE_RIGHT = 1;
	
	private View net_error_view;
	
	/**
	 * pageHtml is pageUrl with its query string removed; a mall link whose path equals it loads in
	 * this view instead of a new child.
	 */
	String pageHtml;
	String pageUrl;
	/**
	 * Decides whether back with no history warns first or finishes at once; onPageFinished
	 * recomputes it after each load.
	 */
	boolean currentPageIsFirstPage;
	private static final int AT_HOME_PAGE = 1;
	private static final int AT_RETURN_REFUND_PAGE = 2;

	PullToRefreshWebView pullRefreshWebView;
	private WebView webView;
	/**
	 * True when this instance was started by another instance to show one page; such instances
	 * skip key fetching and cookie clearing.
	 */
	private boolean childPage;
	private String token;
	private String memberKey;
	/**
	 * Remembers which scan URL started the scanner, so that onActivityResult knows whether to open
	 * the result or pass it to the page.
	 */
	int scanNeedPagePos = AT_HOME_PAGE;

	private String shareTitle;
	private String shareMessage;
	private String shareIconUrl;
	private String shareLinkUrl;
	/**
	 * Pending file-chooser callback from the page. Each path that ends the pick answers it, with
	 * the cropped file or with null, and then clears it so it is not answered twice.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * When false, every valid link loads in this view instead of opening a child; it starts from
	 * the intent extra and is cleared by payment pages and by the first non-mall link.
	 */
	private boolean creatableNewWind;
	private Activity act;
	/**
	 * Set when a load error left no history to go back to, so the next intercepted link hides the
	 * error view again.
	 */
	private boolean is_net_error;
	String strCameraOutputFilePath;
	String strCropedFilePath;
	/**
	 * Full-screen video state: the view the WebView asked to show, the container holding it, and
	 * the callback to call when hiding it.
	 */
	private View mCustomView;
	private ViewGroup mVideoView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	WebChromeClient webChromeClient;
	private String TAG = "MainActivity";
	/**
	 * True only during the two seconds after the first back press on a first page; a second press
	 * in that window finishes.
	 */
	boolean isFinish = false;
	SlidingMenu sldingMenu;
	WebView slidingMenuWebView;
	/**
	 * Set once the menu page has finished loading, so that later menu requests can open the menu
	 * at once.
	 */
	private boolean menuLoaded = false;
	private String shoppingKey;
	/**
	 * Written on the UI thread in onPageStarted and read by bridge methods on the WebView's
	 * JavaScript thread, hence volatile.
	 */
	private volatile String currentPageUrl;

	/**
	 * Opens the menu through the handler. A LEFT-mode menu is shown as the primary menu; any other
	 * mode is shown as the secondary menu. A close message returns to the content.
	 */
	Handler mSlideMenuHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (sldingMenu != null) {
				if (msg.what == MSG_SLIDE_MENU_OPEN && sldingMenu.getMode() == SlidingMenu.LEFT) {
					sldingMenu.showMenu(true);
				} else if (msg.what == MSG_SLIDE_MENU_OPEN) {
					sldingMenu.showSecondaryMenu(true);
				} else if (msg.what == MSG_SLIDE_MENU_CLOSE) {
					sldingMenu.showContent();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Startup path: read the extras, check the network, restore or save the push id, choose
		// the page URL, then either build the UI at once or first obtain a shopping key.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buyerpage);
		Intent intent = getIntent();
		String pageContent = intent.getStringExtra("content");
		childPage = intent.getBooleanExtra("childPage", false);
		creatableNewWind = intent.getBooleanExtra("creatableNewWind", true);
		act = this;
		
		// A child instance without a URL has nothing to show, so it closes at once.
		if (childPage && TextUtils.isEmpty(pageContent)) {
			finish();
		} else {
			if (!util.isOnline()) {
				Utility.log("ShoppingmalPage::onCreate - Can not access Internet.");
				Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				finish();
			} else {
				// Only the top-level instance syncs the push id: it loads it from preferences when
				// the in-memory value is empty and saves it otherwise.
				if (!childPage){
					if (TextUtils.isEmpty(UserInfo.mPushUserID)) {
			        	loadUserInfo(this);
			        }else {
			        	saveUserInfo(this);
			        }
				}
				
				pageUrl = "";
				// With no content extra, this is the mall home page and counts as a first page for
				// the double-back exit.
				if (TextUtils.isEmpty(pageContent)) {
					currentPageIsFirstPage = true;
					pageUrl = "http://mall.example/wap/index.html";
				} else {
					currentPageIsFirstPage = false;
					pageUrl = pageContent;
				}
				Utility.log("pageContent : " + pageContent);
				Utility.log("pageUrl : " + pageUrl);
				Utility.log("childPage : " + childPage);
				memberKey = cfg.getMemberKey();
				// Child pages and logged-out users go straight to the UI; a logged-in top-level
				// page needs a shopping key first.
				if (childPage || memberKey == null || memberKey.equals("")) {
					initUI();
				} else {
					shoppingKey = cfg.getEnt("shopping_key");
					shoppingKey = "";
					// A non-empty key is checked by checkBuyerKey, which falls back to
					// getShoppingKey when the check fails; an empty key is fetched directly.
					if (!TextUtils.isEmpty(shoppingKey)) {
						checkBuyerKey();
					} else {
						getShoppingKey();
					}
				}
			}
		}
	}
	
	/**
	 * Checks the stored shopping key on the server: success builds the UI with it, failure
	 * requests a fresh key.
	 */
	private void checkBuyerKey() {
		CheckBuyerIDTask checkBuyerIDTask = new CheckBuyerIDTask(ShoppingmalPageBak.this, shoppingKey, new AnyTaskCallback() {
			@Override
			public void onResult(boolean success, Object result) {
				if (success) {
					initUI();
				} else {
					getShoppingKey();
				}
			}
		});
		checkBuyerIDTask.execute(new String[]{""});
	}
	
	/**
	 * Requests a shopping key with the member key and the device parameters as JSON. The result
	 * decides whether initUI builds a key URL or a profile-fill URL, shows the login page, or
	 * closes the activity.
	 */
	private void getShoppingKey() {
		memberKey = cfg.getMemberKey();
		JSONObject devParam = util.getDefaultParams();
		String devInfo = devParam.toString();
		GetShoppingKeyTask getShoppingKeyTask = new GetShoppingKeyTask(ShoppingmalPageBak.this, memberKey, devInfo, new AnyTaskCallback() {
			@Override
			public void onResult(boolean success, Object result) {
				if (success) {
					try {
						jsonResponse = (JSONObject) result;
						
						Utility.log("jsonResponse : " + jsonResponse.toString());
						// The response may carry a refreshed member key inside a nested JSON
						// string; it replaces the stored key before the rest is read.
						if (jsonResponse.has("content") && !jsonResponse.isNull("content")) {
							JSONObject content = new JSONObject(jsonResponse.getString("content"));
							if (content.has("memberKey") && !content.isNull("memberKey")) {
								cfg.setMemberKey(content.getString("memberKey"));
							}
						}
						
						int memberID = 0;
						if (jsonResponse.has("member_id")) {
							memberID = jsonResponse.getInt("member_id");
						}
			
						// For example, member_id 0 with a token means the account is not yet
						// bound: token is kept and initUI opens the profile-fill page. member_id
						// 42 with key "abc" stores "abc" and opens the page with key=abc. A
						// response with neither token nor key shows an error and finishes.
						if (memberID == 0 && jsonResponse.has("token")) {
							token = jsonResponse.getString("token");
						} else if (jsonResponse.has("key")) {
							shoppingKey = jsonResponse.getString("key");
							if (!TextUtils.isEmpty(shoppingKey)) {
								cfg.set("shopping_key", shoppingKey);
							}
						} else {
							Toast.makeText(ShoppingmalPageBak.this, R.string.error_message, Toast.LENGTH_LONG).show();
							finish();
							return;
						}
						
						initUI();
						return;
					} catch (JSONException e) {
						Toast.makeText(ShoppingmalPageBak.this, R.string.error_message, Toast.LENGTH_LONG).show();	
						finish();
					}
				} else {
					// On failure, a DIFF_DEVICE_LOGINED result still builds the UI but loads the
					// login page. Any other JSON result, a plain string message or another result
					// type shows an error toast and finishes.
					if (result instanceof JSONObject) {
						try {
							jsonResponse = (JSONObject) result;
							if (jsonResponse.get("result").toString().equals("DIFF_DEVICE_LOGINED")) {
								needLogin = true;
							} else {
								Toast.makeText(ShoppingmalPageBak.this, R.string.error_message, Toast.LENGTH_LONG).show();
								finish();
							}
						} catch (JSONException e) {
							
						}
						
						// initUI first loads pageUrl; this second loadUrl replaces that load with
						// the login page.
						if (needLogin) {
							initUI();
							webView.loadUrl("http://mall.example/wap/user/login.html");
							return;
						}
						Toast.makeText(ShoppingmalPageBak.this, R.string.error_message, Toast.LENGTH_LONG).show();
					} else if (result instanceof String) {
						Toast.makeText(ShoppingmalPageBak.this, result.toString(), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(ShoppingmalPageBak.this, R.string.error_message, Toast.LENGTH_LONG).show();
					}
					
					finish();
				}
			}
		});
		getShoppingKeyTask.execute(new String[]{""});
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "NewApi", "JavascriptInterface", "SetJavaScriptEnabled" })
	private void initUI() {
		// Builds the final start URL before the WebView exists. For example, a top-level home page
		// with key "abc" becomes the home URL plus "?key=abc", and a URL that already has a query
		// gets "&key=abc" instead.
		String param = null;
		if (!childPage) {
			if (!TextUtils.isEmpty(shoppingKey)) {
				param = String.format("key=%s", shoppingKey);
			} else {
				// Without a shopping key, the token path opens the profile-fill page with the
				// header sides and footer hidden. This page is a first page, so back exits through
				// the double-press warning.
				pageUrl = "http://mall.example/wap/user/fill-profile.html";
				param = String.format("token=%s&hleft=hide&hright=hide&footer=hide", token);
				currentPageIsFirstPage = true;
			}
			if (pageUrl.contains("?")) {
				pageUrl += String.format("%s%s", "&", param);
			} else {
				pageUrl += String.format("%s%s", "?", param);
			}
		}
		
		// A logged-out top-level instance always shows the plain home page, replacing any URL
		// built above.
		if (!childPage && (memberKey == null || memberKey.equals(""))) {
			pageUrl = "http://mall.example/wap/index.html";
		}

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if (!childPage) {
			// Cookies are cleared only by the top-level instance; CookieManager is process-wide,
			// so clearing them in a child would also wipe the parent's session.
			CookieManager.getInstance().removeAllCookie();
			CookieManager.getInstance().setAcceptCookie(true);
		}
		pageHtml = pageUrl;
		if (pageHtml.contains("?")) {
			pageHtml = pageHtml.substring(0, pageHtml.indexOf("?"));
		}
		// Decided once here from the start URL; the later checks read only the flag.
		if (pageUrl.contains(PaymentPageSymbol)) {
			creatableNewWind = false;
		}
		net_error_view = findViewById(R.id.net_error_view);
		net_error_view.setVisibility(View.GONE);

		// Tapping the error view retries the page that failed.
		net_error_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (webView != null) {
					webView.reload();
				}
			}
		});

		mVideoView = (ViewGroup)findViewById(R.id.video_view);
		pullRefreshWebView = (PullToRefreshWebView) findViewById(R.id.pull_refresh_webview);
		webView = pullRefreshWebView.getRefreshableView();

		// Pulling down reloads; onPageFinished or onReceivedError ends the refresh animation.
		pullRefreshWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (webView != null) {
					webView.reload();
				}
			}
		});

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setSupportZoom(false);
		webSettings.setAllowContentAccess(true);
		// Pages are always fetched fresh rather than taken from the WebView cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setInitialScale(100);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
				Utility.log("shouldOverrideUrlLoading : " + urlNewString);

				boolean processHandled = true;
				String encodeUrl = "";
				Uri uri = Uri.parse(urlNewString);
				String lastPage = "";
				// lastPage is the final path segment. For example, a path ending in
				// "/x/DashBoardActivity" gives "DashBoardActivity", which selects a native screen.
				if (uri.getPath() != null) {
					String[] uriPath = uri.getPath().split("/");
					if (uriPath.length > 0) {
						lastPage = uriPath[uriPath.length - 1];
					}
				}
				
				// If encoding fails, encodeUrl stays empty and the login redirect carries an empty
				// referer.
				try {
					encodeUrl = URLEncoder.encode(urlNewString, "UTF-8");
				} catch (Exception e) {
				}
				if (lastPage.equals("DashBoardActivity")) {
					memberKey = cfg.getMemberKey();
					// The dashboard needs a member key; without one, the login page opens with the
					// requested URL as referer so that the page can return there.
					if (memberKey != null && !memberKey.equals("")) {
						Intent itnt = new Intent(cntxt, DashBoardActivity.class);
						cntxt.startActivity(itnt);
						processHandled = false;
					} else {
						webView.loadUrl("http://mall.example/wap/user/login.html?referer=" + encodeUrl);
					}
				} else if (lastPage.equals("TabEtcActivity")) {
					Intent itnt = new Intent(cntxt, TabEtcActivity.class);
					cntxt.startActivity(itnt);
					processHandled = false;
				} else {
					// Any intercepted link first hides the error view left by a failed load.
					if (is_net_error) {
						net_error_view.setVisibility(View.GONE);
						webView.setVisibility(View.VISIBLE);
						is_net_error = false;
					}
					if (urlNewString.equals(SCAN_QRCODE_URL)) {
						Intent intent = new Intent(ShoppingmalPageBak.this, BarcodeScanActivity.class);
						startActivityForResult(intent, IntentIntegrator.REQUEST_CODE);
						scanNeedPagePos = AT_HOME_PAGE;
					} else if (urlNewString.equals(SCAN_BARCODE_URL)) {
						Intent intent = new Intent(ShoppingmalPageBak.this, BarcodeScanActivity.class);
						startActivityForResult(intent, IntentIntegrator.REQUEST_CODE);
						scanNeedPagePos = AT_RETURN_REFUND_PAGE;
					} else if (childPage && urlNewString.contains("http://mall.example/wap/index.html")) {
						Intent resultData = getIntent();
						resultData.putExtra("gotoHome", true);
						setResult(RESULT_OK, resultData);
						finish();
					} else if (urlNewString.startsWith(SHARE_CONTENT_URL)) {
						shareTitle = getEncodedFieldString(urlNewString, "title");
						shareMessage = getEncodedFieldString(urlNewString, "content");
						shareIconUrl = getEncodedFieldString(urlNewString, "image_url");
						shareLinkUrl = getEncodedFieldString(urlNewString, "link_url");
						showInfoShareDialog();
					} else if (urlNewString.startsWith(SLIDING_MENU_URL)) {
						final String open_url = getEncodedFieldString(urlNewString, "open_url");
						shareTitle = open_url;
						String strRetMode = getEncodedFieldString(urlNewString, "ret_mode");
						final int ret_mode = Integer.parseInt(strRetMode);
						final String openMode = getEncodedFieldString(urlNewString, "open_mode");

						// The menu is built through runOnUiThread because it creates views and
						// needs the activity window.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								initSlidngMenu(open_url, openMode, ret_mode);
							}
						});
					} else if (urlNewString.startsWith(PULLTOREFRESH_STATE)) {
						// Only the exact value "true" enables pull-to-refresh; a missing field
						// decodes to "" and disables it.
						String state = getEncodedFieldString(urlNewString, "page_refresh");
						if (state.equals("true")) {
							pullRefreshWebView.setPullToRefreshEnabled(true);
						} else {
							pullRefreshWebView.setPullToRefreshEnabled(false);
						}
					} else {
						// Strings that URLUtil rejects are neither loaded nor opened; returning
						// true drops them.
						if (!URLUtil.isValidUrl(urlNewString)) {
							return processHandled;
						}

						// Example: if pageHtml is the home path, a home link with a different
						// query loads in place, a cart link opens a child, and an outside link
						// loads in place and clears creatableNewWind so that later links stay here
						// too.
						if (creatableNewWind) {
							if (urlNewString.startsWith("http://mall.example/")) {
								String newPageHtml = urlNewString;
								if (newPageHtml.contains("?")) {
									newPageHtml = newPageHtml.substring(0, newPageHtml.indexOf("?"));
								}

								if (pageHtml.equals(newPageHtml)) {
									webView.loadUrl(urlNewString);
								} else {
									Intent intent = new Intent(ShoppingmalPageBak.this, ShoppingmalPageBak.class);
									intent.putExtra("content", urlNewString);
									intent.putExtra("childPage", true);
									startActivityForResult(intent, OPENCHILD_REQCODE);
								}
							} else {
								creatableNewWind = false;
								webView.loadUrl(urlNewString);
							}
						} else {
							webView.loadUrl(urlNewString);
						}
					}
				}

				return processHandled;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Utility.log("onPageStarted : " + url);
				currentPageUrl = url;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i(TAG, "***onPageFinished");
				// A URL counts as a first page when it contains the main or bind fragment; any
				// other URL makes back warn-free.
				if (url.contains(MainPageSymbol) || url.contains(BindPageSymbol))
					currentPageIsFirstPage = true;
				else
					currentPageIsFirstPage = false;
				if (pullRefreshWebView != null) {
					pullRefreshWebView.onRefreshComplete();
				}
				is_net_error = false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.i(TAG, "***onReceivedError");
				if (pullRefreshWebView != null) {
					pullRefreshWebView.onRefreshComplete();
				}
				if (view.canGoBack()) {
					view.goBack();
				} else {
					net_error_view.setVisibility(View.VISIBLE);
					webView.setVisibility(View.GONE);
					is_net_error = true;
				}
			}
		});
		// Pages reach AndroidBridge as the JavaScript object connectHelper.
		webView.addJavascriptInterface(new AndroidBridge(this), "connectHelper");
		webView.refreshDrawableState();
		
		webChromeClient = new WebChromeClient() {
			// These openFileChooser overloads are not overrides; older WebView versions look them
			// up by signature for file inputs. Each one stores the callback and asks whether to
			// use the camera or the album.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				mUploadMessage = uploadMsg;
				showImageSourceDialog();
			}

			public void openFileChooser( ValueCallback uploadMsg, String acceptType ) {
				mUploadMessage = uploadMsg;
				showImageSourceDialog();
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				mUploadMessage = uploadMsg;
				showImageSourceDialog();
			}
			
			@Override
			public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
		        onShowCustomView(view, callback);
			}
	         
			@Override  
            public void onShowCustomView(View view, CustomViewCallback callback) {  
			    	// For full-screen video, the supplied view goes into mVideoView and the web
			    	// content is hidden; onHideCustomView reverses this, and back calls it while
			    	// mCustomView is set.
			    	super.onShowCustomView(view, callback);
    		        mCustomViewCallback = callback;  
    		        mVideoView.addView(view);
    		        mCustomView = view;

    		        if (pullRefreshWebView != null) {
    		        	pullRefreshWebView.setVisibility(View.GONE);
    		        } else {
    		        	webView.setVisibility(View.GONE);
    		        }
    		        mVideoView.setVisibility(View.VISIBLE);
    		        mVideoView.bringToFront();
			}  
                 
              
			@Override  
            public void onHideCustomView() {  
			   // Returns early when no custom view is showing, so hiding twice is harmless.
			   if (mCustomView == null)
			    return;  
			   
			   mCustomView.setVisibility(View.GONE);  
			   mVideoView.removeView(mCustomView);  
			   mCustomView = null;  
			   mVideoView.setVisibility(View.GONE);  
			   if (mCustomViewCallback != null)
			    mCustomViewCallback.onCustomViewHidden();  
			   
			   if (pullRefreshWebView != null) {
	    		    pullRefreshWebView.setVisibility(View.VISIBLE);
			   }
			} 
		};
		
		webView.setWebChromeClient(webChromeClient);
		
		webView.loadUrl(pageUrl);
	}

	@SuppressLint("NewApi")
	private void initSlidngMenu(String strMenuActionUrl, String slidingDirection, int ret_mode) {
		if (TextUtils.isEmpty(strMenuActionUrl) || !URLUtil.isValidUrl(strMenuActionUrl)) {
			return;
		}
		if (sldingMenu == null) {
			DisplayMetrics metrics = new DisplayMetrics();   
			getWindowManager().getDefaultDisplay().getMetrics(metrics);   
			// The menu covers 80 percent of the screen width; for example, 1080 pixels gives a
			// menu 864 pixels wide.
			int behindWidth = (int)(metrics.widthPixels * 0.8);
			
			sldingMenu = new SlidingMenu(this);
			sldingMenu.setMode(slidingDirection.equals(SLIDING_MODE_RIGHT)? SlidingMenu.RIGHT: SlidingMenu.LEFT);
			sldingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
			sldingMenu.setShadowWidth(15);
			sldingMenu.setShadowDrawable(R.drawable.fading_edge);
			sldingMenu.setFadeDegree(0.0f);
			sldingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
			sldingMenu.setBehindWidth(behindWidth);
			sldingMenu.setMenu(R.layout.sliding_menu);
			slidingMenuWebView = (WebView) findViewById(R.id.sliding_menu_webview);
			slidingMenuWebView.setBackgroundColor(Color.BLACK);

			WebSettings webSettings = slidingMenuWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDomStorageEnabled(true);
			webSettings.setBuiltInZoomControls(false);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadsImagesAutomatically(true);
			webSettings.setAllowFileAccess(true);
			webSettings.setSupportZoom(false);
			webSettings.setAllowContentAccess(true);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			slidingMenuWebView.setInitialScale(100);
			slidingMenuWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			slidingMenuWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
					if (webView != null) {
						if (ret_mode == RET_MODE_CALL) {
							String newStrCode = urlNewString;
							try {
								newStrCode = URLDecoder.decode(urlNewString, "utf-8");
							} catch (UnsupportedEncodingException e) {
							}
							// quoted as a JS string literal so the URL cannot break out of the call
							webView.loadUrl("javascript:BridgeController.resNativeDialog(" + JSONObject.quote(newStrCode) + ")");
							
							mSlideMenuHandler.sendEmptyMessage(MSG_SLIDE_MENU_CLOSE);
						} else {
							Intent intent = new Intent(ShoppingmalPageBak.this, ShoppingmalPageBak.class);
							intent.putExtra("content", urlNewString);
							intent.putExtra("childPage", true);
							startActivityForResult(intent, OPENCHILD_REQCODE);
						}
					}
					
					return true;
				}
				
				
				@Override
				public void onPageFinished(WebView view, String url) {
					// The first finished load marks the menu as ready, removes the progress dialog
					// shown before loading, and opens the menu.
					menuLoaded = true;
					
					progress.dismiss();
					
					mSlideMenuHandler.sendEmptyMessage(MSG_SLIDE_MENU_OPEN);
				}
				
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					progress.dismiss();
				}
			});

			progress.show();
			slidingMenuWebView.loadUrl(strMenuActionUrl);
		} else {
			// While the first menu load is still running, nothing is done; onPageFinished opens
			// the menu when loading ends.
			if (menuLoaded) {
				mSlideMenuHandler.sendEmptyMessage(MSG_SLIDE_MENU_OPEN);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are acted on. A cancelled camera, album or crop step answers the
		// pending upload with null, so the page's file input is not left waiting.
		if (Activity.RESULT_OK == resultCode) {
			if (requestCode == IntentIntegrator.REQUEST_CODE) {
				IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
				if (null != result) {
					String strContents = result.getContents();
					if (!TextUtils.isEmpty(strContents)) {
						strContents = strContents.trim();
						// From the home scan, only QR codes count. Mall URLs open as a child that
						// loads every link in place, and anything else goes to the confirm dialog.
						if (scanNeedPagePos == AT_HOME_PAGE) {
							if (QRCODE_FORMAT_NAME.equalsIgnoreCase(result.getFormatName())) {
								if (strContents.startsWith("http://mall.example/")) {
									Intent intent = new Intent(ShoppingmalPageBak.this, ShoppingmalPageBak.class);
									intent.putExtra("childPage", true);
									intent.putExtra("creatableNewWind", false);
									intent.putExtra("content", strContents);
									startActivity(intent);
								} else {
									moveConfirm(strContents);
								}
							}
						} else if (scanNeedPagePos == AT_RETURN_REFUND_PAGE) {
							// From the return or refund scan, only non-QR barcodes are passed to
							// the page's setBarcode.
							if (!QRCODE_FORMAT_NAME.equalsIgnoreCase(result.getFormatName())) {
								// quoted as a JS string literal so scanned text cannot inject script
								if (webView != null)
									webView.loadUrl("javascript:setBarcode(" + JSONObject.quote(strContents) + ")");
							}
						}
					}
				}
			} else if (requestCode == OPENCHILD_REQCODE && data != null) {
				// A child reporting gotoHome makes this instance close too when it is itself a
				// child; the top-level instance stays open.
				boolean gotoHome = data.getBooleanExtra("gotoHome", false);
				if (gotoHome && childPage) {
					Intent resultData = getIntent();
					resultData.putExtra("gotoHome", true);
					setResult(RESULT_OK, resultData);
					finish();
				}
			} else if (requestCode == FROM_CAMERA_REQCODE || requestCode == FROM_ALBUM_REQCODE) {
				// The camera result is the file prepared before capture; an album result is
				// resolved to a file path. Either one is sent to the system crop activity, which
				// writes to a new temporary file.
				String mSelectedFile = "";
				if (requestCode == FROM_CAMERA_REQCODE) {
					if (!TextUtils.isEmpty(strCameraOutputFilePath))
						mSelectedFile = strCameraOutputFilePath;
				} else {
					if ((null != data) && (null != data.getData())) {
						mSelectedFile = getRealPathFromURI(data.getData());
					}
				}
				if (!TextUtils.isEmpty(mSelectedFile)) {
					Uri justTakenPictureUri = Uri.fromFile(new File(mSelectedFile));
					File outputFile = TempFileManager.makeTempFile();
					if (outputFile != null) {
						strCropedFilePath = outputFile.getAbsolutePath();
						Uri mResultImageUri = Uri.fromFile(outputFile);

						Intent intent = new Intent("com.android.camera.action.CROP");
						intent.setDataAndType(justTakenPictureUri, TYPE_IMAGE);
						intent.putExtra("scale", true);
						intent.putExtra("aspectX", PROFILE_IMAGE_ASPECT_X);
						intent.putExtra("aspectY", PROFILE_IMAGE_ASPECT_Y);
						intent.putExtra("outputX", PROFILE_IMAGE_OUTPUT_X);
						intent.putExtra("outputY", PROFILE_IMAGE_OUTPUT_Y);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, mResultImageUri);
						startActivityForResult(intent, CROP_REQCODE);
					}
				}
			} else if (requestCode == CROP_REQCODE) {
				// The cropped file goes to the page's file input, and both the callback and the
				// path are cleared for the next pick.
				if (mUploadMessage != null && !TextUtils.isEmpty(strCropedFilePath)) {
					Uri myUri = Uri.fromFile(new File(strCropedFilePath));
					mUploadMessage.onReceiveValue(myUri);
					mUploadMessage = null;
					strCropedFilePath = "";
				}
			}
		} else {
			if (requestCode == FROM_CAMERA_REQCODE || requestCode == FROM_ALBUM_REQCODE || requestCode == CROP_REQCODE) {
				if (mUploadMessage != null) {
					mUploadMessage.onReceiveValue(null);
					mUploadMessage = null;
				}
			}
		}
	}

	/**
	 * A valid URL shows the link with copy, cancel and open buttons, where open hands it to an
	 * external viewer. Other scanned text is only displayed, with an OK button.
	 */
	private void moveConfirm(final String siteUrl) {
		if (!TextUtils.isEmpty(siteUrl)) {
			final Dialog confirmDialog = new Dialog(cntxt);
			confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			confirmDialog.setContentView(R.layout.visit_confirm);
			TextView tvSiteUrl = (TextView) confirmDialog.findViewById(R.id.tvSiteUrl);
			tvSiteUrl.setText(siteUrl);
			ViewGroup panelVisitConfirm = (ViewGroup) confirmDialog.findViewById(R.id.panelVisitConfirm);
			ViewGroup panelOk = (ViewGroup) confirmDialog.findViewById(R.id.panelOk);
			ImageView btnCopyLink = (ImageView) confirmDialog.findViewById(R.id.btnCopyLink);
			TextView tvWarnning = (TextView) confirmDialog.findViewById(R.id.tvWarnning);
			Button btnOk = (Button) confirmDialog.findViewById(R.id.btnOk);
			Button btnCancel = (Button) confirmDialog.findViewById(R.id.btnCancel);
			Button btnMoveUrlPage = (Button) confirmDialog.findViewById(R.id.btnMoveUrlPage);
			if (URLUtil.isValidUrl(siteUrl)) {
				panelVisitConfirm.setVisibility(View.VISIBLE);
				panelOk.setVisibility(View.GONE);
				btnCopyLink.setVisibility(View.VISIBLE);
				tvWarnning.setVisibility(View.VISIBLE);
				btnCopyLink.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText(getResources().getString(R.string.app_name), siteUrl);
						clipboard.setPrimaryClip(clip);
						Toast.makeText(ShoppingmalPageBak.this, R.string.finish_copy_link, Toast.LENGTH_LONG).show();
					}
				});
				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDialog.dismiss();
					}
				});
				btnMoveUrlPage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDialog.dismiss();
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(siteUrl));
							startActivity(intent);
						} catch (Exception e) {
						}
					}
				});
			} else {
				panelVisitConfirm.setVisibility(View.GONE);
				panelOk.setVisibility(View.VISIBLE);
				btnCopyLink.setVisibility(View.GONE);
				tvWarnning.setVisibility(View.GONE);
				btnOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDialog.dismiss();
					}
				});
			}
			confirmDialog.show();
		}
	}

	@Override
	public void onBackPressed() {
		// Back is handled in priority order: close the sliding menu, leave full-screen video, go
		// back in web history, warn on a first page, and otherwise finish.
		if (pullRefreshWebView != null) {
			pullRefreshWebView.onRefreshComplete();
		}
		
		if (sldingMenu != null && sldingMenu.isMenuShowing()) {
			sldingMenu.showContent();
		} else if (mCustomView != null) {
			webChromeClient.onHideCustomView();
		} else if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else if (currentPageIsFirstPage && !isFinish) {
			Toast.makeText(cntxt, getString(R.string.finish_message), Toast.LENGTH_SHORT).show();
			FinishTimer timer = new FinishTimer(2000, 1);
			timer.start();
		} else {
			finish();
		}
	}

	/**
	 * Sets isFinish in its constructor and clears it after 2000 ms; the 1 ms ticks do nothing.
	 */
	class FinishTimer extends CountDownTimer {
		public FinishTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			isFinish = true;
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			isFinish = false;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private String getEncodedFieldString(String content, String fieldName) {
		String value = "";
		if (TextUtils.isEmpty(content)) {
			return value;
		}

		if (TextUtils.isEmpty(fieldName)) {
			return value;
		}
		String keyword = null;
		// The field must follow "?" or "&", so a name that only appears inside another field's
		// value is not matched.
		if (content.contains("?" + fieldName + "=")) {
			keyword = "?" + fieldName + "=";
		} else if (content.contains("&" + fieldName + "=")) {
			keyword = "&" + fieldName + "=";
		}
		if (keyword == null) {
			return value;
		}
		int startPos = content.indexOf(keyword) + keyword.length();
		int endPos = content.indexOf("&", startPos);
		// The value runs up to the next "&", or to the end when this is the last field.
		if (endPos > 0) {
			value = content.substring(startPos, endPos);
		} else {
			value = content.substring(startPos);
		}
		try {
			value = URLDecoder.decode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		return value;
	}

	/**
	 * Shows a full-width sheet at the bottom of the screen with one button per share channel; each
	 * button shares with the stored share fields and then closes the sheet.
	 */
	private void showInfoShareDialog() {
		final Dialog customDlg = new Dialog(this, R.style.DialogTheme);
		customDlg.setContentView(R.layout.share_dialog);

		Button cancelBtn = (Button) customDlg.findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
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

		customDlg.getWindow().getAttributes().gravity = Gravity.BOTTOM;
		customDlg.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		customDlg.getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
		customDlg.getWindow().getAttributes().height = LayoutParams.WRAP_CONTENT;

		customDlg.show();
	}

	/**
	 * Copies the stored share fields into a Share object. Channels 1 and 2 wait for the icon to
	 * download and send only when that succeeds and the file exists; the other channels send at
	 * once.
	 */
	private void shareWithSicialMedia(final int shareChannel) {
		final Share share = new Share(this);
		share.setTitle(shareTitle);
		share.setMessage(shareMessage);
		share.setShareLinkUrl(shareLinkUrl);
		share.setShareIconUrl(shareIconUrl);
		if (shareChannel == SHARE_VIA_WECHAT || shareChannel == SHARE_VIA_WECHATCIRCLE) {
			DownloadImageTask downloadImgTask = new DownloadImageTask(this, shareIconUrl, new AnyTaskCallback() {
				@Override
				public void onResult(boolean success, Object result) {
					if (success) {
						String imagePath = (String) result;
						if (!TextUtils.isEmpty(imagePath)) {
							File imageFile = new File(imagePath);
							if (imageFile.exists()) {
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inPreferredConfig = Bitmap.Config.RGB_565;
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(imagePath, options);

								// The icon is shrunk toward 80 pixels on its larger side. For
								// example, 640 by 480 gives sx 8 and sy 6, so s is 8 and
								// inSampleSize is 8, which decodes to about 80 by 60.
								float sx = options.outWidth / 80.0f;
								float sy = options.outHeight / 80.0f;
								float s = sx > sy ? sx : sy;
								if (s >= 8) {
									options.inSampleSize = 8;
								} else if (s >= 6) {
									options.inSampleSize = 6;
								} else if (s >= 4) {
									options.inSampleSize = 4;
								} else if (s >= 2) {
									options.inSampleSize = 2;
								} else {
									options.inSampleSize = 1;
								}
								options.inJustDecodeBounds = false;
								Bitmap imageBitmap = BitmapFactory.decodeFile(imagePath, options);

								share.setShareImgBitmap(imageBitmap);
								if (shareChannel == SHARE_VIA_WECHAT) {
									share.customWeChat();
								} else if (shareChannel == SHARE_VIA_WECHATCIRCLE) {
									share.customWeChatCircle();
								}
							}
						}
					}
				}
			});
			downloadImgTask.execute(new String[] { "" });
		} else {
			if (shareChannel == SHARE_VIA_QQ) {
				share.customQQ();
			} else if (shareChannel == SHARE_VIA_QQZONE) {
				share.customQQZone();
			} else if (shareChannel == SHARE_VIA_SMS) {
				share.customSms();
			}
		}
	}
	
	/**
	 * Reset to true each time the dialog is shown and cleared when the user picks camera or album,
	 * so a plain dismiss answers the pending upload with null.
	 */
	private boolean noImageChooseAction = true;
	private void showImageSourceDialog(){
		final Dialog customDlg = new Dialog(this, R.style.DialogTheme);
		customDlg.setContentView(R.layout.custom_photo_dialog);

		customDlg.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customDlg.dismiss();
			}
		});
		
		customDlg.findViewById(R.id.choosephoto).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noImageChooseAction = false;
				
				Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(galleryIntent, FROM_ALBUM_REQCODE);
				customDlg.dismiss();
			}
		});
		
		customDlg.findViewById(R.id.takephoto).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noImageChooseAction = false;
				
				// If no camera file can be created, the dialog stays open and no capture starts.
				File cameraOutputFile = TempFileManager.makeCameraOutputFile();
				if (cameraOutputFile != null) {
					strCameraOutputFilePath = cameraOutputFile.getAbsolutePath();

					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraOutputFile));
					startActivityForResult(intent, FROM_CAMERA_REQCODE);
					customDlg.dismiss();
				}
			}
		});
		
		customDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (noImageChooseAction && mUploadMessage != null) {
					mUploadMessage.onReceiveValue(null);
					mUploadMessage = null;
				}
			}
		});

		noImageChooseAction = true;
		customDlg.getWindow().getAttributes().gravity = Gravity.BOTTOM;
		customDlg.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		customDlg.getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
		customDlg.getWindow().getAttributes().height = LayoutParams.WRAP_CONTENT;

		customDlg.show();
	}
	
	/**
	 * Resolves a content Uri to a file path by reading the DATA column of the first row of the
	 * query.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String path = cursor.getString(column_index);
		cursor.close();
		return path;
	}

	/**
	 * The push id lives in the "userInfo" preferences under "pushID", and loading falls back to ""
	 * when the value is absent.
	 */
	public static void loadUserInfo(Context context) {
		if (context != null) {
			SharedPreferences pref = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
			UserInfo.mPushUserID = pref.getString("pushID", "");
		}
	}

	public static void saveUserInfo(Context context) {
		if (context != null) {
			SharedPreferences pref = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();

			editor.putString("pushID", UserInfo.mPushUserID);
			editor.commit();
		}
	}

	/**
	 * Reads the URL of the page whose load started last; the bridge guards use it so that only
	 * mall pages can reach the member key, push id and parameters.
	 */
	private boolean isMallPageLoaded() {
		String url = currentPageUrl;
		return url != null && url.startsWith("http://mall.example/");
	}

	/**
	 * Bridge methods run on the WebView's JavaScript thread rather than the UI thread, so the
	 * methods that start activities or touch views post to runOnUiThread.
	 */
	private class AndroidBridge {
		Context mCtx;
		public String protocolVersion = "";

		public AndroidBridge(Context ctx) {
			mCtx = ctx;
			protocolVersion = Utility.CUR_PROTOCAL_VERSION;
		}

		@JavascriptInterface
		public String getProtocalVersion() {
			return protocolVersion;
		}

		@JavascriptInterface
		public void setMemberKey(String memberKey) {
			// Non-mall pages cannot change the stored member key, and the call is ignored for
			// them.
			if (!isMallPageLoaded()) {
				return;
			}
			cfg.setMemberKey(memberKey);
		}

		@JavascriptInterface
		public void logout() {
			if (!isMallPageLoaded()) {
				return;
			}
			cfg.setMemberKey("");
		}

		@JavascriptInterface
		public boolean isLogin() {
			// Reports whether a member key is stored, and answers every page without checking the
			// host.
			return !cfg.getMemberKey().equals("");
		}

		@JavascriptInterface
		public String getPushToken() {
			if (!isMallPageLoaded()) {
				return "";
			}
			return UserInfo.mPushUserID;
		}

		@JavascriptInterface
		public String getParams() {
			// Returns the device parameters plus method "getAccount" and the member key as a JSON
			// string, or "" for non-mall pages or when the JSON cannot be built.
			if (!isMallPageLoaded()) {
				return "";
			}
			Utility util = Utility.getInstance(mCtx);
			Config cfg = new Config(mCtx);
			JSONObject jsonRequest = util.getDefaultParams();

			String params = "";
			try {
				jsonRequest.put("method", "getAccount");
				jsonRequest.put("memberKey", cfg.getMemberKey());

				params = jsonRequest.toString();
			} catch (JSONException e) {
				e.printStackTrace();
				Utility.sendException(e);
			}
			return params;
		}

		@JavascriptInterface
		public void backToZhuike() {
			// Runs the same back handling as the hardware key, on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						act.onBackPressed();
					} catch (Exception e) {
					}
				}
			});
		}

		@JavascriptInterface
		public void call_phone(final String contactNumber) {
			if (!TextUtils.isEmpty(contactNumber)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String phoneNumber = "tel:" + contactNumber;
						startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber)));
					}
				});
			}
		}
		
		@JavascriptInterface
		public void play_movie(final String movie_url) {
			if (!TextUtils.isEmpty(movie_url)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(ShoppingmalPageBak.this, VideoViewActivity.class);	
						intent.putExtra("videoURL", movie_url);
						startActivity(intent);
					}
				});
			}
		}
	}
}
