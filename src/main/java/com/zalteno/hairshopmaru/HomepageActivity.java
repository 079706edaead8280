package com.zalteno.hairshopmaru;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the salon's home page. Every screen's options menu and footer open it.
 */
public class HomepageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homepage);

		WebView webview = (WebView) findViewById(R.id.webview);
		webview.loadUrl("http://www.salon.example/");
	}
}
