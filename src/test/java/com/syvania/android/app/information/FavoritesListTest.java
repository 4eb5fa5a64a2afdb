/*
 * One Robolectric test of the favorites screen against the StubServer. The signed-in member's
 * favorites are seeded as ids 3, 1 and 6. The list is checked for count, title cutting and
 * category name, and a row click must open NewsBrowser. The test then toggles edit mode with
 * right_text and deletes the checked rows on the server. Rows are rendered through the adapter by
 * row, so each read shows the adapter's current state.
 */
package com.syvania.android.app.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.syvania.android.app.R;
import com.syvania.android.host.Host;
import com.syvania.android.ui.NewsBrowser;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Job 26: the favorites list, its edit mode and deleting the checked rows. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesListTest {

    @Test
    public void listsEditsAndDeletesTheCheckedFavorites() throws Exception {
        StubServer server = Host.server();
        Host.signIn("13800138000", "test1234");
        // Favorites are stored on the member as a JSON array of string ids.
        server.state.member("13800138000").put("favorites", new JSONArray().put("3").put("1").put("6"));
        FavoritesListActivity fav = Robolectric.buildActivity(FavoritesListActivity.class).setup().get();
        Host.answered(fav);
        ListView list = fav.findViewById(R.id.info_list);

        // newest first, long titles cut, the category's name from ad_cate
        assertEquals(3, list.getCount());
        // The row at position 1 is news id 1, as the click below shows. Its long title is cut and
        // ends in five dots, and its checkbox is hidden outside edit mode.
        View row = row(list, 1);
        assertEquals("Phone prices fa.....", ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("World", ((TextView) row.findViewById(R.id.txtCate)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.checkbox).getVisibility());

        list.performItemClick(null, 1, 1);
        Intent open = Host.started();
        assertEquals(NewsBrowser.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("news_id"));
        // The favorited extra tells NewsBrowser that the item is already a favorite.
        assertTrue(open.getBooleanExtra("favorited", false));

        // edit mode: cancel leaves it, delete removes the checked rows on the server
        fav.findViewById(R.id.right_text).performClick();
        assertEquals(View.VISIBLE, fav.findViewById(R.id.edit_actions).getVisibility());
        fav.findViewById(R.id.btnCancel).performClick();
        assertEquals(View.GONE, fav.findViewById(R.id.edit_actions).getVisibility());

        fav.findViewById(R.id.right_text).performClick();
        // In edit mode each row shows its checkbox. Rows 0 and 2 are checked, so the server must
        // keep only "1", the id of the middle row.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.checkbox).getVisibility());
        ((CheckBox) row(list, 0).findViewById(R.id.checkbox)).setChecked(true);
        ((CheckBox) row(list, 2).findViewById(R.id.checkbox)).setChecked(true);
        fav.findViewById(R.id.btnDelete).performClick();
        Host.answered(fav);
        assertEquals(fav.getString(R.string.success_delete_news), ShadowToast.getTextOfLatestToast());
        assertEquals("[\"1\"]", server.state.member("13800138000").getJSONArray("favorites").toString());
        // The list drops the two deleted rows locally too, leaving one.
        assertEquals(1, list.getCount());
    }

    /**
     * Passes no view to reuse, so each call returns a freshly bound row for the position.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }
}
