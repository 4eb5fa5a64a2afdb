/*
 * One Robolectric test of the games tab. One game package is registered with the shadow package
 * manager, together with a launcher activity, so its row offers play while the other row offers
 * download. The test checks the rows the adapter builds. It checks that play starts the package's
 * launcher and raises its play_count on the StubServer. It also checks that a download runs to the
 * end, raises download_count, shows 100%, hides the progress layout and hands the saved apk to an
 * ACTION_VIEW installer intent.
 */
package com.syvania.android.app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvania.android.app.R;
import com.syvania.android.host.Host;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import stubserver.StubServer;

/** Job 30: the games list, play for an installed game, download with progress to the installer. */
@RunWith(RobolectricTestRunner.class)
public class TabGameTest {

    @Test
    public void installedGamePlaysAndAnotherDownloadsToTheInstaller() throws Exception {
        StubServer server = Host.server();
        Host.signIn("13800138000", "test1234");
        // Star Farm is installed with a launcher activity; Block Run is not
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.starfarm";
        ShadowPackageManager pm = shadowOf(Host.app().getPackageManager());
        // Installing the package alone gives nothing to launch. The activity with a MAIN/LAUNCHER
        // filter added below is what the play button must start.
        pm.installPackage(info);
        ComponentName main = new ComponentName("com.example.starfarm", "com.example.starfarm.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);

        TabGameActivity games = Robolectric.buildActivity(TabGameActivity.class).setup().get();
        Host.answered(games);
        // Idles the main looper for 100 ms so posted work runs before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView list = games.findViewById(R.id.lvGame);
        assertEquals(2, list.getCount());
        View star = list.getAdapter().getView(0, null, list), block = list.getAdapter().getView(1, null, list);
        assertEquals("Star Farm", ((TextView) star.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("120", ((TextView) star.findViewById(R.id.gameDownloadCount)).getText().toString());
        // The buttons are found by ids 0 and 1, their row positions. The resource each background
        // was created from tells play (btn_excute) from download (btn_download).
        assertEquals(R.drawable.btn_excute, shadowOf(star.findViewById(0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.btn_download, shadowOf(block.findViewById(1).getBackground()).getCreatedFromResId());

        star.findViewById(0).performClick();
        assertEquals(main, Host.started().getComponent());
        // Waits for the server's answer before play_count is read.
        Host.answered(games);
        assertEquals(1, server.state.game("com.example.starfarm").optInt("play_count"));

        block.findViewById(1).performClick();
        // Polls the activity's private isDownload field until it turns false, so the download has
        // ended before its count, percent and intent are checked.
        Host.until(() -> !(Boolean) Host.getField(games, "isDownload"));
        Host.answered(games);
        assertEquals(46, server.state.game("com.example.blockrun").optInt("download_count"));
        assertEquals("100%", Host.text(games, R.id.txtDownloadPercent));
        assertEquals(View.GONE, games.findViewById(R.id.gameDownloadProgressLayout).getVisibility());
        Intent install = Host.started();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The intent's data path names the saved file. The name blockrun.apk and a length above
        // zero show that the apk was written.
        File apk = new File(install.getData().getPath());
        assertEquals("blockrun.apk", apk.getName());
        assertTrue(apk.length() > 0);
    }
}
