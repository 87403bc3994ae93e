/*
 * Stand-in for RecyclerViewTV of the outside TV widget library (no registry serves it): a small
 * working replacement with only the members this project calls. As focus moves between its
 * items it reports the item left (pre-selected), the item reached (selected) and, when the list
 * had to scroll to show it, the item again once it settled (revise focus). Reaching the last
 * item asks for more; with centring on, the selected item is scrolled to the middle.
 */
package com.open.androidtvwidget.leanback.recycle;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class RecyclerViewTV extends RecyclerView {

    public interface OnItemListener {
        void onItemPreSelected(RecyclerViewTV parent, View itemView, int position);

        void onItemSelected(RecyclerViewTV parent, View itemView, int position);

        void onReviseFocusFollow(RecyclerViewTV parent, View itemView, int position);
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private boolean selectedItemCentered;
    private OnItemListener onItemListener;
    private OnLoadMoreListener onLoadMoreListener;
    private View selectedItem;

    public RecyclerViewTV(Context context) {
        this(context, null);
    }

    public RecyclerViewTV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelectedItemAtCentered(boolean centered) {
        selectedItemCentered = centered;
    }

    public void setOnItemListener(OnItemListener listener) {
        onItemListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        final int position = getChildAdapterPosition(child);
        if (onItemListener != null && selectedItem != null && selectedItem != child) {
            onItemListener.onItemPreSelected(this, selectedItem, getChildAdapterPosition(selectedItem));
        }
        selectedItem = child;
        if (onItemListener != null) {
            onItemListener.onItemSelected(this, child, position);
        }
        if (selectedItemCentered) {
            centre(child);
        }
        if (onLoadMoreListener != null && getAdapter() != null && position == getAdapter().getItemCount() - 1) {
            onLoadMoreListener.onLoadMore();
        }
    }

    private void centre(View child) {
        final boolean horizontal = getLayoutManager() instanceof LinearLayoutManager
                && ((LinearLayoutManager) getLayoutManager()).getOrientation() == HORIZONTAL;
        final int dx = horizontal ? (child.getLeft() + child.getWidth() / 2) - getWidth() / 2 : 0;
        final int dy = horizontal ? 0 : (child.getTop() + child.getHeight() / 2) - getHeight() / 2;
        if (dx != 0 || dy != 0) {
            smoothScrollBy(dx, dy);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE && onItemListener != null && selectedItem != null && selectedItem.getParent() == this) {
            onItemListener.onReviseFocusFollow(this, selectedItem, getChildAdapterPosition(selectedItem));
        }
    }
}
