/*
 * Exercises GuestActivity's sign-in screen against the stub server. The login helper fills the
 * phone and password fields, taps the login button and waits on Host.answered. The first test then
 * expects the shop page to be started with FLAG_ACTIVITY_CLEAR_TASK, the server's member key
 * stored and the guest screen finishing. The second expects the server's error text in a dialog
 * and nothing stored. The third covers the site link and the two-press back exit.
 */
package com.syvania.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.syvania.android.buyer.ShoppingmalPage;
import com.syvania.android.host.Host;
import com.syvania.android.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Job 3: signing in on GuestActivity against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void registeredPhoneAndPasswordOpenTheShopPage() throws Exception {
        StubServer server = Host.server();
        GuestActivity guest = Robolectric.buildActivity(GuestActivity.class).setup().get();
        login(guest, "13800138000", "test1234");

        Intent next = Host.started();
        assertEquals(ShoppingmalPage.class.getName(), next.getComponent().getClassName());
        // The flag is tested as one bit, so other flags on the intent do not affect the result.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        Config cfg = new Config(guest);
        // The stored key must equal the one the stub server holds for that phone number.
        assertEquals(server.state.member("13800138000").getString("memberKey"), cfg.getMemberKey());
        assertEquals("1", cfg.getEnt("use_lock"));
        assertTrue(guest.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() throws Exception {
        Host.server();
        GuestActivity guest = Robolectric.buildActivity(GuestActivity.class).setup().get();
        login(guest, "13800138000", "wrong");

        // The dialog shows the server's message text unchanged.
        assertEquals("The phone number or the password is wrong.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(Host.started());
        // An empty member key shows a failed sign-in stores nothing.
        assertEquals("", new Config(guest).getMemberKey());
    }

    @Test
    public void copyrightSiteLinkAndBackTwiceToLeave() {
        Host.server();
        GuestActivity guest = Robolectric.buildActivity(GuestActivity.class).setup().get();
        assertTrue(Host.text(guest, R.id.txtCopyright).contains(guest.getString(R.string.company)));
        guest.findViewById(R.id.txtUrl).performClick();
        Intent link = Host.started();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(guest.getString(R.string.app_url), link.getDataString());

        // The same event object is sent twice: the first press only shows the finish toast and
        // leaves the screen open, and the second press finishes it.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        guest.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(guest.getString(R.string.finish_message), ShadowToast.getTextOfLatestToast());
        assertTrue(!guest.isFinishing());
        guest.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(guest.isFinishing());
    }

    /**
     * Clicking the login button before Host.answered means the helper returns only after the
     * server's reply has been handled.
     */
    private static void login(GuestActivity guest, String phone, String password) {
        ((EditText) guest.findViewById(R.id.txtLoginPhoneNo)).setText(phone);
        ((EditText) guest.findViewById(R.id.txtLoginPassword)).setText(password);
        guest.findViewById(R.id.btnLogin).performClick();
        Host.answered(guest);
    }
}
