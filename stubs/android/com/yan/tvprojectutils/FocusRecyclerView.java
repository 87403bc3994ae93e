/*
 * Stand-in for FocusRecyclerView of an outside TV utilities library (no registry serves it): the
 * project only uses it as a RecyclerView, so it is a plain subclass.
 */
package com.yan.tvprojectutils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class FocusRecyclerView extends RecyclerView {

    public FocusRecyclerView(Context context) {
        super(context);
    }

    public FocusRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
