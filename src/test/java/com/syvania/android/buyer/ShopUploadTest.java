/*
 * Follows a picture from the page's file input to its file callback. chooser asks the web view's
 * chrome client to show a file chooser with handed::add as the callback, so every Uri array the
 * page hands back is appended to handed. album then picks the album option and checks that an
 * ACTION_PICK was started. Gallery is registered under MediaStore's authority, so the picked
 * content URI resolves to a file path on disk.
 */
package com.syvania.android.buyer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import com.syvania.android.app.R;
import com.syvania.android.host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Job 13: a picture for the page's upload: album → crop → the page's file callback; cancel hands it null. */
@RunWith(RobolectricTestRunner.class)
public class ShopUploadTest {
    /**
     * Each call of the page's file callback adds one entry here, null for a cancel; the tests
     * check both the count and the order.
     */
    private final List<Uri[]> handed = new ArrayList<>();

    @Test
    public void albumPictureIsCroppedAndHandedToThePage() throws Exception {
        ShoppingmalPage page = Shop.open(null);
        File photo = new File(page.getFilesDir(), "photo.jpg");
        // The photo must exist with real bytes, because the crop intent is expected to point at
        // this file through a file URI.
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        Gallery.path = photo.getPath();

        ShadowActivity.IntentForResult pick = album(page);
        // The picked content URI is resolved through Gallery's DATA column to the photo path, and
        // the crop intent then carries that path.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = shadowOf(page).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(Uri.fromFile(photo), crop.intent.getData());
        // The crop writes to the EXTRA_OUTPUT URI, and the page receives that same URI as a
        // one-element array.
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(out);
        shadowOf(page).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        assertEquals(1, handed.size());
        assertArrayEquals(new Uri[] {out}, handed.get(0));
    }

    @Test
    public void cancelHandsThePageNull() {
        ShoppingmalPage page = Shop.open(null);
        // A pick that comes back canceled with no data hands the callback null; the chooser's own
        // cancel button then hands it a second null.
        shadowOf(page).receiveResult(album(page).intent, Activity.RESULT_CANCELED, null);
        chooser(page);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        Host.settle(0);
        assertEquals(Arrays.asList(null, null), handed);

        // When the file_dialog script opens the chooser dialog directly, its cancel hands nothing
        // to the file callback, so handed stays at two.
        Shop.js(page, "file_dialog", "goods", 1);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.choosephoto));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        Host.settle(0);
        assertEquals(2, handed.size());
    }

    /** The page's file input asks the web view's chrome client for files, then the user picks "album". */
    private ShadowActivity.IntentForResult album(ShoppingmalPage page) {
        chooser(page);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.choosephoto).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        return pick;
    }

    private void chooser(ShoppingmalPage page) {
        WebChromeClient client = shadowOf(Shop.web(page)).getWebChromeClient();
        // onShowFileChooser must return true, which means the page takes over calling the
        // callback; the params argument is null here.
        assertTrue(client.onShowFileChooser(Shop.web(page), handed::add, null));
    }

    /** Stand-in for the phone's picture gallery: every picture is the one at path. */
    public static class Gallery extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI, projection and selection are ignored: each query answers one row whose DATA
            // column is path, so every lookup resolves to the same file.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
