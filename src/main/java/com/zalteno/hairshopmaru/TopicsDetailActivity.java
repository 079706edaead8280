/*
 * Shows one topic article from the local database as an HTML page in a WebView. onCreate reads the
 * "position" extra and calls setArticleArray, which fills six parallel arrays from every row of
 * type 1. It then builds the page from the entry at that index, or shows a toast when there is no
 * such entry. The footer buttons and the options menu start the other screens. The inner AsyncTask
 * shows a progress dialog, parses HTML off the UI thread with an image loader that fetches over
 * HTTP, and on completion loads an image-only page into the same WebView.
 */
package com.zalteno.hairshopmaru;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TopicsDetailActivity extends Activity {

	/**
	 * Parallel arrays: index i in each of the six belongs to the same database row.
	 * setArticleArray assigns all of them together, and they stay null until it succeeds.
	 */
	String[] topicsTitleArray;
	String[] topicsContentArray;
	String[] topicsImageArray;
	String[] topicsPostDateArray;
	String[] topicsStartArray;
	String[] topicsEndArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topics_detail);

		Intent intent = getIntent();
		// A missing extra gives 0, so the first article of the list is shown.
		Integer pos = intent.getIntExtra("position", 0);
		// Must run before any array is indexed; 1 becomes the query argument "1" for the type
		// column.
		setArticleArray(1);
		String postDate;
		String title;
		String contentText;
		// These fields stay null only if loading threw before assignment. A query with no matching
		// rows yields zero-length arrays, not null, and the position is then past their end.
		if (topicsTitleArray == null || pos >= topicsTitleArray.length) {
			Toast.makeText(
					this,
					this.getString(R.string.no_topics_message),
					Toast.LENGTH_LONG
					).show();
		} else {
			postDate = topicsPostDateArray[pos];
			title = topicsTitleArray[pos];
			contentText = topicsContentArray[pos];
			String postImageUrl = topicsImageArray[pos];

			String htmlData = "";
			htmlData += "<html><head><meta http-equiv='content-type' content='text/html;charset=UTF-8'>"
					+ "</head><body>";
			// Only a URL longer than four characters counts as present, so an empty or very short
			// value such as "" or "none" adds no image tag.
			if (postImageUrl.length() > 4){
				htmlData += "<div align='center'><img src='"
						+ postImageUrl
						+ "' width='300dp'></div>"
						;
			}
			htmlData += "<div align='left'> </div>";
			// The date, title and content are inserted without escaping, so HTML markup stored
			// with an article is rendered as markup rather than shown as text.
			htmlData += "<div align='left'><span style='color:#666666;'>"
					+ postDate + "</span></div>";
			htmlData += "<div align='left'><span style='color:#774400;font-size: 20px;'>"
					+ title + "</span></div>";
			htmlData += "<hr>";
			htmlData += "<div align='left'>"
					+ contentText + "</div>";
			htmlData += "</body></html>";


			WebView wv = (WebView) findViewById(R.id.webview);
			// The charset is given in the MIME type as well as the encoding argument, so the UTF-8
			// text is decoded as UTF-8. loadData would read the HTML as a URL and end it at the
			// first '#' of the colour styles.
			wv.loadDataWithBaseURL(null, htmlData, "text/html; charset=utf-8", "utf-8", null);
		}

        // Each footer button starts its screen with a plain intent and no flags, so this activity
        // stays on the back stack beneath it.
        ImageButton topicsButton = (ImageButton) findViewById(R.id.footer_topics);
        topicsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(TopicsDetailActivity.this, TopicsListActivity.class);
                TopicsDetailActivity.this.startActivity(intent);
            }
        });

        ImageButton couponButton = (ImageButton) findViewById(R.id.footer_coupon);
        couponButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(TopicsDetailActivity.this, CouponActivity.class);
                TopicsDetailActivity.this.startActivity(intent);
            }
        });

        ImageButton reservationButton = (ImageButton) findViewById(R.id.footer_reservation);
        reservationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(TopicsDetailActivity.this, ReservationActivity.class);
                TopicsDetailActivity.this.startActivity(intent);
            }
        });

        ImageButton seatButton = (ImageButton) findViewById(R.id.footer_seat);
        seatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(TopicsDetailActivity.this, SeatActivity.class);
                TopicsDetailActivity.this.startActivity(intent);
            }
        });

        ImageButton homepageButton = (ImageButton) findViewById(R.id.footer_homepage);
        homepageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(TopicsDetailActivity.this, HomepageActivity.class);
                TopicsDetailActivity.this.startActivity(intent);
            }
        });

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	

	/**
	 * Each menu id starts the matching screen, and end_settings closes only this activity; ids not
	 * listed fall through to the superclass.
	 */
	public boolean onOptionsItemSelected(android.view.MenuItem item) {

		switch(item.getItemId()){
			case R.id.homepage_settings:
				Intent homepageIntent = new Intent(this, HomepageActivity.class);
				startActivity(homepageIntent);
				break;
			case R.id.coupon_settings:
				Intent couponIntent = new Intent(this, CouponActivity.class);
				startActivity(couponIntent);
				break;
			case R.id.reservation_settings:
				Intent reservationIntent = new Intent(this, ReservationActivity.class);
				startActivity(reservationIntent);
				break;
			case R.id.topics_settings:
				Intent topicsIntent = new Intent(this, TopicsListActivity.class);
				startActivity(topicsIntent);
				break;
			case R.id.end_settings:
				finish();
				break;
		}
		// The superclass result is returned even for items handled above.
		return super.onOptionsItemSelected(item);
	}



	/**
	 * Reads the rows whose type equals apiNo and copies columns 3 to 8 into six lists, then into
	 * the fields. Any exception is swallowed, which leaves the fields as they were before the call
	 * (null on the first call). The finally block closes the cursor before the database.
	 */
	private void setArticleArray(int apiNo) {

		SQLiteDatabase db = null;
		Cursor csr = null;
		List<String> titleList = new ArrayList<String>();
		List<String> contentList = new ArrayList<String>();
		List<String> imageList = new ArrayList<String>();
		List<String> postDateList = new ArrayList<String>();
		List<String> startList = new ArrayList<String>();
		List<String> endList = new ArrayList<String>();
		String type = String.valueOf(apiNo);

		try {
			// データベースから記事の情報を取得して、セット
			SQLiteDBHelper dbHelper = new SQLiteDBHelper(TopicsDetailActivity.this);
			db = dbHelper.getReadableDatabase();
			csr = db.query(
					"tblHairShopMARU",
					SQLiteDBHelper.COLUMN_LIST,
					"type=?",
					new String[] {type},
					null,
					null,
					null
					);
			// The cursor starts before the first row, so this visits every row in query order;
			// with no rows the lists stay empty and the arrays get length zero.
			while(csr.moveToNext()){
				// Indices 3 to 8 follow the column order of SQLiteDBHelper.COLUMN_LIST. A null
				// column makes new String throw, which ends loading in the catch block with none
				// of the six fields assigned.
				titleList.add(new String(csr.getString(3)));
				contentList.add(new String(csr.getString(4)));
				imageList.add(new String(csr.getString(5)));
				postDateList.add(new String(csr.getString(6)));
				startList.add(new String(csr.getString(7)));
				endList.add(new String(csr.getString(8)));
			}

			String[] topicsTitle = titleList.toArray(new String[0]);
			String[] topicsContent = contentList.toArray(new String[0]);
			String[] topicsImage = imageList.toArray(new String[0]);
			String[] topicsPostDate = postDateList.toArray(new String[0]);
			String[] topicsStart = startList.toArray(new String[0]);
			String[] topicsEnd = endList.toArray(new String[0]);

			// The assignments come only after all six conversions, so the fields are either all
			// replaced or all left unchanged.
			topicsTitleArray = topicsTitle;
			topicsContentArray= topicsContent;
			topicsImageArray = topicsImage;
			topicsPostDateArray =  topicsPostDate;
			topicsStartArray = topicsStart;
			topicsEndArray = topicsEnd;
		} catch (Exception e) {
		} finally {
			// Errors while closing the cursor are ignored so that the database is still closed.
			if (csr != null) {
				try {
					csr.close();
				} catch (Exception e) {
				}
			}
			if (db != null) {
				db.close();
			}
		}

	}

	/**
	 * Takes the article HTML and an image URL in its constructor and holds per-task state.
	 */
	public class setContent extends AsyncTask<String, Void, String>{

		public ProgressDialog m_ProgressDialog;
		private CharSequence topicsContentStr;
		private String contentHtml;
		private String postImageUrl = "";
		private Drawable postImageDrawable = null;
		private boolean stopFlag = false;

		public setContent( String contentData, String postImage ){
			contentHtml = contentData;
			postImageUrl = postImage;
		}

		@Override
		protected void onPreExecute() {

			// onPreExecute runs on the UI thread before doInBackground starts, so the dialog is
			// visible while the background work runs.
			m_ProgressDialog = new ProgressDialog(TopicsDetailActivity.this);
			String loadingMessage = TopicsDetailActivity.this.getString(R.string.loading_message);
			m_ProgressDialog.setMessage(loadingMessage);
			m_ProgressDialog.show();

		}

		@Override
		protected String doInBackground(String... params) {

			// Html.fromHtml calls this for each img tag, and it runs here on the background
			// thread, so the network fetch stays off the UI thread.
			Html.ImageGetter imgGetter = new Html.ImageGetter() {

				@Override
				public Drawable getDrawable(String source) {

					Drawable drawable = doGetDrawable(source);
					if (drawable != null) {
						// Bounds are twice the intrinsic size: a 50 by 40 image is drawn at 100 by
						// 80. A null from the fetch is passed through unchanged.
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth()*2,
								drawable.getIntrinsicHeight()*2);
					}
					return drawable;
				}

			};

			topicsContentStr = Html.fromHtml(contentHtml, imgGetter, null);
			return null;
		}

		/**
		 * Sends a GET request with a keep-alive header and decodes the body only on status 200.
		 * Any other status returns null, and any exception is printed and also returns null.
		 */
		public Drawable doGetDrawable(String urlString) {
			Drawable drawable = null;
			try {
				HttpGet mHttpGet = new HttpGet(urlString);
				DefaultHttpClient httpClient = new DefaultHttpClient();
				mHttpGet.setHeader("Connection", "Keep-Alive");
				HttpResponse response = httpClient.execute(mHttpGet);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = response.getEntity().getContent();
					drawable = Drawable.createFromStream(is, "");
					is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return drawable;
		}

		@Override
		protected void onPostExecute(String result) {

			// The isShowing check keeps dismiss from running on a dialog that was never shown or
			// is already closed.
			if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
				m_ProgressDialog.dismiss();
			}
			String htmlData = "";
			// Uses the same longer-than-four rule as onCreate; when it holds, the WebView content
			// is replaced by a page holding only the image at height 100.
			if( postImageUrl.length() > 4 ){
				htmlData = "<html><head><meta http-equiv='content-type' content='text/html;charset=UTF-8'></head>";
				htmlData += "<body><div align='center'><img src='"
						+ postImageUrl
						+ "' height='100'></div></body></html>";

				WebView wv_post = (WebView) findViewById(R.id.webview);
				wv_post.loadData(htmlData, "text/html", "utf-8");

			}
		}

		/**
		 * When the task is cancelled, onCancelled runs instead of onPostExecute, so the dialog
		 * must also be dismissed here.
		 */
		@Override
		protected void onCancelled() {

			super.onCancelled();
			if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
				m_ProgressDialog.dismiss();
			}

		}

	}

}
