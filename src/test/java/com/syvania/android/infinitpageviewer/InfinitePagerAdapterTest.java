/*
 * Checks that InfinitePagerAdapter maps each of its positions onto a wrapped three-page adapter by
 * taking the position modulo the page count, both when it creates a page and when it destroys one.
 * The wrapped adapter adds and removes real views in a FrameLayout and logs every position it is
 * asked to destroy, so the test can see which inner position the wrapper passed on.
 */
package com.syvania.android.infinitpageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The banner pager cycles on: position 3k+i of the wrapper is page i of a 3-page adapter. */
@RunWith(RobolectricTestRunner.class)
public class InfinitePagerAdapterTest {

	@Test
	public void positionStandsForItsPageModuloTheCount() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<View> pages = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			TextView page = new TextView(activity);
			page.setText("page" + i);
			pages.add(page);
		}
		// Holds the inner position of each destroyItem call, and the last entry is checked after
		// every destroy.
		List<Integer> destroyed = new ArrayList<>();
		PagerAdapter banners = new PagerAdapter() {
			@Override public int getCount() { return pages.size(); }
			@Override public boolean isViewFromObject(View view, Object object) { return view == object; }
			@Override public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages.get(position));
				return pages.get(position);
			}
			@Override public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
				destroyed.add(position);
			}
		};
		InfinitePagerAdapter adapter = new InfinitePagerAdapter(banners);
		FrameLayout container = new FrameLayout(activity);

		// The wrapper has to report far more positions than there are pages (more than a thousand
		// cycles of three), so the pager can keep going past the last page.
		assertTrue(adapter.getCount() > 3 * 1000);
		// 0 gives page 0, 4 gives page 1, 3002 gives page 2, and 21 gives page 0 again, which is
		// the same view that position 0 used.
		for (int position : new int[] { 0, 4, 3 * 1000 + 2, 3 * 7 }) {
			Object item = adapter.instantiateItem(container, position);
			assertEquals("page" + position % 3, ((TextView) item).getText().toString());
			assertTrue(adapter.isViewFromObject(pages.get(position % 3), item));
			// Destroying removes the view from the container, so page 0 can be added again at
			// position 21, because Android refuses to add a view that still has a parent.
			adapter.destroyItem(container, position, item);
			assertEquals(position % 3, (int) destroyed.get(destroyed.size() - 1));
		}
	}
}
