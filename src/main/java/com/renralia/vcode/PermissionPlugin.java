/*
 * Wraps runtime permission checks and requests for Unity's current activity. Callers can test
 * whether a permission is granted, whether a rationale should be shown, request a missing
 * permission, or open this app's system settings page so the user can grant it by hand.
 */
package com.renralia.vcode;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.unity3d.player.UnityPlayer;

public class PermissionPlugin {

	// リクエストコード
	private static int PERMISSION_REQUEST_CODE = 1;

	/** 権限がもう要求されているかチェック(許可されているか) */
	public static boolean isPermissionGranted(String permission) {
		/** 許可されている場合PERMISSION_GRANTEDが返却される */
		int USE_PERMISSION = PermissionChecker.checkSelfPermission(UnityPlayer.currentActivity, permission);

		/** trueを返却する場合 */
		if (USE_PERMISSION == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		else {
			return false;
		}
	}

	/** 権限がもう要求されているかチェック(許可ダイアログが出ているか) */
	public static boolean isPermissionDisplayed(String permission) {
		// Per the AndroidX API, this is true after a previous denial when the system would still
		// show the request dialog.
		return ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, permission);
	}

	/**
	 * ユーザーに権限を許可させるダイアログを表示
	 */
	public static void requestPermission(String permission) {

		// An already granted permission triggers no dialog. The result goes to Unity's activity
		// with request code 1.
		if (!isPermissionGranted(permission)) {
			/** 許可されていない場合Permissionのquest */
			ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[] { permission }, PERMISSION_REQUEST_CODE);
		}
	}

	/**
	 * 設定画面を起動
	 */
	public static void launchSettingsToRequestPermissions() {
		Intent i = new Intent();
		i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The package-scheme URI selects this app's own details page in system settings.
		i.setData(Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null));
		// NEW_TASK opens the settings page in its own task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		UnityPlayer.currentActivity.startActivity(i);
	}
}
