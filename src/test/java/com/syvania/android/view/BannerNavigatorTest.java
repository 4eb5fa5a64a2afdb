package com.syvania.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The navigator draws setSize dots, the one of setPosition marked, and the mark follows the position. */
@RunWith(RobolectricTestRunner.class)
public class BannerNavigatorTest {
	private static final int W = 200, H = 20;

	/** The colours at the centres of the n dots as the view draws them on black. */
	private static int[] dots(BannerNavigator navi, int n) {
		Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		navi.draw(canvas);
		float gap = navi.getResources().getDisplayMetrics().density * 3 * 4;
		int[] colours = new int[n];
		for (int i = 0; i < n; i++)
			colours[i] = bitmap.getPixel((int) ((W - gap * (n - 1)) / 2f + gap * i), H / 2);
		return colours;
	}

	@Test
	public void markedDotFollowsThePosition() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BannerNavigator navi = new BannerNavigator(activity);
		navi.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
		navi.layout(0, 0, W, H);
		navi.setSize(4);

		navi.setPosition(0);
		int[] first = dots(navi, 4);
		assertNotEquals(Color.BLACK, first[1]);
		assertNotEquals(first[1], first[0]);
		assertEquals(first[1], first[2]);
		assertEquals(first[1], first[3]);

		navi.setPosition(2);
		int[] third = dots(navi, 4);
		assertEquals(first[0], third[2]);
		assertEquals(first[1], third[0]);
		assertEquals(first[1], third[1]);
		assertEquals(first[1], third[3]);
	}
}
