/*
 * Downloads book content and BinB core updates from remote servers on background threads, and
 * reports progress and results to caller callbacks on the Android main thread. A BinBServer is
 * built from settings that hold the SWS base URL and optional basic-auth credentials.
 * downloadContent creates a ContentDownloadTask, runs it and registers it in a static map keyed by
 * content ID. The task fetches content info and saves it as bookInfo.txt, then fetches a file list
 * and downloads each file into a per-content work directory, keeping progress in dlinfo.js so a
 * later run can resume. checkBinBCoreUpdate and updateBinBCore run separate tasks that compare
 * version numbers and fetch a zip into a temp folder.
 */
package jp.co.gartevex.binb.app.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BinBサーバー処理クラス
 */
public final class BinBServer {
	/** アプリダウンロード権限取得APIコマンド */
	static final String GET_APPDL_AUTHORITY_API	= "bibGetAppDlAuthority";

	/** 書籍情報API呼び出しコールバック関数 */
	static final String BOOKINFO_CALLBACK_FUNCTION_BEGIN = "BBAppGetCntntInfoOK(";
	/**
	 * Together with the BEGIN string this wraps the raw content-info JSON, so bookInfo.txt holds
	 * text of the form BBAppGetCntntInfoOK({...}) rather than bare JSON.
	 */
	static final String BOOKINFO_CALLBACK_FUNCTION_END = ")";

	/** コンテンツダウンロードタスク */
	private static Map<String,ContentDownloadTask> contentDownloadingTasks = new ConcurrentHashMap<String, ContentDownloadTask>();
	/** コンテンツダウンロードタスクの登録 */
	static void addContentDownloadTask(ContentDownloadTask task){
		// Keyed by mCid, so registering a second task for the same content ID replaces the earlier
		// entry; the map is static, so every BinBServer instance shares the same set of tasks.
		contentDownloadingTasks.put(task.mCid, task);
	}
	static void removeContentDownloadTask(String cid){
		// Called by a task itself once its download loop finishes successfully; failed or
		// cancelled tasks stay in the map with dlDone set.
		contentDownloadingTasks.remove(cid);
	}
	/**
	 * Returns null when no task was ever registered for cid or when a successful run has already
	 * removed itself.
	 */
	public static ContentDownloadTask getDownloadTask(String cid){
		return contentDownloadingTasks.get(cid);
	}
	/**
	 * Only sets each task's stop flag; a task notices it at its next check (per line read, per
	 * chunk, per file), so the 500 ms sleep gives running loops time to reach that point. The
	 * sleep is skipped when no task is registered, and entries stay in the map.
	 */
	public static void stopAllDownloadTask(){
		boolean flag = false;
		for( Map.Entry<String,ContentDownloadTask> task : contentDownloadingTasks.entrySet() ){
			task.getValue().stopDownload();
			flag = true;
		}
		if( flag ){
			try {
				Thread.sleep(500);
			} catch(InterruptedException e) {
			}
		}
	}
	/**
	 * Same as the one-argument form, but with remove true the map is cleared right after flagging
	 * and before the sleep, so getDownloadTask returns null at once even while worker threads are
	 * still winding down.
	 */
	public static void stopAllDownloadTask(boolean remove){
		boolean flag = false;
		for( Map.Entry<String,ContentDownloadTask> task : contentDownloadingTasks.entrySet() ){
			task.getValue().stopDownload();
			flag = true;
		}
		if( remove ) contentDownloadingTasks.clear();
		if( flag ){
			try {
				Thread.sleep(500);
			} catch(InterruptedException e) {
			}
		}
	}
	/**
	 * Does nothing for an unknown cid. The entry stays registered, so downloadContent keeps
	 * refusing a new task for this cid until the old thread returns and sets dlDone.
	 */
	public static void stopDownloadTask(String cid){
		ContentDownloadTask task = contentDownloadingTasks.get(cid);
		if( task != null ) task.stopDownload();
	}
	/**
	 * With remove true the entry is dropped at once, so downloadContent can start a fresh task for
	 * the same cid even while the stopped thread is still running.
	 */
	public static void stopDownloadTask(String cid,boolean remove){
		ContentDownloadTask task = contentDownloadingTasks.get(cid);
		if( task != null ){
			task.stopDownload();
			if( remove ){
				contentDownloadingTasks.remove(cid);
			}
		}
	}

    /** ワークディレクトリ以下の「xxx/cnt/yyy.jpg」と「xxx/cnt/zzz.jpg」を比較し、最後の「/」までが一致しているかどうかを返す */
    static boolean cmpImageName(String src, String dst)
    {
    	int srcSlashIndex = src.lastIndexOf("/");
    	int dstSlashIndex = dst.lastIndexOf("/");
    	// A path without any slash never matches. Example: "a/cnt/1.jpg" and "a/cnt/2.jpg" both
    	// cut to "a/cnt" and return true; "a/cnt/1.jpg" against "b/cnt/1.jpg" returns false.
    	if(srcSlashIndex<0 || dstSlashIndex<0) return false;
		return src.substring(0, srcSlashIndex).equals(dst.substring(0, dstSlashIndex));
    }

	/**
	 * Used by BinBCoreUpdateTask: onUpdate is posted once per chunk read and onDone once with the
	 * final result, both on the main looper.
	 */
	public interface IBinBNetworkCallback {
		/** ダウンロード進捗状況取得 */
		abstract void onUpdate(BinBNetworkResult result);
		/** ダウンロード完了時呼び出し関数 */
		abstract void onDone(BinBNetworkResult result);
	}

	/**
	 * Non-static inner class, so instances can only be made through an enclosing BinBServer. Every
	 * constructor passes -1 and the code to BinBAsyncResult; mErrorCode stays 0 unless the
	 * seven-argument constructor is used.
	 */
	public class BinBNetworkResult extends BinBAsyncResult {

		/**
		 * Each failure site in the tasks passes its own number here so callers can tell them
		 * apart; success and cancel results leave it at 0.
		 */
		int		 mErrorCode = 0;
		long     mTotal     = 0;
		long     mDone      = 0;
		float    procRate   = 0;
		String   mDestination = "";
		String   mURL = "";

	    public BinBNetworkResult(BinBResultCode code,long total, long done, String destination,String url) {
			super(-1,code,"");
			mTotal = total;
			mDone = done;
			mDestination = destination;
			mURL = url;
		}

		public BinBNetworkResult(BinBResultCode code,long total, long done, String destination,String url,String message) {
			super(-1,code,message);
			mTotal = total;
			mDone = done;
			mDestination = destination;
			mURL = url;
		}

		public BinBNetworkResult(BinBResultCode code,long total, long done, String destination,String url,String message,int errorCode) {
			super(-1,code,message);
			mTotal = total;
			mDone = done;
			mDestination = destination;
			mErrorCode = errorCode;
			mURL = url;
		}

		public int getErrorCode(){ return mErrorCode; }
	    public long  getTotal() { return mTotal; }
	    public long  getDoneSize() { return mDone; }
	    /**
	     * Recomputes the fraction on each call and caches it in procRate. Example: mDone 250 of
	     * mTotal 1000 gives 0.25; a total of 0 yields 0 instead of dividing by zero.
	     */
	    public float getProcRate() {
	    	if( mTotal == 0 ) procRate = 0;
	    	else procRate = (float)((double)mDone / (double)mTotal);
	    	return procRate;
	    }
	    public String  getDestination() { return mDestination; }
	    public String  getURL() { return mURL; }
	}

	/**
	 * mReadable is copied from DownloadFileInfo.mReadable when the result is built; it turns true
	 * once the priority pages picked from the table of contents have been fetched.
	 */
	public class BinBContentDownloadResult extends BinBNetworkResult {
		boolean mReadable = false;

	    public BinBContentDownloadResult(BinBResultCode code,long total, long done, String destination,String url,boolean readable) {
			super(code,total,done,destination,url);
			mReadable = readable;
		}

		public BinBContentDownloadResult(BinBResultCode code,long total, long done, String destination,String url,boolean readable,String message) {
			super(code,total,done,destination,url,message);
			mReadable = readable;
		}

		public BinBContentDownloadResult(BinBResultCode code,long total, long done, String destination,String url,boolean readable,String message,int errorCode) {
			super(code,total,done,destination,url,message,errorCode);
			mReadable = readable;
		}

		public boolean getReadable(){ return mReadable; }
	}

	public interface IBinBCoreCheckCallback {
		/** チェック完了時呼び出し関数 */
		abstract void onDone(BinBCoreCheckResult result);
	}
	/**
	 * Filled by BinBCoreUpdateCheckTask. Its mURL holds the check API URL, which
	 * BinBCoreUpdateTask uses as the base for resolving mLatestVersionURL.
	 */
	public class BinBCoreCheckResult extends BinBNetworkResult {
		boolean mExistLatestVersion = false;
		String  mLatestVersionString = "";
		String  mLatestVersionURL = "";
		long	mCoreFileSize = 0;

		public   BinBCoreCheckResult(BinBResultCode code,long total, long done, String destination,String url) {
			super(code,total,done,destination,url);
		}
		public   BinBCoreCheckResult(BinBResultCode code,long total, long done, String destination,String url,String message) {
			super(code,total,done,destination,url,message);
		}
		public   BinBCoreCheckResult(BinBResultCode code,long total, long done, String destination,String url,String message,int errorCode) {
			super(code,total,done,destination,url,message,errorCode);
		}
		public   boolean existsLatestVersion(){ return mExistLatestVersion; }
		public   String getLatestVersionString() { return mLatestVersionString; }
		public   String getLatestVersionURL() { return mLatestVersionURL; }
		public   long getCoreFileSize() { return mCoreFileSize; }
		@Override
		public BinBCoreCheckResult clone(){
			BinBCoreCheckResult result = new BinBCoreCheckResult(mResultCode,mTotal,mDone,mDestination,mURL,mMessage,mErrorCode);
			result.mLatestVersionString = new String(mLatestVersionString);
			result.mLatestVersionURL = new String(mLatestVersionURL);
			result.mExistLatestVersion = mExistLatestVersion;
			result.mCoreFileSize = mCoreFileSize;
			return result;
		}

	}

	/**
	 * onUpdate is posted after each content file attempt and onDone once with the final result;
	 * both reach the caller through the task's main-looper Handler.
	 */
	public interface IBinBContentDownloadCallback {
		/** ダウンロード進捗状況取得 */
		abstract void onUpdate(BinBContentDownloadResult result);
		/** ダウンロード完了時呼び出し関数 */
		abstract void onDone(BinBContentDownloadResult result);
	}

	/**
	 * getSrc supplies a substring that is matched against file paths in the list; onLoad runs on
	 * the download thread after a matching file has been attempted or was already complete.
	 */
	interface IDownloadInterrputFileCallback {
		String getSrc();
		void onLoad();
	}

	/**
	 * Webサーバクラス
	 */
	class SWS {
	    URL mURL = null;
	}

	/**
	 * Webサーバクラス
	 */
	class SBC {
	    /**
	     * The constructor leaves this null. downloadContent copies it into each task, whose
	     * doInBackground then takes the SBC URL from settings or, when still null, from the
	     * content info.
	     */
	    URL mURL = null;
	}

	public SWS sws = null;
	public SBC sbc = null;

	/** ユーザーID */
	String mUserID = "";
	/** コンテキスト */
	Context mContext = null;
	/** サーバー設定(SBC/SWS) */
	BinBSetting mBinBSetting = null;

	/** ベーシック認証文字列 */
	String mBasicAuthentication = "";

	/**
	 * BinBサーバー初期化
	 * @param context コンテキスト
	 * @param uid ユーザーID
	 * @param bsetting サーバー設定
	 *
	 * @exception MalformedURLException URLが無効な場合
	 */
	public BinBServer(Context context,String uid,BinBSetting bsetting) throws MalformedURLException
	{
		// A null user ID is normalised to the empty string so later string use does not fail.
		mUserID = uid;
		if(mUserID==null) mUserID = "";
		sws = new SWS();
		// The URL is parsed first and the exception rethrown, so a malformed SWS URL aborts
		// construction before sbc, context and settings are stored.
		try {
			sws.mURL = new URL(bsetting.mSWSURL);
		} catch (MalformedURLException e) {
			throw e;
		}
		sbc = new SBC();
		mContext = context;
		mBinBSetting = bsetting;
		// 基本認証設定
		if( !bsetting.getBasicUser().equals("") ){
			// Only set when a basic user is configured; every request builder checks
			// mBasicAuthentication against "" before adding the header. Example: user "u" and pass
			// "p" encode "u:p" to "dTpw", without line breaks due to NO_WRAP.
			String authority = bsetting.getBasicUser() + ":" + bsetting.getBasicPass();
			mBasicAuthentication = Base64.encodeToString(authority.getBytes(), Base64.NO_WRAP);
		}
    }

	/** バックグランドタスクでホントの処理 */
	class ContentDownloadTask {
		/** コンテンツ情報取得API */
		public static final String GET_CONTENT_INFO_API	= "bibGetCntntInfo";
		/** コンテンツ取得API */
		public static final String GET_DOWNLOAD_CONTENT_API	= "sbcGetDlCntnt";
		/** ダウンロードコンテンツチェックAPI */
		public static final String CHECK_DOWNLOAD_CONTENT_API	= "sbcChkDlCntnt";

		/**
		 * downloadContent fills mCallback, both URLs, the token, mCid and mOptionQuery before
		 * execute; doInBackground reads them on the worker thread and appends mCid to mWorkDir, so
		 * each task is executed once.
		 */
		IBinBContentDownloadCallback  mCallback = null;
		/** ユーザーID */
		String mSuid = "";
		/** トークンキー */
		String mTokenKey = "";
		/** トークン */
		String mToken = "";
		/** コンテンツタイムスタンプ */
		String mContentDate = "";
		/** コンテンツID */
		String mCid = "";
		/** 認証用のトークン */
		String mAppAuthToken = "";
		/** sbc URL */
		URL mSbcURL = null;
		/** sws URL */
		URL mSwsURL = null;
		/** オプションクエリ */
		String mOptionQuery = "";
		/** ダウンロード停止フラグ */
		Boolean		 mStopDL = false;
		/** スクリプトファイル拡張子 */
		String mCgiExt = ".php";
		/**
		 * Both script extensions are overwritten from settings at the start of doInBackground; the
		 * ".php" defaults only matter before that.
		 */
		String mSbcExt = ".php";
		/** ワークディレクトリ */
		String mWorkDir = "";
		/** ダウンロードファイル情報 */
		DownloadFileInfo mDownloadFiles = null;
		/**
		 * Set by the worker right after doInBackground returns; downloadContent reads it to decide
		 * whether a registered task is still busy.
		 */
		private boolean dlDone = false;
		/**
		 * Bound to the main looper, so progress and completion callbacks run on the UI thread no
		 * matter which thread posts them.
		 */
		Handler handler = new Handler(Looper.getMainLooper());
		/** 追加する interrupt file 一覧 */
		List<IDownloadInterrputFileCallback> mDIFCs = new CopyOnWriteArrayList<IDownloadInterrputFileCallback>();

		public ContentDownloadTask(Context con){
			// Starts as the app's files directory; doInBackground appends "/reader2/book/<cid>" to
			// it.
			mWorkDir = con.getFilesDir().toString();
		}
		public void execute(){
            // One single-thread executor per run; shutdown right after submit lets the submitted
            // job finish and then releases the thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new AsyncRunnable());
            executor.shutdown();
		}

		class AsyncRunnable implements Runnable
		{
			private BinBContentDownloadResult result;

	        public void run()
	        {
	            result = doInBackground();
	            // dlDone is set before onPostExecute is posted, so a new download for the same cid
	            // can be accepted as soon as background work ends, even before the callback is
	            // delivered.
	            dlDone = true;
	            handler.postDelayed(new Runnable(){
	                public void run() {
	                    onPostExecute(result);
	                }
	            },0);
	        }
		}
		void publishProgress(BinBContentDownloadResult result) {
			// Wrapped in a two-element array to match the varargs onProgressUpdate, which reads
			// only index 0.
			final BinBContentDownloadResult[] p = new BinBContentDownloadResult[] {result,null};
			handler.post(new Runnable(){
                public void run() {
                    onProgressUpdate(p);
                }
            });
		}

		/**
		 * The callback is registered even when no match is found. Returns -1 while the file list
		 * is not yet loaded, else the index of the queued file or -1 from DownloadFileInfo; a
		 * queued file is taken ahead of normal order in the download loop.
		 */
		public int addInterruptFile(String src,IDownloadInterrputFileCallback callback){
			mDIFCs.add(callback);
			DownloadFileInfo files = mDownloadFiles;
			return files == null ? -1 : files.addInterruptFile(src);
		}
		public boolean isReadyForRead(){
			// False until doInBackground has loaded or created the file list, then mirrors its
			// mReadable flag.
			if( mDownloadFiles == null ) return false;
			return mDownloadFiles.mReadable;
		}
		public void stopDownload(){
			// Only raises the flag; the loops in doInBackground test it and return a Cancel
			// result, saving dlinfo.js where file state exists so the next run resumes.
			synchronized(mStopDL){
				mStopDL = true;
			}
		}

		String getCntntInfo(){
			return "";
		}

		void sleepThread(long msec)
		{
			// Interruption is swallowed, so the sleep may end early without any signal to the
			// caller.
			try {
				Thread.sleep(msec);
			} catch(InterruptedException e) {
			}
	    }

		private boolean isInWorkDir(File base, String path) {
			try {
				// Both sides are canonicalised, which resolves ".." and symlinks, and the base
				// gets a trailing separator so a sibling like ".../42x" cannot pass as ".../42".
				// Example: path "../41/a.jpg" under ".../book/42" resolves outside and returns
				// false; an IOException also gives false.
				String basePath = base.getCanonicalPath() + File.separator;
				return new File(base, path).getCanonicalPath().startsWith(basePath);
			} catch (IOException e) {
				return false;
			}
		}

		private boolean fileCopy(File in, File out) {
			FileChannel inChannel = null;
			FileChannel outChannel = null;
			try {
				// Copies the whole input in one transferTo call; any open or I/O failure prints
				// the trace and returns false, and both channels are closed in finally either way.
				inChannel = new FileInputStream(in).getChannel();
				outChannel = new FileOutputStream(out).getChannel();
				inChannel.transferTo(0, inChannel.size(), outChannel);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} finally {
				if (inChannel != null) {
					try {
						inChannel.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (outChannel != null) {
					try {
						outChannel.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return true;
		}

		/** ダウンロードタスクの実体 */
		BinBContentDownloadResult doInBackground(Void... unused)
		{
			// Runs slightly below normal background priority so downloads give way to UI work.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);
			URL url = null;
			InputStream is = null;
			// Example: cid "B001" gives "<filesDir>/reader2/book/B001"; the token key and both
			// script extensions are then read from settings for this cid.
			mWorkDir += "/reader2/book/" + mCid;
			mTokenKey = mBinBSetting.getTokenKey(mCid);
			mCgiExt = mBinBSetting.getSWSApiExt();
			mSbcExt = mBinBSetting.getSBCApiExt();
			String wkdir = mWorkDir;
			// 作業ディレクトリ
			File workDirHandle = new File(wkdir);

			// ダウンロードファイル一覧情報あるか
			mDownloadFiles = loadDownloadInfo();
			// Without a readable dlinfo.js any existing directory is treated as partial, deleted
			// and recreated with an empty list; with one whose mDone is set, Success is returned
			// at once with no network access.
			boolean bResume = true;
			if( mDownloadFiles == null ){
				if( workDirHandle.exists() ){
					// 途中状態なので、リソースフォルダを削除
					BinBUtility.deleteFileR(workDirHandle);
					workDirHandle.delete() ;
				}
				workDirHandle.mkdir();
				// 作成
				mDownloadFiles = new DownloadFileInfo();
				bResume = false;
			}
			else if( mDownloadFiles.mDone ){
		    	// すべて完了
	          	return new BinBContentDownloadResult(BinBResultCode.Success,0,0,mWorkDir,"",mDownloadFiles.mReadable);
			}

			// Installed as the process-wide default handler; cookies from the content-info
			// response are later joined into cookieString and sent by hand on SBC requests.
			CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
			CookieHandler.setDefault(cookieManager);
			String appenv = "";
			String cntInfo;
			String cookieString;
			int serverType = 0;
			try{
				// URL作成
				String cgiUrl = "?cid=" + mCid + "&k=";
				// URLEncoder produces form encoding; the replacements turn it into percent
				// encoding. Example: "a b*~" encodes to "a+b*%7E" and ends as "a%20b%2A~". The
				// same chain is applied to the app auth token.
				appenv = URLEncoder.encode(mTokenKey, "UTF-8");
				appenv = appenv.replace("+", "%20");
				appenv = appenv.replace("*", "%2A");
				appenv = appenv.replace("%7E", "~");
				cgiUrl += appenv;
				cgiUrl += "&aat=" + URLEncoder.encode(mAppAuthToken, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");

				// The current time makes every request URL distinct, so no cached response is
				// reused.
				cgiUrl += "&dummy=" + System.currentTimeMillis();
				cgiUrl += mOptionQuery;
				// The SWS base is joined by plain concatenation, so it needs a trailing slash.
				// Example: a base ending in "/api/" gives
				// ".../api/bibGetCntntInfo.php?cid=...&k=...&aat=...&dummy=...".
				String url_string = mSwsURL.toString() + GET_CONTENT_INFO_API + mCgiExt + cgiUrl;
				url = new URL(url_string);
				HttpURLConnection urlConnection = null;
				JSONObject jsonObj;
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoInput(true);
				InputStreamReader isReader;
				BufferedReader bufferReader;
				StringBuilder builder;
				String data;
				String updateTimeTag = "";

				// Basic認証
				if( !mBasicAuthentication.equals("") )
				{
					urlConnection.setRequestProperty("Authorization", "Basic " + mBasicAuthentication);
				}
				// Token認証
				if( !mAppAuthToken.equals("") )
				{
					// When basic auth already occupies Authorization, the JWT moves to
					// X-Authorization; otherwise it goes in Authorization itself.
					if( !mBasicAuthentication.equals("") ){
						urlConnection.setRequestProperty("X-Authorization", "JWT " + mAppAuthToken);
					}
					else{
						urlConnection.setRequestProperty("Authorization", "JWT " + mAppAuthToken);
					}
				}

				urlConnection.connect();
				// Any status other than 200 ends the task with error code 1 before the body is
				// read.
				if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return new BinBContentDownloadResult(BinBResultCode.Failed,0,0,mWorkDir,
							url.toString(),mDownloadFiles.mReadable,"\u30b5\u30fc\u30d0\u30fc\u3078\u306e\u63a5\u7d9a\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002@" + mCid,1);
				}
				is = urlConnection.getInputStream();
				isReader = new InputStreamReader(is);
				bufferReader = new BufferedReader(isReader);
				builder = new StringBuilder();
				while ((data = bufferReader.readLine()) != null) {
					// The stop flag is tested once per line read, so a stop during a slow response
					// ends with a Cancel result.
					synchronized(mStopDL){
						if( mStopDL ){
							bufferReader.close();
							urlConnection.disconnect();
			 	          	return new BinBContentDownloadResult(BinBResultCode.Cancel,0,0,mWorkDir,
			 	          			url.toString(),mDownloadFiles.mReadable,"\u51e6\u7406\u304c\u4e2d\u65ad\u3055\u308c\u307e\u3057\u305f\u3002@" + mCid,0);
						}
					}
					builder.append(data);
				}
				bufferReader.close();
				cntInfo = builder.toString();
				jsonObj = new JSONObject(cntInfo);
				// A body whose "result" is not 1 fails with code 2; later missing keys such as
				// items, ShopUserID or p raise JSONException and map to code 6.
				if (jsonObj.getInt("result") != 1) {
					urlConnection.disconnect();
					return new BinBContentDownloadResult(BinBResultCode.Failed,0,0,mWorkDir,
							url.toString(),mDownloadFiles.mReadable,"\u30c7\u30fc\u30bf\u306e\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002@" + mCid + " : " + jsonObj.getInt("result"),2);
				}
				JSONArray jarray = jsonObj.getJSONArray("items");
				mSuid = jsonObj.getString("ShopUserID");
				// Only the first entry of items is used for the token, content date, contents
				// server and server type.
				mToken = jarray.getJSONObject(0).getString("p");
				// コンテンツバージョン
				updateTimeTag = "";
				if( jarray.getJSONObject(0).has("ContentDate") ){
					updateTimeTag = jarray.getJSONObject(0).getString("ContentDate");
				}
				// A missing or empty ContentDate becomes "0"; the value is sent as dmytime on
				// every SBC request.
				if( updateTimeTag.equals("") ){
					updateTimeTag = "0";
				}
				mContentDate = updateTimeTag;
				// A non-empty SBC URL from settings takes priority over any URL the task was
				// given.
				if( mBinBSetting.getSBCURL() != null && mBinBSetting.getSBCURL().length() > 0 ){
	    			mSbcURL = new URL(mBinBSetting.getSBCURL());
	    		}
	    		if( mSbcURL == null ){
	    			String contentsServer = jarray.getJSONObject(0).getString("ContentsServer");
	    			if( contentsServer.charAt(contentsServer.length()-1) != '/' ){
	    				contentsServer += "/";
	    			}
	    			// Used only while mSbcURL is still null: a trailing slash is added and
	    			// ContentsServer is resolved against the info URL, so a relative server path
	    			// becomes absolute.
	    			mSbcURL = new URL(url,contentsServer);
	    		}
	    		// Stays 0 when ServerType is absent; 2 selects the "raw" URL form, and only 0 or 2
	    		// enter the file download loop.
	    		if( jarray.getJSONObject(0).has("ServerType") ){
	    			serverType = jarray.getJSONObject(0).getInt("ServerType");
		    	}
				// Wrapped only after parsing, so the JSON parser saw the bare body.
				cntInfo = BOOKINFO_CALLBACK_FUNCTION_BEGIN + cntInfo + BOOKINFO_CALLBACK_FUNCTION_END;
				// 成功
				List<String> cookies = urlConnection.getHeaderFields().get("Set-Cookie");
				// Only the first cookie parsed from each Set-Cookie header is stored; the join
				// uses each HttpCookie's string form separated by ";".
				if( cookies != null ) {
				    for( String cookie : cookies ) {
				    	cookieManager.getCookieStore().add(null,HttpCookie.parse(cookie).get(0));
				    }
				}
		    	cookieString = TextUtils.join(";", cookieManager.getCookieStore().getCookies());
				urlConnection.disconnect();
			} catch (MalformedURLException e) {
            	return new BinBContentDownloadResult(BinBResultCode.Failed,0,0,mWorkDir,
	  	          			url!=null?url.toString():"",mDownloadFiles.mReadable,"\u30b5\u30fc\u30d0\u30fc\u3078\u306e\u63a5\u7d9a\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002@" + mCid,3);
			} catch (ProtocolException e) {
            	return new BinBContentDownloadResult(BinBResultCode.Failed,0,0,mWorkDir,
	  	          			url!=null?url.toString():"",mDownloadFiles.mReadable,"\u30b5\u30fc\u30d0\u30fc\u3078\u306e\u63a5\u7d9a\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002@" + mCid,4);
			} catch (IOException e) {
            	return new BinBContentDownloadResult(BinBResultCode.Failed,0,0,mWorkDir,
	  	          			url!=null?url.toString():"",mDownloadFiles.mReadable,"\u30b5\u30fc\u30d0\u30fc\u3078\u306e\u63a5\u7d9a\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002@" + mCid,5);
			} catch (JSONException e) {
            	return new BinBContentDownloadResult(BinBResultCode.Failed,0,0,mWorkDir,
	  	          			url!=null?url.toString():"",mDownloadFiles.mReadable,"\u30c7\u30fc\u30bf\u306e\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002@" + mCid,6);
			}

			// 書籍情報の保存
			File bookInfoFile = new File(workDirHandle,"bookInfo.txt");
			try{
				// FreeReaderの場合はServerTypeを0として保存する
				if( serverType == 2 )
				{
					// Plain text replacement, so it only matches when the body has exactly
					// "ServerType":2 with no spaces.
					cntInfo = cntInfo.replace("\"ServerType\":2", "\"ServerType\":0");
				}
				// Overwrites any earlier bookInfo.txt; closing the writer also closes the stream
				// it wraps.
				FileOutputStream stream = new FileOutputStream(bookInfoFile , false);
				OutputStreamWriter osw = new OutputStreamWriter(stream);
				stream.write(cntInfo.getBytes());
				osw.close();
			} catch (IOException e) {
				return new BinBContentDownloadResult(BinBResultCode.Failed,0,0,mWorkDir,
						url.toString(),mDownloadFiles.mReadable,"\u30b3\u30f3\u30c6\u30f3\u30c4\u30c7\u30fc\u30bf\u306e\u751f\u6210\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002@" + mCid,6);
			}

			try {
				String fileList = "";
				// FreeReaderではファイル一覧を直接取得する
				if( serverType == 2 ){
					// コンテンツバージョン
					fileList = "?dmytime=" + mContentDate;
					// In both branches q is 0 for high image quality and 1 for any other setting.
					if( mBinBSetting.getImageQuality() == BinBSetting.ImageQuality.high ){
						fileList += "&q=0";
					}
					else{
						fileList += "&q=1";
					}
					if( mSuid.length() > 0 ) fileList += "&suid=" + mSuid;
				}
		  		else{
		  			// ダウンロードチェック用URL作成
			        fileList += "?cid=" + mCid + "&p=" + mToken;
			        // Example for non-2 servers: "?cid=C&p=T&suid=S&q=1&dmytime=0"; the suid part
			        // is left out when ShopUserID is empty.
			        if( mSuid.length() > 0 ) fileList += "&suid=" + mSuid;
			        if( mBinBSetting.getImageQuality() == BinBSetting.ImageQuality.high ){
	    				fileList += "&q=0";
	    			}
	    			else{
	    				fileList += "&q=1";
	    			}
			        fileList += "&dmytime=" + mContentDate;
	    		}

            	String str = mSbcURL.toString();
            	// Ensures the base ends in "/" so the endpoint name is appended as a path segment.
            	if(str.lastIndexOf("/") != str.length()-1 ) str += "/";
            	// Server type 2 lists files from "raw" plus the query; every other type uses
            	// sbcChkDlCntnt with the SBC script extension.
            	if( serverType == 2 ){
            		url = new URL(str + "raw" + fileList + mOptionQuery);
            	}
            	else{
            		url = new URL(str + CHECK_DOWNLOAD_CONTENT_API + mSbcExt + fileList + mOptionQuery);
            	}
            	HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
    			urlConnection.setRequestMethod("GET");
    			urlConnection.setDoInput(true);
    			// Basic認証
    			if( !mBasicAuthentication.equals("") )
    			{
    				urlConnection.setRequestProperty("Authorization", "Basic " + mBasicAuthentication);
    			}

    			// coockie
    			if( cookieManager.getCookieStore().getCookies().size() > 0 ) {
    				// cookieString was captured after the content-info call and is sent only when
    				// the store holds at least one cookie.
    				urlConnection.setRequestProperty("Cookie", cookieString);
				}
    			urlConnection.connect();
    			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
    				urlConnection.disconnect();
    				return new BinBContentDownloadResult(BinBResultCode.Failed,0,0,mWorkDir,
    						url.toString(),mDownloadFiles.mReadable,"\u30b5\u30fc\u30d0\u30fc\u3078\u306e\u63a5\u7d9a\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002@" + mCid,258);
    			}
    			is = urlConnection.getInputStream();
    			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(is));
    			StringBuilder builder = new StringBuilder();
    			String data;
    			while ((data = bufferReader.readLine()) != null) {
    				synchronized(mStopDL){
    					if( mStopDL ){
    						bufferReader.close();
    						urlConnection.disconnect();
    						return new BinBContentDownloadResult(BinBResultCode.Cancel,0,0,mWorkDir,
    								url.toString(),mDownloadFiles.mReadable,"\u51e6\u7406\u304c\u4e2d\u65ad\u3055\u308c\u307e\u3057\u305f\u3002@" + mCid,0);
    					}
    				}
    				builder.append(data);
    			}
    			bufferReader.close();
    			JSONObject fileListJson = new JSONObject(builder.toString());
    			// Distinct codes: 258 for a non-200 status, 259 when result is not 1, and 260 when
    			// files is missing or has fewer than two entries.
    			if (fileListJson.getInt("result") != 1) {
    				urlConnection.disconnect();
    				return new BinBContentDownloadResult(BinBResultCode.Failed,0,0,mWorkDir,
    						url.toString(),mDownloadFiles.mReadable,"\u30c7\u30fc\u30bf\u306e\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002@" + mCid,259);
    			}
    			urlConnection.disconnect();
    			if( !fileListJson.has("files") ){
    				return new BinBContentDownloadResult(BinBResultCode.Failed,0,0,mWorkDir,
    						url.toString(),mDownloadFiles.mReadable,"\u30c7\u30fc\u30bf\u306e\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002@" + mCid,260);
    			}
    			if( fileListJson.getJSONArray("files").length() < 2 ){
    				return new BinBContentDownloadResult(BinBResultCode.Failed,0,0,mWorkDir,
    						url.toString(),mDownloadFiles.mReadable,"\u30c7\u30fc\u30bf\u306e\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002@" + mCid,260);
    			}
    			// バージョンが変わっていればファイル一覧を作り直す
    			String version = fileListJson.getString("version");
    			// A resumed list is dropped when the server version differs, so every file is
    			// fetched again; the new version is stored in either case.
    			if( bResume && !mDownloadFiles.mVersion.equals(version) ){
    				mDownloadFiles = new DownloadFileInfo();
    				bResume = false;
    			}
    			mDownloadFiles.mVersion = version;
    			if( !bResume ){
    				JSONArray files = fileListJson.getJSONArray("files");
    				for( int idx = 0 ; idx < files.length() ; idx++ ){
    					JSONObject fData = files.getJSONObject(idx);
    					String path = fData.getString("path");
    					int size = fData.has("size") ? fData.getInt("size") : 0;
    					// Entries ending in "/.index" and any path that resolves outside the work
    					// directory are skipped; the size value is read but addFile ignores it.
    					if( !path.endsWith("/.index") && isInWorkDir(workDirHandle, path) ){
    						mDownloadFiles.addFile(path, size);
    					}
    				}
    				// Sorting happens only for a new list; a resumed list keeps its saved order.
    				mDownloadFiles.sortList();
    			}
    			synchronized(mStopDL){
    				if( mStopDL ){
    					return new BinBContentDownloadResult(BinBResultCode.Cancel,0,0,mWorkDir,
    							url.toString(),mDownloadFiles.mReadable,"\u51e6\u7406\u304c\u4e2d\u65ad\u3055\u308c\u307e\u3057\u305f\u3002@" + mCid,0);
    				}
    			}
    			// A fixed 500 ms pause after the list is ready and before file downloads begin.
    			sleepThread(500);

				// ダウンロードルーチン
    			if( serverType == 0 || serverType == 2 ){
    				// A copy of the files not yet done; moving entries within it does not change
    				// mFiles or its saved order. Server types other than 0 and 2 skip this block
    				// and go straight to success.
    				ArrayList<DownloadFileInfo.FileInfo> remainingFiles = mDownloadFiles.getRemainingFileList();
    				// Receives page names from BinBUtility.genContentJs; the loop takes pages[0]
    				// and shifts the rest left, so only the three slots are consulted.
    				String[] pages = new String[3];
    				boolean genContentsJs = false;
    				boolean tocChecked = false;
    				int pageCount = 0;
    				while( remainingFiles.size() > 0 ){
    					// Checked once per file; a stop here saves dlinfo.js and returns Cancel
    					// with file counts as total and done.
    					synchronized(mStopDL){
    						if( mStopDL ){
    							saveDownloadInfo();
    				          	return new BinBContentDownloadResult(BinBResultCode.Cancel,mDownloadFiles.mTotalFileSize,mDownloadFiles.mTotalDownloadedSize,mWorkDir
    				          			,url!=null?url.toString():"",mDownloadFiles.mReadable
    				          			,"\u51e6\u7406\u304c\u4e2d\u65ad\u3055\u308c\u307e\u3057\u305f\u3002@" + mCid,0);
    						}
    					}
    					DownloadFileInfo.FileInfo f = null;
    					// After the table of contents is checked, each pass first looks for a
    					// remaining file whose path contains pages[0] and counts pageCount down
    					// even if none matches; once it reaches 0 the book is marked readable and
    					// the state saved.
    					if( tocChecked ){
    						if( pageCount > 0 ){
    							// 目次から得たページのファイルを優先する
    							for( int idx = 0 ; idx < remainingFiles.size() ; idx++ ){
    								if( remainingFiles.get(idx).mPath.indexOf(pages[0]) >= 0 ){
    									f = remainingFiles.get(idx);
    									remainingFiles.remove(idx);
    									break;
    								}
    							}
    							pageCount--;
    							for( int idx = 0 ; idx < 2 ; idx++ ){
    								pages[idx] = pages[idx + 1];
    							}
    							// No file matched this page name, so the next iteration tries the
    							// following page.
    							if( f == null ) continue;
    						}
    						else{
    							// 読み取り可能な状態になった
    							mDownloadFiles.mReadable = true;
    							saveDownloadInfo();
    						}
    					}
    					boolean instantInterrupt = false;
    					// An interrupt file is taken only when no priority page was chosen this
    					// pass; instantInterrupt marks that its callbacks must be notified and
    					// that it is not requeued on failure.
    					if( f == null && (f = mDownloadFiles.getInterruptFile()) != null ){
    						Log.i("BinB App", "Interrput @ " + f.mPath);
    						instantInterrupt = true;
    					}
    					// Default order: head of the remaining list, which after sorting holds the
    					// shallowest paths first.
    					if( f == null ){
    						f = remainingFiles.get(0);
    						remainingFiles.remove(0);
    					}
    					// Already completed, for example an interrupt file fetched earlier or a
    					// resumed entry; its matching interrupt callback still fires so a waiting
    					// caller is released.
    					if( f.mDone ){
    						if( instantInterrupt ){
    							// インターラプトファイルへ通知し、完了にする
    							IDownloadInterrputFileCallback loaded = null;
    							for(IDownloadInterrputFileCallback idifc : mDIFCs){
    								if( f.mPath.indexOf(idifc.getSrc()) >= 0 ){
    									idifc.onLoad();
    									loaded = idifc;
    									break;
    								}
    							}
    							if( loaded != null ) mDIFCs.remove(loaded);
    						}
    						continue;
    					}
    					// The first time a file inside a subdirectory comes up while the book is
    					// not readable, genContentJs runs against what is already on disk;
    					// shallower files are downloaded before this point because of the sort.
    					if( !mDownloadFiles.mReadable && !tocChecked && f.mPath.indexOf("/") > 0 ){
    						// 目次データを作成し、読み取りに必要なページを取得する
    						pageCount = BinBUtility.genContentJs(wkdir, false, null, pages );
    						genContentsJs = true;
    						tocChecked = true;
    						// When page names were found, the current file goes to the back of the
    						// list and the loop restarts so those pages are fetched first.
    						if( pageCount > 0 ){
    							remainingFiles.add(f);
    							continue;
    						}
    					}

    					BinBContentDownloadResult result = null;
    					FileOutputStream outputStream = null;

    					// ファイルをワークディレクトリ以下に一時ファイルとして作成して、データを保存する
    					try {
    		            	// Type 2 example: base + "raw/" + path + "?dmytime=0&suid=S" + option
    		            	// query.
    		            	if( serverType == 2 ){
    		            		// コンテンツバージョン
    		            		String rawcont = f.mPath;
    		            		rawcont += "?dmytime=" + mContentDate;
    		            		if( mSuid.length() > 0 ) rawcont += "&suid=" + mSuid;
    		            		rawcont += mOptionQuery;
    		            		rawcont = mSbcURL.toString() + "raw/" + rawcont;
    							url = new URL(rawcont);
    						}
    		  				else{
    		  					// Other types ask sbcGetDlCntnt for one file by passing its path
    		  					// as src along with cid and token.
    		  					String rawcont = "?cid=" + mCid + "&p=" + mToken;
    		      				rawcont += "&src=" + f.mPath;
    		      				rawcont += mOptionQuery;
    		      				if( mSuid.length() > 0 ) rawcont += "&suid=" + mSuid;
    		      				rawcont += "&dmytime=" + mContentDate;
    		                	url = new URL( mSbcURL.toString() + GET_DOWNLOAD_CONTENT_API + mSbcExt + rawcont );
    						}
    		            	HttpURLConnection fileConnection = (HttpURLConnection) url.openConnection();
    		            	fileConnection.setRequestMethod    ("GET");
    		            	fileConnection.setDoInput    (true);
    		    			// Basic認証
    		    			if( !mBasicAuthentication.equals("") )
    		    			{
    		    				fileConnection.setRequestProperty("Authorization", "Basic " + mBasicAuthentication);
    		    			}
    		    			if( cookieManager.getCookieStore().getCookies().size() > 0 ) {
    		    				fileConnection.setRequestProperty("Cookie", cookieString);
    						}
    		    			fileConnection.connect();
    		    			if (fileConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
    		    				is = fileConnection.getInputStream();
    		    				byte[] tempBuf = new byte[BinBConstants.STREAMING_BUFFER_SIZE];
    		    				// Data lands in "<path>.tmp" first, so an interrupted download
    		    				// never leaves a partial file under the final name; parent
    		    				// directories are created as needed.
    		    				File outFile = new File(wkdir + "/" + f.mPath + ".tmp");
    		    				outFile.getParentFile().mkdirs();
    		    				outputStream = new FileOutputStream(outFile, false);
    		    				int readSize;
    		    				while( (readSize = is.read(tempBuf)) > 0 ) {
    		    					synchronized(mStopDL){
    		    						// On stop the temp file is removed and the file stays not
    		    						// done, so the next run downloads it again.
    		    						if( mStopDL ){
    		    							// ダウンロードリストから削除しない(次回リトライができるため)
    		    							is.close();
    		    							fileConnection.disconnect();
    		    							outputStream.close();
    		    							outFile.delete();
    		    							saveDownloadInfo();
    		    				          	return new BinBContentDownloadResult(BinBResultCode.Cancel,mDownloadFiles.mTotalFileSize,mDownloadFiles.mTotalDownloadedSize,mWorkDir
    		    				          			,url.toString(),mDownloadFiles.mReadable
    		    				          			,"\u51e6\u7406\u304c\u4e2d\u65ad\u3055\u308c\u307e\u3057\u305f\u3002@" + mCid,0);
    		    						}
    		    					}
    		    					outputStream.write(tempBuf,0,readSize);
    		    				}
    		    				fileConnection.disconnect();
    		    				outputStream.flush();
    		    				outputStream.close();
    		    				// 出来上がったファイルを本来の場所に移動する
    		    				String newFileName = wkdir + "/" + f.mPath;
    		    				// Renaming rules: a path containing "M.png" past index 0 is stored
    		    				// with "M_H.png"; any other ".jpg" not already "M_H.jpg" is stored
    		    				// as M_H.jpg in its own directory. Example: "cnt/p1/a.jpg" becomes
    		    				// "<wkdir>/cnt/p1/M_H.jpg"; other files keep their path.
    		    				if( f.mPath.indexOf("M.png") > 0 )
    		    				{
    		    					newFileName = f.mPath.replace("M.png", "M_H.png");
    		    					newFileName = wkdir + "/" + newFileName;
    		    				}
    		    				else if( f.mPath.indexOf("M_H.jpg") < 0 && f.mPath.indexOf(".jpg") > 0 )
    		    				{
    		    					String basePath = "";
    		    					if( f.mPath.lastIndexOf("/") > 0 ){
    		    						basePath = f.mPath.substring(0, f.mPath.lastIndexOf("/") + 1);
    		    					}
    		    					newFileName = wkdir + "/" + basePath + "M_H.jpg";
    		    				}
    		    				// Moves the completed temp file into its final name.
    		    				outFile.renameTo(new File(newFileName));
    		    			}
    		    			else{
    		    				// ダウンロード失敗
    		    				fileConnection.disconnect();
    		    				saveDownloadInfo();
    		    				result = new BinBContentDownloadResult(BinBResultCode.Failed,0,0,mWorkDir,
    		    	  	          			url.toString(),mDownloadFiles.mReadable,"\u30b5\u30fc\u30d0\u30fc\u3078\u306e\u63a5\u7d9a\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002@" + mCid,770);
    		    			}
    		    		} catch (MalformedURLException e) {
    		    			saveDownloadInfo();
    		    			result = new BinBContentDownloadResult(BinBResultCode.Failed,0,0,mWorkDir,
    		    	  	          			url!=null?url.toString():"",mDownloadFiles.mReadable,"\u30b5\u30fc\u30d0\u30fc\u3078\u306e\u63a5\u7d9a\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002@" + mCid,769);
    					} catch (IOException e) {
    						if( outputStream != null ){
    							try { outputStream.close(); } catch (IOException ce) {}
    						}
    						saveDownloadInfo();
    						result = new BinBContentDownloadResult(BinBResultCode.Failed,0,0,mWorkDir,
    				  	          			url!=null?url.toString():"",mDownloadFiles.mReadable,"\u30b5\u30fc\u30d0\u30fc\u3078\u306e\u63a5\u7d9a\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002@" + mCid,772);
    					}
    				    // On success the downloaded count goes up by one, since every file counts
    				    // as size 1, so progress is files done over files listed: 30 of 120 gives
    				    // 0.25. On failure a normal file is put back at index 2 when more than
    				    // three remain, otherwise appended, and the loop goes on.
    				    if(result==null){
    						// An interrupt file that failed is not re-added here, but it is still
    						// in the remaining list if it was undone when the list was built, so
    						// it is retried in normal order.
    						mDownloadFiles.mTotalDownloadedSize++;
    						// 次にいく
    						f.setDone();
    						mDownloadFiles.mProgress = (float)((double)mDownloadFiles.mTotalDownloadedSize / (double)mDownloadFiles.mTotalFileSize);
    			          	result = new BinBContentDownloadResult(BinBResultCode.Processing,mDownloadFiles.mTotalFileSize,mDownloadFiles.mTotalDownloadedSize,mWorkDir,
    			          			url!=null?url.toString():"",mDownloadFiles.mReadable);
    					  	publishProgress(result);
    					}
    				  	else {
    				  		// ファイルダウンロードのリトライ
    				  		if( !instantInterrupt ){	// インターラプトファイルはリストには戻さない
    					  		// ３ファイル目に挿入
    					  		if( remainingFiles.size() > 3 )
    					  			remainingFiles.add(2, f);
    					  		else
    					  			remainingFiles.add(f);
    				  		}
    				  		publishProgress(result);
    				  	}
    					// リストの途中状態を保存
    					saveDownloadInfo();
    					// Runs whether the attempt succeeded or failed; the first callback whose
    					// src occurs in the path is told and then dropped.
    					if( instantInterrupt ){
    						// インターラプトファイルへ通知し、完了にする
    						IDownloadInterrputFileCallback loaded = null;
    						for(IDownloadInterrputFileCallback idifc : mDIFCs){
    							if( f.mPath.indexOf(idifc.getSrc()) >= 0 ){
    								idifc.onLoad();
    								loaded = idifc;
    								break;
    							}
    						}
    						if( loaded != null ) mDIFCs.remove(loaded);
    					}
    					// Short 10 ms pause between files.
    					sleepThread(10);
    				}
    				// When the table of contents was never generated during the loop, for example
    				// on a resumed readable book, it is generated once after all files are in.
    				if( !genContentsJs ){
    					BinBUtility.genContentJs(wkdir, false, null, pages );
    				}
    			}
				// 完了の通知
		    	removeContentDownloadTask(mCid);
				// Marking the list done and saving it lets the next run for this cid return
				// Success straight from dlinfo.js.
				mDownloadFiles.mDone = true;
				saveDownloadInfo();
	          	return new BinBContentDownloadResult(BinBResultCode.Success,0,0,mWorkDir,
	          			"",mDownloadFiles.mReadable);
			} catch (MalformedURLException e) {
				// Errors outside the per-file block, such as from the file-list request or JSON,
				// map to codes 513 to 515.
				return new BinBContentDownloadResult(BinBResultCode.Failed,0,0,mWorkDir,
						url.toString(),mDownloadFiles.mReadable,"\u30b5\u30fc\u30d0\u30fc\u3078\u306e\u63a5\u7d9a\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002@" + mCid,513);
			} catch (IOException e) {
				return new BinBContentDownloadResult(BinBResultCode.Failed,0,0,mWorkDir,
						url.toString(),mDownloadFiles.mReadable,"\u30b5\u30fc\u30d0\u30fc\u3078\u306e\u63a5\u7d9a\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002@" + mCid,514);
			} catch (JSONException e) {
				return new BinBContentDownloadResult(BinBResultCode.Failed,0,0,mWorkDir,
						url.toString(),mDownloadFiles.mReadable,"\u30c7\u30fc\u30bf\u306e\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002@" + mCid,515);
			}
		}

		/** ダウンロード情報セーブ */
		protected boolean saveDownloadInfo(){
			// Overwrites dlinfo.js in the work directory as UTF-8 JSON; returns false on an I/O
			// error.
			File dlInfoFileHandle = new File(mWorkDir + "/dlinfo.js");
			FileOutputStream fos = null;
			OutputStreamWriter osw;
			JSONObject	dlinfoJS;
			try{
				dlinfoJS = mDownloadFiles.getDownloadInfoJSON();
				fos = new FileOutputStream(dlInfoFileHandle , false);
				osw = new OutputStreamWriter( fos,"UTF-8");
				osw.write(dlinfoJS.toString());
				osw.close();
				fos.close();
			}catch (IOException e) {
				return false;
			}
			return true;
		}

		/** ダウンロード情報ロード */
		protected DownloadFileInfo loadDownloadInfo(){
			// ダウンロードファイル一覧情報あるか
			DownloadFileInfo fileInfo = new DownloadFileInfo();
			// Null when dlinfo.js is absent or lacks any required key, which makes doInBackground
			// start over with a fresh directory.
			if( !fileInfo.fromDownloadInfoFile(mWorkDir + "/dlinfo.js") ) return null;
			return fileInfo;
		}

		/** ダウンロード進捗状況取得 */
		void onProgressUpdate(BinBContentDownloadResult... values) {
			// Runs on the main thread; exceptions from the caller's callback are printed and kept
			// from escaping into the Handler.
			try{
				if( mCallback != null ) mCallback.onUpdate(values[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}

		/** ダウンロード完了時呼び出し関数 */
		void onPostExecute(BinBContentDownloadResult result) {
			try{
				if( mCallback != null ) mCallback.onDone(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}

		void onPreExecute() {
			return;
		}
	}

	/**
	 * コンテンツ関連ファイルのまとめ
	 */
	static class DownloadFileInfo implements Serializable {
		/**
		 * ダウンロードファイル情報クラス
		 */
		class FileInfo implements Serializable
		{
			/**
			 * Files added from a server list always get mSize 1; files loaded from dlinfo.js keep
			 * the stored size.
			 */
			String mPath = null;
			int    mSize = 0;
			boolean mDone = false;
			public void setDone(){
				mDone = true;
			}
		}

		float 		       mProgress = 0.0f;
		boolean		       mDone = false;
		boolean		       mReadable = false;
		String			   mVersion = "";
		/**
		 * Counts files rather than bytes, because addFile adds 1 per file.
		 */
		long 			   mTotalFileSize = 0;
		long 			   mTotalDownloadedSize = 0;

		/**
		 * Master list in download order; its FileInfo objects are shared with the interrupt queue
		 * and the remaining-file lists, so setDone on one reference is seen by all.
		 */
		List<FileInfo> mFiles = new ArrayList<FileInfo>();
		/**
		 * Priority queue of entries taken from mFiles; guarded by its own monitor because
		 * addInterruptFile is called from outside the download thread.
		 */
		List<FileInfo> mInterruptFile = new ArrayList<FileInfo>();

		/**
		 * Empty or null dest returns -1. The first file whose path contains dest is queued and its
		 * index returned. Example: files "a/1.jpg","b/2.jpg" with dest "b/" queue b/2.jpg and
		 * return 1; the same file can be queued more than once.
		 */
		public int addInterruptFile(String dest)
		{
			int nr = -1;
			if( dest == null || dest.equals("") ) return nr;
			synchronized(mInterruptFile)
			{
				int l = mFiles.size();
				for( nr = 0 ; nr < l ; nr ++ ){
					FileInfo f = mFiles.get(nr);
					if( f.mPath.indexOf(dest) >= 0 ){
						mInterruptFile.add(f);
						break;
					}
				}
			}
			// A loop that ran to the end without a match leaves nr equal to the size, which is
			// turned into -1.
			if( nr >= mFiles.size() ){
				nr = -1;
			}
			return nr;
		}

		/**
		 * Pops from the front, skipping completed entries. Example: queue [done A, B] removes both
		 * and returns B; queue [done A] removes A and returns null; an empty queue returns null.
		 */
		private FileInfo getInterruptFile()
		{
			FileInfo	fInfo = null;
			synchronized(mInterruptFile)
			{
				if( mInterruptFile.size() > 0 ){
					do{
						fInfo = mInterruptFile.get(0);
						mInterruptFile.remove(0);
					}while(fInfo.mDone && mInterruptFile.size() > 0);
					if( fInfo.mDone ) fInfo = null;
				}
			}
			return fInfo;
		}

		/**
		 * ファイルを保持する(サイズは１固定とする)
		 */
		void addFile(String path,int size){
			// The size argument is ignored; each file counts as 1 toward the total.
			FileInfo f = new FileInfo();
			f.mSize = 1;
			f.mPath = path;
			mFiles.add(f);
			++mTotalFileSize;
		}
		/**
		 * ダウンロードファイルリスト件数の取得
		 */
		public int length(){
			return mFiles.size();
		}
		public long getFileSize(){ return mTotalFileSize; }
		/**
		 * 指定番号のFileInfoを返す
		 */
		private FileInfo getFileInfo(int no){
			return mFiles.get(no);
		}

		ArrayList<FileInfo> getRemainingFileList(){

			// Returns a new list, so callers may reorder or remove entries without touching
			// mFiles.
			ArrayList<FileInfo> fiList = new ArrayList<FileInfo>();
			for( FileInfo fi : mFiles ){
				if( fi.mDone ) continue;
				fiList.add(fi);
			}
			return fiList;
		}

		void sortList(){
			// Collections.sort is stable, so files at the same depth keep the order the server
			// listed them in.
			Collections.sort(mFiles,new FileListComparator());
		}

		/** 階層の浅い順に並べる */
		class FileListComparator implements Comparator<FileInfo> {
		    /**
		     * Orders by slash count only. Example: "a.js" (0) before "cnt/a.jpg" (1) before
		     * "cnt/p/a.jpg" (2); equal depths compare as 0.
		     */
		    public int compare(FileInfo data1, FileInfo data2) {
		    	char[] src1 = data1.mPath.toCharArray();
		    	char[] src2 = data2.mPath.toCharArray();
		    	int nr = 0;
		    	int src1Cnt = 0;
		    	int src2Cnt = 0;
		    	for( char c : src1 ){
		    		if( c == '/' ) ++src1Cnt;
		    	}
		    	for( char c : src2 ){
		    		if( c == '/' ) ++src2Cnt;
		    	}
		    	if( src1Cnt < src2Cnt ) nr = -1;
		    	else if( src1Cnt == src2Cnt ) nr = 0;
		    	else nr = 1;

		        return nr;
		    }
		}

		protected JSONObject getDownloadInfoJSON(){
			JSONObject	dlinfoJS = new JSONObject();
			try{
				dlinfoJS.put("version",mVersion);
				dlinfoJS.put("onDone",mDone);
				dlinfoJS.put("readable",mReadable);
				dlinfoJS.put("totalSize", mTotalFileSize);
				dlinfoJS.put("downloadedSize", mTotalDownloadedSize);
				// With mTotalFileSize 0 the ratio is NaN, which org.json rejects with
				// JSONException; the catch then returns the object without progress and files.
				dlinfoJS.put("progress", (double)mTotalDownloadedSize / (double)mTotalFileSize);
				JSONArray fileList = new JSONArray();
				for(FileInfo file : mFiles ){
					JSONObject f = new JSONObject();
					f.put("path",file.mPath);
					f.put("size", file.mSize);
					f.put("onDone", file.mDone);
					fileList.put(f);
				}
				dlinfoJS.put("files", fileList);
			} catch (JSONException e) {
				return dlinfoJS;
			}
			return dlinfoJS;
		}

		protected boolean fromDownloadInfoFile(String infoFilePath){
			// Returns false when the file is missing or any required key is absent or of the wrong
			// type.
			File infoFile = new File(infoFilePath);
			if( !infoFile.exists() ) return false;
			JSONObject infoJson;
			StringBuilder builder;
			try {
				FileInputStream inputStream = new FileInputStream(infoFile);
				InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
				char[] out = new char[BinBConstants.STREAMING_BUFFER_SIZE];
				builder = new StringBuilder();
				int readSize;
				while ((readSize = reader.read(out)) > 0) {
					builder.append(out, 0, readSize);
				}
				reader.close();
				infoJson = new JSONObject(builder.toString());
				mVersion = infoJson.getString("version");
				mDone = infoJson.getBoolean("onDone");
				mReadable = infoJson.getBoolean("readable");
				mTotalFileSize = infoJson.getLong("totalSize");
				mTotalDownloadedSize = infoJson.getLong("downloadedSize");
				mProgress = (float)infoJson.getDouble("progress");
				JSONArray fileList = infoJson.getJSONArray("files");
				for( int idx = 0 ; idx < fileList.length() ; ++idx ){
					JSONObject fData = fileList.getJSONObject(idx);
					FileInfo info = new FileInfo();
					info.mPath = fData.getString("path");
					info.mSize = fData.getInt("size");
					info.mDone = fData.getBoolean("onDone");
					// Entries are appended to mFiles, so this is meant for a freshly created
					// instance.
					mFiles.add(info);
				}
			}catch (JSONException e) {
				return false;
			} catch (IOException e) {
				return false;
			}
			return true;
		}
	}

	/** コンテンツダウンロード処理
	 * @param	cid コンテンツID
	 * @param	token トークン
	 * @param	callback ダウンロード状況確認用コールバック
	 */
	public int downloadContent(final String cid,final String token,IBinBContentDownloadCallback callback)
	{
		// すでに実行中のダウンロードは実行しない
		ContentDownloadTask task = contentDownloadingTasks.get(cid);
		// Returns 0 in every case; a registered task that has not finished blocks a new start,
		// while a finished or absent one is replaced.
		if( task != null && task.dlDone == false ) return 0;
		task = new ContentDownloadTask(mContext);
		task.mCallback = callback;
		task.mSbcURL = sbc.mURL;
		task.mSwsURL = sws.mURL;
		task.mAppAuthToken = token;
		task.mCid = cid;
		task.mOptionQuery = mBinBSetting.getOptionQuery();
		// All fields the worker reads are set before execute starts the thread.
		task.execute();
		addContentDownloadTask(task);
		return 0;
	}

	/** 今のバージョンと比較して最新バージョンがあるか調べる
     * @param   context Context to publish to
	 * @param	url サーバ(ダウンロード先URL)
	 * @param	timeout タイムアウト
	 * @param	callback ダウンロード状況確認用コールバック
	 * @return  int リザルトコード (0:check実行)
	 */
	public int checkBinBCoreUpdate(final Context context,final String url,int timeout,IBinBCoreCheckCallback callback )
	{
		// アセットの中からバージョンを取得
		String currentVer = BinBView.checkBinBCoreVersionInAssets(context);
		// An empty installed version falls back to the version bundled in assets.
		String installedVer = BinBView.checkInstalledBinBCoreVersion(context);
		if( installedVer.length() <= 0 ) installedVer = currentVer;
		// Compared as floats, so "1.10" reads as 1.1 and loses to "1.9"; if either is not numeric
		// the installed version is kept unchanged.
		try{
			// バージョンの大きい方でチェック
			installedVer = Float.valueOf(currentVer) > Float.valueOf(installedVer) ? currentVer : installedVer;
		}catch( NumberFormatException e ){
		}
		// Always returns 0; the outcome arrives through the callback on the main thread.
		BinBCoreUpdateCheckTask task = new BinBCoreUpdateCheckTask();
		task.mCallback = callback;
		task.apiURL = url;
		task.timeout = timeout;
		task.currentVer = installedVer;
		task.execute();
		return 0;
	}

	public int updateBinBCore(Context context,BinBCoreCheckResult result,int timeout,IBinBNetworkCallback callback)
	{
		// The check result supplies the base URL, the download URL, the version used in the file
		// name and the expected byte count.
		BinBCoreUpdateTask task = new BinBCoreUpdateTask();
		task.context = context;
		task.mCallback = callback;
		task.checkResult = result;
		task.timeout = timeout;
		task.execute();
		return 0;
	}

	/** BinBコア更新チェックタスク */
	class BinBCoreUpdateCheckTask {
		IBinBCoreCheckCallback mCallback = null;
		String apiURL = "";
		/**
		 * Timeout in milliseconds, applied to both connect and read.
		 */
		int timeout = 10000;
		String  currentVer = "";

		// スレッドプールの生成
		public void execute(){
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new AsyncRunnable());
            executor.shutdown();
		}
		class AsyncRunnable implements Runnable
		{
			// メインスレッドのハンドラを使用可能にする
			Handler handler = new Handler(Looper.getMainLooper());

			private BinBCoreCheckResult result;

	        public void run()
	        {
	            // Runs on the executor thread; the Handler created with this runnable is bound to
	            // the main looper, so onPostExecute runs on the UI thread.
	            result = doInBackground();
	            handler.post(new Runnable() {
                    public void run() {
                        onPostExecute(result);
                    }
	            });
	        }
		}
		/** チェックタスクの実体 */
		BinBCoreCheckResult doInBackground(Void... unused)
		{
			try {
				// A non-200 reply makes getInputStream throw, which lands in the generic catch
				// with "Connection faild.".
				URL url = new URL(apiURL);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setReadTimeout(timeout);
				urlConnection.setConnectTimeout(timeout);
				InputStream is = null;
				InputStreamReader isReader;
				char[] out = new char[BinBConstants.STREAMING_BUFFER_SIZE];
				StringBuilder builder;

				// Basic認証
    			if( !mBasicAuthentication.equals("") )
    			{
    				urlConnection.setRequestProperty("Authorization", "Basic " + mBasicAuthentication);
    			}
				urlConnection.connect();
				is = urlConnection.getInputStream();
				isReader = new InputStreamReader(is, "UTF-8");
				builder = new StringBuilder();
				int readSize;
				while ((readSize = isReader.read(out)) > 0) {
					builder.append(out, 0, readSize);
				}
				JSONObject infoJson = new JSONObject(builder.toString());
				isReader.close();
				is.close();
				urlConnection.disconnect();
				// latest_ver, dl_url and core_file_size are all required; any missing one raises
				// JSONException and gives "Version check faild.".
				String latestVersionStr = infoJson.getString("latest_ver");
				String latestURL = infoJson.getString("dl_url");
				long   coreFileSize = infoJson.getLong("core_file_size");
				BinBCoreCheckResult coreCheckResult = new BinBCoreCheckResult(BinBResultCode.Success, 0,0, "","");
				coreCheckResult.mLatestVersionString = latestVersionStr;
		    	coreCheckResult.mURL = apiURL;
		    	coreCheckResult.mCoreFileSize = coreFileSize;

				try {
			    	// Example: latest "2.1" against current "2.0" sets true; a version that does
			    	// not parse as a float marks the result Failed.
			    	coreCheckResult.mExistLatestVersion = Float.valueOf(coreCheckResult.mLatestVersionString) > Float.valueOf(currentVer);
				}catch (Exception e) {
					coreCheckResult.mExistLatestVersion = false;
					coreCheckResult.mResultCode = BinBResultCode.Failed;
					coreCheckResult.mMessage = "Faild to get BinB Core Version.";
				}
					// The download URL is stored even when the version comparison failed.
					coreCheckResult.mLatestVersionURL = latestURL;
				return coreCheckResult;
			}catch (JSONException e) {
				BinBCoreCheckResult coreCheckResult = new BinBCoreCheckResult(BinBResultCode.Failed, 0,0, "","","Version check faild.");
				coreCheckResult.mExistLatestVersion = false;
				return coreCheckResult;
			} catch (Exception e) {
				BinBCoreCheckResult coreCheckResult = new BinBCoreCheckResult(BinBResultCode.Failed, 0,0, "","","Connection faild.");
				coreCheckResult.mExistLatestVersion = false;
				return coreCheckResult;
			}
		}
		void onPostExecute(BinBCoreCheckResult result){
			// Runs on the main thread; a null callback just drops the result.
			if( mCallback != null )
				mCallback.onDone(result);
		}
	}

	/** BinBコアダウンロードクラス */
	class BinBCoreUpdateTask {
		IBinBNetworkCallback mCallback = null;
		BinBCoreCheckResult checkResult = null;
		Context context = null;
		int timeout = 10000;


		// スレッドプールの生成
		public void execute(){
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new AsyncRunnable());
            executor.shutdown();
		}
		class AsyncRunnable implements Runnable
		{
			// メインスレッドのハンドラを使用可能にする
			Handler handler = new Handler(Looper.getMainLooper());

			private BinBNetworkResult result;

	        public void run()
	        {
	            result = doInBackground();
	            handler.post(new Runnable() {
                    public void run() {
                        onPostExecute(result);
                    }
	            });
	        }
		}
		void publishProgress(BinBNetworkResult result) {
			final BinBNetworkResult[] p = new BinBNetworkResult[] {result,null};
			// Each progress post creates a new main-looper Handler.
			new Handler(Looper.getMainLooper()).post(new Runnable(){
                public void run() {
                    onProgressUpdate(p);
                }
            });
		}

		/** ダウンロードタスクの実体 */
		BinBNetworkResult doInBackground(Void... unused)
		{
			try {
				// サブフォルダ構築
				String fname = BinBView.BINBCORE_PREFIX + "v" + checkResult.getLatestVersionString() + ".zip";
				// The temp directory name is appended directly to the files directory path.
				// Example: version "2.1" gives BINBCORE_PREFIX + "v2.1.zip" inside that folder.
				String tempFolder = context.getFilesDir().toString() + BinBView.TEMP_WORK_DIRECTORY_NAME;
				String tmpfname = tempFolder + "/" + fname;
				BinBNetworkResult netResult = null;
				File tmpFolderHandle = new File(tempFolder);
				// A missing folder is created (code 65537 on failure); an existing one is cleared
				// of every prefixed .zip left from earlier downloads (code 65538 on failure).
				if( !tmpFolderHandle.exists() ){
					if(! tmpFolderHandle.mkdirs() ){
		             	return new BinBNetworkResult(BinBResultCode.Failed,0,0,tmpfname,checkResult.getURL(),"\u4f5c\u696d\u30c7\u30a3\u30ec\u30af\u30c8\u30ea\u306e\u4f5c\u6210\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002@",65537);
					}
				}
				else{
					// ダウンロードデータのゴミがあれば全部消す
					FilenameFilter filter = new FilenameFilter() {
						public boolean accept(File file, String name) {
							// Accepts names that start with the prefix and contain ".zip" after
							// position 0.
							if( name.indexOf(BinBView.BINBCORE_PREFIX) == 0 && name.lastIndexOf(".zip") > 0 ) return true;
							return false;
						}
					};
					File[] dlRemainingFiles = new File(tempFolder).listFiles(filter);
					if( dlRemainingFiles != null && dlRemainingFiles.length > 0 ){
						for( File f : dlRemainingFiles ){
							if(! f.delete() ){
				             	return new BinBNetworkResult(BinBResultCode.Failed,0,0,tmpfname,checkResult.getURL(),"\u4f5c\u696d\u30c7\u30a3\u30ec\u30af\u30c8\u30ea\u306e\u4f5c\u6210\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002@",65538);
							}
						}
					}
				}

				File tmpFileHandle = new File(tmpfname);
				// Deleting any same-named file makes sure the FileOutputStream starts empty.
				if( tmpFileHandle.exists() ){
					if(! tmpFileHandle.delete() ){
		             	return new BinBNetworkResult(BinBResultCode.Failed,0,0,tmpfname,checkResult.getURL(),"\u4f5c\u696d\u30c7\u30a3\u30ec\u30af\u30c8\u30ea\u306e\u4f5c\u6210\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002@",65539);
					}
				}
				URL url = new URL(checkResult.getURL());
				// dl_url is resolved against the check API URL, so a relative path works and an
				// absolute URL replaces the base.
				url = new URL(url,checkResult.getLatestVersionURL());
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				// A timeout of 0 or less leaves the connection's defaults in place.
				if( timeout > 0 ){
					urlConnection.setReadTimeout(timeout);
					urlConnection.setConnectTimeout(timeout);
				}
				InputStream is = null;

				urlConnection.setRequestMethod    ("GET");
				urlConnection.setDoInput(true);
				// Basic認証
				if( !mBasicAuthentication.equals("") )
				{
					urlConnection.setRequestProperty("Authorization", "Basic " + mBasicAuthentication);
				}

				urlConnection.connect();
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					is = urlConnection.getInputStream();
					byte[] tempBuf = new byte[BinBConstants.STREAMING_BUFFER_SIZE];
					FileOutputStream fos = new FileOutputStream(tmpFileHandle,false);
					long totalRead = 0;
					while(true) {
						int readSize;
						// Progress is posted after every chunk, using core_file_size as the total
						// and the bytes read so far as done.
						if( (readSize = is.read(tempBuf)) <= 0 ) break;
						totalRead += readSize;
						fos.write(tempBuf,0,readSize);
						netResult = new BinBNetworkResult(BinBResultCode.Processing, checkResult.getCoreFileSize(), totalRead, tmpfname, url.toString());
		          		publishProgress(netResult);
					}
					urlConnection.disconnect();
					fos.flush();
					fos.close();
					// Success needs a non-zero byte count exactly equal to core_file_size;
					// example: expected 1000 and read 999 gives Failed with code 65793, and the
					// zip stays in the temp folder.
					if( totalRead > 0 && totalRead == checkResult.getCoreFileSize() ){
						netResult = new BinBNetworkResult(BinBResultCode.Success,checkResult.getCoreFileSize(),checkResult.getCoreFileSize(),tmpfname,url.toString());
					}
					else{
						netResult = new BinBNetworkResult(BinBResultCode.Failed,0,0,tmpfname,url.toString(),"\u30d5\u30a1\u30a4\u30eb\u306e\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002@",65793);
					}
				}
				else{
					urlConnection.disconnect();
					netResult = new BinBNetworkResult(BinBResultCode.Failed,0,0,tmpfname,url.toString(),"\u30b5\u30fc\u30d0\u30fc\u3078\u306e\u63a5\u7d9a\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002@",65792);
				}

				return netResult;
			} catch (Exception e) {
				// Any exception, including a malformed URL or I/O error, yields a Failed result
				// with empty destination and URL.
				return new BinBNetworkResult(BinBResultCode.Failed, 0,0, "","","Connection faild.");
			}
		}

		/** ダウンロード進捗状況取得 */
		void onProgressUpdate(BinBNetworkResult... values) {
			// Runs on the main thread; unlike ContentDownloadTask, exceptions from the callback
			// are not caught here.
			if( mCallback != null ) mCallback.onUpdate(values[0]);
			return;
		}

		/** ダウンロード完了時呼び出し関数 */
		void onPostExecute(BinBNetworkResult result) {
			if( mCallback != null ) mCallback.onDone(result);
			return;
		}
		void onPreExecute() {
			return;
		}
	}

}
