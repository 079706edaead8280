/*
 * Shows the salon site in an embedded WebView with back, forward, reload and open-in-browser
 * buttons. Footer buttons and an options menu start the app's other screens. onCreate wires
 * everything in one pass: the WebView gets its clients and JavaScript before the first load. The
 * only shared state is the webview field, which the toolbar listeners read when tapped. Links the
 * page follows pass through shouldOverrideUrlLoading, which hands mail, phone and matching links
 * to other apps and lets the WebView load the rest.
 */
package com.zalteno.hairshopmaru;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

public class ReservationActivity extends Activity {

	/**
	 * Assigned once in onCreate before any listener is set, so every button handler below sees it
	 * already set.
	 */
	private WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Viewレイアウトの指定
		setContentView(R.layout.reservation);

		// WebView のインスタンス
		webview = (WebView)findViewById(R.id.webview);

		// JavaScript のアラートなどを表示させるための設定
		webview.setWebChromeClient(new WebChromeClient());

		// 画面遷移をwebviewでするための設定
		// アプリ外のURLでUrlSchemeにて外部アプリが起動できる場合は、外部アプリを起動して、webview側のURL遷移はキャンセルする。
		webview.setWebViewClient(new WebViewClient() {
			// The checks run in order, so a mailto: or tel: link that also contains one of the
			// matched words still takes the mail or dialer branch. For example, tel:0123 yields
			// ACTION_DIAL. Returning true stops the WebView from loading the link; returning false
			// lets it load normally.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intent = null;

				// メールリンクは別のアプリで行く
				if (url.startsWith("mailto:")){
					intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				} else
				// 電話番号リンクは別のアプリで行く
				if (url.startsWith("tel:")){
					intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				} else
				// Twitter と Facebook は外部アプリで開く
				if (url.contains("twitter") || url.contains("facebook")){
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				}

				if (intent != null){
					// If no installed app handles the intent, the exception is swallowed and
					// nothing opens, but the link is still consumed by the true return below.
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
					}
					// Reloads the page already on screen; the WebView does not move to the
					// external URL because true is returned.
					view.reload();
					return true;
				}
				// それ以外のURLはWebViewで読み込む
				return false;
			}
		});

		// 以下の設定を行うと、JavaScript が動作するようになります。
		webview.getSettings().setJavaScriptEnabled(true);

		/* 固定URLを表示 */
		 webview.loadUrl("http://www.salon.example/");

		 /* 1つ戻るボタン動作 */
	    final ImageButton back_button = (ImageButton) findViewById(R.id.back);
	    // goBack and goForward act on the WebView's own page history, not on the activity stack.
	    back_button.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	           /* 1つ戻る */
				webview.goBack();
	        }
	    });
	/* 再読み込みボタン動作 */
	    final ImageButton refresh_button = (ImageButton) findViewById(R.id.refresh);
	    refresh_button.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	webview.reload();
	        }
	    });

	 /* ブラウザ起動ボタン動作 */
		final ImageButton browser_button = (ImageButton) findViewById(R.id.browser);
		// Opens the same site outside the app through whatever handles ACTION_VIEW for an http
		// URI, leaving the WebView as it is.
		browser_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				/* 固定URL使い回し */
				Uri uri = Uri.parse("http://www.salon.example");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		/* 1つ進むボタン動作 */
		final ImageButton forward_button = (ImageButton) findViewById(R.id.forward);
		forward_button.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				webview.goForward();
			}
		});
		
		// フッターの一番左をタップしたときにお知らせメニューに画面遷移
        final ImageButton topics = (ImageButton) findViewById(R.id.footer_topics);
        // Each footer button starts another screen on top of this one without finishing it, so
        // Back returns here.
        topics.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(ReservationActivity.this, TopicsListActivity.class);// 起動したいactivityのclassを設定
	    		startActivity(intent);
            }
        });
        
		// フッターの左から２番目をタップしたときにクーポンに画面遷移
        final ImageButton coupon = (ImageButton) findViewById(R.id.footer_coupon);
        coupon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(ReservationActivity.this, CouponActivity.class);// 起動したいactivityのclassを設定
	    		startActivity(intent);
            }
        });
		
		// フッターの左から３番目をタップしたときに空席状況に画面遷移
        final ImageButton seat = (ImageButton) findViewById(R.id.footer_seat);
        seat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(ReservationActivity.this, SeatActivity.class);// 起動したいactivityのclassを設定
	    		startActivity(intent);
            }
        });
        
		// フッターのホームページボタンをタップしたときにホームページに画面遷移
        final ImageButton homepage = (ImageButton) findViewById(R.id.footer_homepage);
        homepage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(ReservationActivity.this, HomepageActivity.class);// 起動したいactivityのclassを設定
	    		startActivity(intent);
            }
        });
	}

	// end of overried onCreate

	/*
	 * 各メニューを表示する場合   <menu>～</menu>ないを変える
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true makes the inflated menu visible.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/*
	 *  リソースに追記したメニュー項目のidを指定して、インテントに飛ばす
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each menu id starts its matching screen: reservation_settings starts ReservationActivity
		// again from itself, and end_settings closes only this screen. Every item, handled or not,
		// still reaches super after the switch.
		switch (item.getItemId()) {
		case R.id.topics_settings:
			startActivity(new Intent(this, TopicsListActivity.class));
			break;
		case R.id.coupon_settings:
			startActivity(new Intent(this, CouponActivity.class));
			break;
		case R.id.reservation_settings:
			startActivity(new Intent(this, ReservationActivity.class));
			break;
		case R.id.homepage_settings:
			startActivity(new Intent(this, HomepageActivity.class));
			break;
		case R.id.end_settings:
			finish();
		}
		return super.onOptionsItemSelected(item);
	}// end onOptionsItemSelected
	
}// end ReservationActivity
