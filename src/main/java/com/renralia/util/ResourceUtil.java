/*
 * Wraps Android resource and package lookups for use with only a Context. It resolves resource ids
 * by name within the app's own package. It reads and writes string values in a private
 * SharedPreferences file, and it reads string or boolean meta-data from the application's manifest
 * entry, falling back to a caller default.
 */
package com.renralia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ResourceUtil {
	private static final String KEY_APP_NAME = "app_name";
	private static final String KEY_DRAWABLE = "drawable";
	private static final String KEY_COLOR = "color";
	private static final String KEY_STRING = "string";

	/**
	 * APPの名称取得
	 *
	 * @return
	 */
	public static int getAppNameId(Context context) {
		// getIdentifier returns 0 when no string resource is named app_name.
		return context.getResources().getIdentifier(KEY_APP_NAME, KEY_STRING, context.getPackageName());
	}

	/**
	 * APPの名称取得
	 *
	 * @return
	 */
	public static String getAppNameString(Context context) {
		// If the id is 0, Resources.getString throws Resources.NotFoundException rather than
		// returning null.
		return context.getResources().getString(getAppNameId(context));
	}

	/**
	 * smallIconを取得
	 *
	 * @return
	 */
	public static Integer getSmallIconID(Context context, String aSmallIcon) {
		// Yields 0 when no drawable has the given name. The Integer is autoboxed from
		// getIdentifier's int, so it is never null.
		return context.getResources().getIdentifier(aSmallIcon, KEY_DRAWABLE, context.getPackageName());
	}

	/**
	 * colorを取得
	 *
	 * @param context
	 * @return
	 */
	public static Integer getColorID(Context context, String aColor) {
		return context.getResources().getIdentifier(aColor, KEY_COLOR, context.getPackageName());
	}

	/**
	 * 入力情報を保存する
	 *
	 * @param key
	 * @param value
	 */
	public static void savePrefs(Context context, String key, String value) {
		// The file name is the package name plus ".v2.playerprefs"; loadPrefs builds the same
		// name, so both methods must keep it identical.
		SharedPreferences settings = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		// commit writes synchronously on the calling thread, so the value is on disk before this
		// method returns.
		editor.commit();
	}

	/**
	 * 入力情報を読み込む
	 *
	 * @param key
	 * @return
	 */
	public static String loadPrefs(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs",
				Context.MODE_PRIVATE);
		// Returns null when the key was never saved.
		return settings.getString(key, null);
	}

	/**
	 * Manifestのデータを取得する(文字列）
	 *
	 * @param context
	 * @param key データキー
	 * @param defaultValue デフォルト値
	 */
	public static String loadMetaData(Context context, String key, String defaultValue) {
		String ret = defaultValue;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Only an existing key replaces the default, so an absent key returns defaultValue
			// unchanged.
			if (ai.metaData.containsKey(key)) {
				ret = ai.metaData.getString(key, defaultValue);
			}
		} catch (PackageManager.NameNotFoundException e) {
			// The package name comes from the Context itself, so this path just logs and returns
			// the default.
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Manifestのデータを取得する(Boolean）
	 *
	 * @param context
	 * @param key データキー
	 * @param defaultValue デフォルト値
	 */
	public static boolean loadMetaData(Context context, String key, boolean defaultValue) {
		boolean ret = defaultValue;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (ai.metaData.containsKey(key)) {
				// If the stored value is not a boolean, Bundle.getBoolean returns defaultValue.
				ret = ai.metaData.getBoolean(key, defaultValue);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
