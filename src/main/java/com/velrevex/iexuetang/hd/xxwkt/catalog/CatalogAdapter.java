/*
 * Renders a course's resource list as RecyclerView rows, each with a name, a divider and a lock
 * icon for items that are neither free nor paid. refresh swaps in a list and rebinds every row.
 * Row taps and a one-time first-focus request both go back through OnClickListener, whose host
 * delays the actual focus call. Item ids equal positions.
 */
package com.velrevex.iexuetang.hd.xxwkt.catalog;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrevex.iexuetang.hd.xxwkt.R;

import java.util.List;

/**
 * 课程详情目录Adapter
 */

public final class CatalogAdapter extends RecyclerView.Adapter<CatalogAdapter.CatalogHolder> {

    /**
     * Null until refresh is called; getItemCount then reports 0 rows.
     */
    private List<VideoBean.VideoDetail.ListBean> datas;//数据

    private OnClickListener listener;
    private View firstView;
    /**
     * Set when the first-focus callback fires and never reset, so a later refresh does not move
     * focus again.
     */
    private boolean firstUse = false;
    /**
     * Number of rows treated as one screen when choosing which bind triggers the first-focus
     * callback.
     */
    private final int MAX_SCREEN_SIZE = 8;

    public CatalogAdapter(OnClickListener onClickListener) {
        this.listener = onClickListener;
    }

    @Override
    public CatalogHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_catalog, parent, false);
        return new CatalogHolder(view);
    }

    @Override
    public void onBindViewHolder(final CatalogHolder holder, final int position) {
        holder.tvName.setText(datas.get(position).getName());

        //若是最后一个item时，隐藏分割线（达到缩小item高度的效果，使得屏幕中显示8个item）
        if (position == getItemCount() - 1) {
            holder.line.setVisibility(View.GONE);
        } else {
            holder.line.setVisibility(View.VISIBLE);
        }

        //设置是否是试看或免费
        if (datas.get(position).getIs_free() == 1 || datas.get(position).getIs_pay() == 1) {
            // The icon shows only when is_free is not 1 and is_pay is not 1; e.g. is_free 0 with
            // is_pay 1 hides it.
            holder.ivVip.setVisibility(View.GONE);
        } else {
            holder.ivVip.setVisibility(View.VISIBLE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads datas at the position captured when this row was bound.
                listener.onClick(datas.get(position), position);//回调按钮点击事件
            }
        });

        //给第一个item请求焦点
        requestFirstFocus(holder.itemView, position);

    }


    /**
     * 第一个item请求焦点
     *
     * @param itemView
     * @param position
     */
    private void requestFirstFocus(View itemView, int position) {

        // Remembers the row view bound at position 0, which is the view handed to onFirstFocus.
        if (position == 0) {
            firstView = itemView;
        }

        int index;
        // Index of the last row expected on screen: count - 1 when there are fewer than eight
        // rows, otherwise 7; e.g. 5 rows gives 4, and 20 rows gives 7.
        if (getItemCount() < MAX_SCREEN_SIZE) {
            index = getItemCount() - 1;
        } else {
            index = MAX_SCREEN_SIZE - 1;
        }

        //只在首次绑定时请求焦点
        if (position == index && !firstUse) {
            // The flag is set before the callback, so the callback runs once.
            firstUse = true;
            listener.onFirstFocus(firstView);
        }
    }

    @Override
    public int getItemCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, matching setHasStableIds(true) in the activity; after a
        // refresh, ids follow positions, not items.
        return position;
    }

    /**
     * 刷新数据
     *
     * @param datas 数据集合
     */
    public void refresh(List<VideoBean.VideoDetail.ListBean> datas) {
        this.datas = datas;
        // Stores the caller's list reference itself and rebinds every row.
        notifyDataSetChanged();
    }

    /**
     * 回调接口
     */
    public interface OnClickListener {
        void onClick(VideoBean.VideoDetail.ListBean ListBean, int position);

        void onFirstFocus(View view);
    }

    final class CatalogHolder extends RecyclerView.ViewHolder {

        TextView tvName;
        View line;
        ImageView ivVip;

        public CatalogHolder(View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.tv_name);
            line = itemView.findViewById(R.id.v_line);
            ivVip = itemView.findViewById(R.id.iv_vip);
        }
    }
}
