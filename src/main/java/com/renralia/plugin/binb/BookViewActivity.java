/*
 * Runs the book reader screen: it embeds a BinBView in an inflated layout, drives it from toolbar
 * buttons and panels, and mirrors the reader's events into the ReadingContentInfomation held by
 * BookReader's shared manager, which the panel helpers also read. onCreate reads the fix, direct
 * and setting extras, builds the layout and initialises the panel helpers against it. It then
 * creates the reader, registers the event handler and only after that opens the book. Page moves,
 * memos and menu requests come back through mBinBEventHandler, which updates the shared position,
 * rate, memo list and move history and refreshes the main menu. The screen ends with
 * BV_RESULT_CODE_OK, BV_RESULT_CODE_FAILED or BV_RESULT_CODE_REQUEST_RELOAD.
 */
package com.renralia.plugin.binb;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.renralia.plugin.binb.unity.BookReaderActivity;
import com.unity3d.player.UnityPlayer;

import java.util.EmptyStackException;
import java.util.List;

import jp.co.gartevex.binb.app.lib.BinBMemo;
import jp.co.gartevex.binb.app.lib.BinBMovePageArgument;
import jp.co.gartevex.binb.app.lib.BinBOpenFinishedArgument;
import jp.co.gartevex.binb.app.lib.BinBReaderSetting;
import jp.co.gartevex.binb.app.lib.BinBSearchResult;
import jp.co.gartevex.binb.app.lib.BinBSetting;
import jp.co.gartevex.binb.app.lib.BinBShowMenuArgument;
import jp.co.gartevex.binb.app.lib.BinBTableOfContent;
import jp.co.gartevex.binb.app.lib.BinBView;
import jp.co.gartevex.binb.app.lib.IBinBCallbackData;
import jp.co.gartevex.binb.app.lib.IBinBDataArrivalHandler;

public class BookViewActivity extends Activity {

    private BinBSetting mBinBSetting = null;
    private BinBView mBinbView = null;
    private LinearLayout mRootLayout = null;
    private ImageButton mSearchButton = null;
    private ImageButton mSettingButton = null;
    private FrameLayout mReaderHolder = null;

    /**
     * The panel helpers are created with the activity but stay unusable until onCreate calls their
     * init methods, after setupLayout has produced mRootLayout.
     */
    final MainMenuView mMainMenuView = new MainMenuView();
    final ContentView mContentView = new ContentView();
    final ReflowSettingView mReflowSettingView = new ReflowSettingView();
    final FixedSettingView mFixedSettingView = new FixedSettingView();
    final ReflowSearchView mReflowSearchView = new ReflowSearchView();
    final EditMemoView mEditMemoView = new EditMemoView();

    private ReadingContentInfomation mCurrentContentInfo = null;
    private Toast searchNotFoundToast = null;
    private boolean mDirectMode = false;
    /**
     * Set by moveBackHistory just before it asks the reader to jump, so the historical move event
     * caused by that jump is not pushed back onto the history; onMovePage clears it again.
     */
    private boolean mBackPageTrigger = false;

    public BinBView getBinbView() {
        return this.mBinbView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intentExtra = this.getIntent();
        // The setting extra is a BinBSetting parcelable, so the extras need that class's loader
        // before getParcelableExtra can unmarshal it further down.
        intentExtra.setExtrasClassLoader(BinBSetting.class.getClassLoader());

        // ContentView and EditMemoView fetch the same shared instance, so every change made here
        // is visible to them.
        this.mCurrentContentInfo = BookReader.sharedManager().GetContentInfo();

        boolean contentFix = intentExtra.getBooleanExtra(BookReaderActivity.BV_EXTRA_DATA_KEY_FIX, false);
        this.mDirectMode = intentExtra.getBooleanExtra(BookReaderActivity.BV_EXTRA_DATA_KEY_DIRECT, false);

        // setupLayout assigns mRootLayout and mReaderHolder, and the init calls and addView below
        // dereference both, so it must run first.
        this.setupLayout();

        this.mMainMenuView.init(this, this.mRootLayout);
        this.mContentView.init(this, this.mRootLayout);
        this.mReflowSettingView.init(this);
        this.mFixedSettingView.init(this);
        this.mReflowSearchView.init(this, this.mRootLayout);
        this.mEditMemoView.init(this, this.mContentView, this.mRootLayout);

        this.mBinBSetting = intentExtra.getParcelableExtra(BookReaderActivity.BV_EXTRA_DATA_KEY_SETTING);
        this.mBinbView = new BinBView(this, this.mBinBSetting);

        // Index 0 puts the reader first among the holder's children, so any sibling views inside
        // the holder draw on top of it.
        this.mReaderHolder.addView(this.mBinbView, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.setContentView(this.mRootLayout);
        // The event handler is attached before showBook is called, so callbacks such as
        // onOpenFinished find it in place.
        this.setupBinBViewEvent();

        // A negative return from showBook means the book could not be opened; the caller then
        // receives BV_RESULT_CODE_FAILED and the screen closes.
        if (this.mBinbView.showBook(this.mCurrentContentInfo.mCid, contentFix, this.mDirectMode, false) < 0) {
            setResult(BookReaderActivity.BV_RESULT_CODE_FAILED, new Intent());
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling mBinbView after destroying it lets the delayed runnables in
        // onConfigurationChanged and onOpenFinished see that the reader is gone and skip their
        // work.
        if (this.mBinbView != null) {
            this.mBinbView.stopLoading();
            // Detaching both clients before destroy keeps late client callbacks from reaching this
            // activity.
            this.mBinbView.setWebChromeClient(null);
            this.mBinbView.setWebViewClient(null);
            this.mBinbView.destroy();
            this.mBinbView = null;
        }

        if (this.mCurrentContentInfo != null) {
            // Reader settings are persisted when the screen goes away.
            this.mCurrentContentInfo.saveReaderSetting();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final Handler handler = new Handler(Looper.getMainLooper());
        // This method runs because the activity handles the change itself instead of being
        // recreated, so the existing reader is asked to redraw once 500 ms have passed on the main
        // looper.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity may have been destroyed within the wait, leaving mBinbView null.
                if (mBinbView != null) {
                    mBinbView.AppInterface.requestRefresh();
                }
            }
        }, 500);
    }

    /**
     * Closes every open panel among the main menu, the contents panel and the search panel,
     * checking all three rather than stopping at the first, and returns true if at least one was
     * open. Only closing the main menu tells the reader that its menu closed. The setting views
     * and the memo editor are not touched here.
     */
    public boolean hideMenu() {
        boolean result = false;

        if (this.mMainMenuView.isShown()) {
            this.mBinbView.AppInterface.notifyMenuClosed();
            this.mMainMenuView.hide();
            result = true;
        }

        if (this.mContentView.isShown()) {
            this.mContentView.hide();
            result = true;
        }

        if (this.mReflowSearchView.isShown()) {
            this.mReflowSearchView.hide();
            result = true;

        }

        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes open panels; only when none was open does it end the screen with
            // BV_RESULT_CODE_OK. Returning true in both cases keeps the default back handling from
            // running.
            if (!this.hideMenu()) {

                setResult(BookReaderActivity.BV_RESULT_CODE_OK, new Intent());
                this.finish();
            }

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Configures the window, inflates the screen layout without a parent, wires the toolbar
     * buttons and stores the result in mRootLayout. The button listeners read mCurrentContentInfo
     * when clicked, not when wired, so they see the content type that onOpenFinished sets later.
     */
    void setupLayout() {
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusBarBG));
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        LinearLayout llContainer = (LinearLayout) this.getLayoutInflater().inflate(R.layout.generic_activity_book_view, null);

        this.mReaderHolder = llContainer.findViewById(R.id.fl_reader_holder);

        ImageButton contentBookmarkButton = llContainer.findViewById(R.id.btn_toc_bookmark);
        contentBookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMainMenuView.hide();
                mContentView.show();
            }
        });

        ImageButton settingButton = llContainer.findViewById(R.id.btn_settings);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCurrentContentInfo != null) {
                    mMainMenuView.hide();
                    // content type 0 is fixed layout, anything else is reflow
                    if (mCurrentContentInfo.mContentType == 0) {
                        mFixedSettingView.show();
                    } else {
                        mReflowSettingView.show();
                    }
                }
            }
        });
        mSettingButton = settingButton;

        ImageButton searchButton = llContainer.findViewById(R.id.btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Search opens only for reflow content (type 1); onOpenFinished also hides this
                // button for fixed content.
                if (mCurrentContentInfo != null &&
                        mCurrentContentInfo.mContentType == 1) {
                    mMainMenuView.hide();
                    mReflowSearchView.show();
                }
            }

        });
        this.mSearchButton = searchButton;

        ImageButton closeButton = llContainer.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(BookReaderActivity.BV_RESULT_CODE_OK, new Intent());
                finish();
            }
        });

        ImageButton reloadButton = llContainer.findViewById(R.id.btn_reload);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the close button, reload ends with BV_RESULT_CODE_REQUEST_RELOAD and also
                // removes the task through finishAndRemoveTask.
                setResult(BookReaderActivity.BV_RESULT_CODE_REQUEST_RELOAD, new Intent());
                finishAndRemoveTask();
            }
        });

        this.mRootLayout = llContainer;
    }

    /**
     * Receives every reader event; most callbacks assume mCurrentContentInfo is set and write
     * straight into it.
     */
    private BinBView.IBinBEventHandler mBinBEventHandler = new BinBView.IBinBEventHandler() {

        @Override
        public void onOpenFinished(BinBOpenFinishedArgument openFinishedArgument) {
            mCurrentContentInfo.mCid = openFinishedArgument.getCid();
            mCurrentContentInfo.mContentLength = openFinishedArgument.getContentLength();
            // Only the string "fix" maps to type 0 (fixed layout); any other string maps to 1.
            mCurrentContentInfo.mContentType = openFinishedArgument.getContentType().equals("fix") ?
                    0 : 1;
            mCurrentContentInfo.mBind = openFinishedArgument.getBind();

            mContentView.setContentType(mCurrentContentInfo.mContentType);

            // A stored position below zero, such as -1, is clamped to 0 before the page slider is
            // initialised from it.
            if (mCurrentContentInfo.mCurrentPos < 0) {
                mCurrentContentInfo.mCurrentPos = 0;
            }

            if (mCurrentContentInfo.mContentType == 0) {
                mSearchButton.setVisibility(View.GONE);
            } else {
                mSearchButton.setVisibility(View.VISIBLE);
            }

            mMainMenuView.initPageSlider(mCurrentContentInfo);

            // The table of contents is requested 2000 ms after opening, through the reader's own
            // message queue; the null check covers the screen being destroyed during that wait.
            // The result fills ContentView's list through setTOCData.
            mBinbView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mBinbView != null) {
                        mBinbView.AppInterface.requestGetTableOfContent(new IBinBDataArrivalHandler() {
                            @Override
                            public void onDataArrival(IBinBCallbackData callbackData) {
                                mContentView.setTOCData(callbackData);
                            }
                        });
                    }
                }
            }, 2000);
        }

        @Override
        public void onShowMenu(BinBShowMenuArgument showMenuArgument) {
            // The current range is stored before the menu opens, so the bookmark button reflects
            // the page being shown.
            mCurrentContentInfo.mCurrentPos = showMenuArgument.getCurrentPos();
            mCurrentContentInfo.mCurrentEndPos = showMenuArgument.getCurrentEndPos();
            mMainMenuView.updateBookmarkButton(mCurrentContentInfo);
            mMainMenuView.show();
        }

        @Override
        public void onMovePage(BinBMovePageArgument movePageArgument) {
            // Historical moves only record history: the position is pushed onto mMoveHistory and
            // the back button is enabled, unless mBackPageTrigger shows that moveBackHistory
            // caused the move. The flag is cleared either way, and the current position is not
            // updated on this path.
            if (movePageArgument.isHistorical()) {
                if (!BookViewActivity.this.mBackPageTrigger) {
                    BookViewActivity.this.mCurrentContentInfo.mMoveHistory
                            .push(movePageArgument.getCurrentPos());
                    BookViewActivity.this.mMainMenuView.updateBackButton(true);
                }
                BookViewActivity.this.mBackPageTrigger = false;
                return;
            }

            mCurrentContentInfo.mCurrentPos = movePageArgument.getCurrentPos();
            mCurrentContentInfo.mCurrentRate = movePageArgument.getCurrentRate();
            // The end position is taken only for reflow content; for fixed content it keeps the
            // value last set by onShowMenu.
            if (mCurrentContentInfo.mContentType == 1) {
                mCurrentContentInfo.mCurrentEndPos = movePageArgument.getCurrentEndPos();
            }

            mMainMenuView.updatePageSlider(mCurrentContentInfo);
            mMainMenuView.updateBookmarkButton(mCurrentContentInfo);
        }

        @Override
        public void onWaitStart() {
        }

        @Override
        public void onWaitStop() {
        }

        @Override
        public boolean onRequestSaveReadingInfo(String readingInfo) {
            // Always reports success after handing the string to the content info.
            mCurrentContentInfo.saveReadingInfo(readingInfo);
            return true;
        }

        @Override
        public String onRequestLoadReadingInfo() {
            return mCurrentContentInfo.mReadingInfo;
        }

        @Override
        public void onReachedEnd() {
            // Setting the rate to 1.0 moves the slider to its end whatever the last page rate was;
            // Unity is then sent OnReachEnd on the BinBHandler object with the content id.
            mCurrentContentInfo.mCurrentRate = 1.0f;
            mMainMenuView.updatePageSlider(mCurrentContentInfo);
            UnityPlayer.UnitySendMessage("BinBHandler", "OnReachEnd", mCurrentContentInfo.mCid);
        }

        @Override
        public BinBReaderSetting onRequestReaderSetting() {
            return mCurrentContentInfo.mReaderSetting;
        }

        @Override
        public void onError(String errorMessage) {
            Toast.makeText(BookViewActivity.this, "リーダーエラー：" + errorMessage, Toast.LENGTH_SHORT)
                    .show();
        }

        @Override
        public void onSearchResult(BinBSearchResult searchResult) {
            // Status 0 is treated as no match. Cancelling the previous toast first keeps repeated
            // misses from queueing one message after another.
            if (searchResult.getStatus() == 0) {
                if (searchNotFoundToast != null) {
                    searchNotFoundToast.cancel();
                }

                searchNotFoundToast = Toast.makeText(BookViewActivity.this, "検索テキストが見つかりませんでした", Toast.LENGTH_SHORT);
                searchNotFoundToast.show();
            }
        }

        @Override
        public void onSelectMenu(BinBMemo memo, int i) {

        }

        @Override
        public void onRequestShowMemoInputDialog(BinBMemo memo) {
            // Memo input is offered only for reflow content. The editor opens in add mode, and the
            // memo joins mMemos only when onMemoRegistSuccess reports it.
            if (mCurrentContentInfo.mContentType == 1) {
                BookViewActivity.this.hideMenu();
                BookViewActivity.this.mEditMemoView.show(memo, false);
            }
        }

        @Override
        public void onMemoRegistSuccess(BinBMemo memo) {
            // mMemos is the list behind ContentView's bookmark adapter, so appending here and then
            // notifying refreshes that list.
            mCurrentContentInfo.mMemos.add(memo);
            mContentView.notifyMemoChanged();
            mMainMenuView.updateBookmarkButton(mCurrentContentInfo);
        }

        @Override
        public List<BinBMemo> onRequestMemo() {
            return mCurrentContentInfo.mMemos;
        }

        @Override
        public void onNotifyMemoSelected(String memoId) {
            // Looks up the selected memo by ID and opens the first match in re-edit mode; an
            // unknown ID, or fixed content, does nothing.
            if (mCurrentContentInfo.mContentType == 1) {
                BinBMemo target = null;
                for (BinBMemo memo : mCurrentContentInfo.mMemos) {
                    if (memo.getID().equals(memoId)) {
                        target = memo;
                        break;
                    }
                }

                if (target != null) {
                    BookViewActivity.this.hideMenu();
                    BookViewActivity.this.mEditMemoView.show(target, true);
                }
            }
        }

        @Override
        public void onMovePageOver() {
            // Paging past the end sends the same OnReachEnd message as onReachedEnd, then closes
            // the screen with BV_RESULT_CODE_OK.
            UnityPlayer.UnitySendMessage("BinBHandler", "OnReachEnd", mCurrentContentInfo.mCid);

            setResult(BookReaderActivity.BV_RESULT_CODE_OK, new Intent());
            finish();
        }
    };

    private void setupBinBViewEvent() {
        this.mBinbView.setBinBEventHandler(this.mBinBEventHandler);
    }

    /**
     * Jumps back to the last recorded position and returns whether older entries remain. An empty
     * history makes pop throw, which is returned as false without moving. With two entries, 10
     * then 25, it pops 25, shows that page and returns true because 10 is still stored; with one
     * entry it jumps and returns false.
     */
    public boolean moveBackHistory() {
        Integer prevPos;
        try {
            prevPos = this.mCurrentContentInfo.mMoveHistory.pop();
        } catch (EmptyStackException e) {
            return false;
        }

        boolean existsHistoryNext = !this.mCurrentContentInfo.mMoveHistory.isEmpty();

        // The flag must be set before the request, so the historical move event it triggers is not
        // recorded again.
        this.mBackPageTrigger = true;
        BinBTableOfContent tb = new BinBTableOfContent(prevPos);
        this.mBinbView.AppInterface.requestShowContentPage(tb);

        return existsHistoryNext;
    }
}
