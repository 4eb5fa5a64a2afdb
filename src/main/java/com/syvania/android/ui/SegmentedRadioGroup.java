package com.syvania.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A RadioGroup whose RadioButtons show as joined segments: once inflated, the first gets the
 * rounded left end, the last the rounded right end and those between square ends; the checked
 * one is filled.
 */
public class SegmentedRadioGroup extends RadioGroup {
	private static final int CHECKED_COLOR = Color.rgb(0xff, 0x66, 0x00);
	private static final int NORMAL_COLOR = Color.WHITE;

	public SegmentedRadioGroup(Context context) {
		super(context);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (!(child instanceof RadioButton))
				continue;
			float r = 6 * getResources().getDisplayMetrics().density;
			float left = (i == 0) ? r : 0;
			float right = (i == count - 1) ? r : 0;
			float[] radii = new float[] { left, left, right, right, right, right, left, left };
			StateListDrawable bg = new StateListDrawable();
			bg.addState(new int[] { android.R.attr.state_checked }, segment(radii, CHECKED_COLOR));
			bg.addState(new int[] {}, segment(radii, NORMAL_COLOR));
			RadioButton button = (RadioButton) child;
			button.setButtonDrawable(null);
			button.setBackground(bg);
		}
	}

	private GradientDrawable segment(float[] radii, int color) {
		GradientDrawable d = new GradientDrawable();
		d.setCornerRadii(radii);
		d.setColor(color);
		d.setStroke(Math.max(1, (int) getResources().getDisplayMetrics().density), CHECKED_COLOR);
		return d;
	}
}
