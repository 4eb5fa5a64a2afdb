/*
 * Holds the push user id that GetShoppingKeyTask sends as push_token.
 */
package com.syvania.android.buyer;

public class UserInfo {
	public static String mPushUserID;
}
