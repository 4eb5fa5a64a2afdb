/*
 * Attaches a SlidingMenu to an activity whose content is a single TextView, in right mode with a
 * 300-pixel behind width and the sliding_menu layout. It then checks that the content keeps its
 * place and id, that the menu's web view is in the window but hidden, that showSecondaryMenu shows
 * it and that showContent hides it again.
 */
package com.syvania.android.slidingmenu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.syvania.android.app.R;

/** Attached as ShoppingmalPage attaches it: the menu is in the window, shown and hidden on call, the content kept. */
@RunWith(RobolectricTestRunner.class)
public class SlidingMenuTest {

	@Test
	public void menuShowsAndHidesBesideTheContent() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TextView content = new TextView(activity);
		content.setId(R.id.topBar);
		// The content is set before the menu is attached, so attachToActivity has to wrap what is
		// already there.
		activity.setContentView(content);

		SlidingMenu menu = new SlidingMenu(activity);
		menu.setMode(SlidingMenu.RIGHT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidth(15);
		menu.setFadeDegree(0.0f);
		menu.attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);
		menu.setBehindWidth(300);
		menu.setMenu(R.layout.sliding_menu);

		View menuView = activity.findViewById(R.id.sliding_menu_webview);
		assertNotNull(menuView);
		// The same TextView is still found by its id, so attaching did not replace the content.
		assertSame(content, activity.findViewById(R.id.topBar));
		assertTrue(content.isShown());
		assertFalse(menu.isMenuShowing());
		assertFalse(menuView.isShown());

		// Passing true asks for the animated show, after which the menu's view counts as shown.
		menu.showSecondaryMenu(true);
		assertTrue(menu.isMenuShowing());
		assertTrue(menuView.isShown());

		menu.showContent();
		assertFalse(menu.isMenuShowing());
		assertFalse(menuView.isShown());
		assertTrue(content.isShown());
	}
}
