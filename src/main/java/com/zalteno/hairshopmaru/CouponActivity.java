/*
 * Shows stored coupons one per page in a swipeable pager, with buttons to refresh them, call the
 * shop, share an introduction message and open other screens. On creation it reads type-0 rows
 * from the local SQLite table into five parallel arrays, and the inner pager adapter builds each
 * page from those arrays by position. Tapping the header logo while a network is connected runs
 * the inner background task. That task downloads coupons as JSON, replaces the stored type-0 rows,
 * then starts a fresh instance of this screen so the new rows are read again. Share buttons first
 * check that the target package is installed.
 */
package com.zalteno.hairshopmaru;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponActivity extends Activity {

	SectionsPagerAdapter mSectionsPagerAdapter;
	/**
	 * This screen's pager, which its prev and next listeners move.
	 */
	ViewPager mViewPager;
	/**
	 * Parallel arrays filled together from one cursor pass, so index i in each describes the same
	 * coupon; they stay null when the database read throws before assigning them.
	 */
	String[] couponTitleArray;
	String[] couponContentArray; 
	String[] couponPostDateArray;
	String[] couponStartArray;
	String[] couponEndArray;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// view設定
		setContentView(R.layout.coupon);

		// DBからクーポンの配列を取得
		setArticleArray(0);

		// クーポンがない場合はその旨を通知
		if (couponTitleArray == null || couponTitleArray.length == 0){
			Toast.makeText(this, getString(R.string.no_coupon_message), Toast.LENGTH_LONG).show();
		}

		// クーポン表示用のアダプターを作成
		mSectionsPagerAdapter = new SectionsPagerAdapter(this);

		// PAGERの総ページ数を設定
		if (couponTitleArray == null){
			// Overrides the adapter's default of 10 pages, so the pager never asks for a page when
			// the read produced no arrays.
			mSectionsPagerAdapter.setPagerTotal(0);
		}
		else {
			mSectionsPagerAdapter.setPagerTotal(couponTitleArray.length);
		}

		// View pager
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		// ヘッダー部分のイベント追加
		ImageView imageLogo = (ImageView) findViewById(R.id.header_logo);
		imageLogo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// ネットワーク状況取得
				ConnectivityManager cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				// getActiveNetworkInfo returns null when no network is active, handled by the
				// first branch; a non-null network can still be disconnected, handled by the
				// isConnected check. The "!" and "!!" suffixes tell the two cases apart in the
				// toast.
				NetworkInfo nInfo = cManager.getActiveNetworkInfo();
				String no_network_message = getString(R.string.no_network_message);

				if (nInfo == null) {
					// ACTIVEではない場合
					Toast.makeText(CouponActivity.this, no_network_message + "!", Toast.LENGTH_LONG).show();
					finish();
				} else {
					if (nInfo.isConnected()) {
						// ACTIVEな場合はクーポンを再取得
						try {
							// The download runs off the main thread; this screen keeps showing the
							// old rows until the task's onPostExecute starts a new instance.
							new getArticle(CouponActivity.this).execute();
						} catch (Exception e) {
							// Any exception thrown while starting the task shows a generic error
							// and closes this screen.
							String error_message = getString(R.string.error_message);
							Toast.makeText(CouponActivity.this, error_message, Toast.LENGTH_LONG).show();
							finish();
						}
					} else {
						// ACTIVEではない場合
						Toast.makeText(CouponActivity.this, no_network_message + "!!", Toast.LENGTH_LONG).show();
						finish();
					}
				}
			}
		});

		// PREV
		ImageButton imageButtonPrev = (ImageButton) findViewById(R.id.prev);
		imageButtonPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// arrowScroll moves one page in the given direction; at the first or last page
				// there is nowhere to move and the page stays.
				mViewPager.arrowScroll(View.FOCUS_LEFT);
			}
		});
		// NEXT
		ImageButton imageButtonNext = (ImageButton) findViewById(R.id.next);
		imageButtonNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mViewPager.arrowScroll(View.FOCUS_RIGHT);
			}
		});

		// 予約ボタン
		ImageButton imageButtonReserve = (ImageButton) findViewById(R.id.reserve);
		imageButtonReserve.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 電話番号
				Uri uri = Uri.parse("tel:" + getString(R.string.tel_no));
				// 確認画面に飛ぶとき
				Intent intent = new Intent(Intent.ACTION_DIAL, uri);
				// ACTION_DIAL opens the dialer with the number filled in and leaves placing the
				// call to the user.
				startActivity(intent);
			}
		});

		// SHARE LINE
		ImageButton imageButtonSendLine = (ImageButton) findViewById(R.id.line);
		imageButtonSendLine.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// When the package is absent the tap only shows a toast.
				if(!appInstalledOrNot("jp.naver.line.android")){
					// LINEアプリがインストールされていない場合はその旨を通知
					Toast.makeText(getApplicationContext(), getString(R.string.not_install_package), Toast.LENGTH_SHORT).show();
				}
				else{
					// LINEアプリでサイトURLを送信
					try {

						// The message is the introduction line, a CRLF, the Android label and URL,
						// a CRLF, then the iOS label and URL.
						String message = getString(R.string.introduction_str) + "\r\n";
						message += getString(R.string.introduction_str_android);
						message += getString(R.string.introduction_url);
						message += "\r\n";
						message += getString(R.string.introduction_str_ios);
						message += getString(R.string.introduction_url_ios);

						//LINEで使用するためにエンコード
						try {
							// Encoding is needed because the message becomes part of the URI path
							// below; spaces turn into + and each CRLF into %0D%0A.
							message = URLEncoder.encode(message, "utf-8");
						} catch (UnsupportedEncodingException e) {
						}

						//LINEアプリの存在を確認してからメッセージ付きのIntent作成
						getPackageManager().getApplicationInfo("jp.naver.line.android",
								PackageManager.GET_META_DATA);
						// The getApplicationInfo call just above throws NameNotFoundException when
						// the package is absent, which skips this intent and goes to the store
						// fallback.
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("line://msg/text/" + message));
						startActivity(intent);

					} catch (PackageManager.NameNotFoundException e2) {
						// Fallback order: the store app's market URI first, then, if no activity
						// handles that, the same listing over https.
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse("market://details?id=" + "jp.naver.line.android")));
						} catch (ActivityNotFoundException e3) {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id="
											+ "jp.naver.line.android")));
						}
					}
				}
			}
		});

		// SHARE FACEBOOK
		ImageButton imageButtonSendFacebook = (ImageButton) findViewById(R.id.facebook);
		imageButtonSendFacebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if(!appInstalledOrNot("com.facebook.katana")){
					// Facebookアプリがインストールされていない場合はその旨を通知
					Toast.makeText(getApplicationContext(), getString(R.string.not_install_package), Toast.LENGTH_SHORT).show();
				}
				else {

					String shareFeed = getString(R.string.introduction_url);

					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_TEXT, "http://" + shareFeed + "/");
					// setPackage limits the send to that one package, so startActivity throws
					// ActivityNotFoundException when it has no matching activity, leading to the
					// store fallback below.
					i.setPackage("com.facebook.katana");
					try {
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse("market://details?id=" + "com.facebook.katana")));
						} catch (ActivityNotFoundException e2) {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id="
											+ "com.facebook.katana")));
						}
					}

				}
			}
		});

		// SHARE TWITTER
		ImageButton imageButtonSendTwitter = (ImageButton) findViewById(R.id.twitter);
		imageButtonSendTwitter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if(!appInstalledOrNot("com.twitter.android")){
					// Twitterアプリがインストールされていない場合はその旨を通知
					Toast.makeText(getApplicationContext(), getString(R.string.not_install_package), Toast.LENGTH_SHORT).show();
				}
				else {

					// Same text as the earlier share, but passed as a plain extra rather than
					// inside a URI, so it is not URL-encoded.
					String message = getString(R.string.introduction_str) + "\r\n";
					message += getString(R.string.introduction_str_android);
					message += getString(R.string.introduction_url);
					message += "\r\n";
					message += getString(R.string.introduction_str_ios);
					message += getString(R.string.introduction_url_ios);

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, message);
					// Lists every activity that accepts a plain-text send; the loop targets the
					// first whose class name contains "twitter". When none matches, the tap does
					// nothing.
					List<ResolveInfo> resInfos = getPackageManager()
							.queryIntentActivities(intent, 0);
					if (!resInfos.isEmpty()) {
						for (ResolveInfo resInfo : resInfos) {
							if (resInfo.activityInfo.name.contains("twitter")) {
								intent.setComponent(new ComponentName(
										resInfo.activityInfo.applicationInfo.packageName,
										resInfo.activityInfo.name));
								startActivity(intent);
								// Stops after the first match so only one activity is launched.
								break;
							}
						}
					}

				}
			}
		});

		// SHARE MAIL
		ImageButton imageButtonSendMail = (ImageButton) findViewById(R.id.mail);
		imageButtonSendMail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String subject = getString(R.string.mail_title);
				String message = getString(R.string.introduction_str) + "\r\n";
				message += getString(R.string.introduction_str_android);
				message += getString(R.string.introduction_url);
				message += "\r\n";
				message += getString(R.string.introduction_str_ios);
				message += getString(R.string.introduction_url_ios);
				String address = "";
				Uri uri = Uri.parse("mailto:" + address);
				// ACTION_SENDTO with a mailto URI limits the handlers to mail apps; the subject
				// and body travel as extras.
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);

			}
		});

		// FOOTER MENU TOPICS
		ImageButton imageButtonFTopics = (ImageButton) findViewById(R.id.footer_topics);
		imageButtonFTopics.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each footer button opens its screen without finishing this one, so this screen
				// stays on the back stack.
				Intent intent = new Intent(CouponActivity.this, TopicsListActivity.class);
				startActivity(intent);
			}
		});

		// FOOTER MENU RESERVATION
		ImageButton imageButtonFReservation = (ImageButton) findViewById(R.id.footer_reservation);
		imageButtonFReservation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(CouponActivity.this, ReservationActivity.class);
				startActivity(intent);
			}
		});

		// FOOTER MENU SEAT
		ImageButton imageButtonFSeat = (ImageButton) findViewById(R.id.footer_seat);
		imageButtonFSeat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(CouponActivity.this, SeatActivity.class);
				startActivity(intent);
			}
		});

		// FOOTER MENU HOMEPAGE
		ImageButton imageButtonFHomepage = (ImageButton) findViewById(R.id.footer_homepage);
		imageButtonFHomepage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(CouponActivity.this, HomepageActivity.class);
				startActivity(intent);
			}
		});

	}

	/**
	 * パッケージがインストールされているかチェック
	 */
	private boolean appInstalledOrNot(String uri) {
		PackageManager pm = getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException for an unknown package name, which is
			// the only path to false.
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.topics_settings:
			startActivity(new Intent(this, TopicsListActivity.class));
			break;
		case R.id.coupon_settings:
			// Starts another instance of this screen on top, which rereads the database in its own
			// onCreate.
			startActivity(new Intent(this, CouponActivity.class));
			break;
		case R.id.reservation_settings:
			startActivity(new Intent(this, ReservationActivity.class));
			break;
		case R.id.homepage_settings:
			startActivity(new Intent(this, HomepageActivity.class));
			break;
		case R.id.end_settings:
			// Closes only this screen, not the other activities started from it.
			this.finish();
			break;
		}
		// The result comes from the superclass for every item, handled or not.
		return super.onOptionsItemSelected(item);
	}

	/*
	 * DBに保存されたクーポンを読み込んで配列化します
	 */
	private void setArticleArray(int type) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			// A new helper is made on each call, and the database it opens is closed in the
			// finally block below.
			db = new SQLiteDBHelper(this).getReadableDatabase();
			List<String> titleList = new ArrayList<String>();
			List<String> contentList = new ArrayList<String>();
			List<String> postDateList = new ArrayList<String>();
			List<String> startList = new ArrayList<String>();
			List<String> endList = new ArrayList<String>();
			// Selects rows whose type equals the argument; onCreate passes 0, the same type the
			// download task deletes and inserts.
			cursor = db.query("tblHairShopMARU", SQLiteDBHelper.COLUMN_LIST, "type=?",
					new String[] { String.valueOf(type) }, null, null, null);
			while (cursor.moveToNext()) {
				// Columns are read by position in SQLiteDBHelper.COLUMN_LIST: 3, 4, 6, 7 and 8 go
				// to title, content, post date, start and end. new String throws on a null column
				// value, and the empty catch then leaves all five fields as they were.
				titleList.add(new String(cursor.getString(3)));
				contentList.add(new String(cursor.getString(4)));
				postDateList.add(new String(cursor.getString(6)));
				startList.add(new String(cursor.getString(7)));
				endList.add(new String(cursor.getString(8)));
			}
			// All five arrays are assigned together after the loop, so they share one length or
			// none of them is set.
			couponTitleArray = titleList.toArray(new String[0]);
			couponContentArray = contentList.toArray(new String[0]);
			couponPostDateArray = postDateList.toArray(new String[0]);
			couponStartArray = startList.toArray(new String[0]);
			couponEndArray = endList.toArray(new String[0]);
		} catch (Exception e) {
		} finally {
			// The cursor is closed before the database, each only if it was opened.
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * クーポン1件ごとのページを返す {@link PagerAdapter}
	 */
	public class SectionsPagerAdapter extends PagerAdapter {

		private LayoutInflater inflater = null;
		/**
		 * Default of 10 pages, used only until setPagerTotal is called; onCreate calls it before
		 * attaching the adapter.
		 */
		private Integer pagerTotal = 10;

		public SectionsPagerAdapter(Context context) {

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * The value must not exceed the length of the coupon arrays, since instantiateItem indexes
		 * them directly by position.
		 */
		public void setPagerTotal(Integer pageTotal) {
			pagerTotal = pageTotal;
		}

		@Override
		public int getCount() {
			// ViewPagerが保持するViewの数を返します。
			return pagerTotal;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflated without a parent and then added to the container by hand, as the pager
			// expects the page attached here.
			LinearLayout linearLayout = (LinearLayout) inflater.inflate(
					R.layout.coupon_page, null);
			container.addView(linearLayout);
			TextView textViewCouponTitle = (TextView) linearLayout.findViewById(R.id.coupon_title);
			// The same position indexes the title, start, end and content arrays, which rely on
			// their shared length.
			textViewCouponTitle.setText(couponTitleArray[position]);
			TextView textViewCouponStart = (TextView) linearLayout.findViewById(R.id.start);
			textViewCouponStart.setText(couponStartArray[position]);
			TextView textViewCouponKara = (TextView) linearLayout.findViewById(R.id.kara);
			textViewCouponKara.setText(R.string.kara);
			TextView textViewCouponEnd = (TextView) linearLayout.findViewById(R.id.end);
			textViewCouponEnd.setText(couponEndArray[position]);
			TextView textViewCouponContent = (TextView) linearLayout.findViewById(R.id.coupon_content);
			textViewCouponContent.setText(couponContentArray[position]);
			// Returning the page view itself as the key is what lets isViewFromObject compare with
			// equals and destroyItem cast it back to a View.
			return linearLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			// Removes a page the pager no longer keeps around the current one.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			return view.equals(object);
		}

	}

	/**
	 * Background task that fetches coupons from the API, replaces the stored type-0 rows with
	 * them when the fetch succeeded, and then reopens this screen. Its coupon arrays shadow the
	 * activity's fields of the same names, so inside this class those names refer to the task's
	 * own copies.
	 */
	public class getArticle extends AsyncTask<String, Void, String> {

		// 変数宣言
		private CouponActivity activity;
		private String errorMessage = "";
		private String registerUri = "";
		private String[] couponIdArray;
		private String[] couponTitleArray;
		private String[] couponContentArray;
		private String[] couponImageArray;
		private String[] couponPostDateArray;
		private String[] couponStartArray;
		private String[] couponEndArray;
		public ProgressDialog m_ProgressDialog = null;

		public getArticle(CouponActivity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground; the dialog stays until onPostExecute
			// or onCancelled dismisses it.
			m_ProgressDialog = new ProgressDialog(CouponActivity.this);
			String loading_message = getString(R.string.loading_message);
			m_ProgressDialog.setMessage(loading_message);
			m_ProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			// APIからクーポンの配列を取得
			if (!setArticleArray(0)) {
				return null;
			}

			// DBヘルパーの作成
			SQLiteDatabase db = SQLiteDBHelper.getInstance(CouponActivity.this).getWritableDatabase();

			// クーポン(type = 0)のレコードを削除
			db.delete("tblHairShopMARU", "type = 0", null);

			// 取得した値をDBに格納
			for (int i = 0; i < couponTitleArray.length; i++) {
				ContentValues values = new ContentValues();
				values.put("type", "0");
				values.put("post_id", couponIdArray[i]);
				values.put("post_title", couponTitleArray[i]);
				values.put("post_content", couponContentArray[i]);
				values.put("post_image", couponImageArray[i]);
				values.put("post_date", couponPostDateArray[i]);
				values.put("start", couponStartArray[i]);
				values.put("end", couponEndArray[i]);
				db.insert("tblHairShopMARU", null, values);
			}
			// The return value is not read by onPostExecute.
			return null;
		}

		/*
		 * 記事を取得して配列化します
		 */
		private boolean setArticleArray(int type) {

			// スキーム取得
			String httpScheme = getString(R.string.http_scheme);
			// ドメイン取得
			String httpDomain = getString(R.string.jm_api_domain);
			// パス取得
			String httpPath = getString(R.string.jm_api_path);
			// 取得するサロンID
			String httpSalonId = getString(R.string.shop_id);

			// GET通信のクエリ文字列作成
			String queryString;
			Uri.Builder builder = new Uri.Builder();
			builder.scheme(httpScheme);
			builder.authority(httpDomain);
			builder.path(httpPath);
			builder.appendQueryParameter("shop_id", httpSalonId);
			builder.appendQueryParameter("module", "coupon");
			queryString = builder.toString();

			URL url = null;
			HttpGetObject httpGetObject;
			String data = null;
			try {
				url = new URL(queryString);
				httpGetObject = new HttpGetObject(url);
				// data stays null when connecting fails or the URL is malformed, which skips
				// parsing and makes the method return false.
				if (httpGetObject.connect()) {
					data = httpGetObject.getString();
				} else {
					Log.d("http_connection_error", "接続エラーURL: " + url);
				}
			} catch (MalformedURLException e) {
			}

			List<String> idList = new ArrayList<String>();
			List<String> titleList = new ArrayList<String>();
			List<String> contentList = new ArrayList<String>();
			List<String> imageList = new ArrayList<String>();
			List<String> postDateList = new ArrayList<String>();
			List<String> startList = new ArrayList<String>();
			List<String> endList = new ArrayList<String>();

			// JSONベースの文字列を配列に格納
			boolean parsed = false;
			if (data != null) try {
				// Expects an object whose "response" holds a "data" array of article objects; a
				// missing key or wrong type throws JSONException.
				JSONObject json = new JSONObject(data);
				JSONObject response = json.getJSONObject("response");
				JSONArray articleArray = response.getJSONArray("data");

				// Every entry is read as an object before any field is read, so one non-object
				// entry aborts the whole parse.
				JSONObject[] articles = new JSONObject[articleArray
				                                       .length()];
				for (int i = 0; i < articles.length; i++) {
					articles[i] = articleArray.getJSONObject(i);
				}

				// Every getString runs before any list add, so a missing key throws before that
				// article adds anything. The seven lists therefore stay the same length and
				// aligned by index. A JSONException stops parsing, and the method returns false.
				for (int i = 0; i < articles.length; i++) {
					String id = articles[i].getString("post_id");
					String title = articles[i].getString("post_title");
					String content = articles[i].getString("post_content");
					String image = articles[i].getString("post_image");
					String postDate = articles[i].getString("post_date");
					String start = articles[i].getString("start");
					String end = articles[i].getString("end");
					try {
						// JSON文字列をutf-8でデコード
						idList.add(URLDecoder.decode(id, "utf-8"));
						titleList.add(URLDecoder.decode(title, "utf-8"));
						contentList.add(URLDecoder.decode(content, "utf-8"));
						imageList.add(URLDecoder.decode(image, "utf-8"));
						postDateList.add(URLDecoder.decode(postDate, "utf-8"));
						startList.add(URLDecoder.decode(start, "utf-8"));
						endList.add(URLDecoder.decode(end, "utf-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				// Reached only after every article has been read and decoded.
				parsed = true;
			} catch (JSONException | IllegalArgumentException e) {
				// IllegalArgumentException: a value with a broken % escape
			}
			String[] idArray = idList.toArray(new String[0]);
			String[] titleArray = titleList.toArray(new String[0]);
			String[] contentArray = contentList.toArray(new String[0]);
			String[] imageArray = imageList.toArray(new String[0]);
			String[] postDateArray = postDateList.toArray(new String[0]);
			String[] startArray = startList.toArray(new String[0]);
			String[] endArray = endList.toArray(new String[0]);
			// The arrays are assigned even when parsing failed; doInBackground stops before using
			// them in that case.
			this.couponIdArray = idArray;
			this.couponTitleArray = titleArray;
			this.couponContentArray = contentArray;
			this.couponImageArray = imageArray;
			this.couponPostDateArray = postDateArray;
			this.couponStartArray = startArray;
			this.couponEndArray = endArray;
			return parsed;
		}

		@Override
		protected void onPostExecute(String result) {
			if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
				m_ProgressDialog.dismiss();
			}
			// Starts a new instance of this screen whether or not the fetch succeeded, so it
			// rereads whatever the table now holds.
			Intent intent = new Intent(CouponActivity.this, CouponActivity.class);
			startActivity(intent);
		}

		@Override
		protected void onCancelled() {
			// onCancelled runs instead of onPostExecute, so the dialog is dismissed and no new
			// screen is started.
			super.onCancelled();
			if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
				m_ProgressDialog.dismiss();
			}
		}
	}
}
