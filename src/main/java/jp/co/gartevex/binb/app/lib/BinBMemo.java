/*
 * Holds one memo or bookmark and converts it to and from JSON. The JSON constructor reads the
 * outer ID, SelStr and Pos keys and hands the nested Memo object to fromJSON. getJson writes the
 * same layout back, so its output rebuilds an equal memo through that constructor.
 */
package jp.co.gartevex.binb.app.lib;

import org.json.JSONException;
import org.json.JSONObject;

/** メモ・しおり情報 */
public class BinBMemo {
	/** "b" で始まればしおり、"m" で始まればメモ */
	String mID = "";
	String mSelectedString = "";
	int mPos = 0;
	int mStartPos = 0;
	int mEndPos = 0;
	String mText = "";
	String mColor = "";

	public BinBMemo() {
	}

	/** getJson() の形式から生成する */
	public BinBMemo(JSONObject json) throws JSONException {
		// getString throws JSONException when ID is missing, unlike the opt reads below, which
		// fall back to defaults.
		mID = json.getString("ID");
		mSelectedString = json.optString("SelStr", "");
		mPos = json.optInt("Pos", 0);
		// Memo is required as well; a missing or non-object value throws.
		fromJSON(json.getJSONObject("Memo"));
	}

	/** ビューワ形式のメモ部分を読み込む */
	public void fromJSON(JSONObject memo) {
		mStartPos = memo.optInt("StartAddress", 0);
		mEndPos = memo.optInt("EndAddress", 0);
		mText = memo.optString("Text", "");
		mColor = memo.optString("Color", "");
	}

	public JSONObject getJson() throws JSONException {
		JSONObject memo = new JSONObject();
		memo.put("StartAddress", mStartPos);
		memo.put("EndAddress", mEndPos);
		memo.put("Text", mText);
		memo.put("Color", mColor);
		JSONObject object = new JSONObject();
		object.put("ID", mID);
		object.put("SelStr", mSelectedString);
		object.put("Pos", mPos);
		object.put("Memo", memo);
		return object;
	}

	public boolean isBookmark() {
		// An empty ID is not a bookmark, because startsWith("b") is then false.
		return mID.startsWith("b");
	}

	public String getID() {
		return mID;
	}

	public void setID(String id) {
		mID = id;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	public void setColor(String color) {
		mColor = color;
	}

	public int getStartPos() {
		return mStartPos;
	}

	public void setStartPos(int pos) {
		mStartPos = pos;
	}

	public int getPos() {
		return mPos;
	}
}
