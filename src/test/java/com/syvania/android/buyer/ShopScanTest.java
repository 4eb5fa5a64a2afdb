/*
 * Drives the shop page's scan links through a full scan round trip and checks where each scanned
 * code ends up. The helper scan follows a scan link and checks that the page started
 * BarcodeScanActivity for a result under IntentIntegrator.REQUEST_CODE. It then feeds back an OK
 * result carrying SCAN_RESULT and SCAN_RESULT_FORMAT, and settles the host so work posted by the
 * result runs before the caller's assertions. One test covers QR codes from the search link; the
 * other covers reads from the bar code link.
 */
package com.syvania.android.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.syvania.android.app.R;
import com.syvania.android.barcode.BarcodeScanActivity;
import com.syvania.android.barcode.IntentIntegrator;
import com.syvania.android.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Job 11: the page's scan links → BarcodeScanActivity → a shop link's child page, another link's confirm dialog, a bar code to the page. */
@RunWith(RobolectricTestRunner.class)
public class ShopScanTest {
    @Test
    public void qrCodeOfShopLinkOpensChildPageAndOfAnotherLinkAsksFirst() {
        ShoppingmalPage page = Shop.open(null);
        // The scanned text has spaces at both ends, and the child page's content extra is expected
        // to have them trimmed.
        scan(page, "app://button.qrcode.search", " http://shop.example/wap/goods.html?id=8 ", "QR_CODE");
        Intent child = Host.started();
        assertEquals(ShoppingmalPage.class.getName(), child.getComponent().getClassName());
        assertEquals("http://shop.example/wap/goods.html?id=8", child.getStringExtra("content"));
        assertTrue(child.getBooleanExtra("childPage", false));
        assertFalse(child.getBooleanExtra("creatableNewWind", true));

        // A link on another host does not open a child page; the test reads the confirm dialog
        // that ShadowDialog saw last instead.
        scan(page, "app://button.qrcode.search", "http://elsewhere.example/x", "QR_CODE");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("http://elsewhere.example/x", ((TextView) confirm.findViewById(R.id.tvSiteUrl)).getText().toString());
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.panelVisitConfirm).getVisibility());
        // Copying puts the link on the clipboard and leaves the dialog open; the move button
        // afterwards starts an ACTION_VIEW intent for the link and closes the dialog.
        confirm.findViewById(R.id.btnCopyLink).performClick();
        ClipboardManager clip = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://elsewhere.example/x", clip.getPrimaryClip().getItemAt(0).getText().toString());
        confirm.findViewById(R.id.btnMoveUrlPage).performClick();
        Intent visit = Host.started();
        assertEquals(Intent.ACTION_VIEW, visit.getAction());
        assertEquals("http://elsewhere.example/x", visit.getDataString());
        assertFalse(confirm.isShowing());
    }

    @Test
    public void barCodeGoesToThePagesSetBarcode() {
        ShoppingmalPage page = Shop.open(null);
        // An EAN_13 read is handed to the page's setBarcode script, with the digits quoted as a
        // string argument.
        scan(page, "app://button.barcode.search", "6901234567892", "EAN_13");
        assertEquals("javascript:setBarcode('6901234567892')", Shop.loaded(page));
        // A QR_CODE read taken from the bar code link leaves the last loaded script unchanged, so
        // that read never reaches setBarcode.
        scan(page, "app://button.barcode.search", "http://shop.example/wap/a.html", "QR_CODE");
        assertEquals("javascript:setBarcode('6901234567892')", Shop.loaded(page));
    }

    /** Follows the page's scan link and hands back what BarcodeScanActivity returns for a read code. */
    private static void scan(ShoppingmalPage page, String link, String text, String format) {
        assertTrue(Shop.follow(page, link));
        ShadowActivity.IntentForResult scan = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(BarcodeScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        Intent result = new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", format);
        // receiveResult delivers the result as if the scanner had finished; Host.settle(0) is
        // called so that what the result posts has run before the caller asserts.
        shadowOf(page).receiveResult(scan.intent, Activity.RESULT_OK, result);
        Host.settle(0);
    }
}
