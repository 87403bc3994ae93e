/*
 * Shows only the qualities a PlayableObject has sources for, and reports the user's choice.
 * updateVideoQualitySource rebuilds the list and records the current quality, so the list stays
 * empty until it is called. Binding and focus changes both paint the current quality translucent
 * blue. A click on any other quality hands the object and that quality to the Callback.
 * currentQuality changes only through the next update call.
 */
package com.alvoro.playerlibrary.ijk.Video;

import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvoro.playerlibrary.ijk.Video.Core.ICore.QUALITY;
import com.alvoro.playerlibrary_ijk.R;

import java.util.ArrayList;

/**
 * 位于清晰度选择菜单内的适配器
 */
public final class DisplayQualityAdapter extends RecyclerView.Adapter {

    /**
     * Null until the first update; onClick passes whatever is stored here.
     */
    private PlayableObject playableObject = null;
    private QUALITY currentQuality = QUALITY.普清;
    private Callback callback;
    private ArrayList<QUALITY> qualities = new ArrayList<>();

    DisplayQualityAdapter(@NonNull Callback callback) {
        this.callback = callback;
    }

    /**
     * 更新所有分辨率内容
     *
     * @param playableObject 同时变化的视频数据对象
     * @param currentQuality 当前选中的清晰度
     */
    void updateVideoQualitySource(PlayableObject playableObject, QUALITY currentQuality) {
        qualities.clear();
        // getSourceURI returns the Uri.EMPTY instance for a missing source, so a reference
        // comparison is enough; for an object with only normal and super sources the list becomes
        // [普清, 超清], two rows.
        if (playableObject.getSourceURI(QUALITY.普清) != Uri.EMPTY) {
            qualities.add(QUALITY.普清);
        }
        if (playableObject.getSourceURI(QUALITY.高清) != Uri.EMPTY) {
            qualities.add(QUALITY.高清);
        }
        if (playableObject.getSourceURI(QUALITY.超清) != Uri.EMPTY) {
            qualities.add(QUALITY.超清);
        }
        this.currentQuality = currentQuality;
        this.playableObject = playableObject;
        // Rebinds every row so the blue mark moves to the new current quality.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_quality, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        QUALITY quality = qualities.get(position);
        final ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.qualityName.setText(quality.name());
        // Tags each row by its position, e.g. the first row gets "item_quality0".
        viewHolder.itemView.setTag("item_quality" + position);
        viewHolder.itemView.setBackgroundColor(quality == currentQuality ? Color.argb(100, 0, 0, 200) : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return qualities == null ? 0 : qualities.size();
    }

    interface Callback {
        /**
         * 接收用户点击了某项清晰度的事件
         *
         * @param playableObject 同时变化的视频数据对象
         * @param newQuality     新的清晰度
         */
        void onVideoQualityClicked(PlayableObject playableObject, QUALITY newQuality);
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnFocusChangeListener {

        TextView qualityName;

        ViewHolder(View itemView) {
            super(itemView);
            qualityName = itemView.findViewById(R.id.textView_videoQuality);
            this.itemView.setOnClickListener(this);
            this.itemView.setOnFocusChangeListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is -1 while the row has no position, and that value cannot be
            // used to index qualities.
            if (getAdapterPosition() < 0) return;
            // Clicking the quality already in use sends nothing.
            if (qualities.get(getAdapterPosition()) != currentQuality) {
                callback.onVideoQualityClicked(playableObject, qualities.get(getAdapterPosition()));
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            int index = getAdapterPosition();
            if (index < 0) return;
            itemView.setBackgroundColor(hasFocus ? Color.argb(100, 255, 255, 255) : Color.TRANSPARENT);
            // After a blur the row goes back to blue if it holds the current quality, matching
            // what onBindViewHolder paints.
            if (!hasFocus && qualities.get(index) == currentQuality) {
                itemView.setBackgroundColor(Color.argb(100, 0, 0, 200));
            }
        }
    }
}
