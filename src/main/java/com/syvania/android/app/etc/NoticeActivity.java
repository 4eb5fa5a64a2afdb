/*
 * Requests notices with getNotice when the screen opens. Each notice becomes an expandable row
 * whose header shows the title and date and whose only child renders the description as HTML.
 * init() must run before request(), because response() appends parsed notices to the list that
 * init() shares with the adapter, and the adapter is attached only after parsing finishes. Any
 * failure while building the request or parsing the reply ends in closeMsg with a generic error
 * text.
 */
package com.syvania.android.app.etc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvania.android.app.R;
import com.syvania.android.ui.NTHTemplateActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeActivity extends NTHTemplateActivity {
	
	private ExpandableListView noticeList;
	private ArrayList<NoticeItem> noticeItem;
	private ExpandableAdapter noticeAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tab_etc_notice);
		setTitle(getString(R.string.etc_notice));
		
		init();
		
		try {
			jsonRequest = util.getDefaultParams();
			jsonRequest.put("method", "getNotice");
			jsonRequest.put("memberKey", cfg.getMemberKey());
			request();
		} catch(Exception e) {
			e.printStackTrace();
			closeMsg(getString(R.string.error_message));
		}
	}
	
	private void init() {
		noticeList = (ExpandableListView) findViewById(R.id.noticeList);
		noticeItem = new ArrayList<NoticeItem>();	
		noticeAdapter = new ExpandableAdapter(cntxt, noticeItem);
	}
	
	protected void response() {
		super.response();
		if (!needLogin) {
			try {
				// Replies to other methods are skipped. A reply whose result is not OK shows the
				// server's message instead.
				if (jsonRequest.get("method").toString().equals("getNotice")) {
					if (jsonResponse.get("result").toString().equals("OK")) {
						
						// List
						JSONArray jsonItems = jsonResponse.getJSONArray("item");
						
						for (int i = 0; i < jsonItems.length(); i++) {
							JSONObject rs = jsonItems.getJSONObject(i);
							
							// All three keys are required. getString throws on a missing one, so a
							// single incomplete entry aborts the whole parse and no adapter is
							// attached.
							NoticeItem item = new NoticeItem(
								rs.getString("title"), 
								rs.getString("desc"), 
								rs.getString("date")
							);
							noticeItem.add(item);
						}
						
						noticeList.setAdapter(noticeAdapter);
					} else {
						closeMsg(jsonResponse.get("message").toString());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				closeMsg(getString(R.string.error_message));
			}
		}
	}
	
	/**
	 * Holds one notice as parsed. The desc text may contain HTML markup, and only the child view
	 * interprets it.
	 */
	private class NoticeItem {
		private final String title, desc, date;
		
		public NoticeItem(String title, String desc, String date) {
			this.title = title;
			this.desc = desc;
			this.date = date;
		}
		
		public String getTitle() {
			return title;
		}
		
		public String getDate() {
			return date;
		}
		
		public String getDesc() {
			return desc;
		}
	}
	
	private class ExpandableAdapter extends BaseExpandableListAdapter {
		private final Context mContext;
		private final ArrayList<NoticeItem> noticeData;
		
		public ExpandableAdapter(Context context, ArrayList<NoticeItem> data) {
			this.mContext = context;
			this.noticeData = data;
		}

		@Override
		public String getChild(int groupPosition, int childPosition) {
			// There is only one child per group, so the description is looked up by the group
			// position alone.
			return noticeData.get(groupPosition).getDesc();
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// Child rows reuse the item layout with the image and date hidden. The description
			// goes through Html.fromHtml so its tags render as formatting rather than as literal
			// text.
			View view = (convertView == null) ? getGenericView() : convertView;
			
			ImageView img = ((ImageView) view.findViewById(R.id.imgNotice));
			img.setVisibility(View.GONE);
			
			TextView title = ((TextView) view.findViewById(R.id.txtNoticeTitle));
			title.setText(Html.fromHtml(noticeData.get(groupPosition).getDesc()));
			title.setLineSpacing(0, 1.5f);
			
			TextView date = ((TextView) view.findViewById(R.id.txtNoticeDate));
			date.setVisibility(View.GONE);
			
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// There is always one child, the description.
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return noticeData.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return noticeData.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View view = (convertView == null) ? getGenericView() : convertView;
			
			// Header rows show the plain title and the date string exactly as the reply gave them.
			LinearLayout ly = ((LinearLayout) view.findViewById(R.id.noticeItemLayout));
			
			TextView title = ((TextView) view.findViewById(R.id.txtNoticeTitle));
			title.setText(noticeData.get(groupPosition).getTitle());
			
			TextView date = ((TextView) view.findViewById(R.id.txtNoticeDate));
			date.setText(noticeData.get(groupPosition).getDate());
			
			// Both states are set explicitly because convertView may come from a row that was
			// styled for the other state.
			if (isExpanded) {
				ly.setBackgroundColor(Color.parseColor("#22D05D16"));
				title.setTypeface(null, Typeface.BOLD);
			} else {
				ly.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
				title.setTypeface(null, Typeface.NORMAL);
			}
			
			return view;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain positions, so they are not stable across data changes.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
		
		public View getGenericView() {
			 LayoutInflater inflater = (LayoutInflater) this.mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 // The layout is inflated without a parent, and the caller's ViewGroup is not used.
			 View view = inflater.inflate(R.layout.tab_etc_notice_item, null);
	       
			return view;
		}
	}
}
