/*
 * Shows the news page named in the launching intent inside a WebView, with a back button, a
 * favorite button and a share button. onCreate reads the intent extras and calls init only when a
 * page URL is present; init registers a screen-off receiver, sets up the WebView clients and
 * buttons, and loads the page. Favorite checks and saves fill the inherited jsonRequest and call
 * request(); response() then reads the method name back out of jsonRequest to decide which reply
 * it is handling. Full-screen web video swaps outLayout for mVideoView until the back key or the
 * WebView hides it again.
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
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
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
import com.syvania.android.util.Utility;

import java.io.File;

public class NewsBrowser extends NTHTemplateActivity {

    /**
     * Channel codes passed from the share dialog buttons to shareWithSicialMedia; only their being
     * distinct matters within this class.
     */
    private static final int SHARE_VIA_WECHAT = 1;
    private static final int SHARE_VIA_WECHATCIRCLE = 2;
    private static final int SHARE_VIA_QQ = 3;
    private static final int SHARE_VIA_QQZONE = 4;
    private static final int SHARE_VIA_SMS = 5;

    /**
     * Created and registered in init, unregistered in onDestroy; stays null when init never runs,
     * which is why onDestroy checks it.
     */
    private BroadcastReceiver screenOff;

    private WebView webView;
    private String news_id;
    private String news_title;
    private String news_url;
    private String news_thumb_url;
    private ProgressBar progressBar;
    /**
     * Set to true the first time a load reaches 100% and never reset to false.
     */
    private boolean isFristLoaded = false;
    /**
     * Starts from the "favorited" extra and is updated by response(); while true, the favorite
     * button shows a toast instead of sending a save request.
     */
    private boolean isFavorited;

    /**
     * Downsampled thumbnail kept after the first WeChat share that downloads it, so later WeChat
     * shares reuse it without another download.
     */
    private Bitmap news_img_bitmap;

    private ImageButton btnBack;
    private ImageButton btnFavorite;
    private ImageButton btnShare;

    /**
     * Kept as a field so dispatchKeyEvent can call onHideCustomView on the same client the WebView
     * uses.
     */
    WebChromeClient webChromeClient;
    private ViewGroup outLayout;
    private ViewGroup mVideoView;
    /**
     * Non-null exactly while a full-screen custom view is shown; the back key and onHideCustomView
     * both test it.
     */
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utility.log("CommonBrowser::onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newsbrowser);

        // Lets the page show over the lock screen; the screen-off receiver set up in init closes
        // the page when the screen turns off.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        ADManager.getInstance(this);
        if (!util.isOnline() ) {
            Utility.log("CommonBrowser::onCreate - Can not access Internet.");
            Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            finish();
        }
        // 获得传入的参数
        Intent intent = super.getIntent();
        news_id = intent.getStringExtra("news_id");
        news_title = intent.getStringExtra("news_title");
        news_url = intent.getStringExtra("page_url");
        news_thumb_url = intent.getStringExtra("news_thumb_url");
        isFavorited = intent.getBooleanExtra("favorited", false);

        Utility.log("sitePage : " + news_url);
        // A null or empty page_url closes the activity without calling init, so no receiver is
        // registered and webView stays null.
        if (TextUtils.isEmpty(news_url)) {
            finish();
        } else {
            this.init();
        }
    }

    private void init() {
        // The init function

        // 接受屏锁广播
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenOff = new BroadcastReceiver() {
            // The filter only admits ACTION_SCREEN_OFF, so this comparison guards against any
            // other action reaching onReceive.
            public static final String action = Intent.ACTION_SCREEN_OFF;

            @Override
            public void onReceive(Context context, Intent intent) {
                Utility.log("NTHBrowser.screenOff.onReceive  :" + intent.getAction());
                if (intent.getAction().equals(action)) {
                    finish();
                }
            }
        };
        this.registerReceiver(screenOff, filter);

        outLayout = (ViewGroup) findViewById(R.id.outLayout);
        mVideoView = (ViewGroup) findViewById(R.id.video_view);

        progressBar = (ProgressBar) findViewById(R.id.browserProgressBar);

        webView = (WebView) findViewById(R.id.borwserWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach JSObject as window.jsObject; its methods are called off the main
        // thread, which is why each one posts its work to the main looper.
        webView.addJavascriptInterface(new JSObject(), "jsObject");
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // LOAD_NO_CACHE makes every load ignore cached responses and fetch from the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webChromeClient = new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // At 100 the bar is hidden; any lower value shows it again if it was hidden, for
                // example when a followed link starts loading after an earlier page finished, and
                // then updates the bar's value.
                if (progress == 100) {
                    if (!isFristLoaded) {
                        isFristLoaded = true;
                    }

                    // Hide progress when finished
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(progress);
                }
            }

            @Override
            public void onShowCustomView(View view, int requestedOrientation,
                    CustomViewCallback callback) {
                // The requested orientation is ignored; both overloads end in the same show logic.
                onShowCustomView(view, callback);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                mCustomViewCallback = callback;
                // The WebView's view goes into mVideoView while outLayout is hidden, so the video
                // fills the screen; mCustomView and the callback are recorded for the later hide.
                mVideoView.addView(view);
                mCustomView = view;
                outLayout.setVisibility(View.GONE);
                mVideoView.setVisibility(View.VISIBLE);
                mVideoView.bringToFront();
            }

            @Override
            public void onHideCustomView() {
                // A hide request with nothing shown does nothing, so the stored callback is never
                // used before a show has set it.
                if (mCustomView == null)
                    return;
                mCustomView.setVisibility(View.GONE);
                mVideoView.removeView(mCustomView);
                mCustomView = null;
                mVideoView.setVisibility(View.GONE);
                // The WebView is told the view is gone only after it has been removed from
                // mVideoView.
                mCustomViewCallback.onCustomViewHidden();
                outLayout.setVisibility(View.VISIBLE);
            }

        };
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Utility.log("url : " + url);

                // quit the current page, and open a new page in the same webview.
                if (url.indexOf("goods_id") != -1) {
                    final Intent intent = new Intent(NewsBrowser.this,
                            ShoppingmalPage.class);
                    intent.putExtra("content", url);
                    intent.putExtra("childPage", true);
                    NewsBrowser.this.startActivity(intent);
                    NewsBrowser.this.finish();
                } else {
                    view.loadUrl(url);
                }

                return true;
            }
        });
        webView.setDownloadListener(new DownloadListener(){
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are not saved here; the URL and its MIME type are handed to whatever
                // app answers ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                startActivity(intent);
            }
        });
        webView.loadUrl(news_url);

        btnBack = (ImageButton) findViewById(R.id.btnNewsBack);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnFavorite = (ImageButton) findViewById(R.id.btnNewsFavorite);
        btnFavorite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An item already marked as favorited sends no request and only repeats the
                // already-saved message.
                if (isFavorited) {
                    Toast.makeText(cntxt, R.string.already_share_news, Toast.LENGTH_LONG).show();
                } else {
                    addNewsToFavorites();
                }
            }
        });

        btnShare = (ImageButton) findViewById(R.id.btnNewsShare);
        btnShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showInfoShareDialog();
            }
        });

        // When the intent already says favorited, the server check is skipped; otherwise
        // hideProgress is set to true only for the duration of the request call.
        if (isFavorited) {
            btnFavorite.setImageResource(R.drawable.browser_favorite_ok);
        } else {
            hideProgress = true;
            checkFavoriteStatus();
            hideProgress = false;
        }
    }

    /**
     * Sends the getMemberToNews query for this news item and member key; response() recognises the
     * reply by that method name. If building the request throws, the stack trace is printed and no
     * request is sent.
     */
    private void checkFavoriteStatus() {
        try {
            jsonRequest = util.getDefaultParams();
            jsonRequest.put("method", "getMemberToNews");
            jsonRequest.put("news_id", news_id);
            jsonRequest.put("memberKey", cfg.getMemberKey());
            request();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape as checkFavoriteStatus but with method saveNewsToMember, which response() handles
     * in its second branch.
     */
    private void addNewsToFavorites() {
        try {
            jsonRequest = util.getDefaultParams();
            jsonRequest.put("method", "saveNewsToMember");
            jsonRequest.put("news_id", news_id);
            jsonRequest.put("memberKey", cfg.getMemberKey());
            request();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void response() {
        super.response();

        if (needLogin) {
            return;
        }

        try {
            if (jsonRequest.get("method").toString().equals("getMemberToNews")) {
                if (jsonResponse.get("result").toString().equals("OK")) {
                    String result = jsonResponse.get("message").toString();
                    // The status is a case-insensitive "YES" in the message; any other message
                    // marks the item as not favorited and restores the normal icon.
                    if (result.equalsIgnoreCase("YES")) {
                        isFavorited = true;
                        btnFavorite.setImageResource(R.drawable.browser_favorite_ok);
                    } else {
                        isFavorited = false;
                        btnFavorite.setImageResource(R.drawable.btn_browser_favorite);
                    }
                }
            } else if (jsonRequest.get("method").toString().equals("saveNewsToMember")) {
                // A result other than "OK" is not always a failure: the "ALREADY_SAVED" message is
                // treated the same as a successful save, while any other message is shown to the
                // user as it was received.
                if (jsonResponse.get("result").toString().equals("OK")) {
                    Toast.makeText(NewsBrowser.this, R.string.success_share_news,
                           Toast.LENGTH_LONG).show();
                    isFavorited = true;
                    btnFavorite.setImageResource(R.drawable.browser_favorite_ok);
                } else {
                    String msg = jsonResponse.get("message").toString();
                    if (msg.equals("ALREADY_SAVED")) {
                        isFavorited = true;
                        Toast.makeText(NewsBrowser.this, R.string.already_share_news,
                               Toast.LENGTH_LONG).show();
                        btnFavorite.setImageResource(R.drawable.browser_favorite_ok);
                    } else {
                       Toast.makeText(NewsBrowser.this, msg,
                               Toast.LENGTH_LONG).show();
                    }

                }
            }
        } catch (Exception e) {
            // Any exception while reading the reply, such as a missing key, ends in closeMsg with
            // the generic error string.
            e.printStackTrace();
            closeMsg(getString(R.string.error_message));
        }

    }



    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-up of Back acts: it first closes a full-screen video if one is shown,
        // otherwise it finishes. A Back key-down returns false without reaching super, because the
        // && short-circuits; every other key goes to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (mCustomView != null)
                webChromeClient.onHideCustomView();
            else
                NewsBrowser.this.finish();
            return true;
        } else {
            return event.getKeyCode() != KeyEvent.KEYCODE_BACK && super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onDestroy() {
        Utility.log("CommonBrowser::onDestroy()");
        // The WebView is destroyed and nulled, and the receiver is unregistered only when init
        // created it.
        super.onDestroy();

        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        if (screenOff != null) {
            this.unregisterReceiver(screenOff);
        }

    }

    private void showInfoShareDialog() {
        // Each channel button in the dialog shares through shareWithSicialMedia and then dismisses
        // the dialog; Cancel only dismisses it.
        final Dialog customDlg = new Dialog(this, R.style.DialogTheme);
        customDlg.setContentView(R.layout.share_dialog);
        Button cancelBtn = (Button) customDlg.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDlg.dismiss();
            }
        });
        // WeChat share
        customDlg.findViewById(R.id.btnShareWechat).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        shareWithSicialMedia(SHARE_VIA_WECHAT);
                        customDlg.dismiss();
                    }
                });

        // WeChat circle (friend) share
        customDlg.findViewById(R.id.btnShareWechatCircle).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        shareWithSicialMedia(SHARE_VIA_WECHATCIRCLE);
                        customDlg.dismiss();
                    }
                });

        // QQ share
        customDlg.findViewById(R.id.btnShareQQ).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        shareWithSicialMedia(SHARE_VIA_QQ);
                        customDlg.dismiss();
                    }
                });

        // QQ zone share
        customDlg.findViewById(R.id.btnShareQQzone).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        shareWithSicialMedia(SHARE_VIA_QQZONE);
                        customDlg.dismiss();
                    }
                });

        // SMS share
        customDlg.findViewById(R.id.btnShareSms).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        shareWithSicialMedia(SHARE_VIA_SMS);
                        customDlg.dismiss();
                    }
                });

        // The window attributes are changed in place before show(), which places the dialog at the
        // bottom at full width with its own animation.
        customDlg.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        customDlg.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        customDlg.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        customDlg.getWindow().getAttributes().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        customDlg.show();
    }

    private void shareWithSicialMedia(int shareChannel) {
        final Share share = new Share(this);
        share.setTitle(getString(R.string.title_share_news));
        share.setMessage(news_title);
        share.setShareLinkUrl(news_url);
        share.setShareIconUrl(news_thumb_url);

        // WeChat channels attach an image. A cached bitmap is used at once; otherwise, if there is
        // a thumbnail URL, the share waits for an async download; with no URL the share goes out
        // without an image. QQ, QQ zone and SMS share right away and use only the icon URL.
        if ( shareChannel == SHARE_VIA_WECHAT || shareChannel == SHARE_VIA_WECHATCIRCLE ) {
            if (news_img_bitmap != null) {
                share.setShareImgBitmap(news_img_bitmap);
                if (shareChannel == SHARE_VIA_WECHAT) {
                    share.customWeChat();
                } else if (shareChannel == SHARE_VIA_WECHATCIRCLE) {
                    share.customWeChatCircle();
                }
            } else {
                if (!TextUtils.isEmpty(news_thumb_url)) {
                    DownloadImageTask downloadImgTask = new DownloadImageTask(this, news_thumb_url,
                            new AnyTaskCallback() {
                                // A failed download still shares without an image, but an empty
                                // path or a missing file returns early and no share happens.
                                public void onResult(boolean result, Object data) {
                                    Bitmap shareBitmap = null;
                                    if (result) {
                                        String imgPath = (String)data;
                                        if (TextUtils.isEmpty(imgPath)) {
                                            return ;
                                        }

                                        File imgFile = new File(imgPath);
                                        if (!imgFile.exists()) {
                                            return ;
                                        }

                                        // Read the image size first to pick a sample size for an ~80px thumbnail
                                        BitmapFactory.Options options = new BitmapFactory.Options ();
                                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                                        options.inJustDecodeBounds = true;
                                        BitmapFactory.decodeFile(imgPath, options);
                                        // Picks the larger side ratio against 80 pixels. For
                                        // example, 640x480 gives ratios of 8 and 6, so scale is 8
                                        // and inSampleSize is 8, which decodes to 80x60; 300x200
                                        // gives 3.75, so inSampleSize is 2, which decodes to
                                        // 150x100. BitmapFactory rounds a non-power-of-two sample
                                        // size down, so 6 behaves like 4.
                                        float widthScale = options.outWidth / 80f;
                                        float heightScale = options.outHeight / 80f;
                                        float scale = widthScale > heightScale ? widthScale : heightScale;
                                        if (scale >= 8.0f) {
                                            options.inSampleSize = 8;
                                        } else if (scale >= 6.0f) {
                                            options.inSampleSize = 6;
                                        } else if (scale >= 4.0f) {
                                            options.inSampleSize = 4;
                                        } else if (scale >= 2.0f) {
                                            options.inSampleSize = 2;
                                        } else {
                                            options.inSampleSize = 1;
                                        }

                                        options.inJustDecodeBounds = false;

                                        shareBitmap = BitmapFactory.decodeFile(imgPath, options);
                                        share.setShareImgBitmap(shareBitmap);
                                        // Cached so later WeChat shares skip the download and
                                        // decode.
                                        news_img_bitmap = shareBitmap;
                                    }

                                    if ( shareChannel == SHARE_VIA_WECHAT ) {
                                        share.customWeChat();
                                    } else if ( shareChannel == SHARE_VIA_WECHATCIRCLE ) {
                                        share.customWeChatCircle();
                                    }
                                }
                            });
                    downloadImgTask.execute("");
                } else {
                    if ( shareChannel == SHARE_VIA_WECHAT ) {
                        share.customWeChat();
                    } else if ( shareChannel == SHARE_VIA_WECHATCIRCLE ) {
                        share.customWeChatCircle();
                    }
                }
            }
        } else if ( shareChannel == SHARE_VIA_QQ ) {
            share.customQQ();
        } else if ( shareChannel == SHARE_VIA_QQZONE ) {
            share.customQQZone();
        } else if ( shareChannel == SHARE_VIA_SMS ) {
            share.customSms();
        }
    }

    private class JSObject {
        /**
         * A single Share instance serves every call that page scripts make through this bridge
         * object.
         */
        private Share share = new Share(cntxt);

        public JSObject() {
        }

        @JavascriptInterface
        public void weChat(){
            // The post moves the work onto the main thread; the share runs only when onOpenedHost
            // returns true for the WebView and the news URL.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (onOpenedHost(webView, news_url)) JSObject.this.share.weChat();
                }
            });
        }

        @JavascriptInterface
        public void weChatCircle(){
            // Same thread hop and onOpenedHost check as weChat, sharing to WeChat Circle instead.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (onOpenedHost(webView, news_url)) JSObject.this.share.weChatCircle();
                }
            });
        }

        @JavascriptInterface
        public void notification(final String msg){
            // Shows the message passed in by page script through NTHNotification, under the same
            // onOpenedHost check as the share methods.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (onOpenedHost(webView, news_url)) NTHNotification.show(cntxt, msg);
                }
            });
        }

    }
}
