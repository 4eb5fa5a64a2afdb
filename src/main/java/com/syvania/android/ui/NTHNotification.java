/*
 * Posts a status-bar notification that opens Main and shows the given text, but only when the
 * "use_push" setting equals "1"; the phone vibrates for 500 ms first. Each call raises a static
 * counter used as the notification id, so messages stack instead of replacing each other. remove
 * clears every notification the app has posted.
 */
package com.syvania.android.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Vibrator;

import com.syvania.android.app.Main;
import com.syvania.android.app.R;
import com.syvania.android.util.Config;

public class NTHNotification {
	/**
	 * Scratch holder: icon, ticker, defaults, lights and sound are set on it, copied into the
	 * builder, and the built notification then replaces it.
	 */
	private static Notification notification = new Notification();     
	private static int count = 0;

	public static void show(Context context, String msg) {
		Config cfg 			= new Config(context);
		// Raised even when push is off, so ids can skip numbers; it restarts at 0 with the
		// process.
		count++;

		if(cfg.getEnt("use_push").equals("1")){
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(500L);

			NotificationManager notificationManager 	= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);    
			notification.icon = R.drawable.icon_72;
			notification.tickerText = context.getString(R.string.app_name);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;     
			notification.defaults = Notification.DEFAULT_LIGHTS;
			notification.ledARGB = Color.BLUE;
			notification.ledOnMS = 5000;

			// Plays the bundled notification_ring raw resource through an android.resource URI.
			notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification_ring);
			CharSequence contentTitle = context.getString(R.string.app_name);
			CharSequence contentText = msg;

			Intent notificationIntent = new Intent(context, Main.class);
			// Request code 0 with no flags, so every notification gets a matching PendingIntent to
			// Main.
			PendingIntent contentItent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

			notification = new Notification.Builder(context).setSmallIcon(notification.icon).setTicker(notification.tickerText).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentItent).setAutoCancel(true).setDefaults(notification.defaults).setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS).setSound(notification.sound).build();
			notificationManager.notify(count, notification);
		}
	}

    public static void remove(Context context){
        NotificationManager notificationManager 	= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);  
        // Cancels all of the app's notifications, not only those posted by show.
        notificationManager.cancelAll();
    }
}
