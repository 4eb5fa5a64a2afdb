/*
 * Parses a push notification JSON object into public fields. Only the fields that belong to its
 * type are filled; the rest keep empty or zero defaults. The type, state and refund codes are
 * compared through the typeIs, orderTypeIs and refundTypeIs helpers.
 */
package com.syvania.android.buyer;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationInfo {
	public static int NOTIFICATION_NOTHING = -1;
	public static int NOTIFICATION_CHAT = 0;
	public static int NOTIFICATION_ORDER = 1;
	public static int NOTIFICATION_REFUND = 2;
	/**
	 * typeIsWeiXin recognises a weixin notification, but the constructor reads no extra fields for
	 * it.
	 */
	public static int NOTIFICATION_WEIXIN = 3;

	// For type: CHAT
	public String from_id;
	public String msg;

	// For type: ORDER
	public String order_id;
	public int state;  // 10:未付款  20:已付款  30:已发货  40:交易成功  0:已取消 
	public static int ORDER_NEW = 10;
	public static int ORDER_PAID = 20;
	public static int ORDER_SENT = 30;
	public static int ORDER_SUCCESS = 40;
	public static int ORDER_CANCEL = 0;
	
	// For type: REFUND
	public String refund_id;	
	public int refund_type; // 1:退款 2:退货
	public static int REFUND_REFUND = 1;
	public static int REFUND_RETURN = 2;
	
	public int type;

	public NotificationInfo(JSONObject jsonObject) {
		from_id = "";
		msg = "";
		order_id = "";
		// state defaults to 0, which equals ORDER_CANCEL. So orderTypeIsCancel is true for any
		// notification without a state, including ones that are not orders.
		state = 0;
		refund_id = "";
		refund_type = 0;
		type = NOTIFICATION_NOTHING;
		
		// A null object leaves type as NOTIFICATION_NOTHING.
		if (jsonObject != null) {
			// A JSONException, e.g. a non-numeric state, stops parsing but keeps the fields
			// already read. So type may be set while later fields still hold their defaults.
			try {
				type = NOTIFICATION_NOTHING;
				// A missing type stays NOTIFICATION_NOTHING. An unknown number is kept as it is
				// and matches none of the typeIs helpers.
				if (jsonObject.has("type"))
					type = jsonObject.getInt("type");
				
				if (type == NOTIFICATION_CHAT) {
					if (jsonObject.has("from_id"))
						from_id = jsonObject.getString("from_id");
					if (jsonObject.has("msg"))
						msg = jsonObject.getString("msg");
				}
				else if (type == NOTIFICATION_ORDER) {
					if (jsonObject.has("from_id"))
						from_id = jsonObject.getString("from_id");
					if (jsonObject.has("order_id"))
						order_id = jsonObject.getString("order_id");
					if (jsonObject.has("state"))
						state = jsonObject.getInt("state");
					
				} else if (type == NOTIFICATION_REFUND) {
					if (jsonObject.has("from_id"))
						from_id = jsonObject.getString("from_id");
					if (jsonObject.has("refund_id"))
						refund_id = jsonObject.getString("refund_id");
					if (jsonObject.has("refund_type"))
						refund_type = jsonObject.getInt("refund_type");
				}
				
			} catch (JSONException e) {	
			}
		}
	}

	public boolean typeIsNothing() {
		return type == NOTIFICATION_NOTHING;
	}
	
	public boolean typeIsChat() {
		return type == NOTIFICATION_CHAT;
	}

	public boolean typeIsOrder() {
		return type == NOTIFICATION_ORDER;
	}

	public boolean typeIsRefund() {
		return type == NOTIFICATION_REFUND;
	}

	public boolean typeIsWeiXin() {
		return type == NOTIFICATION_WEIXIN;
	}

	public boolean orderTypeIsNew() {
		return state == ORDER_NEW;
	}

	public boolean orderTypeIsPaid() {
		return state == ORDER_PAID;
	}

	public boolean orderTypeIsSent() {
		return state == ORDER_SENT;
	}

	public boolean orderTypeIsSuccess() {
		return state == ORDER_SUCCESS;
	}

	public boolean orderTypeIsCancel() {
		return state == ORDER_CANCEL;
	}
	
	public boolean refundTypeIsRefund() {
		return refund_type == REFUND_REFUND;
	}

	public boolean refundTypeIsReturn() {
		return refund_type == REFUND_RETURN;
	}
}
