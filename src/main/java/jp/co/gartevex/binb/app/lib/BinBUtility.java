/*
 * File helpers: a recursive delete, and genContentJs, which turns a content folder's content.json
 * into a content.js script that assigns the JSON to BinBContent. It also copies the leading
 * entries of the index's pages array into the caller's array. The two deleteFileR overloads call
 * each other, clearing children before the folder itself.
 */
package jp.co.gartevex.binb.app.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** ユーティリティ */
public class BinBUtility {
	/** ファイル・フォルダを再帰的に削除する (null や存在しない場合は何もしない) */
	public static void deleteFileR(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		// listFiles gives null for a plain file, which the array overload ignores, so files and
		// folders share this path.
		deleteFileR(file.listFiles());
		file.delete();
	}

	public static void deleteFileR(File[] files) {
		if (files == null) {
			return;
		}
		for (File f : files) {
			deleteFileR(f);
		}
	}

	/**
	 * コンテンツの目次 content.json からビューワ用の content.js を作る
	 *
	 * @param dir コンテンツのフォルダ
	 * @param pages 先頭ページのフォルダを詰める配列 (null 可)
	 * @return pages に詰めたページ数 (content.json が無ければ 0)
	 */
	public static int genContentJs(String dir, boolean debug, String outDir, String[] pages) {
		File index = new File(dir, "content.json");
		if (!index.exists()) {
			return 0;
		}
		try {
			byte[] buf = new byte[(int) index.length()];
			FileInputStream fis = new FileInputStream(index);
			int read = 0;
			// A single read may return fewer bytes than asked, so the loop keeps reading until the
			// buffer is full or the stream ends.
			while (read < buf.length) {
				int size = fis.read(buf, read, buf.length - read);
				if (size < 0) break;
				read += size;
			}
			fis.close();
			String text = new String(buf, "UTF-8");
			JSONObject content = new JSONObject(text);

			FileOutputStream fos = new FileOutputStream(new File(dir, "content.js"), false);
			fos.write(("var BinBContent = " + text + ";").getBytes("UTF-8"));
			fos.close();

			if (pages == null) {
				return 0;
			}
			JSONArray list = content.optJSONArray("pages");
			int count = 0;
			// Stops at the shorter of the two: with 6 listed pages and a 3-slot array, 3 are
			// copied and 3 is returned.
			while (list != null && count < pages.length && count < list.length()) {
				pages[count] = list.getString(count);
				count++;
			}
			return count;
		} catch (IOException e) {
			return 0;
		} catch (JSONException e) {
			return 0;
		}
	}
}
