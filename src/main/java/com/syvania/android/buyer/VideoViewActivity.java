/*
 * Reads two URL extras once in onCreate. goodsURL decides whether the product button is shown and
 * where it leads, and videoURL, when present, is played at once with standard media controls.
 */
package com.syvania.android.buyer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.syvania.android.app.R;
import com.syvania.android.util.Utility;

/**
 * Plays the videoURL extra (ShoppingmalPage's play_movie). When the goodsURL extra is not empty,
 * the showProduct button opens that goods page as a shop child page.
 */
public class VideoViewActivity extends Activity {
	private VideoView videoView;
	private View showProduct;
	private String videoURL;
	private String goodsURL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_view);

		Intent intent = getIntent();
		videoURL = intent.getStringExtra("videoURL");
		goodsURL = intent.getStringExtra("goodsURL");
		Utility.log("VideoViewActivity videoURL : " + videoURL + ", goodsURL : " + goodsURL);

		showProduct = findViewById(R.id.showProduct);
		// No goods link means no button, so the click handler is set only when goodsURL is
		// non-empty.
		if (TextUtils.isEmpty(goodsURL)) {
			showProduct.setVisibility(View.GONE);
		} else {
			showProduct.setVisibility(View.VISIBLE);
			showProduct.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent itnt = new Intent(VideoViewActivity.this, ShoppingmalPage.class);
					itnt.putExtra("content", goodsURL);
					// Opens the goods page in ShoppingmalPage, passed as the content extra
					// together with childPage.
					itnt.putExtra("childPage", true);
					startActivity(itnt);
				}
			});
		}

		videoView = (VideoView) findViewById(R.id.videoView);
		// With no videoURL the view stays empty and nothing plays.
		if (!TextUtils.isEmpty(videoURL)) {
			// Gives playback its pause, seek and progress controls.
			videoView.setMediaController(new MediaController(this));
			videoView.setVideoURI(Uri.parse(videoURL));
			videoView.requestFocus();
			videoView.start();
		}
	}
}
