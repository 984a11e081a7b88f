/*
 * Unity host activity that sets up Android notifications and forwards system events to named Unity
 * objects through UnitySendMessage. A new intent with a message id is passed on to
 * MessageForwardingService, then stored with setIntent. The next onResume reads that stored intent
 * and hands its link to Unity. Permission results and static device-name and device-ID helpers are
 * also exposed to Unity code.
 */
package com.renralia.plugin;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

public class MainActivity extends UnityPlayerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// 起動していたら一旦終了
		if (mUnityPlayer != null) {
			// An existing player is quit and released before super.onCreate runs.
			mUnityPlayer.quit();
			mUnityPlayer = null;
		}

		super.onCreate(savedInstanceState);

        // Notification channels exist only from API 26, so older devices skip registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            //通知チャンネルの作成
            NotificationChannel notificationchannel = new NotificationChannel("general_1",
                    "アプリからのお知らせ",
                    NotificationManager.IMPORTANCE_DEFAULT);
            //通知システムへの通知チャンネルの登録
            getSystemService(NotificationManager.class).createNotificationChannel(notificationchannel);
        }

	}

	@Override
	protected void onNewIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}

		// FCM Message-Idの取得
		String fcmMessageId = bundle.getString("google.message_id");

		// FCM message_idの取得
		String messageId = bundle.getString("google.message_id");
		// Both lookups read google.message_id, so the message_id fallback only runs when
		// fcmMessageId is already null, and the check below then needs google.message_id to be
		// present.
		if (messageId == null) {
			messageId = bundle.getString("message_id");
		}

		if (fcmMessageId != null && messageId != null) {
			// FCMのデフォルトの動作を再現
			Intent fcmIntent = new Intent(this, MessageForwardingService.class);
			// This copies the action, extras and data of the incoming intent so the service
			// receives it the way a direct FCM delivery would arrive.
			fcmIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
			fcmIntent.putExtras(intent);
			fcmIntent.setData(intent.getData());
			MessageForwardingService.enqueueWork(this, fcmIntent);
		}

		// Intent更新しないと通知からの遷移判定ができない(getIntentで遷移し続ける)
		setIntent(intent);
	}

    @Override
    public void onResume() {
        super.onResume();


        //　ディープリンクイベントを登録
        Intent intent = getIntent();
        Uri data = intent.getData();
        // Non-hierarchical URIs are skipped. Clearing the data after sending stops a later
        // onResume on the same intent from sending the link again.
        if (data != null && data.isHierarchical()) {
            UnityPlayer.UnitySendMessage("AdjustDeepLinkManager", "ReceiveLink", getIntent().getDataString());
            intent.setData(null);
        }
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The base class still gets the full result before the first permission name goes to
		// Unity.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first permission is forwarded; an empty answer (cancelled or overlapping request) sends nothing.
		if (permissions.length > 0) UnityPlayer.UnitySendMessage("RequestPermissionResultReceiver", "OnRequestPermissionResult", permissions[0]);
	}

	// 本体名を返却
	public static String getDeviceName() {
		return Build.MODEL;
	}

	// デバイスID取得
	public static String getDeviceId(Activity activity) {
		String android_id = "";
		// The branch is skipped only below API level 3, and then the empty string is returned.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {//APIレベル3以降のみ
			android_id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return android_id;
	}
}
