package com.renralia.plugin.binb.unity;

import android.app.Activity;

import com.renralia.plugin.binb.BookReader;
import com.renralia.plugin.binb.BookReaderData;
import com.renralia.plugin.binb.BookServer;

 /**
  * Static entry points that forward calls to the BookServer and BookReader shared managers; each
  * call builds on the state left by binbInit.
  */
 public class BinBAppBridge {
	/**
	 * ********************************
	 * BinBApp関連メソッド *********************************
	 */

	/**
	 * BinBAppの初期化処理.
	 * 通信先URLやアプリID、アプリKeyを指定する.
	 * @param activity 起動中のCurrentActivityを指定する
	 * @param baseUrl 通信先のURL.スラッシュで終わること
	 * @param appId 配布アプリのAppId
	 * @param appKey 配布アプリのAppKey
	 */
	public static void binbInit(final Activity activity, final String baseUrl, final String appId, final String appKey) {
		// The server must be initialised before the view setup below, because initBinBViewAsync
		// works on that same shared manager.
		BookServer.sharedManager().initServer(activity, baseUrl, appId, appKey);
		BookServer.sharedManager().initBinBViewAsync();
	}

	/**
	 * Binb配布コンテンツのダウンロード開始.
	 * @param cid 配布コンテンツのcontentId
	 * @param appToken アプリ固有トークン
	 */
	public static void binbDownloadBook(String cid, String appToken) {
		// Each download request gets a fresh data object, so nothing is carried over from a
		// previous call.
		BookReaderData data = new BookReaderData();
		data.setCid(cid);
		data.setAppAuthorityToken(appToken);

		BookServer.sharedManager().download(data);
	}

	/**
	 * Binb配布コンテンツのダウンロード停止.
	 * @param cid contentId
	 */
	public static void binbStopDownload(String cid) {
		BookServer.sharedManager().stopDownload(cid);
	}

	/**
	 * Binb配布コンテンツのダウンロードを全て停止させる.
	 */
	public static void binbStopDownloadAll() {
		BookServer.sharedManager().stopDownloadAll();
	}

	/**
	 * ダウンロード済みコンテンツの読み込み.
	 * @param cid contentId
	 * @param display 表示形式("fix" または "reflow")
	 * @param settingsJson SaveReadStatusで渡したリーダー設定とメモのJSON
	 * @param readingInfo SaveReadStatusで渡した読書位置情報
	 * @param speedViewMode スクロール方向("0" または "1")
	 */
	public static void binbReadDownloadedBook(String cid , String display , String settingsJson , String readingInfo , String speedViewMode ) {
		// Empty reader URL and key are set before reading a downloaded book, so values left by an
		// earlier direct read do not carry over.
		BookServer.sharedManager().setReaderURL("","");
		BookReader.sharedManager().readDownloadedBook(cid,display,settingsJson,readingInfo,speedViewMode);
	}

	/**
	 * 未ダウンロードのコンテンツをダイレクトで読み込み.
	 * @param cid contentId
	 * @param display 表示形式("fix" または "reflow")
	 * @param settingsJson SaveReadStatusで渡したリーダー設定とメモのJSON
	 * @param readingInfo SaveReadStatusで渡した読書位置情報
	 * @param speedViewMode スクロール方向("0" または "1")
	 * @param readerUrl 通信先URL
	 * @param readerKey ReaderKey
	 */
	public static void binbDirectReadBook(String cid, String display , String settingsJson , String readingInfo, String speedViewMode, String readerUrl, String readerKey) {
		// The reader URL and key are set before directReadBook, so the reader uses the values
		// passed here.
		BookServer.sharedManager().setReaderURL(readerUrl,readerKey);
		BookReader.sharedManager().directReadBook(cid,display,settingsJson,readingInfo,speedViewMode);
	}

	/**
	 * Binbダウンロードコンテンツの視聴開始パラメータ(sws_token)を取得する.
	 * @param cid 配布コンテンツのcontentId
	 * @return String 視聴開始パラメータ
	 */
	 public static String binbGetSWSToken(String cid) {
		// The token is looked up by cid in the current BinB setting, which therefore must already
		// be set up by binbInit.
		return BookServer.sharedManager().getBinBSetting().getTokenKey(cid);
    }
}
