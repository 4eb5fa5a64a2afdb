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
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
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
import com.syvania.android.core.ADManager;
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

/**
 * Each instance shows one page. Child instances are started with
 * startActivityForResult(OPENCHILD_REQCODE) and report back to their parent through a boolean
 * gotoHome extra.
 */
public class ShoppingmalPage  extends NTHTemplateActivity {
	/**
	 * Path fragments matched with contains against full URLs. The main and profile fragments make
	 * onPageFinished treat a page as a first page for the back-press logic, and the payment
	 * fragment turns off opening new windows in initUI.
	 */
	private static final String MainPageSymbol    = "wap/index.html";	
	private static final String PaymentPageSymbol = "wap/payment/payment-index.html";
	private static final String BindPageSymbol    = "wap/user/fill-profile.html";
	/**
	 * Pseudo-URLs that page links use as native commands. The two scan URLs must match exactly;
	 * the other three are matched with startsWith, so they can carry query parameters that
	 * getEncodedFieldString reads.
	 */
	private static final String SCAN_BARCODE_URL  = "app://button.barcode.search";
	private static final String SCAN_QRCODE_URL   = "app://button.qrcode.search";
	private static final String SHARE_CONTENT_URL    = "app://share.shop";
	private static final String SLIDING_MENU_URL     = "app://open.dialog.native";
	private static final String PULLTOREFRESH_STATE  = "app://action.page.native";
	/**
	 * Compared case-insensitively with the scanner's reported format name to tell QR codes apart
	 * from other barcodes.
	 */
	private static final String QRCODE_FORMAT_NAME = "QR_CODE";
	private static final int OPENCHILD_REQCODE = 100;
	/**
	 * Message codes for mSlideMenuHandler. These statics are not final, but the code shown only
	 * reads them.
	 */
	private static int MSG_SLIDE_MENU_OPEN = 0;
	private static int MSG_SLIDE_MENU_CLOSE = 1;
	/**
	 * Only SLIDING_MODE_RIGHT is tested in initSlidngMenu, so any other open_mode value, including
	 * the top and bottom names, gives a left-side menu.
	 */
	private static String SLIDING_MODE_LEFT = "slideLeft";
	private static String SLIDING_MODE_RIGHT = "slideRight";
	private static String SLIDING_MODE_TOP = "slideTop";
	private static String SLIDING_MODE_BOTTOM = "slideBottom";
	/**
	 * With RET_MODE_CALL, a tapped menu link is passed back into the main page's JavaScript; any
	 * other ret_mode value opens the link as a child page.
	 */
	private static int RET_MODE_CALL = 0;
	private static int RET_MODE_RIGHT = 1;
	
	/**
	 * Channel codes for shareWithSicialMedia. Channels 1 and 2 download and shrink the share icon
	 * before sharing; channels 3 to 5 share at once without an image.
	 */
	private static final int SHARE_VIA_WECHAT = 1;
	private static final int SHARE_VIA_WECHATCIRCLE = 2;
	private static final int SHARE_VIA_QQ = 3;
	private static final int SHARE_VIA_QQZONE = 4;
	private static final int SHARE_VIA_SMS = 5;
	
	/**
	 * Crop request settings: a 1:1 aspect ratio scaled to a 200 by 200 pixel output.
	 */
	private static final int PROFILE_IMAGE_OUTPUT_X = 200;
	private static final int PROFILE_IMAGE_OUTPUT_Y = 200;
	private static final int PROFILE_IMAGE_ASPECT_X = 1;
	private static final int PROFILE_IMAGE_ASPECT_Y = 1;
	
	private static final String TYPE_IMAGE = "image/*";
	
	/**
	 * Request codes for the image upload chain. The camera or album result leads to a crop
	 * request, and the crop result answers mUploadMessage.
	 */
	private static final int FROM_CAMERA_REQCODE  = 1000;
	private static final int FROM_ALBUM_REQCODE   = 1100;
	private static final int CROP_REQCODE         = 1200;
	/**
	 * Values for scanNeedPagePos. They record which scan command started the scanner, so
	 * onActivityResult knows how to use the result.
	 */
	private static final int AT_HOME_PAGE = 1;	
	private static final int AT_RETURN_REFUND_PAGE = 2;
	private Activity act; 
	private WebView webView;
	PullToRefreshWebView pullRefreshWebView;
	/**
	 * Starts at AT_HOME_PAGE; each scan command overwrites it just before the scanner starts.
	 */
	int scanNeedPagePos = 1;  
	/**
	 * While true, a link to a different shop page starts a child activity. It is cleared for
	 * payment pages and after any non-shop URL loads; from then on every valid URL loads in place.
	 */
	private boolean creatableNewWind;
	private ADManager adManager;
	/**
	 * True when this instance was started by another instance. It controls cookie clearing, the
	 * handling of home and login links, and the passing up of gotoHome.
	 */
	private boolean childPage;
	/**
	 * Updated by onPageFinished; when true, a back press with no history needs a second press
	 * within two seconds to close the activity.
	 */
	boolean currentPageIsFirstPage;
	/**
	 * pageUrl is the URL actually loaded. pageHtml is the same URL without its query and is
	 * compared with link targets to detect navigation within the same page.
	 */
	String pageUrl;
	String pageHtml;
	/**
	 * True only while a FinishTimer is running, that is, for two seconds after the exit toast is
	 * shown.
	 */
	boolean isFinish=false;
	private String memberKey;
	private String shoppingKey;
	private String token;
	/**
	 * Set by onReceivedError and cleared when a page starts loading or a new navigation is
	 * intercepted; it decides whether onPageFinished hides the error view.
	 */
	private boolean is_net_error;
	private View net_error_view;
	/**
	 * Filled from the share pseudo-URL just before the share sheet opens. shareTitle is also
	 * reused to carry the sliding menu's open_url.
	 */
	private String shareTitle;
	private String shareMessage;
	private String shareIconUrl;
	private String shareLinkUrl;
	private boolean menuLoaded = false;
	/**
	 * Container for full-screen web video; the page view is hidden while mCustomView sits in it.
	 */
	private ViewGroup mVideoView;  
    private View mCustomView;  
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * The file chooser callback waiting for an answer. The code answers it with a cropped file Uri
     * or with null and then sets it to null, so each chooser request gets one reply.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * strCameraOutputFilePath is where the camera writes its photo; strCropedFilePath is where the
     * crop activity writes its output, and it is read back on CROP_REQCODE.
     */
    String strCameraOutputFilePath;
    String strCropedFilePath;
    /**
     * Set by the bridge's file_dialog; the code shown stores these values and does not read them
     * again.
     */
    String imageUploadType;
    int uploadImageNumber;
    WebChromeClient webChromeClient;
    /**
     * Reset to true each time the image-source dialog opens and set to false when the user picks a
     * source, so that closing the dialog without a choice answers the chooser with null.
     */
    private boolean noImageChooseAction = true;
    /**
     * Written on the UI thread in onPageStarted and read by bridge methods, which the WebView
     * calls on its own thread; volatile makes the newest value visible there.
     */
    private volatile String currentPageUrl = "";

    @SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.buyerpage);
				
		Intent intent=getIntent();		
		String pageContent=intent.getStringExtra("content");
		childPage=intent.getBooleanExtra("childPage",false);	
		creatableNewWind=intent.getBooleanExtra("creatableNewWind",true);
		this.act = this;
		
		Utility.log("onCreate childPage : " + childPage);		 
		memberKey=cfg.getMemberKey();
		adManager=ADManager.getInstance(this);
		if(!memberKey.equals("")) {
		    adManager.loadAd();
		    adManager.startService();
		}else {
		    adManager.stopService();
		}
		
		if(childPage && TextUtils.isEmpty(pageContent)) {
			finish();
		}else if(!util.isOnline()){
			Utility.log("ShoppingmalPage::onCreate - Can not access Internet.");
			Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			finish();
		}else{
			// Top-level pages sync the push ID with preferences: if it is missing from memory it
			// is loaded, otherwise it is saved, so the value survives a process restart.
			if (!childPage) {
				if (TextUtils.isEmpty(UserInfo.mPushUserID)) {
					ShoppingmalPage.loadUserInfo(this);
				}else{
					ShoppingmalPage.saveUserInfo(this);
				}
			}
			pageUrl="";
			String initialUrlBase = "http://shop.example/mobile/index.php?act=login&op=zhuike&client=android&zhuikeKey={zhuikeKey}&push_token={pushToken}";
        	// With no content extra, the login entry template is used, with the encoded member key
        	// and push token substituted. For example, key K and token T give a query ending in
        	// zhuikeKey=K&push_token=T.
        	if (TextUtils.isEmpty(pageContent)) {
        		currentPageIsFirstPage = true;	
        		pageUrl = initialUrlBase;
				pageUrl = pageUrl.replace("{zhuikeKey}", cfg.getEncodeMemberKey());
            	pageUrl = pageUrl.replace("{pushToken}", UserInfo.mPushUserID);
        	}else{
        		// A content extra is used as the URL exactly as given; the links that start child
        		// pages pass full URLs here.
        		currentPageIsFirstPage = false;
        		pageUrl = pageContent;
        	}
        	
        	Utility.log("pageContent : " + pageContent);
        	Utility.log("pageUrl : " + pageUrl);
        	Utility.log("childPage : " + childPage);
	        // Child pages and logged-out users show the page at once. A logged-in top-level page
	        // must obtain a shopping key or guest token before initUI runs.
	        if(childPage || (memberKey==null || memberKey.equals("")) ) {
	        	initUI();
	        } else {	      
	        	shoppingKey=cfg.getEnt("shopping_key");        		
	        	shoppingKey="";
	        	if(!TextUtils.isEmpty(shoppingKey)) {
	        		checkBuyerKey();        	
	        	}else{
	        		getShoppingKey();                		
	        	}          	
	        }
		}		
	}
	
	/**
	 * 检查购物密钥是否有效
	 */
	 private void checkBuyerKey() {
	        CheckBuyerIDTask ctask=new CheckBuyerIDTask(this, shoppingKey, new AnyTaskCallback () {
	            @Override
	            public void onResult(boolean success, Object result) {
	                if(success) {
	                	initUI();
	                }else{				
	                	getShoppingKey();
	                }
	            }
	        });
	        ctask.execute("");
	    } 
	 
	 /**
	  * Sends the default device parameters with the member key. On success the callback stores any
	  * new member key, then keeps either a guest token (member_id of 0) or the shopping key and
	  * calls initUI. A response with neither, or malformed JSON, shows an error and finishes.
	  */
	 private void getShoppingKey() {
		JSONObject param = util.getDefaultParams();
		String key_info = param.toString();
		GetShoppingKeyTask ctask = new GetShoppingKeyTask(this, memberKey, key_info,
			new AnyTaskCallback () {
				@Override
			    public void onResult(boolean success, Object result) {
			        if (success) {
			        	try {
							jsonResponse = (JSONObject) result;
							Utility.log("jsonResponse received");
							if(jsonResponse.has("content")) {
								if(!jsonResponse.isNull("content")) {
									// The content field holds a JSON document encoded as a string,
									// so it is parsed a second time.
									JSONObject contentObject = new JSONObject( jsonResponse.getString("content") );
									if(contentObject.has("memberKey")) {
										if(!contentObject.isNull("memberKey")) {
											String newKey = contentObject.getString("memberKey");
											cfg.setMemberKey(newKey);										
										}
									}
								}
							}
							// member_id defaults to 0 when absent, so a response that has a token
							// but no member_id is handled as a guest.
							int member_id = 0;
							if (jsonResponse.has("member_id")) {
								member_id = jsonResponse.getInt("member_id");								
							}
							if (member_id == 0 && jsonResponse.has("token")) {//非会员也有token
								token = jsonResponse.getString("token");								
							}else if (jsonResponse.has("key")) {								
								shoppingKey = jsonResponse.getString("key");
								if(!TextUtils.isEmpty(shoppingKey)) {
					                cfg.set("shopping_key", shoppingKey);								
								}
							}else{
								Toast.makeText(ShoppingmalPage.this, R.string.error_message, Toast.LENGTH_LONG).show();
								finish();
								return;
							}
							initUI();							
						} catch (JSONException e) {
							Toast.makeText(ShoppingmalPage.this, R.string.error_message, Toast.LENGTH_LONG).show();
							finish();
						}			            
			        }else{
			        	// On failure, a JSON result whose result field is DIFF_DEVICE_LOGINED
			        	// makes the callback show the login page in place. Any other JSON result,
			        	// and any non-JSON result, ends in an error toast and finish.
			        	if(result instanceof JSONObject) {
				        	try {			        		
				        		jsonResponse = (JSONObject)result;
				        		String message = jsonResponse.get("result").toString();
				        		if(message.equals("DIFF_DEVICE_LOGINED")){
				        			needLogin = true;
				        		}else{
				        			Toast.makeText(ShoppingmalPage.this, R.string.error_message, Toast.LENGTH_LONG).show();
				        			finish();
				        		}
							} catch (JSONException e) {
								
							}
				        	
				        	if(needLogin) {
				        		initUI();
				        		// initUI has to run first because it creates webView. This load
				        		// comes after initUI's own load of pageUrl, so the login page
				        		// replaces the start page.
				        		webView.loadUrl("http://shop.example/wap/user/login.html");
								return;									       		
				        	}else{
				        		Toast.makeText(ShoppingmalPage.this, R.string.error_message, Toast.LENGTH_LONG).show();
							}
			        	}else if (result instanceof String) {
			        		// A String result is shown to the user as it is.
			        		Toast.makeText(ShoppingmalPage.this, result.toString(), Toast.LENGTH_LONG).show();
						} else {
				        	Toast.makeText(ShoppingmalPage.this, R.string.error_message, Toast.LENGTH_LONG).show();
				        }
			        	finish();
			        }

			    }
			});

			ctask.execute("");
	 }
	 
	@SuppressLint("SetJavaScriptEnabled")
	private void initUI() { 		
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		if (!childPage) {
			// Only a top-level page clears cookies. The cookie store is shared across the process,
			// so child pages keep the session their parent set up.
			CookieManager.getInstance().removeAllCookie();
	        CookieManager.getInstance().setAcceptCookie(true);
		}				 
		
		// A payment page loads every link in place instead of opening child pages.
		if (pageUrl.contains(PaymentPageSymbol)) {
			creatableNewWind = false;
		}
		
        //url is just used to identify status of web page, not involve initial loading.
        pageHtml = pageUrl;
        // Dropping the query means, for example, that a goods.html?id=5 URL and a goods.html?id=6
        // URL count as the same page in the same-page test in shouldOverrideUrlLoading.
        if(pageHtml.contains("?")) {
        	pageHtml = pageHtml.substring(0, pageHtml.indexOf("?"));
        }

        net_error_view = findViewById(R.id.net_error_view);
		net_error_view.setVisibility(View.GONE);

		// Tapping the error view reloads the failed page; onPageStarted then clears the error
		// flag.
		net_error_view.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (webView != null) {
					webView.reload();
				}
			} 
        });
		
		mVideoView = (ViewGroup) findViewById(R.id.video_view);  
        pullRefreshWebView = (PullToRefreshWebView) findViewById(R.id.pull_refresh_webview);
        webView = pullRefreshWebView.getRefreshableView();
        pullRefreshWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
	            @Override
	            public void onRefresh() {
	            	if (webView != null) {	            		
	            		webView.reload();
	            	}
	            }
	        });
		
        WebSettings webSettings = webView.getSettings();  
        
        // Turn on javascript support
        webSettings.setJavaScriptEnabled(true);
        // Turn on local storage support
        webSettings.setDomStorageEnabled(true);
        // Turn off build-in zoom.
        webSettings.setBuiltInZoomControls(false);
        // Turn on wide view port support.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Turn on images support.
        webSettings.setLoadsImagesAutomatically(true);
        // Turn on file access.
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(false);
        webSettings.setAllowContentAccess(true);
        // LOAD_NO_CACHE fetches every page from the network, so reloads and back-navigation always
        // show fresh content.
        webSettings.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        
        // Set initial scale.
        webView.setInitialScale(100);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Set web view client.
        webView.setWebViewClient(new WebViewClient() {
        	@Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
            	Utility.log("shouldOverrideUrlLoading : " + urlNewString);
            	boolean isOverrided = false;
            	String encodeUrl ="";
            	Uri uri = Uri.parse(urlNewString);
            	String lastPage = "";
            	String path = uri.getPath();
            	if (path != null) {
            		// The last path segment picks the native screen. For example, the path
            		// /a/DashBoardActivity gives DashBoardActivity, and /a/b/ gives b, because
            		// split drops trailing empty strings.
            		String[] uriPath = path.split("/");
            		if (uriPath.length > 0) {
            			lastPage = uriPath[uriPath.length-1];
            		}
            	}
            	try {
					// The whole target URL is percent-encoded so it can be passed as the referer
					// parameter of the login page; if encoding fails, the referer is empty.
					encodeUrl = URLEncoder.encode(urlNewString, "UTF-8");
				} catch (Exception e) {
					encodeUrl = "";
				}
            	// The dashboard needs a stored member key. Without one the login page loads in
            	// place; with one the dashboard opens, and then a child page finishes or a
            	// top-level page returns to the main page.
            	if(lastPage.equals("DashBoardActivity")) {
            		isOverrided = true;
            		memberKey = cfg.getMemberKey();
            		if(memberKey != null && !memberKey.equals("")) {
		                final Intent itnt = new Intent(cntxt, DashBoardActivity.class);
		                cntxt.startActivity(itnt);
		                Utility.log("DashBoard ChildPage : " + childPage);
		                if(childPage){		                	
		                	finish();
		                }else{
		                	webView.loadUrl("http://shop.example/wap/index.html");
		                }
            		}else{
            			webView.loadUrl("http://shop.example/wap/user/login.html?referer="+ encodeUrl);
            		}
            	}else if (lastPage.equals("TabEtcActivity")) {
            		isOverrided = true;
            		Intent itnt = new Intent(cntxt, TabEtcActivity.class);
                    cntxt.startActivity(itnt);
            	}else{
            		// Any other navigation hides a visible error view first, so the new page is
            		// not covered by it.
            		if (is_net_error){
                		net_error_view.setVisibility(View.GONE);
                		webView.setVisibility(View.VISIBLE);
                		is_net_error = false;
                	}

					if (urlNewString.equals(SCAN_QRCODE_URL)) {
						isOverrided = true;
						Intent intent = new Intent(ShoppingmalPage.this, BarcodeScanActivity.class);
						startActivityForResult(intent, IntentIntegrator.REQUEST_CODE);
						scanNeedPagePos = AT_HOME_PAGE;
					} else if (urlNewString.equals(SCAN_BARCODE_URL)) {
						isOverrided = true;
						Intent intent = new Intent(ShoppingmalPage.this, BarcodeScanActivity.class);
						startActivityForResult(intent, IntentIntegrator.REQUEST_CODE);
						scanNeedPagePos = AT_RETURN_REFUND_PAGE;
					} else if (childPage && (urlNewString.contains("http://shop.example/wap/index.html") || urlNewString.contains("http://shop.example/mobile/index.php?act=login"))) {
						isOverrided = true;
						Intent resultData = getIntent();
						resultData.putExtra("gotoHome", true);
						setResult(RESULT_OK, resultData);
						finish();
					} else if (urlNewString.startsWith(SHARE_CONTENT_URL)) {
		                isOverrided = true;
		                // Each share field is URL-decoded; a missing field becomes an empty
		                // string.
		                shareTitle = getEncodedFieldString(urlNewString, "title");
		                shareMessage = getEncodedFieldString(urlNewString, "content");
		                shareIconUrl = getEncodedFieldString(urlNewString, "image_url");
		                shareLinkUrl = getEncodedFieldString(urlNewString, "link_url");
		                showInfoShareDialog();
		            } else if (urlNewString.startsWith(SLIDING_MENU_URL)) {
		            	isOverrided = true;
		            	String openUrl = urlNewString;
		            	// The menu URL is carried in shareTitle and copied to a final local for
		            	// the Runnable.
		            	shareTitle = getEncodedFieldString(openUrl, "open_url");
		                final String finalUrl = shareTitle;
		                String strRetMode = getEncodedFieldString(openUrl, "ret_mode");
		                // The page must supply ret_mode as an integer, because
		                // getEncodedFieldString returns an empty string when the field is absent
		                // and Integer.parseInt rejects that.
		                final int retMode = Integer.parseInt(strRetMode);
		                final String finalOpenMode = getEncodedFieldString(openUrl, "open_mode");
		                // initSlidngMenu creates and attaches views, so it is posted to the UI
		                // thread.
		                runOnUiThread(new Runnable() {
		                    @Override
		                    public void run() {
		                    	initSlidngMenu(finalUrl, finalOpenMode, retMode);
		                    }
		                });
		            }else if (urlNewString.startsWith(PULLTOREFRESH_STATE)) {
		            	isOverrided = true;		                
		                // Only the exact value true turns pull-to-refresh on; any other value,
		                // including a missing one, turns it off.
		                String state = getEncodedFieldString(urlNewString, "page_refresh");
		                if(state.equals("true")){
		                	pullRefreshWebView.setPullToRefreshEnabled(true);
		                }else{
		                	pullRefreshWebView.setPullToRefreshEnabled(false);
		                }
		            }
					

				// URLs not handled above are processed here. An invalid URL is still reported as
				// handled, so nothing loads. A valid URL either starts a child activity or loads
				// in this view.
				if (isOverrided == false) {
					if (URLUtil.isValidUrl(urlNewString)) {
						if (creatableNewWind) {
							// A shop URL whose path differs from this page and is not the main,
							// login or user-center page opens as a child. The same page and those
							// pages load in place.
							if(urlNewString.startsWith("http://shop.example/")) {
								String newPageHtml = urlNewString;
								if(newPageHtml.contains("?")) {
									newPageHtml = newPageHtml.substring(0, newPageHtml.indexOf("?"));
								}
								if((!pageHtml.equals(newPageHtml)) && (!newPageHtml.contains(MainPageSymbol))
										&& (!newPageHtml.contains("http://shop.example/wap/user/login.html"))
										&& (!newPageHtml.contains("wap/user/user-center.html"))) {
									isOverrided = true;
									Intent intent = new Intent(ShoppingmalPage.this, ShoppingmalPage.class);
									intent.putExtra("content", urlNewString);
									intent.putExtra("childPage", true);
									startActivityForResult(intent, OPENCHILD_REQCODE);
								}else{
									webView.loadUrl(urlNewString);
									// After an in-place load, the locker service is checked and,
									// if it is not running, started or stopped according to the
									// current member key.
									if(!adManager.isServiceWork(act, "com.syvania.android.service.LockerService")) {
				            			if(!memberKey.equals("")) {
				            				adManager.loadAd();		            				
											adManager.startService();
				            			}else{
				            				adManager.stopService();
				            			}		            			
				            		}
									isOverrided = true;
								}
							}else{
								// A valid non-shop URL loads in place and turns off new windows
								// for the rest of this instance's life.
								creatableNewWind = false;
								webView.loadUrl(urlNewString);
								isOverrided = true;
							}
						}else{
							webView.loadUrl(urlNewString);
							isOverrided = true;
						}
					} else {
						isOverrided = true;
					} 
				}             			
            	}
				
				return isOverrided;
            	
            }	 
            @Override
    		public void onPageStarted(WebView view, String url, Bitmap favicon) {
            	// The URL recorded at page start is what isShopPageLoaded checks before the bridge
            	// acts.
            	currentPageUrl = url;
            	is_net_error = false;
            	Utility.log("onPageStarted : " + url);
    		}
            @Override
            public void onPageFinished(WebView view, String url) {
            	// Main, profile, login-entry, login and user-center pages count as first pages,
            	// which makes onBackPressed ask for a second press before closing.
            	if(url.contains(MainPageSymbol) || url.contains(BindPageSymbol) || url.contains("http://shop.example/mobile/index.php")
						|| url.contains("http://shop.example/wap/user/login.html") || url.contains("wap/user/user-center.html")) {
            		currentPageIsFirstPage = true;
	            } else {
	            	currentPageIsFirstPage = false;
	            }
            	
            	if (pullRefreshWebView != null) {            		
            		pullRefreshWebView.onRefreshComplete();
            	}
            	Utility.log("onPageFinished : " + url + " > currentPageIsFirstPage : " + currentPageIsFirstPage);
            	// onPageStarted cleared the flag, so it is true here only if onReceivedError fired
            	// during this load; in that case the error view stays in front.
            	if (!is_net_error) {
            		net_error_view.setVisibility(View.GONE);
            		webView.setVisibility(View.VISIBLE);
            	}
            }             
            // Shows the tap-to-reload error view in place of the page and stops any refresh
            // spinner.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            	Utility.log("onReceivedError : " + failingUrl);
            	if (pullRefreshWebView != null) {            		
            		pullRefreshWebView.onRefreshComplete();
            	}
            	
            	net_error_view.setVisibility(View.VISIBLE);
            	webView.setVisibility(View.GONE);
            	is_net_error = true;
            }            
        });    
 
        // Page scripts reach AndroidBridge under the name connectHelper.
        webView.addJavascriptInterface(new AndroidBridge(this), "connectHelper");
        webView.refreshDrawableState();
        // The three openFileChooser overloads have no @Override and serve older WebView versions.
        // onShowFileChooser wraps its array callback in a single-Uri callback, so the same dialog,
        // crop and reply path serves both kinds of request.
        webChromeClient = new WebChromeClient() {
        	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
	            mUploadMessage = uploadMsg;
	            showImageSourceDialog();
	        }
        	public void openFileChooser(ValueCallback uploadMsg, String acceptType) {  
	            mUploadMessage = uploadMsg;
	            showImageSourceDialog();
	        }  
	        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {  
	            mUploadMessage = uploadMsg;
	            showImageSourceDialog();
	        }
	        @Override
	        public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
	            mUploadMessage = new ValueCallback<Uri>() {
	                @Override
	                public void onReceiveValue(Uri uri) {
	                    // A null Uri becomes a null array, which the WebView treats as a cancelled
	                    // choice.
	                    filePathCallback.onReceiveValue(uri == null ? null : new Uri[] {uri});
	                }
	            };
	            showImageSourceDialog();
	            // Returning true commits this code to call filePathCallback later, through
	            // mUploadMessage.
	            return true;
	        }
	        @Override  
            public void onShowCustomView(View view, int requestedOrientation,CustomViewCallback callback)  
            {
                // The requested orientation is ignored; the activity stays in portrait.
                onShowCustomView(view,callback);
            }  
            @Override  
            public void onShowCustomView(View view,CustomViewCallback callback)  
            {  
                super.onShowCustomView(view, callback);  
                mCustomViewCallback = callback;  
                // The video view is placed in mVideoView and brought to the front while the page
                // view is hidden.
                mVideoView.addView(view);  
                mCustomView = view;
                if(pullRefreshWebView != null){
                	pullRefreshWebView.setVisibility(View.GONE);
                }else{
                	webView.setVisibility(View.GONE);
                } 
                mVideoView.setVisibility(View.VISIBLE);
                mVideoView.bringToFront();
            }  
            @Override  
            public void onHideCustomView()  
            {  
                // Runs only if a video view is showing. It removes the view, tells the WebView it
                // is hidden and shows the pull-to-refresh page again.
                if(mCustomView != null)
                {   
                    mCustomView.setVisibility(View.GONE);  
                    mVideoView.removeView(mCustomView);
                    mCustomView = null;
                    mVideoView.setVisibility(View.GONE);  
                    if(mCustomViewCallback != null)
                    {
                        mCustomViewCallback.onCustomViewHidden();
                    } 
                    if(pullRefreshWebView != null){
	                	pullRefreshWebView.setVisibility(View.VISIBLE);
	                }
                }  
            }         	
        };
        webView.setWebChromeClient(webChromeClient);
        webView.loadUrl(pageUrl);        
	}
		
	/**
	 * On the first call, builds the sliding menu with its own WebView, loads strMenuActionUrl and
	 * opens the menu when that page finishes. Later calls ignore the URL and direction and reopen
	 * the menu only if the first load has finished. An empty or invalid URL does nothing.
	 */
	private void initSlidngMenu(String strMenuActionUrl , String slidingDirection, final int ret_mode) {
		if (!TextUtils.isEmpty(strMenuActionUrl) && URLUtil.isValidUrl(strMenuActionUrl)) {
			if(slidingMenu == null) {
				final DisplayMetrics metrics = new DisplayMetrics();
		        getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// The menu covers 80% of the screen width; for example, a 1080 pixel wide display
				// gives an 864 pixel menu.
				int behindWidth = (int) (metrics.widthPixels * 0.8);
				
				slidingMenu = new SlidingMenu(this);
				int slideMode = SlidingMenu.LEFT;
				if(slidingDirection.equals(SLIDING_MODE_RIGHT)) {
					slideMode = SlidingMenu.RIGHT;
				}
				slidingMenu.setMode(slideMode);
				slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		        slidingMenu.setShadowWidth(15);
		        slidingMenu.setShadowDrawable(R.drawable.fading_edge);
		        slidingMenu.setFadeDegree(0.0f);
		        slidingMenu.attachToActivity(this,SlidingMenu.SLIDING_CONTENT);
		        slidingMenu.setBehindWidth(behindWidth); 
		        slidingMenu.setMenu(R.layout.sliding_menu);
		        slidingMenuWebView = (WebView) findViewById(R.id.sliding_menu_webview);
		        slidingMenuWebView.setBackgroundColor(Color.BLACK);
				WebSettings webSettings = slidingMenuWebView.getSettings();  
		        
		        // Turn on javascript support
		        webSettings.setJavaScriptEnabled(true);
		        // Turn on local storage support
		        webSettings.setDomStorageEnabled(true);
		        // Turn off build-in zoom.
		        webSettings.setBuiltInZoomControls(false);
		        // Turn on wide view port support.
		        webSettings.setLoadWithOverviewMode(true);
		        webSettings.setUseWideViewPort(true);
		        // Turn on images support.
		        webSettings.setLoadsImagesAutomatically(true);
		        // Turn on file access.
		        webSettings.setAllowFileAccess(true);
		        webSettings.setSupportZoom(false);
		        webSettings.setAllowContentAccess(true);
		        webSettings.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
		        // Set initial scale.
		        slidingMenuWebView.setInitialScale(100);
		        slidingMenuWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		        // Set web view client.
		        slidingMenuWebView.setWebViewClient(new WebViewClient() {
		            @Override
		            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
		            	// Every link in the menu is reported as handled, so the menu page itself
		            	// never navigates. In call mode the decoded URL is passed to the main
		            	// page's BridgeController.resNativeDialog and the menu closes; otherwise
		            	// the link opens as a child page.
		            	if(webView != null) {
			            	if (ret_mode == RET_MODE_CALL) {
			            		try {
									urlNewString = URLDecoder.decode(urlNewString, "utf-8");
								} catch (UnsupportedEncodingException e) {
									
								}
			            		// Escaping keeps quotes or backslashes in the URL from ending the
			            		// single-quoted JavaScript string early.
			            		String callString = "javascript:BridgeController.resNativeDialog('" + escapeJsString(urlNewString) + "')";
			            		webView.loadUrl(callString);
			            		mSlideMenuHandler.sendEmptyMessage(MSG_SLIDE_MENU_CLOSE);
			            	} else {            
				            	final Intent intent = new Intent(ShoppingmalPage.this, ShoppingmalPage.class);
				                intent.putExtra("content", urlNewString);
				                intent.putExtra("childPage", true);
				                startActivityForResult(intent, OPENCHILD_REQCODE);
				            }
		            	}
		            	return true;
		            }
		            
		            @Override
		            public void onPageFinished(WebView view, String url) {
		            	// menuLoaded allows later calls to reopen the menu without loading it
		            	// again.
		            	menuLoaded = true; 
		            	progress.dismiss();
		            	mSlideMenuHandler.sendEmptyMessage(MSG_SLIDE_MENU_OPEN);
		            }
		            
		            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		                progress.dismiss();
		            }
		        });
		        
		        // The progress indicator stays up until the menu page finishes or reports an
		        // error.
		        progress.show();
		        slidingMenuWebView.loadUrl(strMenuActionUrl);
			}else{
				if(menuLoaded) {
					mSlideMenuHandler.sendEmptyMessage(MSG_SLIDE_MENU_OPEN);
				}				
			}
		}
	}

	// Whether the page shown in the main web view belongs to the shop site.
	private boolean isShopPageLoaded() {
		// The volatile field is read once, so the null check and the prefix test see the same
		// value.
		String url = currentPageUrl;
		return url != null && url.startsWith("http://shop.example/");
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal.
	private static String escapeJsString(String value) {
		// Backslashes are doubled first; otherwise the backslashes added before quotes would be
		// doubled too. For example, a'b becomes a\'b and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	 
	/**
	 * For an open message, a left-mode menu shows its main menu and any other mode shows its
	 * secondary menu; a close message shows the page content. If no menu exists, messages are
	 * ignored.
	 */
	Handler mSlideMenuHandler=new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if(slidingMenu != null) {
        		if (msg.what==MSG_SLIDE_MENU_OPEN && slidingMenu.getMode()==SlidingMenu.LEFT) {
        			slidingMenu.showMenu(true);
        		} else if (msg.what==MSG_SLIDE_MENU_OPEN) {
        			slidingMenu.showSecondaryMenu(true);
        		} else if (msg.what==MSG_SLIDE_MENU_CLOSE) {
        			slidingMenu.showContent();
        		}
        	}
        }
    };
    
    SlidingMenu slidingMenu;
    WebView slidingMenuWebView;
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);				
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {			
		if(Activity.RESULT_OK == resultCode) {
			if(requestCode == IntentIntegrator.REQUEST_CODE){
				IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
				if (result != null) {
					String strContents = result.getContents();
					if (!TextUtils.isEmpty(strContents)) {
						strContents = strContents.trim();
						// A scan from the home command acts only on QR codes. A shop URL opens a
						// child page that cannot start further windows; any other text goes to the
						// confirm dialog.
						if(scanNeedPagePos == AT_HOME_PAGE) {							
							if(QRCODE_FORMAT_NAME.equalsIgnoreCase(result.getFormatName())){
								if (strContents.startsWith("http://shop.example/")) {
					    			Intent intent = new Intent(ShoppingmalPage.this, ShoppingmalPage.class);
									intent.putExtra("childPage", true);
									intent.putExtra("creatableNewWind", false);
									intent.putExtra("content", strContents);
									startActivity(intent);
								} else {
					    			moveConfirm(strContents);
								}
							}
						} else if (scanNeedPagePos == AT_RETURN_REFUND_PAGE) {
							// A scan from the return or refund command passes only non-QR barcodes
							// to the page's setBarcode function, escaped for the string literal.
							if(!QRCODE_FORMAT_NAME.equalsIgnoreCase(result.getFormatName())) {
								if(webView != null) {
									String callString = "javascript:setBarcode('" + escapeJsString(strContents) + "')";
		            				webView.loadUrl(callString);
								}
			        		}
						}
					}
				}
			} else if (requestCode == OPENCHILD_REQCODE && data != null) {
				boolean gotoHome = data.getBooleanExtra("gotoHome", false);
				if(gotoHome) {
					if(childPage) {
						Intent resultData = getIntent();
						resultData.putExtra("gotoHome", true);
						setResult(RESULT_OK, resultData);
						finish();
					}
				}
			} else if(requestCode == FROM_CAMERA_REQCODE || requestCode == FROM_ALBUM_REQCODE) {
                Uri mSelectedFile = null;				
                String strSelectedFilePath = "";
                if(requestCode == FROM_CAMERA_REQCODE) {
                	if(!TextUtils.isEmpty(strCameraOutputFilePath )) {	
                		strSelectedFilePath = strCameraOutputFilePath;
	                }
                } else {
                	if(data != null && data.getData() != null) {
                		// Album results arrive as content Uris and are resolved to a file path
                		// through the media store.
                		strSelectedFilePath = getRealPathFromURI(data.getData());
                	}
                }
                
                if (!TextUtils.isEmpty(strSelectedFilePath)) {
                	mSelectedFile = Uri.fromFile(new File(strSelectedFilePath));
	                File outputFile = TempFileManager.makeTempFile();
		            if(outputFile != null) {
		            	strCropedFilePath = outputFile.getAbsolutePath();
		                Uri mResultImageUri = Uri.fromFile(outputFile);
		                Intent intent = new Intent("com.android.camera.action.CROP");

		                intent.setDataAndType(mSelectedFile, TYPE_IMAGE);
		                intent.putExtra("scale", true);
		                intent.putExtra("aspectX", PROFILE_IMAGE_ASPECT_X);
		                intent.putExtra("aspectY", PROFILE_IMAGE_ASPECT_Y);
		                intent.putExtra("outputX", PROFILE_IMAGE_OUTPUT_X);
		                intent.putExtra("outputY", PROFILE_IMAGE_OUTPUT_Y);
		                intent.putExtra(MediaStore.EXTRA_OUTPUT, mResultImageUri);
		                startActivityForResult(intent, CROP_REQCODE);
		            }	                
                }
            } else if(requestCode == CROP_REQCODE) {
            	// Delivers the cropped file to the waiting chooser. Both the callback and the path
            	// are cleared, so the next upload starts fresh.
            	if (mUploadMessage != null && !TextUtils.isEmpty(strCropedFilePath)) {
            		Uri myUri = Uri.fromFile(new File(strCropedFilePath));
            		mUploadMessage.onReceiveValue(myUri);
	                mUploadMessage = null;
	                strCropedFilePath = ""; 
            	}
            }
		}else{
			// Answering null on a cancel releases the page's file chooser, so a later upload
			// attempt can start.
			if(requestCode == FROM_CAMERA_REQCODE || requestCode == FROM_ALBUM_REQCODE || requestCode == CROP_REQCODE) {
				if (mUploadMessage != null) {
					mUploadMessage.onReceiveValue(null);
					mUploadMessage = null;
	            }
			} 
		}
	}
		
	/**
	 * Shows scanned text that is not a shop URL. A valid URL gets copy, cancel and open-in-browser
	 * buttons; any other text gets only an OK button. Empty text shows nothing.
	 */
	private void moveConfirm(final String siteUrl) {
		if (!TextUtils.isEmpty(siteUrl)) {
			final  Dialog confirmDialog = new Dialog(cntxt);	    			    		    	
	    	confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			confirmDialog.setContentView(R.layout.visit_confirm);			
			
			TextView tvSiteUrl = (TextView) confirmDialog.findViewById(R.id.tvSiteUrl);
			tvSiteUrl.setText(siteUrl);

			ViewGroup panelVisitConfirm = (ViewGroup) confirmDialog.findViewById(R.id.panelVisitConfirm);
			ViewGroup panelOk           = (ViewGroup) confirmDialog.findViewById(R.id.panelOk);
			
			ImageView btnCopyLink   = (ImageView) confirmDialog.findViewById(R.id.btnCopyLink);
			TextView tvWarnning     = (TextView)  confirmDialog.findViewById(R.id.tvWarnning);
			Button btnOk            = (Button)    confirmDialog.findViewById(R.id.btnOk);
			Button btnCancel        = (Button)    confirmDialog.findViewById(R.id.btnCancel);
			Button btnMoveUrlPage   = (Button)    confirmDialog.findViewById(R.id.btnMoveUrlPage);		
			
			if (URLUtil.isValidUrl(siteUrl)) {
				panelVisitConfirm.setVisibility(View.VISIBLE);
				panelOk.setVisibility(View.GONE);
				btnCopyLink.setVisibility(View.VISIBLE);
				tvWarnning.setVisibility(View.VISIBLE);
				
				btnCopyLink.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText(getResources().getString(R.string.app_name), siteUrl);
						clipboard.setPrimaryClip(clip);
						Toast.makeText(ShoppingmalPage.this, R.string.finish_copy_link, Toast.LENGTH_LONG).show();
					} 
		        });
				
				btnCancel.setOnClickListener(new OnClickListener(){					
					@Override
					public void onClick(View v) {					
						confirmDialog.dismiss();
					}        	
		        });
				
				btnMoveUrlPage.setOnClickListener(new OnClickListener(){				
					@Override
					public void onClick(View v) {
						confirmDialog.dismiss();
						try {
							// If no installed app can open the URL, the exception is caught and
							// nothing happens.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(siteUrl));
							startActivity(intent);
						} catch (Exception e) {
							
						}				
					}        	
		        });
			}else{
				panelVisitConfirm.setVisibility(View.GONE);
				panelOk.setVisibility(View.VISIBLE);
				btnCopyLink.setVisibility(View.GONE);
				tvWarnning.setVisibility(View.GONE);
				
				btnOk.setOnClickListener(new OnClickListener(){				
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
    public void onBackPressed () { 
		if (pullRefreshWebView != null) {            		
    		pullRefreshWebView.onRefreshComplete();
    	}
		if (slidingMenu != null && slidingMenu.isMenuShowing()) {
			slidingMenu.showContent();
		} else if (mCustomView != null) {
			webChromeClient.onHideCustomView();
		} else if (webView != null && webView.canGoBack()) {
			// Payment pages (Alipay, UnionPay) are left with a double back press instead of going back
            if (webView.getUrl().contains("https://mclient.alipay.com") || webView.getUrl().contains("https://mcashier.95516.com")) {
                // isFinish is true when this is the second press within two seconds of the toast,
                // so the activity finishes instead of going back.
                if (!isFinish) {
                	Toast.makeText(cntxt, getString(R.string.finish_message), Toast.LENGTH_SHORT).show();
                	FinishTimer timer = new FinishTimer(2000, 1);
                	timer.start();                		
                } else {
                	this.finish();
                }
			} else {
				webView.goBack();				
			}			
		} else if (currentPageIsFirstPage && !isFinish) {
			Toast.makeText(cntxt, getString(R.string.finish_message), Toast.LENGTH_SHORT).show();
        	FinishTimer timer = new FinishTimer(2000, 1);
        	timer.start();
		}else{						
			this.finish();
		}
    }
	
	/**
	 * Its constructor sets isFinish at once, and onFinish clears it when the given time has
	 * passed; the tick interval is unused because onTick is empty.
	 */
	class FinishTimer extends CountDownTimer{		
		public FinishTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			isFinish=true;
		}		
		@Override
		public void onTick(long millisUntilFinished) {
		}		
		@Override
		public void onFinish() {
			isFinish=false;		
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
		String encodedString = "";
		
		if (TextUtils.isEmpty(content)) {
			encodedString = "";
		} else if (TextUtils.isEmpty(fieldName)){
			encodedString = "";
		}else{
			String keyword = null;
			if (content.contains("?" + fieldName + "=")) {
				keyword = "?" + fieldName + "=";
			} else if (content.contains("&" + fieldName + "=")) {
				keyword = "&" + fieldName + "=";
			}			
			if (keyword == null) {
				encodedString = "";
			} else {
				int startPos = content.indexOf(keyword) + keyword.length();
				int endPos = content.indexOf("&", startPos);
				
				// startPos is always at least the keyword's length, so a found & is never at index
				// 0, and -1 means the value runs to the end.
				if (endPos > 0) {
					encodedString = content.substring(startPos, endPos);
				} else {
					encodedString = content.substring(startPos);
				}
				
				try {
					encodedString = URLDecoder.decode(encodedString, "utf-8");
				} catch (UnsupportedEncodingException e) {
					
				}
			}
		}
		
		return encodedString;
	}
	
	/**
	 * Opens a bottom-anchored share sheet. Each channel button shares using the fields set from
	 * the last share URL and then closes the sheet.
	 */
	private void showInfoShareDialog(){
		final Dialog customDlg = new Dialog(this, R.style.DialogTheme);
		customDlg.setContentView(R.layout.share_dialog);				

		Button cancelBtn = (Button)customDlg.findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(new OnClickListener(){				
			@Override
			public void onClick(View v) { 										
				customDlg.dismiss();
			}
	    });
		
		customDlg.findViewById(R.id.btnShareWechat).setOnClickListener(new OnClickListener(){				
			@Override
			public void onClick(View v) {
				shareWithSicialMedia(SHARE_VIA_WECHAT);					
				customDlg.dismiss();
			}        	
	    });		
		
		customDlg.findViewById(R.id.btnShareWechatCircle).setOnClickListener(new OnClickListener(){				
			@Override
			public void onClick(View v) {
				shareWithSicialMedia(SHARE_VIA_WECHATCIRCLE);					
        		customDlg.dismiss();
			}        	
	    });
		
		customDlg.findViewById(R.id.btnShareQQ).setOnClickListener(new OnClickListener(){				
			@Override
			public void onClick(View v) {
				shareWithSicialMedia(SHARE_VIA_QQ);
        		customDlg.dismiss();
			}        	
	    });
		
		customDlg.findViewById(R.id.btnShareQQzone).setOnClickListener(new OnClickListener(){				
			@Override
			public void onClick(View v) {
				shareWithSicialMedia(SHARE_VIA_QQZONE);
        		customDlg.dismiss();
			}        	
	    });
		
		customDlg.findViewById(R.id.btnShareSms).setOnClickListener(new OnClickListener(){				
			@Override
			public void onClick(View v) {
				shareWithSicialMedia(SHARE_VIA_SMS);
        		customDlg.dismiss();
			}        	
	    });
		
		// The window attributes are changed in place before show, which makes the sheet full-width
		// and pins it to the bottom with the dialog animation.
		LayoutParams layoutParams = customDlg.getWindow().getAttributes();
		layoutParams.gravity = Gravity.BOTTOM;
		layoutParams.windowAnimations = R.style.DialogAnimation;
		layoutParams.width = LayoutParams.MATCH_PARENT;
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		customDlg.show();
	} 	
	
	/**
	 * Builds a Share from the stored title, message, link and icon. The first two channels wait
	 * for the icon download and a scaled decode before sharing; if the download fails or the file
	 * is missing, nothing is shared.
	 */
	private void shareWithSicialMedia(final int shareChannel) {
		final Share share = new Share(this);
		share.setTitle(shareTitle);
		share.setMessage(shareMessage);
		share.setShareLinkUrl(shareLinkUrl);
		share.setShareIconUrl(shareIconUrl);
		
		if (shareChannel == SHARE_VIA_WECHAT || shareChannel == SHARE_VIA_WECHATCIRCLE) {
			DownloadImageTask downloadImgTask = new DownloadImageTask(this, shareIconUrl, new AnyTaskCallback () {
	            @Override
	            public void onResult(boolean success, Object result){
	                if (success) {
	                	final String imagePath = (String) result;
	                	if (!TextUtils.isEmpty(imagePath)) {	                		
	                		File imageFile = new File(imagePath);
		    				if (imageFile.exists()) {
		    					BitmapFactory.Options options = new BitmapFactory.Options();
		    	                options.inPreferredConfig = Bitmap.Config.RGB_565;
		    	                options.inJustDecodeBounds = true;
		    	                // With inJustDecodeBounds set, this decode only fills outWidth and
		    	                // outHeight and returns no bitmap.
		    	                Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
		    	                // The sample size targets an 80 pixel thumbnail from the larger
		    	                // ratio. For example, 640 by 480 gives ratios of 8 and 6, so the
		    	                // size is 8 and the result is 80 by 60; 300 by 200 gives 3.75, so
		    	                // the size is 2 and the result is 150 by 100. The decoder treats 6
		    	                // as the power of two below it.
		    	                float widthLoop = options.outWidth / 80f;
		                        float heightLoop = options.outHeight / 80f;
		                        float sampleSize = widthLoop > heightLoop ? widthLoop
		                                : heightLoop;
		                        if (sampleSize >= 8.0f){
		                            options.inSampleSize = 8;
		                        }else if (sampleSize >= 6.0f){
		                            options.inSampleSize = 6;
		                        }else if (sampleSize >= 4.0f){
		                            options.inSampleSize = 4;
		                        }else if (sampleSize >= 2.0f){
		                            options.inSampleSize = 2;
		                        }else{
		                            options.inSampleSize = 1;
		                        }
		                        options.inJustDecodeBounds = false;
		                        bitmap = BitmapFactory.decodeFile(imagePath, options);
		                        share.setShareImgBitmap(bitmap);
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
			downloadImgTask.execute("");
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
	 * Offers album or camera as the image source. Choosing either clears noImageChooseAction
	 * before the dialog closes, so only a cancel or a back dismissal answers the waiting chooser
	 * with null.
	 */
	private void showImageSourceDialog(){
		final Dialog customDlg = new Dialog(this, R.style.DialogTheme);
		customDlg.setContentView(R.layout.custom_photo_dialog); 
		customDlg.findViewById(R.id.cancel).setOnClickListener(new OnClickListener(){				
			@Override
			public void onClick(View v) { 										
				customDlg.dismiss();
			}
	    }); 
		
		customDlg.findViewById(R.id.choosephoto).setOnClickListener(new OnClickListener(){				
			@Override
			public void onClick(View v) {
				noImageChooseAction = false;
				Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(galleryIntent, FROM_ALBUM_REQCODE);						
				customDlg.dismiss();				
			}        	
	    });		
		
		customDlg.findViewById(R.id.takephoto).setOnClickListener(new OnClickListener(){				
			@Override
			public void onClick(View v) {
				noImageChooseAction = false;
				// If no camera output file can be created, nothing starts and the dialog stays
				// open.
				File cameraOutputFile = TempFileManager.makeCameraOutputFile();
				if(cameraOutputFile != null) {
					strCameraOutputFilePath = cameraOutputFile.getAbsolutePath();
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
	                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraOutputFile));
	                startActivityForResult(cameraIntent, FROM_CAMERA_REQCODE);
	        		customDlg.dismiss();	
				}
			}        	
	    });
		customDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				if (noImageChooseAction && mUploadMessage != null) {				
					mUploadMessage.onReceiveValue(null);
					mUploadMessage = null;
				}
			}
		});
		// This reset must come before show, because each opening of the dialog must start as not
		// chosen.
		noImageChooseAction = true;
		LayoutParams layoutParams = customDlg.getWindow().getAttributes();
		layoutParams.gravity = Gravity.BOTTOM;
		layoutParams.windowAnimations = R.style.DialogAnimation;
		layoutParams.width = LayoutParams.MATCH_PARENT;
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		customDlg.show();
	} 
			
	/**
	 * Reads the media store DATA column of the first result row for the Uri; the album branch of
	 * onActivityResult turns this path into a file Uri for cropping.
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
	 * The push ID is kept under pushID in the private userInfo preferences; an absent entry loads
	 * as an empty string.
	 */
	public static void loadUserInfo(Context context){
        if (context != null){
            SharedPreferences pref = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            UserInfo.mPushUserID = pref.getString("pushID", "");                    
        }
	}
 
	public static void saveUserInfo(Context context){
        if (context != null){
            SharedPreferences pref = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("pushID", UserInfo.mPushUserID);            
            // commit writes the value synchronously before returning.
            editor.commit();
        }
	}
	
	/**
	 * The WebView calls these methods on its own thread, so those that start activities or touch
	 * views post that work with runOnUiThread. Methods that change the login state or return the
	 * push token or request parameters first check that the main view's current page is on the
	 * shop host.
	 */
	private class AndroidBridge {
        Context mCtx;
        public String protocolVersion = "";
        public AndroidBridge(Context c) {
            mCtx = c;
            protocolVersion = Utility.CUR_PROTOCAL_VERSION;
        }
        
        @JavascriptInterface
        public String getProtocalVersion() {
            return protocolVersion;
        }
        
        @JavascriptInterface
        public void setMemberKey(String key){        	
        	if (!isShopPageLoaded()) {
        		return;
        	}
        	Utility.log("Web Login");
        	cfg.setMemberKey(key);
        	cfg.set("use_push", "1");
        	cfg.set("use_vibration", "1");
        	cfg.set("use_lock", "1");
        	cfg.set("use_data_network", "1");
        	
        	memberKey = key;
        }
        
        @JavascriptInterface
        public void logout(){
        	if (!isShopPageLoaded()) {
        		return;
        	}
        	cfg.setMemberKey("");
        }
        
        @JavascriptInterface 
        public boolean isLogin(){
            return !cfg.getMemberKey().equals("");
        }
        
        @JavascriptInterface 
        public String getPushToken(){
        	if (!isShopPageLoaded()) {
        		return "";
        	}
        	return UserInfo.mPushUserID;
        }
        
        @JavascriptInterface 
        public String getParams(){
            if (!isShopPageLoaded()) {
                return "";
            }
            Utility util    = Utility.getInstance(mCtx);
            Config cfg      = new Config(mCtx);						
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
        public void backToZhuike(){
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
        public void call_phone(String contactNumber) {
        	if(!TextUtils.isEmpty(contactNumber)) {
        		final String call_content = contactNumber;
        		runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	String phoneNumber = "tel:" + call_content;
                    	Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber));
                    	startActivity(dial);                    	
                    }
                });	
        	}
        }
                
        @JavascriptInterface 
		public void play_movie(String movie_url){
        	Utility.log("play_movie : " + movie_url);
			if(!TextUtils.isEmpty(movie_url)) {
				final String final_movie_url = movie_url;         
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(ShoppingmalPage.this, VideoViewActivity.class);
                        intent.putExtra("videoURL", final_movie_url);
                        String goods_url = "";
                        if (final_movie_url.contains("info_url")) {
							String[] urls=final_movie_url.split("info_url=");
							if (urls.length>1) {
								try {
									goods_url = URLDecoder.decode(urls[1], "UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
						}
                        intent.putExtra("goodsURL", goods_url);        
                        startActivity(intent);
                    }
                });
			}			
		}
        
        @JavascriptInterface 
        public void file_dialog(String type, int image_number) {
            imageUploadType = type;
            uploadImageNumber = image_number;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showImageSourceDialog();
                }
            });
        }
    }
}
