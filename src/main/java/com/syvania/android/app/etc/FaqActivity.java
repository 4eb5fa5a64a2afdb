/*
 * Fetches question and answer pairs with a getFaq request when the screen is created, and shows
 * them in an expandable list with one question per group and its answer as the only child.
 * onCreate must run init() before request(), since response() fills the list that init() created
 * and handed to the adapter. The adapter keeps a reference to that same list, so entries appended
 * in response() show up once the adapter is attached after the loop.
 */
package com.syvania.android.app.etc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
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

public class FaqActivity extends NTHTemplateActivity {
	
	private ExpandableListView faqList;
	private ArrayList<FaqItem> faqItem;
	private ExpandableAdapter faqAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tab_etc_faq);
		setTitle(getString(R.string.etc_faq));
		
		init();
		
		try {
			jsonRequest = util.getDefaultParams();
			jsonRequest.put("method", "getFaq");
			jsonRequest.put("memberKey", cfg.getMemberKey());
			request();
		} catch(Exception e) {
			e.printStackTrace();
			closeMsg(getString(R.string.error_message));
		}
	}
	
	private void init() {
		faqList = (ExpandableListView) findViewById(R.id.faqList);
		faqItem = new ArrayList<FaqItem>();	
		faqAdapter = new ExpandableAdapter(cntxt, faqItem);
	}
	
	protected void response() {
		super.response();
		if (!needLogin) {
			try {
				// A reply for any other method is ignored. A missing question or answer key makes
				// getString throw, which lands in the catch and reports a generic error.
				if (jsonRequest.get("method").toString().equals("getFaq")) {
					if (jsonResponse.get("result").toString().equals("OK")) {
						
						// List
						JSONArray jsonItems = jsonResponse.getJSONArray("item");
						
						for (int i = 0; i < jsonItems.length(); i++) {
							JSONObject rs = jsonItems.getJSONObject(i);
							
							FaqItem item = new FaqItem(
								rs.getString("question"), 
								rs.getString("answer")
							);
							faqItem.add(item);
						}
						
						// The adapter is attached only after every item is added, so the list is
						// first drawn with the full data. An empty item array attaches an adapter
						// with no groups.
						faqList.setAdapter(faqAdapter);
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
	 * Holds one question and answer pair for the adapter: the question labels a group and the
	 * answer fills its child.
	 */
	private class FaqItem {
		private final String question, answer;
		
		public FaqItem(String question, String answer) {
			this.question = question;
			this.answer = answer;
		}
		
		public String getQuestion() {
			return question;
		}
		
		public String getAnswer() {
			return answer;
		}
	}
	
	private class ExpandableAdapter extends BaseExpandableListAdapter {
		private final Context mContext;
		private final ArrayList<FaqItem> faqData;
		
		public ExpandableAdapter(Context context, ArrayList<FaqItem> data) {
			this.mContext = context;
			this.faqData = data;
		}

		@Override
		public String getChild(int groupPosition, int childPosition) {
			// Each group has exactly one child, so childPosition is ignored and the group's answer
			// is returned.
			return faqData.get(groupPosition).getAnswer();
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// Group and child rows inflate the same item layout. The child hides its image and
			// sets line spacing to 1.5 times.
			View view = (convertView == null) ? getGenericView() : convertView;
			
			ImageView img = ((ImageView) view.findViewById(R.id.imgFaq));
			img.setVisibility(View.GONE);
			
			TextView text = ((TextView) view.findViewById(R.id.txtFaqTitle));
			text.setText(faqData.get(groupPosition).getAnswer());
			text.setLineSpacing(0, 1.5f);
			
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// The count is fixed at one, the answer, so getChildId in practice always yields 0.
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return faqData.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return faqData.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View view = (convertView == null) ? getGenericView() : convertView;
			
			TextView text = ((TextView) view.findViewById(R.id.txtFaqTitle));
			text.setText(faqData.get(groupPosition).getQuestion());
			
			LinearLayout ly = ((LinearLayout) view.findViewById(R.id.faqItemLayout));
			// Both branches set the background and typeface because a recycled row may still carry
			// the styling of another group.
			if (isExpanded) {
				ly.setBackgroundColor(Color.parseColor("#22D05D16"));
				text.setTypeface(null, Typeface.BOLD);
			} else {
				ly.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
				text.setTypeface(null, Typeface.NORMAL);
			}
			
			return view;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
		
		public View getGenericView() {
			 LayoutInflater inflater = (LayoutInflater) this.mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 // The layout is inflated without a parent view, so the item root's layout parameters
			 // are not resolved against one.
			 View view = inflater.inflate(R.layout.tab_etc_faq_item, null);
	       
			return view;
		}
	}
}
