/*
 * ButterKnife binding for ShowDetailDialog: the constructor looks up the title and detail-content
 * text views in source by id and stores them in the dialog's fields, and unbind clears them again.
 */
package com.velrevex.iexuetang.hd.xxwkt.component;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velrevex.iexuetang.hd.xxwkt.R;

public final class ShowDetailDialog_ViewBinding implements Unbinder {
  private ShowDetailDialog target;

  @UiThread
  public ShowDetailDialog_ViewBinding(ShowDetailDialog target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mDetailContent = Utils.findRequiredViewAsType(source, R.id.detailContent, "field 'mDetailContent'", TextView.class);
  }

  @Override
  public void unbind() {
    ShowDetailDialog target = this.target;
    // A repeated unbind throws rather than doing nothing, since target is nulled on the first
    // call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mDetailContent = null;
  }
}
