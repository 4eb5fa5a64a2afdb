/*
 * Robolectric tests of the lost-password screen against the StubServer. The first test reaches the
 * screen through GuestActivity's btnLostId. It requests an SMS code for PHONE and types the code
 * read from the server, plus a matching new password. It then checks the success dialog, the
 * member key stored in Config and the DashBoardActivity start after OK. Signing in with the new
 * password must return the same key. The second test types a code that differs from the server's
 * and checks that the server's message is shown and the stored password is unchanged.
 */
package com.syvania.android.app.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.syvania.android.app.DashBoardActivity;
import com.syvania.android.app.GuestActivity;
import com.syvania.android.app.R;
import com.syvania.android.host.Host;
import com.syvania.android.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Job 6: a lost password reset with the SMS code signs the member in; the new password then works. */
@RunWith(RobolectricTestRunner.class)
public class LostPasswordTest {
    /**
     * On the StubServer this member's password starts as "pass5678", as the second test checks.
     */
    private static final String PHONE = "13900139000";

    @Test
    public void smsCodeAndNewPasswordSignInAndOpenTheDashboard() throws Exception {
        StubServer server = Host.server();
        GuestActivity guest = Robolectric.buildActivity(GuestActivity.class).setup().get();
        guest.findViewById(R.id.btnLostId).performClick();
        LostPasswordActivity lost = Robolectric.buildActivity(LostPasswordActivity.class, Host.started()).setup().get();
        Host.onWindow(lost.findViewById(R.id.txtPhoneNo), lost.findViewById(R.id.btnSendAuthCode),
                lost.findViewById(R.id.txtAuthCode), lost.findViewById(R.id.txtPass), lost.findViewById(R.id.txtRePass),
                lost.findViewById(R.id.btnChangeNewPass));

        type(lost, R.id.txtPhoneNo, PHONE);
        lost.findViewById(R.id.btnSendAuthCode).performClick();
        Host.answered(lost);
        // Once the code is sent, the phone field is disabled, so the number can't change between
        // sending the code and using it.
        assertTrue(!lost.findViewById(R.id.txtPhoneNo).isEnabled());
        assertNotEquals(server.state.smsCode(PHONE), Host.getField(lost, "strAuthCode")); // the code comes by SMS only
        // The code is read from the server's record of the SMS, not from the activity.
        type(lost, R.id.txtAuthCode, server.state.smsCode(PHONE));
        type(lost, R.id.txtPass, "fresh321");
        type(lost, R.id.txtRePass, "fresh321");
        lost.findViewById(R.id.btnChangeNewPass).performClick();
        Host.answered(lost);

        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your password has been changed.", shadowOf(done).getMessage().toString());
        String key = server.state.member(PHONE).getString("memberKey");
        // A successful reset stores the member's server key in Config, signing the member in.
        assertEquals(key, new Config(lost).getMemberKey());
        // Pressing OK and settling for 20 steps lets the screen start DashBoardActivity.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(20);
        assertEquals(DashBoardActivity.class.getName(), Host.started().getComponent().getClassName());
        // Host.signIn returns the member key. Getting the same key shows that the new password
        // belongs to this member.
        assertEquals(key, Host.signIn(PHONE, "fresh321"));
    }

    @Test
    public void wrongSmsCodeShowsTheServersMessage() throws Exception {
        StubServer server = Host.server();
        LostPasswordActivity lost = Robolectric.buildActivity(LostPasswordActivity.class).setup().get();
        type(lost, R.id.txtPhoneNo, PHONE);
        lost.findViewById(R.id.btnSendAuthCode).performClick();
        Host.answered(lost);
        // Types "000000" unless that is the server's code, in which case it types "111111", so the
        // typed code always differs from the real one.
        type(lost, R.id.txtAuthCode, "000000".equals(server.state.smsCode(PHONE)) ? "111111" : "000000");
        type(lost, R.id.txtPass, "fresh321");
        type(lost, R.id.txtRePass, "fresh321");
        lost.findViewById(R.id.btnChangeNewPass).performClick();
        Host.answered(lost);
        assertEquals("The SMS code is wrong.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A refused code leaves the stored password unchanged.
        assertEquals("pass5678", server.state.member(PHONE).getString("password"));
    }

    /**
     * Sets the text of the EditText with the given id on the activity.
     */
    private static void type(LostPasswordActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }
}
