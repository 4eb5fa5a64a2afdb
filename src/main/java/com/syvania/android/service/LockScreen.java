/*
 * Full-screen activity shown after unlock that picks one cached ad, shows it as an image with a
 * banner or as a video, and reports one view through ADManager. onCreate wires the layout, offers
 * an app update, then calls doAd, which chooses the ad and hands off to doImageAd or doVideoAd;
 * taps on the ad go through moveDetail to a detail browser. The fields ad, adIndex, adType,
 * adMediaType and doLogView are filled by doAd and read by the listeners and the timer. The
 * activity closes on screen off, on stop, at video end or on any tap, and onDestroy restores audio
 * and asks ADManager to reload ads.
 */
package com.syvania.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.syvania.android.app.DashBoardActivity;
import com.syvania.android.app.R;
import com.syvania.android.app.game.TabGameActivity;
import com.syvania.android.buyer.ShoppingmalPage;
import com.syvania.android.core.ADManager;
import com.syvania.android.ui.ImageView;
import com.syvania.android.ui.NTHAdsBrowser;
import com.syvania.android.ui.NTHNewsBrowser;
import com.syvania.android.ui.NTHTemplateActivity;
import com.syvania.android.util.TripleDes;
import com.syvania.android.util.UpdateManager;
import com.syvania.android.util.Utility;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockScreen extends NTHTemplateActivity {

	/**
	 * Ad type codes compared with the ad's ad_type string; only AD_CPV is used, together with
	 * AD_MEDIA_MOVIE, to decide when a view is reported.
	 */
	final String AD_CPV = "1";
	final String AD_CPC = "2";
	final String AD_CPA = "3";
	final String AD_CPI = "4";
	final String AD_CPE = "5";

	final String AD_MEDIA_IMAGE = "1";
	final String AD_MEDIA_MOVIE = "2";
	final String AD_MEDIA_HTML = "3";

	final int STOP_DUE = 3;
	/**
	 * Seconds already counted by the view timer; onTick subtracts it from adPlayLimit for the
	 * remaining-time label.
	 */
	private int stopSeconds = 0;

	private ImageView imgView;
	private VideoView videoView;
	private ImageButton btnMute;

	private JSONArray adInfor;
	private JSONObject ad;

	private ADManager adManager;

	private AudioManager audioManager;

	private CountDownTimer viewTimer;

	private TextView txtRemain;

	private View lockScreenGameLogo;
	private View lockScreenShoppingLogo;
	private View lockScreenMediaLogo;
	private View lockScreenVideoLogo;

	private NTHTemplateActivity act;
	private AdView adView;

	private String adType = "";
	private String adMediaType = "";
	private String adFile = "";
	private long adFileSize = 0;
	private int adPlayLimit = 0;
	private int adIndex;
	private boolean adIsNews = false;

	/**
	 * Starts true because doVideoAd mutes the music stream before the mute button is first
	 * pressed.
	 */
	private boolean isMute = true;

	/**
	 * Set once the view has been reported, so the immediate log, the touch handler and the timer
	 * do not report the same showing twice.
	 */
	private boolean doLogView = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lock_screen);

		// Registered before the null check so that onDestroy, which always unregisters, has a
		// registration to remove even when the activity finishes at once.
		IntentFilter offfilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenoff, offfilter);

		act = this;

		adManager = ADManager.getInstance(cntxt);
		adInfor = adManager.getAd();

		// A null ad list means nothing is cached yet, so the screen closes without showing
		// anything.
		if (adInfor == null) {
			finish();
		} else {
			try {

				PackageInfo infor = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);

				// An empty or non-numeric stored version makes parseInt throw; the catch below
				// then skips both the old-file cleanup and the update prompt, and the ad is still
				// shown.
				int nowVersionCode = Integer.parseInt(cfg.getEnt("appVersionCode"));
				String downloadUrl = cfg.getEnt("appDownloadUrl");
				// Deletes an earlier download named after the last URL segment, e.g. ".../app.apk"
				// gives "<the app's own Download folder>/app.apk".
				String oldFilePath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/";
				String tmp[] = downloadUrl.split("/");

				oldFilePath += tmp[tmp.length - 1];

				File oldFile = new File(oldFilePath);
				if (oldFile.exists()) {
					oldFile.delete();
				}

				Utility.log("infor.versionCode : " + infor.versionCode);
				Utility.log("nowVersionCode : " + nowVersionCode);
				// 업데이트 버전이 현재 폰의 버전보다 높을 경우 다이얼로그 창 띄우기
				if (infor.versionCode < nowVersionCode) {
					/******* 업데이트 *********/
					UpdateManager manager = new UpdateManager(cntxt, act, downloadUrl);
					manager.showNoticeDialog();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			imgView = (ImageView) findViewById(R.id.imageView);
			videoView = (VideoView) findViewById(R.id.videoView);
			txtRemain = (TextView) findViewById(R.id.txtRemain);

			// Each logo opens a section of the app and then finishes the lock screen, so it is not
			// left under the opened page.
			lockScreenMediaLogo = findViewById(R.id.lockScreenMediaLogo);
			lockScreenMediaLogo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent itnt = new Intent(cntxt, DashBoardActivity.class);
					itnt.putExtra("page_url", getString(R.string.game_home_url));
					cntxt.startActivity(itnt);
					finish();
				}
			});

			lockScreenShoppingLogo = findViewById(R.id.lockScreenShoppingLogo);
			lockScreenShoppingLogo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent itnt = new Intent(LockScreen.this, ShoppingmalPage.class);
					// NEW_TASK with CLEAR_TASK makes the shopping page the only activity in its
					// task.
					itnt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					itnt.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					cntxt.startActivity(itnt);
					finish();
				}
			});

			lockScreenVideoLogo = findViewById(R.id.lockScreenVideoLogo);
			lockScreenVideoLogo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent itnt = new Intent(cntxt, ShoppingmalPage.class);
					String videoPageUrl = 	getString(R.string.video_home_url);
					// The query string is added to the video home URL and passed as the content
					// extra, giving "<video home URL>?hright=hide&footer=hide".
					videoPageUrl += "?hright=hide&footer=hide";
					itnt.putExtra("content", videoPageUrl);
					cntxt.startActivity(itnt);
					finish();
				}
			});

			lockScreenGameLogo = findViewById(R.id.lockScreenGameLogo);
			lockScreenGameLogo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent itnt = new Intent(cntxt, TabGameActivity.class);
					itnt.putExtra("page_url", getString(R.string.game_home_url));
					cntxt.startActivity(itnt);
					finish();
				}
			});

			btnMute = (ImageButton) findViewById(R.id.btnMute);

			doAd();
		}
	}

	/**
	 * 광고 콜
	 */
	private void doAd() {
		int max = 0;
		int min = 0;

		try {
			max = adInfor.length();
			// Picks a uniform random position in [0, length): with 5 ads, Math.random()*5
			// truncates to 0..4. An empty list gives 0, getJSONObject then throws, and the screen
			// finishes.
			adIndex = (int) (Math.random() * (max - min) + min);

			// The fixed tutorial entry overrides the random pick while any of the three step flags
			// is not "1" and it has not been shown today. Storing today's date limits it to one
			// showing per day. If no entry matches, the random index stays and no date is stored.
			if ((!cfg.getEnt("do_step1").equals("1") || !cfg.getEnt("do_step2").equals("1") || !cfg.getEnt("do_step3").equals("1"))
					&& !new SimpleDateFormat("yyyy-MM-dd").format(new Date()).equals(cfg.getEnt("dtLastLog"))) {
				Utility.log("Toturials AD");
				// 튜토리얼 광고가 있으면 다른 광고이 보지 않고 설명 먼저 해 주기
				for (int i = 0; i < adInfor.length(); i++) {
					// Toturials AD Index
					if (adInfor.getJSONObject(i).getString("sq_ad").equals("635")) {
						cfg.set("dtLastLog", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
						adIndex = i;
						break;
					}
				}
			}

			// Any missing key throws JSONException, which closes the screen before anything is
			// displayed.
			ad = adInfor.getJSONObject(adIndex);

			adType = ad.getString("ad_type");
			adMediaType = ad.getString("ad_media");
			adFile = ad.getString("ad_file");
			adFileSize = ad.getLong("ad_file_size");
			// An ad_infor of 4 makes moveDetail open the news browser instead of the ad browser.
			adIsNews = ad.getInt("ad_infor") == 4;

			// An empty limit keeps adPlayLimit at 0, so the countdown below lasts only 0*1000+100
			// = 100 ms.
			if (!ad.getString("ad_play_limit").equals("")) {
				adPlayLimit = Integer.parseInt(ad.getString("ad_play_limit"), 10);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			finish();
			return;
		}

		// The player is chosen from the file URL, not from ad_media: any URL containing ".mp4"
		// plays as video.
		if (adFile.indexOf(".mp4") > -1) {
			doVideoAd();
		} else {
			doImageAd();
		}

		// Everything except a CPV movie is reported as soon as it is shown; a CPV movie is
		// reported only when the countdown ends or on touch.
		if (!doLogView && (!adType.equals(AD_CPV) || !adMediaType.equals(AD_MEDIA_MOVIE))) {
			adManager.logView(adIndex);
			doLogView = true;
		} else {
			Utility.log("adPlayLimit : " + adPlayLimit);

			// Runs adPlayLimit seconds plus 100 ms with one-second ticks. For example, a limit of
			// 15 gives 15100 ms, and the label shows 15, 14, ... as stopSeconds rises.
			viewTimer = new CountDownTimer(adPlayLimit * 1000 + 100, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {

					txtRemain.setText((adPlayLimit - stopSeconds) + getString(R.string.seconds));
					stopSeconds++;

				}

				@Override
				public void onFinish() {

					txtRemain.setText("");

					// Reports the view only if the touch handler has not already done so.
					if (txtRemain.getText().equals("") && !doLogView && adType.equals(AD_CPV) && adMediaType.equals(AD_MEDIA_MOVIE)) {
						adManager.logView(adIndex);
						doLogView = true;
					}
				}
			};
			viewTimer.start();
		}
	}

	/**
	 * 이미지 광고 세팅
	 */
	private void doImageAd() {
		// Admob
		/******** 애드몹 배너 ********/
		adView = new AdView(this, AdSize.SMART_BANNER, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		// The banner goes into the admob container only for image ads; video ads show none.
		AdRequest adRequest = new AdRequest();
		// Start loading the ad in the background.
		adView.loadAd(adRequest);
		// Add the AdView to the view hierarchy.

		LinearLayout layout = (LinearLayout) findViewById(R.id.admob);
		layout.addView(adView);

		// Image ads hide the video and mute controls and fix the screen in portrait.
		videoView.setVisibility(View.GONE);
		btnMute.setVisibility(View.GONE);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		try {

			imgView.setImageURL(adFile);

			imgView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					moveDetail();

				}
			});

		} catch (Exception e) {
			// Any failure while setting the image or its listener closes the screen rather than
			// leaving an empty ad.
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * Plays the video ad, from the saved file when it is complete, otherwise streamed while it downloads
	 */
	private void doVideoAd() {
		Utility.log("LockScreen::doVideoAd()");

		imgView.setVisibility(View.GONE);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The music stream starts muted, matching isMute. The button toggles it and swaps the
		// speaker icon, and onDestroy unmutes it again.
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);

		btnMute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isMute) {
					audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
					btnMute.setImageResource(R.drawable.speaker_on);
					isMute = false;
				} else {
					audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
					btnMute.setImageResource(R.drawable.speaker_off);
					isMute = true;
				}
			}
		});

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		try {

			URL url = new URL(adFile);

			String[] tmp = url.toString().split("/");

			// The cache name joins the TripleDes.md5 value of the full URL with the extension
			// Utility takes from the last path segment, so each URL gets its own file under the
			// app's private files directory.
			String filename = TripleDes.md5(url.toString()) + "." + Utility.getExtension(tmp[tmp.length - 1]);

			File adFileSrc = cntxt.getFileStreamPath(filename);

			Utility.log("File Size : " + adFileSize);
			Utility.log("Save File Size " + adFileSrc.length());

			// The saved file is played only when it exists and its length equals the server's
			// ad_file_size. A partial or outdated file falls back to streaming the URL while a
			// background thread downloads it again.
			if (util.isExistsDataFile(filename) && adFileSize == adFileSrc.length()) {
				videoView.setVideoPath(adFileSrc.getPath());
			} else {
				videoView.setVideoURI(Uri.parse(adFile));

				Thread downloadThread = new Thread(new Runnable() {

					@Override
					public void run() {
						util.fileDownload(adFile);
					}
				});

				downloadThread.start();

			}

		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}

		videoView.requestFocus();
		videoView.start();

		// Touching the video reports a CPV movie view first, then opens the detail page; returning
		// false leaves the touch unconsumed.
		videoView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (!doLogView && adType.equals(AD_CPV) && adMediaType.equals(AD_MEDIA_MOVIE)) {
					adManager.logView(adIndex);
					doLogView = true;
				}

				moveDetail();
				return false;
			}
		});

		// Closing here runs onDestroy, which cancels the countdown, so a CPV movie that ends
		// before its limit without being touched gets no report from the timer.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				Utility.log("Movie play end");

				finish();

			}
		});

	}

	/**
	 * Passes the chosen list position as the "index" extra to the news or ad browser, picked by
	 * adIsNews, then closes the lock screen.
	 */
	private void moveDetail() {
		// 광고 타입이 뉴스이면 뉴스 브라우저로 보내기, 그 이외의 상품의 경우 일반 광고 브라우저로 보낸다
		try {
			if (adIsNews) {
				Intent itnt = new Intent(cntxt, NTHNewsBrowser.class);
				itnt.putExtra("index", adIndex);
				cntxt.startActivity(itnt);
				finish();
			} else {
				Intent itnt = new Intent(cntxt, NTHAdsBrowser.class);
				itnt.putExtra("index", adIndex);
				cntxt.startActivity(itnt);
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		Utility.log("LockScreen::onPause();");
		super.onPause();
	}

	@Override
	public void onResume() {
		Utility.log("LockScreen::onResume();");
		super.onResume();
	}

	@Override
	public void onRestart() {
		Utility.log("LockScreen::onRestart();");
		super.onRestart();
	}

	@Override
	public void onStop() {
		Utility.log("LockScreen::onStop();");
		super.onStop();
		// Finishing on stop means the lock screen is not kept in the back stack once another
		// screen covers it.
		finish();
	}

	/**
	 * Closes the lock screen when the display turns off; PhoneStatusReceiver starts a new one at
	 * the next unlock.
	 */
	BroadcastReceiver screenoff = new BroadcastReceiver() {

		public static final String Screenoff = "android.intent.action.SCREEN_OFF";

		@Override
		public void onReceive(Context context, final Intent intent) {

			Utility.log("BroadcastReceiver Screen off");

			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

				finish();

			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(screenoff);

		if (viewTimer != null) {
			viewTimer.cancel();
		}

		// audioManager is set only in doVideoAd, so stopping playback and unmuting happen only
		// after a video ad.
		if (audioManager != null) {
			videoView.stopPlayback();
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		}

		if (adView != null) {
			adView.destroy();
		}

		// Each closed lock screen asks ADManager to reload ads for the next showing.
		adManager.loadAd();
	}

}
