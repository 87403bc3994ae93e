/*
 * Renders WatchHistoryFragment.WatchHistoryBean entries as cards from item_watch_history, with
 * title, teacher, time and cover, and passes clicked entries to OnWatchHistoryClickCallback.
 * onBindViewHolder fills the views and tags each card's view with its place in the list. The
 * ViewHolder looks the entry up again by adapter position when it is clicked.
 */
package com.velrevex.iexuetang.hd.xxwkt.adapters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.fragments.WatchHistoryFragment;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseAdapter;

import java.util.Locale;

@SuppressWarnings("all")
public final class WatchHistoryAdapter extends BaseAdapter<WatchHistoryFragment.WatchHistoryBean> {
	private OnWatchHistoryClickCallback callback;

	/**
	 * A null callback leaves the cards clickable but makes clicks do nothing.
	 */
	public WatchHistoryAdapter(@Nullable OnWatchHistoryClickCallback callback) {
		super("观看历史适配器");
		this.callback = callback;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_watch_history, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		WatchHistoryFragment.WatchHistoryBean watchHistoryBean = getObject(position);
		ViewHolder viewHolder = (ViewHolder) holder;
		viewHolder.title.setText(watchHistoryBean.getTitle());
		viewHolder.teacherName.setText(String.format(Locale.CHINESE, "主讲教师: %s", watchHistoryBean.getTeacher()));
		viewHolder.time.setText(String.format(Locale.CHINESE, "时间: %s", watchHistoryBean.getTime_cha()));
		// The cover goes through BaseAdapter's loadPicture, as in ClassAdapter.
		loadPicture(watchHistoryBean.getCoverURL(), viewHolder.cover);
		// With 2 items, position 0 is tagged start and position 1 end; a single item gets only.
		// Rows between the ends are set to null so recycled views drop an old tag.
		if (position == 0 && getItemCount() > 1) {
			viewHolder.itemView.setTag("start");
		} else if (position == 0 && getItemCount() == 1) {
			viewHolder.itemView.setTag("only");
		} else if (position == getItemCount() - 1) {
			viewHolder.itemView.setTag("end");
		} else {
			viewHolder.itemView.setTag(null);
		}
	}

	private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		ImageView cover;
		TextView title, teacherName, time;

		ViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.item_watch_history_title);
			teacherName = itemView.findViewById(R.id.item_watch_history_teacher);
			time = itemView.findViewById(R.id.item_watch_history_time);
			cover = itemView.findViewById(R.id.item_watch_history_cover);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// The position is read at click time, so the entry matches the current list after
			// changes.
			WatchHistoryFragment.WatchHistoryBean watchHistoryBean = getObject(getAdapterPosition());
			if (watchHistoryBean != null) {
				if (callback != null) {
					callback.onWatchHistoryClick(watchHistoryBean, getAdapterPosition());
				}
			}
		}
	}

	public interface OnWatchHistoryClickCallback {
		void onWatchHistoryClick(@NonNull WatchHistoryFragment.WatchHistoryBean watchHistoryBean, int position);
	}
}
