/*
 * Singleton that opens BookReaderActivity for one book and keeps that book's reading state for the
 * viewer to fetch. initReader must supply the activity before either launch method runs, because
 * each launch builds its intent from it. Each launch overwrites the cid, layout flag, content info
 * and direct flag, and passes cid, layout and direct flag as extras. closeReadView reports the
 * last launched cid to the Unity BinBHandler object.
 */
package com.renralia.plugin.binb;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;
import com.renralia.plugin.binb.unity.BookReaderActivity;

public class BookReader {
    private static BookReader sBookReaderInstance;

    private Activity mActivity;
    private ReadingContentInfomation currentContentInfo;
    private String cid = "";
    private boolean fix = true;
    private boolean directMode = false;

    private BookReader() {
        super();
    }

    public ReadingContentInfomation GetContentInfo() {
        return currentContentInfo;
    }

    public static BookReader sharedManager() {
        // Created on first call and reused after that.
        if (sBookReaderInstance == null) {
            sBookReaderInstance = new BookReader();
        }
        return sBookReaderInstance;
    }

    public void initReader(Activity activity) {
        mActivity = activity;
    }

    public void readDownloadedBook(String cid, String display,  String settingsJson, String readingInfo, String speedViewMode) {
        this.cid = cid;
        // Only the exact string "fix" gives fixed layout. Any other value, such as "Fix", gives
        // false, and a null display throws.
        this.fix = display.equals("fix");
        this.currentContentInfo = new ReadingContentInfomation(cid, settingsJson, readingInfo, speedViewMode);
        this.directMode = false;

        // 各電子書籍のビューワを起動
        final Intent intent = new Intent(mActivity.getApplicationContext(), BookReaderActivity.class);
        intent.putExtra(BookReaderActivity.BV_EXTRA_DATA_KEY_CID, cid);
        intent.putExtra(BookReaderActivity.BV_EXTRA_DATA_KEY_FIX, fix);
        intent.putExtra(BookReaderActivity.BV_EXTRA_DATA_KEY_DIRECT, directMode);
        mActivity.startActivity(intent);
    }

    public void directReadBook(String cid, String display, String settingsJson, String readingInfo, String speedViewMode) {
        this.cid = cid;
        this.fix = display.equals("fix");
        this.currentContentInfo = new ReadingContentInfomation(cid, settingsJson, readingInfo, speedViewMode);
        // This flag is the only difference from readDownloadedBook, and the activity receives it
        // as BV_EXTRA_DATA_KEY_DIRECT.
        this.directMode = true;

        // 各電子書籍のビューワを起動
        final Intent intent = new Intent(mActivity.getApplicationContext(), BookReaderActivity.class);
        intent.putExtra(BookReaderActivity.BV_EXTRA_DATA_KEY_CID, cid);
        intent.putExtra(BookReaderActivity.BV_EXTRA_DATA_KEY_FIX, fix);
        intent.putExtra(BookReaderActivity.BV_EXTRA_DATA_KEY_DIRECT, directMode);
        mActivity.startActivity(intent);
    }

    public void closeReadView() {
        // This sends the cid of the most recent launch, or the empty string if no book has been
        // launched yet.
        UnityPlayer.UnitySendMessage("BinBHandler", "OnFinishReadBook", cid);
    }
}
