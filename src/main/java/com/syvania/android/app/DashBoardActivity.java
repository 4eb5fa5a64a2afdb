package com.syvania.android.app;

import android.annotation.SuppressLint;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.syvania.android.app.dashboard.RecommendActivity;
import com.syvania.android.app.dashboard.TabDashBoardActivity;
import com.syvania.android.app.information.NewsAndAdsActivity;
import com.syvania.android.app.point.TabMyPointActivity;
import com.syvania.android.core.ADManager;
import com.syvania.android.ui.CommonBrowser;
import com.syvania.android.ui.NTHTemplateActivity;
import com.syvania.android.util.Utility;

/**
 * The dashboard: four tabs (home, information, recommend, my points) on a LocalActivityManager.
 * A "page_url" extra (LockScreen's media logo) opens that page in CommonBrowser over it.
 */
public class DashBoardActivity extends NTHTemplateActivity {
	private ADManager adManager;
    private TabHost tabHost;
    private LocalActivityManager mLocalActivityManager;
    boolean isFinish = false;

    private final int[] aryIconOff = new int[] {R.drawable.tab_1_off, R.drawable.tab_2_off, R.drawable.tab_3_off, R.drawable.tab_4_off};
    private final int[] aryIconOn = new int[] {R.drawable.tab_1_on, R.drawable.tab_2_on, R.drawable.tab_3_on, R.drawable.tab_4_on};

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);

        adManager = ADManager.getInstance(this);
        adManager.loadAd();
        adManager.startService();

        // init tabhost and tab
        tabHost = (TabHost) findViewById(R.id.tabHost);
        mLocalActivityManager = new LocalActivityManager(this, false);
        mLocalActivityManager.dispatchCreate(savedInstanceState);
        tabHost.setup(mLocalActivityManager);

        String[] titles = new String[] {getString(R.string.menu_home), getString(R.string.title_information),
                getString(R.string.title_recommand), getString(R.string.menu_myPoint)};
        Class<?>[] screens = new Class<?>[] {TabDashBoardActivity.class, NewsAndAdsActivity.class,
                RecommendActivity.class, TabMyPointActivity.class};

        for (int i = 0; i < titles.length; i++) {
            TabHost.TabSpec tab = tabHost.newTabSpec(titles[i]);
            tab.setIndicator(createTabView(tabHost.getContext(), titles[i], aryIconOff[i]));
            tab.setContent(new Intent(this, screens[i]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            tabHost.addTab(tab);
        }

        tabHost.setCurrentTab(0);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				initTabHost();
			}
		});

        initTabHost();

        String pageUrl = getIntent().getStringExtra("page_url");
        if (!TextUtils.isEmpty(pageUrl)) {
            Utility.log("DashBoardActivity page_url : " + pageUrl);
            Intent itnt = new Intent(this, CommonBrowser.class);
            itnt.putExtra("page_url", pageUrl);
            startActivity(itnt);
        }
    }

    @SuppressLint("InflateParams")
	private View createTabView(final Context context, final String tag, final int icon) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_item, null);
        TextView tabTitle = (TextView) view.findViewById(R.id.tabTitle);
        tabTitle.setText(tag);
        ImageView tabIcon = (ImageView) view.findViewById(R.id.tabIcon);
        tabIcon.setImageResource(icon);
        return view;
    }

    private void initTabHost() {
        for(int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
        	tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = (int)(70 * getResources().getDisplayMetrics().density);

        	// set icon picture
        	ImageView tabIcon = (ImageView)tabHost.getTabWidget().getChildAt(i).findViewById(R.id.tabIcon);
        	tabIcon.setImageResource(aryIconOff[i]);

        	tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#FFFFFF"));

        	// set title color
            TextView tv = (TextView)tabHost.getTabWidget().getChildAt(i).findViewById(R.id.tabTitle);
            tv.setTextColor(Color.parseColor("#B4B4B4"));

            // set border color
            LinearLayout border = (LinearLayout)tabHost.getTabWidget().getChildAt(i).findViewById(R.id.tabBorder);
            border.setBackgroundResource(R.drawable.tab_unselected);
            border.getLayoutParams().height = util.convertDpToPixel(3);
        }

        // get selected index
        int currentIdx = tabHost.getCurrentTab();

    	// set icon picture
        ImageView tabIcon = (ImageView)tabHost.getCurrentTabView().findViewById(R.id.tabIcon);
    	tabIcon.setImageResource(aryIconOn[currentIdx]);

    	// set border color
        LinearLayout border = (LinearLayout)tabHost.getCurrentTabView().findViewById(R.id.tabBorder);
        border.setBackgroundResource(R.drawable.tab_selected);
        border.getLayoutParams().height = util.convertDpToPixel(3);

        // set title color
        TextView tv = (TextView)tabHost.getCurrentTabView().findViewById(R.id.tabTitle);
        tv.setTextColor(Color.parseColor("#D05D16"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLocalActivityManager.dispatchResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLocalActivityManager.dispatchPause(isFinishing());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) && (event.getAction() == KeyEvent.ACTION_UP)) {
            if (isFinish) {
                finish();
                return true;
            } else {
                Toast.makeText(cntxt, getString(R.string.finish_message), Toast.LENGTH_SHORT).show();
                FinishTimer timer = new FinishTimer(2000, 1);
                timer.start();
            }
        }
        return false;
    }

    class FinishTimer extends CountDownTimer {

        public FinishTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            isFinish = true;
        }

        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
            isFinish = false;
        }
    }
}
