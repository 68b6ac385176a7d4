/*
 * Plays a video's parts: "path" holds the comma-separated video ids, the first of which the
 * youtube_view WebView loads in YouTube's embed page, with the rest as its playlist.
 */
package com.welvizo.hindisongs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class PlayerActivity extends Activity {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_player);
		setTitle(getIntent().getStringExtra("name"));

		String parts[] = getIntent().getStringExtra("path").split(",", 2);
		String url = "https://www.youtube.com/embed/" + parts[0] + "?autoplay=1";
		if (parts.length > 1)
			url += "&playlist=" + parts[1];

		WebView web = (WebView) findViewById(R.id.youtube_view);
		web.getSettings().setJavaScriptEnabled(true);
		web.loadUrl(url);
	}
}
