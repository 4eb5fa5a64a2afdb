/*
 * Checks play_movie. The page's script call starts a video activity whose intent carries the movie
 * URL and, when that URL has an info_url parameter, the decoded parameter as goodsURL. The
 * activity is then built from that intent to check that the video view started on the movie and
 * that its goods button opens a child shop page. A URL without info_url gives a video whose goods
 * button is gone.
 */
package com.syvania.android.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.VideoView;

import com.syvania.android.app.R;
import com.syvania.android.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/** Job 14: the page's play_movie → VideoViewActivity plays the movie; its goods button opens the goods page. */
@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {
    @Test
    public void playMovieOpensVideoWhoseGoodsButtonOpensTheGoodsPage() {
        ShoppingmalPage page = Shop.open(null);
        String movie = "http://app.example/files/movie.mp4?info_url=" + android.net.Uri.encode("http://shop.example/wap/goods.html?id=7");
        Shop.js(page, "play_movie", movie);
        Intent play = Host.started();
        // videoURL keeps the whole URL, info_url query included; only goodsURL is decoded out of
        // it.
        assertEquals(movie, play.getStringExtra("videoURL"));
        assertEquals("http://shop.example/wap/goods.html?id=7", play.getStringExtra("goodsURL"));

        VideoViewActivity video = Robolectric.buildActivity(VideoViewActivity.class, play).setup().get();
        ShadowVideoView shadow = shadowOf((VideoView) video.findViewById(R.id.videoView));
        assertEquals(movie, shadow.getVideoURIString());
        // START shows that playback began during setup, with no tap needed.
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        video.findViewById(R.id.showProduct).performClick();
        Intent goods = Host.started();
        assertEquals(ShoppingmalPage.class.getName(), goods.getComponent().getClassName());
        assertEquals("http://shop.example/wap/goods.html?id=7", goods.getStringExtra("content"));
        assertTrue(goods.getBooleanExtra("childPage", false));

        Shop.js(page, "play_movie", "http://app.example/files/clip.mp4");
        VideoViewActivity plain = Robolectric.buildActivity(VideoViewActivity.class, Host.started()).setup().get();
        assertEquals(View.GONE, plain.findViewById(R.id.showProduct).getVisibility());
    }
}
