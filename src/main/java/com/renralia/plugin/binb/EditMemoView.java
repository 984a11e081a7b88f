/*
 * Shows an add or re-edit dialog for one memo and applies the entered text when the user confirms.
 * The dialog's content view is inflated once and reused for later dialogs. A new memo is passed to
 * the reader through requestAddMemo. A re-edited memo, already inside the shared mMemos list, is
 * changed in place, and the whole list is sent with requestUpdateMemo.
 */
package com.renralia.plugin.binb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import jp.co.gartevex.binb.app.lib.BinBMemo;

public class EditMemoView{

    private View mView = null;
    private EditText mMemoTextInput = null;
    private BookViewActivity bookViewActivity = null;
    private ContentView mContentView = null;
    private ReadingContentInfomation mCurrentContentInfo = null;
    private boolean mIsReeditMemo = false;
    private BinBMemo mCurrentMemo = null;

    public void init(BookViewActivity bookViewActivity, ContentView contentView, LinearLayout rootView) {
        this.bookViewActivity = bookViewActivity;
        this.mContentView = contentView;
        this.mCurrentContentInfo = BookReader.sharedManager().GetContentInfo();
    }

    public void show(BinBMemo memo, boolean reEditMemo) {
        this.mCurrentMemo = memo;
        this.mIsReeditMemo = reEditMemo;

        // The first call inflates the view; later calls detach it from the previous dialog,
        // because a view that still has a parent cannot be set on a new dialog.
        if (this.mView == null) {
            LayoutInflater inflater = (LayoutInflater) this.bookViewActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.mView = inflater.inflate(R.layout.edit_memo_dialog, null);
            this.mMemoTextInput = this.mView.findViewById(R.id.et_memo_input);
        } else {
            ((ViewGroup)this.mView.getParent()).removeView(this.mView);
        }

        this.mMemoTextInput.setText(memo.getText());

        String buttonStr = reEditMemo ? "更新" : "登録";
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this.bookViewActivity, R.style.AlertDialogCustom));
        builder.setTitle("メモ" + buttonStr)
                .setView(this.mView)
                .setNegativeButton("キャンセル", null)
                .setPositiveButton(buttonStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onApply();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Does nothing if no memo was given. Each apply gives the memo a new ID of "m" plus the
     * current milliseconds, for example "m12345", and a fixed colour string, replacing an edited
     * memo's old ID as well.
     */
    private void onApply() {
        if (this.mCurrentMemo == null) {
            return;
        }

        this.mCurrentMemo.setID("m" + System.currentTimeMillis());
        this.mCurrentMemo.setColor("55ff0000");

        this.mCurrentMemo.setText(this.mMemoTextInput.getText().toString());
        // An edited memo is updated in place, so the full list is resent and the bookmark list
        // refreshed; a new memo is only sent to the reader.
        if (this.mIsReeditMemo) {
            this.bookViewActivity.getBinbView().AppInterface.requestUpdateMemo(this.mCurrentContentInfo.mMemos);
            this.mContentView.notifyMemoChanged();
        } else {
            this.bookViewActivity.getBinbView().AppInterface.requestAddMemo(this.mCurrentMemo);
        }
    }
}
