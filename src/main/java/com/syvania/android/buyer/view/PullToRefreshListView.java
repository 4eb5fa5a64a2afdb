/*
 * Puts a ListView under the pull header and allows a pull only while the list is scrolled to its
 * very top.
 */
package com.syvania.android.buyer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// attrs stay with this layout: the list must not take its id
		return new ListView(context);
	}

	@Override
	protected boolean isReadyForPull() {
		ListView listView = getRefreshableView();
		Adapter adapter = listView.getAdapter();
		// A list with no adapter or no items has nothing to scroll, so a pull may always start.
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		if (listView.getFirstVisiblePosition() != 0) {
			return false;
		}
		View first = listView.getChildAt(0);
		// The first row must not be scrolled up into the top padding; with no child laid out yet,
		// the list counts as at its top.
		return first == null || first.getTop() >= listView.getPaddingTop();
	}
}
