/*
 * Loads an image resource, scales it to a square icon of the x24 dimension, and sets it as the
 * left compound drawable of a TextView or EditText. Both setters go through convertRes.
 */
package com.velrevex.iexuetang.hd.xxwkt.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.TextView;

import com.velrevex.iexuetang.hd.xxwkt.R;

/**
 * View一些子View样式的修改操作
 */

public class ViewUtils {
    /**
     * 设置TextView左边的Icon图标
     */
    public static void setTextViewDraw(TextView textView, int resID, Activity context) {
        BitmapDrawable img = new BitmapDrawable(context.getResources(), convertRes(resID, context));
        textView.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
    }

    /**
     * 设置EditView左边的Icon图标
     */
    public static void setEditViewDraw(EditText editText, int resID, Activity context) {
        BitmapDrawable img = new BitmapDrawable(context.getResources(), convertRes(resID, context));
        editText.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
    }

    public static Bitmap convertRes(int resID, Context context) {
        // Both sides of the icon take this one size.
        float iconSize = ResourceUtil.getDimension(context, R.dimen.x24);
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resID);
        // Separate scales per axis force a square result whatever the source's shape; e.g. a 48
        // wide by 96 high bitmap with size 24 gives scaleW 0.5 and scaleH 0.25.
        float scaleH = iconSize / bmp.getHeight();
        float scaleW = iconSize / bmp.getWidth();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleW, scaleH);
        // The last argument, true, filters the bitmap so the scaled icon is smoothed.
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }
}
