/*
 * Lists display options as rows and reports which one the user clicks. The constructor fixes the
 * names array, and each row shows one name. Clicking a row passes that same name to the Callback
 * given at construction. Focus only toggles a translucent white highlight.
 */
package com.alvoro.playerlibrary.ijk.Video;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvoro.playerlibrary_ijk.R;

/**
 * 选项列表的适配器
 */
public final class DisplayOptionAdapter extends RecyclerView.Adapter {

    final static String OPTION_NAME_VIDEOS = "浏览播放列表";
    /**
     * Label of the quality row, and the exact string the Callback receives when that row is
     * clicked.
     */
    final static String OPTION_NAME_QUALITY = "设置分辨率";
    private String[] optionsName = null;
    private Callback callback;

    /**
     * With only OPTION_NAME_QUALITY in the array, the list has exactly one row; the order in the
     * array is the row order.
     */
    DisplayOptionAdapter(@NonNull Callback callback) {
        this.callback = callback;
        //选项列表内容，新增选项只需要在这里添加名称
        optionsName = new String[]{OPTION_NAME_QUALITY};
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_display_option, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final String optionName = optionsName[position];
        final ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.optionNameTV.setText(optionName);
    }

    @Override
    public int getItemCount() {
        return optionsName == null ? 0 : optionsName.length;
    }

    interface Callback {
        /**
         * 用户点击了选项项目
         *
         * @param optionName 选项名称
         */
        void onDisplayOptionClicked(@NonNull String optionName);
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnFocusChangeListener {
        TextView optionNameTV;

        ViewHolder(View itemView) {
            super(itemView);
            optionNameTV = itemView.findViewById(R.id.textView_optionName);
            this.itemView.setOnClickListener(this);
            this.itemView.setOnFocusChangeListener(this);
        }

        @Override
        public void onClick(View v) {
            // The name is looked up from optionsName by the row's current adapter position at
            // click time, not kept from binding.
            callback.onDisplayOptionClicked(optionsName[getAdapterPosition()]);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Alpha 100 of 255 gives a translucent white over the focused row; losing focus clears
            // it to transparent.
            itemView.setBackgroundColor(hasFocus ? Color.argb(100, 255, 255, 255) : Color.TRANSPARENT);
        }
    }
}
