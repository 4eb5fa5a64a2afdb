package com.syvania.android.host;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.syvania.android.core.ADManager;
import com.syvania.android.util.Config;
import com.syvania.android.util.Utility;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import stubserver.StubServer;

/** What the tests share: the stub server, waiting for the app's threads, signing in. */
public final class Host {
    private Host() {
    }

    /** The stub server, started once and set back to its seed, with the app's singletons cleared. */
    public static StubServer server() {
        StubServer server = StubServer.start();
        server.reset();
        setStatic(ADManager.class, "__inst", null);
        return server;
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and waits for the app's threads until cond holds (5 s at most). */
    public static void until(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper while the app's background work settles for ms milliseconds. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the activity's NTHTemplateActivity request thread is done, then runs its reply. */
    public static void answered(Activity activity) {
        until(() -> {
            Thread t = (Thread) getField(activity, "requestThread");
            return t == null || !t.isAlive();
        });
        settle(50);
    }

    /** Signs in as the app does (login with this device's details) and stores the member key. */
    public static String signIn(String phone, String password) {
        try {
            JSONObject req = Utility.getInstance(app()).getDefaultParams();
            req.put("method", "login");
            req.put("phoneNo", phone);
            req.put("password", password);
            JSONObject res = new JSONObject(Utility.requestServer(req));
            String key = res.getString("memberKey");
            new Config(app()).setMemberKey(key);
            return key;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next activity the app started, or null. */
    public static Intent started() {
        return shadowOf((android.app.Application) app()).getNextStartedActivity();
    }

    /** Fails unless each view is laid out, shown and wholly inside its window. */
    public static void onWindow(View... views) {
        shadowOf(Looper.getMainLooper()).idle();
        for (View v : views) {
            int[] at = new int[2];
            v.getLocationInWindow(at);
            View root = v.getRootView();
            if (!v.isShown() || v.getHeight() == 0 || at[1] < 0 || at[1] + v.getHeight() > root.getHeight()
                    || at[0] < 0 || at[0] + v.getWidth() > root.getWidth())
                fail(v.getResources().getResourceEntryName(v.getId()) + " is not on the window");
        }
    }

    /** Fails unless each button shows a picture that changes while it is pressed. */
    public static void pressedPicture(ImageView... buttons) {
        for (ImageView b : buttons) {
            Drawable normal = b.getDrawable().getCurrent();
            b.setPressed(true);
            if (normal == b.getDrawable().getCurrent())
                fail(b.getResources().getResourceEntryName(b.getId()) + " looks the same when pressed");
            b.setPressed(false);
        }
    }

    /** Whether a key typed in the activity reaches the view that has the focus. */
    public static boolean keyReaches(Activity activity, View view) {
        boolean[] got = {false};
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener((v, code, event) -> got[0] = true);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        return got[0];
    }

    /** Calls the web view's javascript bridge as the page's script does, on a thread of the web view's, then runs what it posts. */
    public static Object js(WebView web, String bridgeName, String name, Object... args) {
        Object bridge = shadowOf(web).getJavascriptInterface(bridgeName);
        for (Method m : bridge.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object[] result = new Object[2];
                Thread t = new Thread(() -> {
                    try {
                        result[0] = m.invoke(bridge, args);
                    } catch (Exception e) {
                        result[1] = e;
                    }
                });
                t.start();
                try {
                    t.join();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                if (result[1] != null)
                    throw new IllegalStateException((Exception) result[1]);
                settle(0);
                return result[0];
            }
        throw new IllegalArgumentException(name);
    }

    public static String text(Activity activity, int id) {
        View v = activity.findViewById(id);
        return ((TextView) v).getText().toString();
    }

    public static Object getField(Object target, String name) {
        try {
            Class<?> c = target.getClass();
            while (c != null) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(target);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                }
            }
            throw new NoSuchFieldException(name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setStatic(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
