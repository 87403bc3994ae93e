/*
 * Binds ClassItem entries held by BaseAdapter into course cards inflated from item_class, and
 * reports card clicks through OnItemClickCallback. onBindViewHolder fills the pay badge, teacher
 * line, title and cover for one position. Each ViewHolder wires its click and focus listeners
 * once, when it is created, so on a click it looks the item up again by adapter position rather
 * than keeping the item it was bound to.
 */
package com.velrevex.iexuetang.hd.xxwkt.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.pojo.ClassItem;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseAdapter;

import java.util.Locale;

@SuppressWarnings("all")
public final class ClassAdapter extends BaseAdapter<ClassItem> {
    /**
     * May be null, in which case clicks are ignored.
     */
    private OnItemClickCallback clickCallback;

    public ClassAdapter(OnItemClickCallback clickCallback) {
        super("课程适配器");
        this.clickCallback = clickCallback;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_class, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        ClassItem item = getObject(position);
        // Nothing is bound when getObject returns no item for this position.
        if (item != null) {
            // GONE removes the badge's space, so cards that need no payment lay out without it.
            viewHolder.vipIcon.setVisibility(item.isNeedPay() ? View.VISIBLE : View.GONE);
            if (!TextUtils.isEmpty(item.getTeacherName())) {
                viewHolder.teacher.setText(String.format(Locale.CHINESE, "任课教师:%s", item.getTeacherName()));
                viewHolder.teacher.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the teacher line's space, so cards with and without a teacher
                // keep the same height; a null or empty name both land here.
                viewHolder.teacher.setVisibility(View.INVISIBLE);
            }
            viewHolder.title_1.setText(item.getTitle1());
            // 适配跑马灯效果
            if ("4".equals("3")) {
                viewHolder.title_1.setSelected(true);
            }
            loadPicture(item.getCoverURL(), viewHolder.cover);
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View
            .OnFocusChangeListener {
        private ImageView cover;
        private TextView title_1, title_2, teacher;
        private View vipIcon;

        ViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.item_class_cover);
            title_1 = itemView.findViewById(R.id.item_class_title_1);
            title_2 = itemView.findViewById(R.id.item_class_title_2);
            teacher = itemView.findViewById(R.id.item_class_teacher);
            vipIcon = itemView.findViewById(R.id.item_class_vip_icon);
            itemView.setOnClickListener(this);
            if ("4".equals("4")) {// 适配跑马灯效果
                itemView.setOnFocusChangeListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it follows moves and removals made after
            // binding.
            ClassItem item = getObject(getAdapterPosition());
            if (item != null)
                if (clickCallback != null) {
                    clickCallback.onItemClick(item, getAdapterPosition());
                }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // A marquee TextView scrolls only while selected, so the title scrolls while this card
            // has focus and stops when focus leaves.
            title_1.setSelected(hasFocus);
        }
    }

    public interface OnItemClickCallback {
        /**
         * The item is never null when this adapter calls it, because onClick checks it first.
         */
        void onItemClick(@NonNull ClassItem item, int pos);
    }
}
