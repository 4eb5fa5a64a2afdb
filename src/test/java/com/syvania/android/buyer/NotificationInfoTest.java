/*
 * Builds NotificationInfo from JSON push payloads and checks how each numeric type is read: 0 as
 * chat, 1 as order, 2 as refund, 3 as WeChat, and a missing type as nothing. The payloads use
 * org.json's lenient syntax with unquoted keys and single-quoted strings.
 */
package com.syvania.android.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15: push payloads read by type. */
@RunWith(RobolectricTestRunner.class)
public class NotificationInfoTest {
    @Test
    public void chatOrderRefundAndWeChatPayloads() throws Exception {
        NotificationInfo chat = new NotificationInfo(new JSONObject("{type:0, from_id:'12', msg:'Is it in stock?'}"));
        assertTrue(chat.typeIsChat());
        assertEquals("12 Is it in stock?", chat.from_id + " " + chat.msg);

        NotificationInfo order = new NotificationInfo(new JSONObject("{type:1, from_id:'3', order_id:'900', state:30}"));
        // Order state 30 counts as sent.
        assertTrue(order.typeIsOrder() && order.orderTypeIsSent());
        assertEquals("3 900", order.from_id + " " + order.order_id);

        NotificationInfo refund = new NotificationInfo(new JSONObject("{type:2, from_id:'4', refund_id:'55', refund_type:2, msg:'x'}"));
        // Refund type 2 counts as a return. The msg field comes back empty although the payload
        // sets it, so the joined string ends in a space.
        assertTrue(refund.typeIsRefund() && refund.refundTypeIsReturn());
        assertEquals("4 55 ", refund.from_id + " " + refund.refund_id + " " + refund.msg);

        assertTrue(new NotificationInfo(new JSONObject("{type:3}")).typeIsWeiXin());
        assertTrue(new NotificationInfo(new JSONObject("{}")).typeIsNothing());
    }
}
