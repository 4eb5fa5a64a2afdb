/*
 * Sends USER_PRESENT and checks that LockScreen opens with FLAG_ACTIVITY_NEW_TASK only when these
 * all hold: ads are stored, use_lock is "1", a member key is set, the phone is idle and a network
 * is active. Each condition is broken on its own and then restored before the next one.
 * assertOpens sends the broadcast, settles and pops the next started intent, so each call judges
 * only its own broadcast.
 */
package com.syvania.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.syvania.android.host.Host;
import com.syvania.android.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 19: unlocking opens LockScreen only when every condition holds. */
@RunWith(RobolectricTestRunner.class)
public class PhoneStatusReceiverTest {
    private final Application app = (Application) Host.app();
    private final Config cfg = new Config(app);

    @Test
    public void userPresentOpensLockScreenOnlyWhenEveryConditionHolds() {
        Host.server();
        Host.signIn("13800138000", "test1234");
        // A stored list holding one ad id is enough to meet the ads condition.
        cfg.set("ad", "[{\"sq_ad\":\"601\"}]");
        cfg.set("use_lock", "1");
        Robolectric.buildService(LockerService.class).create(); // registers the receiver

        Intent started = assertOpens(true);
        assertEquals(LockScreen.class.getName(), started.getComponent().getClassName());
        // The screen is started from a receiver, outside any activity, which Android allows only
        // with FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // Keeps the member key so it can be restored after the signed-out case.
        String key = cfg.getMemberKey();
        cfg.set("ad", "");
        assertOpens(false);
        cfg.set("ad", "[{\"sq_ad\":\"601\"}]");
        cfg.set("use_lock", "0");
        assertOpens(false);
        cfg.set("use_lock", "1");
        cfg.setMemberKey("");
        assertOpens(false);
        cfg.setMemberKey(key);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertOpens(false);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the active network so it can be put back after the no-network case.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertOpens(false);
        shadowOf(cm).setActiveNetworkInfo(network);
        // SCREEN_ON, given straight to a receiver, opens nothing. After it, USER_PRESENT still
        // opens the lock screen.
        new PhoneStatusReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(Host.started());
        assertOpens(true);
    }

    private Intent assertOpens(boolean opens) {
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Host.settle(20);
        Intent started = Host.started();
        assertEquals(opens, started != null);
        return started;
    }
}
