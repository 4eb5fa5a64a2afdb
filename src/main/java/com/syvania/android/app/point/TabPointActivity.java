/*
 * Shows point history in pages of 25, with a row of filter tabs (all, income, expenditure), and
 * fetches the next page when the list is scrolled to its end. loadPoint() is the only place that
 * sends a pointList request. It does nothing while isLoading is set or after canLoading has been
 * cleared, and otherwise increments page and highlights the active tab. loadPoint(int) resets the
 * list, page and canLoading for a new type and then calls loadPoint(). response() adds rows,
 * clears canLoading when a page comes back short, and clears isLoading on every path. Together
 * these flags let loadPoint() start a new request only after the previous one has finished.
 */
package com.syvania.android.app.point;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvania.android.app.R;
import com.syvania.android.ui.NTHTemplateActivity;
import com.syvania.android.util.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabPointActivity extends NTHTemplateActivity {
    private ListView lvPointDetail;
    private ArrayList<DetailItem> items;
    private DetailAdapter detailAdapter;
    private LinearLayout pointTypeLayout;
    private TextView txtPointAll;
    private TextView txtPointIncome;
    private TextView txtPointExpenditure;
    
	/**
	 * 0 means no page has been requested yet. loadPoint() increments page before sending, so the
	 * first request asks for page 1.
	 */
	private int page = 0;
	private final int limit = 25;
	/**
	 * Set while a request is outstanding. It blocks the repeated onScroll calls that arrive while
	 * the list sits at its end.
	 */
	private boolean isLoading = false;
	/**
	 * Cleared once a page returns fewer than limit rows, which stops further paging until
	 * loadPoint(int) resets it.
	 */
	private boolean canLoading = true;
	/**
	 * These values are sent as the request's "type" and also choose which tab is drawn in black.
	 */
	private final int POINT_ALL = 1;
	private final int POINT_INCOME = 2;
	private final int POINT_EXPENDITURE = 3;
	private int nowPointType = POINT_ALL;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.tab_point);
        this.setTitle(this.getString(R.string.menu_point));
        this.init();
        this.loadPoint();
    }
	
	/**
	 * Switching type while a page is loading: if page 2 of "all" is in flight and income is
	 * tapped, page becomes 0 and loadPoint() returns because isLoading is set. When the reply for
	 * page 2 arrives, 2 != 0, so response() drops it and requests income page 1.
	 */
	private void loadPoint(int type) {
		this.canLoading = true;
		this.detailAdapter.clear();
		this.page = 0;
		this.nowPointType = type;
		this.loadPoint();
	}
	
	private void loadPoint() {
		if(this.isLoading==true)return;
		if (this.canLoading==false)return;
		
		// All three tabs are greyed, and then only the current type is drawn in black.
		this.txtPointAll.setTextColor(Color.parseColor("#CCCCCC"));
		this.txtPointIncome.setTextColor(Color.parseColor("#CCCCCC"));
		this.txtPointExpenditure.setTextColor(Color.parseColor("#CCCCCC"));
		if(this.nowPointType==POINT_ALL)this.txtPointAll.setTextColor(Color.parseColor("#000000"));
		if(this.nowPointType==POINT_INCOME)this.txtPointIncome.setTextColor(Color.parseColor("#000000"));
		if(this.nowPointType==POINT_EXPENDITURE)this.txtPointExpenditure.setTextColor(Color.parseColor("#000000"));
		
		this.page += 1;
		this.isLoading = true;
		try {
			jsonRequest = util.getDefaultParams();
			jsonRequest.put("method", "pointList");
			jsonRequest.put("page", this.page);
			jsonRequest.put("limit", this.limit);
			jsonRequest.put("type", this.nowPointType);
			jsonRequest.put("memberKey", cfg.getMemberKey());
			this.request();
		} catch (Exception e) {
			// Clearing the flag lets a later scroll or tab tap send again. page keeps its
			// increased value.
			this.isLoading = false;
			e.printStackTrace();
		}
	}
	
	private void init() {
		pointTypeLayout = (LinearLayout)this.findViewById(R.id.pointTypeLayout);
		
		// The tabs are created in code and added in the order All, Income, Expenditure. All starts
		// black to match the initial nowPointType.
		txtPointAll = new TextView(cntxt);
		txtPointAll.setText(this.getString(R.string.all));
		txtPointAll.setTextColor(Color.parseColor("#000000"));
		txtPointAll.setPadding(util.convertDpToPixel(15),
				util.convertDpToPixel(15), util.convertDpToPixel(15),
				util.convertDpToPixel(15));
		txtPointAll.setId(0);
		txtPointAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadPoint(POINT_ALL);
			}
		});//設定按鈕進行Listener
		pointTypeLayout.addView(txtPointAll);
		
		txtPointIncome = new TextView(cntxt);
		txtPointIncome.setText(this.getString(R.string.point_income));
		txtPointIncome.setTextColor(Color.parseColor("#CCCCCC"));
		txtPointIncome.setPadding(util.convertDpToPixel(15),
				util.convertDpToPixel(15), util.convertDpToPixel(15),
				util.convertDpToPixel(15));
		txtPointIncome.setId(1);
		txtPointIncome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadPoint(POINT_INCOME);
			}
		});//設定按鈕進行Listener
		pointTypeLayout.addView(txtPointIncome);
		
		txtPointExpenditure = new TextView(cntxt);
		txtPointExpenditure.setText(this.getString(R.string.point_expenditure));
		txtPointExpenditure.setTextColor(Color.parseColor("#CCCCCC"));
		txtPointExpenditure.setPadding(util.convertDpToPixel(15),
				util.convertDpToPixel(15), util.convertDpToPixel(15),
				util.convertDpToPixel(15));
		txtPointExpenditure.setId(2);
		txtPointExpenditure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadPoint(POINT_EXPENDITURE);
			}
		});//設定按鈕進行Listener
		pointTypeLayout.addView(txtPointExpenditure);
		
		lvPointDetail = (ListView) this.findViewById(R.id.lvPointDetail);
		lvPointDetail.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// True when the last visible row is the last item. It is also true for an empty
				// list (0 + 0 == 0), and it fires again on every scroll callback at the bottom;
				// the isLoading and canLoading checks in loadPoint() turn those repeats into
				// no-ops.
				boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount;
				Utility.log("firstVisibleItem : "+firstVisibleItem+"  /  visibleItemCount : "+visibleItemCount+"  /  totalItemCount : "+totalItemCount);
				if (loadMore) {
					loadPoint();
				}
			}
		});
		// The adapter is backed by items, so detailAdapter.clear() in loadPoint(int) empties this
		// same list. init() has to run before loadPoint() because loadPoint() uses the tab views
		// and the adapter.
		items = new ArrayList<DetailItem>();
	    detailAdapter = new DetailAdapter(cntxt, items);
	    lvPointDetail.setAdapter(detailAdapter);
	}
	
	@Override
    protected void response() {
		super.response();
		// The rows are left untouched, but isLoading is still cleared so that paging is not
		// blocked for good.
		if(this.needLogin) {
			this.isLoading = false;
			return;
		}
		// loadPoint(int) restarted the list while this page loaded: its rows are dropped and the
		// new type's first page is requested.
		if("pointList".equals(this.jsonRequest.optString("method")) && this.jsonRequest.optInt("page")!=this.page) {
			this.isLoading = false;
			this.loadPoint();
			return;
		}
		try {
			if(this.jsonRequest.get("method").toString().equals("pointList")) {
				if (this.jsonResponse.get("result").toString().equals("OK")) {
					JSONArray jsonPoints = this.jsonResponse.getJSONArray("item");
					// A short page is taken as the last one. If the last page holds exactly 25
					// rows, canLoading stays set, and paging stops only when a later page comes
					// back with fewer rows.
					if(jsonPoints.length()<this.limit) {
						this.canLoading = false;
					}
					for(int i = 0; i < jsonPoints.length(); i++) {
						JSONObject rs = jsonPoints.getJSONObject(i);
						final DetailItem item = new DetailItem();
						item.setLeftText(rs.getString("date"));
						item.setCenterText(rs.getString("title"));
						item.setRightText(rs.getString("point"));
						this.detailAdapter.add(item);
					}
				} else {
					// A non-OK result closes the screen with the server's message. The finally
					// block still clears isLoading.
					this.closeMsg(this.jsonResponse.get("message").toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.closeMsg(this.getString(R.string.error_message));
		} finally {
			this.isLoading = false;
		}
	}
    
    /**
     * Builds a new detail_item row on every call. Unlike the adapter in TabMyPointActivity, it
     * adds no padding and does not shorten titles.
     */
    private class DetailAdapter extends ArrayAdapter<DetailItem> {
		private final Context context;
	    private final ArrayList<DetailItem> aryMenus;
	   
	    public DetailAdapter(Context context, ArrayList<DetailItem> menus) {
	      super(context, R.layout.detail_item, menus);
	      this.context = context;
	      this.aryMenus = menus;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View rowView = inflater.inflate(R.layout.detail_item, parent, false);
		    TextView leftText = (TextView) rowView.findViewById(R.id.cellLeft);
		    TextView centerText = (TextView) rowView.findViewById(R.id.cellCenter);
		    TextView rightText = (TextView) rowView.findViewById(R.id.cellRight);
		    
		    leftText.setText(Html.fromHtml(this.aryMenus.get(position).getLeftText()));
		    centerText.setText(Html.fromHtml(this.aryMenus.get(position).getCenterText()));
		    
		    // Negative amounts are shown in red, and zero or positive amounts in blue. A point
		    // string that cannot be parsed makes getView throw NumberFormatException.
		    Float p = Float.parseFloat(this.aryMenus.get(position).getRightText());
		    rightText.setTextColor(Color.parseColor("#0000FF"));
		    if(p<0) {
		    	rightText.setTextColor(Color.parseColor("#FF0000"));
		    }
		    rightText.setText(this.aryMenus.get(position).getRightText());
		    return rowView;
	    }
	};
	
	/**
	 * One history row: date on the left, title in the center, point amount on the right, all kept
	 * as the server's strings.
	 */
	private class DetailItem {
		private String leftText;
		private String centerText;
		private String rightText;
		
		public String getLeftText() {
			return leftText;
		}
		
		public void setLeftText(String leftText) {
			this.leftText = leftText;
		}
		
		public String getCenterText() {
			return centerText;
		}
		
		public void setCenterText(String centerText) {
			this.centerText = centerText;
		}
		
		public String getRightText() {
			return rightText;
		}
		
		public void setRightText(String rightText) {
			this.rightText = rightText;
		}
	}
}
