/*
 * Exercises the points store: category tabs and the product list, opening a product page from a
 * row, buying with points, and sending a temporary user to register. buy() builds the product page
 * intent from the server's product record, taps purchase, confirms with yes() and then waits for
 * the reply. message() reads the newest dialog's text. The purchase test carries its state
 * forward: the first purchase lowers the balance that the second purchase then falls short of.
 */
package com.syvania.android.app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvania.android.app.R;
import com.syvania.android.app.etc.AccountActivity;
import com.syvania.android.app.member.RegisterPolicyActivity;
import com.syvania.android.host.Host;
import com.syvania.android.util.Config;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Job 32: the store's categories and products, the product page and buying with points. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * Reads the title cell from a freshly built row at the given position.
     */
    private static String title(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.txtTitle)).getText().toString();
    }

    @Test
    public void storeListsCategoriesAndProductsAndARowOpensTheProductPage() {
        Host.server();
        Host.signIn("13800138000", "test1234");
        TabStoreActivity store = Robolectric.buildActivity(TabStoreActivity.class).setup().get();
        Host.answered(store);
        LinearLayout cats = store.findViewById(R.id.productCategoryLayout);
        ListView list = store.findViewById(R.id.lvProduct);
        // Four category tabs, the third labelled Vouchers; with no tab tapped the list shows all 5
        // products.
        assertEquals(4, cats.getChildCount());
        assertEquals("Vouchers", ((TextView) cats.getChildAt(2)).getText().toString());
        assertEquals(5, list.getCount());

        // Tapping the Vouchers tab turns it black and narrows the list to its 2 products, coffee
        // voucher first.
        cats.getChildAt(2).performClick();
        Host.answered(store);
        assertEquals(Color.BLACK, ((TextView) cats.getChildAt(2)).getCurrentTextColor());
        assertEquals(2, list.getCount());
        assertEquals("Coffee voucher", title(list, 0));

        View row = list.getAdapter().getView(1, null, list);
        // Clicks the second row (position 1, id 1), which opens that product's page.
        list.performItemClick(row, 1, 1);
        Host.answered(store);
        Intent page = Host.started();
        assertEquals(ProductDetailActivity.class.getName(), page.getComponent().getClassName());
        // Every product extra is passed as a string, the numeric ones included.
        assertEquals("4", page.getStringExtra("sq"));
        assertEquals("Movie ticket", page.getStringExtra("title"));
        assertEquals("Vouchers", page.getStringExtra("category"));
        assertEquals("600", page.getStringExtra("price"));
        assertEquals("22", page.getStringExtra("salesCount"));

        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class, page).setup().get();
        assertEquals("Movie ticket", Host.text(detail, R.id.txtProductTitle));
        // The description is trimmed because the page shows it with surrounding whitespace.
        assertEquals("Any 2D film, any day.", Host.text(detail, R.id.txtProductDescription).trim());
    }

    /** Opens product sq's page as the store would, taps purchase and answers the dialog with yes. */
    private static ProductDetailActivity buy(StubServer server, String sq) {
        // Product fields come from the server's record; the category is set to Digital whatever
        // the product's own category is.
        org.json.JSONObject p = server.state.product(sq);
        Intent page = new Intent(Host.app(), ProductDetailActivity.class).putExtra("sq", sq)
                .putExtra("title", p.optString("title")).putExtra("category", "Digital")
                .putExtra("thumb", p.optString("thumb")).putExtra("price", p.optString("price"))
                .putExtra("salesCount", p.optString("salesCount")).putExtra("description", p.optString("description"));
        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class, page).setup().get();
        detail.findViewById(R.id.btnPurchase).performClick();
        yes();
        Host.answered(detail);
        return detail;
    }

    /**
     * Taps the positive button of the latest dialog and runs 10 ms of main-looper time so the
     * click's posted work is done.
     */
    private static void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void purchaseTakesPointsOrSaysWhatIsMissing() {
        StubServer server = Host.server();
        Config cfg = new Config(Host.app());
        // a registered member, as the dashboard's reply records it
        cfg.set("is_temp_user", "0");

        Host.signIn("13800138000", "test1234");
        ProductDetailActivity detail = buy(server, "1");
        assertEquals(detail.getString(R.string.purchase_completed), message());
        // Product 1 costs 800 of the member's 2140 points. The purchase records one order, and
        // product 1's salesCount reads 13 afterwards.
        assertEquals(2140 - 800, server.state.points("13800138000"));
        assertEquals(1, server.state.orders.size());
        assertEquals(13, server.state.product("1").optInt("salesCount"));

        // too few points: the server's message, nothing taken
        detail = buy(server, "5");
        assertTrue(message(), message().startsWith("Not enough points"));
        // 1340 is what the first purchase left (2140 - 800), so the refused purchase took nothing.
        assertEquals(1340, server.state.points("13800138000"));

        // no receiving address: offered the account screen
        Host.signIn("13900139000", "pass5678");
        detail = buy(server, "3");
        assertEquals(detail.getString(R.string.empty_recive_address), message());
        yes();
        assertEquals(AccountActivity.class.getName(), Host.started().getComponent().getClassName());
        // The member's balance still reads 210 after the refused purchase.
        assertEquals(210, server.state.points("13900139000"));
    }

    @Test
    public void tempUserIsSentToRegister() {
        StubServer server = Host.server();
        // The member key and is_temp_user are set directly with no sign-in, so the page treats the
        // user as temporary.
        new Config(Host.app()).setMemberKey("c0ffee11d2e34f5a6b7c8d9e0f1a2b3c");
        new Config(Host.app()).set("is_temp_user", "1");
        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class,
                new Intent(Host.app(), ProductDetailActivity.class).putExtra("sq", "3").putExtra("thumb", "").putExtra("description", ""))
                .setup().get();
        // The need_to_register dialog is read straight after the click, with no wait for a reply.
        detail.findViewById(R.id.btnPurchase).performClick();
        assertEquals(detail.getString(R.string.need_to_register), message());
        yes();
        assertEquals(RegisterPolicyActivity.class.getName(), Host.started().getComponent().getClassName());
        // Confirming starts the register policy screen and finishes the product page, and no order
        // is placed.
        assertTrue(detail.isFinishing());
        assertTrue(server.state.orders.isEmpty());
    }
}
