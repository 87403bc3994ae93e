/*
 * Shows a playlist of PlayableObjects either as text rows or, when constructed with type 1, as
 * rows with a cover image loaded through Glide. Two pieces of state apply to every row, and each
 * setter rebinds the whole list. playingVideoName marks the playing text row blue and gates
 * clicks. isVip hides every pay icon. A row click reaches the Callback only for a video other than
 * the playing one. Image rows also report focus to an optional OnItemSelectListener.
 */
package com.alvoro.playerlibrary.ijk.Video;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.alvoro.playerlibrary_ijk.R;

import java.util.ArrayList;

public final class DisplayVideoAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference rather than copied; a null list counts as zero rows.
     */
    private ArrayList<PlayableObject> playableObjects;
    private Callback callback;
    /**
     * Matched against getName() with equals; while it is null or empty, no click reaches the
     * Callback.
     */
    private String playingVideoName = null;
    /**
     * 1 selects the image layout for all rows; any other value selects the text layout.
     */
    private int mViewType;
    /**
     * When true, the pay icon is hidden on every row, whatever isNeedPay says.
     */
    private boolean isVip = false;

    private OnItemSelectListener mSelectListener;

    /**
     * Shows a placeholder while loading and another drawable on failure. Both disk and memory
     * caching are off, so each bind loads the image afresh.
     */
    private RequestOptions mOptions = new RequestOptions()
            .placeholder(R.drawable.jiazai_ico)
            .error(R.drawable.shibai_ico)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true);

    /**
     * Defaults to type 0, the text layout.
     */
    DisplayVideoAdapter(ArrayList<PlayableObject> playableObjects, Callback callback) {
        this.playableObjects = playableObjects;
        this.callback = callback;
        this.mViewType = 0;
    }

    DisplayVideoAdapter(ArrayList<PlayableObject> playableObjects, Callback callback, int type) {
        this.playableObjects = playableObjects;
        this.callback = callback;
        this.mViewType = type;
    }


    /**
     * 更新播放列表
     *
     * @param playableObjects 传入的播放列表
     */
    void updateList(ArrayList<PlayableObject> playableObjects) {
        // Rebinds everything, since any row may have changed.
        this.playableObjects = playableObjects;
        notifyDataSetChanged();
    }

    /**
     * 更新当前正在播放的视频名称
     *
     * @param videoName 视频名称
     */
    void updatePlayingVideoName(@NonNull String videoName) {
        this.playingVideoName = videoName;
        // A full rebind clears the blue mark from the old playing row as well as setting it on the
        // new one.
        notifyDataSetChanged();
    }

    /**
     * 更新当前是否是VIP
     *
     * @param isVip 是否是VIP
     */
    public void updatePlayingVideoVip(@NonNull boolean isVip) {
        this.isVip = isVip;
        notifyDataSetChanged();
    }

    /**
     * The layout comes from mViewType, not from the viewType argument, so one adapter never mixes
     * the two row kinds.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //类型为1时加载item_video_image.xml，否则加载item_video.xml
        return mViewType == 1 ?
                new ViewHolderImage(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_image, parent, false)) :
                new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (position >= 0) {
            // Each bind reads the row's object from the current playableObjects list, so a new
            // list shows only after the rebind that updateList triggers.
            final PlayableObject playableObject = playableObjects.get(position);
            if (holder instanceof ViewHolderImage) {
                ViewHolderImage viewHolder = (ViewHolderImage) holder;
                viewHolder.videoName.setText(playableObject.getName());
                // Pay icon example: isVip false with isNeedPay true shows the icon; isVip true
                // hides it either way.
                if (isVip) {
                    viewHolder.vipIcon.setVisibility(View.GONE);
                } else {
                    viewHolder.vipIcon.setVisibility(playableObject.isNeedPay() ? View.VISIBLE : View.GONE);
                }
                // Image rows load the cover from getBg() and get no playing highlight.
                showImageView(viewHolder.item_video_icon.getContext(), playableObjects.get(position).getBg(), viewHolder.item_video_icon);
            } else if (holder instanceof ViewHolder) {
                ViewHolder viewHolder = (ViewHolder) holder;
                viewHolder.videoName.setText(playableObject.getName());
                if (isVip) {
                    viewHolder.vipIcon.setVisibility(View.GONE);
                } else {
                    viewHolder.vipIcon.setVisibility(playableObject.isNeedPay() ? View.VISIBLE : View.GONE);
                }
                // The match is by name, so every entry sharing the playing name is marked blue.
                viewHolder.itemView.setBackgroundColor(playableObject.getName().equals(playingVideoName) ? Color.argb(100, 0, 0, 200) : Color.TRANSPARENT);
            }
        }

    }

    @Override
    public int getItemCount() {
        // Zero rows for a null list.
        return playableObjects == null ? 0 : playableObjects.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    interface Callback {
        /**
         * 当视频被点击
         *
         * @param playableObject 视频对象
         * @param position       在列表位置
         */
        void onVideoClicked(@NonNull PlayableObject playableObject, int position);
    }

    /**
     * An ImageView receives the image directly; any other view gets it as its background once
     * Glide delivers the drawable.
     */
    public void showImageView(Context context, Object source, final View view) {
        RequestBuilder<Drawable> requestBuilder =
                Glide.with(context).load(source).apply(mOptions);
        if (view instanceof ImageView) {
            requestBuilder.into((ImageView) view);
        } else {
            // The anonymous target keeps the final view reference so the drawable can be applied
            // when the request completes.
            SimpleTarget<Drawable> target = new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    // setBackground exists from API 16; older versions use setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        view.setBackground(resource);
                    } else {
                        view.setBackgroundDrawable(resource);
                    }
                }
            };
            requestBuilder.into(target);
        }
    }

    private class ViewHolderImage extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnFocusChangeListener {

        TextView videoName;
        ImageView vipIcon;
        ImageView item_video_icon;

        /**
         * Looks up the three child views once per holder, so the image layout must contain all
         * three ids.
         */
        ViewHolderImage(View itemView) {
            super(itemView);
            videoName = itemView.findViewById(R.id.textView_videoName);
            vipIcon = itemView.findViewById(R.id.imageView_VIP_Icon);
            item_video_icon = itemView.findViewById(R.id.item_video_icon);
            this.itemView.setOnClickListener(this);
            this.itemView.setOnFocusChangeListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clicks do nothing until a playing name has been set, and clicking the video already
            // playing is ignored, as is a click while the row has no adapter position (-1).
            if (getAdapterPosition() != RecyclerView.NO_POSITION && !TextUtils.isEmpty(playingVideoName) && !playableObjects.get(getAdapterPosition()).getName().equals(playingVideoName)) {
                callback.onVideoClicked(playableObjects.get(getAdapterPosition()), getAdapterPosition());
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            videoName.setSelected(hasFocus);
            // Only gaining focus is reported, and only when a listener has been set.
            if (hasFocus && mSelectListener != null) {
                mSelectListener.onItemSelect(itemView, getAdapterPosition());
            }
        }
    }

    /**
     * 位于选择播放视频列表内的适配器Holder
     */
    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnFocusChangeListener {

        TextView videoName;
        ImageView vipIcon;

        ViewHolder(View itemView) {
            super(itemView);
            videoName = itemView.findViewById(R.id.textView_videoName);
            vipIcon = itemView.findViewById(R.id.imageView_VIP_Icon);
            this.itemView.setOnClickListener(this);
            this.itemView.setOnFocusChangeListener(this);
        }

        @Override
        public void onClick(View v) {
            // Same rule as the image row: no callback before a playing name is known, for the
            // current video, or without an adapter position.
            if (getAdapterPosition() != RecyclerView.NO_POSITION && !TextUtils.isEmpty(playingVideoName) && !playableObjects.get(getAdapterPosition()).getName().equals(playingVideoName)) {
                callback.onVideoClicked(playableObjects.get(getAdapterPosition()), getAdapterPosition());
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The selected state is updated before the bounds check, so it follows focus even for
            // a row outside the list.
            int itemPosition = getAdapterPosition();
            videoName.setSelected(hasFocus);
            if (itemView == null || itemPosition < 0 || itemPosition >= playableObjects.size()) return;
            // Translucent white while focused; on blur the playing row is repainted blue, matching
            // onBindViewHolder.
            itemView.setBackgroundColor(hasFocus ? Color.argb(100, 255, 255, 255) : Color.TRANSPARENT);
            if (!hasFocus && playableObjects.get(itemPosition).getName().equals(playingVideoName)) {
                itemView.setBackgroundColor(Color.argb(100, 0, 0, 200));
            }
        }
    }

    /**
     * Passing null stops focus reports.
     */
    public void setOnItemSelectListener(OnItemSelectListener listener) {
        mSelectListener = listener;
    }

    public interface OnItemSelectListener {
        void onItemSelect(View view, int position);
    }

}
