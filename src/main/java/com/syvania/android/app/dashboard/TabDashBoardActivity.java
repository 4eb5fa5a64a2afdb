/*
 * Shows the main dashboard: three navigation buttons plus an auto-advancing banner carousel filled
 * from the server's dashboard_new reply. onCreate wires the buttons, prepares the image loader,
 * builds the request and sends it. response() stores the reply's slide list and several config
 * values, then init() builds the banner. The carousel wraps ImagePagerAdapter in
 * InfinitePagerAdapter, and a BannerHandler message queued 3000 ms ahead calls showNextBanner.
 * Page selection, onResume and onPause reschedule or cancel that message, and the adapter serves
 * bundled drawables when the reply has no slides.
 */
package com.syvania.android.app.dashboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.syvania.android.app.Application;
import com.syvania.android.app.R;
import com.syvania.android.app.etc.SettingActivity;
import com.syvania.android.app.game.TabGameActivity;
import com.syvania.android.app.information.FavoritesListActivity;
import com.syvania.android.infinitpageviewer.InfinitePagerAdapter;
import com.syvania.android.ui.CommonBrowser;
import com.syvania.android.ui.ImageView;
import com.syvania.android.ui.NTHTemplateActivity;
import com.syvania.android.util.Utility;
import com.syvania.android.view.BannerNavigator;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabDashBoardActivity extends NTHTemplateActivity {
    /**
     * Starts empty so the carousel falls back to the bundled images when the reply carries no
     * slide array.
     */
    private JSONArray bannerInfo = new JSONArray();

    BannerHandler bannerHandler;
    ViewPager bannerPager;
    PagerAdapter wrappedAdapter;
    ImagePagerAdapter bannerAdapter;
    BannerNavigator navi;
    /**
     * Holds a position in the wrapped adapter, not a slide index; showNextBanner advances it and
     * onPageSelected overwrites it with the page the user lands on.
     */
    int currentPageIdx=0;
    ScrollView scrollView;

    ImageLoader imageLoader;
    DisplayImageOptions options;
    Application mApp;

    /**
     * Bundled images used when there are no server slides; with four entries the navigator shows
     * four dots.
     */
    private int[] mImageIds = {
            R.drawable.img_banner1,
            R.drawable.img_banner2,
            R.drawable.img_banner3,
            R.drawable.img_banner4,
    };

    private final static int BANNER_TYPE_IMG=1;
    private final static int BANNER_TYPE_ADS=2;
    /**
     * Decides whether ImagePagerAdapter reads mImageIds or bannerInfo. It must be set before the
     * adapter or navigator asks for a count.
     */
    private int bannerMode=BANNER_TYPE_IMG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_dashboard);
        this.setTitle(getString(R.string.etc_media));
        mApp = (Application) getApplication();

        initButton();
        initImageLoader();

        // If building the parameters throws, the exception is reported and request() still runs
        // with whatever jsonRequest holds.
        try{
            jsonRequest = util.getDefaultParams();
            jsonRequest.put("method", "dashboard_new");
            jsonRequest.put("memberKey", cfg.getMemberKey());
        }catch(Exception e){
            e.printStackTrace();
            Utility.sendException(e);
        }
        request();
    }

    private void initImageLoader(){
        imageLoader = mApp.getImageLoader();
        // Images are scaled to the exact view size, decoded as RGB_565 (two bytes per pixel
        // instead of four), and cached in memory and on disk so pages the pager re-creates load
        // again without a new download.
        options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    private void initButton(){
        ImageButton btnEtcGame = (ImageButton) findViewById(R.id.img_btn_game);
        btnEtcGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.log("memberKey"+cfg.getMemberKey());
                Intent itnt = new Intent(cntxt, TabGameActivity.class);
                startActivity(itnt);
            }
        });

        ImageButton btnEtcFavorites = (ImageButton) findViewById(R.id.img_btn_favorites);
        btnEtcFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent itnt = new Intent(cntxt, FavoritesListActivity.class);
                startActivity(itnt);
            }
        });

        ImageButton btnEtcSetting = (ImageButton) findViewById(R.id.img_btn_setting);
        btnEtcSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent itnt = new Intent(cntxt, SettingActivity.class);
                startActivity(itnt);
            }
        });
    }

    private void initBanner(){
        // The mode is fixed before the adapter and navigator are created, because both read
        // getCount(), which depends on it.
        if(bannerInfo.length()>0){
            bannerMode=BANNER_TYPE_ADS;
        }else{
            bannerMode=BANNER_TYPE_IMG;
        }

        scrollView = (ScrollView)findViewById(R.id.scrollView);

        bannerHandler = new BannerHandler(this);
        bannerPager = (ViewPager)findViewById(R.id.view_banner);
        bannerAdapter = new ImagePagerAdapter();
        // The pager uses the wrapper, so pager positions are the wrapper's positions; the inner
        // adapter supplies the real item count for the navigator.
        wrappedAdapter = new InfinitePagerAdapter(bannerAdapter);

        navi = (BannerNavigator)findViewById(R.id.navi);
        navi.setSize(bannerAdapter.getCount());

        bannerPager.setAdapter(wrappedAdapter);
        bannerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPageIdx = position;
                // Maps the pager position back to a slide index; with 4 slides, position 6 lights
                // dot 2.
                navi.setPosition(position % bannerAdapter.getCount());
                navi.invalidate();

                // Removing the pending message first keeps a single timer, so every page change,
                // manual or automatic, restarts the full 3000 ms wait.
                bannerHandler.removeMessages(BannerHandler.NEXT_BANNER);
                bannerHandler.sendEmptyMessageDelayed(BannerHandler.NEXT_BANNER, 3000);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Stops the enclosing ScrollView from taking over the gesture while the banner is
                // being swiped sideways.
                scrollView.requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        bannerPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scrollView.requestDisallowInterceptTouchEvent(true);
                // Returning false leaves the event to the pager so its own swipe handling still
                // runs.
                return false;
            }
        });

        bannerHandler.sendEmptyMessageDelayed(BannerHandler.NEXT_BANNER, 3000);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // bannerHandler stays null until the server reply has built the banner, so both lifecycle
        // hooks check it first.
        if (bannerHandler != null) {
            bannerHandler.removeMessages(BannerHandler.NEXT_BANNER);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (bannerHandler != null) {
            // Removing before sending prevents two queued messages, which would advance two pages
            // in a row.
            bannerHandler.removeMessages(BannerHandler.NEXT_BANNER);
            bannerHandler.sendEmptyMessageDelayed(BannerHandler.NEXT_BANNER, 3000);
        }
    }

    public void showNextBanner() {
        // Wraps back to 0 after the wrapped adapter's last position; for example, with a count of
        // 8, index 7 becomes 0.
        currentPageIdx = (currentPageIdx + 1) % wrappedAdapter.getCount();
        bannerPager.setCurrentItem(currentPageIdx, true);
    }

    @Override
    protected void response(){
        super.response();
        if(!needLogin){
            try{
                // Only replies to the dashboard_new request are handled. The slide array is
                // optional, but a missing shortUrl, updateMinute or do_step key throws, is
                // reported, and skips init(), so no banner is built.
                if(jsonRequest.get("method").toString().equals("dashboard_new")){
                    if(jsonResponse.get("result").toString().equals("OK")){
                        if(jsonResponse.has("slide")){
                            bannerInfo = jsonResponse.getJSONArray("slide");
                        }
                        cfg.set("shortUrl", jsonResponse.getString("shortUrl"));
                        cfg.set("updateMinute" , jsonResponse.getString("updateMinute"));
                        cfg.set("do_step1", jsonResponse.getString("do_step1"));
                        cfg.set("do_step2", jsonResponse.getString("do_step2"));
                        cfg.set("do_step3", jsonResponse.getString("do_step3"));
                        init();
                    }else{
                        // A result other than OK shows the server's message through closeMsg.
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
        initBanner();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Holds the activity through a WeakReference so a delayed message does not keep a finished
     * activity reachable; a message arriving after the activity is collected does nothing.
     */
    private static class BannerHandler extends Handler{
        public static final int NEXT_BANNER=0;
        private WeakReference<TabDashBoardActivity> mWeakActivity;

        public BannerHandler(TabDashBoardActivity activity){
            mWeakActivity = new WeakReference<TabDashBoardActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TabDashBoardActivity activity = mWeakActivity.get();
            if(activity!=null){
                if(msg.what == NEXT_BANNER){
                    activity.showNextBanner();
                }
            }
        }
    }

    private class ImagePagerAdapter extends PagerAdapter{
        @Override
        public int getCount() {
            // The count follows bannerMode: the four bundled images, or the number of server
            // slides.
            return bannerMode==BANNER_TYPE_IMG?mImageIds.length:bannerInfo.length();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the ImageView itself, so an identity comparison matches a view
            // to its page.
            return view == ((ImageView) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Context context = TabDashBoardActivity.this;
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
            if(bannerMode==BANNER_TYPE_IMG) {
                imageView.setImageResource(mImageIds[position]);
            }else if(bannerMode==BANNER_TYPE_ADS){
                try{
                    final JSONObject bannerItem = bannerInfo.getJSONObject(position);
                    // Each slide needs ad_file for its image; a slide lacking it throws, the
                    // exception is caught below, and the view is still added without an image.
                    imageLoader.displayImage(bannerItem.getString("ad_file"), imageView, options);

                    // Only slides with a non-empty ad_url become clickable; a tap opens
                    // CommonBrowser with that URL and the slide id, and if id is missing the
                    // JSONException is swallowed and nothing opens.
                    if(bannerItem.has("ad_url") && (!TextUtils.isEmpty(bannerItem.getString("ad_url")))){
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent itnt = new Intent(cntxt, CommonBrowser.class);
                                try {
                                    itnt.putExtra("page_url", bannerItem.getString("ad_url"));
                                    itnt.putExtra("sq_ad", bannerItem.getString("id"));
                                    startActivity(itnt);
                                }catch(JSONException e){

                                }
                            }
                        });
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            ((ViewPager) container).addView(imageView, 0);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((ImageView) object);
        }
    }
}
