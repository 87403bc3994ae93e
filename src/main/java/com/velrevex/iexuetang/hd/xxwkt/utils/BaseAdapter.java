/*
 * A RecyclerView adapter base that keeps its items of type T in objectsList. updateSource replaces
 * or appends items and then refreshes the view, getObject gives bounds-checked access, and
 * getItemCount reports the list size. Subclasses create and bind their own view holders, reading
 * items through objectsList or getObject. loadPicture loads a URL into an ImageView with Glide,
 * using placeholder and error drawables, disk caching and downsampling, and logs each request
 * under the TAG given at construction.
 */
package com.velrevex.iexuetang.hd.xxwkt.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.alvoro.playerlibrary.ijk.Utils.Logger;
import com.velrevex.iexuetang.hd.xxwkt.R;

import java.util.ArrayList;

/**
 * 适配器 基类
 */

public abstract class BaseAdapter<T> extends RecyclerView.Adapter{

    /**
     * LOG 标签
     */
    private final String TAG;

    /**
     * Subclasses may read and change this list directly; getItemCount and getObject both read it,
     * so changes made outside updateSource need their own notify call.
     */
    protected ArrayList<T> objectsList;

    private RequestOptions requestOptions;

    public BaseAdapter(String TAG) {
        this.TAG = TAG;
        this.objectsList = new ArrayList<>();
    }

    /**
     * 传入新的数据源
     * @param source 新数据源
     * @param needClear 是否需要清空旧数据
     */
    public void updateSource(ArrayList<T> source,boolean needClear){
        // needClear false appends to the current items; needClear true with a null or empty source
        // leaves the list empty. notifyDataSetChanged runs in every case, even when nothing
        // changed.
        if (needClear){
            objectsList.clear();
        }

        if (source != null && source.size() > 0){
            objectsList.addAll(source);
        }
        notifyDataSetChanged();
    }

    /**
     * 取出该位置的数据源
     * @param location 要取出的对象位置
     * @return 对象 或 null
     */
    public @Nullable T getObject(int location){
        // An index out of range gives null rather than throwing: with 3 items, locations 3 and -1
        // both give null.
        return location >= 0 && location < objectsList.size() ? objectsList.get(location) : null;
    }

    @Override
    public int getItemCount() {
        return objectsList.size();
    }

    /**
     * 填充图片到指定的ImageView
     * @param pictureURL 填充内容的URL
     * @param container 需要显示到哪里的 ImageView
     */
    @SuppressLint("CheckResult")
    public void loadPicture(String pictureURL, ImageView container){
        // A null container is logged as an error and nothing is loaded.
        if (container == null){
            Logger.getInstance().error(TAG,"图像容器为空");
            return;
        }

        // An empty URL is only logged; the load below still goes ahead with it.
        if (TextUtils.isEmpty(pictureURL)){
            Logger.getInstance().error(TAG,"图像网址为空");
        }

        Logger.getInstance().debug(TAG,"图像网址: "+pictureURL);

        // The options are built on the first call and shared by every later load from this
        // adapter. DiskCacheStrategy.ALL caches both the original and the resized image, and
        // AT_MOST limits the decoded size to about the target view's size.
        if (requestOptions == null){
            requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.jiazai_ico)
                    .error(R.drawable.shibai_ico)
                    .format(DecodeFormat.PREFER_RGB_565)
                    .encodeFormat(Bitmap.CompressFormat.JPEG)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .downsample(DownsampleStrategy.AT_MOST);
        }
        try {
            // Glide is bound to the container's own context, and any exception it throws is caught
            // here.
            Glide
                    .with(container.getContext())
                    .load(pictureURL)
                    .apply(requestOptions)
                    .into(container);
        } catch (Exception e) {
        }
    }
}
