/*
 * Binds the four user-center TextViews of a UserCenterActivity to views found by id under a source
 * view, and sets those fields back to null on unbind. The binding holds the activity reference
 * until unbind is called.
 */
package com.velrevex.iexuetang.hd.xxwkt.activities;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velrevex.iexuetang.hd.xxwkt.R;

public final class UserCenterActivity_ViewBinding implements Unbinder {
  private UserCenterActivity target;

  @UiThread
  public UserCenterActivity_ViewBinding(UserCenterActivity target, View source) {
    this.target = target;

    // Each lookup throws an exception naming the field when the id is absent or the view is not a
    // TextView, so the layout must contain all four views.
    target.mUserCenterUser = Utils.findRequiredViewAsType(source, R.id.user_center_user, "field 'mUserCenterUser'", TextView.class);
    target.mUserCenterOrder = Utils.findRequiredViewAsType(source, R.id.user_center_order, "field 'mUserCenterOrder'", TextView.class);
    target.mUserCenterHistory = Utils.findRequiredViewAsType(source, R.id.user_center_history, "field 'mUserCenterHistory'", TextView.class);
    target.mUserCenterFeedback = Utils.findRequiredViewAsType(source, R.id.user_center_feedback, "field 'mUserCenterFeedback'", TextView.class);
  }

  @Override
  public void unbind() {
    UserCenterActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before the fields are cleared makes a second unbind call fail the check above
    // and throw.
    this.target = null;

    target.mUserCenterUser = null;
    target.mUserCenterOrder = null;
    target.mUserCenterHistory = null;
    target.mUserCenterFeedback = null;
  }
}
