/*
 * Older dashboard that sends the dashboard request and, on an OK reply, fills the screen with the
 * user's point and rank, a notice strip and a ranking list. onCreate builds the request with the
 * member key and sends it. response() copies reply fields into member fields and config, and
 * init() then inflates rows from them. A missing required key in the reply throws before init(),
 * so nothing is drawn and the exception is reported.
 */
package com.syvania.android.app.dashboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvania.android.app.R;
import com.syvania.android.app.etc.NoticeActivity;
import com.syvania.android.app.member.RegisterPolicyActivity;
import com.syvania.android.ui.NTHTemplateActivity;
import com.syvania.android.util.Area;
import com.syvania.android.util.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabDashBoardOldActivity extends NTHTemplateActivity {
    /**
     * Shown as-is in the point text view and also stored in config under myPoint.
     */
    private String myPoint="";
    private String myRank="";

    private JSONArray jsonNotice=new JSONArray();
    private JSONArray jsonRanking=new JSONArray();

    private Area area;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_dashboard_old);
        try{
            jsonRequest = util.getDefaultParams();
            jsonRequest.put("method", "dashboard");
            jsonRequest.put("memberKey", cfg.getMemberKey());
        }catch(Exception e){
            e.printStackTrace();
            Utility.sendException(e);
        }
        area = new Area(cntxt);
        request();
    }

    @Override
    protected void response(){
        super.response();
        if(!needLogin){
            try{
                if(jsonRequest.get("method").toString().equals("dashboard")){
                    if(jsonResponse.get("result").toString().equals("OK")){
                        myPoint = jsonResponse.getString("nowPoint");
                        myRank = jsonResponse.getString("myRank");

                        // Both arrays are required here; getJSONArray throws if either key is
                        // missing.
                        jsonNotice = jsonResponse.getJSONArray("notice");
                        jsonRanking = jsonResponse.getJSONArray("ranking");
                        cfg.set("myId", jsonResponse.getString("id"));
                        cfg.set("shortUrl", jsonResponse.getString("shortUrl"));
                        cfg.set("myPoint", myPoint);
                        cfg.set("updateMinute" , jsonResponse.getString("updateMinute"));
                        cfg.set("do_step1", jsonResponse.getString("do_step1"));
                        cfg.set("do_step2", jsonResponse.getString("do_step2"));
                        cfg.set("do_step3", jsonResponse.getString("do_step3"));
                        // init() reads this value back from config; "1" adds the temporary-user
                        // row.
                        cfg.set("is_temp_user", jsonResponse.getString("isTempUser"));
                        init();
                    }else{
                        closeMsg(jsonResponse.get("message").toString());
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
                Utility.sendException(e);
            }
        }
    }

    private void init(){
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout dashboardNotice = (LinearLayout)findViewById(R.id.noticeLayout);
        // Temporary users get an extra first row, styled with a yellow bottom border and 10 dp
        // padding, which opens RegisterPolicyActivity when tapped.
        if(cfg.getEnt("is_temp_user").equals("1")){
            View tempMessage = inflater.inflate(R.layout.notice_item, dashboardNotice, false);
            TextView title = (TextView)tempMessage.findViewById(R.id.noticeTitle);
            title.setText(getString(R.string.temp_user_message));
            ImageView noticeMore = (ImageView)tempMessage.findViewById(R.id.noticeMore);
            // setImageAlpha exists from API 16 on and older devices fall back to setAlpha; both
            // take 0 to 255, so 25 gives about 10% opacity.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                noticeMore.setImageAlpha(25);
            }else{
                noticeMore.setAlpha(25);
            }
            RelativeLayout ly = (RelativeLayout)tempMessage.findViewById(R.id.noticeBg);
            ly.setBackgroundResource(R.drawable.border_bottom_yellow);
            ly.setPadding(util.convertDpToPixel(10), util.convertDpToPixel(10), util.convertDpToPixel(10), util.convertDpToPixel(10));

            ly.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent itnt = new Intent(cntxt, RegisterPolicyActivity.class);
                    startActivity(itnt);
                }
            });

            dashboardNotice.addView(tempMessage);
        }

        if(jsonNotice.length()>0){
            // num is 1 whenever notices exist, so only the first notice becomes a row, however
            // many the reply holds.
            int num = jsonNotice.length()>0?1:0;
            for(int i=0;i<num;i++){
                View item = inflater.inflate(R.layout.notice_item, dashboardNotice, false);
                TextView title = (TextView)item.findViewById(R.id.noticeTitle);
                ImageView noticeMore = (ImageView)item.findViewById(R.id.noticeMore);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    noticeMore.setImageAlpha(25);
                }else{
                    noticeMore.setAlpha(25);
                }
                try {
                    JSONObject json = (JSONObject) jsonNotice.get(i);
                    title.setText(json.getString("title"));
                }catch(JSONException e){
                    e.printStackTrace();
                    // A notice without a title is skipped rather than added as a blank row.
                    continue;
                }

                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent itnt = new Intent(cntxt, NoticeActivity.class);
                        startActivity(itnt);
                    }
                });

                dashboardNotice.addView(item);
            }
        }

        // Opens RecommendActivity, which relies on the shortUrl stored in config above for its QR
        // code.
        Button btnShareFriend = (Button)findViewById(R.id.btnShareFriend);
        btnShareFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent itnt = new Intent(cntxt, RecommendActivity.class);
                startActivity(itnt);
            }
        });

        TextView txtMyPoint = (TextView)findViewById(R.id.txtDashboardNowPoint);
        txtMyPoint.setText(myPoint);

        TextView txtMyRank = (TextView)findViewById(R.id.txtDashboardMyRank);
        txtMyRank.setText(myRank);

        LinearLayout rankLayout = (LinearLayout)findViewById(R.id.rankerLayout);
        // Adds one row per ranking entry in reply order; an entry missing no, id or point is
        // skipped entirely.
        for(int i=0;i<jsonRanking.length();i++){
            View item = inflater.inflate(R.layout.ranker_item, rankLayout, false);
            TextView no = (TextView)item.findViewById(R.id.rankerNo);
            TextView id = (TextView)item.findViewById(R.id.rankerName);
            TextView point = (TextView)item.findViewById(R.id.rankerPoint);
            try {
                JSONObject json = (JSONObject) jsonRanking.get(i);
                no.setText(json.getString("no"));
                id.setText(json.getString("id"));
                point.setText(json.getString("point"));
            }catch(JSONException e){
                e.printStackTrace();
                continue;
            }
            rankLayout.addView(item);
        }

    }

}
