/*
 * Lists the stored vacancy posts (type 2) from the local SQLite table and refreshes them from a
 * web API when the header logo is tapped. onCreate copies the rows into parallel arrays, one index
 * per row, and binds date, title and content to the list. The logo tap checks connectivity, then
 * runs getArticle, which fetches and parses the API's JSON off the main thread. getArticle
 * replaces the type 2 rows only when parsing succeeds, then starts a fresh SeatActivity whose
 * onCreate reads the new rows. Footer buttons and the options menu start other screens.
 */
package com.zalteno.hairshopmaru;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeatActivity extends Activity implements AdapterView.OnItemClickListener {
	
	/**
	 * Parallel arrays filled by setArticleArray: entry i of each belongs to the same row. They
	 * stay null until a read completes.
	 */
	String[] vacancyTitleArray;
	String[] vacancyContentArray;
	String[] vacancyImageArray;
	String[] vacancyPostDateArray;
	String[] vacancyStartArray;
	String[] vacancyEndArray;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.seat_list);

		// data [SQLite]
		setArticleArray(2);
		String errorMessage = null;
		
		Integer rowNumber = 0;
		// Null here means setArticleArray failed before assigning, for example on a NULL column
		// value; the list is then built with zero rows.
		if(vacancyTitleArray == null) {
			errorMessage = getString(R.string.no_topics_message);
			Toast.makeText(SeatActivity.this, errorMessage, Toast.LENGTH_LONG).show();
		} else {
			rowNumber = vacancyTitleArray.length;
		}
		
		// Each map is one list row; its three keys are bound below, in the same order, to the row
		// layout's date, title and content views.
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

		for (int i = 0; i < rowNumber; i++) {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("key_date", vacancyPostDateArray[i]);
			item.put("key_title", vacancyTitleArray[i]);
			item.put("key_content", vacancyContentArray[i]);
			data.add(item);
		}

		final SimpleAdapter adapter = new SimpleAdapter(
			this,
			data,
			R.layout.seat_list_rows,
			new String[] { "key_date", "key_title", "key_content" },
			new int[] { R.id.seat_date, R.id.seat_title, R.id.seat_content }
		);

		ListView listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
	    // ヘッダーロゴをタップしたときにデータ取得動作
		final ImageView button_logo = (ImageView) findViewById(R.id.header_logo);
	    button_logo.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	
	        	// getActiveNetworkInfo returns null when no network is active. That case and a
	        	// network that exists but is not connected both show the message and close this
	        	// screen; they differ only by the "!" or "!!" suffix.
	        	ConnectivityManager cm = (ConnectivityManager)getSystemService(Activity.CONNECTIVITY_SERVICE);
	        	NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	        	
	        	String errorMessage = getString(R.string.no_network_message);
	        	
	    		if (activeNetwork == null) {
	    			
	    			Toast.makeText(SeatActivity.this, errorMessage + "!", Toast.LENGTH_LONG).show();
	    			finish();
	    			
	    		} else if (activeNetwork.isConnected()) {
	    			// データ取得クラスを呼び出す（AsyncTaskのため）
	    			try {
	    				// A new task is built on every tap because an AsyncTask instance can be
	    				// executed only once.
	    				getArticle task = new getArticle(SeatActivity.this);
	    				task.execute();
	    			} catch (Exception e) {
	    				errorMessage = getString(R.string.error_message);
	    				Toast.makeText(SeatActivity.this, errorMessage, Toast.LENGTH_LONG).show();
	    				finish();
	    			}
	    		} else {
	    			
	    			Toast.makeText(SeatActivity.this, errorMessage + "!!", Toast.LENGTH_LONG).show();
	    			finish();
	    			
	    		}
	        }
	    });
	    
		// フッターの一番左をタップしたときにお知らせメニューに画面遷移
        final ImageButton topics = (ImageButton) findViewById(R.id.footer_topics);
        // Footer buttons start another screen on top of this one without finishing it.
        topics.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(SeatActivity.this, TopicsListActivity.class);// 起動したいactivityのclassを設定
	    		startActivity(intent);
            }
        });
        
		// フッターの左から２番目をタップしたときにクーポンに画面遷移
        final ImageButton coupon = (ImageButton) findViewById(R.id.footer_coupon);
        coupon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(SeatActivity.this, CouponActivity.class);// 起動したいactivityのclassを設定
	    		startActivity(intent);
            }
        });
		
		// フッターの左から３番目をタップしたときにインターネット予約に画面遷移
        final ImageButton reservation = (ImageButton) findViewById(R.id.footer_reservation);
        reservation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(SeatActivity.this, ReservationActivity.class);// 起動したいactivityのclassを設定
	    		startActivity(intent);
            }
        });
        
		// フッターのホームページボタンをタップしたときにホームページに画面遷移
        final ImageButton homepage = (ImageButton) findViewById(R.id.footer_homepage);
        homepage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(SeatActivity.this, HomepageActivity.class);// 起動したいactivityのclassを設定
	    		startActivity(intent);
            }
        });

	}// end onCreate
	
	/**
	 * Taps on list rows arrive here and are ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	/*
	 * 各メニューを表示する場合   <menu>～</menu>ないを変える
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/*
	 *  リソースに追記したメニュー項目のidを指定して、インテントに飛ばす
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// end_settings closes only this screen, and every item still reaches super after the
		// switch.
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

	// SQLite データ取得
	private void setArticleArray(int type) {

		SQLiteDatabase db = null;
		try {

			// Opens a separate helper rather than the shared instance; the outer finally closes
			// this database once reading ends or fails.
			db = new SQLiteDBHelper(this).getReadableDatabase();

			Cursor cursor = null;

			try {
				
				List<String> titleArray = new ArrayList<String>();
				List<String> contentArray = new ArrayList<String>();
				List<String> imageArray = new ArrayList<String>();
				List<String> postDateArray = new ArrayList<String>();
				List<String> startArray = new ArrayList<String>();
				List<String> endArray = new ArrayList<String>();

				String[] params = {String.valueOf(type)};
				
				// Selects every column in COLUMN_LIST order for rows whose type equals the given
				// value; for type 2 the bound parameter is "2".
				cursor = db.query(SQLiteDBHelper.DB_TABLE, SQLiteDBHelper.COLUMN_LIST, "type=?", params, null, null, null);
				
				while (cursor.moveToNext()) {
					
					// Indices follow COLUMN_LIST: 3 title, 4 content, 5 image, 6 post date, 7
					// start and 8 end. A NULL column makes new String throw, which the catch below
					// swallows, so no field is assigned.
					titleArray.add(new String(cursor.getString(3)));
					contentArray.add(new String(cursor.getString(4)));
					imageArray.add(new String(cursor.getString(5)));
					postDateArray.add(new String(cursor.getString(6)));
					startArray.add(new String(cursor.getString(7)));
					endArray.add(new String(cursor.getString(8)));

				}
				
				// 配列に収める
				// Fields are replaced only after every row has been read, so a failed read never
				// leaves some arrays updated and others not.
				vacancyTitleArray = titleArray.toArray(new String[0]);
				vacancyContentArray = contentArray.toArray(new String[0]);
				vacancyImageArray = imageArray.toArray(new String[0]);
				vacancyPostDateArray = postDateArray.toArray(new String[0]);
				vacancyStartArray = startArray.toArray(new String[0]);
				vacancyEndArray = endArray.toArray(new String[0]);
				
			} catch (Exception e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/*
	 * インナークラス getArticle
	 * データAPIよりデータを取得
	 * Its vacancy arrays shadow the activity's fields of the same names.
	 */
	public class getArticle extends AsyncTask<String, Void, String> {

		/**
		 * Created in onPreExecute and dismissed in onPostExecute or onCancelled, whichever ends
		 * the task.
		 */
		public ProgressDialog m_ProgressDialog = null;
		private SeatActivity activity;
		// APIからデータが取得できなかった場合のエラーメッセージ保存用
		private String errorMessage = "";
		private String registerUri = "";

		/**
		 * Filled by the inner setArticleArray and read by doInBackground. The id array exists only
		 * here because the activity's own database read does not load post_id.
		 */
		private String[] vacancyIdArray;
		private String[] vacancyTitleArray;
		private String[] vacancyContentArray;
		private String[] vacancyImageArray;
		private String[] vacancyPostDateArray;
		private String[] vacancyStartArray;
		private String[] vacancyEndArray;
		
		// コンストラクタ
		public getArticle(SeatActivity activity) {
			this.activity = activity;
		}

		// プログレスダイアログ表示
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the dialog stays up while the fetch
			// and the database writes run.
			m_ProgressDialog = new ProgressDialog(SeatActivity.this);
			String loadingMessage = getString(R.string.loading_message);
			m_ProgressDialog.setMessage(loadingMessage);
			m_ProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			// data get; a failed fetch keeps the stored rows
			if (!setArticleArray(2)) {
				return null;
			}

			// The delete and inserts run only after a successful parse. A response whose data
			// array is empty therefore still clears every type 2 row and inserts none.
			SQLiteDatabase db = SQLiteDBHelper.getInstance(SeatActivity.this).getWritableDatabase();
			// delete old data
			db.delete(SQLiteDBHelper.DB_TABLE, "type = 2", null);

			// Row i combines entry i of each parallel array; after a successful parse all seven
			// arrays have the same length.
			for(int i=0; i<vacancyTitleArray.length; i++) {

				ContentValues values = new ContentValues();
				values.put("type", "2");
				values.put("post_id", vacancyIdArray[i]);
				values.put("post_title", vacancyTitleArray[i]);
				values.put("post_content", vacancyContentArray[i]);
				values.put("post_image", vacancyImageArray[i]);
				values.put("post_date", vacancyPostDateArray[i]);
				values.put("start", vacancyStartArray[i]);
				values.put("end", vacancyEndArray[i]);
	
				db.insert(SQLiteDBHelper.DB_TABLE , null, values);
	
			}
	
			return null;

		}// end doInBackground

		private boolean setArticleArray(int type) {

			// strings.xmlから値を取る変数
			String strHttpScheme = getString(R.string.http_scheme);
			String strJobMedleyApiDomain = getString(R.string.jm_api_domain);
			String strJobMedleyApiPath = getString(R.string.jm_api_path);
			String strShopId = getString(R.string.shop_id);
			String strModule = "vacancy";

			// APIコール
			URL url = null;

			// 戻り値の設定
			String returnString = null;


			// The loop body runs exactly once, so continue simply ends it and leaves returnString
			// null.
			for (int i = 0; i < 1; i++) {

				Uri.Builder builder = new Uri.Builder();
				builder.scheme(strHttpScheme);
				builder.authority(strJobMedleyApiDomain);
				builder.path(strJobMedleyApiPath);
				builder.appendQueryParameter("shop_id", strShopId);
				builder.appendQueryParameter("module", strModule);

				String uri = builder.toString();

				// UrlからJavaのURLインスタンス作成
				try {
					url = new URL(uri);
				} catch (MalformedURLException e) {
					continue;
				}

				HttpGetObject getObj = new HttpGetObject(url);

				// A failed connect is logged with the URL and leaves returnString null, so nothing
				// is parsed.
				if (!getObj.connect()) {
					Log.d("http_connection_error", "接続エラーURL: " + url);
					continue;
				} else {
					returnString = getObj.getString();
				}

			}

			// 戻り値の設定
			List<String> idArray = new ArrayList<String>();
			List<String> titleArray = new ArrayList<String>();
			List<String> contentArray = new ArrayList<String>();
			List<String> imageArray = new ArrayList<String>();
			List<String> postDateArray = new ArrayList<String>();
			List<String> startArray = new ArrayList<String>();
			List<String> endArray = new ArrayList<String>();

			// 接続エラー時は空の配列のまま
			boolean parsed = false;
			// With a null body the lists stay empty and parsed stays false, so doInBackground
			// keeps the stored rows.
			if (returnString != null) {
				try {

					JSONObject[] jsonObj;
					JSONObject jsonObjOrigin = new JSONObject(returnString);
					JSONObject jsonObjOriginDeep = null;
					JSONArray jsonArray = null;
					String postId = "";

					try {
						// Expects {"response":{"data":[{...}, ...]}}, where each entry has the
						// seven string keys read below. A missing key throws JSONException, and the
						// method returns false.
						jsonObjOriginDeep = jsonObjOrigin.getJSONObject("response");// API全体最上部
						jsonArray = jsonObjOriginDeep.getJSONArray("data");

						// JSONArray を JSONObject の配列に変換
						int size = jsonArray.length();
						jsonObj = new JSONObject[size];
						for (int i = 0; i < size; i++) {
							jsonObj[i] = jsonArray.getJSONObject(i);
						}

						for (int i = 0; i < jsonObj.length; i++) {
							postId = jsonObj[i].getString("post_id");
							String postTitle = jsonObj[i].getString("post_title");
							String postContent = jsonObj[i].getString("post_content");
							String postImage = jsonObj[i].getString("post_image");
							String postDate = jsonObj[i].getString("post_date");
							String startDate = jsonObj[i].getString("start");
							String endDate = jsonObj[i].getString("end");
							try {
								// Each value is URL-decoded as UTF-8; for example "a%20b" or "a+b"
								// becomes "a b". Every Java runtime supports UTF-8, so this catch
								// is not reached for that charset name.
								idArray.add(URLDecoder.decode(postId, "utf-8"));
								titleArray.add(URLDecoder.decode(postTitle, "utf-8"));
								contentArray.add(URLDecoder.decode(postContent, "utf-8"));
								imageArray.add(URLDecoder.decode(postImage, "utf-8"));
								postDateArray.add(URLDecoder.decode(postDate, "utf-8"));
								startArray.add(URLDecoder.decode(startDate, "utf-8"));
								endArray.add(URLDecoder.decode(endDate, "utf-8"));
								
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								
							}
						}
						// Set only after every entry has been read and decoded; any exception
						// before this point leaves it false.
						parsed = true;
					} catch (JSONException | IllegalArgumentException e) {
						// IllegalArgumentException: a value with a broken % escape
					}

				} catch (JSONException e) {

				}
			}



			// 配列に収める
			this.vacancyIdArray = idArray.toArray(new String[0]);
			// The arrays are assigned even when parsing failed, possibly holding only the entries
			// read before the failure. The false result then stops doInBackground from using them.
			this.vacancyTitleArray = titleArray.toArray(new String[0]);
			this.vacancyContentArray = contentArray.toArray(new String[0]);
			this.vacancyImageArray = imageArray.toArray(new String[0]);
			this.vacancyPostDateArray = postDateArray.toArray(new String[0]);
			this.vacancyStartArray = startArray.toArray(new String[0]);
			this.vacancyEndArray = endArray.toArray(new String[0]);
			
			return parsed;

		}

		@Override
		protected void onPostExecute(String result) {

			if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
				m_ProgressDialog.dismiss();
			}

			// Starts a new SeatActivity instead of updating this list; its onCreate reads the rows
			// doInBackground just wrote. This screen is not finished, so it stays below the new
			// one.
			Intent intent = new Intent(SeatActivity.this, SeatActivity.class);
			startActivity(intent);
			
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			// A cancelled task skips onPostExecute, so the dialog is dismissed here as well.
			if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
				m_ProgressDialog.dismiss();
			}

		}

	}// end of インナークラス getArticle

}
