/*
 * Covers the case where the server reports that the member signed in on another device. The test
 * signs in, stores a shopping key, then changes the member's deviceId on the stub server so the
 * next request from FaqActivity gets that answer. Confirming the alert must clear both the member
 * key and the shopping key, start GuestActivity with FLAG_ACTIVITY_CLEAR_TOP and finish the
 * current screen.
 */
package com.syvania.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.syvania.android.app.etc.FaqActivity;
import com.syvania.android.host.Host;
import com.syvania.android.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Job 4: the member signed in on another device; the next request clears the keys and opens GuestActivity. */
@RunWith(RobolectricTestRunner.class)
public class SignOutByServerTest {
    @Test
    public void diffDeviceLoginedClearsTheKeysAndOpensGuest() throws Exception {
        StubServer server = Host.server();
        Host.signIn("13800138000", "test1234");
        Config cfg = new Config(Host.app());
        // Seeding a second key lets the test prove that sign-out clears more than the member key.
        cfg.set("shopping_key", "some-shopping-key");
        // Changing deviceId on the server is what turns the next request into the other-device
        // answer.
        server.state.member("13800138000").put("deviceId", "another-phone");

        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        Host.answered(faq);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(faq.getString(R.string.error_diff_device_logined), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The keys are checked only after the positive button has been clicked and the looper
        // settled, since clearing follows the confirmation.
        Host.settle(20);

        assertEquals("", cfg.getMemberKey());
        assertEquals("", cfg.getEnt("shopping_key"));
        Intent next = Host.started();
        assertEquals(GuestActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(faq.isFinishing());
    }
}
