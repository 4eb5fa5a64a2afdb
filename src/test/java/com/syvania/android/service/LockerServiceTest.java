/*
 * Checks when LockerService runs and what its repeating alarm does. The service follows the
 * signed-in and signed-out screens and the lock switch in the settings. Its alarm deletes files
 * older than a week and fetches new ads only after updateMinute minutes have passed since
 * lastUpdateTime. Destroying the service cancels the alarm and unregisters its receivers, and a
 * boot broadcast starts it only when a member is signed in.
 */
package com.syvania.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.syvania.android.app.GuestActivity;
import com.syvania.android.app.R;
import com.syvania.android.app.etc.SettingActivity;
import com.syvania.android.buyer.ShoppingmalPage;
import com.syvania.android.host.Host;
import com.syvania.android.util.Config;
import com.syvania.android.util.Utility;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import stubserver.StubServer;

/** Job 18: the ad service with sign-in and the setting, its alarm (PhoneAlarmReceiver), and boot. */
@RunWith(RobolectricTestRunner.class)
public class LockerServiceTest {
    private final Application app = (Application) Host.app();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Config cfg = new Config(app);

    @Test
    public void startsOnSignInAndSettingStopsOnTheirOpposite() throws Exception {
        Host.server();
        Host.signIn("13800138000", "test1234");
        // A signed-in screen starts the service, and the signed-out guest screen below stops it.
        Robolectric.buildActivity(ShoppingmalPage.class).setup();
        assertService(shadowApp.getNextStartedService());

        Robolectric.buildActivity(GuestActivity.class).setup(); // the signed-out screen
        assertService(shadowApp.getNextStoppedService());

        // The switch starts on, so the first click turns use_lock to "0" and stops the service,
        // and the second click turns it back on and starts it.
        cfg.set("use_lock", "1");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.swhLockScreen).performClick();
        assertEquals("0", cfg.getEnt("use_lock"));
        assertService(shadowApp.getNextStoppedService());
        setting.findViewById(R.id.swhLockScreen).performClick();
        assertEquals("1", cfg.getEnt("use_lock"));
        assertService(shadowApp.getNextStartedService());
    }

    @Test
    public void alarmRefreshesAfterUpdateMinuteAndPrunesWeekOldFiles() throws Exception {
        StubServer server = Host.server();
        Host.signIn("13800138000", "test1234");
        cfg.set("isFirstAdLoaded", "1");
        assertTrue(Utility.getInstance(app).fileDownload(server.state.ad("601").getString("ad_file")));
        // A day is 86,400,000 ms. The old file is 8 days old and the recent one 6 days old, one on
        // each side of a week.
        long day = 24L * 60 * 60 * 1000, now = System.currentTimeMillis();
        File old = file("old.png", now - 8 * day), recent = file("recent.png", now - 6 * day);

        ServiceController<LockerService> service = Robolectric.buildService(LockerService.class).create();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The service schedules a repeating alarm every 300,000 ms (5 minutes) on the
        // elapsed-realtime wakeup clock.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(5 * 60 * 1000, alarm.interval);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);

        // Sending the PendingIntent runs the same code that the alarm would.
        alarm.operation.send(); // first run: the interval starts now
        Host.settle(100);
        assertFalse(old.exists());
        assertTrue(recent.exists());
        // The first run stamps lastUpdateTime at or after the test's start, which begins the
        // update interval.
        long first = Long.parseLong(cfg.getEnt("lastUpdateTime"));
        assertTrue(first >= now);

        // With a 10-minute interval and the last update 9 minutes ago, nothing is fetched: the
        // stamp stays the same and the ad list stays empty.
        cfg.set("updateMinute", "10");
        cfg.set("lastUpdateTime", now - 9 * 60 * 1000);
        alarm.operation.send(); // 9 of 10 minutes: no refresh
        Host.settle(300);
        assertEquals(String.valueOf(now - 9 * 60 * 1000), cfg.getEnt("lastUpdateTime"));
        assertEquals("", cfg.getEnt("ad"));

        // 11 minutes is more than the 10-minute interval, so this run fetches ads and stamps a new
        // time.
        cfg.set("lastUpdateTime", now - 11 * 60 * 1000);
        alarm.operation.send();
        Host.until(() -> !cfg.getEnt("ad").equals(""));
        assertTrue(Long.parseLong(cfg.getEnt("lastUpdateTime")) >= now);

        // Once the service is destroyed, no alarm is left and neither PhoneStatusReceiver nor
        // PackageReceiver is still registered.
        service.destroy();
        assertNull(alarms.peekNextScheduledAlarm());
        for (ShadowApplication.Wrapper w : shadowApp.getRegisteredReceivers())
            assertFalse(w.broadcastReceiver instanceof PhoneStatusReceiver || w.broadcastReceiver instanceof PackageReceiver);
    }

    @Test
    public void bootStartsTheServiceForAMemberOnly() {
        // No member is signed in yet, so the boot broadcast starts nothing.
        Host.server();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle(50);
        assertNull(shadowApp.getNextStartedService());

        Host.signIn("13800138000", "test1234");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle(50);
        assertService(shadowApp.getNextStartedService());
    }

    private static void assertService(Intent intent) {
        assertEquals(LockerService.class.getName(), intent.getComponent().getClassName());
    }

    /**
     * Makes an empty file in the app's files directory with the given modified time, and fails if
     * the file already exists.
     */
    private File file(String name, long modified) throws Exception {
        File f = new File(app.getFilesDir(), name);
        assertTrue(f.createNewFile());
        f.setLastModified(modified);
        return f;
    }
}
