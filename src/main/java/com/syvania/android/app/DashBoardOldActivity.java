/*
 * Hosts the four-tab main screen: onCreate checks connectivity, starts the ad manager, builds a
 * TabHost whose tabs embed other activities through a LocalActivityManager, and shows a one-time
 * tutorial overlay. initTabHost restyles every tab whenever the selection changes. It first resets
 * all tabs to the unselected look and then highlights the current one. The lifecycle overrides
 * forward resume, pause and destroy to the embedded activities. Back presses use a two-step exit:
 * the first shows a message and arms FinishTimer, and only a second press within two seconds
 * closes the activity, with isFinish shared between the key handler and the timer.
 */
package com.syvania.android.app;

import android.annotation.SuppressLint;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.syvania.android.app.dashboard.TabDashBoardOldActivity;
import com.syvania.android.app.etc.TabEtcActivity;
import com.syvania.android.app.point.TabPointActivity;
import com.syvania.android.app.store.TabStoreActivity;
import com.syvania.android.core.ADManager;
import com.syvania.android.ui.NTHTemplateActivity;
import com.syvania.android.util.Utility;

public class DashBoardOldActivity extends NTHTemplateActivity {
	private ADManager adManager;
    private TabHost tabHost;
    private RelativeLayout coachLayout;
    private LocalActivityManager mLocalActivityManager;
    /**
     * True only while a FinishTimer is running. The timer's constructor sets it and its onFinish
     * clears it, and dispatchKeyEvent reads it to decide whether a back press exits.
     */
    boolean isFinish = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_old);
        // If the device is offline, checkNetwork calls finish(), which only schedules the close,
        // so the rest of onCreate still runs.
        checkNetwork();

        adManager = ADManager.getInstance(this);
        adManager.loadAd();
        adManager.startService();

        // init tabhost and tab
        tabHost = (TabHost) findViewById(R.id.tabHost);
        // Tabs whose content is an Intent need an activity manager to host the embedded
        // activities. Passing false lets it keep several embedded activities at once, one per tab.
        // dispatchCreate runs before setup so they receive the saved state.
        mLocalActivityManager = new LocalActivityManager(this, false);
        mLocalActivityManager.dispatchCreate(savedInstanceState);
        tabHost.setup(mLocalActivityManager);

        // tab 1
        TabHost.TabSpec tabHome = tabHost.newTabSpec(getString(R.string.menu_home));
        // tab 1 indicator
        tabHome.setIndicator(createTabView(tabHost.getContext(), getString(R.string.menu_home), R.drawable.tab_1_off));
        // tab 1 content view
        tabHome.setContent(new Intent(this, TabDashBoardOldActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        tabHost.addTab(tabHome);

        // tab 2
        TabHost.TabSpec tabStore = tabHost.newTabSpec(getString(R.string.menu_store));
        // tab 2 indicator
        tabStore.setIndicator(createTabView(tabHost.getContext(), getString(R.string.menu_store), R.drawable.tab_2_off));
        // tab 2 content view
        tabStore.setContent(new Intent(this, TabStoreActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        tabHost.addTab(tabStore);

        // tab 3
        TabHost.TabSpec tabPoint = tabHost.newTabSpec(getString(R.string.menu_point));
        // tab 3 indicator
        tabPoint.setIndicator(createTabView(tabHost.getContext(), getString(R.string.menu_point), R.drawable.tab_3_off));
        // tab 3 content view
        tabPoint.setContent(new Intent(this, TabPointActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        tabHost.addTab(tabPoint);

        // tab4
        TabHost.TabSpec tabEtc = tabHost.newTabSpec(getString(R.string.menu_etc));
        // tab 4 indicator
        tabEtc.setIndicator(createTabView(tabHost.getContext(), getString(R.string.menu_etc), R.drawable.tab_4_off));
        // tab 4 content view
        tabEtc.setContent(new Intent(this, TabEtcActivity.class));
        tabHost.addTab(tabEtc);

        tabHost.setCurrentTab(0);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Every selection change restyles all tabs, because the previously selected tab
				// must be turned back to its unselected look.
				initTabHost(tabHost, util);
			}
		});

        // Styles the initial state once, because the listener was not yet attached when tab 0
        // became current.
        initTabHost(tabHost, util);

		// The overlay stays until the user taps it once. The tap stores used_tutorials as "1", so
		// later launches skip it.
		if (!cfg.getEnt("used_tutorials").equals("1")) {
			coachLayout = (RelativeLayout) findViewById(R.id.coachLayout);
			coachLayout.setVisibility(RelativeLayout.VISIBLE);
			ImageView coach_bg = (ImageView) findViewById(R.id.coachBg);
			// setImageAlpha exists from API 16 and older versions use setAlpha. A value of 200 out
			// of 255 leaves the background partly see-through.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				coach_bg.setImageAlpha(200);
			} else {
				coach_bg.setAlpha(200);
			}
			coachLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					coachLayout.setVisibility(RelativeLayout.GONE);
					cfg.set("used_tutorials", "1");
				}
			});
		}
    }

    @SuppressLint("InflateParams")
	static View createTabView(final Context context, final String tag, final int icon) {
        // No parent is passed to inflate, hence the lint suppression. The icon is not set here;
        // initTabHost sets it.
        View view = LayoutInflater.from(context).inflate(R.layout.tab_item, null);
        TextView tabTitle = (TextView) view.findViewById(R.id.tabTitle);
        tabTitle.setText(tag);
        return view;
    }

    /**
     * Both icon arrays hold four entries indexed by tab position, matching the four tabs added in
     * onCreate. Adding a tab without extending both arrays makes the loop or the selected-icon
     * lookup go out of bounds.
     */
    static void initTabHost(TabHost tabHost, Utility util) {
        int[] aryIconOff = new int[] {R.drawable.tab_1_off, R.drawable.tab_2_off, R.drawable.tab_3_off, R.drawable.tab_4_off};
        int[] aryIconOn = new int[] {R.drawable.tab_1_on, R.drawable.tab_2_on, R.drawable.tab_3_on, R.drawable.tab_4_on};

        for(int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
        	// Tab height is 70 dp converted to pixels by screen density, so at density 2.0 each
        	// tab is 140 px tall.
        	tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = (int)(70 * tabHost.getResources().getDisplayMetrics().density);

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
    	// The selected tab gets the on icon for its own position, so with tab index 2 selected it
    	// shows tab_3_on while the others keep their off icons.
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
        // The embedded tab activities get no lifecycle calls on their own, so each parent callback
        // is forwarded to them.
        mLocalActivityManager.dispatchResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing isFinishing() tells the embedded activities whether the parent is going away for
        // good.
        mLocalActivityManager.dispatchPause(isFinishing());
    }

    private void checkNetwork() {
        // When offline, the user is notified and the screen closes. When online but not on Wi-Fi,
        // the user is only warned that mobile data is in use.
        if (!util.isOnline()) {
            Toast.makeText(this, getString(R.string.can_not_access_internet), Toast.LENGTH_SHORT).show();
            finish();
        } else {            
            // getNetworkInfo can return null on devices without Wi-Fi. Any exception here is only
            // printed, and the screen stays open.
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                boolean isWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
                if (!isWifi) {
                    Toast.makeText(this, getString(R.string.access_network_by_3g), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_UP counts, so each press is handled once rather than on both key down and
        // key up.
        if (((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) && (event.getAction() == KeyEvent.ACTION_UP)) {
            if (isFinish) {
                finish();
                return true;
            } else {
                Toast.makeText(cntxt, getString(R.string.finish_message), Toast.LENGTH_SHORT).show();
                // Starts a 2000 ms countdown with 1 ms ticks. Its constructor sets isFinish before
                // start, so another back press within two seconds exits.
                FinishTimer timer = new FinishTimer(2000, 1);
                timer.start();
            }
        }
        // Back key events never reach super.dispatchKeyEvent, so the default back handling does
        // not run. Other keys pass through normally.
        return event.getKeyCode() != KeyEvent.KEYCODE_BACK && super.dispatchKeyEvent(event);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        mLocalActivityManager.dispatchDestroy(isFinishing());
    }

    /**
     * Only the constructor and onFinish matter, since onTick does nothing. A new timer is created
     * for each back press made while isFinish is false.
     */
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
