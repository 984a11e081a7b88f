/*
 * Runs a text search bar over reflowable content. Left and right buttons search in a direction set
 * by the binding, and a close button leaves search mode. execSearch starts a new search when none
 * is active or the text has changed; otherwise it asks for the next hit. mIsSearchMode records
 * whether the start call succeeded, and currentText records the text that search started with.
 * hide exits search mode in the viewer, hides the bar and the menu, and dismisses the keyboard.
 * init must run before the buttons are used.
 */
package com.renralia.plugin.binb;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class ReflowSearchView {
    private LinearLayout mSearchRoot;
    private EditText mSearchTextInput;

    private InputMethodManager inputMethodManager;
    private BookViewActivity bookViewActivity;
    private ReadingContentInfomation mCurrentContentInfo;

    private String currentText;
    /**
     * True only after requestStartSearch returns true. Both a failed start and hide reset it.
     */
    private boolean mIsSearchMode;

    public ReflowSearchView() {
        this.mSearchRoot = null;
        this.mSearchTextInput = null;

        this.inputMethodManager = null;
        this.bookViewActivity = null;
        this.mCurrentContentInfo = null;

        this.mIsSearchMode = false;
        this.currentText = "";
    }

    public void init(BookViewActivity activity, LinearLayout readerLayout) {
        this.bookViewActivity = activity;
        this.mCurrentContentInfo = BookReader.sharedManager().GetContentInfo();
        this.inputMethodManager = (InputMethodManager) bookViewActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        mSearchRoot = readerLayout.findViewById(R.id.ll_search_root);
        // Every touch on the bar is consumed, so taps on it never reach the reader underneath.
        mSearchRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        mSearchTextInput = mSearchRoot.findViewById(R.id.et_search_text);

        Button btSearchLeft = mSearchRoot.findViewById(R.id.bt_search_left);
        btSearchLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int drc = 1;
                // With mBind 0 the left button sends -1 and the right sends 1. With mBind 1 the
                // two are reversed.
                if (mCurrentContentInfo.mBind == 0) drc = -1;
                execSearch(drc);
            }
        });

        Button btSearchRight = mSearchRoot.findViewById(R.id.bt_search_right);
        btSearchRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int drc = 1;
                if (mCurrentContentInfo.mBind == 1) drc = -1;
                execSearch(drc);
            }
        });

        Button btSearchCancel = mSearchRoot.findViewById(R.id.bt_search_close);
        btSearchCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
    }

    private void execSearch(int drc) {
        String searchText = mSearchTextInput.getText().toString();
        // Empty input is ignored and leaves the search state unchanged.
        if (searchText.length() == 0) return;
        if (mIsSearchMode) {
            // Same text as the running search, so the viewer is asked for the next hit rather than
            // a new search.
            if (currentText.equals(searchText)) {
                bookViewActivity.getBinbView().AppInterface.requestSearch(drc);
            } else {
                currentText = searchText;
                // Changed text restarts the search. A false result turns search mode off, so the
                // next press tries to start again.
                mIsSearchMode = bookViewActivity.getBinbView().AppInterface.requestStartSearch(currentText, drc);
            }
        } else {
            currentText = searchText;
            mIsSearchMode = bookViewActivity.getBinbView().AppInterface.requestStartSearch(currentText, drc);
        }
    }

    public void show() {
        mSearchRoot.setVisibility(View.VISIBLE);
    }

    public void hide() {
        bookViewActivity.getBinbView().AppInterface.requestExitSearchMode();
        // Cleared so that reopening the bar starts a fresh search, even with the same text.
        mIsSearchMode = false;
        mSearchRoot.setVisibility(View.GONE);
        bookViewActivity.hideMenu();

        // The keyboard is hidden only if the input method service was obtained in init.
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(mSearchRoot.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            mSearchRoot.requestFocus();
        }
    }

    public boolean isShown() {
        return mSearchRoot.getVisibility() == View.VISIBLE;
    }
}
