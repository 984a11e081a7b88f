/*
 * Shows the settings dialog for reflowable content. It has a font size slider from 0 to 4, an
 * effect on/off radio and a web font checkbox. Each control writes into the shared content info's
 * mReaderSetting and then calls requestUpdateReaderSetting. The slider and checkbox skip the call
 * when the value has not changed. init must run before show, and the dialog is built on the first
 * show and reused afterwards.
 */
package com.renralia.plugin.binb;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;

public class ReflowSettingView {
    private View mView;
    private AlertDialog mDialog;

    private BookViewActivity bookViewActivity;
    /**
     * Captured at init. All three controls edit its mReaderSetting, and that same object is what
     * they send.
     */
    private ReadingContentInfomation mCurrentContentInfo;

    public ReflowSettingView(){
        this.mView = null;
        this.mDialog = null;
        this.bookViewActivity = null;
        this.mCurrentContentInfo = null;
    }

    public void init(BookViewActivity activity){
        this.bookViewActivity = activity;
        this.mCurrentContentInfo = BookReader.sharedManager().GetContentInfo();
    }

    private void setupDialogView(){
        LayoutInflater inflater = (LayoutInflater) this.bookViewActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mView = inflater.inflate(R.layout.reflow_settings_dialog, null);

        SeekBar fontSlider = this.mView.findViewById(R.id.skb_font_size);
        // The stored font size is used as the slider progress directly, and SeekBar clamps values
        // outside 0..4 to that range.
        fontSlider.setMax(4);
        fontSlider.setProgress(this.mCurrentContentInfo.mReaderSetting.getFontSize());
        fontSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // The size is applied only on release, so dragging away and back to the starting
                // size sends nothing.
                if(progress == mCurrentContentInfo.mReaderSetting.getFontSize()) return;
                mCurrentContentInfo.mReaderSetting.setFontSize(progress);
                bookViewActivity.getBinbView().AppInterface.requestUpdateReaderSetting(mCurrentContentInfo.mReaderSetting);
            }
        });

        RadioGroup readEffectRadio = this.mView.findViewById(R.id.rg_effect);
        // The initial check is set before the listener is attached, so it does not send an update.
        readEffectRadio.check(mCurrentContentInfo.mReaderSetting.getUseEffect() ? R.id.rb_effect_on : R.id.rb_effect_off);
        readEffectRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Any checked id other than the effect-on button turns the effect off.
                mCurrentContentInfo.mReaderSetting.setUseEffect(checkedId == R.id.rb_effect_on);
                bookViewActivity.getBinbView().AppInterface.requestUpdateReaderSetting(mCurrentContentInfo.mReaderSetting);
            }
        });

        CheckBox useWebFontCB = this.mView.findViewById(R.id.cb_use_webfont);
        useWebFontCB.setChecked(mCurrentContentInfo.mReaderSetting.getUseWebFont());
        useWebFontCB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox cb = (CheckBox) view;
                boolean checked = cb.isChecked();
                // Tapping only sends an update when the checked state differs from the stored
                // setting.
                if(checked == mCurrentContentInfo.mReaderSetting.getUseWebFont()) return;
                mCurrentContentInfo.mReaderSetting.setUseWebFont(checked);
                bookViewActivity.getBinbView().AppInterface.requestUpdateReaderSetting(mCurrentContentInfo.mReaderSetting);
            }
        });

    }

    public void show(){
        // A null dialog means first use, so the controls are read from the setting only then.
        // Later shows reuse the same view.
        if(mDialog == null){
            setupDialogView();
            mDialog = new AlertDialog.Builder(new ContextThemeWrapper(this.bookViewActivity, R.style.AlertDialogCustom))
                    .setTitle("設定")
                    .setView(mView)
                    .setPositiveButton("OK", null)
                    .create();
        }
        mDialog.show();
    }
}
