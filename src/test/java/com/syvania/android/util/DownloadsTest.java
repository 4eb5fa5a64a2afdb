/*
 * Downloads an ad's file through Utility.fileDownload. The file must be saved in the app's private
 * files folder, named by the md5 of its URL plus the extension, with the same bytes the server
 * serves, and delete must remove it. A URL the server lacks must return false and leave neither
 * the file nor any .part file in the folder.
 */
package com.syvania.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.syvania.android.host.Host;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.State;
import stubserver.StubServer;

/** Where downloads land: the ad files by their md5 name (the update APK: app.AppUpdateTest). */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    @Test
    public void fileDownloadSavesUnderMd5NameWithExtension() throws Exception {
        StubServer server = Host.server();
        String url = server.state.ad("602").getString("ad_file");
        // The expected name is the md5 hex of the full URL with the ad file's ".mp4" extension
        // added.
        String name = TripleDes.md5(url) + ".mp4";
        Utility util = Utility.getInstance(Host.app());
        assertFalse(util.isExistsDataFile(name));

        assertTrue(util.fileDownload(url));
        // After the download, the same URL is read directly to get the bytes the server serves,
        // for comparison.
        byte[] served = served(url);
        assertTrue(util.isExistsDataFile(name));
        assertEquals(served.length, util.getFileSize(name));
        assertArrayEquals(served, Files.readAllBytes(Host.app().getFileStreamPath(name).toPath()));

        assertTrue(util.deleteDataFile(name));
        assertFalse(util.isExistsDataFile(name));
        // A missing file's size reads as 0.
        assertEquals(0, util.getFileSize(name));

        // a file the server doesn't have: nothing saved, no part left behind
        String missing = State.FILES + "no-such.png";
        assertFalse(util.fileDownload(missing));
        assertFalse(util.isExistsDataFile(TripleDes.md5(missing) + ".png"));
        // File.list() gives null when the folder doesn't exist, so that case counts as an empty
        // folder.
        String[] left = Host.app().getFilesDir().list();
        for (String f : left == null ? new String[0] : left)
            assertFalse(f, f.endsWith(".part"));
    }

    /**
     * Try-with-resources closes the stream once all its bytes are read.
     */
    private static byte[] served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
