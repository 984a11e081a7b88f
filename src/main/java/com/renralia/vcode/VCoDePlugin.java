/*
 * Answers device and app queries from static calls: the app's version name and code, the carrier
 * name, time zone, language and country, plus switching keep-screen-on. The app-related methods
 * use ActivityUtility's current activity and fall back to "" or 0 when there is none.
 */
package com.renralia.vcode;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.util.Locale;
import java.util.TimeZone;

/**
 * 各種プラグイン処理.
 *
 */
public class VCoDePlugin {

	/** プライベートコンストラクタ. */
	private VCoDePlugin() {
	}

	/**
	 * アプリのバージョンを返す.
	 *
	 * @return
	 */
	public static String getAppliVersion() {
		Activity a = ActivityUtility.getCurrentActivity();
		if (null == a) {
			// Returns "" when there is no live activity, so callers cannot tell this case apart
			// from a lookup failure.
			return "";
		}
		PackageManager packageManager = a.getPackageManager();

		String version = "";
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(a.getPackageName(), 0);
			// A failed lookup leaves version as "".
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// 何もしない
		}
		return version;
	}

	/**
	 * アプリのバージョンコードを返す.
	 *
	 * @return
	 */
	public static int getAppliVersionCode() {
		Activity a = ActivityUtility.getCurrentActivity();
		if (null == a) {
			return 0;
		}

		PackageManager packageManager = a.getPackageManager();

		int version = 0;
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(a.getPackageName(), 0);
			// Stays 0 on lookup failure, the same value as when there is no activity.
			version = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 何もしない
		}
		return version;
	}

	/**
	 * キャリア情報を取得します.
	 */
	public static String getNetworkCarrier() {
		Activity a = ActivityUtility.getCurrentActivity();
		String carrierName = null;
		try {
			// A null activity or missing TelephonyManager throws inside the try, so the method
			// returns "".
			TelephonyManager tm = (TelephonyManager)a.getSystemService(Context.TELEPHONY_SERVICE);
			carrierName = tm.getNetworkOperatorName();
		} catch (Exception e) {
			// 取得できない場合は空文字を返す
		}
		return carrierName == null ? "" : carrierName;
	}

	/**
	 * タイムゾーンを取得.
	 */
	public static String getTimeZone() {
		// Returns an ID such as "Asia/Tokyo".
		return TimeZone.getDefault().getID();
	}

	/**
	 * 言語を取得.
	 */
	public static String getDeviceLanguage() {
		// Returns a language code such as "ja", taken from the JVM default locale.
		return Locale.getDefault().getLanguage();
	}

	/**
	 * 国・地域を取得.
	 */
	public static String getDeviceCountry() {
		return Locale.getDefault().getCountry();
	}

	/**
	 * 画面常時点灯を切り替えます
	 *
	 */
	public static void setLightingUp(final boolean isLighting) {
		final Activity activity = ActivityUtility.getCurrentActivity();
		if (activity == null) {
			return;
		}
		// Window flags are changed on the UI thread, since the call may come from Unity's thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isLighting) {
					activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}
}
