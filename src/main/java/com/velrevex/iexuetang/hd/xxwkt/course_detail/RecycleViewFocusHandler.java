/*
 * Keeps a RecyclerViewBridge focus highlight on the selected item of a RecyclerViewTV. Each
 * selection callback hides the bridge's widget, moves focus to the item view and remembers that
 * view in mOldView, so the next pre-select callback can unfocus it. After a selection, focus is
 * applied again 400 ms later through the handler. Every callback does nothing when the bridge is
 * null.
 */
package com.velrevex.iexuetang.hd.xxwkt.course_detail;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.open.androidtvwidget.bridge.RecyclerViewBridge;
import com.open.androidtvwidget.leanback.recycle.RecyclerViewTV;

public class RecycleViewFocusHandler implements RecyclerViewTV.OnItemListener {
    private RecyclerViewBridge mRecyclerViewBridge;
    /**
     * Bound to the looper of the thread that constructs this object, so the delayed refocus runs
     * on that thread.
     */
    private Handler handler = new Handler(Looper.myLooper());
    /**
     * Delay in milliseconds before the refocus after a selection.
     */
    private long delayTime = 400;
    private View mOldView;

    public RecycleViewFocusHandler(RecyclerViewBridge mRecyclerViewBridge) {
        this.mRecyclerViewBridge = mRecyclerViewBridge;
    }

    @Override
    public void onItemPreSelected(RecyclerViewTV parent, View itemView, int position) {
        if (mRecyclerViewBridge != null) {
            mRecyclerViewBridge.setVisibleWidget(false);
            mRecyclerViewBridge.setUnFocusView(mOldView);
        }

    }

    @Override
    public void onItemSelected(RecyclerViewTV parent, View itemView, int position) {
        if (mRecyclerViewBridge != null) {
            mRecyclerViewBridge.setVisibleWidget(false);
            mRecyclerViewBridge.setFocusView(itemView, 1.0f);
            mOldView = itemView;


            // The runnable reads mOldView when it runs, not when it is posted. If another
            // selection happens within the delay, it refocuses the newer view. Earlier posts are
            // not removed, so each selection adds one delayed refocus.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRecyclerViewBridge.setFocusView(mOldView, 1.0f);
                }
            }, delayTime);
        }
    }

    @Override
    public void onReviseFocusFollow(RecyclerViewTV parent, View itemView, int position) {
        if (mRecyclerViewBridge != null) {
            mRecyclerViewBridge.setVisibleWidget(false);
            mRecyclerViewBridge.setFocusView(itemView, 1.0f);
            mOldView = itemView;
        }
    }
}
