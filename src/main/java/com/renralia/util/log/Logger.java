package com.renralia.util.log;

import android.util.Log;

import java.util.List;

/**
 * アプリケーションのログを出力するクラス.
 */
public class Logger {

	/**
	 * 情報レベルのログ出力を行います.
	 *
	 * @param tag
	 * @param messages
	 */
	public static void info(String tag, String... messages) {
		// An empty or null tag means nothing is logged.
		if (tag == null || tag.length() == 0) {
			return;
		}
		if (messages == null || messages.length == 0) {
			// Log.i is still called with an empty message, so a tag with no messages leaves an
			// entry.
			Log.i(tag, "");
		} else if (messages.length == 1) {
			Log.i(tag, messages[0]);
		} else {
			Log.i(tag, createMessage(messages));
		}
	}

	/**
	 * ログ用配列を一つの文字列に結合.
	 *
	 * @param messages 　ログ用配列
	 * @return 結合した文字列
	 */
	private static String createMessage(final String... messages) {
		if ((messages == null) || (messages.length == 0)) {
			return "";
		}
		StringBuilder buf = new StringBuilder();
		// Messages are joined with ", "; for example {"a","b","c"} gives "a, b, c".
		for (int i = 0, size = messages.length; i < size; i++) {
			if (i != 0) {
				buf.append(", ");
			}
			buf.append(messages[i]);
		}
		return buf.toString();
	}

	/**
	 * 情報レベルのログ出力を行います.
	 *
	 * @param tag
	 * @param log
	 */
	public static void info(String tag, LogDto log) {
		if (tag == null || tag.length() == 0) {
			return;
		}
		LogDto src = log;
		if (src == null) {
			// A null dto is logged as an empty LogDto, so an entry is still written.
			src = new LogDto("", "");
		}
		Log.i(tag, src.toString());
	}

	/**
	 * 情報レベルのログ出力を行います.
	 *
	 * @param tag
	 * @param messages
	 */
	public static void info(String tag, List<LogDto> messages) {
		if (tag == null || tag.length() == 0) {
			return;
		}
		Log.i(tag, createMessage(messages));
	}

	/**
	 * ログ用リストを一つの文字列に結合.
	 *
	 * @param messages ログ用リスト
	 * @return 結合した文字列
	 */
	private static String createMessage(final List<LogDto> messages) {
		if ((messages == null) || (messages.size() == 0)) {
			return "";
		}
		StringBuilder buf = new StringBuilder();
		for (int i = 0, size = messages.size(); i < size; i++) {
			if (i != 0) {
				buf.append(", ");
			}
			// Any null element in the list throws NullPointerException here.
			buf.append(messages.get(i).toString());
		}
		return buf.toString();
	}

	/**
	 * デバッグレベルのログ. 何も出力しない.
	 */
	public static void debug(String tag, String... messages) {
	}

	/**
	 * デバッグレベルのログ. 何も出力しない.
	 *
	 * @param tag
	 * @param log
	 */
	public static void debug(String tag, LogDto log) {
	}

	/**
	 * デバッグレベルのログ. 何も出力しない.
	 *
	 * @param tag
	 * @param messages
	 */
	public static void debug(String tag, List<LogDto> messages) {
	}
}
