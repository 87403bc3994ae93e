/*
 * Assigns a LoginActivity's two ButterKnife-injected EditText fields by id from a root view;
 * unbind() sets them back to null.
 */
package com.velrevex.iexuetang.hd.xxwkt.activities;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velrevex.iexuetang.hd.xxwkt.R;

public final class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    target.mLoginPhone = Utils.findRequiredViewAsType(source, R.id.login_login_phone, "field 'mLoginPhone'", EditText.class);
    target.mLoginPassword = Utils.findRequiredViewAsType(source, R.id.login_login_password, "field 'mLoginPassword'", EditText.class);
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // A second unbind() throws, because the first call already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLoginPhone = null;
    target.mLoginPassword = null;
  }
}
