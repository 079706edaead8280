/*
 * Starts the app by checking for an active connection and closing itself if there is none.
 * Otherwise it registers the default notification channel on API 26 and above and runs the
 * getArticle task. Off the UI thread, that task registers the device with GCM and reports the
 * registration ID to the shop API. It then fetches coupon, topics and vacancy posts as JSON and
 * replaces each type's rows in a local SQLite table, but only when that fetch parsed fully. When
 * the task ends it opens SeatActivity; the options menu and a tap on the logo open the other
 * screens. The task's registration step later reads the gcm and context fields that onCreate sets.
 */
package com.zalteno.hairshopmaru;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//メインになるActivityのクラス
public class MainActivity extends Activity {
    // 内部変数定義
    // Google Cloud Messaging Object
    private GoogleCloudMessaging gcm;
    /**
     * Set only in the connected branch of onCreate; setRegisterId uses it only when gcm is still
     * null.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs before the network check, so the shortcut request is broadcast even when the
        // activity then finishes for lack of a connection.
        makeShortCut();

        //ネットワークが利用できるかの確認
        ConnectivityManager connMg = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which is the first case
        // below; a network that exists but is not connected falls to the last else.
        NetworkInfo nInfo = connMg.getActiveNetworkInfo();
        final String no_network_str = getString(R.string.no_network_message);

        // The two failure toasts differ only in their suffix: "!" when no network exists and "!!"
        // when one exists but is not connected. Both finish and return, so nothing below runs.
        if (nInfo == null) {
            //ネットワークが利用できない場合
            Toast.makeText(this, no_network_str + "!", Toast.LENGTH_LONG).show();
            //終了処理の実行
            this.finish();
            return;

        } else if (nInfo.isConnected()) {
            //ネットワークが利用できる場合

            // GCM 会話用のコンテキスト作成
            context = getApplicationContext();

            // Stored in the field so the task's setRegisterId can reuse this instance instead of
            // fetching another one.
            gcm = GoogleCloudMessaging.getInstance(this);

            // GcmIntentService passes the same channel id string to setChannelId, so its
            // notifications go to the channel created here. Creating a channel whose id already
            // exists is allowed, so this runs on every launch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //APIレベル26以上は通知にチャンネルが必要
                NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                String channelId = this.getString(R.string.channel_id_default);
                String channelName = this.getString(R.string.channel_name_default);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;

                //デフォルトチャンネルをシステムに登録
                NotificationChannel defaultChannel = new NotificationChannel(channelId, channelName, importance);

                //通知自体のオプション設定
                //LEDの使用
                defaultChannel.enableLights(true);
                //ロック画面でどう表示するかの設定
                defaultChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                //チャンネル登録
                manager.createNotificationChannel(defaultChannel);
            }

            //ブログ投稿(Coupon/News/Vacancy)の取得
            try {
                //今は投稿だけ、グループにして取得

                // 実際のAsyncの実行処理
                new getArticle(this).execute();


            } catch (Exception e) {
                // If starting the task throws, an error toast is shown and finish is called, but
                // execution continues past the catch and the logo listener below is still set.
                Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_LONG).show();

                //終了処理の実行
                this.finish();
            }

            //ロゴをタップした時SeatActivityを起動
            ImageView logo = findViewById(R.id.loading);
            // Lets the user open SeatActivity directly, without waiting for the task's
            // onPostExecute to open it.
            logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, SeatActivity.class);
                    startActivity(intent);
                }
            });
            //タップリスナー実装ここまで

        } else {
            //回線がつながっていない
            Toast.makeText(this, no_network_str + "!!", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    //オプションメニューの実装
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // タップされたMenuItemがどこか調べる
        switch (item.getItemId()) {

            // Each case starts one screen and breaks, while end_settings closes this activity
            // instead. Unmatched ids do nothing here, and the superclass result is returned for
            // every item.
            case R.id.homepage_settings:
                // Webページ表示 Activity を起動
                Intent homepageIntent = new Intent(MainActivity.this, HomepageActivity.class);
                startActivity(homepageIntent);
                break;

            case R.id.coupon_settings:
                Intent couponIntent = new Intent(MainActivity.this, CouponActivity.class);
                startActivity(couponIntent);
                break;

            case R.id.end_settings:
                this.finish();
                break;

            case R.id.topics_settings:
                Intent topicsIntent = new Intent(this, TopicsListActivity.class);
                startActivity(topicsIntent);
                break;

            case R.id.reservation_settings:
                Intent reservationIntent = new Intent(this, ReservationActivity.class);
                startActivity(reservationIntent);
                break;
        }
        // 親クラスの onOptionsItemSelected() メソッドをコール
        return super.onOptionsItemSelected(item);
    }

    //ネイティブ動作のショートカットを作成するメソッド
    private void makeShortCut() {
        //自分を起動するIntent作成
        Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
        // The shortcut reopens this activity by explicit class name with ACTION_VIEW.
        shortcutIntent.setClassName(this, MainActivity.class.getName());
        //ショートカット作成のインテント作成
        Intent createShortcutIntent = new Intent();
        //作成した上記で作成したインテントと各種設定(名前や画像)をInntentに細工
        createShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        createShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name_short));
        createShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher));

        //上記で準備したIntentのアクション設定・インストールのACTION設定
        createShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        //すでに同じものが存在した場合、ショートカットを新たに作成しない。
        createShortcutIntent.putExtra("duplicate", false);

        //システムブロードキャストにより、アプリからシステムへShortCutというIntent発信
        sendBroadcast(createShortcutIntent);
        return;
    }

    /**********************まわりの処理**************************/

    //読み込み処理のクラス
    public class getArticle extends AsyncTask<String, Void, String> {
        private MainActivity mainActivity;
        /**
         * Created in onPreExecute and dismissed in onPostExecute or onCancelled, all of which run
         * on the UI thread.
         */
        public ProgressDialog m_ProgressDialog;

        //登録結果のメッセージ
        private String errorMessage = "";

        /**
         * Each group of seven arrays holds one post type; setArticleArray fills them and
         * doInBackground reads them. Within a group, index i of every array belongs to the same
         * post, so the write loops need all seven to share one length. Type 1 (the topics module)
         * fills the news group.
         */
        private String[] couponIdArray;
        private String[] couponTitleArray;
        private String[] couponContentArray;
        private String[] couponImageArray;
        private String[] couponPostDateArray;
        private String[] couponStartArray;
        private String[] couponEndArray;

        private String[] newsIdArray;
        private String[] newsTitleArray;
        private String[] newsContentArray;
        private String[] newsImageArray;
        private String[] newsPostDateArray;
        private String[] newsStartArray;
        private String[] newsEndArray;


        private String[] vacancyIdArray;
        private String[] vacancyTitleArray;
        private String[] vacancyContentArray;
        private String[] vacancyImageArray;
        private String[] vacancyPostDateArray;
        private String[] vacancyStartArray;
        private String[] vacancyEndArray;


        private String registerUri = "";

        //インナークラスへの外部値の格納処理
        public getArticle(MainActivity mainActivity) {
            this.mainActivity = mainActivity;
        }

        /**
         * Runs on the UI thread before doInBackground and shows the loading dialog while the
         * fetches run.
         */
        @Override
        protected void onPreExecute() {
            //読み込み中メッセージをスピナーで表示
            m_ProgressDialog = new ProgressDialog(MainActivity.this);
            final String progress_message = MainActivity.this.getString(R.string.loading_message);
            m_ProgressDialog.setMessage(progress_message);
            m_ProgressDialog.show();
        }

        /**
         * Runs off the UI thread. All three fetches finish before the database is opened, so every
         * array group is set before the write loops read it. The method returns null, and
         * onPostExecute ignores that value.
         */
        @Override
        protected String doInBackground(String... args) {
            // デバイス登録
            // その結果をエラーメッセージに統合
            setRegisterId();
            //投稿の取得処理(0:coupon, 1:topics, 2:vacancy)
            boolean couponFetched = setArticleArray(0);
            // The flag from setArticleArray decides whether a type is rewritten, not the array
            // length. A parsed but empty data array gives true and zero rows, so that type's old
            // rows are deleted and none are inserted.
            boolean newsFetched = setArticleArray(1);
            boolean vacancyFetched = setArticleArray(2);

            //DB接続のためのヘルパー
            SQLiteDatabase db = SQLiteDBHelper.getInstance(MainActivity.this).getWritableDatabase();


            //取得データの書き込み
            //Couponの書き込み
            //前準備
            if (couponFetched) {
                db.delete("tblHairShopMARU", "type = 0", null);
                //member数繰り返す(table構造にそって記入)。
                for (int i = 0; i < couponTitleArray.length; i++) {
                    // The type string here must match the "type = 0" delete clause above. The rows
                    // of a type are replaced only when its fetch succeeded, so a failed fetch keeps
                    // them.
                    ContentValues values = new ContentValues();
                    values.put("type", "0");
                    values.put("post_id", couponIdArray[i]);
                    values.put("post_title", couponTitleArray[i]);
                    values.put("post_content", couponContentArray[i]);
                    values.put("post_image", couponImageArray[i]);
                    values.put("post_date", couponPostDateArray[i]);
                    values.put("start", couponStartArray[i]);
                    values.put("end", couponEndArray[i]);
                    //data挿入処理
                    db.insert("tblHairShopMARU", null, values);

                }
            }

            //newsの書き込み
            if (newsFetched) {
                // Rows written with type 1 come from the topics module, because setArticleArray
                // maps type 1 there.
                db.delete("tblHairShopMARU", "type = 1", null);
                //member数繰り返す(table構造にそって記入)。
                for (int i = 0; i < newsTitleArray.length; i++) {
                    ContentValues values = new ContentValues();
                    values.put("type", "1");
                    values.put("post_id", newsIdArray[i]);
                    values.put("post_title", newsTitleArray[i]);
                    values.put("post_content", newsContentArray[i]);
                    values.put("post_image", newsImageArray[i]);
                    values.put("post_date", newsPostDateArray[i]);
                    values.put("start", newsStartArray[i]);
                    values.put("end", newsEndArray[i]);
                    //data挿入処理
                    db.insert("tblHairShopMARU", null, values);

                }
            }
            //vacancyの書き込み
            if (vacancyFetched) {
                // Vacancy rows use type 2, which matches the module setArticleArray chooses for
                // type 2.
                db.delete("tblHairShopMARU", "type = 2", null);
                //member数繰り返す(table構造にそって記入)。
                for (int i = 0; i < vacancyTitleArray.length; i++) {
                    ContentValues values = new ContentValues();
                    values.put("type", "2");
                    values.put("post_id", vacancyIdArray[i]);
                    values.put("post_title", vacancyTitleArray[i]);
                    values.put("post_content", vacancyContentArray[i]);
                    values.put("post_image", vacancyImageArray[i]);
                    values.put("post_date", vacancyPostDateArray[i]);
                    values.put("start", vacancyStartArray[i]);
                    values.put("end", vacancyEndArray[i]);
                    //data挿入処理
                    db.insert("tblHairShopMARU", null, values);

                }
            }

            return null;
        }

        /**
         * Registers with GCM using the project number and gets a registration ID. It then sends
         * that ID to the shop API as a GET carrying shop_id, module, device_token and device_type.
         * errorMessage receives the registration message, or the IOException text if register
         * throws, in which case no request is sent. A failed or malformed report is only logged or
         * ignored, and the method returns true whenever it returns normally.
         */
        private boolean setRegisterId() {
            String msg = "";
            try {
                //ID取得
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(context);
                }
                //プロジェクトナンバーを文字列に登録
                final String SENDER_ID = getString(R.string.project_number);
                //Google Cloud Messaging の Server に登録する。登録時に デバイスを識別する ID(RegistrationID）が割り振られる。
                String regId = gcm.register(SENDER_ID);
                msg = "Device registered, registration ID = " + regId;
                //接続パラメータ設定
                //Uri を作成

                //Http,スキーマ(プロトコル)の設定
                final String schema = getString(R.string.http_scheme);

                //Domain,鯖情報
                final String domain = getString(R.string.jm_api_domain);
                //Rest APIのパス部分
                final String path = getString(R.string.jm_api_path);

                //ショップID値、及びモジュール値を設定
                String shop_id = getString(R.string.shop_id);
                String module = getString(R.string.module_register);

                //デバイス種類
                String deviceType = getString(R.string.device_type);

                //スキーマ,ドメインと,パス情報をuriBuilder.として作成, listなどを結びつけるクエリをappendParameter.で分離して指定
                Uri.Builder uriBuilder = new Uri.Builder();
                uriBuilder.scheme(schema);
                uriBuilder.authority(domain);
                uriBuilder.path(path);
                uriBuilder.appendQueryParameter("shop_id", shop_id);
                uriBuilder.appendQueryParameter("module", module);
                uriBuilder.appendQueryParameter("device_token", regId);
                uriBuilder.appendQueryParameter("device_type", deviceType);

                //URIにする
                String uriStr = uriBuilder.toString();
                //鯖へ登録情報を送る。
                try {
                    //URLを作成
                    URL url = new URL(uriStr);

                    //HTTPコネクションオブジェクトを作成
                    HttpGetObject con = new HttpGetObject(url);
                    //接続
                    if (con.connect()) {
                        //Http  request
                        con.getString();

                    } else {
                        // A non-200 answer, an empty body or an I/O error all end here, with only
                        // a debug log.
                        Log.d("http_connection_error", "接続エラーURL: " + url);
                    }

                } catch (MalformedURLException mulfExc) {

                }


            } catch (IOException ex) {
                // Reached when register throws IOException; the HTTP report above is then skipped.
                msg = "Error :" + ex.getMessage();
            }

            errorMessage = msg;
            return true;
        }

        //投稿取得用メソッド
        private boolean setArticleArray(int type) {
            //接続パラメータ設定
            //Uri を作成
            //Http,スキーマ(プロトコル)の設定
            final String schema = getString(R.string.http_scheme);

            //Domain,鯖情報
            final String domain = getString(R.string.jm_api_domain);
            //Rest APIのパス部分
            final String path = getString(R.string.jm_api_path);

            //ショップID値を設定
            String shop_id = getString(R.string.shop_id);

            //スキーマ,ドメインと,パス情報をuriBuilder.として作成, listなどを結びつけるクエリをappendParameter.で分離して指定
            Uri.Builder uriBuilder = new Uri.Builder();
            // Fetches one post type and stores it in the matching array group, returning true only
            // when the body parsed and every post decoded. The URI is built like the one in
            // setRegisterId, but carries only shop_id and module.
            uriBuilder.scheme(schema);
            uriBuilder.authority(domain);
            uriBuilder.path(path);
            uriBuilder.appendQueryParameter("shop_id", shop_id);

            //module名を変えて応答を変える。

            if (type == 0) {
                // Type 0 asks for coupon and 2 for vacancy. Any other value, including 1, asks for
                // topics, and those results are stored in the news arrays below.
                uriBuilder.appendQueryParameter("module", "coupon");
            } else if (type == 2) {
                uriBuilder.appendQueryParameter("module", "vacancy");
            } else {
                uriBuilder.appendQueryParameter("module", "topics");
            }

            //URIにする
            String uriStr = uriBuilder.toString();

            //鯖からデータを取得してくる。

            String response = null;

            // A MalformedURLException or a failed connect leaves response null. Parsing is then
            // skipped, the arrays become empty and false is returned.
            try {
                //URLを作成
                URL url = new URL(uriStr);

                //HTTPコネクションオブジェクトを作成
                HttpGetObject con = new HttpGetObject(url);
                //接続
                if (con.connect()) {
                    //Http  request
                    response = con.getString();

                } else {
                    Log.d("http_connection_error", "接続エラーURL: " + url);
                }

            } catch (MalformedURLException mulfExc) {

            }


            //レスポンスが入っているJSONと記事オブジェクトを初期化
            JSONObject jsonObj;
            JSONObject[] articles;

            //レスポンス格納用の一時変数
            List<String> idList = new ArrayList<String>();
            List<String> titleList = new ArrayList<String>();
            List<String> contentList = new ArrayList<String>();
            List<String> imageList = new ArrayList<String>();
            List<String> postDateList = new ArrayList<String>();
            List<String> startList = new ArrayList<String>();
            List<String> endList = new ArrayList<String>();
            //JSONから各データを取得し一時格納["response"]["data"]
            //取得できなかった場合は空のまま
            boolean parsed = false;
            // Expected body: {"response":{"data":[{post_id, post_title, post_content, post_image,
            // post_date, start, end}, ...]}}, with every value a URL-encoded string.
            if (response != null) try {
                //JSON
                jsonObj = new JSONObject(response);
                //response
                JSONObject responseObj = jsonObj.getJSONObject("response");
                JSONArray articleArray = responseObj.getJSONArray("data");

                // A missing "response" or "data" key throws JSONException before anything is
                // added, which leaves all lists empty and the method returns false.
                articles = new JSONObject[articleArray.length()];

                // Copying into a plain array first means a non-object element throws here, before
                // any list is touched.
                for (int x = 0; x < articles.length; x++) {
                    articles[x] = articleArray.getJSONObject(x);
                }

                //それら一時格納用領域から取得
                for (int i = 0; i < articles.length; i++) {

                    // All seven getString calls run before any add. A post missing a key throws
                    // and ends the loop, and the method returns false.
                    String postId = articles[i].getString("post_id");
                    String postTitle = articles[i].getString("post_title");
                    String postContent = articles[i].getString("post_content");
                    String postImage = articles[i].getString("post_image");
                    String postDate = articles[i].getString("post_date");
                    String startDate = articles[i].getString("start");
                    String endDate = articles[i].getString("end");
                    //URLデコード,変数のデコード処理
                    try {
                        // The adds run one after another, so a broken % escape in a later field
                        // throws after earlier lists have grown, leaving lists of different
                        // lengths. parsed then stays false, so doInBackground does not write them.
                        idList.add(URLDecoder.decode(postId, "utf-8"));
                        titleList.add(URLDecoder.decode(postTitle, "utf-8"));
                        contentList.add(URLDecoder.decode(postContent, "utf-8"));
                        imageList.add(URLDecoder.decode(postImage, "utf-8"));
                        postDateList.add(URLDecoder.decode(postDate, "utf-8"));
                        startList.add(URLDecoder.decode(startDate, "utf-8"));
                        endList.add(URLDecoder.decode(endDate, "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }
                // Reached only when every post was read and decoded; an empty data array also
                // reaches it, with all lists empty.
                parsed = true;
            } catch (JSONException | IllegalArgumentException jsonEx) {
                // IllegalArgumentException: a value with a broken % escape
            }
            //情報を、それぞれ変数に入れて返す。
            //Arraylistを配列に
            String[] idArray = idList.toArray(new String[0]);
            String[] titleArray = titleList.toArray(new String[0]);
            String[] contentArray = contentList.toArray(new String[0]);
            String[] imageArray = imageList.toArray(new String[0]);
            String[] postDateArray = postDateList.toArray(new String[0]);
            String[] startArray = startList.toArray(new String[0]);
            String[] endArray = endList.toArray(new String[0]);

            //外部領域に入れる
            if (type == 0) {
                // The arrays are stored even when parsing failed and may then be partial;
                // doInBackground checks the return value before using them.
                this.couponIdArray = idArray;
                this.couponTitleArray = titleArray;
                this.couponContentArray = contentArray;
                this.couponImageArray = imageArray;
                this.couponPostDateArray = postDateArray;
                this.couponStartArray = startArray;
                this.couponEndArray = endArray;
            } else if (type == 2) {
                this.vacancyIdArray = idArray;
                this.vacancyTitleArray = titleArray;
                this.vacancyContentArray = contentArray;
                this.vacancyImageArray = imageArray;
                this.vacancyPostDateArray = postDateArray;
                this.vacancyStartArray = startArray;
                this.vacancyEndArray = endArray;
            } else {
                this.newsIdArray = idArray;
                this.newsTitleArray = titleArray;
                this.newsContentArray = contentArray;
                this.newsImageArray = imageArray;
                this.newsPostDateArray = postDateArray;
                this.newsStartArray = startArray;
                this.newsEndArray = endArray;
            }

            return parsed;
        }


        //非同期処理後の処理
        @Override
        protected void onPostExecute(String result) {
            // 引数「result」には、doInBackgroundメソッドにて返却された値が設定される
            if (m_ProgressDialog != null && m_ProgressDialog.isShowing()){
                m_ProgressDialog.dismiss();
            }

            // SeatActivity opens whether or not any fetch succeeded; the local table keeps its
            // older rows for any type that failed.
            Intent intent = new Intent(MainActivity.this, SeatActivity.class);
            startActivity(intent);
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();
            // onPostExecute is not called after a cancel, so SeatActivity is not opened on this
            // path; only the dialog is dismissed.
            if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
                m_ProgressDialog.dismiss();
            }
        }


    }


}
