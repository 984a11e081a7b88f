/*
 * Drives the contents-and-bookmarks panel, a two-tab view whose table-of-contents list and memo
 * list both read the shared ReadingContentInfomation from BookReader. Tapping an entry asks the
 * reader to show that place, then closes the menus through BookViewActivity. The memo adapter
 * wraps the shared mMemos list itself, so callers change that list and call notifyMemoChanged; the
 * contents list is filled later by setTOCData. init must run before any other method.
 */
package com.renralia.plugin.binb;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.List;

import jp.co.gartevex.binb.app.lib.BinBMemo;
import jp.co.gartevex.binb.app.lib.BinBTableOfContent;
import jp.co.gartevex.binb.app.lib.IBinBCallbackData;
import jp.co.gartevex.binb.app.lib.TocCallbackData;

public class ContentView {

    private LinearLayout mContentRoot = null;
    private ListView mLvTOC = null;
    private ListView mLvBookmarks = null;
    private MemoListAdapter mMemoAdapter = null;

    private BookViewActivity bookViewActivity = null;
    private ReadingContentInfomation mCurrentContentInfo = null;

    public void init(final BookViewActivity bookViewActivity, LinearLayout rootView) {
        this.bookViewActivity = bookViewActivity;
        this.mCurrentContentInfo = BookReader.sharedManager().GetContentInfo();

        this.mContentRoot = rootView.findViewById(R.id.ll_toc_bookmarks);
        // Returning true consumes every touch that reaches the panel itself, so taps on its empty
        // areas are not passed on.
        this.mContentRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        TabHost tabHost = rootView.findViewById(R.id.tabhost);
        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec("tab_host_toc").setIndicator("目次").setContent(R.id.tab_toc));
        tabHost.addTab(tabHost.newTabSpec("tab_host_bookmarks").setIndicator("しおり").setContent(R.id.tab_bookmarks));
        tabHost.setCurrentTab(0);

        LinearLayout tabToc = tabHost.findViewById(R.id.tab_toc);
        LinearLayout tabBookmarks = tabHost.findViewById(R.id.tab_bookmarks);
        this.mLvTOC = tabToc.findViewById(R.id.lv_toc);
        this.mLvBookmarks = tabBookmarks.findViewById(R.id.lv_bookmarks);

        this.mLvTOC.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mTOC directly, which works because the contents adapter is
                // built over that same list.
                BinBTableOfContent tb = mCurrentContentInfo.mTOC.get(position);
                bookViewActivity.getBinbView().AppInterface.requestShowContentPage(tb);
                // Closing the menus is posted to run after the click has been handled and the page
                // request made.
                mLvTOC.post(new Runnable() {
                    @Override
                    public void run() {
                        bookViewActivity.getBinbView().AppInterface.notifyMenuClosed();
                        bookViewActivity.hideMenu();
                    }
                });
            }
        });

        this.mLvBookmarks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Bookmark positions index mMemos, the same list the memo adapter shows.
                BinBMemo memo = mCurrentContentInfo.mMemos.get(position);
                bookViewActivity.getBinbView().AppInterface.requestShowMemoBookmarkPage(memo);
                mLvTOC.post(new Runnable() {
                    @Override
                    public void run() {
                        bookViewActivity.getBinbView().AppInterface.notifyMenuClosed();
                        bookViewActivity.hideMenu();
                    }
                });
            }
        });

        this.mMemoAdapter = new MemoListAdapter(this.bookViewActivity, R.layout.memo_list_item,
                this.mCurrentContentInfo.mMemos);
        // Reads the clicked view's tag as a memo ID, removes the first memo with that ID and sends
        // the whole remaining list to the reader. An ID not in the list leaves everything
        // unchanged.
        this.mMemoAdapter.mOnClickDeleteMemo = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String deleteId = (String)view.getTag();
                int foundIdx = -1;
                for (int i = 0; i < mCurrentContentInfo.mMemos.size(); ++i ) {
                    if (deleteId.equals(mCurrentContentInfo.mMemos.get(i).getID())) {
                        foundIdx = i;
                        break;
                    }
                }

                if (foundIdx < 0) {
                    return;
                }
                mCurrentContentInfo.mMemos.remove(foundIdx);
                bookViewActivity.getBinbView().AppInterface.requestUpdateMemo(mCurrentContentInfo.mMemos);
                notifyMemoChanged();
            }
        };
        this.mLvBookmarks.setAdapter(this.mMemoAdapter);
    }

    public void setTOCData(IBinBCallbackData callbackData) {
        // The callback data is cast to TocCallbackData, so only table-of-contents callbacks may be
        // passed here.
        List<BinBTableOfContent> toc = ((TocCallbackData)callbackData).getToc();
        // mTOC is cleared and refilled in place rather than replaced, so it stays the same list
        // that the click handler indexes.
        this.mCurrentContentInfo.mTOC.clear();
        this.mCurrentContentInfo.mTOC.addAll(toc);
        ArrayAdapter<BinBTableOfContent> adapter = new ArrayAdapter<BinBTableOfContent>(
                this.bookViewActivity, android.R.layout.simple_list_item_1, this.mCurrentContentInfo.mTOC) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setText(mCurrentContentInfo.mTOC.get(position).getTitle());
                textView.setTextColor(Color.WHITE);
                return textView;
            }
        };
        this.mLvTOC.setAdapter(adapter);
    }

    public void setContentType(int contentType) {
        // Stored on the memo adapter, so init must have created that adapter first.
        this.mMemoAdapter.mContentType = contentType;
    }

    public void notifyMemoChanged() {
        // The refresh is posted to the bookmark list's queue rather than run directly.
        this.mLvBookmarks.post(new Runnable() {
            @Override
            public void run() {
                mMemoAdapter.notifyDataSetChanged();
            }
        });
    }

    public void show() {
        this.mContentRoot.setVisibility(View.VISIBLE);
    }

    public void hide() {
        this.mContentRoot.setVisibility(View.GONE);
    }

    /**
     * Checks only this panel's own visibility, not whether its parents are shown.
     */
    public boolean isShown() {
        return this.mContentRoot.getVisibility() == View.VISIBLE;
    }
}
