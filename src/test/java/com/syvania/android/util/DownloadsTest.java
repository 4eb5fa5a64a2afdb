package com.syvania.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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

import stubserver.State;
import stubserver.StubServer;

/** Where downloads land: the ad files by their md5 name, and the update APK where Main looks. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    @Test
    public void fileDownloadSavesUnderMd5NameWithExtension() throws Exception {
        StubServer server = Host.server();
        String url = server.state.ad("602").getString("ad_file");
        String name = TripleDes.md5(url) + ".mp4";
        Utility util = Utility.getInstance(Host.app());
        assertFalse(util.isExistsDataFile(name));

        assertTrue(util.fileDownload(url));
        byte[] served = served(url);
        assertTrue(util.isExistsDataFile(name));
        assertEquals(served.length, util.getFileSize(name));
        assertArrayEquals(served, Files.readAllBytes(Host.app().getFileStreamPath(name).toPath()));

        assertTrue(util.deleteDataFile(name));
        assertFalse(util.isExistsDataFile(name));
        assertEquals(0, util.getFileSize(name));

        // a file the server doesn't have: nothing saved, no part left behind
        String missing = State.FILES + "no-such.png";
        assertFalse(util.fileDownload(missing));
        assertFalse(util.isExistsDataFile(TripleDes.md5(missing) + ".png"));
        String[] left = Host.app().getFilesDir().list();
        for (String f : left == null ? new String[0] : left)
            assertFalse(f, f.endsWith(".part"));
    }

    @Test
    public void updateApkLandsInDownloadFolderAndInstallerStarts() throws Exception {
        StubServer server = Host.server();
        String url = server.state.settings.getString("app_download_url");
        String[] seg = url.split("/");
        File apk = new File(Environment.getExternalStorageDirectory() + "/download/" + seg[seg.length - 1]);
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();

        new UpdateManager(act, act, url).showDownloadDialog();
        Intent[] started = new Intent[1];
        Host.until(() -> (started[0] = Host.started()) != null);

        assertArrayEquals(served(url), Files.readAllBytes(apk.toPath()));
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        assertEquals("application/vnd.android.package-archive", started[0].getType());
        assertEquals(Uri.fromFile(apk), started[0].getData());
    }

    private static byte[] served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
