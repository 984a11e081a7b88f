/*
 * Holds the reading state of one content item: its ID, type, length, binding, table of contents,
 * reader settings, current position range and rate, a move history stack and its memos. The
 * constructor fills the settings and memos from a settings JSON, then overrides the speed view
 * mode with the mode passed as a string. Saving goes out through UnitySendMessage to the
 * BinBHandler object's SaveReadStatus method as a pipe-separated string. Its second field carries
 * settings and memos, and its third carries reading info. Each save method fills only one of these
 * two fields and leaves the other empty.
 */
package com.renralia.plugin.binb;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import jp.co.gartevex.binb.app.lib.BinBMemo;
import jp.co.gartevex.binb.app.lib.BinBReaderSetting;
import jp.co.gartevex.binb.app.lib.BinBTableOfContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadingContentInfomation {
    String mCid;
    String mReadingInfo;
    /**
     * As the other views use it, 0 means fixed pages and 1 means reflow.
     */
    int mContentType;
    int mContentLength;
    /**
     * The other views read 1 here to mirror the page slider and to swap the search directions.
     */
    int mBind;
    List<BinBTableOfContent> mTOC;
    BinBReaderSetting mReaderSetting;
    /**
     * -1 until a position is reported. mCurrentEndPos marks the end of the visible range used for
     * reflow bookmark matching.
     */
    int mCurrentPos;
    int mCurrentEndPos;
    /**
     * A fraction from 0.0 to 1.0 of the way through the content.
     */
    float mCurrentRate;
    Stack<Integer> mMoveHistory;
    List<BinBMemo> mMemos;

    /**
     * settingsJson holds the settings-and-memo JSON; readingInfo is kept unparsed as mReadingInfo.
     * speedViewMode must parse as an int, or NumberFormatException is thrown.
     */
    ReadingContentInfomation(String cid, String settingsJson, String readingInfo, String speedViewMode) {
        this.mCid = "";
        this.mContentType = 0;
        this.mContentLength = 0;
        this.mBind = 0;
        this.mTOC = new ArrayList<BinBTableOfContent>();
        this.mCurrentPos = -1;
        this.mCurrentEndPos = -1;
        this.mCurrentRate = 0.0F;
        this.mMoveHistory = new Stack<Integer>();
        this.mMemos = new ArrayList<BinBMemo>();

        this.mCid = cid;
        this.mReadingInfo = readingInfo;
        this.mReaderSetting = new BinBReaderSetting();
        this.loadReaderSettings(settingsJson);
        // Set after loadReaderSettings, so this argument always decides the speed view mode.
        int mode = Integer.parseInt(speedViewMode);
        this.mReaderSetting.setSpeedViewMode(mode);
    }

    private boolean loadReaderSettings(String json) {
        boolean result = false;
        try {
            // Null or empty JSON leaves every default in place and returns false.
            if (json != null && json.length() > 0) {
                JSONObject jsonRoot = new JSONObject(json);
                // Any key that is missing keeps the BinBReaderSetting default.
                if (jsonRoot.has("ReaderSetting")) {
                    JSONObject jsonReaderSetting = jsonRoot.getJSONObject("ReaderSetting");
                    if (jsonReaderSetting.has("FontSize")) {
                        this.mReaderSetting.setFontSize(jsonReaderSetting.getInt("FontSize"));
                    }
                    if (jsonReaderSetting.has("UseEffect")) {
                        this.mReaderSetting.setUseEffect(jsonReaderSetting.getBoolean("UseEffect"));
                    }
                    if (jsonReaderSetting.has("UseWebFont")) {
                        this.mReaderSetting.setUseWebFont(jsonReaderSetting.getBoolean("UseWebFont"));
                    }
                }
                if (jsonRoot.has("Memo")) {
                    JSONArray jsonMemo = jsonRoot.getJSONArray("Memo");
                    int n = jsonMemo.length();
                    for (int i = 0; i < n; ++i) {
                        JSONObject jsonItem = jsonMemo.getJSONObject(i);
                        // Memos are appended to mMemos in array order.
                        BinBMemo binbMemo = new BinBMemo(jsonItem);
                        this.mMemos.add(binbMemo);
                    }
                }
                result = true;
            }
        } catch (JSONException e) {
            // Settings and memos parsed before the failing element stay applied; only the result
            // reports failure.
            return false;
        }

        return result;
    }

    void saveReaderSetting() {
        try {
            JSONObject jsonRoot = new JSONObject();
            jsonRoot.put("ReaderSetting", this.mReaderSetting.getJson());
            JSONArray jsonMemo = new JSONArray();
            for (BinBMemo binbMemo : this.mMemos) {
                jsonMemo.put(binbMemo.getJson());
            }
            jsonRoot.put("Memo", jsonMemo);
            // For ID "c1" and mode 1 this sends "c1|{settings and memos}||1", with the
            // reading-info field left empty.
            UnityPlayer.UnitySendMessage("BinBHandler", "SaveReadStatus", String.format("%s|%s||%d", this.mCid, jsonRoot.toString(), this.mReaderSetting.getSpeedViewMode()));
        } catch (JSONException e) {
        }

    }

    void saveReadingInfo(String json) {
        // For ID "c1" and mode 1 this sends "c1||{reading info}|1", with the settings field left
        // empty.
        UnityPlayer.UnitySendMessage("BinBHandler", "SaveReadStatus", String.format("%s||%s|%d", this.mCid, json, this.mReaderSetting.getSpeedViewMode()));
    }
}
