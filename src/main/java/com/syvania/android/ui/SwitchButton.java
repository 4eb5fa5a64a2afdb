package com.syvania.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * An on/off switch: a click toggles it (CompoundButton), and it draws a rounded track with its
 * knob on the right in the "on" colour when checked, on the left in grey when not.
 */
public class SwitchButton extends CompoundButton {
	private static final int ON_COLOR = Color.rgb(0x4c, 0xd9, 0x64);
	private static final int OFF_COLOR = Color.rgb(0xcc, 0xcc, 0xcc);

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public SwitchButton(Context context) {
		super(context);
		init();
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setClickable(true);
		setButtonDrawable(null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		float pad = h / 10;
		rect.set(0, 0, w, h);
		paint.setColor(isChecked() ? ON_COLOR : OFF_COLOR);
		canvas.drawRoundRect(rect, h / 2, h / 2, paint);
		float r = h / 2 - pad;
		float cx = isChecked() ? w - pad - r : pad + r;
		paint.setColor(Color.WHITE);
		canvas.drawCircle(cx, h / 2, r, paint);
	}
}
