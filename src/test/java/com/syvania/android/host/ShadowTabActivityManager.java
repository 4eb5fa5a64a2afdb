package com.syvania.android.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: SDK 35's LocalActivityManager can't launch embedded activities under
 * Robolectric, so each tab's activity is built once per id here (created and resumed) and its
 * window handed back.
 */
@Implements(LocalActivityManager.class)
public class ShadowTabActivityManager {
    private final Map<String, Activity> activities = new HashMap<>();
    private Activity current;

    @Implementation
    protected Window startActivity(String id, Intent intent) {
        Activity activity = activities.get(id);
        if (activity == null) {
            // not made visible: its decor view goes into the TabHost's content, not a window of its own
            activity = Robolectric.buildActivity(classOf(intent), intent).create().start().postCreate(null).resume().get();
            activities.put(id, activity);
        }
        current = activity;
        return activity.getWindow();
    }

    @Implementation
    protected Activity getCurrentActivity() {
        return current;
    }

    @Implementation
    protected Activity getActivity(String id) {
        return activities.get(id);
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> classOf(Intent intent) {
        try {
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
