/*
 * Chooses the Activity for the vcode plugins: the explicitly stored one if set, otherwise Unity's
 * current activity. It returns null when that activity is null or already finishing.
 */
package com.renralia.vcode;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Activity関連共通処理プラグイン.
 */
public class ActivityUtility {
	private static Activity saveActivity;

	/**
	 * カレントActivity取得
	 *
	 * @return Activity
	 */
	public static Activity getCurrentActivity() {
		Activity	activity;
		// A stored activity wins even after Unity switches activities, until setSaveActivity(null)
		// clears it.
		if (null == saveActivity) {
			activity = UnityPlayer.currentActivity;
		} else {
			activity = saveActivity;
		}
		if (isDeadActivity(activity)) {
			return null;
		}
		return activity;
	}

	/**
	 * アクティビティを明示的に指定する.
	 *
	 * @param activity
	 */
	public static void setSaveActivity(Activity activity) {
		saveActivity = activity;
	}

	/**
	 * アクティビティチェック.
	 *
	 * @param activity
	 * @return 終了＞true,存在＞false
	 */
	public static boolean isDeadActivity(Activity activity) {
		if (activity == null) {
			return true;
		}
		// A finishing activity counts as dead, so callers skip work on it even before onDestroy.
		if (activity.isFinishing()) {
			return true;
		}
		return false;
	}
}
