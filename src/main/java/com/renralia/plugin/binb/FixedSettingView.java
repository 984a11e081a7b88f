/*
 * Shows a settings dialog with one radio group that sets the shared reader setting's speed view
 * mode to 0 (horizontal button) or 1 (vertical button). Each change goes to the viewer at once
 * through requestUpdateReaderSetting. init must run before show, because show uses the activity
 * and content info that init stores. The dialog and its view are built on the first show and
 * reused afterwards, so later shows keep the last radio state without reading the setting again.
 */
package com.renralia.plugin.binb;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

public class FixedSettingView {
    private View mView;
    private AlertDialog mDialog;

    private BookViewActivity bookViewActivity;
    /**
     * Edits go into this object's mReaderSetting, and that same object is what is sent to the
     * viewer.
     */
    private ReadingContentInfomation mCurrentContentInfo;

    public FixedSettingView(){
        this.mView = null;
        this.mDialog = null;
        this.bookViewActivity = null;
        this.mCurrentContentInfo = null;
    }

    public void init(BookViewActivity activity){
        this.bookViewActivity = activity;
        // Read once here, so if the shared manager later returns a different content info object,
        // this view keeps editing the one it captured.
        this.mCurrentContentInfo = BookReader.sharedManager().GetContentInfo();
    }

    private void setupDialogView(){
        LayoutInflater inflater = (LayoutInflater) this.bookViewActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mView = inflater.inflate(R.layout.fixed_settings_dialog, null);

        RadioGroup rg = mView.findViewById(R.id.rg_scroll);
        // The initial selection is set before the listener is attached, so it does not fire
        // onCheckedChanged and resend an unchanged setting.
        rg.check(mCurrentContentInfo.mReaderSetting.getSpeedViewMode() == 0 ? R.id.rb_scroll_horizontal : R.id.rb_scroll_vertical);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Any checked id other than the horizontal button maps to mode 1.
                mCurrentContentInfo.mReaderSetting.setSpeedViewMode((checkedId == R.id.rb_scroll_horizontal) ? 0 : 1);
                bookViewActivity.getBinbView().AppInterface.requestUpdateReaderSetting(mCurrentContentInfo.mReaderSetting);
            }
        });
    }

    public void show(){
        // A null dialog means first use, so the view is inflated and the dialog created only once.
        if(mDialog == null){
            setupDialogView();
            // The null listener on the OK button only dismisses the dialog, since every change was
            // already applied when the radio was picked.
            mDialog = new AlertDialog.Builder(new ContextThemeWrapper(this.bookViewActivity, R.style.AlertDialogCustom))
                    .setTitle("設定")
                    .setView(mView)
                    .setPositiveButton("OK", null)
                    .create();
        }
        mDialog.show();
    }

}
