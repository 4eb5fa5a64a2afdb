/*
 * A vertical LinearLayout whose first child is a header headerHeight pixels tall and whose second
 * is the subclass's view, which fills the rest. A negative top padding hides the header, and
 * during a pull setHeaderOffset shrinks that padding by the drag distance. The state goes from
 * RESET to PULL_TO_REFRESH, then to RELEASE_TO_REFRESH once the drag passes headerHeight.
 * Releasing past it gives REFRESHING, which calls the listener and ignores touches until
 * onRefreshComplete resets the header. onInterceptTouchEvent takes the gesture from the child once
 * it becomes a downward pull, and onTouchEvent follows the drag and its end.
 */
package com.syvania.android.buyer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvania.android.app.R;

/**
 * A vertical layout holding a header (hidden above the top) and a refreshable view.
 * Dragging down while the refreshable view is at its top pulls the header in;
 * releasing once the header is fully shown starts a refresh, which lasts until
 * onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	static final int HEADER_HEIGHT_DP = 60;

	static final int STATE_RESET = 0;
	static final int STATE_PULL_TO_REFRESH = 1;
	static final int STATE_RELEASE_TO_REFRESH = 2;
	static final int STATE_REFRESHING = 3;

	private T refreshableView;
	private View headerView;
	private ImageView headerImage;
	private ProgressBar headerProgress;
	private TextView headerText;
	/**
	 * The header's height in pixels, which is also the pull distance needed to reach
	 * RELEASE_TO_REFRESH.
	 */
	int headerHeight;

	private int state = STATE_RESET;
	private boolean pullToRefreshEnabled = true;
	private boolean isBeingDragged = false;
	private boolean isTracking = false;
	private float initialX;
	private float initialY;
	private int touchSlop;

	private OnRefreshListener onRefreshListener;

	public PullToRefreshBase(Context context) {
		super(context);
		init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Converts dp to pixels with rounding: at density 1.5, 60 * 1.5 + 0.5 = 90.5, giving 90.
		headerHeight = (int) (HEADER_HEIGHT_DP * context.getResources().getDisplayMetrics().density + 0.5f);

		headerView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		headerImage = (ImageView) headerView.findViewById(R.id.pull_to_refresh_image);
		headerProgress = (ProgressBar) headerView.findViewById(R.id.pull_to_refresh_progress);
		headerText = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);
		addView(headerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));

		refreshableView = createRefreshableView(context, attrs);
		// Zero height with weight 1 makes the refreshable view take all the height left below the
		// header.
		addView(refreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

		// Starts in RESET with the header hidden above the top.
		resetHeader();
	}

	/** Creates the view that is pulled. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the refreshable view shows its top, so a drag down pulls the header. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public final boolean isRefreshing() {
		return state == STATE_REFRESHING;
	}

	public void setPullToRefreshEnabled(boolean enabled) {
		pullToRefreshEnabled = enabled;
		// While refreshing, disabling leaves the header and state alone; onRefreshComplete still
		// resets them.
		if (!enabled && state != STATE_REFRESHING) {
			isBeingDragged = false;
			isTracking = false;
			resetHeader();
		}
	}

	public final void onRefreshComplete() {
		if (state != STATE_RESET) {
			resetHeader();
		}
	}

	/** A touch goes down: a pull may start from here when the view is at its top. */
	private boolean startTracking(MotionEvent event) {
		isBeingDragged = false;
		isTracking = isReadyForPull();
		initialX = event.getX();
		initialY = event.getY();
		return isTracking;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!pullToRefreshEnabled || state == STATE_REFRESHING) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTracking(event);
			break;
		case MotionEvent.ACTION_MOVE:
			// Once this returns true, the child gets a cancel and later moves come to
			// onTouchEvent.
			if (isTracking && !isBeingDragged && startsPull(event)) {
				isBeingDragged = true;
				pullTo(event.getY());
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isBeingDragged = false;
			isTracking = false;
			break;
		}
		return isBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!pullToRefreshEnabled || state == STATE_REFRESHING) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// reached when no child took the touch (e.g. an empty list)
			return startTracking(event);
		case MotionEvent.ACTION_MOVE:
			if (isTracking && !isBeingDragged && startsPull(event)) {
				isBeingDragged = true;
			}
			if (isBeingDragged) {
				pullTo(event.getY());
				return true;
			}
			return isTracking;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isTracking = false;
			if (isBeingDragged) {
				isBeingDragged = false;
				// Only an up event moves the header to the final position; a cancel goes straight
				// to reset.
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					pullTo(event.getY());
				}
				// A refresh starts only on a real release with the header fully out; dropping back
				// under headerHeight before release resets instead.
				if (state == STATE_RELEASE_TO_REFRESH && event.getActionMasked() == MotionEvent.ACTION_UP) {
					setRefreshing();
				} else {
					resetHeader();
				}
				return true;
			}
			return false;
		}
		return false;
	}

	private boolean startsPull(MotionEvent event) {
		float dy = event.getY() - initialY;
		float dx = event.getX() - initialX;
		// The move must go down by more than the touch slop and more down than sideways: with slop
		// 16, dy 20 and dx 10 start a pull, but dy 20 and dx 25 do not.
		return dy > touchSlop && dy > Math.abs(dx);
	}

	private void pullTo(float y) {
		// Upward movement past the start clamps to 0. The distance is not capped, so a long pull
		// pushes the header past its height; 100 px with headerHeight 90 gives RELEASE_TO_REFRESH.
		int distance = Math.max(0, (int) (y - initialY));
		setHeaderOffset(distance);
		if (distance >= headerHeight) {
			if (state != STATE_RELEASE_TO_REFRESH) {
				state = STATE_RELEASE_TO_REFRESH;
				headerText.setText(R.string.pull_to_refresh_release_label);
				headerImage.setRotation(180f);
			}
		} else if (state != STATE_PULL_TO_REFRESH) {
			state = STATE_PULL_TO_REFRESH;
			headerText.setText(R.string.pull_to_refresh_pull_label);
			headerImage.setRotation(0f);
		}
	}

	private void setRefreshing() {
		state = STATE_REFRESHING;
		setHeaderOffset(headerHeight);
		headerText.setText(R.string.pull_to_refresh_refreshing_label);
		headerImage.setVisibility(View.INVISIBLE);
		headerProgress.setVisibility(View.VISIBLE);
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		}
	}

	private void resetHeader() {
		state = STATE_RESET;
		setHeaderOffset(0);
		headerText.setText(R.string.pull_to_refresh_pull_label);
		headerImage.setRotation(0f);
		headerImage.setVisibility(View.VISIBLE);
		headerProgress.setVisibility(View.GONE);
	}

	/** Shows the bottom {@code offset} pixels of the header above the refreshable view. */
	private void setHeaderOffset(int offset) {
		// Top padding is offset - headerHeight: with headerHeight 90, offset 0 gives -90 and hides
		// the header, and offset 90 gives 0 and shows all of it.
		setPadding(getPaddingLeft(), offset - headerHeight, getPaddingRight(), getPaddingBottom());
	}
}
