/*
 * Receives Firebase Cloud Messaging pushes and shows each data message as a system notification
 * that opens FirstActivity when tapped. onMessageReceived first makes sure the notification
 * channel exists, then builds the notification from the message value in the data payload.
 * onNewToken clears the stored registration id.
 */
package com.syrefen.a001;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMMessagingService extends FirebaseMessagingService {
	/**
	 * ログ用のタグ
	 */
	private static final String TAG = "FCMMessagingService";
	
	/**
	 * Must match the id of the channel created in registerChannel, which Android 8 and later need
	 * for posting.
	 */
	public static final String DEFAULT_CHANNEL_ID = "default";
	/**
	 * 通知ID
	 */
	public static final int NOTIFICATION_ID = 1;

	/**
	 * 通知マネージャー
	 */
	private NotificationManager mNotificationManager;
	
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		registerChannel();
		Log.d(TAG, "From: " + remoteMessage.getFrom());

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
		}

		// Check if message contains a data payload.
		Map<String, String> data = remoteMessage.getData();
		// A message with only a notification payload and no data is logged here but not shown by
		// this method.
		if (data.size() == 0) {
			return;
		}
		Log.d(TAG, "Message data payload: " + data);
		
		String message = data.get("message");
		//通知マネージャー初期化
		this.mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		//通知タップで起動するIntent
		Intent intent = new Intent(this, FirstActivity.class);
		intent.putExtra("notification", true);
		// PendingIntent作成
		PendingIntent contentIntent = PendingIntent.getActivity(
				this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		//通知作成
		NotificationCompat.Builder b;
		// Android 8 and later need a channel id; older versions use the builder without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			b = new NotificationCompat.Builder(this, DEFAULT_CHANNEL_ID);
		} else {
			b = new NotificationCompat.Builder(this);
		}
		b.setSmallIcon(R.drawable.ic_stat_syrefen)
				.setContentTitle(getString(R.string.app_name))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setContentText(message)
				//デフォルトのサウンド+バイブ+ライト
				.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
				//通知タップ時に消える
				.setAutoCancel(true);
		//通知タップ時に起動されるActivityを指定
		b.setContentIntent(contentIntent);
		//通知
		mNotificationManager.notify(NOTIFICATION_ID, b.build());
	}

	@Override
	public void onNewToken(String token) {
		Log.d(TAG, "Refreshed token");

		// 登録済みの印を消し、次の同期で今のトークンをサーバに登録させる
		AppPreferences.putString(this, "fcm_registration_id", "");
	}

	/**
	 * Called on every message; creating a channel whose id already exists does not make a
	 * duplicate.
	 */
	public void registerChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			channel.enableLights(true);
			channel.setLightColor(Color.WHITE);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notificationManager.createNotificationChannel(channel);
		}
	}
}
