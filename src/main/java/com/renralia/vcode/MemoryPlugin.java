/*
 * Reports memory figures for the app and the device. getMemoryInfo combines this process's PSS,
 * the device total parsed from /proc/meminfo, and the Java heap limits into a MemoryData with two
 * over-limit flags. getMemoryTotals scans /proc/meminfo by hand, using matchText to find line
 * labels and extractMemValue to read the numbers. outputMemoryinfo logs one header row, then keeps
 * allocating memory blocks and logging a data row per block until the loop stops.
 */
package com.renralia.vcode;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.renralia.util.log.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * メモリ情報プラグイン.
 */
public class MemoryPlugin {

	/**
	 * The KB_L and KB_F variants let divisions run in long or float arithmetic without casts at
	 * each use.
	 */
	private static final int KB = 1024;
	private static final long KB_L = KB;
	private static final float KB_F = KB;
	private static final int MB = KB * KB;
	private static final long MB_L = KB * KB;

	/**
	 * メモリ情報クラス
	 *
	 */
	public class MemoryTotals {
		/**
		 * All fields hold megabytes, converted from the kB values in /proc/meminfo, and stay 0 for
		 * any label that was not found.
		 */
		public float memCache;
		public float memFree;
		public float activeTotal;  // 最近使用されたメモリの量。
		public float inActiveTotal; // ファイルバックまたは匿名および最近使用されていないメモリの量。
		public float memSwapCache;
		public float memTotal;
	}

	/**
	 * メモリ情報クラス
	 *
	 */
	public class MemoryData {
		/**
		 * totalUse, threshold, vmMemoryTotal and vmMemoryKeep are in megabytes. A default instance
		 * has zeros and false flags.
		 */
		public float totalUse;
		public float threshold;
		public boolean isMemoryOver;
		public float vmMemoryTotal;
		public float vmMemoryKeep;
		public boolean isVmOver;
	}

	/**
	 * メモリ情報を取得
	 * @param sysunit
	 * @param vmunit
	 * @param vmPlusMB
	 * @return
	 */
	public MemoryData getMemoryInfo(int sysunit, float vmunit, float vmPlusMB) {

		// With no live activity, the caller gets an all-zero MemoryData whose flags are false.
		Activity a = ActivityUtility.getCurrentActivity();
		if (null == a) {
			return new MemoryData();
		}

		ActivityManager activityManager = null;
		try {
			activityManager = (ActivityManager)a.getSystemService(Context.ACTIVITY_SERVICE);
		} catch (Exception e) {
		}

		if (activityManager == null) {
			return new MemoryData();
		}

		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		// Only one pid is passed, so the result is indexed at 0 below.
		Debug.MemoryInfo[] infoArray = activityManager.getProcessMemoryInfo(new int[] { android.os.Process.myPid() });

		MemoryTotals totals = getMemoryTotals();

		MemoryData md = new MemoryData();
		// getTotalPss reports kB, so dividing by 1024 gives MB; for example, 204800 kB becomes
		// 200.0.
		md.totalUse = infoArray[0].getTotalPss() / KB_F;
		// For example, memTotal 3000 MB, vmunit 0.5 and sysunit 200 give 3000*0.5-200 = 1300 MB.
		md.threshold = totals.memTotal * vmunit - sysunit;
		md.isMemoryOver = md.totalUse > md.threshold;

		// maxMemory is in bytes; dividing by 1024 as a long, then by 1024 as a float, gives MB.
		// For example, 268435456 bytes becomes 256.0.
		md.vmMemoryTotal = (Runtime.getRuntime().maxMemory() / KB_L) / KB_F;
		md.vmMemoryKeep = (Runtime.getRuntime().totalMemory() / KB_L) / KB_F;
		// Despite its name, vmPlusMB is compared with a ratio; 192 MB kept of 256 gives 0.75,
		// which is over the limit when vmPlusMB is 0.7.
		md.isVmOver = md.vmMemoryKeep / md.vmMemoryTotal > vmPlusMB;

		return md;
	}


	/**
	 * /proc/meminfoの情報を取得する
	 * @return
	 */
	public MemoryTotals getMemoryTotals() {

		float memFree = 0;
		float activeTotal = 0;
		float inActiveTotal = 0;
		float memCache = 0;
		float memSwapCache = 0;
		float memTotal = 0;

		MemoryTotals totals = new MemoryTotals();

		// Only the first 1024 bytes are read, in a single read, so labels beyond that point keep
		// their value of 0.
		byte[] buff = new byte[KB];
		FileInputStream fis;
		try {
			fis = new FileInputStream("/proc/meminfo");
			int len = fis.read(buff);
			fis.close();

			// If read returns -1 the loop body never runs, and every total stays 0.
			for (int i = 0; i < len; i++) {

				// Stops once MemFree, Active and Inactive are all nonzero. Any label after that
				// point is not parsed.
				if( memFree != 0 && activeTotal != 0 && inActiveTotal != 0 ) {
					break;
				}

				// Labels are tested only at line starts, because the newline skip below leaves i
				// on '\n' and the for-increment moves it past it.
				if (matchText(buff, i, "MemFree")) {
					// Skipping the label length leaves i on the colon; extractMemValue then moves
					// forward to the first digit.
					i += 7; // 7文字ぶんスキップ
					memFree = extractMemValue(buff, i);
				} else if (matchText(buff, i, "Active")) {
					i += 6; // 6文字ぶんスキップ
					activeTotal = extractMemValue(buff, i);
				} else if (matchText(buff, i, "Inactive")) {
					i += 8; // 8文字ぶんスキップ
					inActiveTotal = extractMemValue(buff, i);
				} else if (matchText(buff, i, "Cached")) {
					i += 6; // 6文字ぶんスキップ
					memCache = extractMemValue(buff, i);
				} else if (matchText(buff, i, "SwapCached")) {
					i += 10; // 10文字ぶんスキップ
					memSwapCache = extractMemValue(buff, i);
				} else if (matchText(buff, i, "MemTotal")) {
					i += 8; // 8文字ぶんスキップ
					memTotal = extractMemValue(buff, i);
				}

				// 改行まで読み飛ばす
				while (!(i >= KB || buff[i] == (byte)'\n')) {
					i++;
				}
			}

			// Values in /proc/meminfo are in kB. For example, "MemTotal: 3882048 kB" gives 3882048
			// / 1024 = 3791.06 MB.
			totals.activeTotal = activeTotal / KB_F;
			totals.inActiveTotal = inActiveTotal / KB_F;
			totals.memFree = memFree / KB_F;
			totals.memCache = memCache / KB_F;
			totals.memSwapCache = memSwapCache / KB_F;
			totals.memTotal = memTotal / KB_F;
		} catch (FileNotFoundException e) {
			// Logger.debug prints nothing, so a read failure yields an all-zero MemoryTotals with
			// no log output.
			Logger.debug("getMemoryTotals", e.getMessage());
		} catch (IOException e) {
			Logger.debug("getMemoryTotals", e.getMessage());
		}

		return totals;
	}

	/**
	 * 指定された場所に、文字列がセットされているかチェックする
	 *
	 * @param buff バッファ
	 * @param start 開始位置
	 * @param text チェック文字列
	 * @return
	 */
	private static boolean matchText(byte[] buff, int start, String text) {
		int bias = 0;

		int textLen = text.length();
		// A match needs at least one byte after the label, so a label at the very end of the
		// buffer is never reported.
		if (start + textLen >= buff.length) {
			return false;
		}

		while (bias < textLen) {
			// Each byte is compared with the char's code, which works for the ASCII labels used
			// here.
			if (buff[start + bias] != text.charAt(bias)) {
				return false;
			}
			bias++;
		}
		return true;
	}

	/**
	 * バッファ中のmem情報を取得する
	 *
	 * @param buff
	 * @param start
	 * @return バイトサイズ
	 */
	private static float extractMemValue(byte[] buff, int start) {

		// 値の開始位置までスキップ
		while (start < buff.length && buff[start] != '\n') {
			// The search for a digit stops at the end of the line, so a line with no number yields
			// an empty string.
			if (buff[start] >= '0' && buff[start] <= '9') {
				break;
			}
			start++;
		}

		// 値の終了位置までスキップ
		int end = start;
		// Only digits are taken, so " 3882048 kB" yields "3882048" and the unit is ignored.
		while (end < buff.length && buff[end] >= '0' && buff[end] <= '9') {
			end++;
		}

		// バッファから文字列生成
		String buffString = new String(buff, start, end - start);

		// 文字列からfloatに変換
		float value = 0;
		try {
			// An empty string throws NumberFormatException, which leaves the value at 0.
			value = Float.parseFloat(buffString);
		} catch (NumberFormatException e) {
			// 変換できない場合は0
		}

		return value;
	}

	/**
	 * メモリ情報をログ出力しながら、指定MBずつメモリを確保し続ける
	 *
	 * @param allocMemMB 1回に確保するメモリ(MB)
	 */
	public void outputMemoryinfo(int allocMemMB) {

		Activity a = ActivityUtility.getCurrentActivity();
		if (null == a) {
			return;
		}

		// The list keeps every block reachable, so allocated memory grows by allocMemMB MB per
		// round.
		List<byte[]> byteList = new ArrayList<byte[]>();
		try {
			// The system totals are read once, so the meminfo columns repeat the same snapshot on
			// every data row.
			MemoryTotals totals = getMemoryTotals();

			String sep = "MemoryInfo";
			// The header names follow the same column order as the data row logged below.
			Logger.info(sep, "Header:buffer_size", "availMem", "threshold",
					"lowMemory", "TotalPrivate", "TotalPss", "TotalShared", "native:total",
					"native:used", "native:free", "vm:total", "vm:keep", "vm:used", "vm:free",
					"ActiveFree", "InActiveFree", "MemFree", "MemCache",
					"Active", "InActive", "MemTotal");
			Runtime runtime = Runtime.getRuntime();

			do {
				ActivityManager activityManager = (ActivityManager)a.getSystemService(Context.ACTIVITY_SERVICE);
				ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
				activityManager.getMemoryInfo(memoryInfo);
				Debug.MemoryInfo[] infoArray = activityManager.getProcessMemoryInfo(new int[] { android.os.Process.myPid() });
				// Leaves the loop when the process info array is empty; otherwise the loop only
				// ends when an Exception is thrown.
				if (null != infoArray && 1 > infoArray.length) {
					break;
				}
				Debug.MemoryInfo info = infoArray[0];

				// The first column is the number of blocks allocated so far; for example, 5 blocks
				// of 4 MB means 20 MB held.
				Logger.info(sep, "Data:",
						String.valueOf(byteList.size()),
						formatLong(memoryInfo.availMem / MB_L), formatLong(memoryInfo.threshold / MB_L),
						String.valueOf(memoryInfo.lowMemory),
						formatFloat(info.getTotalPrivateDirty() / KB_F), formatFloat(info.getTotalPss() / KB_F),
						formatFloat(info.getTotalSharedDirty() / KB_F),
						formatLong(Debug.getNativeHeapSize() / MB_L),
						formatLong(Debug.getNativeHeapAllocatedSize() / MB_L),
						formatLong(Debug.getNativeHeapFreeSize() / MB_L),
						formatLong(runtime.maxMemory() / MB_L), formatLong(runtime.totalMemory() / MB_L),
						formatLong((runtime.totalMemory() - runtime.freeMemory()) / MB_L), formatLong(runtime.freeMemory() / MB_L),
						formatFloat(totals.activeTotal + totals.memFree), formatFloat(totals.inActiveTotal + totals.memFree),
						formatFloat(totals.memFree), formatFloat(totals.memCache),
						formatFloat(totals.activeTotal), formatFloat(totals.inActiveTotal),
						formatFloat(totals.memTotal));

				// メモリを確保する
				byteList.add(new byte[MB * allocMemMB]);

			} while (true);
		} catch (Exception e) {
			Logger.debug("MemoryInfo", e.getMessage());
		}

		return;
	}

	private static String formatFloat(float num) {
		// String.format uses the default locale, so the decimal separator follows the device
		// setting.
		return String.format("%.2f", num);
	}
	private static String formatLong(long num) {
		return String.format("%d", num);
	}
}
