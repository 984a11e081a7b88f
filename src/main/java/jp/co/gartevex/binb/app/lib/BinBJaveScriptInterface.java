/*
 * Connects a web-based book viewer running in BinBView with the native app, in both directions.
 * Methods the page calls arrive on the WebView's JavaScript bridge thread. Each one parses its
 * JSON argument and uses mWebView.post so that mWebView.mBinbEventHandler is called on the UI
 * thread, or it answers by loading a javascript: URL that calls a BBApp* function. The
 * package-level and outgoing methods build the same kind of script and post it in the same way.
 * Each script targets window directly, except in reader mode 1, where it targets the contentWindow
 * of the element with id binb. Two fields hold shared state: openFinish holds back page-move
 * events until callbackOpenFinish runs, and mGetTocHandler links getContents to
 * callbackGetContents.
 */
package jp.co.gartevex.binb.app.lib;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No method checks mWebView for null, so every entry point needs the view passed to the
 * constructor.
 */
public final class BinBJaveScriptInterface {

	/**
	 * The view that scripts are loaded into; callbacks read its handler, settings and reader mode,
	 * and callbackOpenFinish writes its content type and search flag.
	 */
	BinBView mWebView = null;
	String mContentDir = "";

	/**
	 * Set by the latest getContents call. callbackGetContents delivers only to this handler and
	 * drops results while it is null. It is never cleared, so later table-of-contents callbacks
	 * also reach it.
	 */
	IBinBDataArrivalHandler mGetTocHandler = null;
	
	/**
	 * Becomes true in callbackOpenFinish and is never reset here; until then callbackMovePage
	 * drops every event.
	 */
	private Boolean openFinish = false;

	/**
	 * インターラプト時のコールバック情報
	 * 
	 */
	class DownloadInterrputCallback implements BinBServer.IDownloadInterrputFileCallback {

		/**
		 * Waits on one prioritized image download. requestImageDownloadPriolityChange fills these
		 * fields before registering the object, and onLoad later runs the stored callback script.
		 */
		BinBView mWebView = null;

		String mScriptString = "";
		String mSrc = "";

		@Override
		public void onLoad() {
			// Posting keeps loadUrl on the view's UI thread, whatever thread calls onLoad.
			mWebView.post(new Runnable() {
				public void run() {
					mWebView.loadUrl(mScriptString);
				}
            });
		}

		/**
		 * Returns the file segment chosen by the pattern in requestImageDownloadPriolityChange, or
		 * the whole src when the pattern did not match.
		 */
		public String getSrc() {
			return mSrc;
		}

	}


	/**
	 * Prepares text for a double-quoted JavaScript string literal. Newlines become backslash-n,
	 * every backslash is doubled, quotes get a backslash, and the result is URL-encoded as UTF-8.
	 * Example: a"b becomes a\"b and then a%5C%22b. A null target throws; null is returned only if
	 * UTF-8 encoding is unsupported.
	 */
	public static String escapeJsonString(final String target) {
		final String LF = "\n";
		final String ESCAPE_LF = "\\n";
		final String ESCAPE_ESCAPE = "\\\\";
		final String ESCAPE_QUOTE_MARK = "\\\"";
		// Newlines are rewritten before the loop, so the loop also doubles the backslash they
		// introduce: a newline ends as \\n and then %5C%5Cn.
		String escaped = target.replace(LF, ESCAPE_LF);
		final int size = escaped.length();
		final StringBuilder builder = new StringBuilder();
		for (int i = 0; i < size; i++) {
			final char chr = escaped.charAt(i);
			switch (chr) {
			case '\\':
				builder.append(ESCAPE_ESCAPE);
				break;
			case '\"':
				builder.append(ESCAPE_QUOTE_MARK);
				break;
			default:
				builder.append(chr);
				break;
			}
		}
		String result = null;

		// URL encoding leaves only letters, digits, '.', '-', '*', '_', '+' (for spaces) and %XX
		// escapes, so the result cannot end the surrounding quoted literal early.
		try {
			result = URLEncoder.encode(builder.toString(), "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			return null;
		}
		return result;
	}

	/**
	 * コンストラクタ
	 *
	 * @param web
	 *            WebView
	 * @param contentUrl
	 *            コンテンツURL
	 * @param contentDir
	 *            コンテンツディレクトリ
	 */
	BinBJaveScriptInterface(BinBView web, String contentUrl, String contentDir) {
		this.mWebView = web;
		mContentDir = contentDir;
		// Starts false, so callbackMovePage ignores events until callbackOpenFinish has run.
		openFinish = false;
	}



	/**
	 * ビューワにメモ情報を通知する
	 *
	 * <pre>
	 * JavaScript側から直接呼び出される（非同期）
	 * </pre>
	 *
	 * @param data
	 */
	@android.webkit.JavascriptInterface
	public void callbackGetMemo(final String data) {

		Log.i("BinB App ", "callbackGetMemo");

		// Without an event handler nothing is answered, so the page gets no BBAppGetMemoOK call.
		if (mWebView.mBinbEventHandler == null) {
			return;
		}

		// The handler and loadUrl are reached through post, so both run on the UI thread rather
		// than on the bridge thread that called in.
		mWebView.post(new Runnable() {
            public void run() {
        		List<BinBMemo> memoList = mWebView.mBinbEventHandler.onRequestMemo();
        		// A null list from the handler is sent as zero items.
        		if (memoList == null) {
        			memoList = new ArrayList<BinBMemo>();
        		}

        		JSONObject object = new JSONObject();

        		// Reply shape: result 1, MaxCount, and items, each holding an ID plus the Memo
        		// sub-object serialised to a string. A JSONException is swallowed, so whatever was
        		// added before it is still sent.
        		try {
	        		object.put("result", 1);

	            	JSONArray ary = new JSONArray();
	            	for (int i = 0; i < memoList.size(); i++) {
	            		BinBMemo memo = memoList.get(i);
	            		JSONObject datas = new JSONObject();
	    				datas.put("ID", memo.mID);
	    				datas.put("Memo", memo.getJson().getJSONObject("Memo")
	    						.toString());
	    				ary.put(datas);
	            	}

	            	// MaxCount is read from the view's settings when the reply is built on the UI
	            	// thread.
	            	object.put("MaxCount", mWebView.mBinBSetting.mMaxMemoCount);
	            	object.put("items", ary);
        		} catch (JSONException e) {
        		}

        		String settingData = BinBJaveScriptInterface.escapeJsonString(object.toString());

        		int readerMode = mWebView.getReaderMode();

        		String jscript = "javascript:window.BBAppGetMemoOK(\"" + settingData + "\");";
        		// Mode 1 targets the page inside the element with id binb; mode 0 and any other
        		// value keep the window call, as in the similar switches below.
        		switch( readerMode ) {
        			case 0:
        				break;
        			case 1:
        			 	jscript = "javascript:document.getElementById('binb').contentWindow.BBAppGetMemoOK(\"" + settingData + "\");";
        	            break;
        		}

        		mWebView.loadUrl(jscript);
            }
        });

	}

	/**
	 * ビューワに設定情報を通知する
	 *
	 * <pre>
	 * JavaScript側から直接呼び出される（非同期）
	 * </pre>
	 */
	@android.webkit.JavascriptInterface
	public void callbackGetReaderSetting() {

		Log.i("BinB App ", "callbackGetReaderSetting");

		mWebView.post(new Runnable() {
            public void run() {

            	BinBReaderSetting setting = null;

            	// Falls back to a default-constructed setting when no handler is registered, so
            	// the page always gets an answer.
            	if (mWebView.mBinbEventHandler != null) {
            		setting = mWebView.mBinbEventHandler.onRequestReaderSetting();
            	} else {
            		setting = new BinBReaderSetting();
            	}

        		// The full setting JSON is logged before encoding.
        		Log.i("BinB App ", setting.getJsonString());
        		String settingData = BinBJaveScriptInterface.escapeJsonString(setting.getJsonString()); // URLエンコード

        		int readerMode = mWebView.getReaderMode();

        		String jscript = "javascript:window.BBAppGetReaderSettingOK(\"" + settingData + "\");";
        		switch( readerMode ) {
        			case 0:
        				break;
        			case 1:
        			 	jscript = "javascript:document.getElementById('binb').contentWindow.BBAppGetReaderSettingOK(\"" + settingData + "\");";
        	            break;
        		}

        		mWebView.loadUrl(jscript);
            }
        });
	}




	/**
	 * ビューワに設定情報を通知する
	 *
	 * <pre>
	 * JavaScript側から直接呼び出される（非同期）
	 * </pre>
	 *
	 * @param data
	 */
	@android.webkit.JavascriptInterface
	public void callbackGetSetting(final String data) {

		Log.i("BinB App ", "callbackGetSetting");


		mWebView.post(new Runnable() {
            public void run() {
        		JSONObject object = new JSONObject();

        		String setting = null;

        		// Stays null when no handler is registered, which leads to result -151.
        		if (mWebView.mBinbEventHandler != null) {
        			setting = mWebView.mBinbEventHandler.onRequestLoadReadingInfo();
        		}

        		try {
        			// A non-empty saved string gives result 1 with the string under Data; a null
        			// or empty one gives result -151 and no Data.
        			if (setting != null && setting.length() != 0) {
        				object.put("result", 1);
        				// Only the percent-encoded form %22 is rewritten here; the rest of the
        				// string is stored as received.
        				setting = setting.replace("%22", "%5C%5C%5C%22"); // ("→\\\"に変換)
        				object.put("Data", setting);
        			} else {
        				object.put("result", -151);
        			}
        		} catch (JSONException e) {

        		}
        		// Unlike escapeJsonString, this only puts a backslash before each double quote and
        		// URL-encodes nothing. Example: {"result":-151} becomes {\"result\":-151}.
        		String settingData = object.toString().replace("\"", "\\\"");

        		int readerMode = mWebView.getReaderMode();

        		String jscript = "javascript:window.BBAppGetCntSettingOK(\"" + settingData + "\");";
        		switch( readerMode ) {
        			case 0:
        				break;
        			case 1:
        			 	jscript = "javascript:document.getElementById('binb').contentWindow.BBAppGetCntSettingOK(\"" + settingData + "\");";
        	            break;
        		}

        		mWebView.loadUrl(jscript);
            }
        });
	}

	/**
	 * 設定情報を更新する
	 *
	 */
	@android.webkit.JavascriptInterface
	public void callbackUdtSetting(String data) {

		Log.i("BinB App ", "callbackUdtSetting");

		final String settingData = data;

		mWebView.post(new Runnable() {
            public void run() {
        		JSONObject object = new JSONObject();
        		// Defaults to true, so without a handler the page is told the save succeeded
        		// (result 1); a false return from the handler gives result 0.
        		boolean ret = true;
        		if (mWebView.mBinbEventHandler != null) {
        			ret = mWebView.mBinbEventHandler.onRequestSaveReadingInfo(settingData);
        		}
        		try {
        			if (ret) {
        				object.put("result", 1);
        			} else {
        				object.put("result", 0);
        			}
        		} catch (JSONException e) {

        		}

        		// Quotes are escaped as in callbackGetSetting, giving {\"result\":1} or
        		// {\"result\":0}.
        		String jstring = object.toString().replace("\"", "\\\"");

        		int readerMode = mWebView.getReaderMode();

        		String jscript = "javascript:window.BBAppUpdateCntSettingOK(\""
        				+ jstring + "\");";
        		switch( readerMode ) {
	    			case 0:
	    				break;
	    			case 1:
	    			 	jscript = "javascript:document.getElementById('binb').contentWindow.BBAppUpdateCntSettingOK(\"" + jstring + "\");";
	    	            break;
        		}
        		mWebView.loadUrl(jscript);
            }
        });
	}

	/**
	 * リクエストの優先順位を変更する
	 *
	 * @param data
	 *            JSON文字列
	 */
	@android.webkit.JavascriptInterface
	public void requestImageDownloadPriolityChange(String data) {
		Log.i("BinB App ", "requestImageDownloadPriolityChange");
		// Runs entirely on the calling bridge thread and returns without effect when no content
		// download task exists.
		if (mWebView.mContentDLTask == null) {
			return;
		}
		try {
			// Expects JSON with callback (a script expression run when the file arrives) and src.
			// A missing key or bad JSON drops the request silently.
			JSONObject object = new JSONObject(data);

			DownloadInterrputCallback callbackData = new DownloadInterrputCallback();
			callbackData.mWebView = mWebView;
			int readerMode = mWebView.getReaderMode();
			switch( readerMode ) {
				case 0:
				default:
					// The callback text is appended verbatim after window., plus a semicolon.
					// Example: callback onImg(3) gives javascript:window.onImg(3);.
					callbackData.mScriptString = "javascript:window." + object.getString("callback") + ";";
					break;
				case 1:
					callbackData.mScriptString = "javascript:document.getElementById('binb').contentWindow." + object.getString("callback") + ";";
	                break;
			}

			String src = object.getString("src");
			Log.i("BinB App ", "src=" + src);
			// Finds the first slash-delimited segment ending in png or jpg that is followed by
			// another slash; the unescaped dot matches any character before the extension.
			// Example: a/b/p1.jpg/x yields /p1.jpg/, while a/b/p1.jpg has no trailing slash, does
			// not match, and src is kept whole.
			String patternString = "/[^/]+(.png|.jpg)/";

			Pattern pattern = Pattern.compile(patternString);

			Matcher matcher = pattern.matcher(src);
			if (matcher.find()) {
				src = matcher.group();
				Log.i("BinB App ", "chgsrc=" + src);
			}

			callbackData.mSrc = src;

			// The trimmed name is the key under which the task holds this callback; the stored
			// script runs only when the task calls onLoad.
			mWebView.mContentDLTask.addInterruptFile(src, callbackData);

		} catch (JSONException e) {
		}
	}

	/**
	 * ユーザ操作でメニュー表示要求がされた時にコールバックされる
	 *
	 * <pre>
	 * JavaScript側から直接呼び出される（非同期）
	 * </pre>
	 *
	 * @param data
	 */
	@android.webkit.JavascriptInterface
	public void callbackShowMenu(final String data) {
		Log.i("BinB App ", "callbackShowMenu");
		// The menu request is ignored when no handler is registered.
		if (mWebView.mBinbEventHandler == null) {
			return;
		}
		// setArg is called before post, so the JSON is parsed on the bridge thread and only
		// onShowMenu runs on the UI thread.
		mWebView.post(new Runnable() {
			public BinBShowMenuArgument arg = null;
			public void run() {
				mWebView.mBinbEventHandler.onShowMenu(arg);
			}
			public Runnable setArg(final String data) {
				try {
					JSONObject json = new JSONObject(data);
					arg = new BinBShowMenuArgument();
					arg.mCurrentPos = json.getInt("currentPos");

					// currentEndPos is read only when mContentType is 1, which callbackOpenFinish
					// sets for every content type except fix.
					if( mWebView.mContentType == 1 ) {
						arg.mCurrentEndPos = json.getInt("currentEndPos");
					}
				} catch (JSONException e) {
					// Any parse failure, including a missing currentEndPos, replaces the partly
					// filled argument with a fresh default one, so onShowMenu is still called.
					arg = new BinBShowMenuArgument();
				}
				return this;
			}
		}.setArg(data));
	}

	/**
	 * ユーザ操作でページ移動がされた時にコールバックされる
	 *
	 * <pre>
	 * JavaScript側から直接呼び出される（非同期）
	 * </pre>
	 *
	 * @param data
	 */
	@android.webkit.JavascriptInterface
	public void callbackMovePage(String data) {
		Log.i("BinB App ", "callbackMovePage");
		if (mWebView.mBinbEventHandler == null) {
			return;
		}

		// Page moves reported before callbackOpenFinish are dropped.
		if (openFinish == false) {
			return;
		}

		// currentPos, registHistory and currentRate are all required; if any is missing, or the
		// data is not JSON, no event is posted.
		try {
			JSONObject object = new JSONObject(data);

			BinBMovePageArgument arg = new BinBMovePageArgument();
			arg.mCurrentPos = object.getInt("currentPos");
			arg.mRegistHistory = object.getBoolean("registHistory");
			// currentRate is read as a double and narrowed to float.
			arg.mCurrentRate = (float) object.getDouble("currentRate");

			if( mWebView.mContentType == 1 ) {
				arg.mCurrentEndPos = object.getInt("currentEndPos");
			}

			mWebView.post(new Runnable() {
				public BinBMovePageArgument arg = null;

				public void run() {
					mWebView.mBinbEventHandler.onMovePage(arg);
				}

				Runnable setArg(BinBMovePageArgument a) {
					arg = a;
					return this;
				}
			}.setArg(arg));
		} catch (JSONException e) {
		}
	}

	/**
	 * メニュー閉じるのイベントが発生している事を通知する
	 *
	 */
	void notifyMenuClosed() {
		Log.i("BinB App ", "notifyMenuClosed");
		// Called from the app side and tells the page to hide its menu; the reader mode is read
		// when the posted task runs.
		mWebView.post(new Runnable() {
            public void run() {
        		int readerMode = mWebView.getReaderMode();

        		String jscript = "javascript:window.BBAppHideMenu();";
        		switch( readerMode ) {
	    			case 0:
	    				break;
	    			case 1:
	    			 	jscript = "javascript:document.getElementById('binb').contentWindow.BBAppHideMenu();";
	    	            break;
        		}
        		mWebView.loadUrl(jscript);
            }
        });

	}



	/**
	 * 目次リスト取得要求
	 *
	 * @param handler
	 *            コールバックされるハンドラ
	 */
	void getContents(IBinBDataArrivalHandler handler) {
		Log.i("BinB App ", "getContents");

		// Must be set before the page answers, because callbackGetContents drops results while
		// this is null. A newer call replaces the handler for any result still pending.
		mGetTocHandler = handler;

		// Unlike most methods here, the reader mode is read at call time, not when the posted task
		// runs.
		int readerMode = mWebView.getReaderMode();
		String jscript = "javascript:window.BBAppGetContents();";
		switch( readerMode ) {
			case 0:
				break;
			case 1:
			 	jscript = "javascript:document.getElementById('binb').contentWindow.BBAppGetContents();";
	            break;
		}

		mWebView.post(new Runnable() {
			public String script = "";

			public void run() {
				mWebView.loadUrl(script);
			}

			Runnable setArg(String s) {
				this.script = s;
				return this;
			}
		}.setArg(jscript));
	}

	/**
	 * 指定の位置を表示させる
	 *
	 * <pre>
	 * 開いたコンテンツの内部の位置を変更する
	 * 成否は戻り値では返らない
	 * </pre>
	 *
	 * @param rate
	 *            表示位置の割合
	 */
	void showPage(float rate) {
		Log.i("BinB App ", "showPage");
		try {
			JSONObject object = new JSONObject();
			// The float widens to double for put; NaN or infinity makes org.json throw, and the
			// catch then skips the move silently. Example: 0.5 gives {"rate":0.5}, sent as
			// %7B%5C%22rate%5C%22%3A0.5%7D, while 0.1f widens to 0.10000000149011612.
			object.put("rate", rate);
			String jstring = object.toString();
		    this.mWebView.post(new Runnable() {
      			public String jRate = "";
            	public void run() {

            		int readerMode = mWebView.getReaderMode();
            		String jscript = "javascript:window.BBAppMoveRate(\"" + jRate + "\");";
            		switch( readerMode ) {
        				case 0:
        					break;
        				case 1:
        				 	jscript = "javascript:document.getElementById('binb').contentWindow.BBAppMoveRate(\"" + jRate + "\");";
        		            break;
            		}
            		mWebView.loadUrl(jscript);
                }
		    	Runnable setArg(String s) {
		    		// Escaping happens in setArg on the calling thread, before the task is queued.
		    		jRate = BinBJaveScriptInterface.escapeJsonString(s);
		    		return this;
		    	}
            }.setArg(jstring));
		} catch (JSONException e) {
		}
	}

	/**
	 * 指定のページを表示させる
	 *
	 * <pre>
	 * 開いたコンテンツの内部の位置を変更する その結果は返り値では帰らない
	 * </pre>
	 *
	 * @param urlOrPageNo
	 *            ページ番号
	 */
	void showPage(int urlOrPageNo) {
		Log.i("BinB App ", "showPage");
		try {
			JSONObject object = new JSONObject();
			// Example: page 12 gives {"page":12}, which is escaped before being passed to
			// BBAppMovePage.
			object.put("page", urlOrPageNo);
			String jstring = object.toString();
		    this.mWebView.post(new Runnable() {
      			public String page = "";
            	public void run() {

            		int readerMode = mWebView.getReaderMode();
            		String jscript = "javascript:window.BBAppMovePage(\"" + page + "\");";
            		switch( readerMode ) {
        				case 0:
        					break;
        				case 1:
        				 	jscript = "javascript:document.getElementById('binb').contentWindow.BBAppMovePage(\"" + page + "\");";
        		            break;
            		}
            		mWebView.loadUrl(jscript);
                }
		    	Runnable setArg(String s) {
		    		page = BinBJaveScriptInterface.escapeJsonString(s);
		    		return this;
		    	}
            }.setArg(jstring));
		} catch (JSONException e) {
		}
	}

	/**
	 * 目次から指定のポジションを開かせるように要求する。
	 *
	 * @param c
	 *            目次情報
	 */
	void showPageByTOC(BinBTableOfContent c) {
		Log.i("BinB App ", "showPageByTOC");
		// Serialised on the calling thread and escaped in setArg; the JSON shape comes from
		// BinBTableOfContent.
		String jstring = c.getJSONString();
		mWebView.post(new Runnable() {
			public String jstring = "";

			public void run() {

				int readerMode = mWebView.getReaderMode();
				String jscript = "javascript:window.BBAppMoveContents(\"" + jstring + "\");";
				switch( readerMode ) {
					case 0:
						break;
					case 1:
					 	jscript = "javascript:document.getElementById('binb').contentWindow.BBAppMoveContents(\"" + jstring + "\");";
			            break;
				}
				mWebView.loadUrl(jscript);
			}

			Runnable setArg(String s) {
				jstring = BinBJaveScriptInterface.escapeJsonString(s);
				return this;
			}

		}.setArg(jstring));
	}

	/**
	 * メモから指定のポジションを開かせるように要求する。
	 *
	 * @param memo
	 *            メモ情報
	 */
	void showPageByMemo(BinBMemo memo) {
		Log.i("BinB App ", "showPageByMemo");
		String jstring = "";
		try {
			// Only the Memo sub-object is sent; if the memo's JSON lacks it, nothing is posted.
			jstring = memo.getJson().getJSONObject("Memo").toString();
		} catch (JSONException e) {
			return;
		}
		mWebView.post(new Runnable() {

			public String mMemo = "";

			public void run() {

				int readerMode = mWebView.getReaderMode();
				String jscript = "javascript:window.BBAppMoveMemo(\"" + mMemo + "\");";
				switch( readerMode ) {
					case 0:
						break;
					case 1:
					 	jscript = "javascript:document.getElementById('binb').contentWindow.BBAppMoveMemo(\"" + mMemo + "\");";
			            break;
				}
				mWebView.loadUrl(jscript);

			}

			Runnable setArg(String s) {
				mMemo = BinBJaveScriptInterface.escapeJsonString(s);
				return this;
			}
		}.setArg(jstring));
	}

	/**
	 * 目次リスト取得要求の結果を返す
	 *
	 * <pre>
	 * webView側からコールバックされる
	 * </pre>
	 *
	 * @param jsonString
	 *            JSON文字列
	 */
	@android.webkit.JavascriptInterface
	public void callbackGetContents(String jsonString) {
		Log.i("BinB App ", "callbackGetContents");

		// Results are dropped before parsing unless getContents has registered a handler.
		if (mGetTocHandler == null) {
			return;
		}

        TocCallbackData tocs = new TocCallbackData();
        try {
            // Expects {"tocs":[{"title":...,"position":n},...]}. One bad entry or a missing key
            // abandons the whole list, and the handler is not called.
            JSONObject jobject = new JSONObject( jsonString );
            JSONArray array    = jobject.getJSONArray( "tocs" );
            for(int i = 0; i < array.length(); ++i){
                JSONObject jobj = array.getJSONObject(i);
				BinBTableOfContent toc = new BinBTableOfContent();

				toc.mTitle           = jobj.getString( "title" );
				toc.mPosition        = jobj.getInt(    "position" );

				tocs.mTocs.add(toc);
            }
        } catch (JSONException e) {
        	return;
        }

		// The handler is read from mGetTocHandler when the task runs, so it is whichever handler
		// is current at that moment.
		mWebView.post(new Runnable() {
			public TocCallbackData tocs = null;

			public void run() {
				mGetTocHandler.onDataArrival(tocs);
			}

			Runnable setArg(TocCallbackData t) {
				tocs = t;
				return this;
			}
		}.setArg(tocs));

	}

	/**
	 * 本の開閉完了説明を受け取る
	 *
	 * <pre>
	 * JavaScript側から直接呼び出される（非同期）
	 * </pre>
	 *
	 * @param jsonString
	 */
    @android.webkit.JavascriptInterface
	public void callbackOpenFinish(String jsonString) {
		Log.i("BinBView", "Open Finish");
		Log.i("BinB App ", "callbackOpenFinish");

		// Set first, even when no handler is registered or the JSON below fails to parse.
		openFinish = true;

		if (mWebView.mBinbEventHandler == null) {
			return;
		}

		try {
			BinBOpenFinishedArgument arg = new BinBOpenFinishedArgument();
			// If contentType, contentLength or bind is missing, the content type and search flag
			// keep their old values and no event is posted.
			JSONObject object = new JSONObject(jsonString);
			arg.mCid = mWebView.mCid;
			arg.mContentType = object.getString("contentType");
			arg.mContentLength = object.getInt("contentLength");
			arg.mBind = object.getInt("bind");

			// Only fix maps to content type 0; reflow and any other string map to 1. Search is
			// enabled only for reflow.
			mWebView.mContentType = (arg.mContentType.equals("fix")) ? 0 : 1;
			mWebView.mCanSearch = arg.mContentType.equals("reflow");

			// Posted before the settings push below; posted tasks run in order, so onOpenFinished
			// reaches the handler first.
			mWebView.post(new Runnable() {
				public BinBOpenFinishedArgument arg = null;

				public void run() {
					mWebView.mBinbEventHandler.onOpenFinished(arg);
				}

				Runnable setArg(BinBOpenFinishedArgument a) {
					arg = a;
					return this;
				}

			}.setArg(arg));

			// For fixed-layout content, reader settings are pushed to the page right after
			// opening. The handler is checked again inside the task, with default settings as the
			// fallback.
			if (mWebView.mContentType == 0) {
				mWebView.post(new Runnable() {
					public void run() {
						BinBReaderSetting settings = null;
						if (mWebView.mBinbEventHandler != null) {
							settings = mWebView.mBinbEventHandler
									.onRequestReaderSetting();
						} else {
							settings = new BinBReaderSetting();
						}
						mWebView.AppInterface.requestUpdateReaderSetting(settings);
					}
				});
			}

		} catch (JSONException e) {
		}
	}

	/**
	 * 設定情報を更新する
	 *
	 * @param settings
	 *            オブジェクト
	 */
	@android.webkit.JavascriptInterface
	public void updateReaderSetting(BinBReaderSetting settings) {
		Log.i("BinB App ", "updateReaderSetting");

		// A null JSON string from the setting means nothing is sent.
		String jstring = settings.getJsonString();
		if (jstring == null) {
			return;
		}

		mWebView.post(new Runnable() {

			public String jString = "";

			public void run() {

				int readerMode = mWebView.getReaderMode();
				String jscript = "javascript:window.BBAppUpdateSetting(\"" + jString + "\");";
				switch( readerMode ) {
					case 0:
						break;
					case 1:
					 	jscript = "javascript:document.getElementById('binb').contentWindow.BBAppUpdateSetting(\"" + jString + "\");";
			            break;
				}

				mWebView.loadUrl(jscript);
			}

			public Runnable setArg(String s) {
				jString = BinBJaveScriptInterface.escapeJsonString(s);
				return this;
			}
		}.setArg(jstring));


	}

	/**
	 * 終端に達した時にコールバックされる
	 *
	 * <pre>
	 * JavaScript側から直接呼び出される
	 * </pre>
	 */
	@android.webkit.JavascriptInterface
	public void callbackReachedEnd() {
		Log.i("BinB App ", "callbackReachedEnd");
		// Forwards to onReachedEnd on the UI thread; with no handler the event is lost.
		if (mWebView.mBinbEventHandler != null) {
			mWebView.post(new Runnable() {
				public void run() {
					mWebView.mBinbEventHandler.onReachedEnd();
				}
            });
		}
	}

	/**
	 * BinbViwer内部でエラーが発生したの出力を行う
	 *
	 * @param logMsg
	 */
	@android.webkit.JavascriptInterface
	public void callbackBinBError(String logMsg) {
		Log.i("BinB App ", "callbackBinBError");
		if (mWebView.mBinbEventHandler != null) {
			mWebView.post(new Runnable() {
				public void run() {
					// The message is not logged here; it reaches only onError.
					mWebView.mBinbEventHandler.onError(logMsg);
				}
			});
		}
	}

	/**
	 * 指定の文字列をこのエンジンにセットする
	 *
	 * <pre>
	 * 検索できないコンテンツの場合は失敗を返す
	 * </pre>
	 *
	 * @param text
	 *            検索対象文字列
	 * @param searchDirection
	 *            検索方向
	 * @return 失敗時はfalse
	 */
	@android.webkit.JavascriptInterface
	public boolean setSearchText(final String text, final int searchDirection) {
		// mCanSearch is set by callbackOpenFinish for reflow content only, so before opening, or
		// for other types, this returns false without contacting the page.
		if (mWebView.mCanSearch == false) {
			return false;
		}
		try {
			JSONObject object = new JSONObject();
			// The payload has the keys text and searchDirection, e.g.
			// {"text":"abc","searchDirection":1}, before escapeJsonString.
			object.put("text", text);
			object.put("searchDirection", searchDirection);
			mWebView.post(new Runnable() {
				public JSONObject jObject = null;

				public String jString = "";

				public void run() {
					int readerMode = mWebView.getReaderMode();
					String jscript = "javascript:window.BBAppStartFind(\"" + jString + "\");";
					switch( readerMode ) {
						case 0:
							break;
						case 1:
						 	jscript = "javascript:document.getElementById('binb').contentWindow.BBAppStartFind(\"" + jString + "\");";
				            break;
					}

					mWebView.loadUrl(jscript);
				}

				public Runnable setArg(JSONObject o) {
					jObject = o;
					jString = BinBJaveScriptInterface.escapeJsonString(jObject.toString());
					return this;
				}
			}.setArg(object));
		} catch (JSONException e) {
			return false;
		}
		// true means only that the request was queued; matches arrive later through callbackFind.
		return true;
	}

	/**
	 * 指定の文字列を順方向もしくは逆方向で検索する
	 *
	 * <pre>
	 * 検索できないコンテンツの場合は失敗を返す
	 * </pre>
	 *
	 * @param direction
	 *            検索の方向 0以上の時は順、負の場合は逆
	 * @return 失敗時はfalse
	 */
	@android.webkit.JavascriptInterface
	public boolean search(final int direction) {
		if (mWebView.mCanSearch == false) {
			return false;
		}
		mWebView.post(new Runnable() {
			public void run() {
				String s = "";
				// Zero counts as forward; only negative directions call BBAppPrevFind.
				if (direction < 0) {
					s = "BBAppPrevFind";
				} else {
					s = "BBAppNextFind";
				}

				int readerMode = mWebView.getReaderMode();
				String jscript = "javascript:window." + s + "();";
				switch( readerMode ) {
					case 0:
						break;
					case 1:
					 	jscript = "javascript:document.getElementById('binb').contentWindow." + s + "();";
			            break;
				}
				mWebView.loadUrl(jscript);

			}
		});
		return true;
	}

	/**
	 * 検索を終了させる
	 */
	@android.webkit.JavascriptInterface
	public void finishSearch() {
		// Unlike setSearchText and search, this sends its script without checking mCanSearch.
		mWebView.post(new Runnable() {
			public void run() {

				int readerMode = mWebView.getReaderMode();
				String jscript = "javascript:window.BBAppFinishFind();";
				switch( readerMode ) {
					case 0:
						break;
					case 1:
					 	jscript = "javascript:document.getElementById('binb').contentWindow.BBAppFinishFind();";
			            break;
				}
				mWebView.loadUrl(jscript);
			}
		});
	}

	/**
	 * 表示をリフレッシュする
	 */
	void requestRefresh() {
		Log.i("BinB App ", "requestRefresh");

		// Asks the page to redraw via BBAppRefresh, reading the reader mode when the task runs.
		mWebView.post(new Runnable() {
			public void run() {

				int readerMode = mWebView.getReaderMode();
				String jscript = "javascript:window.BBAppRefresh();";
				switch( readerMode ) {
					case 0:
						break;
					case 1:
					 	jscript = "javascript:document.getElementById('binb').contentWindow.BBAppRefresh();";
			            break;
				}
				mWebView.loadUrl(jscript);
			}
		});
	}

	/**
	 * 検索結果を設定する
	 *
	 * @param nextResult
	 *            検索された文字列のjsonObject
	 */
	@android.webkit.JavascriptInterface
	public void callbackFind(String nextResult) {
		Log.i("BinB App ", "callbackFind");
		if (mWebView.mBinbEventHandler == null) {
			return;
		}

		// Expects sts, start and end. On any parse error the status is forced to 0, but fields
		// read before the failure keep their values; e.g. a missing end leaves mStartPos set.
		BinBSearchResult r = new BinBSearchResult();
		try {
			JSONObject object = new JSONObject(nextResult);
			r.mStatus = object.getInt("sts");
			r.mStartPos = object.getInt("start");
			r.mEndPos = object.getInt("end");
		} catch (JSONException e) {
			r.mStatus = 0;
		}
		// The handler gets the result on the UI thread even when parsing failed.
		mWebView.post(new Runnable() {
			BinBSearchResult r = null;

			Runnable setArg(BinBSearchResult t) {
				r = t;
				return this;
			}

			public void run() {
				mWebView.mBinbEventHandler.onSearchResult(r);
			}
		}.setArg(r));
	}

	/**
	 * ビューワ内でのメモ表示の要求をハンドラに通知する
	 *
	 * @param dataString
	 *            メモ情報のJSON文字列
	 */
	@android.webkit.JavascriptInterface
	public void callbackDispMemo(String dataString) {
		Log.i("BinB App ", "callbackDispMemo");

		if (mWebView.mBinbEventHandler == null) {
			return;
		}

		BinBMemo memo = null;

		try {
			JSONObject data = new JSONObject(dataString);
			memo = new BinBMemo();

			// SelStr and Pos are optional. Memo is required and must be JSON text inside a string,
			// which is parsed a second time into the memo. No ID is read here.
			if (data.has("SelStr")) {
				memo.mSelectedString = data.getString("SelStr");
			}
			if (data.has("Pos")) {
				memo.mPos = data.getInt("Pos");
			}
			memo.fromJSON(new JSONObject(data.getString("Memo")));
		} catch (JSONException e) {
			// Malformed data posts nothing.
			return;
		}

        mWebView.post(new Runnable() {

        	BinBMemo m = null;
        	Runnable setArg(BinBMemo m) {
        		this.m = m;
        		return this;
        	}

            public void run() {
                mWebView.mBinbEventHandler.onRequestShowMemoInputDialog(m);
            }
        }.setArg(memo));
	}

	/**
	 * メモ情報をビューワにより追加させる。
	 *
	 * <pre>
	 * Jsonオブジェクトとして以下の要素を含む
	 * ID
	 * SelStr 選択された文字列
	 * Pos
	 * Memo しおりの場合はEndAddressを-1とする
	 * </pre>
	 *
	 * @param item
	 *            メモ情報
	 * @return 成否
	 */
	@android.webkit.JavascriptInterface
	public boolean addMemo(BinBMemo item) {

		Log.i("BinB App ", "addMemo");

		JSONObject jobject = new JSONObject();

		try {
			// Sent as ID, SelStr, Pos and Memo, with Memo as a nested object, unlike
			// callbackGetMemo, where it is a string.
			jobject.put("ID", item.mID);
			jobject.put("SelStr", item.mSelectedString);
			jobject.put("Pos", item.mPos);

			JSONObject memo = item.getJson().getJSONObject("Memo");
			// Bookmarks always carry EndAddress -1, whatever value is stored.
			if (item.isBookmark()) {
				memo.remove("EndAddress");
				memo.put("EndAddress", -1);
			}

			jobject.put("Memo", memo);
		} catch (JSONException e) {
			return false;
		}

		mWebView.post(new Runnable() {

			public String js = "";

			public Runnable setArg(JSONObject j) {
				js = BinBJaveScriptInterface.escapeJsonString(j.toString());
				return this;
			}

			public void run() {

				int readerMode = mWebView.getReaderMode();
				String jscript = "javascript:window.BBAppAddMemo(\"" + js + "\");";
				switch( readerMode ) {
					case 0:
						break;
					case 1:
					 	jscript = "javascript:document.getElementById('binb').contentWindow.BBAppAddMemo(\"" + js + "\");";
			            break;
				}

				mWebView.loadUrl(jscript);
			}
		}.setArg(jobject));

		// Returns false only when building the JSON fails; true means the script was queued.
		return true;
	}

	/**
	 * メモを本登録したことを通知する
	 *
	 * <pre>
	 * Jsonが以下の要素を持つ
	 * ID 文字列値
	 * Memo 文字列値
	 * SelStr, Pos 任意
	 * </pre>
	 *
	 * @param dataString
	 */
	@android.webkit.JavascriptInterface
	public void callbackMemoRegSuccess(String dataString) {
		Log.i("BinB App ", "callbackMemoRegSuccess");
		if (mWebView.mBinbEventHandler == null) {
			return;
		}

		BinBMemo memo = null;

		try {
			JSONObject data = new JSONObject(dataString);
			memo = new BinBMemo();

			// Unlike callbackDispMemo, ID is required here; without it nothing is posted.
			memo.mID = data.getString("ID");
			if (data.has("SelStr")) {
				memo.mSelectedString = data.getString("SelStr");
			}
			if (data.has("Pos")) {
				memo.mPos = data.getInt("Pos");
			}
			memo.fromJSON(new JSONObject(data.getString("Memo")));
		} catch (JSONException e) {
			return;
		}

        mWebView.post(new Runnable() {

        	BinBMemo m = null;
        	Runnable setArg(BinBMemo m) {
        		this.m = m;
        		return this;
        	}

            public void run() {
                mWebView.mBinbEventHandler.onMemoRegistSuccess(m);
            }
        }.setArg(memo));
	}

	/**
	 * メモが選択されたことを通知する
	 *
	 * <pre>
	 * IDのみ必要
	 * </pre>
	 *
	 * @param dataString
	 *            選択されたメモJSON形式
	 */
	@android.webkit.JavascriptInterface
	public void callbackSelectMemo(String dataString) {
		Log.i("BinB App ", "callbackSelectMemo");
		if (mWebView.mBinbEventHandler == null) {
			return;
		}

		String ID = "";

		try {
			JSONObject data = new JSONObject(dataString);
			// Only ID is read; other keys are ignored, and bad JSON posts nothing.
			ID = data.getString("ID");
		} catch (JSONException e) {
			return;
		}

        mWebView.post(new Runnable() {

        	String mID = "";
        	Runnable setArg(String id) {
        		this.mID = id;
        		return this;
        	}

            public void run() {
                mWebView.mBinbEventHandler.onNotifyMemoSelected(mID);
            }
        }.setArg(ID));
	}

	/**
	 * ビューワが持つメモを一新する
	 *
	 * @param memoList
	 */
	@android.webkit.JavascriptInterface
	public void updateAllMemo(List<BinBMemo> memoList) {
		Log.i("BinB App ", "updateAllMemo");
		// Skipped entirely when no event handler is registered.
		if (mWebView.mBinbEventHandler == null) {
			return;
		}

		mWebView.post(new Runnable() {
			public void run() {

				// The list is read when the task runs on the UI thread, so changes the caller
				// makes before then are included; null is sent as zero items.
				List<BinBMemo> buffer = memoList;
        		if (buffer == null) {
        			buffer = new ArrayList<BinBMemo>();
        		}

        		JSONObject object = new JSONObject();

        		try {
	        		object.put("result", 1);

	            	JSONArray ary = new JSONArray();
	            	for (int i = 0; i < buffer.size(); i++) {
	            		BinBMemo item = buffer.get(i);
	            		JSONObject datas = new JSONObject();
	    				datas.put("ID", item.mID);
	    				datas.put("Memo", item.getJson().getJSONObject("Memo")
	    						.toString());
	    				ary.put(datas);
	            	}

	            	object.put("MaxCount", mWebView.mBinBSetting.mMaxMemoCount);
	            	object.put("items", ary);
        		} catch (JSONException e) {
        		}

        		String jstring = BinBJaveScriptInterface.escapeJsonString(object.toString());

        		int readerMode = mWebView.getReaderMode();
        		// Same payload as callbackGetMemo, but sent unprompted to BBAppGetMemoRedraw
        		// instead of as a reply.
        		String jscript = "javascript:window.BBAppGetMemoRedraw(\"" + jstring + "\");";
        		switch( readerMode ) {
        			case 0:
        				break;
        			case 1:
        			 	jscript = "javascript:document.getElementById('binb').contentWindow.BBAppGetMemoRedraw(\"" + jstring + "\");";
        	            break;
        		}

        		mWebView.loadUrl(jscript);
			}
		});
	}

  	/**
     * データ取得のトークンキーをセットする
     */
	@android.webkit.JavascriptInterface
    public void callbackGetTokenKey() {
		Log.i("BinB App ", "callbackGetTokenKey");
    	mWebView.post(new Runnable() {
            public void run() {
            	// The key for the current mCid is placed in the script exactly as getTokenKey
            	// returns it, with no escaping.
            	String info = mWebView.mBinBSetting.getTokenKey(mWebView.mCid);
        		int readerMode = mWebView.getReaderMode();
        		String jscript = "javascript:window.BBAppGetTokenKey(\"" + info + "\");";
        		switch( readerMode ) {
        			case 0:
        				break;
        			case 1:
        			 	jscript = "javascript:document.getElementById('binb').contentWindow.BBAppGetTokenKey(\"" + info + "\");";
        	            break;
        		}

        		mWebView.loadUrl(jscript);
            }
        });
    }

  	/**
     * ページ移動が範囲を超えたことを通知する
     */
	@android.webkit.JavascriptInterface
	public void callbackMovePageOver() {
		Log.i("BinB App ", "callbackMovePageOver");
		// Forwards to onMovePageOver on the UI thread, or drops the event when no handler is
		// registered.
		if (mWebView.mBinbEventHandler != null) {
			mWebView.post(new Runnable() {
				public void run() {
					mWebView.mBinbEventHandler.onMovePageOver();
				}
            });
		}
	}

  	/**
     * 処理開始の情報をビューワ内から出す
     */
	@android.webkit.JavascriptInterface
	public void callbackWaitStart() {
		Log.i("BinB App ", "callbackWaitStart");
		// Forwards to onWaitStart; the paired callbackWaitStop forwards to onWaitStop in the same
		// way.
		if (mWebView.mBinbEventHandler != null) {
			mWebView.post(new Runnable() {
				public void run() {
					mWebView.mBinbEventHandler.onWaitStart();
				}
            });
		}
	}

  	/**
     * 処理終了の情報をビューワ内から出す
     */
	@android.webkit.JavascriptInterface
	public void callbackWaitStop() {
		Log.i("BinB App ", "callbackWaitStop");
		if (mWebView.mBinbEventHandler != null) {
			mWebView.post(new Runnable() {
				public void run() {
					mWebView.mBinbEventHandler.onWaitStop();
				}
            });
		}
	}

  	/**
     * メニュータップ時のコールバックを設定する
     */
	@android.webkit.JavascriptInterface
	public void setMenu(String callbackFunctionName) {
		Log.i("BinB App ", "setMenu");
		mWebView.post(new Runnable() {
			public String jString = "";

			public void run() {

				int readerMode = mWebView.getReaderMode();
				String jscript = "javascript:window.BBAppSetMenu(\"" + jString + "\");";
				switch( readerMode ) {
					case 0:
						break;
					case 1:
					 	jscript = "javascript:document.getElementById('binb').contentWindow.BBAppSetMenu(\"" + jString + "\");";
			            break;
				}
				mWebView.loadUrl(jscript);
			}
			public Runnable setArg(String s) {
				// The function name is escaped like JSON text and passed to BBAppSetMenu as a
				// string, not called directly.
				jString = BinBJaveScriptInterface.escapeJsonString(s);
				return this;
			}
		}.setArg(callbackFunctionName));
	}

  	/**
     * メニューが選択されたことを通知する
     */
	@android.webkit.JavascriptInterface
	public void callbackSelectMenu(String data) {
		Log.i("BinB App ", "callbackSelectMenu:" + data);
		if (mWebView.mBinbEventHandler == null) {
			return;
		}

		BinBMemo memo = null;
		// cmd defaults to 0 when absent. Memo is required as in callbackDispMemo, and bad data
		// posts nothing.
		int cmd = 0;

		try {
			JSONObject json = new JSONObject(data);
			memo = new BinBMemo();

			if (json.has("SelStr")) {
				memo.mSelectedString = json.getString("SelStr");
			}
			if (json.has("Pos")) {
				memo.mPos = json.getInt("Pos");
			}
			if (json.has("cmd")) {
				cmd = json.getInt("cmd");
			}

			memo.fromJSON(new JSONObject(json.getString("Memo")));
		} catch (JSONException e) {
			return;
		}

		// Memo and command are passed together to onSelectMenu on the UI thread.
		mWebView.post(new Runnable() {
			BinBMemo m = null;
			int n = 0;

			public Runnable setArg(BinBMemo mem, int c) {
				m = mem;
				n = c;
				return this;
			}

			public void run() {
				mWebView.mBinbEventHandler.onSelectMenu(m, n);
			}
		}.setArg(memo, cmd));
	}

	@android.webkit.JavascriptInterface
	public void callbackExit(String url) {
	}

}
