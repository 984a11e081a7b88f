/*
 * Holds the viewer's display settings behind plain getters and setters, and serializes them as one
 * JSON object with the keys FontSize, UseEffect, UseWebFont and SpeedViewMode. The setters do no
 * range checks, so a font size outside 0..4 is stored and written as given.
 */
package jp.co.gartevex.binb.app.lib;

import org.json.JSONException;
import org.json.JSONObject;

/** ビューワの表示設定 */
public class BinBReaderSetting {
	/** 文字サイズ (0..4) */
	int mFontSize = 2;
	boolean mUseEffect = true;
	boolean mUseWebFont = false;
	int mSpeedViewMode = 0;

	public int getFontSize() {
		return mFontSize;
	}

	public void setFontSize(int value) {
		mFontSize = value;
	}

	public boolean getUseEffect() {
		return mUseEffect;
	}

	public void setUseEffect(boolean value) {
		mUseEffect = value;
	}

	public boolean getUseWebFont() {
		return mUseWebFont;
	}

	public void setUseWebFont(boolean value) {
		mUseWebFont = value;
	}

	public int getSpeedViewMode() {
		return mSpeedViewMode;
	}

	public void setSpeedViewMode(int value) {
		mSpeedViewMode = value;
	}

	public JSONObject getJson() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("FontSize", mFontSize);
		object.put("UseEffect", mUseEffect);
		object.put("UseWebFont", mUseWebFont);
		object.put("SpeedViewMode", mSpeedViewMode);
		return object;
	}

	/** 失敗時は null */
	public String getJsonString() {
		// Turns the exception into null, so every caller must check the result before using it.
		try {
			return getJson().toString();
		} catch (JSONException e) {
			return null;
		}
	}
}
