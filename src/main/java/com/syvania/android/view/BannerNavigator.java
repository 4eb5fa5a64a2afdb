/*
 * Draws a centred row of page dots and colours the dot at the current position differently; each
 * setter stores its value and calls invalidate so that onDraw repaints.
 */
package com.syvania.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The banner's page dots: setSize(n) dots in a centred row, the one of setPosition(i) marked in
 * another colour.
 */
public class BannerNavigator extends View {
	private static final int DOT_COLOR = Color.parseColor("#BDBDBD");
	private static final int CURRENT_DOT_COLOR = Color.parseColor("#D05D16");

	private int size = 0;
	private int position = 0;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BannerNavigator(Context context) {
		super(context);
	}

	public BannerNavigator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BannerNavigator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSize(int size) {
		this.size = size;
		invalidate();
	}

	public void setPosition(int position) {
		this.position = position;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (size <= 0)
			return;
		// The radius is 3 dp in pixels, and dot centres are four radii apart; density 2 gives
		// radius 6 and gap 24.
		float radius = getResources().getDisplayMetrics().density * 3;
		float gap = radius * 4;
		float cy = getHeight() / 2f;
		// The first centre is half of what the width leaves after the outer span: width 300, size
		// 3 and gap 24 give (300 - 48) / 2 = 126.
		float x = (getWidth() - gap * (size - 1)) / 2f;
		for (int i = 0; i < size; i++) {
			// If position is outside 0..size-1, no dot is highlighted.
			paint.setColor(i == position ? CURRENT_DOT_COLOR : DOT_COLOR);
			canvas.drawCircle(x + gap * i, cy, radius, paint);
		}
	}
}
