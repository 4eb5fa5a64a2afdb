/*
 * Builds a four-tab dashboard whose tabs host whole activities through a LocalActivityManager, and
 * passes this activity's resume, pause and destroy on to that manager so the tab activities follow
 * its lifecycle. On creation it also calls loadAd and startService on ADManager. When the
 * launching intent carries a non-empty page_url, it opens CommonBrowser on top with that page. The
 * back key needs two releases within two seconds to finish: the first shows a message and starts
 * FinishTimer, which holds isFinish true until it runs out.
 */
package com.syvania.android.app;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.TabHost;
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
    /**
     * True while a FinishTimer runs; a back release seen while it is true finishes the activity.
     */
    boolean isFinish = false;

    /**
     * Off-state tab icons, indexed in step with titles and screens in onCreate, so all three
     * arrays need the same length and order.
     */
    private final int[] aryIconOff = new int[] {R.drawable.tab_1_off, R.drawable.tab_2_off, R.drawable.tab_3_off, R.drawable.tab_4_off};

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);

        adManager = ADManager.getInstance(this);
        adManager.loadAd();
        adManager.startService();

        // init tabhost and tab
        tabHost = (TabHost) findViewById(R.id.tabHost);
        mLocalActivityManager = new LocalActivityManager(this, false);
        // The manager must be created and dispatched before tabHost.setup, because intent-based
        // tab content is started through it.
        mLocalActivityManager.dispatchCreate(savedInstanceState);
        tabHost.setup(mLocalActivityManager);

        String[] titles = new String[] {getString(R.string.menu_home), getString(R.string.title_information),
                getString(R.string.title_recommand), getString(R.string.menu_myPoint)};
        Class<?>[] screens = new Class<?>[] {TabDashBoardActivity.class, NewsAndAdsActivity.class,
                RecommendActivity.class, TabMyPointActivity.class};

        for (int i = 0; i < titles.length; i++) {
            TabHost.TabSpec tab = tabHost.newTabSpec(titles[i]);
            tab.setIndicator(DashBoardOldActivity.createTabView(tabHost.getContext(), titles[i], aryIconOff[i]));
            // Each tab's content is an activity that the manager starts from this intent, so tab i
            // shows screens[i] under titles[i] and aryIconOff[i].
            tab.setContent(new Intent(this, screens[i]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            tabHost.addTab(tab);
        }

        tabHost.setCurrentTab(0);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				DashBoardOldActivity.initTabHost(tabHost, util);
			}
		});

        DashBoardOldActivity.initTabHost(tabHost, util);

        String pageUrl = getIntent().getStringExtra("page_url");
        if (!TextUtils.isEmpty(pageUrl)) {
            Utility.log("DashBoardActivity page_url : " + pageUrl);
            Intent itnt = new Intent(this, CommonBrowser.class);
            itnt.putExtra("page_url", pageUrl);
            startActivity(itnt);
        }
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
    public void onDestroy() {
        super.onDestroy();
        mLocalActivityManager.dispatchDestroy(isFinishing());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the release of the back key is acted on; the press just reaches the return below.
        if (((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) && (event.getAction() == KeyEvent.ACTION_UP)) {
            if (isFinish) {
                finish();
                return true;
            } else {
                Toast.makeText(cntxt, getString(R.string.finish_message), Toast.LENGTH_SHORT).show();
                // Two-second timer whose constructor sets isFinish, so a second back release
                // within that time takes the branch above.
                FinishTimer timer = new FinishTimer(2000, 1);
                timer.start();
            }
        }
        // Back events always return false here and never reach super, so default back handling
        // never finishes the activity; any other key goes to super.
        return event.getKeyCode() != KeyEvent.KEYCODE_BACK && super.dispatchKeyEvent(event);
    }

    class FinishTimer extends CountDownTimer {

        public FinishTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Set in the constructor rather than on start, so isFinish is true from the moment the
            // timer object exists.
            isFinish = true;
        }

        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
            isFinish = false;
        }
    }
}
