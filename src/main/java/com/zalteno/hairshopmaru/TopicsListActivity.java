/*
 * Shows the shop's news topics as a list of dates and titles read from the local SQLite table
 * tblHairShopMARU (rows with type 1), and wires header, footer and menu navigation to the app's
 * other screens. Tapping the header logo checks connectivity and starts the getArticle task, which
 * downloads the topics as JSON, replaces the stored type 1 rows and then opens a fresh instance of
 * this screen so its onCreate lists the new rows. The activity's topics arrays are filled only by
 * the private setArticleArray and read by onCreate to build the adapter. The privacy link asks for
 * confirmation in a dialog before handing its URL to a browser.
 */
package com.zalteno.hairshopmaru;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicsListActivity extends Activity implements AdapterView.OnItemClickListener {
	
	/**
	 * Parallel arrays filled together by setArticleArray: index i of every array describes the
	 * same database row, in cursor order. They stay null if reading the database failed.
	 */
	String topicsTitleArray[];
	String topicsContentArray[];
	String topicsImageArray[];
	String topicsPostDateArray[];
	String topicsStartArray[];
	String topicsEndArray[];
	
	// アプリ起動時に呼ばれる
	public void onCreate(Bundle savedInstanceState) {
		// 親クラスのonCreateを実行している
		super.onCreate(savedInstanceState);
		// layout xmlを設定
		setContentView(R.layout.topics_list);
		
		// お知らせデータの取得
		setArticleArray(1);
		// Stays 0 when nothing could be read, so the loop below adds no rows and an empty list is
		// shown under the toast.
		Integer count = 0;
		
		// Null only when setArticleArray threw before assigning; an empty table yields a
		// zero-length array, which skips the toast and just shows an empty list.
		if (topicsTitleArray == null) {
			String errorMessage = getString(R.string.no_topics_message);
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		} else {
			count = topicsTitleArray.length;
		}
		
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		
		// The list row at position i is built from index i of the arrays, which is why onItemClick
		// can pass the list position on as a row index.
		for ( int i = 0; i < count; i++) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("key_date", topicsPostDateArray[i]);
			item.put("key_title", topicsTitleArray[i]);
			data.add(item);
		}
		// Maps key_date to R.id.topics_date and key_title to R.id.topics_title in each inflated
		// topics_list_rows view, pairing the two arrays by position.
		SimpleAdapter listItemAdapter = new SimpleAdapter(TopicsListActivity.this, data, R.layout.topics_list_rows
				,    new String[] {"key_date","key_title"},
						new int[]    { R.id.topics_date, R.id.topics_title }
				);
		// ListViewにSimpleAdapterを設定
		ListView listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(listItemAdapter);
		listView.setOnItemClickListener(this);
		
		ImageView imageView = (ImageView)findViewById(R.id.header_logo);
		imageView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				ConnectivityManager cm = 
				        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				// Null means no active network at all. That case gets the message with one "!",
				// and a network that exists but is not connected gets "!!", so the two failures
				// can be told apart on screen.
				NetworkInfo info = cm.getActiveNetworkInfo();
				String message = getString(R.string.no_network_message);
				
				if (info == null) {
		            // 接続問題発生
		        	Toast.makeText(TopicsListActivity.this, message + "!", Toast.LENGTH_LONG).show();
		        	// Returning here keeps the isConnected call below from running on a null
		        	// NetworkInfo.
		        	finish();
		            return;
		        }
		        if (info.isConnected()) {
		            // オンライン
		            try {
		            	// A new task object is made on each tap because an AsyncTask instance can
		            	// be executed only once.
		            	new getArticle(TopicsListActivity.this).execute();
		            } catch (Exception e) {
						message = getString(R.string.error_message);
						Toast.makeText(TopicsListActivity.this, message, Toast.LENGTH_LONG).show();
						// Any failure to start the refresh closes this screen after the error
						// toast, the same as the offline branches.
						finish();
					}
		        } else {
		        	Toast.makeText(TopicsListActivity.this, message + "!!", Toast.LENGTH_LONG).show();
		        	finish();
		        }
			}
		});
		
		TextView textView = (TextView) findViewById(R.id.privacy_link);
		textView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// The shop id from resources is appended as the id query value, so each build of
				// the app links to its own shop's privacy page.
				String uriStr = "http://app-vendor.example/privacy/?team=3&id="
						+ getString(R.string.shop_id);
				
				// The URL is not opened directly; openWeb shows a confirmation dialog first.
				openWeb(uriStr);
			}
		});
		
		ImageButton couponBtn = (ImageButton) findViewById(R.id.footer_coupon);
		couponBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Each footer button only starts its activity; this screen is not finished and
				// stays on the back stack.
				Intent intent = new Intent(TopicsListActivity.this, CouponActivity.class);
				startActivity(intent);
			}
			
		});
		
		ImageButton reservationBtn = (ImageButton) findViewById(R.id.footer_reservation);
		reservationBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(TopicsListActivity.this, ReservationActivity.class);
				startActivity(intent);
			}
		});
		
		ImageButton seatBtn = (ImageButton) findViewById(R.id.footer_seat);
		seatBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(TopicsListActivity.this, SeatActivity.class);
				startActivity(intent);
			}
		});
				
		ImageButton homeBtn = (ImageButton) findViewById(R.id.footer_homepage);
		homeBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(TopicsListActivity.this, HomepageActivity.class);
				startActivity(intent);
			}
		});
		
	}
	
	/**
	 * Refreshes the topics: fetches them from the server, replaces every type 1 row in
	 * tblHairShopMARU when the fetch succeeded, then restarts this screen so onCreate reads the
	 * rows. The setArticleArray call in doInBackground resolves to this class's own method, not
	 * the activity's.
	 */
	public class getArticle extends AsyncTask<String, Void, String>{
		/**
		 * Parallel arrays of the downloaded topics, assigned only by this task's setArticleArray
		 * and read by doInBackground at matching indexes.
		 */
		private String[] newsIdArray;
		private String[] newsTitleArray;
		private String[] newsContentArray;
		private String[] newsImageArray;
		private String[] newsPostDateArray;
		private String[] newsStartArray;
		private String[] newsEndArray;
		
		private String errorMessage = "";
		private String registerUri = "";
		private TopicsListActivity activity;
		/**
		 * Created in onPreExecute and dismissed in onPostExecute or onCancelled, whichever ends
		 * the task.
		 */
		public ProgressDialog m_ProgressDialog;
		
		public getArticle(TopicsListActivity activity) {
			this.activity = activity;
		}
		// 非同期処理を開始する直前にUIスレッド上で呼び出される
		protected void onPreExecute(){
			//プログレスダイアログを表示
	        m_ProgressDialog = new ProgressDialog(TopicsListActivity.this);
			String message = getString(R.string.loading_message);
	        m_ProgressDialog.setMessage(message);
	        m_ProgressDialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			// サーバからデータを取得：JSON
			if (!setArticleArray(1)) {
				// Returning before the database is opened leaves the stored topics untouched when
				// the download or parse failed.
				return null;
			}

			SQLiteDBHelper dbHelper = SQLiteDBHelper.getInstance(TopicsListActivity.this);
			
			// Writes happen on the background thread, so the UI thread is not blocked by the
			// delete and inserts.
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			// The old rows are deleted before anything is inserted. A failed fetch or parse has
			// returned above and kept them.
			String delSql = "type = 1";
			db.delete("tblHairShopMARU", delSql, null);
			
			// The bound comes from the title array, and each other array is read at the same
			// index.
			for (int i = 0; i < newsTitleArray.length; i++) {

				ContentValues values = new ContentValues();
				// 紐付けたかったキーをプットするメソッド(カラム名、挿入したいデータ)
				values.put("type", "1");
				values.put("post_id", newsIdArray[i]);
				values.put("post_title", newsTitleArray[i]);
				values.put("post_content", newsContentArray[i]);
				values.put("post_image", newsImageArray[i]);
				values.put("post_date", newsPostDateArray[i]);
				values.put("start", newsStartArray[i]);
				values.put("end", newsEndArray[i]);
				
				// データベースのテーブルに値を挿入する
				db.insert("tblHairShopMARU", null, values);
			}
			return null;
		}
		
		/**
		 * Builds the request URI, downloads it with HttpGetObject, parses it and fills this task's
		 * news arrays. It returns true only when the whole JSON body was read without a
		 * JSONException or a bad % escape.
		 */
		private boolean setArticleArray(int type) {
			// ショップに関する値を取得する時に使用
			// Uriビルダーを作成
			String scheme = getString(R.string.http_scheme);
			String authority = getString(R.string.jm_api_domain);
	        String path = getString(R.string.jm_api_path);
	        String shop_id = getString(R.string.shop_id);
	        Uri.Builder uriBuilder = new Uri.Builder();
	        // スキーム、ドメイン、パスをURIBuilderにセット
	        uriBuilder.scheme(scheme);
	        uriBuilder.authority(authority);
	        uriBuilder.path(path);
	        // 必要な任意パラメータを作成
	        uriBuilder.appendQueryParameter("shop_id", shop_id);
	        uriBuilder.appendQueryParameter("module", "topics");

	        // URIBuilderオブジェクトからUri文字列を取得
	        String MyURL = uriBuilder.toString();
	        String response = null;

			URL url;
			try {
				url = new URL(MyURL);

		        // サイトへ接続してテキストを取得
		        HttpGetObject obj = new HttpGetObject(url);
		        // On a failed connection, or a malformed URL below, response stays null and the
		        // method assigns empty arrays, not null, and returns false.
		        if (obj.connect()) {
		            response = obj.getString();
		        } else {
					Log.d("http_connection_error", "接続エラーURL: " + url);
		        }
			} catch (MalformedURLException e) {
			}
	        
			List<String> newsTitleList = new ArrayList<String>();
			List<String> newsContentList = new ArrayList<String>();
			List<String> newsImageList = new ArrayList<String>();
			List<String> newsPostDateList = new ArrayList<String>();
			List<String> newsIdList = new ArrayList<String>();
			List<String> newsStartList = new ArrayList<String>();
			List<String> newsEndList = new ArrayList<String>();
			
			// Expected shape is an object whose "response" member holds a "data" array of topic
			// objects.
			JSONObject jsons[] = null;

			// 取得に失敗した場合は空のまま
			boolean parsed = false;
			if (response != null) {
				try {
					JSONObject json = new JSONObject(response);
					json = json.getJSONObject("response");
					
					JSONArray jsonArray = json.getJSONArray("data");
					// The array entries are first copied into a plain JSONObject array, and the
					// next loop reads the fields from it.
					jsons = new JSONObject[jsonArray.length()];

					for (int i = 0; i < jsons.length; i++) {
						jsons[i] = jsonArray.getJSONObject(i);
					}

					// getString throws JSONException when a key is missing. That ends this loop,
					// and the method returns false.
					for (int i = 0; i < jsons.length; i++) {
						String postId = jsons[i].getString("post_id");
						String postTitle = jsons[i].getString("post_title");
						String postContent = jsons[i].getString("post_content");
						String postImage = jsons[i].getString("post_image");
						String postDate = jsons[i].getString("post_date");
						String startDate = jsons[i].getString("start");
						String endDate = jsons[i].getString("end");

						try {
							String enc = "utf-8";
							// URLDecoder turns %XX escapes into bytes read as UTF-8 and turns "+"
							// into a space, so "a+b%21" becomes "a b!".
							postId = URLDecoder.decode(postId, enc);
							newsIdList.add(postId);
							postTitle = URLDecoder.decode(postTitle, enc);
							newsTitleList.add(postTitle);
							postContent = URLDecoder.decode(postContent, enc);
							newsContentList.add(postContent);
							postImage = URLDecoder.decode(postImage, enc);
							newsImageList.add(postImage);
							postDate = URLDecoder.decode(postDate, enc);
							newsPostDateList.add(postDate);
							startDate = URLDecoder.decode(startDate, enc);
							newsStartList.add(startDate);
							endDate = URLDecoder.decode(endDate, enc);
							newsEndList.add(endDate);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					// Reached only after every entry was read and decoded; an exception skips it
					// and parsed stays false.
					parsed = true;
				} catch (JSONException | IllegalArgumentException e) {
					// IllegalArgumentException: a value with a broken % escape
				}
			}
			
			// The arrays are assigned even on failure, holding whatever was added before the
			// error, but the false return keeps doInBackground from using them.
			String[] newsIdArray = newsIdList.toArray(new String[0]);
			String []newsTitleArray = newsTitleList.toArray(new String[0]);
			String []newsContentArray = newsContentList.toArray(new String[0]);
			String []newsImageArray = newsImageList.toArray(new String[0]);
			String []newsPostDateArray = newsPostDateList.toArray(new String[0]);
			String []newsStartArray = newsStartList.toArray(new String[0]);
			String []newsEndArray = newsEndList.toArray(new String[0]);

			this.newsIdArray = newsIdArray;
			this.newsTitleArray = newsTitleArray;
			this.newsContentArray = newsContentArray;
			this.newsImageArray = newsImageArray;
			this.newsPostDateArray = newsPostDateArray;
			this.newsStartArray = newsStartArray;
			this.newsEndArray = newsEndArray;

			return parsed;
		}
		/**
		 * Runs on the UI thread after doInBackground, on success and failure alike, since
		 * doInBackground always returns null. Starting this activity again makes the new
		 * instance's onCreate re-read the table.
		 */
		protected void onPostExecute(final String result) {
			// プログレスダイアログの削除
			if(m_ProgressDialog != null && m_ProgressDialog.isShowing()){
				m_ProgressDialog.dismiss();
			}
			Intent intent = new Intent(TopicsListActivity.this, TopicsListActivity.class);
			TopicsListActivity.this.startActivity(intent);
		}

			@Override
			protected void onCancelled() {
			   // Cancellation only removes the dialog; no new list screen is started.
			   super.onCancelled();
			    //プログレスダイアログの削除
			   if(m_ProgressDialog != null && m_ProgressDialog.isShowing()){
			    m_ProgressDialog.dismiss();
			   }
			}
	}
	
	// メニューが最初に呼び出された時に一度だけ呼び出される処理
	public boolean onCreateOptionsMenu(Menu menu) {
		// アクティビティにメニューを追加
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every branch falls through to the superclass call, so the handled items also report the
		// superclass result rather than true.
		switch (item.getItemId()) {
		case R.id.coupon_settings:
			startActivity(new Intent(this, CouponActivity.class));
			break;
		case R.id.reservation_settings:
			startActivity(new Intent(this, ReservationActivity.class));
			break;
		case R.id.homepage_settings:
			startActivity(new Intent(this, HomepageActivity.class));
			break;
		case R.id.topics_settings:
			startActivity(new Intent(this, TopicsListActivity.class));
			break;		
		case R.id.end_settings:
			// Closes only this activity instance; others on the back stack remain.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, TopicsDetailActivity.class);
		// The position equals the index into the topics arrays, since onCreate built the list rows
		// in array order.
		intent.putExtra("position", position);
		startActivity(intent);
	}
	
	/**
	 * Reads all rows of the given type from tblHairShopMARU into the topics fields. Any exception
	 * is swallowed, so on failure the fields keep their earlier values, which are null before the
	 * first successful read.
	 */
	private void setArticleArray(int type) {
		
		SQLiteDatabase db = null;
		
		try {
			SQLiteDBHelper dbHelper = new SQLiteDBHelper(TopicsListActivity.this);
			// Closed in the outer finally block, after the cursor is closed in the inner one.
			db = dbHelper.getReadableDatabase();

			List<String> newsTitleList = new ArrayList<String>();
			List<String> newsContentList = new ArrayList<String>();
			List<String> newsImageList = new ArrayList<String>();
			List<String> newsPostDateList = new ArrayList<String>();
			List<String> newsStartList = new ArrayList<String>();
			List<String> newsEndList = new ArrayList<String>();
			String[] newsTitleArray;
			String[] newsContentArray;
			String[] newsImageArray;
			String[] newsPostDateArray;
			String[] newsStartArray;
			String[] newsEndArray;
			Cursor cursor = null;
			
			// The cursor indexes 3 to 8 below are positions within this column list: title,
			// content, image, date, start, end.
			String columns[] = SQLiteDBHelper.COLUMN_LIST;
			String whereClause = "type=?";
			String whereArgs[] = {String.valueOf(type)};
			String groupBy = null;
			String having = null;
			String orderBy = null;

			try {
				cursor = db.query("tblHairShopMARU",columns,whereClause,whereArgs,groupBy,having,orderBy);
				while (cursor.moveToNext()) {
					// A null column value makes new String throw NullPointerException. That is
					// caught below before the fields are assigned, so the whole read is discarded.
					String postTitle = cursor.getString(3);
					newsTitleList.add(new String(postTitle));
					String postContent = cursor.getString(4);
					newsContentList.add(new String(postContent));
					String postImage = cursor.getString(5);
					newsImageList.add(new String(postImage));
					String postDate = cursor.getString(6);
					newsPostDateList.add(new String(postDate));
					String postStart = cursor.getString(7);
					newsStartList.add(new String(postStart));
					String postEnd = cursor.getString(8);
					newsEndList.add(new String(postEnd));
				}
				newsTitleArray = newsTitleList.toArray(new String[0]);
				newsContentArray = newsContentList.toArray(new String[0]);
				newsImageArray = newsImageList.toArray(new String[0]);
				newsPostDateArray = newsPostDateList.toArray(new String[0]);
				newsStartArray = newsStartList.toArray(new String[0]);
				newsEndArray = newsEndList.toArray(new String[0]);
				
				// All six fields are assigned together only after the cursor is fully read, so
				// they always have the same length.
				this.topicsTitleArray = newsTitleArray;
				this.topicsContentArray = newsContentArray;
				this.topicsImageArray = newsImageArray;
				this.topicsPostDateArray = newsPostDateArray;
				this.topicsStartArray = newsStartArray;
				this.topicsEndArray = newsEndArray;
			} catch (Exception e) {
				
			} finally {
				if (cursor != null)
					cursor.close();
			}
		} catch (Exception e) {
			
		} finally {
			if (db != null)
				db.close();
		}
	}
	
	// URLを開く
	private void openWeb(String uriStr){
		// Nothing opens until the user confirms. The positive button hands the URL to whatever app
		// handles ACTION_VIEW, and the negative button's empty listener lets the dialog close with
		// no further action.
		AlertDialog.Builder obj_build = new AlertDialog.Builder(this);
		obj_build.setTitle(getString(R.string.app_name));
		obj_build.setMessage(getString(R.string.dialog_message_web));		

		String okText = getString(R.string.dialog_ok);
		String ngText = getString(R.string.dialog_ng);

		final String url = uriStr;
		obj_build.setPositiveButton(okText ,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				Uri uri = Uri.parse(url);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i); 
			}
		});
		obj_build.setNegativeButton(ngText ,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){

			}
		});
		obj_build.create().show();
	}

}
