/*
 * ButterKnife binding for DetailCatalogActivity. The constructor finds six views in source by id
 * and assigns them to the activity's fields: an image, four text views and the catalog
 * RecyclerView. unbind clears them again.
 */
package com.velrevex.iexuetang.hd.xxwkt.catalog;

import android.support.annotation.UiThread;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velrevex.iexuetang.hd.xxwkt.R;

public final class DetailCatalogActivity_ViewBinding implements Unbinder {
  private DetailCatalogActivity target;

  @UiThread
  public DetailCatalogActivity_ViewBinding(DetailCatalogActivity target, View source) {
    this.target = target;

    target.ivPic = Utils.findRequiredViewAsType(source, R.id.iv_pic, "field 'ivPic'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvCounts = Utils.findRequiredViewAsType(source, R.id.tv_counts, "field 'tvCounts'", TextView.class);
    target.tvWatchTimes = Utils.findRequiredViewAsType(source, R.id.tv_watch_times, "field 'tvWatchTimes'", TextView.class);
    target.tvContent = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tvContent'", TextView.class);
    // The RecyclerView comes from the id rv_catalog, whose name differs from the field
    // recyclerView.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rv_catalog, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    DetailCatalogActivity target = this.target;
    // unbind works once: target is nulled before the fields are cleared, so a second call throws
    // IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields leaves the activity holding no references to the bound views after
    // unbind.
    target.ivPic = null;
    target.tvTitle = null;
    target.tvCounts = null;
    target.tvWatchTimes = null;
    target.tvContent = null;
    target.recyclerView = null;
  }
}
