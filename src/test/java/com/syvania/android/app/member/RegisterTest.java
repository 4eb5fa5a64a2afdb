/*
 * Drives member registration in Robolectric from the guest screen's register button, through the
 * policy screen and the form, to what the server recorded. The first test takes the full path. It
 * agrees to the policy and asks for an SMS code. It delivers that code back as a system SMS
 * broadcast built by deliverPdu, fills the rest of the form with the captcha the server last
 * issued, and confirms the closing dialog. It then checks the stored member key, the recommender's
 * points and a sign-in with the new password. The second test checks that a missing agreement or
 * an empty phone number stops each screen with a message.
 */
package com.syvania.android.app.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import com.syvania.android.app.GuestActivity;
import com.syvania.android.app.R;
import com.syvania.android.buyer.ShoppingmalPage;
import com.syvania.android.host.Host;
import com.syvania.android.util.Config;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Job 5: register through the policy and the form with the SMS code (autofilled) and the captcha. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    /**
     * The new member's number, used for the form, for reading the SMS code and member record from
     * the server state, and for the final sign-in.
     */
    private static final String PHONE = "13700137000";

    @Test
    public void policyFormSmsCodeAndCaptchaMakeAMemberWhoSignsIn() throws Exception {
        StubServer server = Host.server();
        GuestActivity guest = Robolectric.buildActivity(GuestActivity.class).setup().get();
        guest.findViewById(R.id.btnRegister).performClick();
        // The policy screen is built from the intent that the guest screen's click started, so the
        // test follows the screen the app itself opened.
        RegisterPolicyActivity policy = Robolectric.buildActivity(RegisterPolicyActivity.class, Host.started()).setup().get();
        Host.answered(policy);
        assertEquals(server.state.settings.getString("service_policy"), Host.text(policy, R.id.txtServicePolicy));
        Host.onWindow(policy.findViewById(R.id.chkAgree), policy.findViewById(R.id.btnRegisterFrom));
        policy.findViewById(R.id.chkAgree).performClick();
        policy.findViewById(R.id.btnRegisterFrom).performClick();

        RegisterFormActivity form = Robolectric.buildActivity(RegisterFormActivity.class, Host.started()).setup().get();
        Host.answered(form);
        // The recommend message must mention an amount of 100 followed by the app's currency
        // string.
        assertTrue(Host.text(form, R.id.txtRecommendMsg).contains("100 " + form.getString(R.string.currency)));
        assertNotNull(((ImageView) form.findViewById(R.id.imgVertificationCode)).getDrawable());
        Host.onWindow(form.findViewById(R.id.txtPhoneNo), form.findViewById(R.id.btnSendAuthCode));

        type(form, R.id.txtPhoneNo, PHONE);
        form.findViewById(R.id.btnSendAuthCode).performClick();
        Host.answered(form);
        // While a code is pending the send button is disabled and its label gets a bracketed
        // suffix after the send text.
        assertTrue(!form.findViewById(R.id.btnSendAuthCode).isEnabled());
        assertTrue(Host.text(form, R.id.btnSendAuthCode).startsWith(form.getString(R.string.member_send_auth_code) + " ("));

        // The SMS gateway's message arrives: the receiver fills the code and stops the countdown.
        String code = server.state.smsCode(PHONE);
        // The broadcast uses the platform's SMS_RECEIVED action with a "pdus" extra holding an
        // array of raw PDUs. The message body puts the app name in square brackets before the
        // code.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", (Serializable) new Object[] {deliverPdu("10690000",
                "[" + form.getString(R.string.app_name) + "] Your code is " + code)});
        form.sendBroadcast(sms);
        // Lets the receiver's work on the main thread run before the form is read.
        Host.settle(20);
        assertEquals(code, Host.text(form, R.id.txtAuthCode));
        assertTrue(form.findViewById(R.id.btnSendAuthCode).isEnabled());

        type(form, R.id.txtPass, "secret9");
        type(form, R.id.txtRePass, "secret9");
        type(form, R.id.txtRecommendId, "13800138000");
        // The captcha is typed from the server's last issued code, the one whose image was checked
        // as loaded above.
        type(form, R.id.txtVertificationCode, server.state.lastCaptchaCode());
        form.findViewById(R.id.btnRegisterForm).performClick();
        Host.answered(form);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(form.getString(R.string.member_register_message), shadowOf(done).getMessage().toString());
        // Confirming the completion dialog is what starts ShoppingmalPage.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(20);
        assertEquals(ShoppingmalPage.class.getName(), Host.started().getComponent().getClassName());

        JSONObject member = server.state.member(PHONE);
        assertEquals(member.getString("memberKey"), new Config(form).getMemberKey());
        // The recommender's balance is 2140 elsewhere in these tests. 2140 plus the 100 named in
        // the recommend message gives 2240.
        assertEquals(2240, server.state.points("13800138000"));
        // Host.signIn returns the member key the server hands back, so the new password must sign
        // the member in as the same member.
        assertEquals(member.getString("memberKey"), Host.signIn(PHONE, "secret9"));
    }

    @Test
    public void noAgreementAndEmptyPhoneAreStoppedOnTheScreen() throws Exception {
        Host.server();
        // Built with no intent, unlike the first test, so nothing has been started before the
        // click.
        RegisterPolicyActivity policy = Robolectric.buildActivity(RegisterPolicyActivity.class).setup().get();
        Host.answered(policy);
        policy.findViewById(R.id.btnRegisterFrom).performClick();
        // Clicking on without ticking the agreement box shows need_agree_policy and starts no
        // screen.
        assertEquals(policy.getString(R.string.need_agree_policy), latestMessage());
        assertNull(Host.started());

        RegisterFormActivity form = Robolectric.buildActivity(RegisterFormActivity.class).setup().get();
        Host.answered(form);
        type(form, R.id.txtPhoneNo, "");
        form.findViewById(R.id.btnSendAuthCode).performClick();
        assertEquals(form.getString(R.string.member_empty_phone_no), latestMessage());
        // After the refused send, the form's jsonRequest field still carries the registerForm
        // method.
        assertEquals("registerForm", ((JSONObject) Host.getField(form, "jsonRequest")).getString("method"));

        // The lost-password screen's two buttons both refuse an empty phone with the same message
        // and leave its jsonRequest null.
        LostPasswordActivity lost = Robolectric.buildActivity(LostPasswordActivity.class).setup().get();
        lost.findViewById(R.id.btnSendAuthCode).performClick();
        assertEquals(lost.getString(R.string.member_empty_phone_no), latestMessage());
        lost.findViewById(R.id.btnChangeNewPass).performClick();
        assertEquals(lost.getString(R.string.member_empty_phone_no), latestMessage());
        assertNull(Host.getField(lost, "jsonRequest"));
    }

    /**
     * Reads the text of the most recently shown AlertDialog through its Robolectric shadow.
     */
    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** A GSM SMS-DELIVER PDU (no SMSC, UCS-2 text) from the sender's number. */
    static byte[] deliverPdu(String from, String text) {
        // Fields are written in PDU order: SMSC length, first octet, sender digit count, address
        // type, sender digits, protocol id, coding scheme, timestamp, body length and body.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        // The sender length counts digits, not bytes, so an 8-digit number takes 4 bytes below.
        pdu.write(from.length());
        pdu.write(0x81); // unknown numbering, ISDN plan
        // Odd-length numbers are padded with an F so the digits pair up; "123" becomes "123F".
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2)
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        pdu.write(0x00); // protocol id
        pdu.write(0x08); // UCS-2
        // The timestamp is 7 semi-octet bytes with swapped digits, like the sender.
        byte[] stamp = {0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}; // 24-01-01 12:34:56, swapped digits
        pdu.write(stamp, 0, stamp.length);
        // UCS-2 text is written as UTF-16BE, two bytes per character.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The length octet counts body bytes, so the text must stay within 127 characters to fit
        // one byte.
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }
}
