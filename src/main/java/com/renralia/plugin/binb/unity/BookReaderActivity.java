/*
 * Acts as an intermediate Activity that reads a content id, a fixed-layout flag and a direct-mode
 * flag from its launch Intent. It then opens BookViewActivity for a result, forwarding those three
 * values plus the BookServer setting object. It relaunches the viewer whenever the viewer asks for
 * a reload, and finishes on any other result. When it is destroyed, it closes the shared reader
 * view.
 */
package com.renralia.plugin.binb.unity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.renralia.plugin.binb.BookReader;
import com.renralia.plugin.binb.BookServer;
import com.renralia.plugin.binb.BookViewActivity;

public class BookReaderActivity extends Activity {
	public static final String BV_EXTRA_DATA_KEY_CID = "content_cid";
	public static final String BV_EXTRA_DATA_KEY_FIX = "content_fix";
	public static final String BV_EXTRA_DATA_KEY_DIRECT = "content_direct";

	public static final String BV_EXTRA_DATA_KEY_SETTING = "binb_setting";

	public static final int BV_RESULT_CODE_OK = 0;
	public static final int BV_RESULT_CODE_FAILED = 1;
	public static final int BV_RESULT_CODE_REQUEST_RELOAD = 2;

	/** ビューア呼び出し用リクエストコード. */
	static final int BV_REQUEST_CODE = 0;

	/**
	 * Defaults to true when the launching Intent has no fix extra, and to false for directMode, as
	 * read in onCreate.
	 */
	boolean fix;
	// 直接読み込みモード
	boolean directMode;

	String cid;

	/**
	 * 画面設定処理.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		cid = intent.getStringExtra(BV_EXTRA_DATA_KEY_CID);
		fix = intent.getBooleanExtra(BV_EXTRA_DATA_KEY_FIX, true);
		directMode = intent.getBooleanExtra(BV_EXTRA_DATA_KEY_DIRECT, false);

		// ビューア起動
		startBookViewActivity();
	}

	private void startBookViewActivity() {
		// ビューア起動
		Intent intentBookView = new Intent(this, BookViewActivity.class);
		intentBookView.putExtra(BV_EXTRA_DATA_KEY_CID, cid);
		intentBookView.putExtra(BV_EXTRA_DATA_KEY_FIX, fix);
		intentBookView.putExtra(BV_EXTRA_DATA_KEY_DIRECT, directMode);
		// The viewer receives the current BookServer setting object under the same extra keys this
		// activity reads, so both sides share these constants.
		intentBookView.putExtra(BV_EXTRA_DATA_KEY_SETTING, BookServer.sharedManager().getBinBSetting());
		startActivityForResult(intentBookView, BV_REQUEST_CODE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// 何もしない
	}

	@Override
	protected void onDestroy() {
		// ビューの開放
		super.onDestroy();
		// Runs after super.onDestroy, so the reader view is closed once this activity's own
		// teardown has finished.
		BookReader.sharedManager().closeReadView();
	}

	/**
	 * ビューア画面終了時に呼ばれる.
	 * @param requestCode ビューア呼び出し用リクエストコード
	 * @param resultCode ビューア側で指定したリザルトコード
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (requestCode == BV_REQUEST_CODE) {
			// A reload result starts a fresh viewer, which reads cid, fix and directMode again, so
			// this activity stays alive as the viewer's parent.
			if (resultCode == BV_RESULT_CODE_REQUEST_RELOAD) {
				// ビューアから再起動処理が返された場合
				startBookViewActivity();
			}
			else {
				// Both OK and FAILED end here, returning control to whatever launched this
				// activity.
				finish();
			}
		}
	}
}
