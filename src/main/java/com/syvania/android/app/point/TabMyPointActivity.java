/*
 * Shows the member's current point balance and one short page of point history, with a button that
 * opens the full paged list in TabPointActivity. onCreate wires the button, builds an empty list
 * backed by the items list, and then sends a single pointList request. response() writes nowPoint
 * into the header text and adds each returned entry as a DetailItem. page is never changed, so
 * only page 1 with six rows is ever requested here.
 */
package com.syvania.android.app.point;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syvania.android.app.R;
import com.syvania.android.ui.NTHTemplateActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabMyPointActivity extends NTHTemplateActivity {
    private ListView lvPointDetail;
    private ArrayList<DetailItem> items;
    private DetailAdapter detailAdapter;
	private int page = 1;
	/**
	 * Number of history rows asked for; this screen never loads further pages.
	 */
	private final int limit = 6;
	/**
	 * Holds the balance exactly as the server sent it, as a string, before it is shown.
	 */
	private String nowPoint = "0";
	
	ScrollView all_scrollview;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.tab_my_point);
        this.setTitle(this.getString(R.string.menu_myPoint));
        
        initButton();
        init();
        loadPoint();
    }
	
	/**
	 * Builds the request from util.getDefaultParams() plus method, page, limit and memberKey, then
	 * sends it. If building the request throws, the error is only printed, no request goes out and
	 * the list stays empty.
	 */
	private void loadPoint() {
		try {
			jsonRequest = util.getDefaultParams();
			jsonRequest.put("method", "pointList");
			jsonRequest.put("page", this.page);
			jsonRequest.put("limit", this.limit);
			jsonRequest.put("memberKey", cfg.getMemberKey());
			this.request();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void init() {
		lvPointDetail = (ListView) this.findViewById(R.id.lvPoint);
		items = new ArrayList<DetailItem>();
	    detailAdapter = new DetailAdapter(cntxt, items);
	    lvPointDetail.setAdapter(detailAdapter);
	}
	
	@Override
    protected void response() {
		super.response();
		// When needLogin is set, neither the balance nor the rows are shown.
		if(needLogin)return;
		try {
			if(this.jsonRequest.get("method").toString().equals("pointList")) {
				// A result other than "OK" closes the screen with the server's message. Any
				// parsing exception, such as a missing key, closes it with the generic error text.
				if (this.jsonResponse.get("result").toString().equals("OK")) {
					nowPoint = this.jsonResponse.get("nowPoint").toString();
					JSONArray jsonPoints = this.jsonResponse.getJSONArray("item");
					
					TextView now_Point = (TextView)this.findViewById(R.id.now_Point);
					now_Point.setText(nowPoint);
					
					// Each entry needs date, title and point. If getString throws part way
					// through, the rows already added stay and the rest are lost.
					for(int i = 0; i < jsonPoints.length(); i++) {
						JSONObject rs = jsonPoints.getJSONObject(i);
						final DetailItem item = new DetailItem();
						item.setLeftText(rs.getString("date"));
						item.setCenterText(rs.getString("title"));
						item.setRightText(rs.getString("point"));
						this.detailAdapter.add(item);
					}
				} else {
					this.closeMsg(this.jsonResponse.get("message").toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.closeMsg(this.getString(R.string.error_message));
		}
	}
	  	
	private void initButton(){
		Button btn_morePointList = (Button)findViewById(R.id.goto_morePointList);//取得在佈景檔定義的按鈕
		btn_morePointList.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				Intent itnt = new Intent(cntxt, TabPointActivity.class);
				startActivity(itnt);
			}
		});//設定按鈕進行Listener
	}
    
    /**
     * Builds a new detail_item row on every call without reusing convertView, and adds 8dp of
     * padding above and below.
     */
    public class DetailAdapter extends ArrayAdapter<DetailItem> {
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
		    rowView.setPadding(0, util.convertDpToPixel(8), 0, util.convertDpToPixel(8));
		    TextView leftText = (TextView) rowView.findViewById(R.id.cellLeft);
		    TextView centerText = (TextView) rowView.findViewById(R.id.cellCenter);
		    TextView rightText = (TextView) rowView.findViewById(R.id.cellRight);
		    
		    leftText.setText(Html.fromHtml(this.aryMenus.get(position).getLeftText()));
		    // Titles longer than 13 characters are cut to their first 12 plus "....." and saved
		    // back into the item. For example, a 20-character title becomes 17 characters. Running
		    // this again gives the same string, because the first 12 characters do not change. A
		    // 13-character title is kept whole.
		    if(this.aryMenus.get(position).getCenterText().length()>13){
		    	this.aryMenus.get(position).setCenterText(this.aryMenus.get(position).getCenterText().substring(0,12)+".....");
		    }else{
		    	this.aryMenus.get(position).setCenterText(this.aryMenus.get(position).getCenterText());
		    }
		    centerText.setText(Html.fromHtml(this.aryMenus.get(position).getCenterText()));
		    
		    // The point text is parsed as a float. Negative values are shown in red, and zero or
		    // positive values in blue. A non-numeric value makes getView throw
		    // NumberFormatException.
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
	 * Holds the three display strings of one row: date on the left, title in the center, point
	 * amount on the right.
	 */
	public class DetailItem {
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
