/*
 * Holds three children in drawing order: the content holder, a shadow strip and the menu holder,
 * so the menu and shadow lie over the content. Opening uses only translations: openBy slides the
 * menu and shadow in from the menu's side, moves the content the same amount the other way, and
 * fades the menu by fadeDegree while it is partly closed. Touch state lasts across one gesture. A
 * down outside a shown menu sets closeOnUp, a down in the edge margin of a closed menu sets
 * isTracking, and the up event then closes, opens or snaps back. setMode and setBehindWidth lay
 * the menu out again and, if it is shown, reopen it in its new place.
 */
package com.syvania.android.slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A menu beside the activity's content. attachToActivity moves the content into this layout
 * and puts the layout in its place; setMenu inflates the menu, hidden until it is shown.
 * Shown, the menu takes behindWidth pixels on the mode's side and the content moves aside;
 * a touch on the content closes it. With TOUCHMODE_MARGIN a drag from the edge opens it.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	public static final int TOUCHMODE_MARGIN = 0;

	public static final int SLIDING_CONTENT = 1;

	private static final int MARGIN_DP = 48;

	private final FrameLayout contentHolder;
	private final View shadowView;
	private final FrameLayout menuHolder;

	private int mode = LEFT;
	/**
	 * Starts at -1, which matches no touch mode, so edge dragging stays off until
	 * setTouchModeAbove(TOUCHMODE_MARGIN).
	 */
	private int touchModeAbove = -1;
	private int shadowWidth = 0;
	private float fadeDegree = 0.0f;
	private int behindWidth;
	private boolean menuShowing = false;

	private final int touchSlop;
	private final int marginWidth;
	private boolean isTracking = false;
	private boolean isDragging = false;
	private boolean closeOnUp = false;
	private float initialX;
	private float initialY;

	public SlidingMenu(Activity activity) {
		super(activity);
		Context context = activity;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		float density = context.getResources().getDisplayMetrics().density;
		marginWidth = (int) (MARGIN_DP * density + 0.5f);
		// The menu is as wide as the screen until setBehindWidth is called.
		behindWidth = context.getResources().getDisplayMetrics().widthPixels;

		contentHolder = new FrameLayout(context);
		addView(contentHolder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		shadowView = new View(context);
		shadowView.setVisibility(View.GONE);
		addView(shadowView, new LayoutParams(0, LayoutParams.MATCH_PARENT));
		menuHolder = new FrameLayout(context);
		menuHolder.setVisibility(View.GONE);
		addView(menuHolder, new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT));
		updateMenuLayout();
	}

	public void setMode(int mode) {
		if (mode != LEFT && mode != RIGHT) {
			throw new IllegalArgumentException("SlidingMenu mode must be LEFT or RIGHT");
		}
		this.mode = mode;
		updateMenuLayout();
		if (menuShowing) {
			showMenuNow();
		}
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setShadowWidth(int pixels) {
		shadowWidth = pixels;
		updateMenuLayout();
	}

	public void setShadowDrawable(int resId) {
		shadowView.setBackgroundResource(resId);
	}

	public void setFadeDegree(float degree) {
		if (degree < 0.0f || degree > 1.0f) {
			throw new IllegalArgumentException("The fade degree must be between 0.0f and 1.0f");
		}
		fadeDegree = degree;
	}

	public void setBehindWidth(int width) {
		behindWidth = width;
		updateMenuLayout();
		if (menuShowing) {
			showMenuNow();
		}
	}

	public void attachToActivity(Activity activity, int slideStyle) {
		if (slideStyle != SLIDING_CONTENT) {
			throw new IllegalArgumentException("slideStyle must be SLIDING_CONTENT");
		}
		if (getParent() != null) {
			throw new IllegalStateException("This SlidingMenu is already attached");
		}
		// The activity's content view must already be set: its first child moves into
		// contentHolder and this layout takes its place.
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = contentParent.getChildAt(0);
		if (content != null) {
			contentParent.removeView(content);
			contentHolder.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int res) {
		menuHolder.removeAllViews();
		LayoutInflater.from(getContext()).inflate(res, menuHolder, true);
	}

	public int getMode() {
		return mode;
	}

	/** Opens the LEFT mode's menu; shown at once, the menu has no sliding animation. */
	public void showMenu(boolean animate) {
		// Acts only in LEFT mode; animate is not used, and the menu opens at once.
		if (mode == LEFT) {
			showMenuNow();
		}
	}

	/** Opens the RIGHT mode's menu, the one on the secondary side. */
	public void showSecondaryMenu(boolean animate) {
		if (mode == RIGHT) {
			showMenuNow();
		}
	}

	public void showContent() {
		menuShowing = false;
		menuHolder.setVisibility(View.GONE);
		shadowView.setVisibility(View.GONE);
		contentHolder.setTranslationX(0);
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	private void showMenuNow() {
		menuShowing = true;
		openBy(behindWidth);
	}

	/** Shows the menu opened by offset pixels of its width. */
	private void openBy(int offset) {
		int sign = mode == LEFT ? 1 : -1;
		menuHolder.setVisibility(View.VISIBLE);
		shadowView.setVisibility(shadowWidth > 0 ? View.VISIBLE : View.GONE);
		// With LEFT, behindWidth 300 and offset 100, the menu sits at -200, two thirds off screen,
		// and the content moves 100 to the right.
		menuHolder.setTranslationX(-sign * (behindWidth - offset));
		shadowView.setTranslationX(-sign * (behindWidth - offset));
		contentHolder.setTranslationX(sign * offset);
		// The closed fraction: offset 100 of 300 gives 0.667, so with fadeDegree 0.3 the alpha is
		// 1 - 0.2 = 0.8; fully open gives alpha 1.
		float closed = behindWidth > 0 ? 1.0f - (float) offset / behindWidth : 0.0f;
		menuHolder.setAlpha(1.0f - fadeDegree * closed);
	}

	private void updateMenuLayout() {
		int side = mode == LEFT ? Gravity.LEFT : Gravity.RIGHT;
		LayoutParams menuParams = (LayoutParams) menuHolder.getLayoutParams();
		menuParams.width = behindWidth;
		menuParams.gravity = side | Gravity.TOP;
		menuHolder.setLayoutParams(menuParams);
		LayoutParams shadowParams = (LayoutParams) shadowView.getLayoutParams();
		shadowParams.width = shadowWidth;
		shadowParams.gravity = side | Gravity.TOP;
		if (mode == LEFT) {
			// Puts the shadow just past the menu's inner edge, behindWidth in from the menu's
			// side.
			shadowParams.leftMargin = behindWidth;
			shadowParams.rightMargin = 0;
		} else {
			shadowParams.leftMargin = 0;
			shadowParams.rightMargin = behindWidth;
		}
		shadowView.setLayoutParams(shadowParams);
	}

	private boolean isInMenu(float x) {
		return mode == LEFT ? x < behindWidth : x > getWidth() - behindWidth;
	}

	private boolean isInMargin(float x) {
		// marginWidth is 48 dp in pixels, e.g. 96 at density 2, measured from the menu's side.
		return mode == LEFT ? x <= marginWidth : x >= getWidth() - marginWidth;
	}

	/** Pixels moved towards the inside of the screen since the touch went down. */
	private float inwardDistance(MotionEvent event) {
		float dx = event.getX() - initialX;
		// Negated for RIGHT, so movement that opens the menu is positive in both modes.
		return mode == LEFT ? dx : -dx;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			initialX = event.getX();
			initialY = event.getY();
			isDragging = false;
			// Taking a down outside the shown menu keeps the content from seeing the tap that
			// closes the menu.
			closeOnUp = menuShowing && !isInMenu(initialX);
			// An edge drag can start only when the menu is closed, the touch mode is
			// TOUCHMODE_MARGIN and the down lies in the margin.
			isTracking = !menuShowing && touchModeAbove == TOUCHMODE_MARGIN && isInMargin(initialX);
			return closeOnUp;
		case MotionEvent.ACTION_MOVE:
			if (isTracking && startsDrag(event)) {
				isDragging = true;
			}
			return isDragging;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// reached when the content did not take the touch
			return closeOnUp || isTracking;
		case MotionEvent.ACTION_MOVE:
			if (isTracking && !isDragging && startsDrag(event)) {
				isDragging = true;
			}
			if (isDragging) {
				// Clamped to 0..behindWidth, so dragging back or past the width leaves the menu
				// fully closed or fully open.
				openBy((int) Math.min(behindWidth, Math.max(0, inwardDistance(event))));
			}
			return closeOnUp || isTracking;
		case MotionEvent.ACTION_UP:
			if (closeOnUp) {
				showContent();
			} else if (isDragging) {
				// Opens if more than half the width was dragged: with behindWidth 300, 160 opens
				// and 150 closes.
				if (inwardDistance(event) > behindWidth / 2) {
					showMenuNow();
				} else {
					showContent();
				}
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			boolean handled = closeOnUp || isTracking;
			// A cancelled drag that had not opened the menu puts the content back.
			if (event.getActionMasked() == MotionEvent.ACTION_CANCEL && isDragging && !menuShowing) {
				showContent();
			}
			closeOnUp = false;
			isTracking = false;
			isDragging = false;
			return handled;
		}
		return false;
	}

	private boolean startsDrag(MotionEvent event) {
		float inward = inwardDistance(event);
		// The move must go inward by more than the slop and by more than it moves vertically.
		return inward > touchSlop && inward > Math.abs(event.getY() - initialY);
	}
}
