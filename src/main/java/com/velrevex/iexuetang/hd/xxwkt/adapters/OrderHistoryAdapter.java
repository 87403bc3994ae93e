/*
 * Renders OrderHistoryFragment.OrderHistoryBean entries as order cards from item_order_history and
 * passes clicked entries to OnOrderHistoryClickCallback. onBindViewHolder writes the order number
 * and time, picks the card background from the package type, and tags each card's view with its
 * place in the list. The click handler looks the entry up again by adapter position at click time.
 */
package com.velrevex.iexuetang.hd.xxwkt.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.fragments.OrderHistoryFragment;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseAdapter;

import java.util.Locale;

@SuppressWarnings("all")
public final class OrderHistoryAdapter extends BaseAdapter<OrderHistoryFragment.OrderHistoryBean> {
	private OnOrderHistoryClickCallback callback;

	public OrderHistoryAdapter(OnOrderHistoryClickCallback callback) {
		super("订购历史适配器");
		this.callback = callback;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_history, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		OrderHistoryFragment.OrderHistoryBean history = getObject(position);
		ViewHolder viewHolder = (ViewHolder) holder;
		viewHolder.orderID.setText(String.format(Locale.CHINESE, "订单号: %s", history.getOrderID()));
		// The purchase-time line is filled from getEndTime.
		viewHolder.time.setText(String.format(Locale.CHINESE, "订单购买时间: %s", history.getEndTime()));
		// A type other than 1, 2 or 3 sets no background here.
		switch (history.getType()) {
			case 1:// 按年包
				viewHolder.itemView.setBackgroundResource(R.drawable.order_history_bg_year);
				break;
			case 2:// 按场包
				viewHolder.itemView.setBackgroundResource(R.drawable.order_history_bg_session);
				break;
			case 3:// 按月包
				viewHolder.itemView.setBackgroundResource(R.drawable.order_history_bg_month);
				break;
		}
		// With 3 items, position 0 is tagged start, 1 gets null and 2 gets end; with 1 item,
		// position 0 gets only. Middle rows are set to null because a recycled view keeps the tag
		// from its previous position.
		if (position == 0 && getItemCount() > 1) {
			viewHolder.itemView.setTag("start");
		}else if (position == 0 && getItemCount() == 1) {
			viewHolder.itemView.setTag("only");
		}  else if (position == getItemCount() - 1) {
			viewHolder.itemView.setTag("end");
		} else {
			viewHolder.itemView.setTag(null);
		}
	}

	private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		TextView orderID, time, endTime;

		ViewHolder(View itemView) {
			super(itemView);
			orderID = itemView.findViewById(R.id.item_order_history_orderID);
			time = itemView.findViewById(R.id.item_order_history_time);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// Both the entry and a callback must be present before the callback is called.
			OrderHistoryFragment.OrderHistoryBean history = getObject(getAdapterPosition());
			if (history != null) {
				if (callback != null) {
					callback.onOrderHistoryClick(history, getAdapterPosition());
				}
			}
		}
	}

	public interface OnOrderHistoryClickCallback {
		void onOrderHistoryClick(@NonNull OrderHistoryFragment.OrderHistoryBean watchHistoryBean, int position);
	}
}
