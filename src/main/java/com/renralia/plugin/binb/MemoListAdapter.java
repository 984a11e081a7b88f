/*
 * Turns each memo into a list row. The row shows a bookmark label or the memo text, then the
 * memo's position with a page or percent suffix chosen by mContentType, then a delete button.
 * Every delete button shares one listener, mOnClickDeleteMemo, and carries its memo's ID as a tag,
 * so the listener learns which memo to remove by reading the tag. mContentType defaults to 1
 * (percent) and mOnClickDeleteMemo to null; both are package fields for the caller to set before
 * the list is drawn.
 */
package com.renralia.plugin.binb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import jp.co.gartevex.binb.app.lib.BinBMemo;

public class MemoListAdapter extends ArrayAdapter<BinBMemo> {
    LayoutInflater mLI;
    int mResource;
    List<BinBMemo> mItems;
    /**
     * 0 shows positions as pages, and any other value shows them as percent.
     */
    int mContentType;
    View.OnClickListener mOnClickDeleteMemo;

    public MemoListAdapter(Context context, int resource,List<BinBMemo> objects) {
        super(context, resource, objects);
        this.mContentType = 1;
        this.mOnClickDeleteMemo = null;

        // The caller's list is held directly, and rows read their memo from it by index.
        this.mItems = objects;
        this.mResource = resource;
        mLI = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        final BinBMemo binbItem;
        // A recycled row is reused, so every field below is rewritten on each call to clear values
        // left from an earlier memo.
        if ( convertView != null ) {
            view = convertView;
        } else {
            view = mLI.inflate(mResource, null);
        }
        binbItem = this.mItems.get(position);
        TextView tvTitle = view.findViewById(R.id.tv_memo_title);
        if ( binbItem.isBookmark() ) {
            tvTitle.setText("しおり");
        }else {
            String text = binbItem.getText();
            // Null or empty text is replaced by a placeholder, so the title never ends up as a
            // bare prefix.
            text = (text == null || text.length() == 0) ? "(テキストなし）" : text;
            tvTitle.setText("メモ：" + text);
        }

        TextView tvPos = view.findViewById(R.id.tv_memo_pos);
        if ( this.mContentType == 0 ) {
            tvPos.setText(binbItem.getPos() + "ページ");
        } else {
            tvPos.setText(binbItem.getPos() + "%");
        }

        Button btnMemoDelete = view.findViewById(R.id.btn_delete_memo);
        // The shared delete listener finds its memo only through this ID tag.
        btnMemoDelete.setTag(binbItem.getID());
        // While mOnClickDeleteMemo is null, the delete button has no listener.
        btnMemoDelete.setOnClickListener(mOnClickDeleteMemo);

        return view;
    }
}
