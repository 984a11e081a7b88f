/*
 * Drives the reader's overlay menu. Tapping its root hides it. A toggle adds or removes a bookmark
 * memo at the current position, a back button steps back through the activity's move history, and
 * a seek bar jumps through the content by rate. init must run first with the layout that holds
 * these views. After that, initPageSlider, updatePageSlider, updateBookmarkButton and
 * updateBackButton keep the controls in step with the shared BookReader content info. mCurrentMemo
 * records the bookmark found at the current position, and it decides whether the bookmark button
 * adds or removes.
 */
package com.renralia.plugin.binb;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import jp.co.gartevex.binb.app.lib.BinBMemo;

public class MainMenuView {
    /**
     * Slider resolution: progress 0..10000 maps to rate 0.0..1.0, so a progress of 2500 is rate
     * 0.25.
     */
    private static final int PAGE_SLIDER_MAX = 10000;

    private FrameLayout mMenuRoot;
    private ImageButton mBookmarkButton;
    private ImageButton mBackButton;
    private Drawable mIconBookmarkOn;
    private Drawable mIconBookmarkOff;
    private TextView mCurrentPosText;
    private SeekBar mPageSlider;

    private BookViewActivity bookViewActivity;
    /**
     * Null means no bookmark at the current position. It is set by updateBookmarkButton and by the
     * toggle itself, and the toggle reads it to choose between add and remove.
     */
    private BinBMemo mCurrentMemo;

    public MainMenuView(){
        this.mMenuRoot = null;
        this.mBookmarkButton = null;
        this.mBackButton = null;
        this.mIconBookmarkOn = null;
        this.mIconBookmarkOff = null;
        this.mCurrentPosText = null;
        this.mPageSlider = null;

        this.bookViewActivity = null;
        this.mCurrentMemo = null;
    }

    public void init(BookViewActivity activity, LinearLayout readerLayout){
        this.bookViewActivity = activity;

        mMenuRoot = readerLayout.findViewById(R.id.ll_main_menu_root);
        // A tap on the empty menu area closes the menu, and hide also tells the viewer the menu
        // closed.
        mMenuRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        mBookmarkButton = readerLayout.findViewById(R.id.btn_bookmark);
        mBookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReadingContentInfomation currentContentInfo = BookReader.sharedManager().GetContentInfo();
                if(mCurrentMemo == null){
                    BinBMemo newMemo = new BinBMemo();
                    // The ID is "b" followed by the current time in milliseconds, so two bookmarks
                    // made in the same millisecond would share an ID.
                    newMemo.setID("b" + System.currentTimeMillis());
                    newMemo.setStartPos(currentContentInfo.mCurrentPos);

                    mCurrentMemo = newMemo;
                    mBookmarkButton.setBackground(mIconBookmarkOn);

                    // The new memo is handed to the viewer through requestAddMemo rather than
                    // appended to mMemos here.
                    bookViewActivity.getBinbView().AppInterface.requestAddMemo(newMemo);
                }
                else{
                    // The memo is removed from the shared list, and then the whole remaining list
                    // is sent to the viewer.
                    currentContentInfo.mMemos.remove(mCurrentMemo);
                    mCurrentMemo = null;
                    mBookmarkButton.setBackground(mIconBookmarkOff);

                    bookViewActivity.getBinbView().AppInterface.requestUpdateMemo(currentContentInfo.mMemos);
                }
            }
        });

        mBackButton = readerLayout.findViewById(R.id.btn_back);
        // The back button starts disabled and faded until a move leaves history to go back to.
        this.updateBackButton(false);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // moveBackHistory's result enables or disables the button for the next press.
                boolean result = bookViewActivity.moveBackHistory();
                updateBackButton(result);
            }
        });

        // These icons must be loaded before updateBookmarkButton or a bookmark tap uses them,
        // which means init has to finish first.
        mIconBookmarkOn = ContextCompat.getDrawable(bookViewActivity, R.drawable.bookmark_filled);
        mIconBookmarkOff = ContextCompat.getDrawable(bookViewActivity, R.drawable.bookmark);

        mCurrentPosText = readerLayout.findViewById(R.id.tv_page_pos);

        mPageSlider = readerLayout.findViewById(R.id.skb_page_slider);
        mPageSlider.setMax(PAGE_SLIDER_MAX);
        mPageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the rate. The programmatic setProgress in
                // updatePageSlider also fires this callback, and it is ignored here so it cannot
                // overwrite mCurrentRate.
                if (!fromUser) return;
                float rate;
                // For example, progress 2500 gives 2500 / 10000 = 0.25, and progress 0 takes the
                // else branch and gives 0.
                if(seekBar.getProgress() > 0){
                    rate = (float) seekBar.getProgress() / PAGE_SLIDER_MAX;
                }else rate = 0;
                // The rate is only stored while dragging, and the actual jump waits until the
                // finger lifts.
                BookReader.sharedManager().GetContentInfo().mCurrentRate = rate;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ReadingContentInfomation currentContentInfo = BookReader.sharedManager().GetContentInfo();
                // One position request per drag, using the last rate stored by onProgressChanged.
                bookViewActivity.getBinbView().AppInterface.requestSetPagePositionByPageSlider(currentContentInfo.mCurrentRate);
            }
        });
        mBookmarkButton.setEnabled(true);
        mBookmarkButton.setAlpha(1.0f);
    }

    public void initPageSlider(ReadingContentInfomation currentContentInfo){
        // With mBind 1 the slider is mirrored on the Y axis, so its progress runs right to left.
        mPageSlider.setRotationY(currentContentInfo.mBind == 1 ? 180 : 0);

        updatePageSlider(currentContentInfo);
    }

    public void updatePageSlider(ReadingContentInfomation currentContentInfo){
        if(currentContentInfo.mContentType == 0){//fixed
            // mCurrentPos is zero-based, so position 4 of 120 shows "5/120".
            mCurrentPosText.setText((currentContentInfo.mCurrentPos + 1) + "/" + currentContentInfo.mContentLength);
        }else {//reflow
            // A rate of 0.256 shows "25.6%".
            mCurrentPosText.setText(String.format("%.1f", currentContentInfo.mCurrentRate * 100) + "%");
        }
        // The cast truncates: a rate of 0.12345 gives 1234.5, which becomes progress 1234.
        mPageSlider.setProgress((int) (currentContentInfo.mCurrentRate * PAGE_SLIDER_MAX));
    }

    public void updateBookmarkButton(ReadingContentInfomation currentContentInfo){
        // The field is cleared first, so if no bookmark matches, the button shows the off icon.
        mCurrentMemo = null;
        for(BinBMemo item : currentContentInfo.mMemos){
            // Only bookmark memos count. Text memos at the same position never light the button.
            if(!item.isBookmark()) continue;
            if(currentContentInfo.mContentType == 1){//reflow
                // For reflow, a bookmark matches when its start lies inside the visible range,
                // inclusive at both ends. With a range of 100..180, a bookmark at 150 matches and
                // the first such bookmark wins.
                if(currentContentInfo.mCurrentPos <= item.getStartPos() && item.getStartPos() <= currentContentInfo.mCurrentEndPos){
                    mCurrentMemo = item;
                    break;
                }
            }else{//fixed
                // For fixed content, only a bookmark on exactly the current page matches.
                if(currentContentInfo.mCurrentPos == item.getStartPos()){
                    mCurrentMemo = item;
                    break;
                }
            }
        }
        if(mCurrentMemo != null){
            mBookmarkButton.setBackground(mIconBookmarkOn);
        }else{
            mBookmarkButton.setBackground(mIconBookmarkOff);
        }
    }

    public void updateBackButton(boolean enabled) {
        mBackButton.setEnabled(enabled);
        // A disabled back button is faded to 0.1 alpha rather than hidden.
        mBackButton.setAlpha(enabled ? 1.0f : 0.1f);
    }

    public void show(){
        mMenuRoot.setVisibility(View.VISIBLE);
    }

    public void hide(){
        // The viewer is notified before the overlay disappears. This runs on every hide, including
        // root taps.
        bookViewActivity.getBinbView().AppInterface.notifyMenuClosed();
        mMenuRoot.setVisibility(View.GONE);
    }

    public boolean isShown(){
        // Both GONE and INVISIBLE count as not shown.
        return mMenuRoot.getVisibility() == View.VISIBLE;
    }

}
