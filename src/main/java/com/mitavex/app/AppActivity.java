/*
 * Shows, in a full-screen WebView, the address passed as the 'url' extra of the launching Intent,
 * so callers must put that extra.
 */
package com.mitavex.app;

/*
 * Stand-in for the game engine's player, which is not rebuilt here: it only shows
 * the game's url (packsite with the player's account and server) in a WebView.
 */

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class AppActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getIntent().getExtras().getString("url"));
	}
}
