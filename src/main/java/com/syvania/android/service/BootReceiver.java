/*
 * On the system boot broadcast, asks ADManager to start its service, but only when the stored
 * member key is non-empty. Other actions and non-members are only logged.
 */
package com.syvania.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvania.android.core.ADManager;
import com.syvania.android.util.Config;
import com.syvania.android.util.Utility;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Utility.log("BootReceiver::onReceive");

        Config cfg = new Config(context);

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // An empty member key means no signed-in member, so nothing is started in the
            // background after boot.
            if (!cfg.getMemberKey().equals("")) {
                ADManager adManager = new ADManager(context);
                adManager.startService();
                Utility.log("Boot service started");
            } else {
                Utility.log("Not member");
            }
        }

    }
}
