/*
 * Tests Main's update path when the stub server advertises a newer version code. newerVersion
 * raises the server's app_version_code and returns its download URL, and both tests call it before
 * Main is built. The first test leaves an old file where the update is saved, accepts the notice,
 * waits for the installer intent and checks the download dialog, the intent and that the saved
 * bytes equal the server's. The second declines the notice and checks that Main finishes and
 * starts nothing.
 */
package com.syvania.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.syvania.android.host.Host;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Job 2: Main finds the server's version above the manifest's 10 and UpdateManager updates the app. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    @Test
    public void noticeThenDownloadWithProgressThenInstallerOnTheFile() throws Exception {
        String url = newerVersion();
        File apk = new File(Host.app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-update.apk");
        apk.getParentFile().mkdirs();
        // A file with different bytes lets the test prove both that it is gone once the notice
        // appears and that the download replaced it.
        Files.write(apk.toPath(), "old copy".getBytes());

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Host.answered(main);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.new_version_message), shadowOf(notice).getMessage().toString());
        assertTrue(!apk.exists());
        // Accepting the notice starts the download; settle lets the dialog change before the
        // latest dialog is read.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(20);

        AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.file_downloading), shadowOf(download).getTitle().toString());
        Intent[] installer = new Intent[1];
        // A lambda cannot assign a local variable, so a one-element array carries the intent out
        // of the polling condition, which stops at the first non-null result.
        Host.until(() -> (installer[0] = Host.started()) != null);
        android.widget.TextView percent = download.findViewById(R.id.txt_Msg);
        // The percentage label ends at "100%" once the whole file is in, and the download dialog
        // is closed by then.
        assertEquals("100%", percent.getText().toString());
        assertTrue(android.graphics.Color.luminance(percent.getCurrentTextColor()) > 0.5f); // light on the dark dialog
        assertTrue(!download.isShowing());
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals(Uri.fromFile(apk), installer[0].getData());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        // The file is fetched again straight from the URL, so the saved apk must match the served
        // bytes exactly.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(apk.toPath()));
        }
    }

    @Test
    public void laterClosesTheApp() throws Exception {
        newerVersion();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Host.answered(main);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle(20);
        assertTrue(main.isFinishing());
        // A null here means declining the update started no other screen.
        assertEquals(null, Host.started());
    }

    private static String newerVersion() throws Exception {
        StubServer server = Host.server();
        server.state.settings.put("app_version_code", "11");
        return server.state.settings.getString("app_download_url");
    }
}
