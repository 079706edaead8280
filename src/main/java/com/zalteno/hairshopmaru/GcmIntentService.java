package com.zalteno.hairshopmaru;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * このクラスは、
 * Google Cloud Message の要求の受け取りと、
 * Google Cloud Message のバックグラウンド処理を行っています。受信時の バックグラウンド処理です。
 * クラス名からも分かる通り、Intent を制御しています。
 * メッセージが受信された場合、NotificationManagerから通知が送信されます。 
 *　GCM 処理に従い、Intent Service を継承しています。
 */
public class GcmIntentService extends IntentService {
	
	/**
	 * コンストラクタ
	 */
	public GcmIntentService() {
		//スーパーコンストラクタの呼び出し。GcmIntentService はスレッドを生成。
		super("GcmIntentService");
	}

	/**
	 * サービスとしてのオーバーライド処理
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// オーバーライドメソッドの処理

		// GCMによるPush通知を作成・送信する
		// Intent からデータを取得
		Bundle extras = intent.getExtras();
		// Google Cloud Message オブジェクトを取得
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// Intent から受信したメッセージの種類を取得。
		String messageType = gcm.getMessageType(intent);

		//メッセージが存在し、配送エラーなど予期されていないメッセージではない場合、ローカルで通知メッセージを作成する。

		if (!extras.isEmpty()) {
			// Intent から取得したデータとメッセージの種類が取得できたとき

			// データの存在がある場合とメッセージの種類の該当がない場合で処理を分ける。
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				// 送信したメッセージがデバイスに到達する前にエラーが発生した場合

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				// メッセージがメッセージキューに存在しているが削除された場合

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// 通常の送信メッセージを受信した場合

				String tickerString = "";
				// Each field starts empty so a notification is still sent if decoding stops early;
				// any field not reached by then stays an empty string, and a missing one decodes
				// as empty.
				String titleString = "";
				String textString = "";
				try{
					//URLエンコードされたデータをUTF-8でデコードし、取得。
					tickerString = URLDecoder.decode(extras.getString("ticker", ""), "utf-8");
					titleString = URLDecoder.decode(extras.getString("title", ""), "utf-8");
					textString = URLDecoder.decode(extras.getString("text", ""), "utf-8");

				}catch(UnsupportedEncodingException | IllegalArgumentException e){
					//エラーが発生した場合（UTFエンコードがサポートされていない場合、%エスケープが壊れている場合）
					e.printStackTrace();
				}

				//取得したデータをもとに通知を実際に表示する。
				sendNotification(tickerString, titleString, textString);
			}

		}
		//Intentのwakeを完遂。電源ロックを開放し、CPUリソースを開放する。
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	/**
	 * Notificationを送信
	 */
	private void sendNotification(String ticker, String title, String text) {
		
		// Notificationをタップしたときに起動する Intent を作成
		Intent intent = new Intent(this, MainActivity.class);

		// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
		// PendingIntent, and each new one updates its extras rather than creating another.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// アプリのアイコン画像を取得
		Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		// Notification を作成する ビルダーを生成
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
		// Notification をタップしたときに起動する Intent をセット
		builder.setContentIntent(pendingIntent);
		// Status Bar に表示する文字列をセット
		builder.setTicker(ticker);
		// Status Bar ～ Notification Drawer に表示する小アイコンをセット
		builder.setSmallIcon(R.drawable.ic_launcher);
		// Notification Drawer に表示する 通知のタイトル文字列をセット
		builder.setContentTitle(title);
		// Notification Drawer に表示する 通知の内容文字列をセット
		builder.setContentText(text);
		// Notification Draer に表示する 大アイコンをセット
		builder.setLargeIcon(largeIcon);
		// 通知を受け取った日時をセット
		builder.setWhen(System.currentTimeMillis());
		// 受け取ったときの動作を指定（デフォルト：バイブ/ライト/サウンド）
		builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
		// Notification をタップ時にキャンセル
		builder.setAutoCancel(true);

		// APIレベル26以上は通知にチャンネルが必要
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// This id must match the channel registered in MainActivity.onCreate; on API 26 and
			// above a notification posted to an unregistered channel is not shown.
			builder.setChannelId(getString(R.string.channel_id_default));
		}
		
		// Notification を作成して Notification Manager で通知
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 1 means a new message replaces the one already shown instead of stacking a
		// second notification.
		notificationManager.notify(1, builder.build());
	}
}
