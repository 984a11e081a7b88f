/*
 * One table-of-contents entry, a title and a position, written as JSON with the keys title and
 * position.
 */
package jp.co.gartevex.binb.app.lib;

import org.json.JSONException;
import org.json.JSONObject;

/** 目次情報 */
public class BinBTableOfContent {
	String mTitle = "";
	int mPosition = 0;

	public BinBTableOfContent() {
	}

	public BinBTableOfContent(int position) {
		mPosition = position;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getJSONString() {
		JSONObject object = new JSONObject();
		try {
			// An exception here leaves the object partly filled, and toString still returns
			// whatever was put.
			object.put("title", mTitle);
			object.put("position", mPosition);
		} catch (JSONException e) {
		}
		return object.toString();
	}
}
