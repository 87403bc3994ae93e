/*
 * ButterKnife binding for VipActivity: the constructor assigns mVipBigLogo from the view tree by
 * id, and unbind clears it along with the stored target.
 */
package com.velrevex.iexuetang.hd.xxwkt.activities;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velrevex.iexuetang.hd.xxwkt.R;

public final class VipActivity_ViewBinding implements Unbinder {
  private VipActivity target;

  @UiThread
  public VipActivity_ViewBinding(VipActivity target, View source) {
    this.target = target;

    target.mVipBigLogo = Utils.findRequiredViewAsType(source, R.id.vip_big_logo, "field 'mVipBigLogo'", ImageView.class);
  }

  @Override
  public void unbind() {
    VipActivity target = this.target;
    // A second unbind throws, since the first one nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mVipBigLogo = null;
  }
}
