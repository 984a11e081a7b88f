/*
 * Resolves the Activity that plugin calls should use, preferring one stored explicitly over
 * Unity's current activity, and yields null when CheckUtil judges the chosen one dead.
 */
package com.renralia.util;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * 共通処理プラグイン.
 */
public class CommonPlugin {
	private static Activity	saveActivity;

	/**
	 * カレントActivity取得
	 *
	 * @return Activity
	 */
	public static Activity getCurrentActivity() {
		Activity	activity;
		if (null == saveActivity) {
			activity = UnityPlayer.currentActivity;
		} else {
			activity = saveActivity;
		}

		// A null here still reaches CheckUtil, so callers must handle a null return.
		if (CheckUtil.isDeadActivity(activity)) {
			return null;
		}

		return activity;
	}

	/**
	 * Activityを設定する.
	 * @param aActivity
	 */
	public static void setSaveActivity(Activity aActivity) {
		saveActivity = aActivity;
	}
}
