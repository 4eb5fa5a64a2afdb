/*
 * Splash screen that checks connectivity, adds a home-screen shortcut once, starts the push
 * service and asks the server for the newest app version code and its download URL. When the reply
 * arrives, response() keeps the splash visible for at least DELAY_TIME and deletes any earlier
 * download of the update file. It then either offers the update through UpdateManager or moves on
 * to the next activity. response() measures that delay from showStartTime, which onCreate records
 * just before requesting the settings.
 */
package com.syvania.android.app;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.syvania.android.buyer.PushMessageUtils;
import com.syvania.android.buyer.ShoppingmalPage;
import com.syvania.android.ui.NTHTemplateActivity;
import com.syvania.android.util.UpdateManager;
import com.syvania.android.util.Utility;

import java.io.File;
import java.util.ArrayList;

/**
 * main activity for application.<br>
 * checks the network and the app version,
 * then updates the app or goes to the shopping mall page.
 * 
 */
public class Main extends NTHTemplateActivity {
    /**
     * Minimum time the splash stays on screen, in milliseconds.
     */
    private static final long DELAY_TIME = 2000;
    private NTHTemplateActivity act;
    private long showStartTime;
    boolean isFirstIn = false;

    /** 
     * Called when the activity is first created.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        act = this;

        // Check network connection
        if (!util.isOnline()) {
            // When offline, the activity shows the error and closes without loading any settings.
            Toast.makeText(cntxt, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            finish();            
        } else {           
            addShortCut();
            initPushNotificationService();
            showStartTime = System.currentTimeMillis();

            // get system setting
            ArrayList<String> keys = new ArrayList<String>();
            keys.add("app_version_code");
            keys.add("app_download_url");
            hideProgress = true;
            loadSetting(keys);
            hideProgress = false;
        }
    }

    @Override
    protected void response() {

        // delay if time less than default time. Display logo only.
        long currentTime = System.currentTimeMillis();
        // Sleeps for whatever is left of DELAY_TIME. A reply at 600 ms sleeps 1400 ms, and a reply
        // at or after 2000 ms does not sleep.
        if ((currentTime - showStartTime) < DELAY_TIME) {
            try {
                Thread.sleep(showStartTime + DELAY_TIME - currentTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        super.response();

        // If a newer version exists, offer the update.
        // Otherwise, go to the shopping mall page.
        try {
            // Only the reply to the getSetting request is handled here.
            if (jsonRequest.get("method").toString().equals("getSetting")) {
                if (jsonResponse.get("result").toString().equals("OK")) {
                    PackageManager packageManager = cntxt.getPackageManager();
                    // Parsed in base 10. A non-numeric value throws and ends in the catch below.
                    int nowVersionCode = Integer.parseInt(setting.get("app_version_code").toString(), 10);
                    String downloadUrl = setting.get("app_download_url").toString();

                    // delete exists file before updating 
                    String oldFilePath = cntxt.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/";
                    String[] tmp = downloadUrl.split("/");
                    oldFilePath = oldFilePath + tmp[tmp.length - 1];
                    File oldFile = new File(oldFilePath);
                    // Deletes any previous copy with that name before the version check runs.
                    if (oldFile.exists()) {
                        oldFile.delete();
                    }

                    PackageInfo infor = packageManager.getPackageInfo(cntxt.getPackageName(), PackageManager.GET_META_DATA);
					// An update is offered only when the server's version code is strictly greater
					// than the installed one. An equal or lower code goes on to the next screen.
					if (nowVersionCode > infor.versionCode) {
						UpdateManager manager = new UpdateManager(cntxt, act, downloadUrl);
                        manager.showNoticeDialog();
					} else {
                        Intent itnt;
                        if (cfg.getMemberKey().equals("")) {
                            itnt = new Intent(cntxt, GuestActivity.class);
                        } else {
                            itnt = new Intent(cntxt, ShoppingmalPage.class);
                        }
                        itnt = new Intent(cntxt, ShoppingmalPage.class);
                        cntxt.startActivity(itnt);
                        finish();
					}
                } else {
                    // A non-OK reply passes the server's message to closeMsg.
                    closeMsg(jsonResponse.get("message").toString());
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            Utility.sendException(e);
        }
    }
    
    // add app shortcut to desktop.
    private void addShortCut () {
        // Runs once per install. After the broadcast, addedShortCut is stored as "1" whether or
        // not the launcher accepted the shortcut.
        if (!cfg.getEnt("addedShortCut").equals("1")) {

            // The shortcut launches SplashActivity by class name as a new task, resetting that
            // task if needed.
            Intent shortcutIntent = new Intent("android.intent.action.MAIN");
            shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            shortcutIntent.setClassName(cntxt, "com.syvania.android.app.guide.SplashActivity");
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            Intent installIntent = new Intent();
            installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,shortcutIntent);
            installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                    getResources().getString(R.string.app_name));

            installIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(cntxt, R.drawable.icon));
            // duplicate=false asks the launcher not to add a second icon with the same name.
            installIntent.putExtra("duplicate", false);

            installIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

            sendBroadcast(installIntent) ;

            cfg.set("addedShortCut", "1");
        }
    }
    
    private void initPushNotificationService() {
        // Starts the Baidu push service with the api_key value read by
        // PushMessageUtils.getMetaValue.
        PushManager.startWork(getApplicationContext(), 0,
                PushMessageUtils.getMetaValue(this, "api_key"));

        //Push: setNotification Builder(Optional, suitable for personalized setting of notification bar)
        CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
                this, R.layout.notification_custom_builder,
                R.id.notification_icon, R.id.notification_title,
                R.id.notification_text);
        // Notifications cancel themselves when tapped, use the default sound and vibration, and
        // show the app icon in the status bar. The builder is registered under id 1.
        cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
        cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        cBuilder.setStatusbarIcon(this.getApplicationInfo().icon);
        cBuilder.setLayoutDrawable(R.drawable.icon_72);
        PushManager.setNotificationBuilder(this, 1, cBuilder);
    }
}
