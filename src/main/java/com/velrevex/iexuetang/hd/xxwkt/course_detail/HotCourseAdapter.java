/*
 * Binds a list of course items to image tiles in a RecyclerView. Each bind loads the item's big
 * image into the tile's cover ImageView, and the first tile gets an extra left margin. The items
 * live in the inherited objectsList: addDatas appends a new batch and notifies only the added
 * range, while updateDatas replaces or clears the whole list. A click on a tile looks up the item
 * at the holder's current adapter position and hands it, with that position, to the
 * OnItemClickCallback given at construction.
 */
package com.velrevex.iexuetang.hd.xxwkt.course_detail;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvoro.playerlibrary.ijk.Utils.Logger;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.course_detail.bean.HotCourseBean;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseAdapter;

import java.util.ArrayList;

public final class HotCourseAdapter extends BaseAdapter<HotCourseBean.DataBean.ListBean>
        implements View.OnFocusChangeListener {

    /**
     * Set to the last index of the list as it stood before the latest addDatas or updateDatas
     * call, for example 4 for a five-item list; it stays -1 until one of them runs.
     */
    private int preIndex = -1;
    private OnItemClickCallback clickCallback;
    /**
     * Used in onBindViewHolder to resolve the margin dimensions.
     */
    private Context context;

    public HotCourseAdapter(OnItemClickCallback clickCallback, Context context) {
        super("课程适配器");
        this.clickCallback = clickCallback;
        this.context = context;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Margins are set on every bind, not only for position 0, because a recycled view keeps
        // the layout params of its last position. Without the else branch, a view reused from
        // position 0 would keep its wide left margin.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        int paddingLeft = context.getResources().getDimensionPixelSize(R.dimen.x60);
        int paddingRight = context.getResources().getDimensionPixelSize(R.dimen.x30);


        if (position == 0) {
            layoutParams.setMargins(paddingLeft, 0, paddingRight, 0);
        } else {
            layoutParams.setMargins(0, 0, paddingRight, 0);
        }

        holder.itemView.setLayoutParams(layoutParams);
        final ViewHolder viewHolder = (ViewHolder) holder;

        final HotCourseBean.DataBean.ListBean classItem = getObject(position);

        // Only a non-null item loads a picture; otherwise a recycled cover keeps the image it
        // showed before.
        if (classItem != null) {
            loadPicture(classItem.getBigimg(), viewHolder.cover);
        }

    }

    public void addDatas(ArrayList<HotCourseBean.DataBean.ListBean> dataBeans) {

        // A null or empty batch returns at once without any notification.
        if (dataBeans != null && dataBeans.size() > 0) {

            // containsAll relies on ListBean equality. The batch is skipped only when every item
            // is already present; if even one item is new, the whole batch is appended, including
            // any items that are already in the list.
            if (!this.objectsList.containsAll(dataBeans)) {


                // The notified range starts at the old size: with 5 items and a batch of 3,
                // positions 5 to 7 are reported.
                final int sizeBeforeUpdate = this.objectsList.size();
                this.preIndex = this.objectsList.size() - 1;

                // 记住操作前的数据长度，以及新数据的长度
                // 将新数据更新到缓存
                this.objectsList.addAll(dataBeans);
                // 告诉系统 从缓存前面集的长度开始，数据长度有变化了

                notifyItemRangeChanged(sizeBeforeUpdate, dataBeans.size());
                notifyItemRangeInserted(sizeBeforeUpdate, dataBeans.size());


            }
        }


    }


    /**
     * preIndex is taken from the old list before it is replaced. A non-null argument becomes the
     * adapter's list by reference, so the caller's list and the adapter share one object. A null
     * argument clears the current list instead.
     */
    public void updateDatas(ArrayList<HotCourseBean.DataBean.ListBean> dataBeans) {

        //获取焦点的位置
        this.preIndex = this.objectsList.size() - 1;


        if (dataBeans == null) {
            objectsList.clear();
        } else {
            objectsList = dataBeans;
        }
        this.notifyDataSetChanged();
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        if (hasFocus) {
            // The view's tag must hold an Integer, which is unboxed here and only logged.
            int index = (int) v.getTag();

            Logger.getInstance().debug("onFocusChange", "" + index);
        }

    }


    /**
     * Registers only a click listener on the item view, so onClick below is the path by which
     * items reach the callback.
     */
    private class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnFocusChangeListener {

        private ImageView cover;

        ViewHolder(View itemView) {
            super(itemView);


            this.cover = itemView.findViewById(R.id.item_class_cover);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it reflects inserts made after binding. The
            // callback fires only when both the item and the callback are non-null.
            HotCourseBean.DataBean.ListBean course = getObject(this.getAdapterPosition());
            if (course != null && clickCallback != null) {
                clickCallback.onItemClick(course, this.getAdapterPosition());
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {


        }
    }


    /**
     * Receives the clicked item, which is never null, and its adapter position at the time of the
     * click.
     */
    public interface OnItemClickCallback {
        void onItemClick(@NonNull HotCourseBean.DataBean.ListBean classItemBean, int index);
    }


}
