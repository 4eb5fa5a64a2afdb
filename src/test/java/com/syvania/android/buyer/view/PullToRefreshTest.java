/*
 * Drives pull-to-refresh views with synthetic touches. laidOut hooks a listener that counts
 * refreshes into the shared field and measures and lays the view out at 480 by 800 before any
 * touch. pull sends a down, then moves every 10 pixels, then an up. Every threshold is taken from
 * headerHeight, so the checks hold whatever height the header is measured at.
 */
package com.syvania.android.buyer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A pull released past the header refreshes once, until onRefreshComplete; a short one or a disabled view doesn't. */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {
	private int refreshes;

	private <V extends PullToRefreshBase<?>> V laidOut(V view) {
		view.setOnRefreshListener(() -> refreshes++);
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		return view;
	}

	/** DOWN at y 100, MOVEs down by steps to 100 + dy, UP there. */
	private static void pull(View view, int dy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
		// The moves stop at the last multiple of 10 not above dy, while the UP still lands at 100
		// + dy; for dy 45 the moves reach 110 to 140 and the release is at 145.
		for (int y = 10; y <= dy; y += 10)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 200, 100 + y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + dy + 1, MotionEvent.ACTION_UP, 200, 100 + dy, 0));
	}

	@Test
	public void webViewRefreshesOnlyWhenReleasedPastTheHeader() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PullToRefreshWebView view = laidOut(new PullToRefreshWebView(activity));
		int header = view.headerHeight;

		// Half the header's height is too short a pull to refresh.
		pull(view, header / 2);
		assertEquals(0, refreshes);
		assertFalse(view.isRefreshing());

		pull(view, header + 20);
		assertEquals(1, refreshes);
		assertTrue(view.isRefreshing());
		pull(view, header + 20); // no second refresh while one runs
		assertEquals(1, refreshes);

		view.onRefreshComplete();
		assertFalse(view.isRefreshing());
		// With pulling disabled, a long pull neither refreshes nor enters the refreshing state.
		view.setPullToRefreshEnabled(false);
		pull(view, header + 20);
		assertEquals(1, refreshes);
		assertFalse(view.isRefreshing());
	}

	@Test
	public void listViewRefreshesWhenPulledAtItsTop() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PullToRefreshListView view = new PullToRefreshListView(activity);
		// The list gets three items before layout, so the pull starts with the list at its top.
		view.getRefreshableView().setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
				new String[] { "a", "b", "c" }));
		laidOut(view);

		pull(view, view.headerHeight / 3);
		assertEquals(0, refreshes);
		pull(view, view.headerHeight + 20);
		assertEquals(1, refreshes);
		assertTrue(view.isRefreshing());
		view.onRefreshComplete();
		assertFalse(view.isRefreshing());
	}
}
