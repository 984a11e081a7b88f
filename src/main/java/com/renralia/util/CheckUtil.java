package com.renralia.util;

import android.app.Activity;

import com.renralia.vcode.ActivityUtility;

/**
 * チェック処理.
 */
public class CheckUtil {
	/**
	 * アクティビティチェック.
	 *
	 * @param activity
	 * @return 終了＞true,存在＞false
	 */
	public static boolean isDeadActivity(Activity activity) {
		return ActivityUtility.isDeadActivity(activity);
	}

	/**
	 * 文字列チェック.
	 *
	 * @param value
	 * @return null または空文字＞true
	 */
	public static boolean isEmpty(String value) {
		// Null counts as empty, so callers need no null check first.
		return value == null || value.length() == 0;
	}
}
