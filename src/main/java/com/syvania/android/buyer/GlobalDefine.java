/*
 * Holds compile-time constants shared by the buyer code: a multipart boundary, a debug flag and
 * the server URLs.
 */
package com.syvania.android.buyer;

public final class GlobalDefine {

	public final static class Consts {
		public static final String boundary = "--WebKitFormBoundaryBdg4DWHAHUooMOip";
	}
	
	public final static class CommonState {
		public static final boolean debug_mode = true;
	}
	
	public final static class SiteURLs {
		/**
		 * Most URLs are built on hostURL, but checkBuyerURLFormat and getBuyerURLFormat are full
		 * HTTPS literals, so changing hostURL does not change them.
		 */
		public static final String hostURL = "http://api.shop.example/";
		public static final String zhuikeLoginURL = hostURL + "mobile/index.php";
		/**
		 * {zhuikeKey} and {pushToken} are literal brace tokens, not String.format patterns like
		 * the %s ones below.
		 */
		public static final String zhuieLoginURI = hostURL + "mobile/index.php?act=login&op=zhuike&client=android&zhuikeKey={zhuikeKey}&push_token={pushToken}";
		public static final String uploadPictureURL = hostURL + "mobile/index.html?act=upload";
			
		public static final String apiBaseURL = hostURL + "mobile/index.php";
		public static final String checkBuyerURLFormat = "https://api.shop.example/mobile/index.php?act=member_index";
		public static final String getBuyerURLFormat = "https://api.shop.example/mobile/index.php?act=login&op=from_zhuike_key";
		
		public static final String apiURL = hostURL + "mobile/index.html";
		
		public static final String loginURL = hostURL + "wap/user/login.html";
		
		public static final String homePageURL = hostURL + "wap/index.html";
		
		/**
		 * Each %s takes one argument through String.format; for example, an argument of 10 gives
		 * order-list.html?state_type=10.
		 */
		public static final String orderPageURLFormat = hostURL + "wap/order/order-list.html?state_type=%s";
		public static final String returnRefundPageURLFormat = hostURL + "wap/order/return-refund.html?state_type=%s";
		public static final String oneVoneChatURLFormat = hostURL + "wap/chat/chat.html?member_id=%s";
		
		/**
		 * Unlike its neighbours, this is a relative path without hostURL.
		 */
		public static final String userInfoURL = "wap/user/user-center.html";
		
		public static final String userInfoBindURL = hostURL + "wap/user/fill-profile.html";		
	}
	
}
