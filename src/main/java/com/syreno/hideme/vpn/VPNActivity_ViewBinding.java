/*
 * Fills VPNActivity's tab layout, pager and animation image fields from its view tree. unbind sets
 * them back to null so the activity stops holding those views. Each instance binds one activity
 * and can be cleared only once.
 */
package com.syreno.hideme.vpn;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syreno.hideme.R;

/**
 * Binds the three views of activity_vpn. Each lookup throws if the id is missing or the view
 * has another type.
 */
public class VPNActivity_ViewBinding implements Unbinder {
  private VPNActivity target;

  @UiThread
  public VPNActivity_ViewBinding(VPNActivity target) {
    // Searches from the window's decor view, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public VPNActivity_ViewBinding(VPNActivity target, View source) {
    this.target = target;

    // Each lookup names its field in the error message, so a missing or wrongly typed view fails
    // with an error that says which field it was.
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'viewPager'", ViewPager.class);
    target.slideAnimImage = Utils.findRequiredViewAsType(source, R.id.slide_anim, "field 'slideAnimImage'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VPNActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Target is cleared before the fields, so any later unbind fails the null check above.
    this.target = null;

    target.tabLayout = null;
    target.viewPager = null;
    target.slideAnimImage = null;
  }
}
