/*
 * A WebView subclass that installs a reader core under the app's files directory and opens books
 * in it. The static methods set the shared workDir, create reader2 and reader2/book, and unpack a
 * zipped core. The core comes from a newer downloaded archive in the temp folder or else from the
 * highest-versioned archive in assets, with versions read from file names and compared as floats.
 * On the instance side, the constructor or initBinBView configures the WebView, registers the
 * JavaScript bridge and sends outside links to other apps. showBook then checks the core and
 * download state, picks a reader mode, builds the URL and loads it now or defers it to onLayout.
 */
package jp.co.gartevex.binb.app.lib;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BinBView extends WebView {
	/**
	 * Starts true, so showBook loads at once; the deferred path through mRequestShowBook and
	 * onLayout runs only while this is false.
	 */
	protected boolean mLayouted = true;

	/**
	 * Book id of the current showBook call; it is also appended to every book path and URL.
	 */
	protected String mCid = "";
	protected String mContentUrl = "";
	protected boolean mRequestShowBook = false;
	protected Context mContext = null;
	/**
	 * Download task that BinBServer holds for mCid, looked up in showBook; while it exists and is
	 * not ready, showBook returns 1 unless in direct mode.
	 */
	BinBServer.ContentDownloadTask mContentDLTask = null;
	/**
	 * Set by showBook: 0 local reflow, 2 local fixed layout, 3 direct reflow, 4 direct fixed
	 * layout.
	 */
	protected int mReaderMode = 0;

	BinBSetting mBinBSetting = null;

	boolean useSubSBC = false;

	/**
	 * Appended to the files directory to form the folder where setupBinBCore looks for downloaded
	 * core archives.
	 */
	public static final String TEMP_WORK_DIRECTORY_NAME = "/_binbTemp";
	/**
	 * Shared files-directory path that every reader2 path is built on; initialize or
	 * initializeAsync must set it before books are extracted or shown.
	 */
	protected static String workDir = "";

	boolean mFixMode = false;
	boolean mDirectMode = false;
	/**
	 * True only for a view built with the Context-only constructor; initBinBView acts only when
	 * this is set.
	 */
	boolean mSaveView = false;

	/**
	 * One-shot flag: the next initWebView resets it and clears the WebView cache.
	 */
	protected static boolean requestCacheClear = false;
	/**
	 * Set by showBook when the URL points at a configured reader URL instead of a local reader2
	 * file.
	 */
	protected boolean mWebCore = false;

	/**
	 * Derived from the given context, not from workDir, so it works before initialize; returns
	 * null for a null context.
	 */
	public static String getWorkDir(Context context) {
		if (context == null)
			return null;
		return context.getFilesDir().toString() + "/reader2/book";
	}

	// ////////////////////////////////
	//
	// utility
	//
	// ////////////////////////////////
	static String _DEBUG_OUTPUT_DIR_PATH = null;
	static BinBServer.IBinBNetworkCallback coreCallback = null;

	/**
	 * Keeps only the first callback: returns 0 and stores it when none is held, or -1 and leaves
	 * the stored one untouched.
	 */
	static int updateCore(String language,
			BinBServer.IBinBNetworkCallback callback) {
		int result = 0;

		if (coreCallback != null) {
			result = -1;
		} else {
			coreCallback = callback;

			result = 0;
		}

		return result;
	}

	static boolean extractContent(IArchiveExtractor arcExtractor,
			boolean isAsync) {
		if (clearBookData() == false) {
			return false;
		}

		return true;
	}

	static boolean extractContentAsync(final IArchiveExtractor arcExtractor,
			final boolean isAsync,
			final IBinBAsyncCallback binbAsyncCallback) {
		if (clearBookData() == false) {
			return false;
		}
		return true;
	}

	/**
	 * Unpacks a book zip into reader2/book/cid and regenerates its content JS, returning false on
	 * clear or IO failure.
	 */
	static boolean extractContentZip(String cid, String zipPath, boolean isAsync) {
		String rootPath = workDir + "/reader2/book/" + cid;

		try {
			File contentRoot = new File(workDir + "/reader2/book/" + cid);

			// A synchronous call for a cid whose folder already exists skips unpacking and only
			// regenerates the content JS; an async call always unpacks again.
			if (contentRoot.exists() && !isAsync) {
				BinBUtility.genContentJs(rootPath, false,
						_DEBUG_OUTPUT_DIR_PATH, null);
				return true;
			}

			// Clears the whole book tree and all WebView storage, not just this cid, before
			// unpacking.
			if (clearBookData() == false) {
				return false;
			}

			if (!contentRoot.exists()) {
				contentRoot.mkdir();
			}

			File zipFile = new File(zipPath);
			ZipExtractor extr = new ZipExtractor(new FileInputStream(zipFile));

			extr.extract(rootPath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		BinBUtility.genContentJs(rootPath, false, _DEBUG_OUTPUT_DIR_PATH, null);

		return true;
	}

	static boolean extractContentZipAsync(final String cid,
			final boolean isAsync, final IBinBAsyncCallback binbAsyncCallback) {
		if (clearBookData() == false) {
			return false;
		}

		return true;
	}

	static boolean extractContentZip(String zipDesc_filePath, String zipPath,
			String cid, boolean isAsync) {
		if (clearBookData() == false) {
			return false;
		}

		return true;
	}

	static boolean extractContentZipAsync(final String zipPath,
			final String cid, final boolean isAsync,
			final IBinBAsyncCallback binbAsyncCallback) {
		if (clearBookData() == false) {
			return false;
		}

		return true;
	}

	static boolean copyContent(String cid, String zipPath, boolean isAsync) {
		return true;
	}

	static boolean copyContentAsync(String cid, boolean isAsync,
			IBinBAsyncCallback binbAsyncCallback) {

		clearBookData();

		return true;
	}

	/**
	 * Removes the installed core so a fresh one can be unpacked, leaving downloaded books in
	 * reader2/book alone.
	 */
	protected static void deleteBinBCore() {
		// reader2 配下の book フォルダ以外を削除
		BinBUtility.deleteFileR(new File(workDir + "/reader2")
				.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						// The listing is of reader2 itself, so the directory name always equals
						// "reader2" and only the entry name decides; every entry except "book" is
						// deleted.
						return !dir.getName().equals("reader2")
								|| !name.equals("book");
					}
				}));
	}

	// data/data/package/files/reader2/book 配下を削除
	public static boolean clearBookData() {
		// Wipes web storage for every origin in this WebView process before the files go; false is
		// returned only if the file deletion throws.
		WebStorage.getInstance().deleteAllData();
		try {
			BinBUtility.deleteFileR(new File(workDir + "/reader2/book"));
		} catch (final Exception e) {
			return false;
		}
		return true;
	}

	// cid のIDを受け取りdata/data/package/files/reader2/book/cid配下を削除
	public static boolean clearBookData(String cid) {
		// Removes only one book's folder and leaves WebView storage alone, unlike the no-argument
		// overload.
		try {
			BinBUtility.deleteFileR(new File(workDir + "/reader2/book/" + cid));
		} catch (final Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Reinstalls the core under reader2 while holding the class lock. It returns 0 on success, 1
	 * when a downloaded archive exists but its version is unreadable or it fails to unpack (assets
	 * are then used), and -1 when the asset archive cannot be opened or unpacked. Example: assets
	 * hold 1.2 and the temp folder holds binbcore_v1.5.zip, so 1.5 > 1.2 and the download is
	 * unpacked; with binbcore_v1.0.zip the assets are unpacked instead.
	 */
	static int setupBinBCore(final Context context) {
		synchronized (BinBView.class) {
			deleteBinBCore();

			// ダウンロード済みコアファイルあるか
			String tmpFolderPath = context.getFilesDir().toString()
					+ TEMP_WORK_DIRECTORY_NAME;

			File[] coreArchivedFiles = (new File(tmpFolderPath))
					.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							// binbcore で始まり、.zipを含むファイルか。
							return (name.indexOf(BINBCORE_PREFIX) == 0)
									&& (name.lastIndexOf(".zip") > 0);
						}
					});

			File downloadedCoreFile = null;
			if ((coreArchivedFiles != null) && coreArchivedFiles.length > 0) {
				// Only the first listed archive is considered; File.listFiles guarantees no order.
				downloadedCoreFile = coreArchivedFiles[0];
			}

			int result = 0;
			boolean fileNotUsed = true;
			boolean assetNotUsed = true;
			if (downloadedCoreFile != null) {
				// ダウンロード済みファイルのバージョン比較
				// ファイル名から、バージョン取得
				String coreVerFromAssets = checkBinBCoreVersionInAssets(context);
				String downloadedCoreVer = checkBinBCoreVersion(downloadedCoreFile
						.getName());
				float fCoreVerFromAssets = 0.f;

				// An empty downloaded version, or an asset version that is not numeric, sets
				// result 1 and leaves fileNotUsed true so the asset archive is used.
				if (downloadedCoreVer.length() > 0) {
					try {
						fCoreVerFromAssets = Float.valueOf(coreVerFromAssets);
						try {
							float fDownloadedCoreVer = Float
									.valueOf(downloadedCoreVer);
							if (fDownloadedCoreVer > fCoreVerFromAssets) {
								fileNotUsed = false;
								assetNotUsed = true;
							} else {
								// 新しくなければファイルは使わない
								fileNotUsed = true;
								assetNotUsed = true;
							}
						} catch (NumberFormatException e) {
							fileNotUsed = true;
							assetNotUsed = true;
							result = 1;
						}
					} catch (NumberFormatException e) {
						result = 1;
					}
				} else {
					result = 1;
				}
			}

			// Unpacks over reader2, which deleteBinBCore has emptied except for book; success is
			// the only path that skips the asset archive.
			if (fileNotUsed == false) {
				// 新しいファイルなら
				// Archive処理
				try {
					InputStream zipFileStream = new FileInputStream(
							downloadedCoreFile);
					ZipExtractor zipExtractor = new ZipExtractor(zipFileStream);

					zipExtractor.extract(workDir + "/reader2/");
					assetNotUsed = false;
				} catch (IOException e) {
					assetNotUsed = true;
					result = 1;
				}
			}

			if (assetNotUsed) {
				// 自身のassetsのZIPファイルからHTML再構成
				AssetManager assetManager = context.getResources().getAssets();

				try {
					// Rebuilds the asset name from the highest parsed version, e.g. version "1.2"
					// gives binbcore_v1.2.zip.
					InputStream zipFileStream = assetManager
							.open(BINBCORE_PREFIX + "v"
									+ checkBinBCoreVersionInAssets(context)
									+ ".zip");

					ZipExtractor zipExtractor = new ZipExtractor(zipFileStream);

					zipExtractor.extract(workDir + "/reader2/");
				} catch (IOException e) {
					e.printStackTrace();
					result = -1;
				}
			}

			return result;
		}
	}

	/**
	 * Runs setupBinBCore on a single background thread and then calls the callback on the main
	 * thread. The callback always gets Success, whatever int setupBinBCore returned, and this
	 * method returns 0 at once. The class lock here covers only scheduling; the background call
	 * takes the lock itself.
	 */
	static int setupBinBCoreAsync(final Context context,
			final IBinBAsyncCallback binbAsyncCallback) {
		synchronized (BinBView.class) {
			class CoreSetupTask {
				IBinBAsyncCallback mCallback;

				CoreSetupTask() {
					mCallback = binbAsyncCallback;
				}

				public void execute() {
					ExecutorService executor = Executors.newSingleThreadExecutor();
					executor.submit(new AsyncRunnable());
					// shutdown lets the one submitted task finish and then ends the thread; no
					// further tasks are accepted.
					executor.shutdown();
				}

				void onPreExecute() {

				}

				String doInBackground() {
					// コアファイルの展開
					setupBinBCore(context);

					return "";
				}

				/**
				 * Skips the notice when no callback was given.
				 */
				void onPostExecute(String result) {
					if (mCallback != null) {
						BinBAsyncResult res = new BinBAsyncResult(0,
								BinBResultCode.Success, "");
						mCallback.onDone(res);
					}
				}

				class AsyncRunnable implements Runnable {
					private String result;
					Handler handler;

					AsyncRunnable() {
						handler = new Handler(
								Looper.getMainLooper());
					}

					@Override
					public void run() {
						onPreExecute();
						result = doInBackground();
						// Hands the result back to the main looper so the callback runs on the UI
						// thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								onPostExecute(result);
							}
						});
					}
				}
			}
			new CoreSetupTask().execute();

			return 0;
		}
	}

	// 二重起動対応
	public static boolean initialize(Context androidContext, boolean overwrite) {
		synchronized (BinBView.class) {
			workDir = androidContext.getFilesDir().toString();

			File work_file = new File(workDir + "/reader2");

			if (work_file.exists() == false) {
				if (work_file.mkdir() == false) {
					return false;
				}
			}

			File temp_file = new File(work_file.toString() + "/book");
			if (!temp_file.exists()) {
				if (temp_file.mkdir()) {
					if (!temp_file.exists()) {
						return false;
					}
				}
			}

			File[] main_files = work_file.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.equals("main.html");
				}
			});

			if (overwrite || main_files.length <= 0) {
				setupBinBCore(androidContext);
			}
		}

		return true;
	}

	// 二重起動対応
	public static boolean initializeAsync(Context androidContext,
			boolean overwrite,
			final IBinBAsyncCallback binbAsyncCallback) {
		synchronized (BinBView.class) {
			workDir = androidContext.getFilesDir().toString();

			File work_file = new File(workDir + "/reader2");

			if (work_file.exists() == false) {
				if (work_file.mkdir() == false) {
					if (work_file.exists() == false) {
						return false;
					}
				}
			}

			File temp_file = new File(work_file.toString() + "/book");
			if (!temp_file.exists()) {
				if (temp_file.mkdir()) {
					if (!temp_file.exists()) {
						return false;
					}
				}
			}

			File[] main_files = work_file.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.equals("main.html");
				}
			});

			/**
			 * 本体ファイルバージョン確認 assetsに入っているバージョンと、アプリ中のファイルのバージョンの上位判定 assetsの方が新しい
			 * = coreを更新
			 */
			if (overwrite == false) {
				// Forces a reinstall when the asset core is newer than the installed one, e.g.
				// assets "1.3" against installed "1.2"; if either string is not a number,
				// overwrite stays false.
				String coreVerFromAssets = checkBinBCoreVersionInAssets(androidContext);
				String currentCoreVersion = BinBView
						.checkInstalledBinBCoreVersion(androidContext);
				try {
					float fCoreVerFromAssets = Float.valueOf(coreVerFromAssets);
					float fCurrentCoreVersion = Float
							.valueOf(currentCoreVersion);
					if (fCoreVerFromAssets > fCurrentCoreVersion) {
						overwrite = true; // アセット上のファイルのほうが、バージョンが上の場合はオーバーライドを許可
					}
				} catch (NumberFormatException e) {

				}
			}

			if (overwrite || main_files.length <= 0) {
				/*
				 * set up binb core directory contents from assets
				 */
				setupBinBCoreAsync(androidContext, binbAsyncCallback);
			} else {
				// Nothing to install, so Success is posted to the main thread; this branch calls
				// the callback without a null check, so it must be non-null here.
				final Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						BinBAsyncResult res = new BinBAsyncResult(0,
								BinBResultCode.Success, "");
						binbAsyncCallback.onDone(res);
					}
				});

			}
		}

		return true;
	}

	/**
	 * Scans the asset root for prefixed names, strips the prefix plus one character and ".zip",
	 * and keeps the largest value as a float. Example: binbcore_v1.2.zip and binbcore_v1.10.zip
	 * give 1.2 and 1.1, so "1.2" wins. It returns "" when nothing parses, when the asset listing
	 * throws, or when no version is above 0.
	 */
	static String checkBinBCoreVersionInAssets(Context context) {
		String result = "";

		AssetManager assetManager = context.getAssets();

		try {
			float fLatestRev = 0.0f;
			for (String fname : assetManager.list("")) {
				if (fname.indexOf(BINBCORE_PREFIX) == 0) {
					// binbcore_v*.zip ファイルを発見。先頭の「v」も除く
					String curFRevision = fname.substring(BINBCORE_PREFIX
							.length() + 1);
					curFRevision = curFRevision.replace(".zip", "");

					try {
						float fCurrentRev = Float.valueOf(curFRevision);

						// 新しいバージョンのリビジョンだけ保持しておく
						if (fLatestRev < fCurrentRev) {
							result = curFRevision;
							fLatestRev = fCurrentRev;
						}
					} catch (NumberFormatException e) {
					}
				}

			}
		} catch (IOException e) {
		}

		return result;
	}

	/**
	 * Only strips the prefix, the next character and ".zip", with no numeric check:
	 * binbcore_v2.0.zip gives "2.0"; a name without the prefix gives "".
	 */
	static String checkBinBCoreVersion(String fileName) {
		String result = "";

		if (fileName.indexOf(BINBCORE_PREFIX) == 0) {
			// binbcore_v*.zip から「v」以降のバージョン部分だけ抽出。
			String curFRevision = fileName.substring(BINBCORE_PREFIX.length() + 1);
			curFRevision = curFRevision.replace(".zip", "");
			result = curFRevision;
		}

		return result;
	}

	/**
	 * Reads the version from the first reader2 entry whose name holds ".cinfo" after its first
	 * character: the suffix is removed and the first character dropped, so "v1.2.cinfo" gives
	 * "1.2". It returns "" when no such file exists or reader2 cannot be listed.
	 */
	public static String checkInstalledBinBCoreVersion(final Context context) {
		String result = "";

		// workDir が未設定なら設定する
		if (workDir.length() <= 0) {
			workDir = context.getFilesDir().toString();
		}
		File[] coreInfoGet = (new File(workDir + "/reader2"))
				.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.indexOf(".cinfo") > 0;
					}
				});

		if ((coreInfoGet != null) && (coreInfoGet.length > 0)) {
			String coreInfoName = coreInfoGet[0].getName();
			coreInfoName = coreInfoName.replace(".cinfo", "");

			result = coreInfoName.substring(1);

		}

		return result;
	}

	/**
	 * Leaves mContext, mBinBSetting and the JavaScript bridge unset until initBinBView is called.
	 */
	public BinBView(Context context) {
		super(context);
		mSaveView = true;
	}

	public BinBView(Context context, BinBSetting setting) {
		super(context);

		mContext = context;
		mBinBSetting = setting;
		initWebView();
	}

	int getReaderMode() {
		return mReaderMode;
	}

	public int getContentType() {
		return mContentType;
	}

	int mContentType = 0;
	boolean mCanSearch = false;

	public boolean canSearch() {
		return mCanSearch;
	}

	static final String BBAPP_INTERFACE_SET_COLOR = "BBAppSetColor";
	static final String BBAPP_INTERFACE_SET_MENU = "BBAppSetMenu";
	static final String BBAPP_INTERFACE_HIDE_SELECT = "BBAppHideSelect";

	static final String BBAPP_INTERFACE_REG_MEMO = "BBAppRegMemoOK";
	static final String BBAPP_INTERFACE_FIX_REG_MEMO = "BBAppFixRegMemoOK";
	static final String BBAPP_INTERFACE_GET_MEMO = "BBAppGetMemoOK";
	static final String BBAPP_INTERFACE_MEMO_REDRAW = "BBAppGetMemoRedraw";
	static final String BBAPP_INTERFACE_GET_SELSTR = "BBAppGetSelStr";
	static final String BBAPP_INTERFACE_ADD_MEMO = "BBAppAddMemo";
	static final String BBAPP_INTERFACE_MOVE_BY_MEMO = "BBAppMoveMemo";

	static final String BBAPP_INTERFACE_GET_CONTENT_INFO = "BBAppGetCntntInfoOK";
	static final String BBAPP_INTERFACE_MOVE_BY_TOC = "BBAppMoveContents";
	static final String BBAPP_INTERFACE_MOVE_PAGE = "BBAppMovePage";
	static final String BBAPP_INTERFACE_MOVE_RATE = "BBAppMoveRate";

	static final String BBAPP_INTERFACE_START_FIND = "BBAppStartFind";
	static final String BBAPP_INTERFACE_FIND_NEXT = "BBAppNextFind";
	static final String BBAPP_INTERFACE_FIND_PREV = "BBAppPrevFind";
	static final String BBAPP_INTERFACE_FINISH_FIND = "BBAppFinishFind";

	static final String BBAPP_INTERFACE_GET_READER_SETTING = "BBAppGetReaderSettingOK";
	static final String BBAPP_INTERFACE_UPDATE_READER_SETTING = "BBAppUpdateSetting";
	static final String BBAPP_INTERFACE_GET_CONTENT_SETTING = "BBAppGetCntSettingOK";
	static final String BBAPP_INTERFACE_UPDATE_CONTENT_SETTING = "BBAppUpdateCntSettingOK";

	static final String BBAPP_INTERFACE_GET_TOKEN_KEY = "BBAppGetTokenKey";
	static final String BBAPP_INTERFACE_REFRESH = "BBAppRefresh";
	/**
	 * Start of every core archive name, both in the temp folder and in assets.
	 */
	final static String BINBCORE_PREFIX = "binbcore_";

	/**
	 * Created in initWebView, so ApplicationInterface calls made before the view is initialized
	 * find it null.
	 */
	BinBJaveScriptInterface mJavascriptInterface = null;

	protected IBinBEventHandler mBinbEventHandler = null;

	public ApplicationInterface AppInterface = new ApplicationInterface();

	/**
	 * Forwards app requests to the JavaScript bridge; only the two search requests check canSearch
	 * first and return false when searching is off.
	 */
	public class ApplicationInterface {
		public ApplicationInterface() {
		};

		// ////////////////////////////////
		//
		// アプリ固有
		//
		// ////////////////////////////////
		public void notifyMenuClosed() {
			mJavascriptInterface.notifyMenuClosed();
		}

		public void requestGetTableOfContent(IBinBDataArrivalHandler handler) {
			mJavascriptInterface.getContents(handler);
		}

		// Page slider 操作関連
		private void requestShowPageAt(float position) {
			mJavascriptInterface.showPage(position);
		}

		private void requestShowPageAt(int position) {
			mJavascriptInterface.showPage(position);
		}

		public void requestShowContentPage(BinBTableOfContent content) {
			mJavascriptInterface.showPageByTOC(content);
		}

		public void requestShowMemoBookmarkPage(BinBMemo memo) {
			mJavascriptInterface.showPageByMemo(memo);
		}

		// PageSlider ここまで

		public void requestSetPagePositionByPageSlider(float position) {
			mJavascriptInterface.showPage(position);
		}

		public void requestUpdateReaderSetting(BinBReaderSetting setting) {
			// Viewerに渡すパラメータを変更
			mJavascriptInterface.updateReaderSetting(setting);
		}

		// ////////////////////////////////
		//
		// Search Feature
		//
		// ////////////////////////////////
		public boolean requestStartSearch(String condition, int searchType) {
			if (!canSearch()) {
				return false;
			}
			return mJavascriptInterface.setSearchText(condition, searchType);
		}

		public boolean requestSearch(int move) {
			if (!canSearch()) {
				return false;
			}
			return mJavascriptInterface.search(move);
		}

		public void requestExitSearchMode() {
			mJavascriptInterface.finishSearch();
		}

		// ////////////////////////////////
		//
		// memo
		//
		// ////////////////////////////////
		public boolean requestAddMemo(BinBMemo memo) {
			return mJavascriptInterface.addMemo(memo);
		}

		public void requestUpdateMemo(List<BinBMemo> list) {
			mJavascriptInterface.updateAllMemo(list);
		}

		public void requestRefresh() {
			mJavascriptInterface.requestRefresh();
		}

		public void setMenu(String str) {
			mJavascriptInterface.setMenu(str);
		}
	}

	public interface IBinBEventHandler {
		public void onOpenFinished(BinBOpenFinishedArgument arg);

		public void onShowMenu(BinBShowMenuArgument arg);

		public void onMovePage(BinBMovePageArgument arg);

		public void onMovePageOver();

		public void onReachedEnd();

		public void onSelectMenu(BinBMemo arg, int id);

		public List<BinBMemo> onRequestMemo();

		public void onRequestShowMemoInputDialog(BinBMemo arg);

		public BinBReaderSetting onRequestReaderSetting();

		public void onMemoRegistSuccess(BinBMemo arg);

		public void onNotifyMemoSelected(String note);

		public void onSearchResult(BinBSearchResult result);

		public void onWaitStart();

		public void onWaitStop();

		public String onRequestLoadReadingInfo();

		public boolean onRequestSaveReadingInfo(String read);

		public void onError(String msg);
	}

	/**
	 * Stored in mBinbEventHandler for code outside this file; nothing here calls it.
	 */
	public void setBinBEventHandler(IBinBEventHandler handler) {
		mBinbEventHandler = handler;
	}

	/**
	 * Contextのみのコンストラクタで生成したインスタンスを後から初期化する。
	 * 
	 * @param context
	 *            Activityなどのコンテキスト
	 * @param setting
	 */
	public void initBinBView(Context context, BinBSetting setting) {
		// A view built with the two-argument constructor is already set up, so the call returns
		// without setting up the WebView a second time.
		if (mSaveView == false) {
			return;
		}

		mContext = context;
		mBinBSetting = setting;
		initWebView();

	}

	/**
	 * Sets the link policy, the WebView settings, the JavaScript bridge and new-window handling.
	 */
	protected void initWebView() {
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					WebResourceRequest request) {

				// file: URLs, and URLs whose part before "?" starts with a non-empty configured
				// reflow reader URL, stay in the view. Any other URL goes to an ACTION_VIEW intent
				// through mContext, and true tells the WebView not to load it itself.
				String addressURL = request.getUrl().toString();

				if (addressURL.startsWith("file:")) {
					return false; // サイト内遷移時
				}

				else if (mBinBSetting != null) {
					String[] baseURL = addressURL.split("\\?");
					String stripURL = baseURL[0];

					if (!mBinBSetting.getReflowReaderURL().equals("")
							&& stripURL.indexOf(mBinBSetting.getReflowReaderURL()) == 0) {
						return false; // 設定済みURLが指定された場合
					}

				}

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(addressURL));
				mContext.startActivity(intent);
				return true;
			}

			// Older entry point that applies the same policy to a plain URL string.
			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					String addressURL) {

				if (addressURL.startsWith("file:")) {
					return false; // サイト内遷移時
				}

				else if (mBinBSetting != null) {
					String[] baseURL = addressURL.split("\\?");
					String stripURL = baseURL[0];

					if (!mBinBSetting.getReflowReaderURL().equals("")
							&& stripURL.indexOf(mBinBSetting.getReflowReaderURL()) == 0) {
						return false; // 設定済みURLが指定された場合
					}

				}

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(addressURL));
				mContext.startActivity(intent);
				return true;
			}
		});

		// Consumed here so the cache is cleared once for the next view only.
		if (requestCacheClear) {
			requestCacheClear = false;
			clearCache(true);
		}
		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowFileAccessFromFileURLs(true);
		webSettings.setAllowUniversalAccessFromFileURLs(true);
		webSettings.setLoadWithOverviewMode(true);

		mJavascriptInterface = new BinBJaveScriptInterface(this, mCid,
				workDir + "/reader2/book");
		// Page scripts reach the bridge object as window.BinBApp.
		addJavascriptInterface(mJavascriptInterface, "BinBApp");

		// Below API 23 the view draws with a software layer instead of hardware.
		if (Build.VERSION.SDK_INT < 23) {
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}

		// With multiple windows on, links that open a new window reach onCreateWindow. It reads
		// the focused link's "url" and hands it to an ACTION_VIEW intent, then returns false so no
		// new WebView window is made; a null url opens nothing.
		webSettings.setSupportMultipleWindows(true);
		this.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onCreateWindow(WebView view, boolean dialog,
					boolean userGesture, Message resultMsg) {

				Message href = view.getHandler().obtainMessage();
				view.requestFocusNodeHref(href);

				String url_ = href.getData().getString("url");
				if (url_ == null) {
					return false;
				}

				Intent i = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url_));
				getContext().startActivity(i);

				return false;
			}
		});

	}

	/**
	 * Runs a showBook load that was deferred until layout, at most once per request.
	 */
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		mLayouted = true;

		if (mRequestShowBook) {
			mRequestShowBook = false;
			this.loadUrl(mContentUrl);
		}

	}

	/**
	 * Returns -1 when reader2 cannot be listed, 1 when the book is not yet downloaded (outside
	 * direct mode), and 0 once the URL is loaded or queued. mBinBSetting must be set first.
	 */
	public int showBook(String cid, boolean fixMode, boolean directMode, boolean oddBlankPage) {
		String blankRequest = "&addblank=true";
		String smFlagIfNeeded = "";

		{
			File[] coreTest = (new File(workDir + "/reader2")).listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.equals("main.html");
				}
			});

			if (coreTest == null) {
				return -1;
			}
			// A missing main.html triggers core setup on the calling thread before the book opens.
			if (coreTest.length <= 0) {
				setupBinBCore(mContext);
			}

			mCid = cid;
			mFixMode = fixMode;
			mDirectMode = directMode;

			mWebCore = false;

			mContentDLTask = BinBServer.getDownloadTask(mCid);
			if (mContentDLTask != null) {

				if (mContentDLTask.isReadyForRead() == false) {
					if (mDirectMode == false) {
						return 1;
					}
				}
			}

			// Outside direct mode with no live task, reader2/book/cid/dlinfo.js must parse and
			// report done, or 1 is returned.
			if ((mContentDLTask == null) && (mDirectMode == false)) {

				String rootPath = workDir + "/reader2/book/" + mCid;

				BinBServer.DownloadFileInfo dlInfo = new BinBServer.DownloadFileInfo();

				if (dlInfo.fromDownloadInfoFile(rootPath + "/dlinfo.js")) {
					if (dlInfo.mDone == false) {
						return 1;
					}
				} else {
					return 1;
				}
			}

			String tokenKey = mBinBSetting.getTokenKey(mCid);
			String tokenKey2 = mBinBSetting.getTokenKeyOld(mCid);
			String opts = mBinBSetting.getOptionQuery();

			// Fixed layout reads speed.html, replaces the content-info API path and writes the
			// result to speed2.html, which modes 2 and 4 load. Locally it points at the book's
			// bookInfo.txt and drops the option query. In direct mode it points at the server URL,
			// switches the script to speedbinb2.js and sets mode 4.
			if (fixMode) { // 固定レイアウト

				// speed2.html に埋め込む空白ページ指定
				String blankRecommend = "";
				if (oddBlankPage) {
					// The leading quote ends the quoted value being replaced and starts a
					// data-binbsp-recommend attribute; its closing quote is left to the quote that
					// followed the replaced path in the template.
					blankRecommend = "\" data-binbsp-recommend=\"./blank.html#blank";
				}
				mReaderMode = 2; // 固定レイアウト

				String pathStr = workDir + "/reader2/speed/speed.html";

				String pathStrDst = workDir + "/reader2/speed/speed2.html";

				try {
					File file = new File(pathStr);
					byte[] buf = new byte[(int) file.length()];
					BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
					bis.read(buf);
					bis.close();
					String text = new String(buf, "utf-8");

					if (directMode == false) {
						opts = "";
						text = text.replace("../php/apis/bibGetCntntInfo.php", "file://" + workDir + "/reader2/book/" + mCid + "/bookInfo.txt" + blankRecommend);
					} else {
						text = text.replace("../php/apis/bibGetCntntInfo.php", mBinBSetting.getSWSURL() + "bibGetCntntInfo" + mBinBSetting.getSWSApiExt() + blankRecommend).replace("speedbinb.js", "speedbinb2.js");
						mReaderMode = 4;
					}

					File outFile = new File(pathStrDst);
					FileOutputStream fileOutputStream = new FileOutputStream(outFile);
					fileOutputStream.write(text.getBytes());
					fileOutputStream.close();
				} catch (IOException e) {
					// IO failures are only printed, and the URL is still built and loaded.
					System.out.println(e);
				}

				if (oddBlankPage == false) {
					blankRequest = "";
				}
			} else {
				// 固定レイアウト以外
				if (oddBlankPage == false) {
					blankRequest = "";
				}

				if (directMode) {
					mReaderMode = 3;
				} else {
					mReaderMode = 0;
				}

				// Text select mode 1 adds sm=true to the reflow URLs.
				if (mBinBSetting.getTextSelectMode() == 1) {
					smFlagIfNeeded = "&sm=true";
				}
			}

			switch (mReaderMode) {
			case 0: // binbReader book view
				mContentUrl = "file://" + workDir + "/reader2/core/binbReader.html?cid=" + mCid + "&baseurl=file://" + workDir + "/reader2/book/&k2=" + tokenKey2 + blankRequest + smFlagIfNeeded;
				break;
			case 1: // main.html book view
				mContentUrl = "file://" + workDir + "/reader2/main.html?cid=" + mCid + "&baseurl=file://" + workDir + "/reader2/book/&k2=" + tokenKey2 + blankRequest + smFlagIfNeeded;
				break;
			case 2:
				mContentUrl = "file://" + workDir + "/reader2/speed/speed2.html?cid=" + mCid + "&baseurl=file://" + workDir + "/reader2/book/" + blankRequest + "&k=" + tokenKey + "&k2=" + tokenKey2 + opts;
				break;
			case 3:
				String reflowReaderURL = mBinBSetting.getReflowReaderURL();

				if (reflowReaderURL.equals("")) {
					mContentUrl = "file://" + workDir + "/reader2/core/binbReader.html?cid=" +
							mCid + "&baseurl=file://" + workDir + "/reader2/book/&dURL=" +
							mBinBSetting.getSWSURL() + blankRequest + opts + smFlagIfNeeded;
				} else {
					// 指定したHTMLファイルに飛ばす
					String path = reflowReaderURL.substring(0, reflowReaderURL.lastIndexOf("/") + 1);
					mContentUrl = reflowReaderURL + "?cid=" +
							mCid + "&baseurl=" + path + "&dURL=" +
							mBinBSetting.getSWSURL() + blankRequest + opts + smFlagIfNeeded;
					mWebCore = true;

				}
				break;
			case 4:
				String fixReaderURL = mBinBSetting.getFixReaderURL();
				if (fixReaderURL.equals("")) {
					mContentUrl = "file://" + workDir + "/reader2/speed/speed2.html?cid=" + mCid + "&baseurl=file://" + workDir + "/reader2/book/" + blankRequest + "&k=" + tokenKey + "&k2=" + tokenKey2 + opts;
				} else {
					// 指定したHTMLに飛ばす
					String str = "";
					// Adds the query with "&" if the configured URL already has one, or "?" if it
					// has none.
					if (fixReaderURL.contains("?")) {
						str = "&";
					} else {
						str = "?";
					}
					mContentUrl = fixReaderURL + str + "cid=" +
							mCid + "&baseurl=file://" + workDir + "/reader2/book/" + blankRequest +
							"&k=" + tokenKey + "&k2=" + tokenKey2 + opts;
					mWebCore = true;
				}

				break;
			default:
				// Any other mode falls back to local reflow with debug=true and resets mReaderMode
				// to 0.
				mReaderMode = 0;
				mContentUrl = "file://" + workDir + "/reader2/core/binbReader.html?cid=" + mCid + "&debug=true&baseurl=file://" + workDir + "/reader2/book/&k2=" + tokenKey2 + blankRequest + smFlagIfNeeded;
				break;
			}

			// Before layout the URL is only stored; onLayout loads it.
			if (mLayouted) {
				{
					this.loadUrl(mContentUrl);
				}
			} else {
				mRequestShowBook = true;
			}
		}

		return 0;
	}

}
