/*
 * Shares a link to WeChat chats or Moments, QQ, Qzone or SMS, in one of two styles. The plain
 * methods use a random slogan from randomWord, the fixed description and the short URL read from
 * cfg under shortUrl. The custom methods use the title, message, link, icon URL and bitmap set
 * through the setters beforehand, and drop any that are empty. Each WeChat, QQ and Qzone call
 * first writes SHARE_MODE to cfg and resets SHARE_RESULT to an empty string. The QQ and Qzone
 * listeners later set SHARE_RESULT to OK on completion and back to empty on cancel or error, so
 * other code can read both keys from cfg.
 */
package com.syvania.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.syvania.android.app.R;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class Share {
	private Context cntxt;
	private Activity act;
	private Config cfg;
	/**
	 * Default image URL for the plain QQ and Qzone shares; the custom ones use shareIconUrl
	 * instead.
	 */
	private final String ICON_URL = "http://cdn.shop.example/img/share-icon.png";
	private final String QQ_APP_ID = "YOUR_QQ_APP_ID";	
	public static final String WEIXIN_ID = "YOUR_WEIXIN_APP_ID";
	/**
	 * getRandom picks one of these twelve entries as the title of each plain share and the start
	 * of the plain SMS text.
	 */
	private String[] randomWord = new String[]{
			"[丝路购]聚海外精品，供品质生活！",
			"[丝路购]全球狂欢节，剁手要趁早",
			"[丝路购]海外直采，品牌专供",
			"[丝路购]全球好货，轻奢购物！!",
			"[丝路购]有逼格，好生活",
			"[丝路购]进口尖货，海外当地价！",
			"[丝路购]全球购！",
			"[丝路购]海淘新势力！",
			"[丝路购]连接世界的纽带！",
			"[丝路购]世界这么大，丝路就购了！",
			"[丝路购]悉心甄选，只为汇集世界极优奇珍！",
			"[丝路购]您海淘的私人专属!"			
	};
	/**
	 * Read only by the custom methods, which skip each one when it is null or empty, so set them
	 * before calling any custom share.
	 */
	private String title;
	private String message;
	private String shareLinkUrl;
	private String shareIconUrl;
	/**
	 * customWeChatShare fills this with a drawable when it is null, so later custom WeChat shares
	 * reuse that icon until a new bitmap is set.
	 */
	private Bitmap shareImgBitmap;
	private IWXAPI api;
	/**
	 * Rebuilt by every QQ and Qzone share; the worker threads use a final local copy of it, not
	 * this field.
	 */
	private Bundle params;
	/**
	 * Given to the WeChat API's handleIntent on each WeChat share, so set it before weChat or
	 * customWeChat is called.
	 */
	private IWXAPIEventHandler handler;
	/**
	 * Used as the description or summary of every plain WeChat, QQ and Qzone share.
	 */
	private String description = "丝路购商城是示例电子商务有限公司推出的一款境外购物的APP,您可以在商城上畅游世界，找到您满意的商品。";
	
	/**
	 * The context is cast to Activity, so passing any other kind of Context throws
	 * ClassCastException here.
	 */
	public Share(Context context) {
		cntxt = context;
		act = (Activity)cntxt;
		cfg = new Config(cntxt);
	}
	
	public void setTitle(String str) {
		title = str;
	}
	
	public String getTitle() {
		return title;
	}	
	
	public void setMessage(String str) {
		message = str;
	}		
	
	public String getMessage() {
		return message;
	}
	
	public void setShareLinkUrl(String str) {
		shareLinkUrl = str;
	}			
	
	public String getShareLinkUrl() {
		return shareLinkUrl;
	}
	
	public void setShareIconUrl(String str) {
		shareIconUrl = str;
	}	
	
	public String getShareIconUrl() {
		return shareIconUrl;
	}	
	
	public void setShareImgBitmap(Bitmap bp) {
		shareImgBitmap = bp;
	}		
	
	public Bitmap getShareImgBitmap() {
		return shareImgBitmap;
	}	
	
	/**
	 * 取得[0 ,(randomWord.length-1)之間的整數]
	 */
	private int getRandom() {
		// Math.random() is in [0,1), so the result runs from 0 to length-1; for example 0.95 × 12
		// = 11.4 truncates to 11, the last index.
		int min=0, max=randomWord.length;
	    return (int)(Math.random()*(max-min))+min;
	}
	
	public void setWeiXinHandler(IWXAPIEventHandler hdlr) {
		handler = hdlr;
	}
	
	/**
	 * WXSceneSession sends to a chat; weChatCircle passes WXSceneTimeline to post to Moments
	 * instead.
	 */
	public void weChat() {
		cfg.set("SHARE_MODE", "WEIXIN");
		weChatShare(SendMessageToWX.Req.WXSceneSession);
	}
	
	public void weChatCircle() {
		cfg.set("SHARE_MODE", "WEIXIN_CIRCLE");
		weChatShare(SendMessageToWX.Req.WXSceneTimeline);
	}
	
	private void weChatShare(int type) {
		// SHARE_RESULT is cleared, but the WeChat path never sets it to OK, since any result goes
		// through handler.
		cfg.set("SHARE_RESULT", "");
		try {
			// A fresh API object is created and registered on every share before the Activity's
			// current intent is passed to handler.
			api = WXAPIFactory.createWXAPI(cntxt, WEIXIN_ID, false);
			api.registerApp(WEIXIN_ID);			
			api.handleIntent(act.getIntent(), handler);
			
			WXWebpageObject webpage = new WXWebpageObject();
			// The link comes from cfg each time, so the current short URL is the one shared.
			webpage.webpageUrl = cfg.getEnt("shortUrl");			
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = randomWord[getRandom()];
			msg.description = description;
			// The thumbnail is decoded from a bundled drawable on each call.
			Bitmap thumb = BitmapFactory.decodeResource(cntxt.getResources(), R.drawable.logobigsize);
			msg.setThumbImage(thumb);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The millisecond timestamp gives each request its own transaction id.
			req.transaction = "webpage" + System.currentTimeMillis();
			req.message = msg;
			req.scene = type;
			// sendReq's boolean result is only logged; any exception in these steps is caught and
			// printed, and the share is dropped.
			Utility.log("weChatShare[" + type + "] : " + api.sendReq(req));		
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	
	public void qq() {
		cfg.set("SHARE_MODE", "QQ");
		cfg.set("SHARE_RESULT", "");
		try {			 
			// The background thread sends the bundle built here, even when a later share call
			// replaces params first.
			params = new Bundle();
			params.putString("title", randomWord[getRandom()]);			
			params.putString("targetUrl", cfg.getEnt("shortUrl"));
			params.putString("summary", description);
			params.putString("imageUrl", ICON_URL);
			params.putString("appName", cntxt.getString(R.string.app_name));	
			params.putInt("req_type", 1);
			params.putInt("cflag", 0);
			QQAuth mQQAuth = QQAuth.createInstance(QQ_APP_ID, cntxt);
			// The share runs on a new thread, so qq returns before the QQ result arrives through
			// the listener.
			final QQShare mQQShare = new QQShare(cntxt, mQQAuth.getQQToken());
			final Bundle sent = params;
			new Thread(new Runnable() {
	            @Override
	            public void run() {
	            	mQQShare.shareToQQ(act, sent, new IUiListener() {						
						@Override
						public void onCancel() {
							cfg.set("SHARE_RESULT", "");
						}
						@Override
						public void onComplete(Object response) {							
							// Only onComplete writes OK; cancel and error leave SHARE_RESULT
							// empty, the same value set before the share began.
							cfg.set("SHARE_RESULT", "OK");
						}
						@Override
						public void onError(UiError error) {
							cfg.set("SHARE_RESULT", "");
						}
					});
	            }
	        }).start();
		} catch (Exception ee) {
			ee.printStackTrace();
		}

	}
	
	public void qqZone() {
		cfg.set("SHARE_MODE", "QQ_ZONE");
		cfg.set("SHARE_RESULT", "");
		try {
			params = new Bundle();			    
			// Qzone takes its own request type and its image as a list, not the single imageUrl
			// string used for QQ.
			params.putInt("req_type", 0);
		    params.putString("title", randomWord[getRandom()]);
		    params.putString("summary", description);
		    params.putString("targetUrl", cfg.getEnt("shortUrl"));

		    params.putString("imageUrl", ICON_URL);
		    ArrayList<String> imageUrls = new ArrayList<String>();
		    imageUrls.add(ICON_URL);
		    // A Bundle keeps one value per key, so this list replaces the imageUrl string put just
		    // above.
		    params.putStringArrayList("imageUrl", imageUrls);		  
	        final Tencent mTencent = Tencent.createInstance(QQ_APP_ID, act); 
	        final Bundle sent = params;
	        new Thread(new Runnable() {
	            @Override
	            public void run() {
	            	mTencent.shareToQzone(act, sent, new IUiListener() {
						@Override
						public void onCancel() {
							cfg.set("SHARE_RESULT", "");
						}
						@Override
						public void onError(UiError e) {
							cfg.set("SHARE_RESULT", "");
						}				
						@Override
						public void onComplete(Object response) {							
							cfg.set("SHARE_RESULT", "OK");
						}
					});
	            }
	        }).start();
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	
	public void sms() {
		// The smsto: URI has no number, so the user picks the recipient in the messaging app.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		// The body is a random slogan, a space, then the short URL from cfg.
		intent.putExtra("sms_body", randomWord[getRandom()] + " " + cfg.getEnt("shortUrl"));
		cntxt.startActivity(intent);		
	}
	
	/////////////以下為自定义ivew分享接口/////////////////
	public void customWeChat() {
		// Same modes and scenes as weChat and weChatCircle, but the content comes from the
		// setters.
		cfg.set("SHARE_MODE", "WEIXIN");
		customWeChatShare(SendMessageToWX.Req.WXSceneSession);
	}
	
	public void customWeChatCircle() {
		cfg.set("SHARE_MODE", "WEIXIN_CIRCLE");
		customWeChatShare(SendMessageToWX.Req.WXSceneTimeline);
	}
	
	private void customWeChatShare(int type) {
		cfg.set("SHARE_RESULT", "");
		try {
			api = WXAPIFactory.createWXAPI(cntxt, WEIXIN_ID, false);
			api.registerApp(WEIXIN_ID);			
			api.handleIntent(act.getIntent(), handler);
			
			WXWebpageObject webpage = new WXWebpageObject();
			// An empty link leaves webpageUrl unset rather than falling back to the cfg short URL.
			if (!TextUtils.isEmpty(shareLinkUrl))
				webpage.webpageUrl = shareLinkUrl;			
			WXMediaMessage msg = new WXMediaMessage(webpage);
			if (!TextUtils.isEmpty(title))
				msg.title = title;
			if (!TextUtils.isEmpty(message))
				msg.description = message;
			// With no bitmap set, the bundled share icon is decoded and stored in shareImgBitmap;
			// the second check covers a decode that returns null.
			if (shareImgBitmap == null) 
				shareImgBitmap = BitmapFactory.decodeResource(cntxt.getResources(), R.drawable.icon_share);
			if (shareImgBitmap != null) 
				msg.setThumbImage(shareImgBitmap);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = "webpage" + System.currentTimeMillis();
			req.message = msg;
			req.scene = type;
			Utility.log("weChatShare[" + type + "] : " + api.sendReq(req));		
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	
	public void customQQ() {
		cfg.set("SHARE_MODE", "QQ");
		cfg.set("SHARE_RESULT", "");
		try {			 
			params = new Bundle();
			// Empty fields are left out of the bundle, so the QQ SDK sees no key for them.
			if (!TextUtils.isEmpty(title))
				params.putString("title", title);			
			if (!TextUtils.isEmpty(message))
				params.putString("summary", message);
			if (!TextUtils.isEmpty(shareLinkUrl))
				params.putString("targetUrl", shareLinkUrl);
			if (!TextUtils.isEmpty(shareIconUrl))
				params.putString("imageUrl", shareIconUrl);
			// The app name is always sent, whatever the setters hold.
			params.putString("appName", cntxt.getString(R.string.app_name));	
			params.putInt("req_type", 1);
			params.putInt("cflag", 0);
			QQAuth mQQAuth = QQAuth.createInstance(QQ_APP_ID, cntxt);
			final QQShare mQQShare = new QQShare(cntxt, mQQAuth.getQQToken());
			// As in qq, the thread is given this call's bundle.
			final Bundle sent = params;
			new Thread(new Runnable() {
	            @Override
	            public void run() {
	            	mQQShare.shareToQQ(act, sent, new IUiListener() {						
						@Override
						public void onCancel() {
							cfg.set("SHARE_RESULT", "");
						}
						@Override
						public void onComplete(Object response) {							
							cfg.set("SHARE_RESULT", "OK");
						}
						@Override
						public void onError(UiError error) {
							cfg.set("SHARE_RESULT", "");
						}
					});
	            }
	        }).start();
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	
	public void customQQZone() {
		cfg.set("SHARE_MODE", "QQ_ZONE");
		cfg.set("SHARE_RESULT", "");
		try {
			params = new Bundle();			    
			params.putInt("req_type", 0);
			if (!TextUtils.isEmpty(title))   
				params.putString("title", title);
			if (!TextUtils.isEmpty(message))     
				params.putString("summary", message);
			if (!TextUtils.isEmpty(shareLinkUrl))   
				params.putString("targetUrl", shareLinkUrl);
		    if (!TextUtils.isEmpty(shareIconUrl))   
		    	params.putString("imageUrl", shareIconUrl);
		    // When shareIconUrl is empty, an empty list is still put under imageUrl.
		    ArrayList<String> imageUrls = new ArrayList<String>();
		    // This list replaces the put above under the same key.
		    if (!TextUtils.isEmpty(shareIconUrl))
		    	imageUrls.add(shareIconUrl);
		    params.putStringArrayList("imageUrl", imageUrls);		  
	        final Tencent mTencent = Tencent.createInstance(QQ_APP_ID, act); 
	        final Bundle sent = params;
	        // Like qqZone, the Qzone call runs off the calling thread and reports only through
	        // SHARE_RESULT.
	        new Thread(new Runnable() {
	            @Override
	            public void run() {
	            	mTencent.shareToQzone(act, sent, new IUiListener() {
						@Override
						public void onCancel() {
							cfg.set("SHARE_RESULT", "");
						}
						@Override
						public void onError(UiError e) {
							cfg.set("SHARE_RESULT", "");
						}				
						@Override
						public void onComplete(Object response) {							
							cfg.set("SHARE_RESULT", "OK");
						}
					});
	            }
	        }).start();
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	
	public void customSms() {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		// An unset part is left empty. For example, title "A", message null and link "u" give "A:, u".
		intent.putExtra("sms_body", (title == null ? "" : title) + ":" + (message == null ? "" : message) + ", "
				+ (shareLinkUrl == null ? "" : shareLinkUrl));
		cntxt.startActivity(intent);		
	}
}
